// Stand-in for the host platform's init framework: hands the imported rows to a consumer and
// collects its messages.
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractInitDomainDataService {

    private InitInParam initInParam;
    private final InitOutParam initOutParam = new InitOutParam();

    /** The host part hands in the entity number and the imported rows. */
    public void setInitInParam(InitInParam initInParam) {
        this.initInParam = initInParam;
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    public Map<String, Object> getInfoWithMap() {
        Map<String, Object> info = new HashMap<>();
        info.put("data", initInParam.getRows());
        return info;
    }

    /** One object of the entity a object id, built from its rows, and object id -> source row ids. */
    public Map<String, Object> getInfoWithDynamicObject() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(initInParam.getEntityNumber());
        Map<Long, DynamicObject> objects = new LinkedHashMap<>();
        Map<Long, Set<Long>> idMapping = new LinkedHashMap<>();
        for (Map<String, Object> row : initInParam.getRows()) {
            long id = DataStore.toLong(row.get("id"));
            DynamicObject object = objects.computeIfAbsent(id, k -> helper.generateEmptyDynamicObject());
            row.forEach((name, value) -> {
                if (!"srcid".equals(name)) {
                    object.set(name, value);
                }
            });
            idMapping.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(DataStore.toLong(row.get("srcid")));
        }
        Map<String, Object> info = new HashMap<>();
        info.put("data", new ArrayList<>(objects.values()));
        info.put("idmapping", idMapping);
        return info;
    }

    /** What the host gives every imported row where empty: boid its id, iscurrentversion "1". */
    public void setInitDefalutValue(List<DynamicObject> dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (ObjectUtils.isEmpty(dynamicObject.get("boid"))) {
                dynamicObject.set("boid", dynamicObject.get("id"));
            }
            if (ObjectUtils.isEmpty(dynamicObject.get("iscurrentversion"))) {
                dynamicObject.set("iscurrentversion", "1");
            }
        }
    }
}
