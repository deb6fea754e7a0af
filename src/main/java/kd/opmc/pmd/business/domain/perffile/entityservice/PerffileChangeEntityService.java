/*
 * Reads and writes the pmd_perffilechange entity through one shared helper. It checks whether a
 * change record exists, counts and queries pending changes, and creates, loads and saves change
 * objects. A pending change is one with processstatus "1", which the comments describe as
 * unhandled.
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.ServiceFactory;

public class PerffileChangeEntityService {

    /**
     * Static helper bound to pmd_perffilechange and shared by every instance and caller.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_perffilechange");

    /**
     * Returns the instance registered with ServiceFactory; it does not construct a new one here.
     */
    public static PerffileChangeEntityService getInstance(){
        return ServiceFactory.getService(PerffileChangeEntityService.class);
    }

    /**
     * 是否存在指定变动记录ID的档案变动
     * @param recordId 变动记录ID
     */
    public boolean isExistsChgRecordId(Long recordId){
        // Matches on the chgrecord field, so any change pointing at recordId makes this true.
        return HELPER.isExists(new QFilter("chgrecord", "=", recordId));
    }

    public DynamicObject generateEmpty(){
        return HELPER.generateEmptyDynamicObject();
    }

    public Object saveOne(DynamicObject dynamicObject) {
        return HELPER.saveOne(dynamicObject);
    }

    public Object[] save(DynamicObject[] dynamicObjects) {
        return HELPER.save(dynamicObjects);
    }

    /**
     * 统计未处理的特定类型人员变动记录数
     * @param changeType 变动类型
     */
    public int countUnhandledChange(String changeType){
        // Requires both conditions: changetype equals the given code, such as "2", and
        // processstatus is "1".
        QFilter qFilter = new QFilter("changetype","=",changeType).and("processstatus","=","1");
        // Names the entity explicitly, even though the helper is already bound to the same one.
        return HELPER.count("pmd_perffilechange",new QFilter[]{qFilter});
    }

    public DynamicObject loadSingle(Long pkId){
        return HELPER.loadSingle(pkId);
    }

    /**
     * 查询人员未处理记录
     */
    public DynamicObject[] queryChangeByEmpId(Long empId) {
        // Requests only the processstatus field, for changes of this employee that have
        // processstatus "1".
        return HELPER.query("processstatus", new QFilter[]{
                new QFilter("employee", QCP.equals, empId)
                .and("processstatus", QCP.equals, "1")
        });
    }

    /**
     * 查询任职记录未处理记录
     */
    public DynamicObject[] queryChangeByDepEmpId(Long depEmpId) {
        // Matches on depempa only, not depempb. It also requires chgmode "0" as well as
        // processstatus "1".
        return HELPER.query("processstatus", new QFilter[]{
                new QFilter("depempa", QCP.equals, depEmpId)
                    .and("processstatus", QCP.equals, "1")
                    .and("chgmode", QCP.equals, "0")
        });
    }

    /**
     * 根据档案变动ID集合查询档案变动
     * @param changeIds 档案变动ID集合
     */
    public DynamicObject[] queryChangeByIds(List changeIds) {
        // Uses an IN filter on id and again requests only the processstatus field.
        return HELPER.query("processstatus", new QFilter[]{new QFilter("id", QCP.in, changeIds)});
    }
}
