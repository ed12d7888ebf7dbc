/*
 * Runs UploadScheduler.processConversions as WorkManager work, built on the application context,
 * and reports success whenever that call returns, so WorkManager never schedules a retry of this
 * work.
 */
package com.talmelia.pdf2word.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.service.UploadScheduler;

/**
 * Uploads the entries of the upload queue.
 */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new UploadScheduler(getApplicationContext()).processConversions();
        return Result.success();
    }
}
