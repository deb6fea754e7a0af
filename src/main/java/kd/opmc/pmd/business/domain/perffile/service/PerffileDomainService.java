/*
 * Domain service for performance files that mostly hands calls to a single static
 * PerffileEntityService. Besides pass-through reads, saves and existence checks, it extracts the
 * depemp ids of existing records. It also offers two bulk operations keyed on boid: one sets
 * billstatus to D and stamps modifier and modify time before updating the records, the other
 * deletes matching rows by filter.
 */
package kd.opmc.pmd.business.domain.perffile.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * @Description: 绩效档案领域服务
 */

public class PerffileDomainService {

    private static final Log LOG = LogFactory.getLog(PerffileDomainService.class);
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();

    public static PerffileDomainService getInstance() {
        return ServiceFactory.getService(PerffileDomainService.class);
    }


    /**
     * 生成空记录
     * @return 空记录
     */
    public DynamicObject generateEmpty() {
        return PERFFILE_ENTITY_SERVICE.generateEmptyDynamicObject();
    }

    /**
     * 获取已经存在的考核对象depempIds
     * @return List<Long>
     */
    public List<Long> getExistenceDepempIds() {
        // One id is produced per returned record, in the order returned; no distinct step is
        // applied, so duplicate depemp ids are kept.
        DynamicObject[] dynamicObjects = PERFFILE_ENTITY_SERVICE.getExistence();
        return Arrays.stream(dynamicObjects)
                .map(dyn -> dyn.getLong("depemp.id"))
                .collect(Collectors.toList());
    }

    /**
     * 根据id获取绩效档案列表
     * @param selectFields selectFields
     * @param ids ids
     * @return DynamicObject[]
     */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return PERFFILE_ENTITY_SERVICE.getPerffileListByIds(selectFields, ids);
    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> ids) {
        // The list is turned into a Long array so both overloads end in the same entity-service
        // call.
        return PERFFILE_ENTITY_SERVICE.loadDynamicObjectArray(ids.toArray(new Long[0]));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return PERFFILE_ENTITY_SERVICE.loadDynamicObjectArray(ids);
    }

    public boolean isExists(QFilter[] filters) {
        return PERFFILE_ENTITY_SERVICE.isExists(filters);
    }

    public boolean isExists(QFilter filter) {
        return PERFFILE_ENTITY_SERVICE.isExists(filter);
    }

    public DynamicObject[] query(String selectFields,QFilter[] filters) {
        return PERFFILE_ENTITY_SERVICE.query(selectFields,filters);
    }

    public Object[] save(DynamicObjectCollection colls) {
        return PERFFILE_ENTITY_SERVICE.save(colls);
    }

    public void abandonPerffile(ArrayList<Long> idList){
        // The filter is on boid rather than id, so every row whose boid is in the list is
        // affected.
        QFilter qIdFilter = new QFilter("boid", QCP.in, idList);

        // Only the three fields set in the loop below are loaded.
        String selectProps = "billstatus, modifier, modifytime";
        DynamicObject[] perfFileDyobjs = PERFFILE_ENTITY_SERVICE.query(selectProps, new QFilter[]{qIdFilter});

        // Time and user are read once before the loop, so every updated record gets the same
        // modifier and modify time.
        Date currTime = new Date();
        Long userId = RequestContext.get().getCurrUserId();

        for (DynamicObject perfFileDyobj : perfFileDyobjs) {
            perfFileDyobj.set("billstatus", "D");
            perfFileDyobj.set("modifier", userId);
            perfFileDyobj.set("modifytime", currTime);
        }

        PERFFILE_ENTITY_SERVICE.update(perfFileDyobjs);

    }

    public void deletePerffile(ArrayList<Long> idList){

        // Unlike abandonPerffile, rows matching the boids are removed rather than status-marked.
        QFilter qIdFilter = new QFilter("boid", QCP.in, idList);
        PERFFILE_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qIdFilter});
    }
}
