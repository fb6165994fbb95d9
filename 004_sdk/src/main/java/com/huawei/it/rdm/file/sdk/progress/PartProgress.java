package com.huawei.it.rdm.file.sdk.progress;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

/**
 * One part of a download: the inclusive range [rangeStart, rangeEnd] and the next byte to fetch.
 */
@Getter
@Setter
public class PartProgress implements Serializable {
    private static final long serialVersionUID = 1L;

    private long rangeStart;

    private long rangeEnd;

    /**
     * The next byte to write; once it passes rangeEnd the part is done.
     */
    private AtomicLong current;

    private AtomicBoolean downloading = new AtomicBoolean(false);

    public PartProgress(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.current = new AtomicLong(rangeStart);
    }

    /**
     * An empty range, with rangeEnd below rangeStart, counts as complete from the start.
     */
    public boolean isComplete() {
        return current.get() > rangeEnd;
    }
}
