/*
 * Applies the result of polling a conversion to the entries of the polling queue, which the caller
 * picks by index. The list is loaded in the constructor or replaced through setConversions, and
 * every index refers to it. A failed or stuck conversion gets status 5 and is removed from
 * polling, and the running flag is cleared. A successful one gets an output file and status 3,
 * moves to the download queue, and queues a DownloadWorker run. checkPendingConversion drops
 * entries whose stored record is missing or has status 7. scheduleOnePoll schedules OnePollJob
 * through JobScheduler.
 */
package app.conversion.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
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
import com.talmelia.pdf2word.job.OnePollJob;
import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;
import com.talmelia.pdf2word.models.EventParams;
import com.talmelia.pdf2word.workers.DownloadWorker;
import app.conversion.network.FileDownloader;

import java.util.ArrayList;

public class PollService {

    private ArrayList<Conversion> conversions;
    private ConversionRepository repository;
    private Context context;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;
    private OneTimeWorkRequest.Builder downloadRequest;

    /**
     * One download request builder per instance; each successful conversion enqueues a new request
     * built from it. Its tag "downloader" differs from the "download_worker" tag used in
     * DownloadFileService.
     */
    public PollService(Context context) {
        downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .addTag("downloader");
        this.context = context;
        repository = new ConversionRepository(context);
        conversions = repository.getPollingQueue();
        analytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * The failure notification is broadcast before the record changes. The entry then gets status
     * 5 and leaves the polling queue, and both analytics events are logged, one for the overall
     * Output and one for Server_Output.
     */
    public void markConversionFailed(int index) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.ic_error_white_24dp)
                        .setColor(context.getResources().getColor(R.color.red))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.large_icon_n))
                        .setTicker(context.getString(R.string.conversion_failed_c))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.conversion_failed_c))
                        .setContentText(conversions.get(index).getFileName() + " " + context.getString(R.string.failed_to_convert))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        broadcastFailedNotification(index, notificationBuilder.build());


        conversions.get(index).setStatus(5);
        repository.removeFromPollingQueue(conversions.get(index));
        repository.updateConversion(conversions.get(index));
        repository.setConversionRunning(false);

        analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "Conversion"));

        analytics.logEvent("A_Conversions", EventParams.build("Server_Output", "Fail", null, null));

        if (repository.isPaidUser()){
            analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "Conversion"));

            analytics.logEvent("A_Conversions_Paid", EventParams.build("Server_Output", "Fail", null, null));
        }

    }

    /**
     * The Server_Output success event is logged first, so it is recorded even when output file
     * creation or the permission check fails afterwards.
     */
    public void markConversionSucceeded(int index) {
        analytics.logEvent("A_Conversions", EventParams.build("Server_Output", "Success", null, null));

        if (repository.isPaidUser()){
            analytics.logEvent("A_Conversions_Paid", EventParams.build("Server_Output", "Success", null, null));
        }

        // Below Android M the storage permission is granted at install time, so the else branch
        // repeats the granted path without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");

            if (permission == PackageManager.PERMISSION_GRANTED) {
                // The base name is everything before the last dot. For "report.v2.pdf",
                // lastIndexOf gives 9, so the base is "report.v2", while split would have given
                // only "report". A name with no dot goes through split unchanged, for example
                // "report" stays "report".
                String[] filename = conversions.get(index).getFileName().split("\\.");
                String docFilename;

                if (conversions.get(index).getFileName().contains(".")){
                    int i = conversions.get(index).getFileName().lastIndexOf('.');
                    docFilename = conversions.get(index).getFileName().substring(0, i);
                } else {
                    docFilename = filename[0];
                }

                // The output extension is taken from the conversion, and a null result means the
                // file could not be created.
                String file = EventParams.createOutputFile(docFilename + FileDownloader.getOutputExtension(conversions.get(index)), conversions.get(index), context);

                if (file != null) {
                    conversions.get(index).setOutputPath(file);
                    conversions.get(index).setDownloadFileName(conversions.get(index).getConvertedFileName());
                    // Status 3 and the output path are set in memory, then persisted by the
                    // updateConversion that follows.
                    conversions.get(index).setStatus(3);

                    long currentTime = System.currentTimeMillis();
                    Conversion storedConversion = EventParams.findByJobId(conversions.get(index).getJobId(), repository.getAllConversions());
                    if (storedConversion != null) {
                        //send conversion time
                        Bundle bundle = new Bundle();
                        // Whole seconds since the start time stored at upload. For example, 95,400
                        // ms becomes 95 s because integer division truncates. The end time is set
                        // only when a stored record is found, and it reads the clock a second
                        // time.
                        long seconds = (currentTime - storedConversion.getStartTime()) / 1000;
                        bundle.putLong("Conversion_time", seconds);
                        analytics.logEvent("A_Time_Frames", bundle);
                        conversions.get(index).setEndTime(System.currentTimeMillis());
                    }
                    // The order is persist, then leave the polling queue, then join the download
                    // queue, so the stored record already holds status 3 and the output path when
                    // the download side reads it.
                    repository.updateConversion(conversions.get(index));
                    repository.removeFromPollingQueue(conversions.get(index));
                    repository.addToDownloadQueue(conversions.get(index));
                    crashlytics.log("PollService converted file:" + conversions.get(index).getFileName());

                    context.sendBroadcast(new Intent("com.talmelia.pdf2word.ACTION_REFRESH_UI"), "com.talmelia.pdf2word.PRIVATE");

                    // Each build() creates a new request with its own id from the shared builder.
                    // Unlike enqueueDownloadWorker, there is no initial delay.
                    WorkManager.getInstance().enqueue(downloadRequest.build());
                } else {
                    // A null output file is handled like a denied permission: it shows the same
                    // toast, sends the same failure broadcast and sets status 5. Only the logged
                    // reason differs, here "Storage not available".
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                        }
                    });

                    broadcastFailedNotification(index, EventParams.buildFailedNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

                    conversions.get(index).setStatus(5);
                    repository.removeFromPollingQueue(conversions.get(index));
                    repository.updateConversion(conversions.get(index));

                    repository.setConversionRunning(false);

                    analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "Storage not available"));

                    if (repository.isPaidUser()){
                        analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "Storage not available"));
                    }
                }
            } else {
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });

                //permission denied
                broadcastFailedNotification(index, EventParams.buildFailedNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

                conversions.get(index).setStatus(5);
                repository.removeFromPollingQueue(conversions.get(index));
                repository.updateConversion(conversions.get(index));

                repository.setConversionRunning(false);

                analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "Storage permission"));

                if (repository.isPaidUser()){
                    analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "Storage permission"));
                }
            }
        } else {
            // Same logic as the granted branch above, without the runtime permission check.
            String[] filename = conversions.get(index).getFileName().split("\\.");
            String docFilename;

            if (conversions.get(index).getFileName().contains(".")){
                int i = conversions.get(index).getFileName().lastIndexOf('.');
                docFilename = conversions.get(index).getFileName().substring(0, i);
            } else {
                docFilename = filename[0];
            }

            String file = EventParams.createOutputFile(docFilename + FileDownloader.getOutputExtension(conversions.get(index)), conversions.get(index), context);

            if (file != null){
                conversions.get(index).setOutputPath(file);
                conversions.get(index).setDownloadFileName(conversions.get(index).getConvertedFileName());
                conversions.get(index).setStatus(3);

                long currentTime = System.currentTimeMillis();
                Conversion storedConversion = EventParams.findByJobId(conversions.get(index).getJobId(), repository.getAllConversions());
                if (storedConversion != null){
                    //send conversion time
                    Bundle bundle = new Bundle();
                    long seconds = (currentTime - storedConversion.getStartTime()) / 1000;
                    bundle.putLong("Conversion_time", seconds);
                    analytics.logEvent("A_Time_Frames", bundle);
                    conversions.get(index).setEndTime(System.currentTimeMillis());
                }
                repository.updateConversion(conversions.get(index));
                repository.removeFromPollingQueue(conversions.get(index));
                repository.addToDownloadQueue(conversions.get(index));
                crashlytics.log("PollService converted file:" + conversions.get(index).getFileName());

                context.sendBroadcast(new Intent("com.talmelia.pdf2word.ACTION_REFRESH_UI"), "com.talmelia.pdf2word.PRIVATE");

                WorkManager.getInstance().enqueue(downloadRequest.build());
            } else {
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });

                broadcastFailedNotification(index, EventParams.buildFailedNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

                conversions.get(index).setStatus(5);
                repository.removeFromPollingQueue(conversions.get(index));
                repository.updateConversion(conversions.get(index));

                repository.setConversionRunning(false);

                analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "Storage not available"));

                if (repository.isPaidUser()){
                    analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "Storage not available"));
                }
            }
        }
    }

    /**
     * Fails the entry like markConversionFailed, but uses the shared failed-notification builder.
     * It also cancels all work tagged "polling", the tag UploadScheduler gives PollingWorker
     * requests, so no polling run stays queued.
     */
    public void markConversionStuck(int index) {

        broadcastFailedNotification(index, EventParams.buildFailedNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

        conversions.get(index).setStatus(5);
        repository.removeFromPollingQueue(conversions.get(index));
        repository.updateConversion(conversions.get(index));

        repository.setConversionRunning(false);

        WorkManager.getInstance().cancelAllWorkByTag("polling");

        analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "Conversion stuck"));

        if (repository.isPaidUser()){
            // Besides the stuck event, it logs a Users event under A_Conversions, Paying or Free,
            // that the other failure paths do not send.
            analytics.logEvent("A_Conversions", EventParams.build("Users", "Paying", null, null));
            analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "Conversion stuck"));
        } else {
            analytics.logEvent("A_Conversions", EventParams.build("Users", "Free", null, null));
        }
    }

    /**
     * Returns true when entry i was removed from the polling queue. It compares against a fresh
     * read of all stored records, and scans all of them with no early exit, so any match with
     * status 7 sets removeExisting.
     */
    public boolean checkPendingConversion(int i) {

        ArrayList<Conversion> allConversions = repository.getAllConversions();
        boolean jobExists = false;
        boolean removeExisting = false;


        for (int j = 0; j < allConversions.size(); j++) {
            if (conversions.get(i).getJobId().equals(allConversions.get(j).getJobId())) {
                if (allConversions.get(j).getStatus() == 7) {
                    removeExisting = true;
                    jobExists = true;
                } else {
                    jobExists = true;
                }
            }
        }

        // unknown entries and entries with status 7 are dropped from polling
        if (!jobExists || removeExisting) {
            repository.removeFromPollingQueue(conversions.get(i));
            return true;
        }

        return false;
    }

    private void broadcastFailedNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.talmelia.pdf2word.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.talmelia.pdf2word.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);

    }

    /**
     * Uses job id 1, so scheduling again replaces a pending job with that id rather than adding a
     * second one. The job runs after at least 500 ms and no later than 1000 ms, has no network
     * requirement, and is marked persisted. A null scheduler is skipped silently.
     */
    public static void scheduleOnePoll(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(context, OnePollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        if (scheduler != null){
            scheduler.schedule(jobInfo);
        }
    }

    /**
     * Replaces the list that all index arguments refer to, so callers must pass indexes into the
     * list given here.
     */
    public void setConversions(ArrayList<Conversion> conversions) {
        this.conversions = conversions;
    }
}
