// Stand-in for the graph engine's source of the SQL that loads one partition through a database filter.
package oracle.pgx.loaders.db.pg;

@FunctionalInterface
public interface DatabaseQueryGenerator {

    /**
     * @return the statements that load the loader partition
     */
    String[] createQuery(int partition);
}
