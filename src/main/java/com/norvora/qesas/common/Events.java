/*
 * Fixed string labels for user actions, from switching user and opening the reading log to
 * downloading, opening, finishing or deleting a story and rating the app. Each value is
 * case-sensitive and distinct from the others.
 */
package com.norvora.qesas.common;

public class Events {
    public static final String SWITCH_USER = "Switch_User";
    public static final String OPEN_READING_LOG = "Open_Reading_Log";
    public static final String EXIT_STORY = "Exit_Story";
    public static final String CREATE_PROFILE = "Create_Profile";
    public static final String SAVE_SETTINGS = "Save_Settings";
    public static final String DOWNLOAD_STORY = "Download_Story";
    public static final String DELETE_STORY = "Delete_Story";
    public static final String RATE_APP = "Rate_App";
    public static final String POSTED_FEEDBACK = "Post_Feedback";
    public static final String OPEN_SETTINGS = "Open_Settings";
    public static final String OPEN_PROFILE = "Open_Profile";
    public static final String OPEN_STORY ="Open_Story";
    public static final String FINISH_STORY = "Finish_Story";
}
