/*
 * Runs HTTP work on one background thread: fetchJson GETs a URL and parses the body as a JSON
 * object, and downloadFile saves a URL's body to a file. Both queue a Runnable on a single-thread
 * executor, so tasks run one at a time in submission order. Each task reports through
 * ResponseCallback on that worker thread: onSuccess with the parsed JSON, or null for a download,
 * and onFailure with an HTTP status or -1.
 */
package com.torrobex.sdk.utility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NetworkTaskRunner {

  private ExecutorService mExecutor = null;

  public NetworkTaskRunner() {
    mExecutor = Executors.newSingleThreadExecutor();
  }

  /**
   * Lets queued tasks finish; afterwards mExecutor is null, so fetchJson and downloadFile need a
   * runner that has not been shut down.
   */
  public void shutdown() {
    if (null != mExecutor) {
      mExecutor.shutdown();
      mExecutor = null;
    }
  }

  public synchronized void fetchJson(String path, String query, ResponseCallback callback) {
    mExecutor.execute(new JsonFetchTask(path, query, callback));
  }

  public synchronized void downloadFile(String url, File targetFile, ResponseCallback callback) {
    mExecutor.execute(new FileDownloadTask(url, targetFile, callback));
  }

  class JsonFetchTask implements Runnable {

    public final String url;
    public final ResponseCallback callback;

    public JsonFetchTask(String path, String query, ResponseCallback callback) {
      // The query is appended as is, with no separator added: path "a/b" and query "?c=1" give
      // "a/b?c=1", and a null query gives "a/b".
      this.url = path + (null == query ? "" : query);
      this.callback = callback;
    }

    @Override
    public void run() {
      HttpURLConnection conn = null;
      MultiMemberGzipInputStream mmgis = null;
      InputStream is = null;
      JSONObject rs = null;
      int responseCode = -1;

      try {
        conn = (HttpURLConnection)new URL(url).openConnection();
        conn.setConnectTimeout(60000);
        conn.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx status goes to onFailure.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.addRequestProperty("Accept-Encoding", "gzip");
        conn.connect();

        responseCode = conn.getResponseCode();
        if (HttpURLConnection.HTTP_OK == responseCode) {
          String encoding = conn.getContentEncoding();
          StringBuilder response = new StringBuilder();
          BufferedReader buffer;

          // Lower-cased with a fixed locale before the search, so "GZIP" or "x-gzip" both take the
          // gzip branch; other bodies are decoded with the platform default charset.
          if (null != encoding && -1 != encoding.toLowerCase(Locale.US).indexOf("gzip")) {
            InputStream gzipSource = conn.getInputStream();
            mmgis = new MultiMemberGzipInputStream(gzipSource);
            InputStreamReader reader = new InputStreamReader(mmgis, "UTF-8");
            buffer = new BufferedReader(reader);
          } else {
            buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          }

          String line;
          // readLine strips line breaks and they are not added back; JSON treats them as
          // whitespace between tokens.
          while (null != (line = buffer.readLine())) {
            response.append(line);
          }
          rs = new JSONObject(response.toString());
        }

      } catch (Exception e) {
        // reported to the callback below through the response code
      } finally {
        if (null != is) {
          try {
            is.close();
          } catch (IOException e) {
            SdkLog.error(e);
          }
        }

        if (null != mmgis) {
          try {
            mmgis.close();
          } catch (IOException e) {
            SdkLog.error(e);
          }
        }

        if (null != conn) {
          conn.disconnect();
          conn = null;
        }

        // callback is used without a null check. Success needs both a 200 status and a parsed
        // object: a 200 with bad JSON reports onFailure(200), and a failure before any response
        // reports -1.
        if (HttpURLConnection.HTTP_OK == responseCode && null != rs) {
          callback.onSuccess(rs);
        } else {
          callback.onFailure(responseCode);
        }
      }
    }
  }

  class FileDownloadTask implements Runnable {
    public final String url;
    public final File target;
    public final ResponseCallback callback;

    public FileDownloadTask(String url, File target, ResponseCallback callback) {
      this.url = url;
      this.target = target;
      this.callback = callback;
    }

    @Override
    public void run() {
      BufferedOutputStream bos = null;
      HttpClient client = null;

      try {
        // Missing input reports 400 without making a request; returning here still runs the
        // finally block, where both bos and client are null.
        if (null == url || null == target) {
          if (null != callback) {
            callback.onFailure(HttpStatus.SC_BAD_REQUEST);
          }
          return;
        }

        client = new DefaultHttpClient();
        HttpGet get = new HttpGet();
        get.setURI(new URI(url));
        HttpResponse response = client.execute(get);
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
          // An existing file is removed first, so only the new body ends up in it.
          if (target.exists()) {
            target.delete();
          }
          bos = new BufferedOutputStream(new FileOutputStream(target.getAbsolutePath()));
          response.getEntity().writeTo(bos);
          bos.flush();

          if (null != callback) {
            callback.onSuccess(null);
          }
        } else if (null != callback) {
          callback.onFailure(status);
        }
      } catch (Exception e) {
        SdkLog.error(e);
        // a download cut short leaves no part of the file, and the caller hears of it
        if (null != bos) {
          target.delete();
        }
        if (null != callback) {
          callback.onFailure(-1);
        }
      } finally {
        if (null != bos) {
          try {
            bos.close();
          } catch (Exception e) {
            SdkLog.error(e);
          }
        }
        // Releases the client's connections on every path after the client is created, success or
        // failure.
        if (null != client) {
          client.getConnectionManager().shutdown();
        }
      }
    }
  }

  public interface ResponseCallback {
    void onSuccess(JSONObject response);
    void onFailure(int status);
  }
}
