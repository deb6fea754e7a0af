// Stand-in for the host platform's history model: each object becomes the current version of its boid.
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.orm.query.QFilter;

public class HisModelController {

    public static HisModelController getInstance() {
        return new HisModelController();
    }

    /**
     * Stores each object in its own entity as the new current version; the stored rows of its boid
     * stop being current. A version needs its effective date (bsed): without one nothing is saved.
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        for (DynamicObject his : param.getHisDyns()) {
            if (his.get("bsed") == null) {
                throw new KDBizException("history version without effective date (bsed).");
            }
        }
        for (DynamicObject his : param.getHisDyns()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(his.getDataEntityType().getName());
            long boid = his.getLong("boid");
            if (boid != 0L) {
                DynamicObject[] versions = helper.query("iscurrentversion", new QFilter[]{new QFilter("boid", "=", boid)});
                for (DynamicObject version : versions) {
                    version.set("iscurrentversion", "0");
                }
                helper.save(versions);
            }
            long id = DataStore.nextId();
            his.set("id", id);
            his.set("boid", boid != 0L ? boid : id);
            his.set("iscurrentversion", "1");
            helper.saveOne(his);
        }
        return new HisResponse<>(true);
    }
}
