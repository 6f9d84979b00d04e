// Stand-in for the database's JDBC driver interface: the driver's connection type.
package oracle.jdbc;

/** A JDBC connection of the database's driver; it adds nothing the project uses. */
public interface OracleConnection extends java.sql.Connection {
}
