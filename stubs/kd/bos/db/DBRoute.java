// Stand-in for the host platform's database routes: one embedded H2 database in memory per route,
// its host tables created from stubs/<route>.sql when it first opens.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DBRoute {

    private static final Map<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return ROUTES.computeIfAbsent(name, DBRoute::open);
    }

    private static DBRoute open(String name) {
        DBRoute route = new DBRoute(name);
        try (Connection connection = route.getConnection(); Statement statement = connection.createStatement();
             InputStream ddl = DBRoute.class.getResourceAsStream("/" + name + ".sql")) {
            if (ddl != null) {
                for (String sql : new String(ddl.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot open database " + name, e);
        }
        return route;
    }

    /** A connection to this route's database, for the stand-ins and the host part. */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    }
}
