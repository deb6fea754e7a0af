/*
 * Forwards performance-file queries, loads, existence checks, abandonment and deletion to a single
 * PerffileDomainService. That service is obtained at class initialization and shared by all
 * instances, and no logic is added here.
 */
package kd.opmc.pmd.business.application.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class PerffileApplicationService {

    private static final Log LOG = LogFactory.getLog(PerffileApplicationService.class);

    private static final PerffileDomainService perffileDomainService
            = PerffileDomainService.getInstance();

    public static PerffileApplicationService getInstance(){
        // Each call gives a fresh instance built by reflection in ServiceFactory, but all
        // instances share the static domain service.
        return ServiceFactory.getService(PerffileApplicationService.class);
    }

    /**
     * 根据id获取绩效档案对象列表
     * @param selectFields 查询字段
     * @param ids 绩效档案id
     * @return 绩效档案对象数组
     */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids){
        return perffileDomainService.getPerffileListByIds(selectFields, ids);
    }

    /**
     * 加载对象
     * @param pks 主键列表
     * @return 动态对象数组
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks){
        return perffileDomainService.loadDynamicObjectArray(pks);
    }

    /**
     * The array and single-filter overloads each go to the matching domain overload, so how the
     * filters are combined is decided there.
     */
    public boolean isExists(QFilter[] filters) {
        return perffileDomainService.isExists(filters);
    }

    public boolean isExists(QFilter filter) {
        return perffileDomainService.isExists(filter);
    }

    public void abandonPerffile(ArrayList<Long> idList) {
        perffileDomainService.abandonPerffile(idList);
    }

    /**
     * Passes the list of ids to the domain service's deletePerffile method.
     */
    public void deleteSalaryfile(ArrayList<Long> idList) {
        perffileDomainService.deletePerffile(idList);
    }
}
