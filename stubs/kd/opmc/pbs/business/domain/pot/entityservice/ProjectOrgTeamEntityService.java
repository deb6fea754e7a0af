// Stand-in for the sibling module's team entity service: teams are rows of pbs_pot with number and
// longnumber (numbers from the root joined by dots).
package kd.opmc.pbs.business.domain.pot.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ProjectOrgTeamEntityService {

    public static final String ENTITY = "pbs_pot";
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    public DynamicObject[] query(QFilter[] filters) {
        return HELPER.loadDynamicObjectArray(filters);
    }
}
