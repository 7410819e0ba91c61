/*
 * Fetches the status page of a stream's server and turns its body into TrackMetadata.
 * doInBackground derives the page URL from the stream URI, downloads it with read and hands the
 * text to parse. It keeps the stream URI and any failure code in fields that onPostExecute later
 * reads to notify the callback. errorType stays 0 on success, and that is what makes onPostExecute
 * skip onLoadError.
 */
package com.VALREDEX.musicayletras.insurance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page /7.html at the stream's host and
 * port. The page body holds seven comma-separated values, in this order (the title may itself
 * hold commas):
 * currentListeners,online (1/0),peakListeners,maxListeners,totalListeners (unique),bitrate,songTitle
 * <p>
 * The result reaches the LoadCallback on the main thread: onMetadataLoaded in every outcome, with
 * TrackMetadata.empty() on failure, and before it onLoadError(stream uri, code) with
 * ERROR_NOT_STATUS_PAGE (-1) when the server answers with a page that is not a status page, or
 * ERROR_UNREACHABLE (-3) when it can't be reached or answers with an HTTP error.
 */
public class HtmlMetadataTask extends AudioInfoTask<String, TrackMetadata> {

    /**
     * Receives the status of one stream.
     */
    public interface LoadCallback {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * The status could not be read; badHtml is the stream uri asked for.
         */
        void onLoadError(String badHtml, int errorType);
    }

    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_UNREACHABLE = -3;

    /**
     * Greedy and with DOTALL, so group 1 runs from the first <body> to the last </body>, across
     * line breaks; the case of the tags does not matter.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String uri;
    /**
     * 0 means no error. It is set only in doInBackground and read in onPostExecute, which calls
     * onLoadError only when it is non-zero.
     */
    private int errorType;

    public HtmlMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Kept so that onPostExecute can report which stream failed; only the first uri is used.
        this.uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // Keeps protocol, host and port and replaces the path, so a stream at port 8000 with
            // path /stream gives /7.html on port 8000. A URL without a port has getPort() -1,
            // which the URL constructor treats as the protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A SHOUTcast v1 server sends the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 counts as unreachable, not as a wrong page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorType = ERROR_UNREACHABLE;
                    return TrackMetadata.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs on the early return too, so the connection is released in every outcome.
                connection.disconnect();
            }
        } catch (IOException e) {
            this.errorType = ERROR_UNREACHABLE;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = parse(page);
        // parse returns TrackMetadata.empty() for every page it rejects, so a page that downloaded
        // but did not parse is reported as ERROR_NOT_STATUS_PAGE.
        if (metadata == TrackMetadata.empty()) {
            this.errorType = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onLoadError comes first, so the callback learns of the failure before it receives the
        // empty metadata.
        if (errorType != 0) {
            callback.onLoadError(uri, errorType);
        }
        callback.onMetadataLoaded(metadata);
    }

    /**
     * The status in a /7.html page, or TrackMetadata.empty() when the page is not one.
     */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return TrackMetadata.empty();
        }
        // The limit of 7 leaves any further commas inside the title. For example,
        // "3,1,10,100,42,128,Song, Part 2" splits into six numbers and "Song, Part 2".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // Each value is trimmed first, because surrounding whitespace would make parseInt
            // throw. A single non-number turns the whole page into empty metadata.
            return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1024-byte chunks until read returns -1. Decoding waits for the end, so a
            // multi-byte UTF-8 character split across chunks is still decoded whole.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
