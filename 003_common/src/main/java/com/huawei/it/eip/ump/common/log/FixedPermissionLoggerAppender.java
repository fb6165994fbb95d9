/*
 * Logback rolling file appender that creates the log file as soon as its path is set. On POSIX
 * file systems it then limits the file to owner read-write and group read.
 */
package com.huawei.it.eip.ump.common.log;

import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public class FixedPermissionLoggerAppender<E> extends RollingFileAppender<E> {

    @Override
    public void setFile(String fileName) {
        // The parent call runs first so that this.fileName holds the configured path used below.
        super.setFile(fileName);

        File file = new File(this.fileName);
        try {
            // The file and its missing folders are created up front so its permissions can be set
            // before anything is written; on failure the method stops without changing permissions.
            if (!file.exists() && !(FileUtil.createMissingParentDirectories(file) && file.createNewFile())) {
                addError("Failed to create log file");
                return;
            }
        } catch (IOException e) {
            addError("Failed to create log file");
            return;
        }

        Path path = Paths.get(file.toURI());
        // On file systems that are not POSIX, the permission step is skipped and the file keeps
        // its default access.
        if (FilePermissionUtils.isPosixFileSystem()) {
            // rw-r----- is mode 640: owner read and write, group read, others nothing.
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
            try {
                Files.setPosixFilePermissions(path, perms);
            } catch (IOException e) {
                addError("Failed to change file permission to 640");
            }
        }
    }
}
