/*
 * Punch kinds; getValue gives the number sent as a punch's action.
 */
package com.dalronor.mobiclock.enums;

public enum Actions {
    clockIn(1), clockOut(2);

    private int value;

    Actions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
