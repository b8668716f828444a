package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class PulldownNotification {
    
    /**
     * Always posts under the same id, so calling this again replaces the existing notification
     * instead of adding another.
     */
    public static void buildPulldownNotification(Context context, boolean DEBUG) {
        long maxtime=Long.MAX_VALUE;

        // get shared preferences file
        SharedPreferences appPrefs =
            context.getSharedPreferences(context.getString(R.string.settingprefs), Context.MODE_PRIVATE);

        // Get a reference to the NotificationManager
        NotificationManager mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set the icon, scrolling text and timestamp
        Notification notif;
        // The icon shows by default when the preference has never been set.
        if (appPrefs.getBoolean(context.getString(R.string.icon_visible), true)) {
            notif = new Notification(R.drawable.pdalaunch, null, System.currentTimeMillis());
        } else {
            // A hidden icon uses the blank drawable and maxtime as its timestamp instead of the
            // current time.
            notif = new Notification(R.drawable.blank, null, maxtime);
        }
        String smsg = context.getString(R.string.pulldown_notify_title);
        String lmsg = context.getString(R.string.pulldown_notify_message);

        if (DEBUG) {
            Log.e("jbh", "Startup: notifyUser: smsg: " + smsg + " lmsg: " + lmsg);
        }

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(context, Startup.class);
        // Request code 0 and no flags, so repeated calls map to the same PendingIntent for
        // Startup.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Set the info for the views that show in the notification panel.
        notif.setLatestEventInfo(context, smsg, lmsg, contentIntent);

        // notification flags
        // FLAG_NO_CLEAR - persist notification
        // FLAG_ONGOING_EVENT - is set for ongoing events such as music playback
        notif.flags |= Notification.FLAG_NO_CLEAR;
        notif.flags |= Notification.FLAG_ONGOING_EVENT;

        mNm.notify(KLConstants.NOTIF_TRAYLAUNCHER, notif);

    }

}
