/*
 * Uploads each entry of the upload queue and moves it toward polling. A successful upload gets
 * status 2 and a start time, and joins the polling queue if not already there. A failed one gets
 * status 8, and both leave the upload queue. After the loop, processConversions queues one
 * PollingWorker unless polling is already scheduled, with a 7-second or one-hour delay depending
 * on fast conversions or premium. The constructor's allConversions snapshot feeds the finished
 * check, while the queues are reread on each call.
 */
package app.conversion.service;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;
import com.talmelia.pdf2word.models.EventParams;
import com.talmelia.pdf2word.models.ProgressTracker;
import com.talmelia.pdf2word.workers.PollingWorker;
import com.talmelia.pdf2word.workers.UploadWorker;
import app.conversion.network.FileDownloader;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UploadScheduler {

    private ArrayList<Conversion> conversions;
    private Context context;
    private FileDownloader converter;
    private ConversionRepository repository;
    private ArrayList<Conversion> pollingQueue;
    private ArrayList<Conversion> allConversions;
    private FirebaseAnalytics analytics;

    public UploadScheduler(Context context) {
        this.context = context;
        repository = new ConversionRepository(context);
        allConversions = repository.getAllConversions();
        converter = new FileDownloader(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Queues one UploadWorker run after 500 ms under the tag "upload_worker". It is static, so it
     * needs no instance.
     */
    public static void enqueueUploadWorker() {
        OneTimeWorkRequest uploadRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInitialDelay(500, TimeUnit.MILLISECONDS)
                .addTag("upload_worker")
                .build();

        WorkManager.getInstance().enqueue(uploadRequest);
    }

    public void processConversions() {

        OneTimeWorkRequest pollingRequest;

        // Repository and uploader are created again on each call. The polling queue is read once
        // here, so the duplicate check below tests against this snapshot.
        repository = new ConversionRepository(context);
        converter = new FileDownloader(context);
        pollingQueue = repository.getPollingQueue();

        conversions = repository.getUploadQueue();

        String serverUrl;

        if (conversions.size() == 0){
            return;
        }

        for (int i = 0; i < conversions.size(); i++){

            // Entries this check reports as finished are skipped before any progress reset, upload
            // or queue change.
            if (EventParams.isConversionFinished(context, i, conversions, allConversions)) {
                continue;
            }

            ProgressTracker.getInstance(context).setUploadProgress(0);

            // Read again for each entry, so a URL changed during the loop applies to later
            // uploads.
            serverUrl = repository.getServerUrl();

            // A null URI is not uploaded; it fails like a refused upload and later entries go on.
            boolean uploaded = conversions.get(i).getUri() != null
                    && converter.upload(conversions.get(i), serverUrl);

            if (uploaded){
                conversions.get(i).setStatus(2);
                // This start time is what PollService later subtracts to log the conversion time.
                conversions.get(i).setStartTime(System.currentTimeMillis());

                repository.updateConversion(conversions.get(i));

                // Guards against adding the same conversion to the polling queue twice.
                if (!EventParams.containsConversion(pollingQueue, conversions.get(i))){
                    repository.addToPollingQueue(conversions.get(i));
                }

                repository.removeFromUploadQueue(conversions.get(i));

                Intent localIntent = new Intent("com.talmelia.pdf2word.ACTION_REFRESH_UI");
                localIntent.putExtra("intent_status", "conversion_start");
                context.sendBroadcast(localIntent, "com.talmelia.pdf2word.PRIVATE");

                // Uses the reverse of the condition that picks the 7-second polling delay below,
                // so the slow-start broadcast goes out exactly when the one-hour delay will be
                // used.
                if (!repository.hasFastConversions() && !repository.isPremium()){
                    Intent slowLocalIntent = new Intent("com.talmelia.pdf2word.ACTION_REFRESH_UI");
                    slowLocalIntent.putExtra("intent_status", "slow_conversion_start");
                    context.sendBroadcast(slowLocalIntent, "com.talmelia.pdf2word.PRIVATE");
                }

            } else {
                conversions.get(i).setStatus(8);
                repository.updateConversion(conversions.get(i));

                repository.removeFromUploadQueue(conversions.get(i));

                Intent localIntent = new Intent("com.talmelia.pdf2word.ACTION_REFRESH_UI");
                localIntent.putExtra("intent_status", "failed");
                context.sendBroadcast(localIntent, "com.talmelia.pdf2word.PRIVATE");

                //clean up
                repository.setConversionRunning(false);

                // Only a null URI logs a failure reason here; an upload the server refuses sets
                // status 8 with no analytics event.
                if (conversions.get(i).getUri() == null){
                    analytics.logEvent("A_Conversions", EventParams.build("Output", "Fail", "Failure_reason", "URI null"));

                    if (repository.isPaidUser()){
                        analytics.logEvent("A_Conversions_Paid", EventParams.build("Output", "Fail", "Failure_reason", "URI null"));
                    }
                }
            }
        }

        // Runs once after the loop, even when every upload failed. The 7,000 ms delay has a linear
        // backoff from 10 s (10, 20, 30 s across retries). The other delay is 3,600,000 ms, one
        // hour, with a 15 s linear backoff.
        if (!repository.isPollingScheduled()){

            if (repository.hasFastConversions() || repository.isPremium()){
                pollingRequest = new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setInitialDelay(7000L, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                        .addTag("polling")
                        .build();

                WorkManager.getInstance().enqueue(pollingRequest);
            } else {
                pollingRequest = new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setInitialDelay(3600000L, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 15000L, TimeUnit.MILLISECONDS)
                        .addTag("polling")
                        .build();

                WorkManager.getInstance().enqueue(pollingRequest);
            }
        }
    }
}
