/*
 * Stores, reads, lists and deletes store items as OpenSearch documents, with one index per store,
 * reached through the OpenSearchService tracker. Writing first makes sure the index exists under a
 * shared lock and then indexes the item's JSON map. Reading fetches documents and rebuilds items
 * with StoreItemFactory, which also moves unknown root fields into customFields so they fit the
 * strict mapping. Reading, updating and deleting check the item's own restrictions after loading
 * it, and listing filters and pages the hits in memory. Writes and deletes ask for an immediate
 * refresh, so the next search sees them.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;
import org.osgi.framework.BundleContext;

/**
 * Keeps the items of a store as documents of the OpenSearch index with the alias
 * "bpc-store-&lt;storeId&gt;", the document ID being the item ID. The index is created with the first
 * item written to the store. Reading needs the read restriction of an item, updating and deleting
 * its write restriction.
 */
public class StorageServiceImpl implements StorageService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(StorageServiceImpl.class);

    public static final String STORE_INDEX_PREFIX = "bpc-store-";
    public static final int MAX_LIMIT = 10000;

    /**
     * Text is searched by words; the keyword sub field "raw" is what getItems sorts on.
     */
    private static final Map<String, Object> TEXT_WITH_RAW = MapUtil.mapOf("type", "text", "fields", MapUtil.mapOf("raw", MapUtil.mapOf("type", "keyword")));
    private static final Map<String, Object> KEYWORD = MapUtil.mapOf("type", "keyword");
    /**
     * The restriction lists are keywords, so they match whole values only.
     */
    private static final Map<String, Object> RESTRICTION = MapUtil.mapOf("properties",
            MapUtil.mapOf("user", KEYWORD, "organisations", KEYWORD, "roles", KEYWORD, "rights", KEYWORD));
    /**
     * With enabled false the object stays in the stored source without being indexed, so any JSON
     * shape is accepted there.
     */
    private static final Map<String, Object> ANY_JSON = MapUtil.mapOf("type", "object", "enabled", false);
    /**
     * Root elements are fixed (items put unknown ones into customFields); value and customFields
     * take any JSON and are only kept, not indexed.
     */
    private static final Map<String, Object> STORE_MAPPING = MapUtil.mapOf("dynamic", "strict", "properties", Map.of(
            "id", KEYWORD,
            "moduleId", TEXT_WITH_RAW,
            "moduleInstanceId", TEXT_WITH_RAW,
            "name", TEXT_WITH_RAW,
            "value", ANY_JSON,
            "favorite", MapUtil.mapOf("type", "boolean"),
            "readRestriction", RESTRICTION,
            "writeRestriction", RESTRICTION,
            "customFields", ANY_JSON));

    /**
     * Static, so every instance shares it. It keeps two first writes to the same new store in this
     * JVM from both creating an index.
     */
    private static final Object STORE_CREATION_LOCK = new Object();

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public StorageServiceImpl(BundleContext bundleContext) {
        LOGGER.info("StorageServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * All matching documents are read and the readable ones counted; the page is cut from those, so
     * start and totalCount refer to the items the user may read. The limit is at most
     * {@value #MAX_LIMIT}.
     */
    @Override
    public StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filter, String sort, String timeZoneId, UserSession userSession)
            throws StoreNotFoundException, SystemException {
        // Paging defaults to start 0 and limit 1000; a limit of 50000 becomes 10000.
        int from = start == null ? 0 : start;
        int size = limit == null ? 1000 : Math.min(limit, MAX_LIMIT);
        OpenSearchService oss = openSearchServiceTracker.getService();
        String indexAlias = getStoreIndexAlias(storeId);
        // A store exists only after an item has been written to it, so reading a store that was
        // never written gives StoreNotFoundException, not an empty list.
        if (!oss.existsIndex(indexAlias)) {
            throw new StoreNotFoundException(storeId);
        }

        // The mapping gives the filter builder and the sort below the types of the fields.
        BpcIndexMapping indexMapping = new BpcIndexMapping(oss.getMapping(indexAlias));
        // The request size is fixed and does not depend on start or limit, because paging happens
        // after the read check below.
        SearchSourceBuilder searchSource = new SearchSourceBuilder()
                .size(1000)
                .query(new BpcQueryBuilder()
                        .addStringBasedQuery(query)
                        .addQueriesForFilters(filter, indexMapping, timeZoneId)
                        .buildAsBoolMustQuery());
        // sort holds "field|order" parts separated by commas. For example, "name|desc,id" sorts on
        // name.raw descending, then on id ascending; any order word other than DESC (in any case)
        // means ascending.
        for (String sortPart : StringUtil.explode(sort == null ? "" : sort, ",")) {
            List<String> fieldAndOrder = StringUtil.explode(sortPart, "|");
            String field = fieldAndOrder.get(0);
            // text fields cannot be sorted on, their keyword sub field can
            if ("text".equals(indexMapping.getFieldType(field)) && indexMapping.hasMultiField(field, "raw")) {
                field = field + ".raw";
            }
            SortOrder order = fieldAndOrder.size() > 1 && "DESC".equalsIgnoreCase(fieldAndOrder.get(1)) ? SortOrder.DESC : SortOrder.ASC;
            searchSource.sort(field, order);
        }

        List<SearchHit> hits = new ArrayList<>();
        // oss.search passes each hit to the callback; all hits are collected before filtering.
        oss.search(new SearchRequest(indexAlias).source(searchSource), hits::add);

        StoreItems storeItems = new StoreItems(storeId, from, size);
        long readableCount = 0;
        // Paging counts readable items only. With start 2 and limit 3, readable hits 0 and 1 are
        // skipped, hits 2 to 4 are added and later ones are only counted; totalCount is the number
        // of all readable hits. The long sum keeps start plus limit from overflowing int.
        for (SearchHit hit : hits) {
            // A stored document that lacks a mandatory field makes StoreItemFactory throw, which
            // fails the whole listing.
            StoreItem storeItem = StoreItemFactory.create(hit.getId(), hit.getSourceAsMap());
            if (!storeItem.isReadableBy(userSession)) {
                continue;
            }
            if (readableCount >= from && readableCount < (long) from + size) {
                storeItems.addItem(storeItem);
            }
            readableCount++;
        }
        storeItems.setTotalCount(readableCount);
        return storeItems;
    }

    @Override
    public StoreItem getItem(String storeId, String itemId, UserSession userSession) throws StoreNotFoundException, SystemException {
        OpenSearchService oss = openSearchServiceTracker.getService();
        String indexAlias = getStoreIndexAlias(storeId);
        if (!oss.existsIndex(indexAlias)) {
            throw new StoreNotFoundException(storeId);
        }
        // Checking the index first tells a missing store apart from a missing item.
        StoreItem storeItem = loadItem(oss, indexAlias, itemId);
        if (storeItem == null) {
            throw itemNotFound(storeId, itemId);
        }
        if (!storeItem.isReadableBy(userSession)) {
            throw accessDenied("read", storeId, itemId);
        }
        return storeItem;
    }

    @Override
    public void createItem(String storeId, StoreItem storeItem, UserSession userSession) throws StoreNotFoundException, SystemException {
        LOGGER.info("createItem storeId={}, itemId={}", storeId, storeItem.getId());
        OpenSearchService oss = openSearchServiceTracker.getService();
        String indexAlias = createStoreIfMissing(oss, storeId);
        // With CREATE, OpenSearch rejects an ID that already exists, so this call never replaces
        // an item.
        saveItem(oss, indexAlias, storeItem, DocWriteRequest.OpType.CREATE);
    }

    /**
     * An existing item is only replaced if the user may write it.
     */
    @Override
    public void updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession) throws StoreNotFoundException, SystemException {
        LOGGER.info("updateOrCreateItem storeId={}, itemId={}", storeId, storeItem.getId());
        OpenSearchService oss = openSearchServiceTracker.getService();
        String indexAlias = createStoreIfMissing(oss, storeId);
        // Loading first is what enforces the write restriction; a new ID has nothing to check
        // against.
        StoreItem existingItem = loadItem(oss, indexAlias, storeItem.getId());
        if (existingItem != null && !existingItem.isWriteableBy(userSession)) {
            throw accessDenied("update", storeId, storeItem.getId());
        }
        // INDEX replaces the whole document rather than merging fields.
        saveItem(oss, indexAlias, storeItem, DocWriteRequest.OpType.INDEX);
    }

    @Override
    public void deleteItem(String storeId, String itemId, UserSession userSession) throws StoreNotFoundException, SystemException {
        LOGGER.info("deleteItem storeId={}, itemId={}", storeId, itemId);
        OpenSearchService oss = openSearchServiceTracker.getService();
        String indexAlias = getStoreIndexAlias(storeId);
        if (!oss.existsIndex(indexAlias)) {
            throw new StoreNotFoundException(storeId);
        }
        StoreItem existingItem = loadItem(oss, indexAlias, itemId);
        if (existingItem == null) {
            throw itemNotFound(storeId, itemId);
        }
        // Deleting is decided by isDeletableBy, not by the read restriction.
        if (!existingItem.isDeletableBy(userSession)) {
            throw accessDenied("delete", storeId, itemId);
        }
        // The immediate refresh makes the deletion visible to the next getItems search.
        oss.delete(new DeleteRequest(indexAlias, itemId).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    private static String getStoreIndexAlias(String storeId) {
        return STORE_INDEX_PREFIX + storeId;
    }

    /**
     * @return the alias of the store index
     */
    private String createStoreIfMissing(OpenSearchService oss, String storeId) throws SystemException {
        String indexAlias = getStoreIndexAlias(storeId);
        synchronized (STORE_CREATION_LOCK) {
            if (!oss.existsIndex(indexAlias)) {
                LOGGER.info("Creating the store '{}'.", storeId);
                // A concrete index is created under a name derived from the alias, with the alias
                // pointing to it; an empty result from createIndex is taken as failure.
                if (oss.createIndex(oss.newIndexNameForAlias(indexAlias), indexAlias, null, STORE_MAPPING).isEmpty()) {
                    throw new SystemException(StorageErrorCode.STORE_CREATION_FAILED, "The store '${storeId}' could not be created.",
                            MapUtil.mapOf("storeId", storeId));
                }
            }
        }
        return indexAlias;
    }

    /**
     * @return the item or null if it does not exist
     */
    private StoreItem loadItem(OpenSearchService oss, String indexAlias, String itemId) throws SystemException {
        GetResponse response = oss.get(new GetRequest(indexAlias, itemId), RequestOptions.DEFAULT);
        // A document that exists but lacks value or a restriction makes the factory throw; it is
        // not treated as absent.
        return response.isExists() ? StoreItemFactory.create(itemId, response.getSourceAsMap()) : null;
    }

    @SuppressWarnings("unchecked")
    private void saveItem(OpenSearchService oss, String indexAlias, StoreItem storeItem, DocWriteRequest.OpType opType) throws SystemException {
        // The item ID becomes the document ID, the same key that loadItem and deleteItem use to
        // address it.
        IndexRequest indexRequest = new IndexRequest(indexAlias)
                .id(storeItem.getId())
                .opType(opType)
                .source((Map<String, Object>) storeItem.asJsonMap())
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        oss.index(indexRequest, RequestOptions.DEFAULT);
    }

    /**
     * Returned rather than thrown, so call sites read "throw itemNotFound(...)"; the ${...}
     * placeholders name keys of the map.
     */
    private static SystemException itemNotFound(String storeId, String itemId) {
        return new SystemException(StorageErrorCode.STORE_ITEM_NOT_FOUND, "The item '${itemId}' of the store '${storeId}' was not found.",
                MapUtil.mapOf("itemId", itemId, "storeId", storeId));
    }

    private static SystemException accessDenied(String action, String storeId, String itemId) {
        return new SystemException(StorageErrorCode.STORE_ITEM_ACCESS_DENIED, "Not allowed to ${action} the item '${itemId}' of the store '${storeId}'.",
                MapUtil.mapOf("action", action, "itemId", itemId, "storeId", storeId));
    }
}
