/*
 * Queries and saves pmd_perffile records through one shared helper, which is also given to the
 * OpmcEntityService base class. Most lookups keep only records with archivesstatus "1" and
 * iscurrentversion "1". Some also exclude billstatus "D", and one requires billstatus "C". saveHis
 * writes through the history-version controller instead of the plain save used by save.
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pmd.business.ServiceFactory;

public class PerffileEntityService extends OpmcEntityService {
    /**
     * Static helper bound to pmd_perffile, shared by every instance and returned to the base class
     * by getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_perffile");
    public static PerffileEntityService getInstance() {
        return ServiceFactory.getService(PerffileEntityService.class);
    }

    /**
     * 根据任职记录ID查询绩效档案
     * @param depempId 任职记录ID
     */
    public DynamicObject queryPerffileByDepempId(Long depempId) {

        // Keeps current-version records with archivesstatus "1", excluding billstatus "D".
        QFilter qFilter = new QFilter("depemp.id", QCP.equals, depempId)
                .and("archivesstatus", QCP.equals, "1").and("iscurrentversion", QCP.equals, "1")
                .and("billstatus", QCP.not_equals, "D");
        DynamicObject[] dynamicObjects = HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        // When several records match, only the first element of the array is returned; an empty
        // result gives null.
        if(dynamicObjects.length > 0){
            return dynamicObjects[0];
        }else {
            return null;
        }
    }

    /**
     * 根据人员ID查询绩效档案
     * @param personId 人员ID
     */
    public DynamicObject[] queryPerffileByPersonId(Long personId) {

        QFilter qFilter = new QFilter("person.id", QCP.equals, personId)
                .and("archivesstatus", QCP.equals, "1").and("iscurrentversion", QCP.equals, "1")
                .and("billstatus", QCP.not_equals, "D");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据雇员ID查询绩效档案
     * @param empId 雇员ID
     */
    public DynamicObject[] queryPerffileByEmpId(Long empId) {

        // Unlike the person and depemp lookups, this one has no billstatus condition, so records
        // with billstatus "D" can be returned.
        QFilter qFilter = new QFilter("employee", QCP.equals, empId)
                .and("archivesstatus", QCP.equals, "1").and("iscurrentversion", QCP.equals, "1");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据任职经历ID获取当前版本绩效档案
     * @param empposId 任职经历ID
     */
    public DynamicObject queryPerffileByEmpposId(Long empposId) {
        // Also has no billstatus condition; returns the first match or null.
        QFilter qFilter = new QFilter("empposrel.id", QCP.equals, empposId)
                .and("archivesstatus", QCP.equals, "1").and("iscurrentversion", QCP.equals, "1");
        DynamicObject[] dynamicObjects = HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        return dynamicObjects.length > 0 ? dynamicObjects[0]:null;
    }

    /**
     * 判断是否存在绩效档案
     * @param empposId 任职经历Id
     * @param perOrgId 绩效管理组织Id
     */
    public boolean isExistPerffileByEmpposIdPerOrgId(Long empposId, Long perOrgId) {
        // Adds a pmdorg.id condition to the current-version, archivesstatus "1" match on
        // empposrel.id.
        QFilter qFilter = new QFilter("empposrel.id", QCP.equals, empposId)
                .and("archivesstatus", QCP.equals, "1").and("iscurrentversion", QCP.equals, "1")
                .and("pmdorg.id", QCP.equals, perOrgId);
        return HELPER.isExists(qFilter);
    }

    /**
     * Hands the shared helper to OpmcEntityService so that inherited methods work on pmd_perffile.
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 保存绩效档案
     * @param hisDyns 绩效档案
     */
    public HisResponse<VersionChangeRespData> saveHis(DynamicObject[] hisDyns) {
        // Asks for immediate effect and an atomic transaction, targets pmd_perffile with the
        // SAVE_VERSION operation type, and passes the whole batch to HisModelController.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(Boolean.TRUE);
        hisVersionParamBo.setAtomicTrans(Boolean.TRUE);
        hisVersionParamBo.setEntityNumber("pmd_perffile");
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(hisDyns);
        return HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * 查询全部绩效档案
     */
    public DynamicObject[] getExistence() {
        // The id != 0 condition matches every record with a nonzero id, and only depemp.id is
        // selected.
        return HELPER.queryOriginalArray("depemp.id", new QFilter[]{
                new QFilter("id", QCP.not_equals, 0L)
        });
    }

    /**
     * 根据绩效档案ID获取绩效档案
     * @param selectFields 查询字段
     * @param ids 绩效档案ID
     */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        // An empty selectFields falls back to "id".
        if(HRStringUtils.isEmpty(selectFields)) { selectFields = "id"; }
        // If ids is null or empty, the filter array stays empty, so the query has no id
        // restriction. For example, passing an empty list with "id,name" queries without any
        // condition on id.
        QFilter[] qFilters = new QFilter[0];
        if (CollectionUtils.isNotEmpty(ids)) {
            qFilters = new QFilter[]{new QFilter("id", QCP.in, ids)};
        }
        return HELPER.query(selectFields, qFilters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return HELPER.query(selectFields, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return HELPER.isExists(filters);
    }
    public boolean isExists(QFilter filter) {
        return HELPER.isExists(filter);
    }

    public Object[] save(DynamicObjectCollection colls){
        return HELPER.save(colls);
    }


    /**
     * Matches the person's number and name through the depemp link, with billstatus "C" and the
     * current version; archivesstatus is not checked.
     */
    public DynamicObject[] queryPerffileByDepempNumberAndName(String empNumber, String name) {
        QFilter qFilter = new QFilter("depemp.person.number", QCP.equals, empNumber)
                .and("depemp.person.name", QCP.equals, name)
                .and("billstatus", QCP.equals,"C")
                .and("iscurrentversion", QCP.equals, "1");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }
}
