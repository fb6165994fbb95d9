/*
 * Lombok data holder with builder for the fields that locate an XDM file.
 */
package com.huawei.it.rdm.file.sdk.xdm;

import lombok.Builder;
import lombok.Data;

@Data
@Builder()
public class XdmFileIdentifier {

    private Long tenantId;

    private String fileId;

    private String modelName;

    private String attributeName;

    private String instanceId;

    private boolean isMasterAttr;

}
