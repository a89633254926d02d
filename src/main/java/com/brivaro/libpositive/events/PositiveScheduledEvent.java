/*
 * Holds one scheduling instruction (create, update, cancel or trigger) with an action string and a
 * trigger time, and can log all three values.
 */
package com.brivaro.libpositive.events;

import android.util.Log;

public class PositiveScheduledEvent {

    private static final String TAG = "PositiveScheduledEvent";

    public enum EventType{
        CREATE,
        UPDATE,
        CANCEL,
        TRIGGER
    }

    private EventType type;
    private String action;
    private long   triggerTime;

    public EventType getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public long getTriggerTime(){
        return triggerTime;
    }

    public void debugEvent(){
        Log.i(TAG, "TYPE: "+type.toString());
        Log.i(TAG, "Action: "+action);
        Log.i(TAG, "Trigger Time: "+ triggerTime);
    }

    public PositiveScheduledEvent(EventType type, String action, long triggerTime) {
        this.type = type;
        this.action = action;
        this.triggerTime = triggerTime;
    }

    /**
     * Sums the action's bytes in the platform default charset as signed values, so "AB" gives 65 +
     * 66 = 131. A null action throws NullPointerException.
     */
    public int getActionId(){
        byte[] bytes = action.getBytes();
        int result = 0;
        for (byte b:bytes) {
            result = result + b;
        }
        return result;
    }
}
