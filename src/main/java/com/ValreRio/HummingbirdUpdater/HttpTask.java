/*
 * Runs one HTTP request on a new thread and reports every stage through an HttpCallback. start or
 * startAsync spawns a thread that calls performRequest, which parses the URL, opens the
 * connection, sets the method, timeouts and content type, calls onConnected, writes the body for
 * POST, and then checks the status. A 200 or 206 response is either read whole into a string for
 * onComplete, or streamed chunk by chunk through onData, after which onComplete gets null. A
 * failure at any step goes to onFailure with a message and ends the request.
 */
package com.ValreRio.HummingbirdUpdater;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

public class HttpTask {
    private final String httpMethod;

    private final String url;

    private final String body;

    private String contentType;

    private final HttpCallback callback;

    public HttpTask(String method, String url, String body, HttpCallback callback) {
        this.httpMethod = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }


    /**
     * Returns at once; the whole response later reaches onComplete as one string on the background
     * thread.
     */
    public void start() {
        startAsync(false);
    }

    /**
     * With streamResponse true the body goes through onData and onComplete receives null; every
     * callback runs on the new thread, never the caller's.
     */
    public void startAsync(final boolean streamResponse) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                performRequest(streamResponse);
            }
        };
        new Thread(r).start();
    }

    private void performRequest(boolean streamResponse) {
        URL urlObject = null;
        try {
            urlObject = new URL(this.url);
        } catch (Exception e) {
            // No connection exists yet, so onFailure must accept a null connection here and after
            // a failed open.
            this.callback.onFailure(null, "URL:" + this.url + " is malformed.");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)urlObject.openConnection();
        } catch (Exception e) {
            this.callback.onFailure(null, "Open URL: " + this.url + " failed.");
            return;
        }
        try {
            boolean hasBody = false;
            byte[] bodyContent = new byte[0];
            // A null body is sent as zero bytes; encoding first means the fixed length counts
            // UTF-8 bytes, not characters.
            if (this.body != null) bodyContent = this.body.getBytes("UTF-8");
            connection.setRequestMethod(this.httpMethod);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // 8000 ms for connecting and for each read; either expiring raises
            // SocketTimeoutException, handled below.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (this.httpMethod.equals("POST")) {
                hasBody = true;
                connection.setDoOutput(true);
                // The declared length must equal the bytes written later; an empty POST body
                // declares 0 and writes nothing.
                connection.setFixedLengthStreamingMode(bodyContent.length);
            }
            if (this.contentType == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", this.contentType);
            }
            // Nothing has been sent yet, so the callback can still change request settings such as
            // headers.
            this.callback.onConnected(connection);
            if (hasBody && bodyContent.length > 0) {
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(bodyContent);
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            // 206 Partial Content counts as success alongside 200; any other code reports failure
            // and closes the connection.
            if (responseCode != 200 && responseCode != 206) {
                this.callback.onFailure(connection, "Non-200 response to " + this.httpMethod + " to URL: " + this.url + " : " +
                        connection.getHeaderField(null));
                connection.disconnect();
                return;
            }
            InputStream inputStream = connection.getInputStream();
            if (streamResponse) {
                try {
                    // Each onData call gets the total delivered before that chunk; chunks of 65535
                    // and 100 bytes give totals 0, then 65535.
                    byte[] buf = new byte[65535];
                    long total = 0L;
                    int read;
                    // Hands each chunk to the callback; it returns false to stop reading
                    do {
                        read = inputStream.read(buf);
                        // A read of -1 marks the end of the stream; onData returning false stops
                        // early, and both skip the total update.
                        if (read < 0 || !this.callback.onData(connection, total, buf, read))
                            break;
                        if (read > 0)
                            total += read;
                    } while (read > 0);
                } finally {
                    // Runs however the loop ended; if onData threw, the exception still reaches
                    // the catch blocks after onComplete(null) has run.
                    inputStream.close();
                    connection.disconnect();
                    this.callback.onComplete(connection, null);
                }
            } else {
                String response = readStream(inputStream);
                inputStream.close();
                connection.disconnect();
                this.callback.onComplete(connection, response);
            }
        } catch (SocketTimeoutException e) {
            // Caught before the general Exception so that timeouts get their own message.
            this.callback.onFailure(connection, "HTTP " + this.httpMethod + " to " + this.url + " timeout");
            connection.disconnect();
        } catch (Exception e) {
            this.callback.onFailure(connection, "HTTP " + this.httpMethod + " to " + this.url + " error: " + e
                    .getMessage());
            connection.disconnect();
        }
    }

    private static String readStream(InputStream stream) {
        // \A matches only at the start of input, so the single token is the whole stream; an empty
        // stream has no token and yields "".
        Scanner s = (new Scanner(stream)).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * onConnected comes before sending, onData only in streaming mode, and the request normally
     * ends with onComplete or onFailure.
     */
    public static interface HttpCallback {
        void onConnected(HttpURLConnection connection);

        void onFailure(HttpURLConnection connection, String message);

        /**
         * Return true to keep reading; only the first length bytes of buffer are valid.
         */
        boolean onData(HttpURLConnection connection, long totalRead, byte[] buffer, int length);

        void onComplete(HttpURLConnection connection, String response);
    }
}
