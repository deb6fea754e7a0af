/*
 * Handles performance-file change requests. Most methods forward to a PerffileChangeDomainService
 * created once at class initialization, covering personnel-change consumption, cancellation,
 * lookups, processing and status updates. Only generatePerffile adds logic: it calls the domain
 * service once per change and gathers the results into an array.
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.service.PerffileChangeDomainService;

public class PerffileChangeApplicationService {

    private static final Log LOG = LogFactory.getLog(PerffileChangeApplicationService.class);

    private static final PerffileChangeDomainService perffileChangeDomainService
            = PerffileChangeDomainService.getInstance();

    public static PerffileChangeApplicationService getInstance() {
        return ServiceFactory.getService(PerffileChangeApplicationService.class);
    }

    /**
     * The tab number and the two bias ids are passed through unchanged, and the domain service
     * gives them their meaning.
     */
    public void consumePersonnelChange(String tabNumber, Long fromBias, Long toBias) {
        perffileChangeDomainService.consumePersonnelChange(tabNumber,fromBias,toBias);
    }

    /**
     * 撤销绩效档案变更
     * @param changeId
     */
    public Object cancelPerffileChange(Long changeId){
        // Returns whatever result the domain service reports for the cancellation, typed as
        // Object.
        return perffileChangeDomainService.cancelPerffileChange(changeId);
    }

    /**
     * 根据员工信息ID查询绩效档案
     */
    public DynamicObject queryPerffileByDepempId(Long depempId){
        return perffileChangeDomainService.queryPerffileByDepempId(depempId);
    }

    /**
     * 是否存在职务+核算组织的绩效档案。
     * 没有获取到化，那么均返回否（false）；否则返回是（true）
     * @param empposId 职务id
     * @param perOrgId 核算组织id
     * @return
     */
    public boolean isExistPerffileByEmpposIdPerOrgId(Long empposId,Long perOrgId){
        return perffileChangeDomainService.isExistPerffileByEmpposIdPerOrgId(empposId,perOrgId);
    }

    public void processPerffileChange(DynamicObject perfFileChangeObj) {
        perffileChangeDomainService.processPerffileChange(perfFileChangeObj);
    }

    public DynamicObject loadSingle(Long perffileChangeId) {
        return perffileChangeDomainService.loadSingle(perffileChangeId);
    }

    /**
     * 生成绩效档案
     * @param perfFileAddChanges
     * @return
     */
    public DynamicObject[] generatePerffile(DynamicObject[] perfFileAddChanges) {
        // Results are added in input order, so element i of the returned array comes from change
        // i. For three changes, the domain service is called three times and a three-element array
        // comes back. An empty input gives an empty array, and a null array throws
        // NullPointerException in the loop.
        DynamicObjectCollection changDynColl = new DynamicObjectCollection();
        for (DynamicObject perfFileAddChange : perfFileAddChanges) {
            changDynColl.add(perffileChangeDomainService.generatePerffile(perfFileAddChange));
        }
        return changDynColl.toArray(new DynamicObject[0]);
    }

    public void updateProcessStatus(List<Long> changeIds, String processstatus) {
        // Hands the whole id list and one status value to the domain service in a single call.
        perffileChangeDomainService.updateProcessStatus(changeIds,processstatus);
    }
}
