/*
 * Gives every caller the same process-wide default EventBus.
 */
package com.doratv.video.util;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
