/*
 * Intent action and extra keys shared by download senders and receivers: item id, remaining
 * percentage and step text.
 */
package com.norvora.qesas.common;

public class DownloadProgress {
	public static final String DOWNLOAD_PROGRESS_BROADCAST = "com.norvora.qesas.intent.action.broadcastprogress";
	public static final String PARAMETER_PROGRESS = "com.norvora.qesas.intent.parameter.progress";
	public static final String PARAMETER_ITEM_ID = "com.norvora.qesas.intent.prameter.id";
	public static final String PARAMETER_STEP = "com.norvora.qesas.intent.parameter.step";
}
