package kd.opmc.pmd.business.domain.objective.entityservice;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.ServiceFactory;

/**
 * 目标协同人供给方
 */
public class ObjectiveCoopPersonEntityService {
	
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_objcoopperson");
	
	public static ObjectiveCoopPersonEntityService getInstance() {
        return ServiceFactory.getService(ObjectiveCoopPersonEntityService.class);
    }
	
	/**
	 * Returns the objective ids of the pmd_objcoopperson rows whose coopperson is in memberIds,
	 * each objective id once. Only the object field is loaded.
	 */
	public List<Long> getObjectiveIdByMember(Collection<Long> memberIds) {
		DynamicObject[] objectiveCoopPerson = HELPER.queryOriginalArray("object", new QFilter[]{new QFilter("coopperson", "in", memberIds)});
		return Arrays.stream(objectiveCoopPerson).map(e -> e.getLong("object")).distinct().collect(Collectors.toList());
	}
	
}
