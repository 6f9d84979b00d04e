package oracle.pgx.loaders.db.pg.rdbms;

import java.util.Collections;
import java.util.Map;

import oracle.pgx.api.filter.FilterStrategy;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.AnalyzingQueryVisitorRdbms;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.FilterExtractorRdbms;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.FilterTargetContainer;
import oracle.pgx.filter.evaluation.TagKey;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.loaders.db.pg.DatabaseQueryGenerator;
import oracle.pgx.loaders.db.pg.PgGraphFilters;
import oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryGenerator;
import oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryPart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphFilterExtractor for Oracle graphs stored in relational tables.
 */
public class RdbmsFilterExtractor implements GraphFilterExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(RdbmsFilterExtractor.class);


    /**
     * Extracts filters from {@code graphConfig}.
     *
     * This may include splitting filter expressions to push down some of them into the database, i.e. generate a SQL query
     * for loading nodes and edges from a database.
     *
     * Filter preprocessing must at least include some processing via {@link DBFilterExpressionPreprocessor} in case the
     * database filter strategy is used.
     *
     * @param graphConfig the graph config the method should extract the filters from.
     * @return extracted filters.
     */
    @Override
    public PgGraphFilters extractFilters(GraphConfig graphConfig) {
        FilterStrategy filterStrategy = graphConfig.getLoading().getFilterStrategy();

        // Callers must only reach this with a loading filter configured; an absent filter throws
        // IllegalStateException.
        GraphFilter graphFilter = graphConfig.getLoadingFilter().orElseThrow(IllegalStateException::new);
        FilterExpression rawFilter = FilterEvaluator.parseAndTypecheck(graphFilter.asGraphFilterWithExpression(), graphConfig);
        // The targets tag read below comes from this annotation pass, so it has to run before
        // getTag.
        annotateFilter(rawFilter);

        FilterTargetContainer targets = (FilterTargetContainer) rawFilter.getTag(TagKey.FILTER_TARGET_CONTAINER);
        FilterType type = graphFilter.getType();

        // This check comes before the strategy switch, so a sub graph target forces a post filter
        // whatever strategy is configured, including DB.
        if (targets.contains(FilterTarget.SUB_GRAPH)) {
            // A sub graph filter can, by definition, only be filtered post-fetch
            return PgGraphFilters.createPostFilter(type, rawFilter);
        }

        switch (filterStrategy) {
            case AUTO:
                return splitFilter(graphConfig, graphFilter, rawFilter, targets);

            case POST:
                return PgGraphFilters.createPostFilter(type, rawFilter);

            case STREAM:
                return PgGraphFilters.createStreamFilter(type, rawFilter);

            case DB:
                FilterExpression preprocessedFilter = preprocessFilterForDatabase(rawFilter);
                // The whole expression goes to the database here; unlike AUTO, nothing is split
                // off into a stream filter.
                return PgGraphFilters.createDatabaseFilter(type, preprocessedFilter, this.createDbFilter(graphConfig, type, preprocessedFilter));

            default:
                throw new IllegalEnumConstantException(filterStrategy);
        }
    }

    /**
     * Creates a {@link DatabaseQueryGenerator} that will generate queries for filter expressions for specific loading
     * partitions.
     *
     * @param graphConfig        the config for a RDBMS graph
     * @param type               type of filter to be generated (edge or vertex filter)
     * @param databaseFilter     a filter that can be pushed to the database, i.e. will result in a query.
     * @return creator for queries based on {@code databaseFilter} that will be executed against the loading database partitions.
     */
    private DatabaseQueryGenerator createDbFilter(GraphConfig graphConfig, FilterType type, FilterExpression databaseFilter) {
        // Requires graphConfig to be an AbstractPgGraphConfig; any other config fails with
        // ClassCastException.
        QueryGenerator queryGenerator = QueryGenerator.createForGraphFilter((AbstractPgGraphConfig) graphConfig, type, databaseFilter);
        // The SQL template is built once; each call of the returned generator only fills in the
        // partition number.
        QueryPart queryTemplate = queryGenerator.generateQuery();
        LOG.debug("Generated query template: {}", queryTemplate);

        return partition -> substituteQuery(queryTemplate, partition);
    }

    private FilterExpression preprocessFilterForDatabase(FilterExpression rawFilter) {
        DBFilterExpressionPreprocessor dbFilterExpressionPreprocessor = new DBFilterExpressionPreprocessor();
        return dbFilterExpressionPreprocessor.process(rawFilter);
    }

    private FilterExpression extractDatabaseFilter(FilterExpression rawFilter) {
        FilterExtractorRdbms filterExtractorRdbms = new FilterExtractorRdbms(FilterTarget.DB);
        return filterExtractorRdbms.extractFilter(rawFilter);
    }

    private String[] substituteQuery(QueryPart queryTemplate, int partition) {
        // Loader partitions count from 0 but the template's "partition" placeholder counts from 1,
        // so partition 0 becomes 1 and partition 3 becomes 4.
        int partitionId = partition + 1;
        Map<String, Object> replacementMap = Collections.singletonMap("partition", partitionId);
        String generatedQuery = queryTemplate.replaceTemplate(replacementMap);
        return new String[]{generatedQuery};
    }

    /**
     * Split filter and generate a {@link PgGraphFilters} that will be used as context for loading the graph.
     *
     * @param graphConfig        the config for the shard
     * @param graphFilter        "raw" graph filter read from {@code graphConfig}.
     * @param rawFilter          expression typechecked and typeresolved.
     * @param targets            targets associated with {@code rawFilter}.
     * @return filters to be used when loading the shard described by {@code graphConfig}.
     */
    private PgGraphFilters splitFilter(GraphConfig graphConfig, GraphFilter graphFilter, FilterExpression rawFilter, FilterTargetContainer targets) {
        PgGraphFilters pgGraphFilters = new PgGraphFilters(graphFilter.getType());
        if (targets.contains(FilterTarget.STREAM)) {
            // Cloned so the stream filter does not share the expression that the database branch
            // below reassigns and processes further.
            pgGraphFilters.setStreamFilter(rawFilter.clone());
        }
        // STREAM and DB may both be targets, giving both filters; with neither, the result carries
        // only the filter type.
        if (targets.contains(FilterTarget.DB)) {
            // Database preprocessing must come before extraction, since the extractor works on the
            // processed expression.
            rawFilter = preprocessFilterForDatabase(rawFilter);
            FilterExpression databaseFilter = extractDatabaseFilter(rawFilter);
            pgGraphFilters.setDatabaseFilter(databaseFilter);

            // The query is built only from the extracted database part, not the whole expression.
            DatabaseQueryGenerator dbFilter = this.createDbFilter(graphConfig, graphFilter.getType(), databaseFilter);
            pgGraphFilters.setDatabaseQueryGenerator(dbFilter);
        }

        return pgGraphFilters;
    }

    /** Annotate {@code rawFilterExpression} with information used when splitting the filters into multiple filters. */
    private void annotateFilter(FilterExpression rawFilterExpression) {
        AnalyzingQueryVisitorRdbms analyzingQueryVisitorRdbms = new AnalyzingQueryVisitorRdbms();
        analyzingQueryVisitorRdbms.visit(rawFilterExpression);
    }
}
