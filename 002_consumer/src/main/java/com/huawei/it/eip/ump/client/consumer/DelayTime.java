package com.huawei.it.eip.ump.client.consumer;

/**
 * Retry delays, declared in level order; each is the broker's default delay level of that time,
 * and carries that time in milliseconds.
 */
public enum DelayTime {
    SECOND_1(1, 1000L), SECOND_5(2, 5000L), SECOND_10(3, 10000L), SECOND_30(4, 30000L),
    MINUTE_1(5, 60000L), MINUTE_2(6, 120000L), MINUTE_3(7, 180000L), MINUTE_4(8, 240000L),
    MINUTE_5(9, 300000L), MINUTE_6(10, 360000L), MINUTE_7(11, 420000L), MINUTE_8(12, 480000L),
    MINUTE_9(13, 540000L), MINUTE_10(14, 600000L), MINUTE_20(15, 1200000L), MINUTE_30(16, 1800000L),
    HOUR_1(17, 3600000L), HOUR_2(18, 7200000L);

    private final int level;
    private final long millis;

    DelayTime(int level, long millis) {
        this.level = level;
        this.millis = millis;
    }

    public int level() {
        return level;
    }

    public long millis() {
        return millis;
    }
}
