package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Handles the persistence of notifications to/from the OpenSearch database.
 */
public class NotificationPersistenceHandler {
    private static final Logger LOGGER = LogManager.getLogger(NotificationPersistenceHandler.class);

    /**
     * The notification index alias name.
     */
    public static final String NOTIFICATION_INDEX_ALIAS_NAME = "bpc-notification";

    /**
     * The OpenSearch service.
     */
    private final OpenSearchService oss;

    /**
     * Instantiates a new notification persistence handler.
     *
     * @param oss the OpenSearch service
     */
    public NotificationPersistenceHandler(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Creates the notification index if it does not exist.
     *
     * @throws NotificationException Failed to create the notification index.
     */
    public void createBpcNotificationIndexIfMissing() throws NotificationException {
        LOGGER.debug("createBpcNotificationIndexIfMissing");
        try {
            BpcIndexState bpcNotificationIndexState = oss.getIndexState(NOTIFICATION_INDEX_ALIAS_NAME);
            // The callable creates the managed index only when the index state asks for it, so
            // repeated startups leave an existing index alone.
            bpcNotificationIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.getManagedIndicesHandler().createManagedIndex(NOTIFICATION_INDEX_ALIAS_NAME);
                }
            });
        } catch (Exception ex) {
            // Any failure while checking or creating the index is wrapped in one notification
            // error naming the alias.
            throw new NotificationException(
                    CoreErrorCode.NOTIFICATION_FAILED,
                    "Failed to prepare the notification index '${index}'.",
                    MapUtil.mapOf("index", NOTIFICATION_INDEX_ALIAS_NAME),
                    ex
            );
        }
    }

    /**
     * Deletes a notification.
     *
     * @param notificationId the ID of the notification to delete
     * @throws NotificationNotFoundException      Notification was not found.
     * @throws OpenSearchRelatedException         Error during the access of OpenSearch.
     * @throws OpenSearchIndexNotFoundException   The OpenSearch index does not exist.
     */
    public void deleteNotification(String notificationId) throws NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteNotification notificationId={}", notificationId);

        // Delete the notification from the OpenSearch index
        DeleteRequest deleteRequest = new DeleteRequest()
                .index(NOTIFICATION_INDEX_ALIAS_NAME)
                .id(notificationId)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        DeleteResponse response = oss.delete(deleteRequest, RequestOptions.DEFAULT);

        // A null response is treated like a missing document, so both surface as not-found to the
        // caller instead of a null-pointer failure.
        if (response == null || response.status() == RestStatus.NOT_FOUND) {
            throw new NotificationNotFoundException(notificationId);
        }
    }

    /**
     * Load a notification.
     *
     * @param notificationId the ID of the notification to load
     * @return the notification
     * @throws NotificationNotFoundException      Notification was not found.
     * @throws OpenSearchRelatedException         Error during the access of OpenSearch.
     * @throws OpenSearchIndexNotFoundException   The OpenSearch index does not exist.
     * @throws NotificationException              Could not deserialize the notification object.
     */
    public Notification loadNotification(String notificationId) throws NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, NotificationException {
        LOGGER.info("loadNotification notificationId={}", notificationId);

        // Load the notification from the OpenSearch index
        GetRequest getRequest = new GetRequest()
                .index(NOTIFICATION_INDEX_ALIAS_NAME)
                .id(notificationId);
        GetResponse response = oss.get(getRequest, RequestOptions.DEFAULT);

        // A missing document is reported as not-found instead of being converted, so conversion
        // only ever sees an existing source.
        if (!response.isExists()) {
            throw new NotificationNotFoundException(notificationId);
        }

        // The stored version is attached to the returned object, so callers get the version the
        // index holds for that document.
        return createNotificationFromOpenSearchSource(response.getVersion(), response.getSourceAsString());
    }

    /**
     * Saves a notification.
     *
     * @param notification the notification to save
     * @return the saved notification including the current OpenSearch version
     * @throws NotificationException            Could not serialize the notification object.
     * @throws OpenSearchRelatedException         Error during the access of OpenSearch.
     * @throws OpenSearchIndexNotFoundException   OpenSearch index does not exist.
     */
    public Notification saveNotification(Notification notification) throws NotificationException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("saveNotification notification=...");
        try {
            // Save the notification into the OpenSearch index
            IndexRequest indexRequest = new IndexRequest()
                    .index(NOTIFICATION_INDEX_ALIAS_NAME)
                    .id(notification.getId())
                    .source(JsonUtil.convertPojoToJsonString(notification), XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            IndexResponse response = oss.index(indexRequest, RequestOptions.DEFAULT);

            // Set new updated version
            return new Notification.Builder(notification)
                            .version(response.getVersion())
                            .build();
        } catch (JsonProcessingException ex) {
            throw new NotificationException(
                    CoreErrorCode.NOTIFICATION_FAILED,
                    "Failed to convert the notification object with the ID '${id}' to a JSON string.",
                    MapUtil.mapOf("id", notification.getId()),
                    ex
            );
        }
    }

    /**
     * Load notifications filtered by user/role/organisation.
     *
     * @param start               paging start parameter
     * @param limit               number of notifications
     * @param userName            the login name of the user
     * @param roles               the roles of the user
     * @param organisations       the organisations of the user
     * @return the loaded notifications
     * @throws OpenSearchRelatedException       Error during the access of OpenSearch.
     * @throws OpenSearchIndexNotFoundException The OpenSearch index does not exist.
     */
    public Notifications loadNotifications(Integer start, Integer limit, String userName, List<Role> roles, List<Organisation> organisations) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("loadNotifications start={}, limit={}, userName={}, roles={}, organisations={}", start, limit, userName, roles, organisations);

        // Query the notifications addressed to the user, one of its roles or one of its organisations
        SearchRequest searchRequest = new SearchRequest()
                .indices(NOTIFICATION_INDEX_ALIAS_NAME)
                .source(
                        new SearchSourceBuilder()
                                .from(start)
                                .size(limit)
                                .version(true)
                                .query(getQuery(userName, roles, organisations))
                                .sort("date", SortOrder.DESC)
                );
        SearchResponse searchResponse = oss.search(searchRequest, RequestOptions.DEFAULT);

        // Convert OpenSearch hits to the output Notifications data object
        Notifications notifications = new Notifications(start, limit);
        // The total comes from the search hit count, not from the number of rows added below, so
        // it still counts hits that fail to convert.
        notifications.setTotalCountFromSource(searchResponse.getHits().getTotalHits().value);
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            String notificationId = hit.getId();
            // One unreadable document must not fail the whole list; it is logged and reported by
            // ID while the remaining hits still convert.
            try {
                notifications.addData(createNotificationFromOpenSearchSource(hit.getVersion(), hit.getSourceAsString()));
            } catch (Exception ex) {
                LOGGER.warn("Could not create a Notification object from a OpenSearch response hit. " +
                        "Please fix the notification with the ID '{}' in the index '{}'.", notificationId, NOTIFICATION_INDEX_ALIAS_NAME);
                notifications.addAsIdWithError(notificationId);
            }
        }
        return notifications;
    }

    /**
     * Prepares the query to load the notifications filtered by user/role/organisation.
     *
     * @param userName      the login name of the user
     * @param roles         the roles of the user
     * @param organisations the organisations of the user
     * @return the query
     */
    private QueryBuilder getQuery(String userName, List<Role> roles, List<Organisation> organisations) {
        // Only should clauses are added at the top level, so a notification matches if it fits any
        // one of the user, role or organisation branches.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();

        // User query
        if (!StringUtil.isNullOrEmpty(userName)) {
            qb.should(
                    QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("recipientsType", "user"))
                            .must(QueryBuilders.termQuery("recipients", userName))
            );
        }

        // Role query
        if (roles != null && !roles.isEmpty()) {
            // One of the roles shall be contained in the recipient list
            BoolQueryBuilder oneOfTheRolesQuery = QueryBuilders.boolQuery();
            for (Role role : roles) {
                // Term queries match exact values, so the role name must equal the stored
                // recipient string exactly.
                oneOfTheRolesQuery.should(QueryBuilders.termQuery("recipients", role.getName()));
            }
            // Pairing the type with the name keeps a role named like a user from matching
            // notifications addressed to that user.
            qb.should(
                    QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("recipientsType", "role"))
                            .must(oneOfTheRolesQuery)
            );
        }

        // Organisation query
        if (organisations != null && !organisations.isEmpty()) {
            // One of the organisations shall be contained in the recipient list
            BoolQueryBuilder oneOfTheOrganisationsQuery = QueryBuilders.boolQuery();
            for (Organisation organisation : organisations) {
                oneOfTheOrganisationsQuery.should(QueryBuilders.termQuery("recipients", organisation.getName()));
            }
            qb.should(
                    QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("recipientsType", "organisation"))
                            .must(oneOfTheOrganisationsQuery)
            );
        }

        // If no branch was added the bool query has no clauses at all; what OpenSearch then
        // returns is up to its handling of an empty bool query.
        return qb;
    }

    /**
     * Creates a {@link Notification} from a OpenSearch response source.
     *
     * @param version       the version
     * @param sourceAsString the source string
     * @return the {@link Notification}
     * @throws NotificationException Could not convert the JSON string to a Notification object.
     */
    private Notification createNotificationFromOpenSearchSource(long version, String sourceAsString) throws NotificationException {
        try {
            // The source is read into the data type and then rebuilt, so the version from the hit
            // replaces any version stored in the source.
            NotificationData osData = JsonUtil.convertJsonStringToPojo(sourceAsString, NotificationData.class);
            return new Notification.Builder(osData).version(version).build();
        } catch (Exception ex) {
            throw new NotificationException(
                    CoreErrorCode.NOTIFICATION_FAILED,
                    "Failed to convert a notification object to a JSON string.",
                    ex
            );
        }
    }

}
