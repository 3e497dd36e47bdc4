package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;

/**
 * Gathers OpenSearch queries and joins them with AND into one bool query; add methods skip null
 * input and return this for chaining.
 */
public class BpcQueryBuilder {
    private static final Logger LOGGER = LogManager.getLogger(BpcQueryBuilder.class);

    /**
     * List of query builders
     */
    private final List<QueryBuilder> queries;

    /**
     * Default constructor.
     */
    public BpcQueryBuilder() {
        this.queries = new ArrayList<>();
    }

    /**
     * Constructor for the Bpc Query Builder.
     *
     * @param index Index of the documents. Not needed anymore
     *
     * @deprecated We do not need the index anymore for this query
     */
    @Deprecated(since = "4.1.10", forRemoval = true)
    public BpcQueryBuilder(String index) {
        this.queries = new ArrayList<>();
    }

    public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
        return addQueryBuilder(getSkipPercolatorDocumentsQuery());
    }

    /**
     * Adds a single free text query.
     *
     * @param query The free text query.
     * @return This object.
     */
    public BpcQueryBuilder addStringBasedQuery(String query) {
        if (!StringUtil.isNullOrEmpty(query)) {
            return addQueryBuilder(getStringBasedQuery(query));
        }
        return this;
    }

    /**
     * Adds a query for the filters.
     *
     * @param filtersAsJsonArray Filters as JSON array.
     * @param indexMapping OpenSearch index mapping.
     * @param timeZoneId Time zone id (e.g. Europe/Berlin).
     * @return This object.
     */
    public BpcQueryBuilder addQueriesForFilters(String filtersAsJsonArray, BpcIndexMapping indexMapping, String timeZoneId) {
        // A malformed filter string is logged and ignored, so the query runs without those filters
        // and no error reaches the caller.
        if (!StringUtil.isNullOrEmpty(filtersAsJsonArray)) {
            try {
                List<BpcDataFilter> filters = BpcDataFilter.fromJsonArray(filtersAsJsonArray);
                return addQueryBuilders(getQueriesForFilters(filters, indexMapping, timeZoneId));
            } catch (Exception ex) {
                LOGGER.error("Parsing a JSON filters string to a BpcDataFilter list failed.", ex);
            }
        }
        return this;
    }

    /**
     * Adds a query for the filters.
     *
     * @param filters List of filters.
     * @param indexMapping OpenSearch index mapping.
     * @param timeZoneId Time zone id (e.g. Europe/Berlin).
     * @return This object.
     */
    public BpcQueryBuilder addQueriesForFilters(List<BpcDataFilter> filters, BpcIndexMapping indexMapping, String timeZoneId) {
        return addQueryBuilders(getQueriesForFilters(filters, indexMapping, timeZoneId));
    }

    /**
     * Adds a query for a filter.
     *
     * @param filter The filter.
     * @param indexMapping OpenSearch index mapping.
     * @param timeZoneId Time zone id (e.g. Europe/Berlin).
     * @return This object.
     */
    public BpcQueryBuilder addQueryForFilter(BpcDataFilter filter, BpcIndexMapping indexMapping, String timeZoneId) {
        return addQueryBuilder(getQueryForFilter(filter, indexMapping, timeZoneId));
    }

    /**
     * Adds a date range query.
     *
     * @param dateField Date field which should be used for the filtering.
     * @param startDate Start date.
     * @param endDate End date.
     * @param timeZoneId Time zone id (e.g. Europe/Berlin).
     * @return This object.
     */
    public BpcQueryBuilder addDateRangeQuery(String dateField, String startDate, String endDate, String timeZoneId) {
        return addQueryBuilder(getDateRangeQuery(dateField, startDate, endDate, timeZoneId));
    }

    /**
     * Adds all query builder of an list to the internal list.
     *
     * @param queryBuilders List of query builders.
     * @return This object.
     */
    public BpcQueryBuilder addQueryBuilders(List<QueryBuilder> queryBuilders) {
        if (queryBuilders != null) {
            queries.addAll(queryBuilders);
        }
        return this;
    }

    /**
     * Adds a query builder to the internal list.
     *
     * @param query A query builder.
     * @return This object.
     */
    public BpcQueryBuilder addQueryBuilder(QueryBuilder query) {
        if (query != null) {
            queries.add(query);
        }
        return this;
    }

    public QueryBuilder buildAsBoolMustQuery() {
        LOGGER.info("buildAsBoolMustQuery");
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        if (!queries.isEmpty()) {
            //add all queries
            for (QueryBuilder qb : queries) {
                finalQuery.must(qb);
            }
        }
        return finalQuery;
    }

    public QueryBuilder buildAsBoolFilterQuery() {
        LOGGER.info("buildAsBoolFilterQuery");
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        if (!queries.isEmpty()) {
            //wrap all queries in a bool query builder
            BoolQueryBuilder bqb = QueryBuilders.boolQuery();
            for (QueryBuilder qb : queries) {
                bqb.must(qb);
            }
            // In filter context all queries must still match, but they do not affect scoring.
            finalQuery.filter(bqb);
        }
        return finalQuery;
    }

    /**
     * Creates a string based query to find matches in all fields of a document.
     *
     * @param query The string based query text for the search.
     * @return A OpenSearch query builder.
     */
    private QueryBuilder getStringBasedQuery(String query) {
        LOGGER.info("getStringBasedQuery query={}", query);
        QueryBuilder result = null;
        if (!StringUtil.isNullOrEmpty(query)) {
            result = QueryBuilders.queryStringQuery(query)
                    .defaultOperator(Operator.AND);
        }
        return result;
    }

    private List<QueryBuilder> getQueriesForFilters(List<BpcDataFilter> filters,
                                                    BpcIndexMapping indexMapping,
                                                    String timezoneId) {
        LOGGER.debug("getQueriesForFilters filters={}, indexMapping=..., timezoneId={}", filters, timezoneId);
        List<QueryBuilder> result = new ArrayList<>();

        // add filters to query
        if (filters != null) {
            for (BpcDataFilter filter : filters) {
                result.add(getQueryForFilter(filter, indexMapping, timezoneId));
            }
        }

        return result;
    }

    private QueryBuilder getQueryForFilter(BpcDataFilter filter,
                                           BpcIndexMapping indexMapping,
                                           String timeZoneId) {
        LOGGER.debug("getQueryForFilter filter={}, indexMapping=..., timeZoneId={}", filter, timeZoneId);
        QueryBuilder query;
        boolean forcedInvert = false;

        // The operator is lower-cased before the check, so "GT" and "gt" both lead to a range
        // query; a null operator throws here.
        if (Arrays.asList("gt", "gte", "lt", "lte", ">", ">=", "<", "<=").contains(filter.getOperator().toLowerCase())) {
            query = createRangeQuery(indexMapping, filter.getProperty(), filter.getValue(), filter.getOperator(), timeZoneId);
            LOGGER.debug("add range query: {}", query);
        } else if (filter.getOperator().equalsIgnoreCase("term")) {
            query = QueryBuilders.termQuery(filter.getProperty(), filter.getValue());
            LOGGER.debug("add term query: {}", query);
        } else {
            // search via type
            String property = filter.getProperty();
            // The field type must be known to the mapping; a null type would throw on the next
            // line.
            String fieldType = indexMapping.getFieldType(property);
            boolean textField = fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("keyword");
            boolean booleanField = fieldType.equalsIgnoreCase("boolean");
            boolean numberField = fieldType.equalsIgnoreCase("unsigned_long") ||
                    fieldType.equalsIgnoreCase("long") ||
                    fieldType.equalsIgnoreCase("integer") ||
                    fieldType.equalsIgnoreCase("short") ||
                    fieldType.equalsIgnoreCase("byte");

            String source = filter.getSource();

            // Only a subfield that the mapping declares is used, so an unknown source leaves the
            // base field in place.
            if (null != source && source.length() > 0 && indexMapping.hasMultiField(property, source)) {
                // Switch to the subfield named by the source
                property = property + "." + source;
            }

            if (booleanField) {
                query = QueryBuilders.termQuery(property, filter.getValueAsBoolean());
            } else if (filter.hasMultiValues()) {
                // A numeric field filtered with a full true or false token set becomes "field =
                // 1"; for a false set the result is inverted below to find 0s.
                if (numberField && filter.isFilterForBoolean()) {
                    query = QueryBuilders.termQuery(property, 1);
                    // We force inverting the filter if the filter is used to find a boolean false value in a numeric field.
                    // Otherwise, we would find all documents that have a 1 in the queried field
                    // and no documents that have a 0 in the queried field.
                    // Inverting the filter returns all documents with a 0 but and no documents with 1.
                    // Without inverting, it would return an empty list of documents which is wrong because we would
                    // have documents with a 0 in our index. An inverted false filter cancels this out and finds the 1s.
                    if(!filter.isBooleanTrueFilter()) {
                        forcedInvert = true;
                    }
                } else {
                    // Each value is an OR branch; an empty values array gives a bool with no
                    // clauses, which OpenSearch treats as match_all.
                    BoolQueryBuilder multiQuery = QueryBuilders.boolQuery();
                    for (String val : filter.getValues()) {
                        if (textField) {
                            multiQuery.should(createTextQuery(property, val, source, filter.getOperator()));
                        } else {
                            multiQuery.should(QueryBuilders.termQuery(property, val));
                        }
                    }
                    query = multiQuery;
                }
            } else if (textField) {
                query = createTextQuery(property, filter.getValue(), source, filter.getOperator());
            } else {
                LOGGER.info("create a simple term query for type {} with property = value", fieldType);
                query = QueryBuilders.termQuery(property, filter.getValue());
            }
        }

        // Applied last, so an inverted multi-value filter means "none of the values" and not "not
        // all of them".
        if (filter.isInvert() != forcedInvert) {
            // wrap query in boolQueryBuilder to invert results using must_not()
            query = QueryBuilders.boolQuery().mustNot(query);
        }

        return query;
    }


    private QueryBuilder createRangeQuery(BpcIndexMapping indexMapping, String property, String value, String operator, String timeZoneId) {
        LOGGER.debug("createRangeQuery indexMapping=..., property={}, value=..., operator={}, timeZoneId={}", property, operator, timeZoneId);

        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(property);

        // set time zone if field is an date
        if (!StringUtil.isNullOrEmpty(timeZoneId) && indexMapping.getFieldType(property).equals("date")) {
            rangeQueryBuilder.timeZone(timeZoneId);
        }

        // An operator outside the listed ones adds no bound, giving a range query that is open at
        // both ends; only the caller's check prevents this.
        switch (operator.toLowerCase()) {
            case "gt":
            case ">":
                rangeQueryBuilder.gt(value);
                break;
            case "gte":
            case ">=":
                rangeQueryBuilder.gte(value);
                break;
            case "lt":
            case "<":
                rangeQueryBuilder.lt(value);
                break;
            case "lte":
            case "<=":
                rangeQueryBuilder.lte(value);
                break;
        }

        return rangeQueryBuilder;
    }

    private QueryBuilder createTextQuery(String property, String value, String source, String operator) {
        LOGGER.info("createTextQuery property={}, value{}=, source={}, operator={}", property, value, source, operator);
        QueryBuilder q = null;
        // lower case the value unless the raw source is used
        if (source == null || !source.equalsIgnoreCase("raw")) {
            value = value.toLowerCase();
        }

        // add wildcard to end of the value if start operators is set but a ending wildcard was not added
        if (operator.equalsIgnoreCase("=*") && !value.endsWith("*")) {
            value += "*";
        }

        // add wildcard to the beginning of the value if start operators is set but a opening wildcard was not added
        if (operator.equalsIgnoreCase("=*") && !value.startsWith("*")) {
            value = "*" + value;
        }
        LOGGER.info("Using as text query value: {}", value);
        // "!" on its own, or "*!*" once "=*" has wrapped it, means empty: the field is missing or
        // holds "".
        if (value.equals("*!*") || value.equals("!")) {
            // search for null or empty string values
            q = QueryBuilders.boolQuery()
                    .should(
                            QueryBuilders.boolQuery()
                                    .mustNot(QueryBuilders.existsQuery(property))
                    )
                    .should(
                            QueryBuilders.termsQuery(property, new String[]{""})
                    );
        } else {
            // "*!foo*" strips the leading "*!" and excludes documents matching "foo*"; this branch
            // is only reached when the value starts with "*".
            if (value.startsWith("*!")) {
                // Exclude all values with a given pattern.
                q = QueryBuilders.boolQuery()
                        .mustNot(
                                QueryBuilders.wildcardQuery(property, value.substring(2))
                        );
            } else {
                q = QueryBuilders.wildcardQuery(property, value);
                LOGGER.debug("add  query: {}", q);
            }
        }

        return q;
    }

    private QueryBuilder getDateRangeQuery(String dateField, String startDate, String endDate, String timezoneId) {
        LOGGER.debug("getDateRangeQuery dateField={}, startDate={}, endDate={}, timezoneId={}", dateField, startDate, endDate, timezoneId);
        QueryBuilder dateRangeQuery = null;

        // Without both a field and a time zone no date query is built and null is returned, which
        // addQueryBuilder skips.
        if (!StringUtil.isNullOrEmpty(dateField) && !StringUtil.isNullOrEmpty(timezoneId)) {
            // add max and min dates
            if (!StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField)
                        .gte(startDate)
                        .lte(endDate)
                        .timeZone(timezoneId)
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }

            if (StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField)
                        .lte(endDate)
                        .timeZone(timezoneId)
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }

            if (!StringUtil.isNullOrEmpty(startDate) && StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField)
                        .gte(startDate)
                        .timeZone(timezoneId)
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }
        }

        return dateRangeQuery;
    }

    /**
     * Leaves out documents that hold a stored percolator query, so only data documents match.
     */
    private QueryBuilder getSkipPercolatorDocumentsQuery() {
        LOGGER.debug("getSkipPercolatorDocumentsQuery");
        // remove percolator queries
        return QueryBuilders.boolQuery()
                .mustNot(QueryBuilders.existsQuery("_percolator_query"));
    }
}
