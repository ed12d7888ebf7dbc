/*
 * WorkManager entry point that runs DownloadFileService.startDownloads on a background thread and
 * always reports success, so WorkManager never retries it; another pass needs new work, as
 * MainActivity.onResume enqueues for a non-empty queue.
 */
package com.talmelia.pdf2word.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.service.DownloadFileService;

/**
 * Downloads the entries of the download queue.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DownloadFileService(getApplicationContext()).startDownloads();
        return Result.success();
    }
}
