/*
 * Timestamp sources, each carrying a fixed int code from getValue().
 */
package com.dalronor.mobiclock.enums;

public enum TimeStampType {
    NONE(0), GPS(1), INTERNET(2);

    private int value;

    TimeStampType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
