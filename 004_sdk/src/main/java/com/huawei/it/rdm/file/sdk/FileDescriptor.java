/*
 * Describes a downloadable source: its name, size and checksum, a stream of the whole content, and
 * byte-range streams where the source supports ranges.
 */
package com.huawei.it.rdm.file.sdk;

import java.io.IOException;
import java.io.InputStream;

import javax.validation.constraints.NotNull;

public interface FileDescriptor {
    @NotNull
    String getFileName();

    @NotNull
    Long getFileSize() throws IOException;

    String getChecksum() throws IOException;

    InputStream getInputStream() throws IOException;

    InputStream rangeInputStream(long rangeStart, long rangeEnd) throws IOException;

    boolean supportRange() throws IOException;
}
