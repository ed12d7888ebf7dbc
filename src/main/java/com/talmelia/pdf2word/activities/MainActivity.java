/*
 * Entry screen that turns a chosen PDF into a stored Conversion and hands it to the upload work. A
 * PDF arrives from the system picker, whose result comes back through onActivityResult, or from
 * the launching Intent with ACTION_VIEW or ACTION_SEND; all three paths end in startConversion.
 * onResume restarts download and poll work that queued entries still need. The
 * ConversionRepository made in onCreate is the store startConversion writes and onResume reads.
 */
package com.talmelia.pdf2word.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talmelia.pdf2word.R;
import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;

import java.util.UUID;

import app.conversion.service.DownloadFileService;
import app.conversion.service.PollService;
import app.conversion.service.UploadScheduler;

/**
 * The start: picks a PDF, or takes one given by ACTION_VIEW or ACTION_SEND, and starts its
 * conversion; opens the purchases screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that ties the picker's result to onActivityResult.
     */
    private static final int PICK_PDF = 101;

    private ConversionRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        repository = new ConversionRepository(this);

        findViewById(R.id.pick_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_OPEN_DOCUMENT returns a uri whose read grant can be made persistable in
                // onActivityResult, so later upload work can still read it.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                startActivityForResult(intent, PICK_PDF);
            }
        });
        findViewById(R.id.open_purchases).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
            }
        });

        // The permission request is fired without waiting for the answer; the rest of onCreate,
        // including any conversion start, goes on regardless.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        }

        Intent intent = getIntent();
        // For ACTION_VIEW the document is the Intent's data, for ACTION_SEND its EXTRA_STREAM
        // extra; either may be null, which startConversion ignores.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            startConversion(intent.getData());
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            startConversion((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Downloads left queued, as when storage was denied, are tried again, and paying users'
        // pending conversions are polled at once rather than at the next poll.
        if (!repository.getDownloadQueue().isEmpty()) {
            new DownloadFileService(this).enqueueDownloadWorker();
        }
        // Both conditions must hold; for other users, pending polls wait for the scheduled polling
        // work.
        if (repository.isPaidUser() && !repository.getPollingQueue().isEmpty()) {
            PollService.scheduleOnePoll(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PDF && resultCode == RESULT_OK && data != null) {
            // The persistable read grant is taken before startConversion so the uri stays readable
            // when the upload work runs later, even after a restart.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startConversion(data.getData());
        }
    }

    /**
     * Stores a new conversion of the file, queues it for upload and starts the upload work.
     */
    private void startConversion(Uri uri) {
        if (uri == null) {
            return;
        }
        // The last path segment is only a fallback name, replaced by the provider's DISPLAY_NAME
        // whenever the query returns a row.
        String name = uri.getLastPathSegment();
        // A null cursor is allowed: the condition below skips it and try-with-resources does not
        // close a null resource.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        Conversion conversion = new Conversion();
        // A random UUID is the job id every queue and the server match on, so picking the same
        // file twice makes two distinct conversions.
        conversion.setJobId(UUID.randomUUID().toString());
        conversion.setFileName(name);
        conversion.setUri(uri.toString());
        conversion.setStatus(1);
        // The record is stored before the conversion enters the upload queue, because
        // EventParams.isConversionFinished drops queue entries that have no stored record.
        repository.addConversion(conversion);
        repository.addToUploadQueue(conversion);
        repository.setConversionRunning(true);
        UploadScheduler.enqueueUploadWorker();
    }
}
