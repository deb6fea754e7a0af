package kd.opmc.pmd;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The host's part in the tests: an empty store, the current user, and rows saved like any caller.
 */
public final class Host {

    private Host() {
    }

    /** Midnight of the day n days from today. */
    public static Date day(int n) {
        return Date.from(LocalDate.now().plusDays(n).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static void reset(long userId) {
        DataStore.clear();
        RequestContext.get().setCurrUserId(userId);
    }

    /** Saves a row of the entity from names and values; returns its id. */
    public static long row(String entity, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return (Long) helper.saveOne(row);
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    public static DynamicObject[] all(String entity) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray((kd.bos.orm.query.QFilter[]) null);
    }
}
