/*
 * Persists conversions and three work queues as JSON arrays in one private SharedPreferences file,
 * one key per list, together with flags and settings the rest of the app reads. Every list
 * operation reads the whole array, changes it in memory and writes it back; add, remove and
 * updateConversion do this under a lock on the class so concurrent workers in one process don't
 * lose each other's changes. A queue entry is a serialized copy of the Conversion at the time it
 * was added, so later changes to the record do not reach it. isPaidUser and isPremium derive from
 * two stored purchase flags.
 */
package com.talmelia.pdf2word.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2word.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The stored conversions and the upload, polling and download queues, kept as JSON in
 * SharedPreferences and matched by job id, with the purchase flags and the user and offer settings.
 */
public class ConversionRepository {

    /**
     * Each key holds a JSON array of Conversion objects; the queues hold their own snapshots,
     * separate from the records under CONVERSIONS.
     */
    private static final String CONVERSIONS = "conversions";
    private static final String UPLOAD_QUEUE = "upload_queue";
    private static final String POLLING_QUEUE = "polling_queue";
    private static final String DOWNLOAD_QUEUE = "download_queue";

    private Context context;
    private SharedPreferences preferences;

    public ConversionRepository(Context context) {
        this.context = context;
        // Every instance, wherever it is created, reads and writes the same file, so a fresh
        // ConversionRepository sees all data stored so far.
        preferences = context.getSharedPreferences("conversions", Context.MODE_PRIVATE);
    }

    public ArrayList<Conversion> getAllConversions() {
        return read(CONVERSIONS);
    }

    public void addConversion(Conversion conversion) {
        add(CONVERSIONS, conversion);
    }

    /**
     * Replaces the stored record with the conversion's job id, in its place.
     */
    public void updateConversion(Conversion conversion) {
        // The lock is the class object, not the instance, because callers create fresh
        // repositories and a lock on this would not serialize them.
        synchronized (ConversionRepository.class) {
            ArrayList<Conversion> conversions = read(CONVERSIONS);
            for (int i = 0; i < conversions.size(); i++) {
                // Every record with a matching id is replaced, not only the first; a conversion
                // with no stored record changes nothing.
                if (conversions.get(i).getJobId().equals(conversion.getJobId())) {
                    conversions.set(i, conversion);
                }
            }
            write(CONVERSIONS, conversions);
        }
    }

    public ArrayList<Conversion> getUploadQueue() {
        return read(UPLOAD_QUEUE);
    }

    public void addToUploadQueue(Conversion conversion) {
        add(UPLOAD_QUEUE, conversion);
    }

    public void removeFromUploadQueue(Conversion conversion) {
        remove(UPLOAD_QUEUE, conversion);
    }

    public ArrayList<Conversion> getPollingQueue() {
        return read(POLLING_QUEUE);
    }

    public void addToPollingQueue(Conversion conversion) {
        add(POLLING_QUEUE, conversion);
    }

    public void removeFromPollingQueue(Conversion conversion) {
        remove(POLLING_QUEUE, conversion);
    }

    public ArrayList<Conversion> getDownloadQueue() {
        return read(DOWNLOAD_QUEUE);
    }

    public void addToDownloadQueue(Conversion conversion) {
        add(DOWNLOAD_QUEUE, conversion);
    }

    public void removeFromDownloadQueue(Conversion conversion) {
        remove(DOWNLOAD_QUEUE, conversion);
    }

    public void setConversionRunning(boolean running) {
        // apply() writes asynchronously, unlike the commit() used for the lists.
        preferences.edit().putBoolean("conversion_running", running).apply();
    }

    /**
     * True while work tagged "polling" is enqueued or running.
     */
    public boolean isPollingScheduled() {
        try {
            // get() blocks the calling thread until WorkManager answers; any failure or
            // interruption is recorded and reported as false.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("polling").get()) {
                // Enqueued, blocked and running states are unfinished; succeeded, failed and
                // cancelled are finished.
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    public boolean isLifetimePurchased() {
        return preferences.getBoolean("lifetime_purchased", false);
    }

    public void setLifetimePurchased(boolean purchased) {
        preferences.edit().putBoolean("lifetime_purchased", purchased).apply();
    }

    public boolean isExtensionPurchased() {
        return preferences.getBoolean("extension_purchased", false);
    }

    public void setExtensionPurchased(boolean purchased) {
        preferences.edit().putBoolean("extension_purchased", purchased).apply();
    }

    public void setAllConversionsUnlocked(boolean unlocked) {
        preferences.edit().putBoolean("all_conversions_unlocked", unlocked).apply();
    }

    /**
     * Reads the flag setAllConversionsUnlocked writes.
     */
    public boolean hasFastConversions() {
        return preferences.getBoolean("all_conversions_unlocked", false);
    }

    /**
     * Only the lifetime purchase counts here, while isPaidUser also accepts the extension.
     */
    public boolean isPremium() {
        return isLifetimePurchased();
    }

    public boolean isPaidUser() {
        return isLifetimePurchased() || isExtensionPurchased();
    }

    public String getUserId() {
        // Empty string when no user id was stored.
        return preferences.getString("user_id", "");
    }

    /**
     * A UUID made on first use and kept.
     */
    public String getInstallId() {
        if (!preferences.contains("install_id")) {
            // apply() updates the in-memory map at once, so the getString just below sees the new
            // id before it reaches disk.
            preferences.edit().putString("install_id", UUID.randomUUID().toString()).apply();
        }
        return preferences.getString("install_id", null);
    }

    public String getCountry() {
        // Taken from the device locale each time, not stored; it can be empty when the locale has
        // no country.
        return Locale.getDefault().getCountry();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getLifetimeOfferIndex() {
        // Offer indexes are stored as strings, defaulting to "0", the index EventParams maps to
        // the unsuffixed SKU.
        return preferences.getString("lifetime_offer_index", "0");
    }

    public String getExtensionOfferIndex() {
        return preferences.getString("extension_offer_index", "0");
    }

    public String getUserGroup() {
        return preferences.getString("user_group", "");
    }

    /**
     * The conversion server's address; the default, R.string.server_url, is this machine.
     */
    public String getServerUrl() {
        return preferences.getString("server_url", context.getString(R.string.server_url));
    }

    private ArrayList<Conversion> read(String key) {
        ArrayList<Conversion> conversions = new ArrayList<>();
        try {
            // A missing key reads as an empty array; malformed JSON is recorded and yields only
            // the entries parsed before the error, possibly none.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                conversions.add(Conversion.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return conversions;
    }

    private void write(String key, ArrayList<Conversion> conversions) {
        JSONArray array = new JSONArray();
        try {
            for (Conversion conversion : conversions) {
                array.put(conversion.toJson());
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // commit() writes synchronously so the next read, even from a fresh instance, sees this
        // list; if a toJson call threw, only the conversions before it are kept.
        preferences.edit().putString(key, array.toString()).commit();
    }

    private void add(String key, Conversion conversion) {
        synchronized (ConversionRepository.class) {
            ArrayList<Conversion> conversions = read(key);
            // No check for an existing entry is made, so the same job id can be added to a list
            // twice.
            conversions.add(conversion);
            write(key, conversions);
        }
    }

    private void remove(String key, Conversion conversion) {
        synchronized (ConversionRepository.class) {
            ArrayList<Conversion> conversions = read(key);
            // Walks backwards so removing index i does not shift entries still to be checked;
            // every entry with the job id is removed, duplicates included.
            for (int i = conversions.size() - 1; i >= 0; i--) {
                if (conversions.get(i).getJobId().equals(conversion.getJobId())) {
                    conversions.remove(i);
                }
            }
            write(key, conversions);
        }
    }
}
