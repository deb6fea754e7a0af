// Stand-in for the host platform's object copy: every value but the id, entry rows copied too.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        source.getValues().forEach((name, value) -> {
            if (!"id".equals(name)) {
                target.set(name, DataStore.copy(value));
            }
        });
    }
}
