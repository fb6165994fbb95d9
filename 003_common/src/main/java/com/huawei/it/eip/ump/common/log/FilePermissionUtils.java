/*
 * Reports whether the default file system offers the POSIX attribute view, which permission
 * changes need.
 */
package com.huawei.it.eip.ump.common.log;

import java.nio.file.FileSystems;

/**
 * File permission helpers.
 */
public class FilePermissionUtils {

    public static boolean isPosixFileSystem() {
        return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    }
}
