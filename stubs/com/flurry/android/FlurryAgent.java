/*
 * All bodies are empty; Flurry's SDK records sessions.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here: it keeps only the
 * members that the app calls, and they do nothing (no network).
 */
public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {}

	public static void onEndSession(Context context) {}

	public static void onEvent(String eventId) {}

	public static void onEvent(String eventId, Map<String, String> parameters) {}

	public static void setLogEnabled(boolean enabled) {}
}
