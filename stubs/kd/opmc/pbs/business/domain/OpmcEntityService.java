// Stand-in for the sibling module's base entity service, working through the subclass's helper.
package kd.opmc.pbs.business.domain;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class OpmcEntityService {

    protected abstract HRBaseServiceHelper getServiceHelper();

    public DynamicObject generateEmptyDynamicObject() {
        return getServiceHelper().generateEmptyDynamicObject();
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return getServiceHelper().loadDynamicObjectArray(pks);
    }

    public Object[] update(DynamicObject[] dynamicObjects) {
        return getServiceHelper().save(dynamicObjects);
    }

    public void deleteByFilter(QFilter[] filters) {
        HRBaseServiceHelper helper = getServiceHelper();
        helper.delete(Arrays.stream(helper.query("id", filters)).map(row -> row.get("id")).toArray());
    }
}
