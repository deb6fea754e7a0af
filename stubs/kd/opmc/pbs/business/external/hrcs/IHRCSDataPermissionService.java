// Stand-in for the HR app's data permission service: a filter over the user's granted org ids
// (rows of hbp_orggrant), or null without a grant.
package kd.opmc.pbs.business.external.hrcs;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.openservicehelper.permission.HRPermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IHRCSDataPermissionService {

    static IHRCSDataPermissionService getInstance() {
        return (userId, appId, entity, permItem, propKey) -> {
            Set<Long> orgIds = Arrays.stream(new HRBaseServiceHelper(HRPermissionServiceHelper.GRANT_ENTITY)
                    .query("adminorg", new QFilter[]{new QFilter("user", "=", userId)}))
                    .map(grant -> grant.getLong("adminorg")).filter(id -> id != 0L).collect(Collectors.toSet());
            return orgIds.isEmpty() ? null : new QFilter("adminorg", "in", orgIds);
        };
    }

    QFilter getDataRule(long userId, String appId, String entity, String permItem, String propKey);
}
