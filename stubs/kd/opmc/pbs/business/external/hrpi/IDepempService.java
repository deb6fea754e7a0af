// Stand-in for the HR app's depemp service: rows of hrpi_depemp and of their org relations
// (hrpi_empposorgrel, the current one has iscurrentversion "1").
package kd.opmc.pbs.business.external.hrpi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IDepempService {

    String ORG_REL_ENTITY = "hrpi_empposorgrel";

    static IDepempService getInstance() {
        return new Replacement();
    }

    Map<String, Object> getEmpOrgrel(Long depempId);

    Map<String, Object> getDepemp(Long depempId);

    List<DynamicObject> listDataEmpOrgrelDys(List<Long> depempIds);

    /** A row as a map: its values, id, boid (its id when it has none) and x_id for each reference x. */
    static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        if (row == null) {
            return map;
        }
        row.getValues().forEach((name, value) -> {
            map.put(name, value);
            if (value instanceof Long) {
                map.put(name + "_id", value);
            }
        });
        map.putIfAbsent("boid", row.get("id"));
        return map;
    }

    class Replacement implements IDepempService {

        @Override
        public Map<String, Object> getEmpOrgrel(Long depempId) {
            List<DynamicObject> rows = listDataEmpOrgrelDys(List.of(depempId));
            return toMap(rows.isEmpty() ? null : rows.get(0));
        }

        @Override
        public Map<String, Object> getDepemp(Long depempId) {
            return toMap(new HRBaseServiceHelper("hrpi_depemp").loadSingle(depempId));
        }

        @Override
        public List<DynamicObject> listDataEmpOrgrelDys(List<Long> depempIds) {
            return Arrays.asList(new HRBaseServiceHelper(ORG_REL_ENTITY).loadDynamicObjectArray(new QFilter[]{
                    new QFilter("depemp", "in", depempIds).and("iscurrentversion", "=", "1")}));
        }
    }
}
