/*
 * Holds the business rules for objectives on top of the objective and cooperation-person entity
 * services, which do all loading and saving. confirm and open derive a status from the start date,
 * end date and progress through setObjStatus. When that status is to-be-evaluated, an empty
 * evaluator is filled from the duty person's superior, or, for a team leader, from the leader of
 * the parent post. reject and abandon set a fixed status on every entity before saving.
 * getObjRelationship compares one objective's people and team with a caller-supplied set of pot
 * members. The only shared state is the singleton services held in static fields.
 */
package kd.opmc.pmd.business.domain.objective.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.application.service.PotApplicationService;
import kd.opmc.pmd.business.application.service.PotMemberApplicationService;
import kd.opmc.pmd.business.domain.objective.entityservice.ObjectiveCoopPersonEntityService;
import kd.opmc.pmd.business.domain.objective.entityservice.ObjectiveEntityService;
import kd.opmc.pmd.business.domain.objective.enums.ObjRelationshipEnum;
import kd.opmc.pmd.business.domain.objective.enums.ObjectiveStatusEnum;
import kd.opmc.pmd.business.domain.potmember.service.PotMemberService;

/**
 * 目标数据 领域服务
 * 包含业务规则定义
 */
public class ObjectiveDomainService {

    /**
     * Looked up once, when the class loads; every persistence step in this class goes through
     * these instances.
     */
    private static final ObjectiveEntityService OBJECTIVE_ENTITY_SERVICE = ObjectiveEntityService.getInstance();
    private static final ObjectiveCoopPersonEntityService COOP_PERSON_ENTITY_SERVICE = ObjectiveCoopPersonEntityService.getInstance();
    private static final PotMemberService POT_MEMBER_BASE_SERVICE = PotMemberService.getInstance();
    private static final PotApplicationService POT_APP_SERVICE = PotApplicationService.getInstance();
    private static final PotMemberApplicationService POT_MEMBER_APP_SERVICE = PotMemberApplicationService.getInstance();


    public static ObjectiveDomainService getInstance(){
        return ServiceFactory.getService(ObjectiveDomainService.class);
    }
    public DynamicObject[] query(String selectFields, List<QFilter> filters){
        return OBJECTIVE_ENTITY_SERVICE.query(selectFields, filters);
    }
    public DynamicObject[] queryByIds(String selectFields, List<Long> ids) {
        return OBJECTIVE_ENTITY_SERVICE.queryByIds(selectFields, ids);
    }

    public DynamicObject queryById(String selectFields, Long id){
        return OBJECTIVE_ENTITY_SERVICE.queryById(selectFields, id);
    }

    public Object[] save(DynamicObject[] dynamicObjects){
        return OBJECTIVE_ENTITY_SERVICE.save(dynamicObjects);
    }

    /**
     * Writes the given status with no transition check; if no objective has this id, it returns
     * without saving anything.
     */
    public void updateObjectiveStatus(Long objId, String status){
        final DynamicObject dynamicObject = OBJECTIVE_ENTITY_SERVICE.getObjectiveById(objId);
        if (HRObjectUtils.isEmpty(dynamicObject)){
            return;
        }
        dynamicObject.set("objstatus", status);
        OBJECTIVE_ENTITY_SERVICE.saveOne(dynamicObject);
    }

    /**
     * 加载单张目标数据
     */
    public DynamicObject loadSingle(Long pkId){
        return OBJECTIVE_ENTITY_SERVICE.loadSingle(pkId);
    }

    /**
     * Only entities in CONFIRMATION_IN_PROGRESS have their status recomputed, but the whole array
     * is saved, so the other entities are saved unchanged.
     */
    public void confirm(DynamicObject[] dataEntitys) {
        for (DynamicObject dataEntity : dataEntitys) {
            if (StringUtils.equals(dataEntity.getString("objstatus"), ObjectiveStatusEnum.CONFIRMATION_IN_PROGRESS.getStatus())) {
                this.setObjStatus(dataEntity);
            }
        }
        OBJECTIVE_ENTITY_SERVICE.save(dataEntitys);
    }

    public void accept(Long id) {

        // Finds the pot member linked to the user of the current request and records it as the
        // objective's evaluator.
        final long currUserId = RequestContext.get().getCurrUserId();
        final DynamicObject potMember = POT_MEMBER_BASE_SERVICE.getPotMemberByUser(currUserId);

        // Loads only the evalperson field, which is the one field this method changes before
        // saveOne.
        final DynamicObject dynamicObject = OBJECTIVE_ENTITY_SERVICE.queryById("evalperson", id);
        dynamicObject.set("evalperson", potMember);

        OBJECTIVE_ENTITY_SERVICE.saveOne(dynamicObject);
    }

    /**
     * 确定目标的状态是 待评估, 执行中 or 待执行
     */
    public void setObjStatus(DynamicObject dataEntity){
        // All three dates are cut to the day, so a start date of today at 15:00 equals now and
        // counts as inside the execution range.
        final Date startDate = HRDateTimeUtils.truncateDate(dataEntity.getDate("startdate"));
        final Date endDate = HRDateTimeUtils.truncateDate(dataEntity.getDate("enddate"));
        final Date now = HRDateTimeUtils.truncateDate(new Date());
        final BigDecimal progress = dataEntity.getBigDecimal("progress");

        // The checks run in order: a past end date or progress of 100 gives to-be-evaluated even
        // when today is within the dates.
        if (isToBeEvaluated(endDate, now, progress)){
            dataEntity.set("objstatus", ObjectiveStatusEnum.TO_BE_EVALUATED.getStatus());

            // 在待评估阶段, 在评估人 存在的情况下, 不去处理数据
            defaultSettingEvalPerson(dataEntity);

        }else if (isInExecution(startDate, endDate, now, progress)){
            dataEntity.set("objstatus", ObjectiveStatusEnum.IN_EXECUTION.getStatus());

        }else {

            // Reached when neither predicate holds. Only a start date after today sets
            // TO_BE_EXECUTED. Otherwise the status is left as it was; for example, progress 150
            // within the date range.
            if (now.before(startDate)){
                dataEntity.set("objstatus", ObjectiveStatusEnum.TO_BE_EXECUTED.getStatus());
            }

        }

    }

    /**
     * 默认设置评估人
     */
    private void defaultSettingEvalPerson(DynamicObject dataEntity) {
        // An evaluator that is already set is kept; only an empty one is filled from the duty
        // person.
        DynamicObject evalPerson = dataEntity.getDynamicObject("evalperson");
        if (ObjectUtils.isEmpty(evalPerson)){
            DynamicObject dutyPerson = dataEntity.getDynamicObject("dutyperson");
            if (ObjectUtils.isEmpty(dutyPerson)){
                return;
            }

            // 负责人在岗位下是什么角色
            long teamRoleId = dutyPerson.getLong("teamrole.id");
            // A duty person whose team role is TEAM_LEADER is evaluated by the leader of the
            // parent post. Anyone else is evaluated by the member referenced in their own parent
            // field.
            if (TeamRoleEnum.TEAM_LEADER.getRoleId().longValue() == teamRoleId){
                // 当前人员是 负责人, 且再岗位下其角色是团队领导, 需要获取上级岗位下的负责人
                this.setParentTeamLeaderAsEvalPerson(dataEntity, dutyPerson);

            }else {
                // 默认评估人 = 直接上级
                DynamicObject parent = dutyPerson.getDynamicObject("parent");
                dataEntity.set("evalperson", parent);
            }
        }
    }

    /**
     * 获取上级岗位下的领导
     */
    private void setParentTeamLeaderAsEvalPerson(DynamicObject dataEntity, DynamicObject dutyPerson) {
        // 当前人员是组织负责人, 默认的评估人应当是上级组织的负责人
        final String cPotLongNum = dutyPerson.getDynamicObject("pot").getString("longnumber");
        // The post's longnumber is split on dots. For "A.B.C" the parent number is "B", the
        // second-to-last segment, and that post is looked up by this number alone.
        final String[] numArr = cPotLongNum.split("\\.");
        // A single-segment longnumber marks a top-level post, so the duty person becomes their own
        // evaluator.
        if (numArr.length >= 2){

            // 获取倒数第二个岗位
            String parentNum = numArr[numArr.length - 2];
            DynamicObject pot = POT_APP_SERVICE.queryByNum(parentNum);
            // If no post has the parent number, the evaluator stays empty.
            if (ObjectUtils.isEmpty(pot)) {
                return ;
            }
            long potId = pot.getLong("id");

            DynamicObject teamLeader = POT_MEMBER_APP_SERVICE.queryTeamLeader(potId);
            // Whatever queryTeamLeader returns for the parent post is stored as the evaluator.
            dataEntity.set("evalperson", teamLeader);
        }else {
            // 已经最高层的主管
            dataEntity.set("evalperson", dutyPerson);
        }
    }

    /**
     * 目标状态是执行中的断言
     * 目标执行过程中
     */
    private boolean isInExecution(Date startDate, Date endDate, Date now, BigDecimal progress){
        // The range is inclusive: start <= now <= end. Progress goes through longValue(), which
        // drops the fraction, so 99.9 counts as below 100.
        return (progress.longValue() < 100 &&  ((startDate.before(now) && now.before(endDate)) || startDate.equals(now) || now.equals(endDate)));
    }

    /**
     * 定义待评估状态的断言
     */
    private boolean isToBeEvaluated(Date endDate, Date now, BigDecimal progress) {
        // The end date must be strictly before today. Because longValue() truncates, a progress of
        // 100.4 also counts as 100.
        return (endDate.before(now)) || progress.longValue() == 100;
    }

    /**
     * 驳回目标
     */
    public void reject(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Every entity is set to DRAFTING, whatever its current status.
            dataEntity.set("objstatus", ObjectiveStatusEnum.DRAFTING.getStatus());
        }
        OBJECTIVE_ENTITY_SERVICE.save(dataEntities);
    }

    /**
     * 废弃
     */
    public void abandon(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Every entity is set to OBSOLETE, whatever its current status.
            dataEntity.set("objstatus", ObjectiveStatusEnum.OBSOLETE.getStatus());
        }
        OBJECTIVE_ENTITY_SERVICE.save(dataEntities);
    }

    /**
     * 重新计算目标的状态并保存
     */
    public void open(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Unlike confirm, this recomputes the status of every entity, whatever its current
            // status.
            this.setObjStatus(dataEntity);
        }
        OBJECTIVE_ENTITY_SERVICE.save(dataEntities);
    }

    public List<ObjRelationshipEnum> getObjRelationship(Long objId, DynamicObject[] potMembers) {

        // The ids of the caller's pot members. Each check below adds at most one relationship, in
        // the order DUTY, FROM, EVALUATION, COOPERATION, TEAMMEMBER.
        final List<Long> potMemberIds = Arrays.stream(potMembers).map(potMember -> potMember.getLong("id")).collect(Collectors.toList());

        final DynamicObject dynamicObject = OBJECTIVE_ENTITY_SERVICE.loadSingle(objId);

        final List<ObjRelationshipEnum> relationships = new ArrayList<>();

        if (potMemberIds.contains(dynamicObject.getLong("dutyperson.id"))){
            // 负责人
            relationships.add(ObjRelationshipEnum.DUTY);
        }
        if (potMemberIds.contains(dynamicObject.getLong("fromperson.id"))){
            // 来源人
            relationships.add(ObjRelationshipEnum.FROM);
        }

        if (potMemberIds.contains(dynamicObject.getLong("evalperson.id"))){
            // 评估人
            relationships.add(ObjRelationshipEnum.EVALUATION);
        }

        // 遍历 协作人
        final DynamicObjectCollection coopPersons = dynamicObject.getDynamicObjectCollection("coopperson");

        // Each row of the multi-valued coopperson field holds its member in fbasedataid. One
        // matching row is enough to add COOPERATION.
        final boolean anyMatch = coopPersons.stream().anyMatch(coopPerson ->
            potMemberIds.contains(coopPerson.getDynamicObject("fbasedataid").getLong("id")));
        if (anyMatch){
            relationships.add(ObjRelationshipEnum.COOPERATION);
        }

        // Stays 0 when the objective has neither a duty org nor a duty person. A duty person's pot
        // id replaces the duty org id, because it is assigned second.
        long potId = 0;
        final DynamicObject dutyOrg = dynamicObject.getDynamicObject("dutyorg");
        if (!ObjectUtils.isEmpty(dutyOrg)){
            // 设置org的id
            potId = dutyOrg.getLong("id");
        }
        final DynamicObject dutyPerson = dynamicObject.getDynamicObject("dutyperson");
        if (!ObjectUtils.isEmpty(dutyPerson)){
            // 设置岗位的id
            potId = dutyPerson.getLong("pot.id");
        }
        // TEAMMEMBER is added when any given member's pot id equals the chosen team id; the
        // dutyorg id is compared in the same way as a pot id.
        final List<Long> potIds = Arrays.stream(potMembers).map(potMember -> potMember.getLong("pot.id")).collect(Collectors.toList());
        if (potIds.contains(potId)){
            // 同团队
            relationships.add(ObjRelationshipEnum.TEAMMEMBER);
        }

        return relationships;
    }

    public List<Long> getObjectiveIdByMember(Collection<Long> memberIds) {
        // Delegates the member-to-objective lookup to the cooperation-person entity service.
        return COOP_PERSON_ENTITY_SERVICE.getObjectiveIdByMember(memberIds);
    }

    public void delete(Object[] pks) {
        OBJECTIVE_ENTITY_SERVICE.delete(pks);
    }

    public DynamicObject[] queryDraftsByCurrentUser(QFilter cycleFilter) {
        // Passes the cycle filter to the entity service, which selects the current user's drafts.
        return OBJECTIVE_ENTITY_SERVICE.queryDraftsByCurrentUser(cycleFilter);
    }
}
