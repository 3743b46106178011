package org.obsatix.notifies;

import java.util.Date;

/**
 * One local notification as the AlarmManager path schedules it.
 */
public class LocalNotification {

    /** Class name of the activity that scheduled it. */
    public String activityClassName;

    /**
     * The code is the alarm's request code, the persisted key and the notification tag.
     */
    public String code;
    /**
     * The first firing time; the AlarmManager path uses its epoch milliseconds.
     */
    public Date fireDate;
    public int repeatInterval;
    public String body;
    public String pushType;
    public String title;
    public int numberAnnotation;
    public int iconResourceId;
    public boolean vibrate;
    public byte[] actionData;

    public LocalNotification(String activityClassName) {
        this.activityClassName = activityClassName;
    }
}
