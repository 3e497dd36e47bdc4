package de.solnotor.bpc.api.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the items of a store, as returned to the client (JSON).
 */
public class StoreItems {

    private final String storeId;
    private final Integer start;
    /**
     * start and limit echo the request and may be null. They need not match the number of items.
     */
    private final Integer limit;
    /**
     * Number of all items matching the request, not only those of this page.
     */
    private long totalCount;
    /**
     * getItems returns this list itself, so adding to the returned list changes the page.
     */
    private final List<StoreItem> items = new ArrayList<>();

    /**
     * An empty page; items and the total count are added by the storage service.
     */
    public StoreItems(String storeId, Integer start, Integer limit) {
        this.storeId = storeId;
        this.start = start;
        this.limit = limit;
    }

    public String getStoreId() {
        return storeId;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotalCount() {
        return totalCount;
    }

    /**
     * Set apart from the items. For example, a page of 3 items out of 200 matches has totalCount
     * 200.
     */
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<StoreItem> getItems() {
        return items;
    }

    public void addItem(StoreItem storeItem) {
        items.add(storeItem);
    }

    @Override
    public String toString() {
        return "StoreItems{" +
                "storeId='" + storeId + '\'' +
                ", start=" + start +
                ", limit=" + limit +
                ", totalCount=" + totalCount +
                ", items=" + items +
                '}';
    }
}
