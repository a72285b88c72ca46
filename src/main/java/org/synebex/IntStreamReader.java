/*
 * Reads fixed-width integers of up to four bytes from an InputStream in either byte order and
 * counts the bytes consumed. setInput resets the count, readBytesAsInt does the decoding that
 * readInt, readInts and readIntArray build on, and skip moves past bytes without decoding them.
 */
package org.synebex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class IntStreamReader {
    private InputStream input;
    private boolean bigEndian;
    /**
     * Bytes consumed since the last setInput, including those read or skipped before an
     * EOFException.
     */
    private int bytesRead;

    public IntStreamReader() {
    }

    public IntStreamReader(InputStream input, boolean bigEndian) {
        this.setInput(input, bigEndian);
    }

    public final void setInput(InputStream input, boolean bigEndian) {
        this.input = input;
        this.bigEndian = bigEndian;
        this.bytesRead = 0;
    }

    /**
     * Fills count consecutive slots starting at offset, one four-byte int each.
     */
    public final void readInts(int[] result, int offset, int count)
            throws IOException {
        while (count-- > 0) {
            result[offset++] = this.readInt();
        }
    }

    /**
     * Errors while closing are dropped; clearing the input afterwards makes a second close do
     * nothing.
     */
    public final void close() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException IOE) {
                // ignore
            }
            this.setInput(null, false);
        }
    }

    /**
     * Accepts 0 to 4 bytes, where 0 returns 0 without reading; any other length throws
     * IllegalArgumentException. Bytes 0x01 0x02 with len 2 give 0x0102 big-endian and 0x0201
     * little-endian.
     */
    public final int readBytesAsInt(int len) throws IOException {
        if (len >= 0 && len <= 4) {
            int value = 0;
            if (this.bigEndian) {
                for (int shift = (len - 1) * 8; shift >= 0; shift -= 8) {
                    int val = this.input.read();
                    // A stream ending mid-value throws EOFException after the bytes already taken
                    // were counted.
                    if (val == -1) {
                        throw new EOFException();
                    }

                    ++this.bytesRead;
                    value |= val << shift;
                }
            } else {
                int shift;
                for (shift = 0; shift != len * 8; shift += 8) {
                    int i = this.input.read();
                    if (i == -1) {
                        throw new EOFException();
                    }

                    ++this.bytesRead;
                    i <<= shift;
                    value |= i;
                }
            }

            return value;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final int[] readIntArray(int count) throws IOException {
        int[] intArray = new int[count];
        this.readInts(intArray, 0, count);
        return intArray;
    }

    public final void skipInt() throws IOException {
        this.skip(4);
    }

    public final int readInt() throws IOException {
        return this.readBytesAsInt(4);
    }

    public final void skip(int byteCount) throws IOException {
        if (byteCount > 0) {
            long skipped = this.input.skip((long) byteCount);
            // A stream may skip fewer bytes than asked before its end, so skipping goes on; where
            // it skips none, a read tells whether the stream has ended.
            while (skipped < byteCount) {
                long more = this.input.skip(byteCount - skipped);
                if (more <= 0 && this.input.read() == -1) {
                    break;
                }
                skipped += (more <= 0) ? 1 : more;
            }
            // The count grows by what was actually skipped, even when the stream ended first and
            // EOFException follows.
            this.bytesRead = (int) ((long) this.bytesRead + skipped);
            if (skipped != (long) byteCount) {
                throw new EOFException();
            }
        }

    }
}
