package com.torrobex.sdk.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public class MultiMemberGzipInputStream extends GZIPInputStream {

  private MultiMemberGzipInputStream mFirstMember = null;
  private MultiMemberGzipInputStream mNextMember = null;
  private int mMemberIndex = -1;
  private boolean mEndReached = false;
  public MultiMemberGzipInputStream(InputStream in) throws IOException {
    super(new PushbackInputStream(in, 1024));
  }

  private MultiMemberGzipInputStream(MultiMemberGzipInputStream first, int index)
      throws IOException {
    // the value is used as buffer size; fall back to the default one when unset
    super(first.in, index > 0 ? index : 512);
    mMemberIndex = index;
    mFirstMember = null != first.mFirstMember ? first.mFirstMember : first;
    mFirstMember.mNextMember = this;
    if (null != first.mFirstMember) {
      // only the finished member's inflater is released: close() would close the shared stream
      first.inf.end();
    }
  }

  @Override
  public void close() throws IOException {
    super.close();
    if (null != mNextMember) {
      mNextMember.close();
    }
  }

  @Override
  public int read(byte[] buf, int offset, int length) throws IOException {
    if (mEndReached) {
      return -1;
    }

    if (null != mNextMember) {
      return mNextMember.read(buf, offset, length);
    }

    int rs = super.read(buf, offset, length);

    if (-1 == rs) {
      // bytes left in the inflater beyond the 8-byte gzip trailer belong to the next member
      int unread = inf.getRemaining() - 8;
      if (unread > 0) {
        ((PushbackInputStream)in).unread(this.buf, this.len - unread, unread);
      } else {
        byte[] b = new byte[1];
        rs = in.read(b, 0, 1);

        if (-1 != rs) {
          ((PushbackInputStream)in).unread(b, 0, 1);
        } else {
          mEndReached =true;
          return -1;
        }
      }

      MultiMemberGzipInputStream member =
          new MultiMemberGzipInputStream(this, mMemberIndex);
      return member.read(buf, offset, length);
    } else {
      return rs;
    }
  }
}
