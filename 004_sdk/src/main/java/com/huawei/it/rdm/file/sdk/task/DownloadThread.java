/*
 * Downloads parts of one file in parallel with other workers that share the same DownloadProgress.
 * Each worker repeatedly claims an incomplete, unclaimed part and streams it from the descriptor
 * into the destination at the part's offset. It then releases the claim and writes the checkpoint.
 * The shared worker count tells the monitor when all workers have stopped. Each part's current
 * offset is what a later run resumes from.
 */
package com.huawei.it.rdm.file.sdk.task;

import com.huawei.it.rdm.file.sdk.DownloadException;
import com.huawei.it.rdm.file.sdk.FileDescriptor;
import com.huawei.it.rdm.file.sdk.FileDownloader;
import com.huawei.it.rdm.file.sdk.progress.DownloadProgress;
import com.huawei.it.rdm.file.sdk.progress.PartProgress;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.conn.ConnectionReleaseTrigger;

/**
 * Worker: claims parts no other worker is downloading and writes each into the destination file at
 * its offset, storing the checkpoint as it goes.
 */
public class DownloadThread implements Runnable {
    /**
     * Sets the minimum time between checkpoint writes while a part is streaming.
     */
    private static final long STORE_INTERVAL_MILLIS = 1000L;

    private final DownloadProgress progress;
    private final FileDescriptor fileDescriptor;

    public DownloadThread(DownloadProgress progress, FileDescriptor fileDescriptor) {
        this.progress = progress;
        this.fileDescriptor = fileDescriptor;
        // counted from creation, so the monitor never sees zero before this worker has run
        progress.getThreadCount().incrementAndGet();
    }

    @Override
    public void run() {
        try {
            PartProgress part;
            // Stops when the thread is interrupted, as on cancel, or when no part is left to
            // claim.
            while (!Thread.currentThread().isInterrupted() && (part = claim()) != null) {
                try {
                    download(part);
                } finally {
                    // Releasing the claim and storing the checkpoint in finally lets another
                    // worker, or the next run, pick the part up at its current offset even after a
                    // failure.
                    part.getDownloading().set(false);
                    store();
                }
            }
        } catch (IOException e) {
            // run cannot throw checked exceptions, so I/O failures leave as a DownloadException.
            // The count is still lowered below, so the monitor stops waiting and reports the part
            // as incomplete.
            throw new DownloadException(e);
        } finally {
            progress.getThreadCount().decrementAndGet();
        }
    }

    private PartProgress claim() {
        for (PartProgress part : progress.getParts()) {
            // compareAndSet makes the claim atomic, so two workers can never take the same part.
            if (!part.isComplete() && part.getDownloading().compareAndSet(false, true)) {
                return part;
            }
        }
        return null;
    }

    private void download(PartProgress part) throws IOException {
        long current = part.getCurrent().get();
        long end = part.getRangeEnd();
        // the descriptors take a range only when start < end, so a last byte is asked together
        // with the one before it, or, at offset 0, through the whole stream
        long from = current < end ? current : current - 1;
        // Part 0-0 has current 0 and end 0, so from is -1: no range is used and nothing is
        // skipped. Part 1-1 asks for range 0-1 and skips one byte.
        boolean range = fileDescriptor.supportRange() && from >= 0;
        try (RandomAccessFile file = new RandomAccessFile(progress.getDestination(), "rw");
             InputStream in = range ? fileDescriptor.rangeInputStream(from, end) : fileDescriptor.getInputStream()) {
            // With a range the stream starts at from, otherwise at byte 0, so the skip brings it
            // to current.
            long toSkip = range ? current - from : current;
            long skipped = 0;
            while (skipped < toSkip) {
                // skip may return fewer bytes than asked, hence the loop; a result of zero or less
                // is taken as the end of the stream.
                long n = in.skip(toSkip - skipped);
                if (n <= 0) {
                    throw new IOException("stream ended before offset " + current);
                }
                skipped += n;
            }
            // Each worker opens its own handle and writes at absolute offsets, so the parts fill
            // disjoint regions of the same file.
            file.seek(current);
            byte[] buffer = new byte[8192];
            long lastStore = System.currentTimeMillis();
            while (current <= end) {
                if (Thread.currentThread().isInterrupted()) {
                    // Aborting drops the HTTP connection instead of reading out the rest of the
                    // range on close; the part keeps its current offset and stays incomplete.
                    if (in instanceof ConnectionReleaseTrigger) {
                        ((ConnectionReleaseTrigger) in).abortConnection();
                    }
                    return;
                }
                // Reads never go past the part's end: with 100 bytes left, at most 100 of the 8192
                // are asked for.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, end - current + 1));
                if (n < 0) {
                    throw new IOException("stream ended at " + current + ", part ends at " + end);
                }
                file.write(buffer, 0, n);
                current += n;
                // The offset moves only after the bytes are written, so a checkpoint never covers
                // bytes that are not yet in the file.
                part.getCurrent().set(current);
                progress.getCurrentDownloaded().addAndGet(n);
                if (System.currentTimeMillis() - lastStore >= STORE_INTERVAL_MILLIS) {
                    store();
                    lastStore = System.currentTimeMillis();
                }
            }
        }
    }

    private void store() throws IOException {
        // All workers write the same checkpoint from the same progress object, so the writes are
        // serialised on it.
        synchronized (progress) {
            FileDownloader.store(progress, progress.getCheckfile());
        }
    }
}
