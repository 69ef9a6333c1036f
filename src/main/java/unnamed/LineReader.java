package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class LineReader implements Closeable {
    /**
     * The default buffer size used in {@link #LineReader(InputStream, Charset)}.
     */
    private static final int MIN_BUFFER_SIZE = 8192;

    public final InputStream input;
    public final Charset charset;
    public byte[] buffer;

    /**
     * Position of the next byte to read from buffer.
     */
    public int pos;

    /**
     * Number of valid bytes in buffer. This field can be -1, which represents
     * EOF.
     */
    public int limit;

    /**
     * Constructs a new {@code LineReader} with a default capacity.
     *
     * @param input
     *            the {@code InputStream} from which to read characters.
     * @param charset
     *            the charset used to decode data.
     */
    public LineReader(InputStream input, Charset charset) {
        this(input, MIN_BUFFER_SIZE, charset);
    }

    /**
     * Constructs a new {@code LineReader} with the specified capacity.
     *
     * @param in
     *            the {@code InputStream} from which to read characters.
     * @param capacity
     *            the capacity of the local buffer, in bytes.
     * @param charset
     *            The charset used to decode data.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw null;
        }
        if (capacity < 0) {
            throw new IllegalArgumentException(StringDecoder.decode("", ""));
        }
        if (!(charset.equals(Charset.forName(StringDecoder.decode("", ""))))) {
            throw new IllegalArgumentException(StringDecoder.decode("", ""));
        }

        this.input = in;
        this.charset = charset;
        buffer = new byte[capacity];
    }

    public static Charset charsetOf(LineReader reader) {
        return reader.charset;
    }

    /**
     * Closes this reader. This implementation closes the source InputStream
     * and releases the local buffer.
     */
    @Override
    public void close() throws IOException {
        synchronized (input) {
            if (buffer != null) {
                buffer = null;
                input.close();
            }
        }
    }

    /**
     * "Fill" the buffer with bytes from underlying stream.
     */
    public final void fillBuffer() throws IOException {
        int result = input.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        limit = result;
    }

    /**
     * Returns whether we reached the end of the Stream.
     */
    public boolean isEnded() {
        return limit == -1;
    }

    /**
     * Reads the next line of text from this reader. A line ends with
     * {@code '\n'} or {@code "\r\n"}; the returned string does not include
     * the line end.
     *
     * @return the contents of the line.
     * @throws IOException
     *             if this reader is closed, the end of the stream is reached
     *             before a line end, or some other I/O error occurs.
     */
    public String readLine() throws IOException {
        synchronized (input) {
            // If the buffer is null, the reader has been closed.
            if (buffer == null) {
                throw new IOException(StringDecoder.decode("", ""));
            }

            // Read more data if the buffer is empty.
            if (pos >= limit) {
                fillBuffer();
            }

            byte[] buf = buffer;

            // Scan until the end of current buffer.
            for (int i = pos; i != limit; ++i) {
                if (buf[i] == '\n') {
                    int end = (i > pos && buf[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buf, pos, end - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // No line end in the current buffer: collect it and keep reading.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (limit - pos) + 80) {
                @Override
                public String toString() {
                    int length = count;
                    // Drop the '\r' of a "\r\n" line end.
                    if (length > 0 && buf[length - 1] == '\r') {
                        length--;
                    }
                    try {
                        return new String(buf, 0, length, LineReader.charsetOf(LineReader.this).name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };

            while (true) {
                out.write(buf, pos, limit - pos);
                limit = -1;
                fillBuffer();
                buf = buffer;
                // Scan the new buffer.
                for (int i = pos; i != limit; ++i) {
                    if (buf[i] == '\n') {
                        if (i != pos) {
                            out.write(buf, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}
