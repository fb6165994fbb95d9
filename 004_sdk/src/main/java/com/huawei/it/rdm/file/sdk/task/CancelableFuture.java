package com.huawei.it.rdm.file.sdk.task;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The download's future: waits for the monitor; cancelling stops the workers and the monitor and
 * leaves the checkpoint, so the next download of the file resumes.
 */
public class CancelableFuture<T> implements Future<T> {
    private final Future<T> monitor;
    private final List<Future> tasks;

    public CancelableFuture(Future<T> monitor, List<Future> tasks) {
        this.monitor = monitor;
        this.tasks = tasks;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Workers are always interrupted, whatever mayInterruptIfRunning says, because a worker
        // stops only when it sees an interrupt.
        for (Future task : tasks) {
            task.cancel(true);
        }
        // The result reflects the monitor alone: if the monitor has already finished, this returns
        // false even though the workers were cancelled.
        return monitor.cancel(true);
    }

    @Override
    public boolean isCancelled() {
        // Cancelled and done state follow the monitor only, not the workers.
        return monitor.isCancelled();
    }

    @Override
    public boolean isDone() {
        return monitor.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return monitor.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return monitor.get(timeout, unit);
    }
}
