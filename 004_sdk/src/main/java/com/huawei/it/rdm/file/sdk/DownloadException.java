/*
 * Unchecked exception for download failures, built from a message or a wrapped cause.
 */
package com.huawei.it.rdm.file.sdk;

public class DownloadException extends RuntimeException {
    public DownloadException(String msg) {
        super(msg);
    }

    public DownloadException(Throwable throwable) {
        super(throwable);
    }
}
