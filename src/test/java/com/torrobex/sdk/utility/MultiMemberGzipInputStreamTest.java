/*
 * Checks that MultiMemberGzipInputStream reads a body made of three gzip members written back to
 * back and returns their texts joined in order. It must do so even when the source reports zero
 * bytes available and hands out at most five bytes a read.
 */
package com.torrobex.sdk.utility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class MultiMemberGzipInputStreamTest {

  /**
   * Each call appends one whole member, header to trailer, to the shared buffer. finish writes the
   * trailer and leaves the buffer open for the next member.
   */
  private static void gzip(ByteArrayOutputStream out, String text) throws Exception {
    GZIPOutputStream gz = new GZIPOutputStream(out);
    gz.write(text.getBytes("UTF-8"));
    gz.finish();
  }

  @Test
  public void readsEveryMemberOfTheBody() throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    gzip(body, "{\"updated_time\":");
    gzip(body, "1700000000000,");
    gzip(body, "\"url\":\"sdk.jar\"}");

    // like a socket, the body arrives in small pieces and tells no bytes available
    InputStream network = new FilterInputStream(new ByteArrayInputStream(body.toByteArray())) {
      @Override
      public int available() {
        return 0;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 5));
      }
    };
    InputStream in = new MultiMemberGzipInputStream(network);
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    // A seven-byte buffer keeps the caller's reads small as well, so a member boundary can fall
    // inside one read call.
    byte[] buf = new byte[7];
    for (int n; (n = in.read(buf, 0, buf.length)) != -1; ) {
      read.write(buf, 0, n);
    }
    in.close();

    assertEquals("{\"updated_time\":1700000000000,\"url\":\"sdk.jar\"}", read.toString("UTF-8"));
  }
}
