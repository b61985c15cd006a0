/*
 * Blocking HTTP client on HttpURLConnection. getWithRetry issues GETs and follows 301, 302 and 303
 * redirects itself, swapping a %%CACHEBUSTER%% marker for the current time in each URL. postJson
 * sends one JSON body, and postJsonWithRetry repeats it. Only status 200 counts as success, and
 * its body, read as UTF-8 lines, reaches the HttpCallback. Every connection has automatic
 * redirects off, a 5000 ms connect timeout and the configured read timeout.
 */
package com.torrobex.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpClient {

    /**
     * onFailure may receive a null message and a null exception. Its code is 0 when no status was
     * read.
     */
    public interface HttpCallback {
        public void onSuccess(int code, String resp);
        public void onFailure(int code, String resp, Exception e);
    }

    /**
     * Turns on logging of URLs, codes and bodies, which Logger itself emits only in develop
     * builds. readTimeout and retryDelay are in milliseconds.
     */
    private boolean debugLog = false;
    private int readTimeout = 10000;
    private long retryDelay = 1000;
    /**
     * Redirects one GET follows, as many as HttpURLConnection follows by itself; past them a
     * redirect counts as a failed attempt.
     */
    private static final int MAX_REDIRECTS = 20;

    public HttpClient(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public HttpClient(boolean debugLog, int timeout) {
        this.debugLog = debugLog;
        setReadTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void setRetryDelay(long delay) {
        this.retryDelay = delay;
    }

    /**
     * retry is the total number of attempts, so 0 or less sends nothing and calls no callback. For
     * example, retry 3 against a server answering 500 gives 3 requests, two sleeps of retryDelay
     * and one onFailure(500, null, null).
     */
    public void getWithRetry(String urlString, HttpCallback callback, int retry) {
        String resp = "";
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        int statusCode = 0;
        int redirects = 0;
        boolean needDelayAndRetry = false;
        String url = urlString;
        try {
            // The marker is replaced once before the loop, so plain retries reuse the same
            // timestamp, while each redirect target gets a new one.
            url = appendCacheBuster(url);
            while (retry > 0) {
                if (debugLog) {
                    // Any % in the URL is doubled because Logger uses the message as a
                    // String.format pattern.
                    Logger.warn("url=[" + url.replaceAll("\\%", "%%") + "]" + ",retry = "
                            + retry);
                }
                retry--;
                needDelayAndRetry = false;
                // Closes the previous attempt's connection before opening the next.
                closeQuietly(reader, conn);

                try {
                    conn = connectTo(url, "GET");
                    statusCode = conn.getResponseCode();
                    if (debugLog) {
                        Logger.warn("code=[" + statusCode + "]");
                    }
                    // The counter grows on every redirect seen, so the 21st redirect in one call
                    // is treated as a failed attempt with its 3xx code. A redirect without a
                    // Location header leaves url null, and the next attempt fails when it opens
                    // it.
                    if (isRedirect(statusCode) && redirects++ < MAX_REDIRECTS) {
                        url = conn.getHeaderField("Location");
                        url = appendCacheBuster(url);
                        // a redirect does not use up a retry, unless a chain of them runs past
                        // MAX_REDIRECTS
                        retry++;
                        continue;
                    }
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        resp = readResponse(conn, reader);
                        if (debugLog) {
                            Logger.warn("resp=[" + resp.replaceAll("\\%", "%%") + "]");
                        }
                        notifySuccess(callback, statusCode, resp);
                        return;
                    } else {
                        // Any status other than 200 or a followed redirect is a failed attempt.
                        needDelayAndRetry = true;
                    }
                } catch (Exception e) {
                    if (debugLog) {
                        Logger.error(e);
                    }
                    needDelayAndRetry = true;
                }
                if (needDelayAndRetry) {
                    // Failure is reported once, after the last attempt, with the latest status
                    // read, or 0 if none was ever read.
                    if (retry == 0) {
                        notifyFailure(callback, statusCode, null, null);
                    } else {
                        try {
                            Thread.sleep(retryDelay);
                        } catch (Exception e) {
                            if (debugLog) {
                                Logger.error(e);
                            }
                        }
                    }
                }
            }
        } finally {
            closeQuietly(reader, conn);
        }
    }

    /**
     * Makes one call plus up to retry more, with no delay between them; retry 2 means up to 3
     * POSTs. With retry 0 the single failure is passed on with its code and message. Otherwise
     * failures inside the loop are only logged, and one onFailure(0, null, null) follows when all
     * attempts fail.
     */
    public boolean postJsonWithRetry(String urlString, JSONObject json,
            final HttpCallback callback, final int retry) {
        boolean ok = postJson(urlString, json, new HttpCallback() {
            @Override
            public void onSuccess(int code, String resp) {
                if (callback != null) {
                    callback.onSuccess(code, resp);
                }
            }

            @Override
            public void onFailure(int code, String resp, Exception e) {
                if (retry == 0) {
                    if (callback != null) {
                        callback.onFailure(code, resp, e);
                    }
                }
            }
        });
        if (ok || retry <= 0) {
            return ok;
        }

        for (int idx = retry; idx > 0; --idx) {
            ok = postJson(urlString, json, new HttpCallback() {

                @Override
                public void onSuccess(int code, String resp) {
                    if (callback != null) {
                        callback.onSuccess(code, resp);
                    }
                }

                @Override
                public void onFailure(int code, String resp, Exception e) {
                    if (debugLog) {
                        Logger.warn("Error[%d][%s]", code, resp);
                    }
                }

            });
            if (ok) {
                break;
            }
        }
        if (!ok && callback != null) {
            callback.onFailure(0, null, null);
        }
        return ok;
    }

    /**
     * One POST that returns true only on status 200. A non-200 status reports the server's
     * response message. An exception reports its message and the exception, with code 0 if no
     * status was read.
     */
    public boolean postJson(String urlString, JSONObject json, HttpCallback callback) {
        boolean ok = false;
        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedReader reader = null;
        int statusCode = 0;
        String msg = null;

        try {
            if (debugLog) {
                Logger.warn("URL[%s]", urlString);
            }
            conn = openConnection(urlString, "POST");
            // Output must be enabled before writeBody asks for the output stream.
            enableInputOutput(conn);
            setJsonHeaders(conn);
            writeBody(conn, out, json);
            statusCode = conn.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                msg = readResponse(conn, reader);
                notifySuccess(callback, statusCode, msg);
                ok = true;
            } else {
                notifyFailure(callback, statusCode, conn.getResponseMessage(), null);
            }
        } catch (Exception e) {
            notifyFailure(callback, statusCode, e.getMessage(), e);
        } finally {
            closeQuietly(reader, conn);
        }

        return ok;
    }

    /**
     * Reads the whole body and drops line breaks, so "a\nb" becomes "ab".
     */
    private String readResponse(HttpURLConnection conn, BufferedReader reader)
            throws IOException {
        String line = null;

        reader = null;
        StringBuilder buf = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
        while ((line = reader.readLine()) != null) {
            buf.append(line);
        }
        reader.close();

        return buf.toString();
    }

    private void notifySuccess(HttpCallback l, int code, String resp) {
        if (l != null) {
            l.onSuccess(code, resp);
        }
    }

    private void notifyFailure(HttpCallback l, int code, String msg, Exception e) {
        if (l != null) {
            l.onFailure(code, msg, e);
        }
    }

    private void writeBody(HttpURLConnection conn, OutputStream out, JSONObject json) {
        try {
            out = conn.getOutputStream();
            byte[] data = json.toString().getBytes("UTF-8");
            out.write(data);
            out.flush();
            out.close();
        } catch (Throwable t) {
            // Lets the stream's checked IOException escape this method without a throws clause;
            // postJson's catch handles it.
            throw rethrow(t);
        }
    }

    private void setJsonHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
    }

    private void enableInputOutput(HttpURLConnection conn) {
        conn.setDoOutput(true);
        conn.setDoInput(true);
    }

    private HttpURLConnection openConnection(String urlStr, String method) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        // Redirects are off so getWithRetry sees the 3xx codes itself and can apply the cache
        // buster to each target.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    private HttpURLConnection connectTo(String urlStr, String method) throws IOException {
        HttpURLConnection conn = null;
        conn = openConnection(urlStr, method);
        conn.connect();
        return conn;
    }

    private void closeQuietly(BufferedReader reader, HttpURLConnection conn) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex) {
                // ignored
            }
        }
        disconnect(conn);
    }

    private void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Only 301, 302 and 303 count as redirects; others such as 307 are failed attempts.
     */
    private boolean isRedirect(int statusCode) {
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if ((statusCode == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (statusCode == HttpURLConnection.HTTP_MOVED_PERM)
                    || (statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every occurrence of the marker becomes the current time in epoch milliseconds; null passes
     * through unchanged.
     */
    private String appendCacheBuster(String buff) {
        return buff == null ? null : buff != null ? buff.replaceAll(
                "%%CACHEBUSTER%%", System.currentTimeMillis() + "") : buff;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException happens and t is thrown
        // unchanged.
        throw (T) t;
    }
}
