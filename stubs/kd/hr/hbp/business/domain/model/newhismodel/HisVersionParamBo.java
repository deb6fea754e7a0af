// Stand-in for the host platform's history model request.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {

    private Boolean effImmediately;
    private Boolean atomicTrans;
    private String entityNumber;
    private String operateType;
    private DynamicObject[] hisDyns;

    public void setEffImmediately(Boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public void setAtomicTrans(Boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }
}
