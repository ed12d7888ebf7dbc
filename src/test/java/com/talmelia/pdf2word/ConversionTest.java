/*
 * Drives conversions end to end under Robolectric against a ConversionServer on a loopback port: a
 * test starts one through MainActivity, runs UploadWorker itself, releases the delayed "polling"
 * work through WorkManager's test driver, then checks the stored Conversion, the repository's
 * queues, WorkManager states and notifications. Asserted statuses follow the path taken: 1 once
 * picked, 2 after upload, 4 once the .docx is stored, 5 when conversion, storage or repeated
 * polling fails, 8 when the upload fails. Tests upload before run("polling"), since
 * work("polling") reads the work that upload enqueued.
 */
package com.talmelia.pdf2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.talmelia.pdf2word.activities.MainActivity;
import com.talmelia.pdf2word.activities.PurchasesActivity;
import com.talmelia.pdf2word.job.OnePollJob;
import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;
import com.talmelia.pdf2word.workers.PollingWorker;
import com.talmelia.pdf2word.workers.UploadWorker;

import app.conversion.service.UploadScheduler;
import conversionserver.ConversionServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/** Jobs 1 to 6: start, upload, poll, one poll, download and notify, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * Started once per class; its jobs map is never cleared, so jobs of earlier tests stay on it.
     */
    private static ConversionServer server;
    private Application app;
    private ConversionRepository repository;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ConversionServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The SynchronousExecutor runs released work on the calling thread, so that work has
        // finished when run returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Points the app at the server; Robolectric gives each test a new application, so this is
        // redone every time.
        setServerUrl("http://127.0.0.1:" + server.getPort());
        // Granted by default; only storagePermissionDeniedGivesStatus5 revokes it.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        repository = new ConversionRepository(app);
    }

    @Test
    public void pickingPdfStoresAndQueuesConversion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.pick_pdf).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf("Hello"))));

        Conversion conversion = repository.getAllConversions().get(0);
        assertEquals("report.pdf", conversion.getFileName());
        // Status 1: stored and queued, but the enqueued upload work has not run yet.
        assertEquals(1, conversion.getStatus());
        assertEquals(conversion.getJobId(), repository.getUploadQueue().get(0).getJobId());
        assertEquals(WorkInfo.State.ENQUEUED, work("upload_worker").getState());
    }

    @Test
    public void pdfIsUploadedPolledDownloadedAsDocxAndNotified() throws Exception {
        Conversion conversion = upload(pdf("Quarterly report"));
        assertEquals(2, conversion.getStatus());
        // 3600000 ms, one hour, before an unpaid user's first poll;
        // paidUserIsPolledAfterSevenSeconds expects 7000 ms.
        assertEquals(3600000L, work("polling").getInitialDelayMillis());

        run("polling");

        conversion = repository.getAllConversions().get(0);
        assertEquals(4, conversion.getStatus());
        // ConversionServer swaps the upload name's extension, so report.pdf becomes report.docx.
        assertTrue(conversion.getLocalPath().endsWith("report.docx"));
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(conversion.getLocalPath()))) {
            assertTrue(new XWPFWordExtractor(docx).getText().contains("Quarterly report"));
        }
        assertTrue(repository.getPollingQueue().isEmpty());
        assertTrue(repository.getDownloadQueue().isEmpty());
        // Runs pending main-looper tasks so a notification posted through them is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void twoConversionsPolledTogetherAreBothDownloaded() throws Exception {
        // Both calls write report.pdf; the second overwrites it only after the first upload has
        // sent it.
        upload(pdf("First"));
        upload(pdf("Second"));
        // One release of the latest polling work brings both conversions to status 4.
        run("polling");
        for (Conversion conversion : repository.getAllConversions()) {
            assertEquals(4, conversion.getStatus());
        }
        assertTrue(repository.getDownloadQueue().isEmpty());
        // A download is enqueued for each, so neither waits on a download that has already run.
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag("downloader").get().size());
    }

    @Test
    public void paidUserIsPolledAfterSevenSeconds() throws Exception {
        // Set before uploading, as the polling delay is fixed when the upload enqueues it.
        repository.setLifetimePurchased(true);
        upload(pdf("Hello"));
        assertEquals(7000L, work("polling").getInitialDelayMillis());
    }

    @Test
    public void onePollJobPollsOnceForPaidUserOnStart() throws Exception {
        // Uploaded while unpaid, so polling waits an hour and only OnePollJob can finish it here.
        upload(pdf("Hello"));
        repository.setLifetimePurchased(true);
        Robolectric.buildActivity(MainActivity.class).setup();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(1));
        // Robolectric's JobScheduler only records the job, so the service is created and started
        // by hand.
        OnePollJob job = Robolectric.setupService(OnePollJob.class);
        job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
        ShadowJobService shadow = shadowOf(job);
        // The poll finishes after onStartJob returns; this waits up to 100 × 50 ms, about 5 s, for
        // jobFinished, after which the check below fails.
        for (int i = 0; i < 100 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertEquals(4, repository.getAllConversions().get(0).getStatus());
    }

    @Test
    public void uploadFailureGivesStatus8() throws Exception {
        // Never written, so the upload cannot read it and fails.
        Conversion conversion = upload(new File(app.getCacheDir(), "missing.pdf"));
        assertEquals(8, conversion.getStatus());
        assertTrue(repository.getUploadQueue().isEmpty());
        assertTrue(repository.getPollingQueue().isEmpty());
    }

    @Test
    public void entryWithoutUriFailsAndLaterEntriesAreUploaded() throws Exception {
        // Queued ahead, with no Uri: its failure must not stop the upload after it, which ends at
        // 2.
        Conversion noUri = new Conversion();
        noUri.setJobId("no-uri");
        noUri.setStatus(1);
        repository.addConversion(noUri);
        repository.addToUploadQueue(noUri);
        upload(pdf("Hello"));
        for (Conversion conversion : repository.getAllConversions()) {
            assertEquals(conversion.getUri() == null ? 8 : 2, conversion.getStatus());
        }
        assertTrue(repository.getUploadQueue().isEmpty());
    }

    @Test
    public void unreadablePdfGivesStatus5AndFailedNotification() throws Exception {
        File file = new File(app.getCacheDir(), "broken.pdf");
        // Named .pdf but not a PDF, so PDFBox on the server fails and the job is reported failed;
        // the app still notifies.
        Files.write(file.toPath(), "not a PDF".getBytes());
        upload(file);
        run("polling");
        assertEquals(5, repository.getAllConversions().get(0).getStatus());
        assertTrue(repository.getPollingQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void noNotificationWhilePurchasesScreenIsInFront() throws Exception {
        // setup() resumes PurchasesActivity, so it is in front while the poll runs; the conversion
        // still completes.
        Robolectric.buildActivity(PurchasesActivity.class).setup();
        upload(pdf("Hello"));
        run("polling");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, repository.getAllConversions().get(0).getStatus());
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void storagePermissionDeniedGivesStatus5() throws Exception {
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        upload(pdf("Hello"));
        run("polling");
        assertEquals(5, repository.getAllConversions().get(0).getStatus());
        assertTrue(repository.getDownloadQueue().isEmpty());
    }

    @Test
    public void entriesUnknownToStoredConversionsAreDropped() throws Exception {
        Conversion unknown = new Conversion();
        unknown.setJobId("unknown");
        unknown.setUri(Uri.fromFile(pdf("Hello")).toString());
        repository.addToUploadQueue(unknown);
        repository.addToPollingQueue(unknown);

        // Both passes run directly, without WorkManager, so they drop the entries at once.
        new UploadScheduler(app).processConversions();
        PollingWorker.poll(app, 0);

        assertTrue(repository.getUploadQueue().isEmpty());
        assertTrue(repository.getPollingQueue().isEmpty());
        // No conversion is created for queue entries that match none stored.
        assertTrue(repository.getAllConversions().isEmpty());
    }

    @Test
    public void conversionStuckAfterRetriesFailsAndCancelsPolling() throws Exception {
        upload(pdf("Hello"));
        // The socket is closed when the try ends, leaving a port with nothing listening, so every
        // poll fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        }
        // Each of the first MAX_ATTEMPTS failed polls leaves the polling work enqueued; the next
        // one gives 5 and cancels it.
        for (int i = 0; i < PollingWorker.MAX_ATTEMPTS; i++) {
            run("polling");
            assertEquals(WorkInfo.State.ENQUEUED, work("polling").getState());
        }
        run("polling");
        assertEquals(5, repository.getAllConversions().get(0).getStatus());
        assertEquals(WorkInfo.State.CANCELLED, work("polling").getState());
    }

    /** Starts a conversion of the file as MainActivity does for a viewed PDF, and runs its upload. */
    private Conversion upload(File file) throws Exception {
        // An ACTION_VIEW intent for the file makes MainActivity store and queue the conversion, as
        // the picker does.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // Run here rather than through the test driver, whose serial executor would still be busy
        // with the worker when UploadScheduler asks WorkManager whether polling is scheduled.
        TestListenableWorkerBuilder.from(app, UploadWorker.class).build().doWork();
        // Index 0 is the only conversion where a test starts one; tests that store more ignore
        // this value.
        return repository.getAllConversions().get(0);
    }

    /**
     * Always writes cache/report.pdf, replacing any earlier file, with one page holding the given
     * text.
     */
    private File pdf(String text) throws IOException {
        File file = new File(app.getCacheDir(), "report.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.beginText();
                stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // 72 points is an inch from the left; 700 is near the top of PDPage's default
                // 792-point-high Letter page.
                stream.newLineAtOffset(72, 700);
                stream.showText(text);
                stream.endText();
            }
            document.save(file);
        }
        return file;
    }

    private void setServerUrl(String url) {
        // commit writes synchronously, so the URL is stored before the test goes on.
        app.getSharedPreferences("conversions", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
    }

    private WorkInfo work(String tag) throws Exception {
        // Several works can carry one tag; the last listed is taken, and an empty list throws
        // IndexOutOfBoundsException.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        return infos.get(infos.size() - 1);
    }

    private void run(String tag) throws Exception {
        // Marks the initial delay as elapsed, which lets the synchronous executor run the work at
        // once if nothing else holds it.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work(tag).getId());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
