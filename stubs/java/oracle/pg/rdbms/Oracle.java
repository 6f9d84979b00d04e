// Stand-in for the database's property-graph client: the connection source of a stored graph.
package oracle.pg.rdbms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * Opens JDBC connections to the database that holds a stored graph. The connections handed out
 * are proxies implementing {@link OracleConnection} that forward every call to the JDBC driver's
 * connection.
 */
public class Oracle {
    private final String url;
    private final String user;
    private final String password;
    private OracleConnection main;

    public Oracle(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** The main connection: opened on first use (again after it was closed), then shared. */
    public synchronized OracleConnection getConnection() throws SQLException {
        if (main == null || main.isClosed()) {
            main = cloneConnection();
        }
        return main;
    }

    /** A new connection on each call; the caller closes it. */
    public OracleConnection cloneConnection() throws SQLException {
        Connection target = DriverManager.getConnection(url, user, password);
        return (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals") && method.getParameterCount() == 1) {
                        return proxy == args[0];
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** Closes the main connection if it is open. */
    synchronized void closeConnection() throws SQLException {
        if (main != null) {
            main.close();
            main = null;
        }
    }
}
