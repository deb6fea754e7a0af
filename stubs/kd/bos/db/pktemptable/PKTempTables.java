// Stand-in for the host platform's temp table factory: each table gets a unique name.
package kd.bos.db.pktemptable;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;

public final class PKTempTables {

    private static final AtomicLong COUNT = new AtomicLong();

    private PKTempTables() {
    }

    public static PKTempTable createPKLong(DBRoute route) {
        return new PKTempTable(route, "tk_pk_" + COUNT.incrementAndGet());
    }
}
