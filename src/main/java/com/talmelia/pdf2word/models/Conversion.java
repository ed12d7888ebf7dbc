/*
 * Plain mutable record of one conversion, passed between the activity, workers and repository and
 * stored as JSON. toJson and fromJson are its only serialization path: each field must appear in
 * both under the same key, or it is lost whenever ConversionRepository writes and rereads a list.
 */
package com.talmelia.pdf2word.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversion of a PDF, as stored by ConversionRepository. Status: 1 new, 2 uploaded and
 * converting on the server, 3 converted, 4 downloaded, 5 conversion failed, 7 dropped by the user,
 * 8 upload failed, 9 download failed or cancelled.
 */
public class Conversion {

    /**
     * Set from a random UUID in MainActivity.startConversion; the repository and EventParams match
     * records by equality of this value.
     */
    private String jobId;
    private String fileName;
    /**
     * Holds the picked document's content uri until download replaces it with a file uri of the
     * converted output.
     */
    private String uri;
    /**
     * One of the codes in the class comment; a record read back without a status gets 0 from
     * fromJson.
     */
    private int status;
    private long startTime;
    /**
     * Milliseconds since the epoch, set by download from System.currentTimeMillis; 0 until then.
     */
    private long endTime;
    /**
     * Path download writes the converted file to; it must be set before download runs.
     */
    private String outputPath;
    private String localPath;
    /**
     * Set from the /status response body; getOutputExtension reads its extension.
     */
    private String convertedFileName;
    private String downloadFileName;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getConvertedFileName() {
        return convertedFileName;
    }

    public void setConvertedFileName(String convertedFileName) {
        this.convertedFileName = convertedFileName;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    /**
     * JSONObject.put with a null value removes the key, so null strings are left out of the JSON
     * rather than stored.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("jobId", jobId)
                .put("fileName", fileName)
                .put("uri", uri)
                .put("status", status)
                .put("startTime", startTime)
                .put("endTime", endTime)
                .put("outputPath", outputPath)
                .put("localPath", localPath)
                .put("convertedFileName", convertedFileName)
                .put("downloadFileName", downloadFileName);
    }

    static Conversion fromJson(JSONObject json) {
        Conversion conversion = new Conversion();
        // optString with a null fallback turns an absent key back into null, matching toJson's
        // dropped nulls; an absent number reads as 0.
        conversion.jobId = json.optString("jobId", null);
        conversion.fileName = json.optString("fileName", null);
        conversion.uri = json.optString("uri", null);
        conversion.status = json.optInt("status");
        conversion.startTime = json.optLong("startTime");
        conversion.endTime = json.optLong("endTime");
        conversion.outputPath = json.optString("outputPath", null);
        conversion.localPath = json.optString("localPath", null);
        conversion.convertedFileName = json.optString("convertedFileName", null);
        conversion.downloadFileName = json.optString("downloadFileName", null);
        return conversion;
    }
}
