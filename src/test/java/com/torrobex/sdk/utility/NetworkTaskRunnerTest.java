/*
 * Checks that NetworkTaskRunner.downloadFile reports a failed download through onFailure with a
 * status code. The code is 404 for a file the sdk.server server lacks and -1 when no server
 * answers. Answers go onto a blocking queue that is polled with a 60-second limit.
 */
package com.torrobex.sdk.utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskRunnerTest {

  @Test
  public void aDownloadThatFailsIsReported() throws Exception {
    final BlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();
    NetworkTaskRunner.ResponseCallback callback = new NetworkTaskRunner.ResponseCallback() {
      // A success is recorded as 200, so it would fail the status checks below rather than pass
      // silently.
      public void onSuccess(JSONObject response) {
        answers.add(200);
      }

      public void onFailure(int status) {
        answers.add(status);
      }
    };
    NetworkTaskRunner runner = new NetworkTaskRunner();
    File jar = File.createTempFile("sdk", ".jar");
    runner.downloadFile(System.getProperty("sdk.server") + "/cdn/none.jar", jar, callback);
    assertEquals(404, (int) answers.poll(60, TimeUnit.SECONDS));
    // no server answers at all
    runner.downloadFile("http://127.0.0.1:1/sdk.jar", jar, callback);
    assertEquals(-1, (int) answers.poll(60, TimeUnit.SECONDS));
    // Called only after both answers have been read.
    runner.shutdown();
  }
}
