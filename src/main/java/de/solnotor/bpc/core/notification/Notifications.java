package de.solnotor.bpc.core.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of notifications, as returned to the client (JSON).
 */
public class Notifications {

    /**
     * As requested, possibly null, and echoed back to the client.
     */
    private final Integer start;
    private final Integer limit;
    /**
     * Number of all matching notifications in the index, not only those of this page.
     */
    private long totalCount;
    private final List<Notification> data = new ArrayList<>();
    /**
     * IDs of the notifications of this page that could not be read.
     */
    private final List<String> idsWithError = new ArrayList<>();

    public Notifications(Integer start, Integer limit) {
        this.start = start;
        this.limit = limit;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    /**
     * Stays 0 until setTotalCountFromSource is called.
     */
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * Sets the total count as the search reports it.
     */
    public void setTotalCountFromSource(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Notification> getData() {
        return data;
    }

    public void addData(Notification notification) {
        data.add(notification);
    }

    public List<String> getIdsWithError() {
        return idsWithError;
    }

    public void addAsIdWithError(String notificationId) {
        idsWithError.add(notificationId);
    }

    @Override
    public String toString() {
        return "Notifications{" +
                "start=" + start +
                ", limit=" + limit +
                ", totalCount=" + totalCount +
                ", data=" + data +
                ", idsWithError=" + idsWithError +
                '}';
    }
}
