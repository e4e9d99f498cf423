package com.norvora.qesas.activities;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.norvora.qesas.objects.User;

import java.util.ArrayList;

/**
 * Holds the reader profiles stored on the device and the one reading now.
 */
public class AsyncApplication extends Application {

    public boolean multiUserSetup = false;
    public ArrayList<User> storedUsers;
    public User currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        storedUsers = User.getStoredUsers(this);
        // With several profiles Splash lets the reader pick one; a single profile is used as it is.
        if (storedUsers.size() > 1) {
            multiUserSetup = true;
        } else if (storedUsers.size() == 1) {
            currentUser = storedUsers.get(0);
        }
    }
}
