/*
 * Downloads each converted file waiting in the download queue and records the outcome. The
 * constructor takes a snapshot of the queue and of all stored conversions, and startDownloads
 * walks that snapshot. For each entry it checks the storage permission, confirms the job still
 * exists, downloads it and calls updateDownloadStatus. That method writes status 4 or 9 into the
 * stored record, drops the entry from the queue and sets itemIndex. The success or failure
 * notification that follows uses itemIndex as its request code, so updateDownloadStatus must run
 * first. enqueueDownloadWorker only schedules DownloadWorker and does not call startDownloads
 * itself.
 */
package app.conversion.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2word.R;
import com.talmelia.pdf2word.activities.MainActivity;
import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;
import com.talmelia.pdf2word.models.EventParams;
import com.talmelia.pdf2word.models.ProgressTracker;
import com.talmelia.pdf2word.workers.DownloadWorker;
import app.conversion.network.FileDownloader;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadFileService {

    private Context context;
    private ConversionRepository repository;
    private ArrayList<Conversion> conversions;
    private ArrayList<Conversion> allConversions;
    private FileDownloader downloader;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;
    /**
     * Position in allConversions of the record last written by updateDownloadStatus; the next
     * notification uses it as its request code. It is not reset, so if no record matches it keeps
     * the value from an earlier entry.
     */
    private int itemIndex;

    /**
     * Both lists are read once here, so startDownloads works on this snapshot. conversions holds
     * the download queue; allConversions holds all conversions, whose records are the ones
     * written back.
     */
    public DownloadFileService(Context context) {
        this.context = context;
        repository = new ConversionRepository(context);
        conversions = repository.getDownloadQueue();
        allConversions = repository.getAllConversions();
        downloader = new FileDownloader(context);
        analytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
    }


    /**
     * Runs all downloads one after another on the calling thread and returns early on an empty
     * queue. The conversions list is never reloaded during the loop, so indexes stay tied to the
     * constructor snapshot.
     */
    public void startDownloads(){
        // Set true when the current entry's job id is found. Only the matched branch resets it,
        // which is enough because the unmatched branch never sets it.
        boolean jobExists = false;

        if (conversions.size() == 0){
            return;
        }

        for (int i = 0; i < conversions.size(); i++) {

            // Progress is reset to 0 and broadcast with the entry's job id before any check, so
            // every queued entry, even a denied or unknown one, reports a fresh start. Only
            // receivers holding the private permission get the broadcast.
            ProgressTracker.getInstance(context).setDownloadProgress(0);
            Intent downloadProgressIntent = new Intent("com.talmelia.pdf2word.ACTION_DOWNLOAD_PROGRESS");
            downloadProgressIntent.putExtra("progress_status_download", Integer.toString(0));
            downloadProgressIntent.putExtra("progress_job_id", conversions.get(i).getJobId());
            context.sendBroadcast(downloadProgressIntent, "com.talmelia.pdf2word.PRIVATE");

            // A denied entry is neither downloaded nor removed, so it stays queued for a later run.
            // The toast is posted to the main looper because this loop may run off it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                //permission denied
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Reads the stored records again for each entry rather than using allConversions,
                // so a record deleted after construction is seen as gone here.
                ArrayList<Conversion> storedConversions = repository.getAllConversions();

                for (int j = 0; j < storedConversions.size(); j++){
                    if (conversions.get(i).getJobId().equals(storedConversions.get(j).getJobId())){
                        jobExists = true;
                    }
                }

                if (!jobExists){
                    // no longer known, only drop it from the download queue
                    repository.removeFromDownloadQueue(conversions.get(i));
                } else {
                    jobExists = false;

                    crashlytics.log("DownloadFileService starting download, filename:" + conversions.get(i).getFileName());

                    // The boolean result alone decides the outcome; a cancellation flagged in
                    // ProgressTracker still overrides a true result below.
                    boolean downloadStatus = downloader.download(conversions.get(i));
                    crashlytics.log("DownloadFileService download of: " + conversions.get(i).getFileName() + " | status: " + downloadStatus);
                    // Must come before either notification, because it sets the itemIndex they
                    // pass as request code.
                    updateDownloadStatus(downloadStatus, i);

                    // Success needs both a true download result and no cancellation. This is the
                    // same test used in updateDownloadStatus, so status 4 always pairs with the
                    // success notification and status 9 with the failure one.
                    if (downloadStatus && !ProgressTracker.getInstance(context).isDownloadCancelled()){
                        showSuccessNotification(i);
                        analytics.logEvent("A_Conversions", EventParams.build("Output", "Success", null, null));

                        if (repository.isPaidUser()){
                            analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Success", null, null));
                        }
                    } else {
                        showFailureNotification(i);
                        analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "Download"));

                        if (repository.isPaidUser()){
                            analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "Download"));
                        }
                    }
                }
            }

            // Cleared after every entry, whatever its branch, so the running flag is false once
            // the loop ends.
            repository.setConversionRunning(false);

        }
    }

    /**
     * Sends an ordered broadcast carrying the built Notification and its request code. The extra
     * intent_status "failed" is the only difference from broadcastNotification. The initial result
     * code is RESULT_OK, and only holders of the private permission receive it.
     */
    private void broadcastFailedNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.talmelia.pdf2word.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.talmelia.pdf2word.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);

    }

    /**
     * Schedules one DownloadWorker run after a 500 ms delay under the tag "download_worker". Each
     * call enqueues a new, separate request.
     */
    public void enqueueDownloadWorker() {
        OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInitialDelay(500, TimeUnit.MILLISECONDS)
                .addTag("download_worker")
                .build();

        WorkManager.getInstance().enqueue(downloadRequest);
    }

    /**
     * Finds the first stored record whose job id matches queue entry i. On success it copies the
     * entry's local path, end time and URI into that record and sets status 4; otherwise it sets
     * status 9. It then persists the record. The queue entry is removed even when no record
     * matches.
     */
    private void updateDownloadStatus(boolean downloadStatus, int i) {

        for (int j = 0; j < allConversions.size(); j++) {
            if (allConversions.get(j).getJobId().equals(conversions.get(i).getJobId())) {
                if (downloadStatus && !ProgressTracker.getInstance(context).isDownloadCancelled()) {
                    allConversions.get(j).setStatus(4);
                    allConversions.get(j).setLocalPath(conversions.get(i).getLocalPath());
                    allConversions.get(j).setEndTime(conversions.get(i).getEndTime());
                    allConversions.get(j).setUri(conversions.get(i).getUri());
                } else {
                    allConversions.get(j).setStatus(9);
                }
                repository.updateConversion(allConversions.get(j));
                itemIndex = j;
                break;
            }
        }

        repository.removeFromDownloadQueue(conversions.get(i));

    }

    /**
     * The PendingIntent uses request code 0 and the same MainActivity component as the success
     * notification. The extras are ignored when deciding if two PendingIntents match, so both
     * notifications share one PendingIntent, and FLAG_UPDATE_CURRENT makes the extras of the most
     * recent one apply to all.
     */
    private void showFailureNotification(int k) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.ic_error_white_24dp)
                        .setColor(context.getResources().getColor(R.color.red))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.large_icon_n))
                        .setTicker(context.getString(R.string.download_failed_c))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.download_failed_c))
                        .setContentText(conversions.get(k)
                                .getFileName() + " " + context.getString(R.string.failed_to_download))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);


        crashlytics.log("DownloadFileService send notification for failed download, filename" + conversions.get(k).getFileName());

        broadcastFailedNotification(itemIndex, notificationBuilder.build());
    }

    private void broadcastNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.talmelia.pdf2word.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(intent, "com.talmelia.pdf2word.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);

    }

    /**
     * Adds SUCCESSFUL_NOTIFICATION to the activity intent. Because the PendingIntent is shared
     * with the failure notification, a later failure notification replaces these extras on it as
     * well.
     */
    private void showSuccessNotification(int i) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                "Conversions")
                .setSmallIcon(R.drawable.ic_check_circle_white_24dp)
                .setColor(context.getResources().getColor(R.color.light_green))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.large_icon_n))
                .setTicker(context.getString(R.string.conversion_complete))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_complete))
                .setContentText(conversions.get(i).getFileName() + " " + context.getString(R.string.is_ready))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        crashlytics.log("DownloadFileService send notification for successful download, filename" + conversions.get(i).getFileName());
        broadcastNotification(itemIndex, notificationBuilder.build());
    }
}
