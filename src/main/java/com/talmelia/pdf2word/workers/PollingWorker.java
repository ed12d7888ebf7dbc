/*
 * Polls the server for every conversion in the polling queue, either as WorkManager work retried
 * with getRunAttemptCount as the attempt, or once from OnePollJob with attempt 0. Each answer goes
 * to PollService, which receives the queue first and acts on entries by index.
 */
package com.talmelia.pdf2word.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;

import java.util.ArrayList;

import app.conversion.network.FileDownloader;
import app.conversion.service.PollService;

/**
 * Asks the server about each entry of the polling queue, and retries while any is still
 * converting.
 */
public class PollingWorker extends Worker {

    /**
     * From this attempt on, a conversion still converting is stuck.
     */
    public static final int MAX_ATTEMPTS = 10;

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Retries while an entry is still converting. Example: on the eleventh run
        // getRunAttemptCount is 10, so entries still converting are marked stuck, poll returns
        // false and the work succeeds.
        return poll(getApplicationContext(), getRunAttemptCount()) ? Result.retry() : Result.success();
    }

    /**
     * Polls each entry of the polling queue once and hands the answer to PollService; true while
     * any is still converting. attempt counts the earlier polls of this run.
     */
    public static boolean poll(Context context, int attempt) {
        ConversionRepository repository = new ConversionRepository(context);
        PollService pollService = new PollService(context);
        FileDownloader converter = new FileDownloader(context);
        ArrayList<Conversion> queue = repository.getPollingQueue();
        // The queue must be set before checkPendingConversion and the mark methods, which take
        // indexes into this same list.
        pollService.setConversions(queue);
        boolean converting = false;

        for (int i = 0; i < queue.size(); i++) {
            // An entry PollService reports as handled is skipped without a server call and does
            // not count as converting.
            if (pollService.checkPendingConversion(i)) {
                continue;
            }
            // A network failure comes back as 2, so an unreachable server leads to retries and,
            // once attempt reaches MAX_ATTEMPTS, to stuck entries, never to failure.
            int status = converter.getConversionStatus(queue.get(i), repository.getServerUrl());
            if (status == 3) {
                pollService.markConversionSucceeded(i);
            } else if (status == 5) {
                pollService.markConversionFailed(i);
            } else if (attempt >= MAX_ATTEMPTS) {
                pollService.markConversionStuck(i);
            } else {
                converting = true;
            }
        }
        return converting;
    }
}
