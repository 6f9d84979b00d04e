// Stand-in for the graph engine's loading filter split by where each part is applied.
package oracle.pgx.loaders.db.pg;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.filter.nodes.FilterExpression;

/**
 * The filter type and its parts: one evaluated while streaming rows, one after fetching, and one pushed into the
 * database's SQL by the query generator. Absent parts are null.
 */
public class PgGraphFilters {
    private final FilterType type;
    private FilterExpression streamFilter;
    private FilterExpression postFilter;
    private FilterExpression databaseFilter;
    private DatabaseQueryGenerator databaseQueryGenerator;

    public PgGraphFilters(FilterType type) {
        this.type = type;
    }

    public static PgGraphFilters createPostFilter(FilterType type, FilterExpression filter) {
        PgGraphFilters filters = new PgGraphFilters(type);
        filters.postFilter = filter;
        return filters;
    }

    public static PgGraphFilters createStreamFilter(FilterType type, FilterExpression filter) {
        PgGraphFilters filters = new PgGraphFilters(type);
        filters.streamFilter = filter;
        return filters;
    }

    public static PgGraphFilters createDatabaseFilter(FilterType type, FilterExpression filter,
                                                      DatabaseQueryGenerator queryGenerator) {
        PgGraphFilters filters = new PgGraphFilters(type);
        filters.databaseFilter = filter;
        filters.databaseQueryGenerator = queryGenerator;
        return filters;
    }

    public FilterType getType() {
        return type;
    }

    public FilterExpression getStreamFilter() {
        return streamFilter;
    }

    public void setStreamFilter(FilterExpression streamFilter) {
        this.streamFilter = streamFilter;
    }

    public FilterExpression getPostFilter() {
        return postFilter;
    }

    public void setDatabaseFilter(FilterExpression databaseFilter) {
        this.databaseFilter = databaseFilter;
    }

    public DatabaseQueryGenerator getDatabaseQueryGenerator() {
        return databaseQueryGenerator;
    }

    public void setDatabaseQueryGenerator(DatabaseQueryGenerator databaseQueryGenerator) {
        this.databaseQueryGenerator = databaseQueryGenerator;
    }
}
