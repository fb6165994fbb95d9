package com.huawei.it.rdm.file.sdk.progress;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

/**
 * Progress of one file download; the parts and sizes are written to the checkpoint, the per-run
 * state is transient and set again on every start.
 */
@Getter
@Setter
public class DownloadProgress implements Serializable {
    private static final long serialVersionUID = 1L;

    private long fileSize;

    private List<PartProgress> parts = new ArrayList<>();

    /**
     * Bytes counted in earlier runs; the monitor adds currentDownloaded to this for the progress
     * it logs.
     */
    private long lastDownloaded;

    private transient AtomicLong currentDownloaded;

    private transient File destination;

    private transient File checkfile;

    private transient String checksum;

    private transient AtomicInteger threadCount;

    /**
     * Splits [0, fileSize) into the given number of contiguous inclusive ranges.
     */
    public static DownloadProgress prepareDownload(long fileSize, int parts) {
        DownloadProgress progress = new DownloadProgress();
        progress.fileSize = fileSize;
        for (int i = 0; i < parts; i++) {
            // Example: fileSize 10 in 3 parts gives 0-2, 3-5 and 6-9. With more parts than bytes,
            // some ranges end before they start (size 1 in 2 parts gives 0--1 and 0-0).
            long start = fileSize * i / parts;
            long end = fileSize * (i + 1) / parts - 1;
            progress.parts.add(new PartProgress(start, end));
        }
        return progress;
    }
}
