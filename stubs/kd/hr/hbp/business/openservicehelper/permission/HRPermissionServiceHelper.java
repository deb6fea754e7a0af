// Stand-in for the host platform's permissions: a user's admin-org grants are rows of entity
// hbp_orggrant (user, adminorg, allorg) in the store.
package kd.hr.hbp.business.openservicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public final class HRPermissionServiceHelper {

    public static final String GRANT_ENTITY = "hbp_orggrant";

    private HRPermissionServiceHelper() {
    }

    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(long userId, String appId, String entity,
                                                               String permItem, String propKey) {
        DynamicObject[] grants = new HRBaseServiceHelper(GRANT_ENTITY).query("adminorg, allorg",
                new QFilter[]{new QFilter("user", "=", userId)});
        boolean allOrg = Arrays.stream(grants).anyMatch(grant -> grant.getBoolean("allorg"));
        List<Long> orgIds = Arrays.stream(grants).filter(grant -> grant.getLong("adminorg") != 0L)
                .map(grant -> grant.getLong("adminorg")).distinct().collect(Collectors.toList());
        return new AuthorizedOrgResult(allOrg, orgIds);
    }
}
