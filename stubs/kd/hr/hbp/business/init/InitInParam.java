// Stand-in for the host platform's init framework input: the entity number and the imported rows,
// each a map holding its own source row id ("srcid") and the id of its object ("id").
package kd.hr.hbp.business.init;

import java.util.List;
import java.util.Map;

public class InitInParam {

    private final String entityNumber;
    private final List<Map<String, Object>> rows;

    public InitInParam(String entityNumber, List<Map<String, Object>> rows) {
        this.entityNumber = entityNumber;
        this.rows = rows;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
