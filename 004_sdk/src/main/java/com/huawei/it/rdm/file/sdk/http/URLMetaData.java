package com.huawei.it.rdm.file.sdk.http;

import lombok.Getter;
import lombok.Setter;

/**
 * What a descriptor learned about a remote file: name, size, checksum and range support.
 */
@Getter
@Setter
public class URLMetaData {

    private String fileName;

    private Long fileSize;

    private String checksum;

    /**
     * Range support is kept as the text the descriptor found.
     */
    private String range;
}
