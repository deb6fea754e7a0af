/*
 * Front entry for the initial-data export. queryData, queryOrgNumber and getOrgFilter each forward
 * to the export domain service held in a static field and return its result unchanged, so the SQL
 * building, permission checks and temporary-table handling all sit in that service.
 */
package kd.opmc.pmd.business.application.service.exportinitdata;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.exportinitdata.service.ExportInItDataService;

public class ExportInItDataApplicationService {

    private static final ExportInItDataService EXPORT_INIT_DATA_SERVICE = ExportInItDataService.getInstance();


    public static ExportInItDataApplicationService getInstance() {
        return ServiceFactory.getService(ExportInItDataApplicationService.class);
    }

    public DataSet queryData() {
        return EXPORT_INIT_DATA_SERVICE.queryData();
    }

    public Map<Long, String> queryOrgNumber(List<Long> params) {
        return EXPORT_INIT_DATA_SERVICE.queryOrgNumber(params);
    }

    public String getOrgFilter() {
        return EXPORT_INIT_DATA_SERVICE.getOrgFilter();
    }
}
