// Stand-in for the HR app's personnel change service: built from the stored change record
// (hpfs_chgrecord: chgcategory, effecttime, entries "entryentity" with person, personchgmode,
// employee, employeechgmode, depemp, depempchgmode).
package kd.opmc.pbs.business.external.hpfs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IPersonChgService {

    static IPersonChgService getInstance() {
        return recordId -> {
            DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").loadSingle(recordId);
            Map<String, Object> data = new HashMap<>();
            if (record != null) {
                data.put("chgCategoryId", record.getLong("chgcategory"));
                data.put("effectTime", record.getDate("effecttime").getTime());
                List<Map<String, Map<String, Object>>> entries = new ArrayList<>();
                for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                    Map<String, Map<String, Object>> ids = new HashMap<>();
                    ids.put("hrpi_person", idInfo(entry, "person"));
                    ids.put("hrpi_employee", idInfo(entry, "employee"));
                    ids.put("hrpi_depemp", idInfo(entry, "depemp"));
                    entries.add(ids);
                }
                data.put("data", entries);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("data", data);
            return result;
        };
    }

    /** {"boid", "chgmode"} of one reference of an entry, empty when the entry has none. */
    static Map<String, Object> idInfo(DynamicObject entry, String name) {
        Map<String, Object> info = new HashMap<>();
        if (entry.getLong(name) != 0L) {
            info.put("boid", entry.getLong(name));
            info.put("chgmode", entry.getString(name + "chgmode"));
        }
        return info;
    }

    Map<String, Object> getChgInfoByRecordId(Long recordId);
}
