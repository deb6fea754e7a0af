/*
 * Queries the hrpi_depemp entity for assignment records. One method selects primary, active
 * assignments whose employee has one of three labour-relation status codes and returns their IDs.
 * The other loads the person, employee and organisation links for a given set of IDs.
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerffileDepempEntityService {
    /**
     * Helper bound to hrpi_depemp and shared across instances.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_depemp");
    private static final String ISPRIMARY = "isprimary";
    private static final String BUSINESSSTATUS = "businessstatus";

    public DynamicObject[] queryDepemp(){
        // The three filters are passed together: the primary flag is "1", the business status is
        // "1", and the employee's labour-relation status number is in the list.
        QFilter isPrimaryFilter = new QFilter(ISPRIMARY, QCP.equals,"1");
        QFilter businessStatusFilter = new QFilter(BUSINESSSTATUS, QCP.equals,"1");
        //限定用工关系状态
        List<String> list = Arrays.asList("1010_S", "1020_S", "1040_S");
        QFilter employeeFilter = new QFilter("employee.laborrelstatus.number", QCP.in,list);

        // Returns only the id field, suited to feeding queryDepempByIds.
        return HELPER.queryOriginalArray("id",
                new QFilter[]{isPrimaryFilter, businessStatusFilter, employeeFilter});
    }

    public DynamicObject[] queryDepempByIds(List<Long> ids){
        QFilter idsFilter = new QFilter("id", QCP.in, ids);

        // Loads id, person, employee and adminorg for the given IDs.
        return HELPER.queryOriginalArray("id,person,employee,adminorg",
                new QFilter[]{idsFilter});
    }

}
