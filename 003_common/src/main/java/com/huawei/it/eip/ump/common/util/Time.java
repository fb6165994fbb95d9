/*
 * Declares a time source with millisecond and nanosecond readings and a sleep.
 */
package com.huawei.it.eip.ump.common.util;

/**
 * 时间
 */
public interface Time {

    long milliseconds();
    
    long nanoseconds();
    
    void sleep(long ms);
}
