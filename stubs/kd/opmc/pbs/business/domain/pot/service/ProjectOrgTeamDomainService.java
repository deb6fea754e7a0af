// Stand-in for the sibling module's team service.
package kd.opmc.pbs.business.domain.pot.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.pot.entityservice.ProjectOrgTeamEntityService;

public class ProjectOrgTeamDomainService {

    private final ProjectOrgTeamEntityService entityService = new ProjectOrgTeamEntityService();

    public static ProjectOrgTeamDomainService getInstance() {
        return new ProjectOrgTeamDomainService();
    }

    /** The team numbered so, or null. */
    public DynamicObject queryByNum(String number) {
        DynamicObject[] teams = entityService.query(new QFilter[]{new QFilter("number", "=", number)});
        return teams.length == 0 ? null : teams[0];
    }

    /** That team and every team below it. */
    public DynamicObject[] queryAllSubPotByNum(String number) {
        DynamicObject team = queryByNum(number);
        if (team == null) {
            return new DynamicObject[0];
        }
        String longNumber = team.getString("longnumber");
        return Arrays.stream(entityService.query(null))
                .filter(pot -> longNumber.equals(pot.getString("longnumber"))
                        || String.valueOf(pot.getString("longnumber")).startsWith(longNumber + "."))
                .toArray(DynamicObject[]::new);
    }
}
