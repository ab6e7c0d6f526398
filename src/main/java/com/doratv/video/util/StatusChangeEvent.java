/*
 * Carries a status's id, type and new favourite flag from the detail screen to subscribers on the
 * bus; the values are fixed at construction.
 */
package com.doratv.video.util;

/** Posted when a status's favourite flag changes. */
public class StatusChangeEvent {

    private final String id, statusType, isFavourite;

    public StatusChangeEvent(String id, String statusType, String isFavourite) {
        this.id = id;
        this.statusType = statusType;
        this.isFavourite = isFavourite;
    }

    public String getId() {
        return id;
    }

    public String getStatusType() {
        return statusType;
    }

    public String getIsFavourite() {
        return isFavourite;
    }
}
