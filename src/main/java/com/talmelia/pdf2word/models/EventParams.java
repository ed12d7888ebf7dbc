/*
 * Stateless helpers shared by the conversion services and the purchases screen: finding
 * conversions by job id, pruning the upload queue, creating the output file, building the failure
 * notification, and mapping offer indexes to store SKUs and purchase messages. Nothing is cached;
 * each call works only on its arguments and on fresh ConversionRepository instances.
 */
package com.talmelia.pdf2word.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2word.R;
import com.talmelia.pdf2word.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static helpers of the conversion services and the purchases screen.
 */
public class EventParams {

    /**
     * An analytics bundle of one pair, or two when secondKey is not null.
     */
    public static Bundle build(String key, String value, String secondKey, String secondValue) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        // A null secondKey drops the second pair whatever secondValue holds.
        if (secondKey != null) {
            bundle.putString(secondKey, secondValue);
        }
        return bundle;
    }

    /**
     * True when entry i of the upload queue has no record among conversions, or its record has
     * status 7; the entry then leaves the stored upload queue.
     */
    public static boolean isConversionFinished(Context context, int i, ArrayList<Conversion> uploadQueue,
                                               ArrayList<Conversion> conversions) {
        // The entry's stored record is checked, not the entry, because a queue entry is a snapshot
        // that may predate its record's status.
        Conversion stored = findByJobId(uploadQueue.get(i).getJobId(), conversions);
        if (stored != null && stored.getStatus() != 7) {
            return false;
        }
        // Only the stored queue loses the entry; the uploadQueue list passed in still holds it, so
        // a caller walking it by index stays aligned.
        new ConversionRepository(context).removeFromUploadQueue(uploadQueue.get(i));
        return true;
    }

    public static boolean containsConversion(ArrayList<Conversion> conversions, Conversion conversion) {
        return findByJobId(conversion.getJobId(), conversions) != null;
    }

    public static Conversion findByJobId(String jobId, ArrayList<Conversion> conversions) {
        for (Conversion conversion : conversions) {
            // Each listed conversion must have a job id; the first match in list order is
            // returned.
            if (conversion.getJobId().equals(jobId)) {
                return conversion;
            }
        }
        return null;
    }

    /**
     * Creates the named file in the Documents folder of external storage and returns its path, or
     * null when it cannot be made.
     */
    public static String createOutputFile(String name, Conversion conversion, Context context) {
        // Files go to the shared public Documents directory, so the name alone decides the path.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(folder, name);
        try {
            // The short-circuits make each step conditional: the folder is made only when absent,
            // and an existing file is reused, not replaced, so two conversions with the same name
            // share one path. Example: Documents exists and report.docx does not, so createNewFile
            // makes it and its path is returned.
            if ((folder.isDirectory() || folder.mkdirs()) && (file.isFile() || file.createNewFile())) {
                return file.getPath();
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * The conversion-failed notification, opening MainActivity when tapped.
     */
    public static Notification buildFailedNotification(Context context, String fileName, String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every failure notification share one
        // PendingIntent to MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // The "Conversions" channel id must match the channel NotificationReceiver creates; the
        // text reads the file name, a space, then text, as in "report.pdf could not be converted".
        return new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.large_icon_n))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(fileName + " " + text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * The lifetime SKU of offer index: the plain SKU for 0, with "_index" after it otherwise.
     */
    public static String getLifetimeSku(int index) {
        // Index 0 gives the unsuffixed SKU, so the stored default "0" buys the base product; index
        // 2 appends "_2".
        return index == 0 ? "com.talmelia.pdf2word.lifetime" : "com.talmelia.pdf2word.lifetime_" + index;
    }

    public static String getExtensionSku(int index) {
        return index == 0 ? "com.talmelia.pdf2word.businessextension" : "com.talmelia.pdf2word.businessextension_" + index;
    }

    /**
     * The message shown once the SKU's unlock is bought.
     */
    public static String getPurchaseMessage(String sku, Context context) {
        // The prefix test also matches every suffixed lifetime SKU; any other SKU, the extension
        // ones included, gets the all-conversions message.
        return context.getString(sku.startsWith("com.talmelia.pdf2word.lifetime")
                ? R.string.lifetime_unlocked : R.string.all_conversions_unlocked);
    }
}
