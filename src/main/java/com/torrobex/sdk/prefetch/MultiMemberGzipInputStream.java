/*
 * Decodes gzip data made of several concatenated members as a single stream. When one member ends,
 * any bytes read past its trailer are pushed back into a shared PushbackInputStream, and a new
 * instance is built over that same stream. The first instance keeps a pointer to the newest one
 * and forwards all later reads to it. Closing the first instance closes the chain.
 */
package com.torrobex.sdk.prefetch;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public class MultiMemberGzipInputStream extends GZIPInputStream {

    /**
     * root is null only on the first instance. next is set only on that first instance and always
     * points to the newest member reader.
     */
    private MultiMemberGzipInputStream root, next;
    private boolean eof = false;
    /**
     * -1 means the default buffer size. Any other size is passed on to every later member reader.
     */
    private int bufferSize = -1;

    public MultiMemberGzipInputStream(InputStream in) throws IOException {
        // The pushback capacity of 1024 bytes caps how many over-read bytes can be returned, so a
        // buffer size above 1024 could overflow it.
        super(new PushbackInputStream(in, 1024));
    }

    private MultiMemberGzipInputStream(MultiMemberGzipInputStream root)
        throws IOException {
        // root.in is the shared PushbackInputStream. The GZIPInputStream constructor reads the
        // next member's header immediately.
        super(root.in);
        this.root = (root.root == null) ? root : root.root;
        this.root.next = this;
        if (root.root != null) {
            // a finished member other than the root is closed by nobody: only its inflater ends,
            // as close() would close the shared stream
            root.inf.end();
        }
    }

    private MultiMemberGzipInputStream(MultiMemberGzipInputStream root, int size)
        throws IOException {
        super(root.in, size);
        this.bufferSize = size;
        this.root = (root.root == null) ? root : root.root;
        this.root.next = this;
        if (root.root != null) {
            root.inf.end();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (next != null) {
            // Closing the first instance closes the shared stream through super.close, then closes
            // the newest member reader.
            next.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (eof) {
            return -1;
        }

        if (next != null) {
            return next.read(buf, off, len);
        }

        int n = super.read(buf, off, len);

        if (n == -1) {
            // bytes left in the inflater past the 8-byte trailer belong to the next member
            int m = inf.getRemaining() - 8;

            // For example, with 20 bytes remaining, 12 are beyond the trailer. Those are taken
            // from the last 12 bytes of buf and pushed back for the next member.
            if (m > 0) {
                ((PushbackInputStream) in).unread(this.buf, this.len - m, m);
            } else {
                // probe one byte to see whether another member follows
                byte[] bt = new byte[1];

                m = in.read(bt, 0, bt.length);

                if (m == -1) {
                    eof = true;
                    return -1;
                } else {
                    ((PushbackInputStream) in).unread(bt, 0, 1);
                }
            }

            MultiMemberGzipInputStream tmp;

            if (bufferSize == -1) {
                tmp = new MultiMemberGzipInputStream(this);
            } else {
                tmp = new MultiMemberGzipInputStream(this, bufferSize);
            }

            // The new reader is now root.next, so later reads go straight to it.
            return tmp.read(buf, off, len);
        }

        return n;
    }
}
