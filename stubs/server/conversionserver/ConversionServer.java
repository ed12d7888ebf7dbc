// Stand-in for the conversion server, on the JDK's HttpServer: it takes PDF uploads, converts each to
// .docx (the text of the PDF, a paragraph a line, with PDFBox and POI), answers the app's status
// questions, serves the converted files and records the purchase events it gets.
// Start: mvn -q test-compile exec:java -Dexec.args=PORT
package conversionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ConversionServer {

    /** A conversion: converting while neither docx nor failed is set. */
    private static class Job {
        volatile String name;
        volatile byte[] docx;
        volatile boolean failed;
    }

    private final HttpServer server;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** The form-encoded body of each purchase event, in the order they came. */
    public final List<String> purchaseEvents = Collections.synchronizedList(new ArrayList<>());

    public ConversionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/status", this::status);
        server.createContext("/download", this::download);
        server.createContext("/purchase", this::purchase);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** POST /upload?job=ID&name=FILE with the PDF as body: converts it, then answers 200. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        byte[] pdf = exchange.getRequestBody().readAllBytes();
        Job job = new Job();
        jobs.put(query.get("job"), job);
        String name = query.get("name");
        try (PDDocument document = Loader.loadPDF(pdf); XWPFDocument docx = new XWPFDocument()) {
            for (String line : new PDFTextStripper().getText(document).split("\\r?\\n")) {
                docx.createParagraph().createRun().setText(line);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            docx.write(out);
            job.name = (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + ".docx";
            job.docx = out.toByteArray();
        } catch (IOException e) {
            job.failed = true;
        }
        send(exchange, 200, new byte[0]);
    }

    /** GET /status?job=ID: 200 with the converted file's name, 202 converting, 422 failed, 404 unknown. */
    private void status(HttpExchange exchange) throws IOException {
        Job job = jobs.get(query(exchange).get("job"));
        if (job == null) {
            send(exchange, 404, new byte[0]);
        } else if (job.failed) {
            send(exchange, 422, new byte[0]);
        } else if (job.docx == null) {
            send(exchange, 202, new byte[0]);
        } else {
            send(exchange, 200, job.name.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET /download?job=ID&name=FILE: the converted file, or 404. */
    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Job job = jobs.get(query.get("job"));
        if (job == null || job.docx == null || !job.name.equals(query.get("name"))) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, job.docx);
        }
    }

    /** POST /purchase with the event form-encoded as body. */
    private void purchase(HttpExchange exchange) throws IOException {
        purchaseEvents.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(exchange, 200, new byte[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ConversionServer server = new ConversionServer(Integer.parseInt(args[0]));
        System.out.println("Conversion server on http://localhost:" + server.getPort());
    }
}
