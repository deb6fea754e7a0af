/*
 * Exposes objective operations to callers by passing each call unchanged to one domain service.
 * The one exception is marking an objective done, which becomes a status update. The domain
 * service is fetched once when the class is initialized and is shared by every instance the
 * factory creates.
 */
package kd.opmc.pmd.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.objective.enums.ObjectiveStatusEnum;
import kd.opmc.pmd.business.domain.objective.service.ObjectiveDomainService;

public class ObjectiveApplicationService {

    private static final Log LOG = LogFactory.getLog(ObjectiveApplicationService.class);

    /**
     * This is set during class initialization, so a failure in ObjectiveDomainService.getInstance
     * surfaces as an initialization error on the first use of this class.
     */
    private static final ObjectiveDomainService OBJECTIVE_DOMAIN_SERVICE
            = ObjectiveDomainService.getInstance();

    public static ObjectiveApplicationService getInstance(){
        // Returns a new instance from ServiceFactory on each call. Because the domain service is
        // static, every such instance works through the same one.
        return ServiceFactory.getService(ObjectiveApplicationService.class);
    }

    /**
     * 更新目标完成
     * @param objId 目标id
     */
    public void updateObjectiveDone(Long objId){
        // "Done" is represented by the EVALUATED status code, which the domain service writes for
        // the given objective id.
        OBJECTIVE_DOMAIN_SERVICE.updateObjectiveStatus(objId, ObjectiveStatusEnum.EVALUATED.getStatus());
    }

    /**
     * 保存绩效目标对象
     * @param dynamicObjects 目标动态对象
     * @return
     */
    public Object[] save(DynamicObject[] dynamicObjects) {
        return OBJECTIVE_DOMAIN_SERVICE.save(dynamicObjects);
    }

    /**
     * 加载绩效目标对象
     * @param pkId 主键
     * @return 目标对象
     */
    public DynamicObject loadSingle(Long pkId) {
        return OBJECTIVE_DOMAIN_SERVICE.loadSingle(pkId);
    }

    public void confirm(DynamicObject[] dataEntitys) {
        OBJECTIVE_DOMAIN_SERVICE.confirm(dataEntitys);
    }

    public void accept(Long id) {
        OBJECTIVE_DOMAIN_SERVICE.accept(id);
    }

    public void reject(DynamicObject[] dataEntities) {
        OBJECTIVE_DOMAIN_SERVICE.reject(dataEntities);
    }

    public void abandon(DynamicObject[] dataEntities) {
        OBJECTIVE_DOMAIN_SERVICE.abandon(dataEntities);
    }

    public void open(DynamicObject[] dataEntities) {
        OBJECTIVE_DOMAIN_SERVICE.open(dataEntities);
    }
}
