/*
 * Carries a single integer type that BuddhaService posts on the EventBus; receivers switch on type
 * and read the details from BuddhaApp's static fields.
 */
package com.pelritix.buddhaapp;

/**
 * Event bus events sent from the BuddhaService
 */
public class BuddhaEvent {
    //Events
    public static final int EVENT_TIME = 1;
    public static final int EVENT_SEEK = 2;
    public static final int EVENT_RESUME = 3;
    public static final int EVENT_PAUSE = 4;
    public static final int EVENT_STOP = 5;
    public static final int EVENT_ERROR = 6;
    public static final int EVENT_PLAY = 7;
    public static final int EVENT_ITEM = 8;

    //Properties
    public int type;

    public BuddhaEvent(int type) {
        this.type = type;
    }
}
