// Stand-in for the HR app's person service: rows of hrpi_person.
package kd.opmc.pbs.business.external.hrpi;

import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IHRPIPersonService {

    static IHRPIPersonService getInstance() {
        return id -> IDepempService.toMap(new HRBaseServiceHelper("hrpi_person").loadSingle(id));
    }

    Map<String, Object> getPersonBaseInfo(Long personId);
}
