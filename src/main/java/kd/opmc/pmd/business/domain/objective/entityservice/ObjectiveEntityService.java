/*
 * Wraps the pmd_objective entity in one shared HRBaseServiceHelper and offers create, save, load,
 * delete and filtered queries on it. The list queries return an empty array for null or empty
 * input without querying, fall back to selecting only id, and sort by objstatus ascending, then
 * risklevel descending. The duty-org and duty-person lookups pair their filter with the team or
 * personal objective type.
 */
package kd.opmc.pmd.business.domain.objective.entityservice;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.objective.enums.ObjTypeEnum;
import kd.opmc.pmd.business.domain.objective.enums.ObjectiveStatusEnum;
import kd.opmc.pmd.common.constants.ObjectiveConstants;

/**
 * 目标供给方
 */
public class ObjectiveEntityService implements ObjectiveConstants {

	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_objective");

	public static ObjectiveEntityService getInstance() {
		return ServiceFactory.getService(ObjectiveEntityService.class);
	}

	public DynamicObject generateEmpty() {
		return HELPER.generateEmptyDynamicObject();
	}

	public Object saveOne(DynamicObject dynamicObject) {
		return HELPER.saveOne(dynamicObject);
	}

	public Object[] save(DynamicObject[] dynamicObjects) {
		return HELPER.save(dynamicObjects);
	}

	public DynamicObject loadSingle(Long pkId) {
        return HELPER.loadSingle(pkId);
    }

	public DynamicObject[] query(String selectFields, List<QFilter> filters) {
		// With no filters this returns nothing instead of running an unfiltered query over every
		// objective.
		if (ObjectUtils.isEmpty(filters)) {
			return new DynamicObject[0];
		}
		// A blank field list falls back to id, so the returned objects carry only their key.
		if (StringUtils.isEmpty(selectFields)) {
			selectFields = "id";
		}
		return HELPER.query(selectFields, filters.toArray(new QFilter[0]), "objstatus asc, risklevel desc");
	}

	public DynamicObject[] queryByIds(String selectFields, List<Long> ids) {
		if (ObjectUtils.isEmpty(ids)) {
			return new DynamicObject[0];
		}
		if (StringUtils.isEmpty(selectFields)) {
			selectFields = "id";
		}
		return HELPER.query(selectFields, new QFilter[]{
				new QFilter("id", "in", ids)
		}, "objstatus asc, risklevel desc");
	}

	public DynamicObject getObjectiveById(Long id) {
		// Loads only id and objstatus for the objective whose id matches.
		return HELPER.queryOne("id,objstatus", new QFilter[]{new QFilter("id", "in", id)});
	}

	public void delete(Object[] pks) {
        HELPER.delete(pks);
    }

	public DynamicObject queryById(String selectFields, Long id) {
        if (StringUtils.isEmpty(selectFields)) {
        	selectFields = "id";
		}
		return HELPER.queryOne(selectFields, id);
	}

	/**
	 * Returns only team-type objectives for this duty org, and only their ids.
	 */
	public DynamicObject[] queryByDutyOrgId(long currentPotId) {
		QFilter dutyorg = new QFilter("dutyorg", "=", currentPotId);
		QFilter objtype = new QFilter("objtype", "=", ObjTypeEnum.TEAM.getValue());
		return HELPER.query("id", new QFilter[]{dutyorg, objtype});
	}

	/**
	 * Returns personal-type objectives whose duty person is in the list, loading only id.
	 */
	public DynamicObject[] queryByDutyPersonId(List<Long> dutyPersonIds) {
		QFilter dutyperson = new QFilter("dutyperson", "in", dutyPersonIds);
		QFilter objtype = new QFilter("objtype", "=", ObjTypeEnum.PERSONAL.getValue());
		return HELPER.query("id", new QFilter[]{dutyperson, objtype});
	}

	/**
	 * 拟定创建人为当前用户、目标状态为拟定、所属周期为入参的目标
	 * @return 结果
	 */
	public DynamicObject[] queryDraftsByCurrentUser(QFilter cycleFilter) {
		// The creator is compared with the request context's current user, so the result depends
		// on who is calling. cycleFilter is added as given, and the newest drafts by createtime
		// come first.
		QFilter createFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
		QFilter objStatusFilter = new QFilter("objstatus", "=", ObjectiveStatusEnum.DRAFTING.getStatus());
		return HELPER.query("id", new QFilter[]{createFilter, objStatusFilter, cycleFilter}, "createtime desc");
	}
}
