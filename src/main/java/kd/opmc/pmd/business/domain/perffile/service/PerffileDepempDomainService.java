/*
 * Thin domain facade over the depemp entity service: both queries pass straight through to one
 * shared static PerffileDepempEntityService instance that ServiceFactory supplies when the class
 * loads.
 */
package kd.opmc.pmd.business.domain.perffile.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileDepempEntityService;

public class PerffileDepempDomainService {

    private static final PerffileDepempEntityService perffileDepempEntityService = ServiceFactory.getService(PerffileDepempEntityService.class);

    public DynamicObject[] queryDepemp() {
        return perffileDepempEntityService.queryDepemp();
    }

    public DynamicObject[] queryDepempByIds(List<Long> ids) {
        return perffileDepempEntityService.queryDepempByIds(ids);
    }
}
