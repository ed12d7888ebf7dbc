/*
 * Posts a Notification delivered ready-made inside the broadcast Intent, after making sure its
 * channel exists.
 */
package com.talmelia.pdf2word.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talmelia.pdf2word.R;

/**
 * Receives com.talmelia.pdf2word.ACTION_SHOW_NOTIFICATION last and posts its NOTIFICATION under its
 * REQUEST_CODE, unless a receiver before it (PurchasesActivity in front) cancelled the result.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any result code other than RESULT_OK, whether from the sender or an earlier receiver,
        // suppresses the notification.
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are needed from API level O; this id must equal the one
            // EventParams.buildFailedNotification builds with.
            manager.createNotificationChannel(new NotificationChannel("Conversions",
                    context.getString(R.string.conversions_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        // A later broadcast with the same REQUEST_CODE replaces the earlier notification; a
        // missing code falls back to id 0.
        manager.notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
    }
}
