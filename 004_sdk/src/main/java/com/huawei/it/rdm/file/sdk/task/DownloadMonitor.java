/*
 * Finishes a multi-threaded download. The call polls until the shared worker count drops to zero,
 * then requires every part to be complete. It makes sure the destination exists, sets its length
 * to the remote size and deletes the checkpoint. When an expected checksum is present, it compares
 * that value with a Base64 MD5 of the file. Any failure is thrown as a DownloadException, which
 * the caller sees through the future's get.
 */
package com.huawei.it.rdm.file.sdk.task;

import com.huawei.it.rdm.file.sdk.DownloadException;
import com.huawei.it.rdm.file.sdk.progress.DownloadProgress;
import com.huawei.it.rdm.file.sdk.progress.PartProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the workers, checks that every part is complete, cuts the file to the remote size,
 * removes the checkpoint, checks the checksum and returns the downloaded file.
 */
public class DownloadMonitor implements Callable<File> {
    private static final Logger log = LoggerFactory.getLogger(DownloadMonitor.class);

    private final DownloadProgress progress;

    public DownloadMonitor(DownloadProgress progress) {
        this.progress = progress;
    }

    @Override
    public File call() throws Exception {
        // Workers raise the count in their constructors and lower it when run ends, whether
        // normally or by an exception, so the loop ends once every worker has stopped.
        while (progress.getThreadCount().get() > 0) {
            Thread.sleep(100L);
            // The logged figure adds bytes checkpointed by earlier runs to the bytes fetched in
            // this run.
            log.debug("{}: {} of {} bytes", progress.getDestination().getName(),
                progress.getLastDownloaded() + progress.getCurrentDownloaded().get(), progress.getFileSize());
        }
        for (PartProgress part : progress.getParts()) {
            // A worker that was interrupted or failed leaves its part short; the checkpoint is
            // kept in that case, so a later download resumes from it.
            if (!part.isComplete()) {
                throw new DownloadException("part " + part.getRangeStart() + "-" + part.getRangeEnd() + " incomplete");
            }
        }
        File destination = progress.getDestination();
        // Creates the file if no worker wrote to it.
        if (!destination.exists() && !destination.createNewFile()) {
            throw new DownloadException("cannot create " + destination);
        }
        // cuts the tail an older, longer file at the destination would leave
        try (RandomAccessFile file = new RandomAccessFile(destination, "rw")) {
            file.setLength(progress.getFileSize());
        }
        // every part is complete, so a checksum mismatch leaves nothing to resume
        if (progress.getCheckfile().exists() && !progress.getCheckfile().delete()) {
            log.warn("cannot delete checkpoint {}", progress.getCheckfile());
        }
        // Without an expected checksum, the file is returned unchecked.
        if (progress.getChecksum() != null) {
            String actual = md5(destination);
            if (!progress.getChecksum().equals(actual)) {
                throw new DownloadException("checksum mismatch: expected " + progress.getChecksum() + ", got " + actual);
            }
        }
        log.info("{} downloaded, {} bytes", destination, progress.getFileSize());
        return destination;
    }

    /**
     * Reads the whole file in 8 KiB blocks and returns the digest in Base64, the form in which the
     * expected checksum is compared.
     */
    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return Base64.getEncoder().encodeToString(digest.digest());
    }
}
