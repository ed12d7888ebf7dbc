/*
 * Reports one purchase outcome as a form-encoded POST to /purchase, built and sent on a new thread
 * so the caller never waits on the network. The server address is read on the caller's thread
 * before that thread starts; a failure is only recorded with Crashlytics and nothing reaches the
 * caller.
 */
package app.tracking.api.client;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2word.models.ConversionRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends purchase outcomes to the server.
 */
public class FileDownloader {

    /**
     * Field names in the order of sendPurchaseEvent's parameters; values[i] is sent under
     * NAMES[i], so both arrays must stay in step.
     */
    private static final String[] NAMES = {"event", "user_id", "install_id", "country", "product",
            "app_version", "source", "conversions", "purchased", "lifetime_offer", "extension_offer", "user_group"};

    private Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Posts the twelve values, form-encoded, to the server's /purchase off the main thread;
     * purchased is "1" for a bought unlock, "0" otherwise.
     */
    public void sendPurchaseEvent(String event, String userId, String installId, String country, String product,
                                  String appVersion, String source, String conversionCount, String purchased,
                                  String lifetimeOfferIndex, String extensionOfferIndex, String userGroup) {
        final String[] values = {event, userId, installId, country, product, appVersion, source, conversionCount,
                purchased, lifetimeOfferIndex, extensionOfferIndex, userGroup};
        final String url = new ConversionRepository(context).getServerUrl() + "/purchase";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    for (int i = 0; i < NAMES.length; i++) {
                        // Example: event "buy" and a null userId build
                        // "event=buy&user_id=&install_id=..."; a null value is sent as an empty
                        // string.
                        body.append(i == 0 ? "" : "&").append(NAMES[i]).append('=')
                                .append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // With setDoOutput(true), HttpURLConnection sends a POST once the output
                    // stream is opened.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // Reading the response code makes the request complete; the code itself is not
                    // checked.
                    connection.getResponseCode();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }
}
