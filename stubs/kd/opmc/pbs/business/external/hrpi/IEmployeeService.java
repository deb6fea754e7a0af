// Stand-in for the HR app's employee service: rows of hrpi_employee.
package kd.opmc.pbs.business.external.hrpi;

import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return id -> IDepempService.toMap(new HRBaseServiceHelper("hrpi_employee").loadSingle(id));
    }

    Map<String, Object> getEmployee(Long employeeId);
}
