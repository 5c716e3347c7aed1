/*
 * Writes a file that always ends with a fixed footer. The constructor writes the header and
 * footer, and each writeChunk seeks back over the footer, writes the chunk and writes the footer
 * again, so the file is complete after every write. TrackerUtils.touchFile is called on the path
 * after each change.
 */
package com.wellaria.tracker_lite;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackFileWriter implements Closeable {
    private final static Logger log = LoggerFactory.getLogger(TrackFileWriter.class);

    String path; // file path
    RandomAccessFile fd; // RandomAccessFile object
    byte[] header;
    byte[] footer;
    Charset charset;

    /**
     * "rw" does not truncate, so an existing file is cut to nothing before header and footer are
     * written.
     */
    public TrackFileWriter(File file, String header, String footer, Charset charset) throws IOException {
        this.charset = charset;
        this.header = header.getBytes(this.charset);
        this.footer = footer.getBytes(this.charset);

        this.path = file.getAbsolutePath();
        this.fd = new RandomAccessFile(file, "rw");
        this.fd.setLength(0);
        this.fd.write(this.header);
        this.fd.write(this.footer);

        TrackerUtils.touchFile(this.path);
    }

    public TrackFileWriter(File file, String header, String footer) throws IOException {
        this(file, header, footer, TrackerUtils.UTF_8);
    }

    public void writeChunk(String chunk) throws IOException {
        log.debug("writeChunk(): seeking to " + Math.max(0, this.fd.length() - this.footer.length));
        // Assumes the file still ends with this footer. For example, with header "<a>" and footer
        // "</a>" the file is 7 bytes long, the seek goes to offset 3, and writing "x" gives
        // "<a>x</a>". Math.max keeps the offset from going negative when the file is shorter than
        // the footer.
        this.fd.seek(Math.max(0, this.fd.length() - this.footer.length)); // position before footer
        this.fd.write(chunk.getBytes(this.charset));
        this.fd.write(this.footer);

        TrackerUtils.touchFile(this.path);
    }

    @Override
    public void close() throws IOException {
        this.fd.close();

        TrackerUtils.touchFile(this.path);
    }
}
