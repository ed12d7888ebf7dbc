/*
 * Talks HTTP to the conversion server for one Conversion at a time: upload streams the picked
 * document to /upload, getConversionStatus asks /status and on success stores the name the server
 * sends back, and download fetches /download into the conversion's output path. Every request is
 * the server address plus a path plus query values passed through encode, opened by open, with
 * bodies moved by copy in 8 KB chunks. Nothing is shared between calls except the Context, which
 * upload uses to read the document and download uses to find the server address. An IOException is
 * recorded with Crashlytics and turned into a failure result instead of being thrown.
 */
package app.conversion.network;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2word.models.Conversion;
import com.talmelia.pdf2word.models.ConversionRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the conversion server: uploads a PDF, asks how its conversion goes and downloads the
 * converted file.
 */
public class FileDownloader {

    /**
     * Used by upload to open the document's content stream, and by download to build the
     * ConversionRepository it reads the server address from.
     */
    private Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Sends the file at the conversion's uri to the server; true when the server took it.
     */
    public boolean upload(Conversion conversion, String serverUrl) {
        // The try-with-resources closes the document stream whether or not the request succeeds; a
        // missing or unreadable uri ends in the IOException branch and returns false.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(conversion.getUri()))) {
            HttpURLConnection connection = open(serverUrl + "/upload?job=" + encode(conversion.getJobId())
                    + "&name=" + encode(conversion.getFileName()));
            connection.setDoOutput(true);
            // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body
            // is streamed instead of held whole in memory to compute a Content-Length.
            connection.setChunkedStreamingMode(0);
            try (OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            // Only exactly 200 counts as taken; any other code, including other 2xx codes, returns
            // false.
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Asks the server about the conversion. Returns 3 when it is converted, after setting the
     * converted file's name; 5 when it failed or the server does not know it; 2 while it is still
     * converting or the server does not answer.
     */
    public int getConversionStatus(Conversion conversion, String serverUrl) {
        try {
            HttpURLConnection connection = open(serverUrl + "/status?job=" + encode(conversion.getJobId()));
            int code = connection.getResponseCode();
            if (code == 200) {
                ByteArrayOutputStream name = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    copy(in, name);
                }
                // The whole response body, decoded as UTF-8, becomes the converted file's name,
                // which getOutputExtension later splits.
                conversion.setConvertedFileName(name.toString("UTF-8"));
                return 3;
            }
            // Example: 404 or 422 gives 5; 202 or 500 gives 2, so the caller keeps polling.
            return code == 404 || code == 422 ? 5 : 2;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A network error counts as still converting, so a dropped connection alone never
            // marks a conversion failed.
            return 2;
        }
    }

    /**
     * Writes the converted file into the conversion's output path and sets its local path, end
     * time and uri; false when the server does not send it.
     */
    public boolean download(Conversion conversion) {
        File file = new File(conversion.getOutputPath());
        try {
            // Unlike upload and getConversionStatus, the server address is read from
            // ConversionRepository here instead of being passed in.
            HttpURLConnection connection = open(new ConversionRepository(context).getServerUrl() + "/download?job="
                    + encode(conversion.getJobId()) + "&name=" + encode(conversion.getDownloadFileName()));
            // A non-200 answer returns before anything is written, leaving the output file and the
            // conversion's fields untouched.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            // FileOutputStream truncates any existing file at the output path before the copy
            // starts.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        // These setters run only after the copy completed; an exception during the copy returns
        // false with no new local path, end time or uri.
        conversion.setLocalPath(file.getPath());
        conversion.setEndTime(System.currentTimeMillis());
        conversion.setUri(Uri.fromFile(file).toString());
        return true;
    }

    /**
     * The extension of the converted file's name, with its dot; empty when it has none.
     */
    public static String getOutputExtension(Conversion conversion) {
        String name = conversion.getConvertedFileName();
        // lastIndexOf keeps only the final extension: "report.tar.docx" gives ".docx", "report"
        // gives "", and a name ending in a dot gives ".".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String encode(String value) throws IOException {
        // Values are form-encoded as UTF-8, so a space becomes + and an & or = inside a file name
        // cannot split the query.
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads until end of stream (-1) and writes only the bytes each read filled; neither
        // stream is flushed or closed here.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}
