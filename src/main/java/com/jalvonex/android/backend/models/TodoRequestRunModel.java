package com.jalvonex.android.backend.models;

import com.google.gson.annotations.Expose;

/**
 * One entry of the synchro request: a run's backend id, its deleted state and last modification.
 */
public class TodoRequestRunModel {

    @Expose
    private String id;

    @Expose
    private boolean deleted;

    @Expose
    private long lastModification;

    public void setId(String id) {
        this.id = id;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setLastModification(long lastModification) {
        this.lastModification = lastModification;
    }
}
