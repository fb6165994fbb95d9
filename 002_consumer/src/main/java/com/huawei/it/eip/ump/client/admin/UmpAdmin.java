package com.huawei.it.eip.ump.client.admin;

/**
 * Marks a UMP client that can be administered.
 */
public interface UmpAdmin {
}
