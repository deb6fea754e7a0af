// Stand-in for the host platform's temp table of ids: a new table (fid bigint), dropped on close.
package kd.bos.db.pktemptable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import kd.bos.db.DBRoute;

public class PKTempTable {

    private final DBRoute route;
    private final String name;

    PKTempTable(DBRoute route, String name) {
        this.route = route;
        this.name = name;
        execute("create table " + name + " (fid bigint)");
    }

    public String getName() {
        return name;
    }

    public void insert(Collection<Long> ids) {
        try (Connection connection = route.getConnection();
             PreparedStatement statement = connection.prepareStatement("insert into " + name + " (fid) values (?)")) {
            for (Long id : ids) {
                statement.setLong(1, id);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        execute("drop table " + name);
    }

    private void execute(String sql) {
        try (Connection connection = route.getConnection()) {
            connection.createStatement().execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
