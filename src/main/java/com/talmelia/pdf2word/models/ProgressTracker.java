/*
 * Process-wide singleton holding in-memory state shared by screens and workers: progress values, a
 * cancel flag and store prices. Nothing here is persisted, so every value resets when the process
 * restarts, unlike the conversions getConversions reads from ConversionRepository.
 */
package com.talmelia.pdf2word.models;

import android.content.Context;

import java.util.ArrayList;

/**
 * Shared state of the running app: upload and download progress, the download-cancelled flag and
 * the offer prices from the store.
 */
public class ProgressTracker {

    private static ProgressTracker instance;

    private Context context;
    private int uploadProgress;
    private int downloadProgress;
    private boolean downloadCancelled;
    private String lifetimePrice;
    private String extensionPrice;

    private ProgressTracker(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads making the first call cannot create two instances; the
     * application context is kept so the singleton holds no activity.
     */
    public static synchronized ProgressTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ProgressTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isDownloadCancelled() {
        return downloadCancelled;
    }

    public String getLifetimePrice() {
        return lifetimePrice;
    }

    public void setLifetimePrice(String lifetimePrice) {
        this.lifetimePrice = lifetimePrice;
    }

    public String getExtensionPrice() {
        return extensionPrice;
    }

    public void setExtensionPrice(String extensionPrice) {
        this.extensionPrice = extensionPrice;
    }

    /**
     * The stored conversions.
     */
    public ArrayList<Conversion> getConversions() {
        // Reads through a new repository on every call, so the result reflects the stored list at
        // that moment.
        return new ConversionRepository(context).getAllConversions();
    }
}
