/*
 * Counter set for one database pass, tallying added, updated, errored, ignored and deleted
 * entries. Each starts at 0; the increase methods add one and the setters overwrite a count.
 */
package com.jallevia.app.x.item.extra;

public class DBResultItem {
    private int mAdded;
    private int mDeleted;
    private int mError;
    private int mIgnored;
    private int mUpdated;

    public int getAdded() {
        return mAdded;
    }

    public void setAdded(int added) {
        mAdded = added;
    }

    public int getUpdated() {
        return mUpdated;
    }

    public void setUpdated(int updated) {
        mUpdated = updated;
    }

    public int getError() {
        return mError;
    }

    public void setError(int error) {
        mError = error;
    }

    public int getIgnored() {
        return mIgnored;
    }

    public void setIgnored(int ignored) {
        mIgnored = ignored;
    }

    public int getDeleted() {
        return mDeleted;
    }

    public void setDeleted(int deleted) {
        mDeleted = deleted;
    }

    /**
     * Each increase method bumps only its own counter: three increaseAddCount calls on a fresh
     * item make getAdded return 3.
     */
    public void increaseAddCount() {
        mAdded ++;
    }

    public void increaseUpdateCount() {
        mUpdated ++;
    }

    public void increaseErrorCount() {
        mError ++;
    }

    public void increaseIgnoreCount() {
        mIgnored ++;
    }

    public void increaseDeleteCount() {
        mDeleted ++;
    }
}
