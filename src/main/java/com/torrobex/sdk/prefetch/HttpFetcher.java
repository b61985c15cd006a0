/*
 * Runs HTTP GET requests one at a time on a background thread and hands the response body, parsed
 * as a JSON object, to a callback. fetch queues a FetchTask, which joins host and uri and asks for
 * JSON with gzip allowed. The task reads the body line by line and parses it. In its finally block
 * it releases the connection and calls exactly one of onSuccess or onFailure. Callbacks run on the
 * executor thread, not on the thread that called fetch.
 */
package com.torrobex.sdk.prefetch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.Logger;

public class HttpFetcher {

    /**
     * A single worker thread, so tasks run in the order they were submitted. A slow request, which
     * can take up to 60 s to connect plus 60 s per read, delays every task queued behind it.
     */
    private ExecutorService executor = null;

    public HttpFetcher() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Only queues the task and returns at once. The lock covers submission, not the request
     * itself.
     */
    public synchronized void fetch(String host, String uri, FetchCallback callback) {
        executor.execute(new FetchTask(host, uri, callback));
    }

    public interface FetchCallback {
        public void onSuccess(JSONObject data);
        /**
         * httpStatus is -1 when no response code was obtained, for example on a malformed URL or a
         * failed connect. It is 200 when the server answered OK but the body could not be parsed.
         */
        public void onFailure(int httpStatus);
    }

    private class FetchTask implements Runnable {
        public final String url;
        public final FetchCallback callback;

        public FetchTask(String host, String uri, FetchCallback callback) {
            // A null uri adds nothing, so host alone becomes the URL.
            this.url = host + (uri == null ? "" : uri);
            this.callback = callback;
        }

        @Override
        public void run() {
            int httpStatus = -1;

            URL url = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            MultiMemberGzipInputStream isUnzip = null;

            JSONObject result = null;

            try {
                url = new URL(this.url);

                if (SdkSettings.isDevelop) {
                    Logger.debug("HTTP_GET[%s]", this.url);
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60 * 1000);
                conn.setReadTimeout(60 * 1000);
                conn.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx status ends in onFailure with that code.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.addRequestProperty("Accept-Encoding", "gzip");
                conn.connect();

                httpStatus = conn.getResponseCode();

                if (HttpURLConnection.HTTP_OK == httpStatus) {
                    String encoding = conn.getContentEncoding();
                    StringBuilder responseStr = new StringBuilder();
                    BufferedReader reader = null;
                    // The match is a case-insensitive substring test. Locale.US keeps lowercasing
                    // independent of the device language.
                    if (encoding != null && encoding.toLowerCase(Locale.US).indexOf("gzip") != -1) {
                        InputStream rawStream = conn.getInputStream();
                        // The multi-member reader decodes a body made of several concatenated gzip
                        // members as one stream.
                        isUnzip = new MultiMemberGzipInputStream(rawStream);
                        InputStreamReader streamReader = new InputStreamReader(isUnzip, "UTF-8");
                        reader = new BufferedReader(streamReader);
                    } else {
                        // With no charset given, InputStreamReader uses the platform default
                        // charset.
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    }
                    String temp = "";
                    // readLine drops line terminators, so the lines are joined with nothing
                    // between them. This does not change the parsed JSON, because raw newlines may
                    // only appear between tokens.
                    while ((temp = reader.readLine()) != null) {
                        responseStr.append(temp);
                    }
                    // JSONObject throws if the body is not a JSON object. The catch below swallows
                    // that, result stays null, and the caller gets onFailure(200).
                    result = new JSONObject(responseStr.toString());
                }
            } catch (Exception e) {
                if (SdkSettings.isDevelop) {
                    Logger.error(e);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        if (SdkSettings.isDevelop) {
                            Logger.error(e);
                        }
                    }
                }
                if (isUnzip != null) {
                    try {
                        isUnzip.close();
                    } catch (IOException e) {
                        if (SdkSettings.isDevelop) {
                            Logger.error(e);
                        }
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                // The outcome is decided in finally, so the callback fires exactly once even after
                // an exception.
                if (httpStatus == HttpURLConnection.HTTP_OK && result != null) {
                    this.callback.onSuccess(result);
                } else {
                    this.callback.onFailure(httpStatus);
                }
            }
        }
    }
}
