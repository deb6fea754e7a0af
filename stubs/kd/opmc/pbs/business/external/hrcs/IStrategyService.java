// Stand-in for the HR app's strategy service: rows of pbs_strategy give an admin org its
// performance org (adminorg, perforg).
package kd.opmc.pbs.business.external.hrcs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IStrategyService {

    static IStrategyService getInstance() {
        return adminOrgId -> {
            DynamicObject strategy = new HRBaseServiceHelper("pbs_strategy").queryOne("perforg",
                    new QFilter[]{new QFilter("adminorg", "=", adminOrgId)});
            return strategy == null ? 0L : strategy.getLong("perforg");
        };
    }

    Long getPerfOrgId(Long adminOrgId);
}
