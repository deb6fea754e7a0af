/*
 * Turns personnel change records into performance-file change records and, for some change kinds,
 * into new or closed performance file versions. consumePersonnelChange rejects a record id that
 * was already consumed, parses the change into a ChgInfoBo, sends it to one handler per change
 * category, and then calls the afterConsumePersonnelChange extension point. The generate* helpers
 * build two kinds of record. Add records (chgmode "0", advise "1") describe the new post on the
 * a-side fields. Leave or expire records (chgmode "2", advise "2") describe the old post on the
 * b-side fields. Most handlers save only pending records; hire, INTRA_TRANS and employee-info
 * changes also write file versions inside a transaction. processPerffileChange applies a pending
 * record, and the cancel and status methods rewrite processstatus.
 */
package kd.opmc.pmd.business.domain.perffile.service;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.external.hpfs.IPersonChgService;
import kd.opmc.pbs.business.external.hrcs.IStrategyService;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.common.utils.OpmcDateUtils;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.entity.ChgInfoBo;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileChangeEntityService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.opmc.pmd.business.domain.perffile.enums.PersonnelChangeTypeEnum;
import kd.opmc.pmd.business.ext.IPerffileChangeService;
import kd.opmc.pmd.common.constants.PerffilePageConstants;

/**
 * The class has no instance fields, only static service handles, so the instance returned by
 * getInstance carries no per-call state.
 */
public class PerffileChangeDomainService {

    private static final Log LOG = LogFactory.getLog(PerffileChangeDomainService.class);

    /**
     * Each entity and lookup service is fetched once at class load through its own getInstance and
     * shared by every method below.
     */
    private static final PerffileChangeEntityService PERFFILE_CHANGE_ENTITY_SERVICE = PerffileChangeEntityService
        .getInstance();
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    private static final IPersonChgService PERSON_CHG_SERVICE = IPersonChgService.getInstance();
    private static final IDepempService DEPEMP_SERVICE = IDepempService.getInstance();
    private static final IStrategyService STRATEGY_SERVICE = IStrategyService.getInstance();
    private static final IEmployeeService EMPLOYEE_SERVICE = IEmployeeService.getInstance();
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    /**
     * Default implementation wrapped by the plugin proxy in consumePersonnelChange, so extensions
     * can run after a change is consumed.
     */
    private static final IPerffileChangeService PERFFILE_CHANGE_SERVICE = IPerffileChangeService.getInstance();
    /**
     * Written to the datasource field of every file built by generatePerffile.
     */
    private static final String DEFAULT_DATA_SOURCE = "30";

    /**
     * Instances come from ServiceFactory rather than the constructor, so callers share whatever
     * instance the factory hands out.
     */
    public static PerffileChangeDomainService getInstance() {
        return ServiceFactory.getService(PerffileChangeDomainService.class);
    }

    /**
     * Consumes one personnel change record. It throws at once when isExistsChgRecordId reports the
     * record id as already used; the handlers store that id in each record's chgrecord field.
     * Exceptions from parsing or from a handler reach the caller and skip the extension call.
     */
    public void consumePersonnelChange(String name, Long actionId, Long recordId) {
        if (PERFFILE_CHANGE_ENTITY_SERVICE.isExistsChgRecordId(recordId)) {
            throw new KDBizException("repeat consume.");
        }
        // parseChgInfo already throws for a category that getChangeType maps to null, so the
        // switch below is reached with a supported type.
        ChgInfoBo chgInfoBo = parseChgInfo(name, actionId, recordId);
        PersonnelChangeTypeEnum changeTypeEnum = PersonnelChangeTypeEnum.getChangeType(chgInfoBo.getChgCategoryId());
        switch (changeTypeEnum) {
            // Hires are parsed a second time with getParseChgInfoNew. It takes person and employee
            // ids only from entries whose own chgmode is "0", instead of from whichever entry
            // comes last.
            case ONBRD_HIRE:
                chgInfoBo = getParseChgInfoNew(name, actionId, recordId);
                handleOnbrdHire(chgInfoBo);
                break;
            case QUIT_HIRE:
                handleQuitHire(chgInfoBo);
                break;
            case ONBRD_PRACTICE:
                handleOnbrdPractice(chgInfoBo);
                break;
            case INTRA_TRANS:
                handleIntraTrans(chgInfoBo);
                break;
            case CROSS_TRANS:
                handleCrossTrans(chgInfoBo);
                break;
            case QUIT_PRACTICE:
                handleQuitPractice(chgInfoBo);
                break;
            case ASSIGN:
                handleAssign(chgInfoBo);
                break;
            case PART_TIME:
                handlePartTime(chgInfoBo);
                break;
            case TERM_PART_TIME:
                handleTermPartTime(chgInfoBo);
                break;
            case BEAREG_HIRE:
                handleBeARegHire(chgInfoBo);
                break;
            case TERM_ASSIGN:
                handleTermAssign(chgInfoBo);
                break;
            case CHANGE_EMP_INFO:
                handleEmpInfoChange(chgInfoBo);
                break;
            // Categories without a handler save nothing but still reach the extension call below.
            default:
                break;
        }
        // The proxy wraps the default IPerffileChangeService, and callAfter invokes
        // afterConsumePersonnelChange through it. The call is reached only when the handler
        // returned without throwing.
        HRPluginProxy<IPerffileChangeService> pluginProxy =
            HRPlugInProxyFactory.create(PERFFILE_CHANGE_SERVICE, IPerffileChangeService.class,
                "kd.opmc.pmd.business.ext.impl.PerffileChangeServiceImpl#afterConsumePersonnelChange", null);
        // A lambda may capture only an effectively final variable, and chgInfoBo may have been
        // reassigned in the hire branch, so a final copy is captured.
        ChgInfoBo finalChgInfoBo = chgInfoBo;
        pluginProxy.callAfter(service -> {
            service.afterConsumePersonnelChange(finalChgInfoBo);
            return null;
        });

    }

    /**
     * Refreshes name and number on every performance file of the person. For each file it builds
     * an effective employee-info record whose pname and pnumber come from the current person data,
     * plus a copy of the file carrying those values. If any file already has both the same number
     * and the same name, the method logs and returns, and nothing is saved for any file.
     */
    private void handleEmpInfoChange(ChgInfoBo chgInfoBo) {
        DynamicObject[] perffiles = PERFFILE_ENTITY_SERVICE.queryPerffileByPersonId(chgInfoBo.getPersonId());
        // A person with no files only logs; no exception is thrown.
        if (perffiles.length == 0) {
            LOG.error("no performance file to change");
            return;
        }
        List<DynamicObject> newPerffiles = Lists.newArrayListWithExpectedSize(perffiles.length);
        List<DynamicObject> perffileChanges = Lists.newArrayListWithExpectedSize(perffiles.length);

        for (DynamicObject perffile : perffiles) {
            DynamicObject perffileChange = generateEmpInfoChange(perffile, chgInfoBo,  PersonnelChangeTypeEnum.CHANGE_EMP_INFO);
            DynamicObject newPerffile = PERFFILE_ENTITY_SERVICE.generateEmptyDynamicObject();
            // The new version starts as a full copy of the current file, so only billno and name
            // differ from it.
            HRDynamicObjectUtils.copy(perffile, newPerffile);

            newPerffile.set("billno", perffileChange.getString("pnumber"));
            newPerffile.set("name", perffileChange.getString("pname"));
            // Compared against the untouched original, since the copy already holds the new
            // values.
            if (perffileChange.getString("pnumber").equals(perffile.getString("billno")) && perffileChange.getString("pname").equals(perffile.getString("name"))) {
                LOG.error("perffile name or number is not change");
                return;
            }
           newPerffiles.add(newPerffile);
           perffileChanges.add(perffileChange);
        }
        // Change records and file versions are committed together; any failure marks rollback,
        // closes the handle and rethrows.
        TXHandle txhandle = TX.required();
        try {
            PERFFILE_CHANGE_ENTITY_SERVICE.save(perffileChanges.toArray(new DynamicObject[0]));
            PERFFILE_ENTITY_SERVICE.saveHis(newPerffiles.toArray(new DynamicObject[0]));
        } catch (Exception exc) {
            LOG.error("handleEmpInfoChange fail:{}", exc.getMessage());
            txhandle.markRollback();
            throw exc;
        } finally {
            txhandle.close();
        }
    }

    /**
     * Creates a pending add record for the post in depempaId unless a performance file already
     * exists for that post, in which case it only logs. No file is written here, because
     * generateAddChange leaves processstatus at "1".
     */
    private void handleBeARegHire(ChgInfoBo chgInfoBo) {
        DynamicObject perffile = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(chgInfoBo.getDepempaId());
        if (perffile != null) {
            LOG.error("The performance file already exists, no need to add it.");
            return;
        }
        DynamicObject perffileChange = generateAddChange(chgInfoBo, PersonnelChangeTypeEnum.BEAREG_HIRE);
        // Null means the post has no relation info, or its admin org maps to no performance org.
        if (perffileChange == null) {
            throw new KDBizException("no performance BU.");
        }
        PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
    }

    /**
     * 兼职离职
     * @param chgInfoBo
     */
    private void handleTermPartTime(ChgInfoBo chgInfoBo) {
        // The file to expire is found by the old post, depempbId. With no file the method logs and
        // returns without error.
        DynamicObject perffile = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(chgInfoBo.getDepempbId());
        if (perffile == null) {
            LOG.error("no performance file to expire");
            return;
        }
        // generateEfficacyChange dereferences the file's empposrel and fills the b-side fields
        // from the file.
        DynamicObject perffileChange = generateEfficacyChange(chgInfoBo, PersonnelChangeTypeEnum.TERM_PART_TIME, perffile);
        perffileChange.set("processstatus", "1");
        // Saved alone as a pending record; the file itself is not changed here.
        PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
    }

    /**
     * 兼职任职
     * @param chgInfoBo
     */
    private void handlePartTime(ChgInfoBo chgInfoBo) {
        // Part-time posts only get a pending add record. Its chgmode is "0", so
        // processPerffileChange builds a new file from it.
        DynamicObject perffileChangeAdd = generateAddChange(chgInfoBo, PersonnelChangeTypeEnum.PART_TIME);
        if (perffileChangeAdd == null) {
            LOG.error("no performance BU or no empposrel info by depempid. depempId:", chgInfoBo.getDepempaId());
            throw new KDBizException("no performance BU or no empposrel info by depempid. depempId: " + chgInfoBo.getDepempaId());
        }
        PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChangeAdd);

    }

    /**
     * 专项任职
     * @param chgInfoBo
     */
    private void handleAssign(ChgInfoBo chgInfoBo) {
        // Same flow as handlePartTime with ASSIGN as the type; a missing performance org aborts
        // the whole consume call by exception.
        DynamicObject perffileChangeAdd = generateAddChange(chgInfoBo, PersonnelChangeTypeEnum.ASSIGN);
        if (perffileChangeAdd == null) {
            LOG.error("no performance BU DepempaId:", chgInfoBo.getDepempaId());
            throw new KDBizException("no performance BU. DepempaId : " + chgInfoBo.getDepempaId());
        }
        PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChangeAdd);
    }

    private void handleTermAssign(ChgInfoBo chgInfoBo) {
        // Mirrors handleTermPartTime: the file of the old post gets a pending TERM_ASSIGN record.
        DynamicObject perffile = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(chgInfoBo.getDepempbId());
        if (perffile == null) {
            LOG.error("no performance file to expire");
            return;
        }
        DynamicObject perffileChange = generateEfficacyChange(chgInfoBo, PersonnelChangeTypeEnum.TERM_ASSIGN, perffile);
        perffileChange.set("processstatus", "1");
        PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
    }

    /**
     * 生效变更
     * @param chgInfoBo
     * @param changeTypeEnum
     * @param beforePerffile
     * @return
     */
    private DynamicObject generateEfficacyChange(ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum, DynamicObject beforePerffile) {
        // Builds a leave-side record from an existing file. The b-side post, org and relation come
        // from the file, bsled is the relation's enddate, and the file's performance org also
        // becomes the record's org.
        DynamicObject perffileChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
        perffileChange.set("chgrecord", chgInfoBo.getRecordId());
        perffileChange.set("changetype", changeTypeEnum.getChangeType());
        perffileChange.set("detailtype", changeTypeEnum.getDetailType());
        perffileChange.set("person", chgInfoBo.getPersonId());
        perffileChange.set("employee", chgInfoBo.getEmployeeId());
        perffileChange.set("depempb", beforePerffile.getLong("depemp.id"));
        perffileChange.set("affiliateorgb", beforePerffile.get("affiliateadminorg"));
        // empposrel must be set on the file, otherwise the getLong below throws
        // NullPointerException.
        DynamicObject empInfo = beforePerffile.getDynamicObject("empposrel");
        perffileChange.set("empposrelb", empInfo.getLong("id"));
        perffileChange.set("perforgb", beforePerffile.get("pmdorg"));
        perffileChange.set("org", beforePerffile.get("pmdorg"));
        perffileChange.set("bsled", empInfo.get("enddate"));
        perffileChange.set("processstatus", "1");
        perffileChange.set("advise", "2");
        // Adds chgmode "2", the post details, the code-rule number and the display name.
        getEfficacyChangeExt(beforePerffile, perffileChange, chgInfoBo);
        return perffileChange;
    }

    /**
     * 扩展生效变更参数
     * @param beforePerffile
     * @param perffileChange
     * @param chgInfoBo
     */
    private void getEfficacyChangeExt(DynamicObject beforePerffile, DynamicObject perffileChange, ChgInfoBo chgInfoBo) {
        // Job details are read from the file's linked relation, not from the record. Calling this
        // after a copy therefore overwrites copied add-side job fields with the old post's values.
        DynamicObject empInfo = beforePerffile.getDynamicObject("empposrel");
        perffileChange.set("chgmode", "2");
        perffileChange.set("action", chgInfoBo.getActionId());
        perffileChange.set("changedate", chgInfoBo.getChangeDate());
        perffileChange.set("company", empInfo.get("company"));
        perffileChange.set("job", empInfo.get("job"));
        perffileChange.set("posenddate", empInfo.get("enddate"));
        perffileChange.set("position", empInfo.get("position"));
        perffileChange.set("postype", empInfo.get("postype"));
        perffileChange.set("adminorg", empInfo.get("adminorg"));
        DynamicObject employee = beforePerffile.getDynamicObject("employee");
        // A file without a linked employee leaves laborrelstatus null instead of failing.
        perffileChange.set("laborrelstatus", employee != null ? employee.get("laborrelstatus") : null);
        perffileChange.set("employeedate", beforePerffile.get("employedate"));
        perffileChange.set("createway", "10");
        // Person name and number come from the file as stored, not from a fresh person lookup.
        perffileChange.set("pname", beforePerffile.get("name"));
        perffileChange.set("pnumber", beforePerffile.get("billno"));
        // The code rule receives the record as filled so far; the name set below and any field a
        // caller sets afterwards are not part of it.
        perffileChange.set("number",
            CodeRuleServiceHelper.getNumber("pmd_perffilechange", perffileChange, null));
        // The display name is the localized "%s任务" pattern filled with the change name passed to
        // consumePersonnelChange.
        perffileChange.set("name",
            ResManager.loadKDString("%s任务", "PerffileChangeDomainService_0", "opmc-pmd-business", chgInfoBo.getName()));
    }

    // 入职
    private void handleOnbrdHire(ChgInfoBo chgInfoBo) {

        // A hire needs a performance org. Without one the consume call fails instead of skipping.
        DynamicObject perffileChange = generateAddChange(chgInfoBo, PersonnelChangeTypeEnum.ONBRD_HIRE);
        if (perffileChange == null) {
            throw new KDBizException("no performance BU.");
        }
        // The file is built from the add record, so it takes org, post, person and dates from the
        // a-side fields.
        DynamicObject perffile = generatePerffile(perffileChange);
        // 任务生效
        perffileChange.set("processstatus", "2");
        // The change record and the new file are saved in one transaction; a failure rolls both
        // back and rethrows.
        TXHandle txhandle = TX.required();
        try {
            PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
            PERFFILE_ENTITY_SERVICE.saveHis(new DynamicObject[]{perffile});
        } catch (Exception exc) {
            LOG.error("handleOnbrdHire fail:{}", exc.getMessage());
            txhandle.markRollback();
            throw exc;
        } finally {
            txhandle.close();
        }
    }

    // 离职
    private void handleQuitHire(ChgInfoBo chgInfoBo) {
        // Pending changes of the employee are cancelled with status "3" before the quit records
        // are written, so the new records are not swept up by that cancel.
        cancelChangeOnQuit(chgInfoBo.getEmployeeId());
        DynamicObject[] perffileLeaves = PERFFILE_ENTITY_SERVICE.queryPerffileByEmpId(chgInfoBo.getEmployeeId());
        if (perffileLeaves.length == 0) {
            LOG.error("no performance file to expire, employee id:{}", chgInfoBo.getEmployeeId());
            return;
        }
        // One quit record is written per file of the employee, each with its own saveOne call; the
        // files themselves are not changed here.
        for (DynamicObject perffileLeave : perffileLeaves) {
            DynamicObject perffileChange = generateQuitChange(chgInfoBo, PersonnelChangeTypeEnum.QUIT_HIRE, perffileLeave);
            perffileChange.set("processstatus", "1");
            PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
        }
    }

    // 实习生入职
    private void handleOnbrdPractice(ChgInfoBo chgInfoBo) {

        // An intern hire only records a pending add; unlike ONBRD_HIRE, no file is created here.
        DynamicObject perffileChange = generateAddChange(chgInfoBo, PersonnelChangeTypeEnum.ONBRD_PRACTICE);
        if (perffileChange == null) {
            throw new KDBizException("no performance BU.");
        }
        PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
    }

    // 实习生离职
    private void handleQuitPractice(ChgInfoBo chgInfoBo) {
        // Same cancel-then-expire order as handleQuitHire, writing QUIT_PRACTICE records.
        cancelChangeOnQuit(chgInfoBo.getEmployeeId());
        DynamicObject[] perffileLeaves = PERFFILE_ENTITY_SERVICE.queryPerffileByEmpId(chgInfoBo.getEmployeeId());
        if (perffileLeaves.length == 0) {
            LOG.error("no performance file to expire, employee id:{}", chgInfoBo.getEmployeeId());
            return;
        }
        for (DynamicObject perffileLeave : perffileLeaves) {
            DynamicObject perffileChange = generateQuitChange(chgInfoBo, PersonnelChangeTypeEnum.QUIT_PRACTICE, perffileLeave);
            getEfficacyChangeExt(perffileLeave, perffileChange, chgInfoBo);
            PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
        }

    }

    // 调职
    private void handleIntraTrans(ChgInfoBo chgInfoBo) {
        // Pending changes for the old post are cancelled first, so only the records built below
        // stay active for it.
        cancelChangeOnTrans(chgInfoBo.getDepempbId());
        // Null when the old post has no performance file; both branches below handle that case.
        DynamicObject perfFileLeave = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(chgInfoBo.getDepempbId());

        //添加新详情和离岗保存详情字段保持一致 仅org和确认来源不同
        List<DynamicObject> transChangeList = new ArrayList<>(2);
        //处理add数据后一起修改档案
        List<DynamicObject> perfFileList = new ArrayList<>(2);
        // Null when the new post's admin org has no performance org; the transfer can still close
        // the old file.
        DynamicObject perfFileAddChange = generateTransAddChange(chgInfoBo, PersonnelChangeTypeEnum.INTRA_TRANS, perfFileLeave);
        if (Objects.nonNull(perfFileAddChange)) {
            //"完成绩效档案数据新增"
            DynamicObject perfFileAdd = generatePerffile(perfFileAddChange);
            // The new file is created now and the add record is marked effective, rather than left
            // pending for processPerffileChange.
            perfFileAddChange.set("processstatus", "2");
            perfFileList.add(perfFileAdd);
            transChangeList.add(perfFileAddChange);
        }

        // When an old file exists, it is closed in the same transaction as the add.
        if (!HRObjectUtils.isEmpty(perfFileLeave)) {
            //旧调职单
            DynamicObject perfFileLeaveChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
            // With a new performance org, the leave record starts as a copy of the add record,
            // carrying both sides. Only org, advise and chgmode are then switched to the leave
            // values, and it takes a number of its own.
            if (Objects.nonNull(perfFileAddChange)) {
                HRDynamicObjectUtils.copy(perfFileAddChange, perfFileLeaveChange);
                perfFileLeaveChange.set("org", perfFileLeave.get("pmdorg"));
                perfFileLeaveChange.set("advise", "2");
                perfFileLeaveChange.set("chgmode", "2");
                perfFileLeaveChange.set("number",
                    CodeRuleServiceHelper.getNumber("pmd_perffilechange", perfFileLeaveChange, null));
            } else {
                //原岗离开也需改为任务生效，跟随任务新增档案一起任务生效
                generateTransLeaveChange(perfFileLeaveChange, chgInfoBo, PersonnelChangeTypeEnum.INTRA_TRANS, perfFileLeave);
            }
            // The leave record becomes effective together with the add, whichever branch built it.
            perfFileLeaveChange.set("processstatus", "2");
            // The old file gets a new version with start and end both set to the leave date bsled
            // and archivesstatus "2".
            DynamicObject perfFileUpdate = PERFFILE_ENTITY_SERVICE.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(perfFileLeave, perfFileUpdate);
            // In the copy branch, bsled came from the old post's enddate through
            // getPerfChangeDynamicObject, since perfFileLeave is non-empty there. In the other
            // branch, generateTransLeaveChange set it from a lookup on the file's own depemp.
            perfFileUpdate.set("bsed", perfFileLeaveChange.get("bsled"));
            perfFileUpdate.set("enddate", perfFileLeaveChange.get("bsled"));
            perfFileUpdate.set("archivesstatus", "2");
            perfFileList.add(perfFileUpdate);
            transChangeList.add(perfFileLeaveChange);
        }

        // Up to two change records and two file versions are saved together. An empty list means
        // neither side applied, and the consume call fails.
        if (transChangeList.size() > 0) {
            TXHandle txhandle = TX.required();
            try {
                // 保存调职详情并修改档案
                PERFFILE_CHANGE_ENTITY_SERVICE.save(transChangeList.toArray(new DynamicObject[0]));
                PERFFILE_ENTITY_SERVICE.saveHis(perfFileList.toArray(new DynamicObject[0]));
            } catch (Exception exc) {
                LOG.error("handleIntraTrans fail:{}", exc.getMessage());
                txhandle.markRollback();
                throw exc;
            } finally {
                txhandle.close();
            }
        } else {
            throw new KDBizException("no performance BU or perffile to leave.");
        }
    }

    // 跨岗位调转
    private void handleCrossTrans(ChgInfoBo chgInfoBo) {
        // Same cancel-and-lookup start as handleIntraTrans, but only change records are saved. No
        // file is created or closed, and every record built here keeps processstatus "1".
        cancelChangeOnTrans(chgInfoBo.getDepempbId());
        DynamicObject perfFileLeave = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(chgInfoBo.getDepempbId());

        List<DynamicObject> transChangeList = new ArrayList<>(2);
        DynamicObject perfFileAddChange = generateTransAddChange(chgInfoBo, PersonnelChangeTypeEnum.CROSS_TRANS, perfFileLeave);
        if (Objects.nonNull(perfFileAddChange)) {
            transChangeList.add(perfFileAddChange);
        }

        if (!HRObjectUtils.isEmpty(perfFileLeave)) {
            DynamicObject perfFileLeaveChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
            // The leave record copies the add record. getEfficacyChangeExt then sets chgmode "2"
            // and replaces the job details, person name and number, code-rule number and display
            // name with values from the old file.
            if (Objects.nonNull(perfFileAddChange)) {
                HRDynamicObjectUtils.copy(perfFileAddChange, perfFileLeaveChange);
                perfFileLeaveChange.set("org", perfFileLeave.get("pmdorg"));
                perfFileLeaveChange.set("advise", "2");
                getEfficacyChangeExt(perfFileLeave, perfFileLeaveChange, chgInfoBo);
            }else{
                generateTransLeaveChange(perfFileLeaveChange, chgInfoBo, PersonnelChangeTypeEnum.CROSS_TRANS, perfFileLeave);
            }

            transChangeList.add(perfFileLeaveChange);
        }
        // Both records go through one save call; when neither was built, the consume fails.
        if (transChangeList.size() > 0) {
            PERFFILE_CHANGE_ENTITY_SERVICE.save(transChangeList.toArray(new DynamicObject[0]));
        } else {
            throw new KDBizException("no performance BU or perffile to leave.");
        }
    }

    /**
     * 生成员工信息变更的绩效调职信息
     *
     * @param beforePerffile 变更前的绩效档案
     * @param chgInfoBo VO
     * @param changeTypeEnum 员工信息变更
     * @return perffileChange
     */
    private DynamicObject generateEmpInfoChange(DynamicObject beforePerffile, ChgInfoBo chgInfoBo,
                                                PersonnelChangeTypeEnum changeTypeEnum) {
        // Unlike the other builders, this one fills the a-side from the existing file and marks
        // the record effective at once with status "2" and chgmode "2".
        DynamicObject perffileChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
        perffileChange.set("chgrecord", chgInfoBo.getRecordId());
        perffileChange.set("changetype", changeTypeEnum.getChangeType());
        perffileChange.set("detailtype", changeTypeEnum.getDetailType());
        perffileChange.set("person", chgInfoBo.getPersonId());
        perffileChange.set("employee", chgInfoBo.getEmployeeId());
        // depemp.id reads the id of the file's linked post. The file must also carry empposrel,
        // which is dereferenced below.
        perffileChange.set("depempa", beforePerffile.getLong("depemp.id"));
        perffileChange.set("affiliateorga", beforePerffile.get("affiliateadminorg"));
        DynamicObject empInfo = beforePerffile.getDynamicObject("empposrel");
        perffileChange.set("empposrela", empInfo.getLong("id"));
        perffileChange.set("perforga", beforePerffile.get("pmdorg"));
        perffileChange.set("org", beforePerffile.get("pmdorg"));
        perffileChange.set("processstatus", "2");
        perffileChange.set("chgmode", "2");
        perffileChange.set("action", chgInfoBo.getActionId());
        perffileChange.set("changedate", chgInfoBo.getChangeDate());
        perffileChange.set("company", empInfo.get("company"));
        perffileChange.set("job", empInfo.get("job"));
        perffileChange.set("posenddate", empInfo.get("enddate"));
        perffileChange.set("position", empInfo.get("position"));
        perffileChange.set("postype", empInfo.get("postype"));
        perffileChange.set("adminorg", empInfo.get("adminorg"));
        DynamicObject employee = beforePerffile.getDynamicObject("employee");
        perffileChange.set("laborrelstatus", employee != null ? employee.get("laborrelstatus") : null);
        perffileChange.set("employeedate", beforePerffile.get("employedate"));
        perffileChange.set("createway", "10");
        // pname and pnumber come from a fresh person lookup, and handleEmpInfoChange compares
        // these values against the file.
        Map<String, Object> personBaseInfo = PERSON_SERVICE.getPersonBaseInfo(chgInfoBo.getPersonId());
        perffileChange.set("pname", personBaseInfo.get("name"));
        perffileChange.set("pnumber", personBaseInfo.get("number"));
        perffileChange.set("number",
            CodeRuleServiceHelper.getNumber("pmd_perffilechange", perffileChange, null));
        perffileChange.set("name",
            ResManager.loadKDString("%s任务", "PerffileChangeDomainService_0", "opmc-pmd-business", chgInfoBo.getName()));
        return perffileChange;

    }

    /**
     * 生成新增类变动的绩效调职信息
     *
     * @param chgInfoBo VO
     * @param changeTypeEnum 变动类型
     * @return perffileChange
     */
    private DynamicObject generateAddChange(ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum) {
        // 根据组织id，获取行政组织 任职经历信息
        Map<String, Object> empposrelInfo = DEPEMP_SERVICE.getEmpOrgrel(chgInfoBo.getDepempaId());
        // An empty relation map means there is no post info for depempaId. Null tells the caller
        // to fail or skip.
        if (empposrelInfo.size() <= 0) {
            LOG.error("no empposrel info, depempaId:{}", chgInfoBo.getDepempaId());
            return null;
        }
        // The cast assumes the map stores the admin org id as a Long.
        Long adminOrgId = (Long)empposrelInfo.get("adminorg_id");
        // 根据行政组织，获取绩效组织信息
        Long perfOrgId = STRATEGY_SERVICE.getPerfOrgId(adminOrgId);
        // A null perfOrgId throws NullPointerException here on unboxing; zero or a negative value
        // means no performance org.
        if (perfOrgId <= 0L) {
            LOG.error("no performance BU, adminOrgId:{}", adminOrgId);
            return null;
        }

        DynamicObject perffileChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
        perffileChange.set("affiliateorga", adminOrgId);
        perffileChange.set("perforga", perfOrgId);
        // The performance org also becomes the record's org, which generatePerffile copies to both
        // pmdorg and org.
        perffileChange.set("org", perfOrgId);

        // Common fields, including the code-rule number, are set before the type and person fields
        // below, so numbering sees only the org fields and the common fields.
        getAddChangeExt(perffileChange, chgInfoBo, empposrelInfo);
        return getChangeDynamicObject(chgInfoBo, changeTypeEnum, empposrelInfo, perffileChange);

    }

    /**
     * Fills the type, person and new-post fields of an add record, plus the defaults a new file
     * inherits: not managed, default person group, default assessment policy, advise "1" and
     * pending status "1".
     */
    private DynamicObject getChangeDynamicObject(ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum,
                                                 Map<String, Object> empposrelInfo, DynamicObject perffileChange) {
        perffileChange.set("empposrela", empposrelInfo.get("boid"));
        perffileChange.set("chgrecord", chgInfoBo.getRecordId());
        perffileChange.set("changetype", changeTypeEnum.getChangeType());
        perffileChange.set("detailtype", changeTypeEnum.getDetailType());
        perffileChange.set("person", chgInfoBo.getPersonId());
        perffileChange.set("employee", chgInfoBo.getEmployeeId());
        perffileChange.set("depempa", chgInfoBo.getDepempaId());
        // The new file's start date is the post relation's startdate, not the change's effect
        // date.
        perffileChange.set("bsed", empposrelInfo.get("startdate"));
        perffileChange.set("processstatus", "1");
        // 绩效档案托管标记
        perffileChange.set("ismanaged", false);
        // 默认为普通员工
        perffileChange.set("empgroup", PerffilePageConstants.DEFAULT_PMDPERSON);
        perffileChange.set("advise", "1");
        // 默认为公司绩效政策
        perffileChange.set("assesspolicy", PerffilePageConstants.DEFAULT_POLICY);
        return perffileChange;
    }


    /**
     * Maps an add record to a new performance file and expects depempa, bsed, org, person and
     * employee to be set. The end date is the OpmcDateUtils default and archivesstatus is "1";
     * nothing is saved here.
     */
    public DynamicObject generatePerffile(DynamicObject perffileChange) {

        DynamicObject perffile = PERFFILE_ENTITY_SERVICE.generateEmptyDynamicObject();
        perffile.set("depemp", perffileChange.get("depempa"));
        perffile.set("bsed", perffileChange.get("bsed"));
        perffile.set("startdate", perffileChange.get("bsed"));
        perffile.set("enddate", OpmcDateUtils.getDefaultBsled());
        perffile.set("pmdorg", perffileChange.get("org"));
        perffile.set("org", perffileChange.get("org"));
        perffile.set("affiliateadminorg", perffileChange.get("affiliateorga"));
        perffile.set("person", perffileChange.get("person"));
        perffile.set("employee", perffileChange.get("employee"));
        perffile.set("isescrow", perffileChange.get("ismanaged"));
        perffile.set("archivesstatus", "1");
        perffile.set("pmdperson", perffileChange.get("empgroup"));
        perffile.set("empposrel", perffileChange.get("empposrela"));
        // One policy entry and one employment entry are added; the employment entry points at the
        // new post's relation and is marked primary.
        DynamicObject policyEntryEntity = perffile.getDynamicObjectCollection("policyentryentity").addNew();
        policyEntryEntity.set("policy", perffileChange.get("assesspolicy"));
        DynamicObject empEntryEntity = perffile.getDynamicObjectCollection("empentryentity").addNew();
        empEntryEntity.set("empposorgrel", perffileChange.get("empposrela"));
        empEntryEntity.set("isprimary", true);

        // The number is drawn after org, person, post and entries are set, but before name and
        // billno.
        String number = CodeRuleServiceHelper.getNumber("pmd_perffile", perffile, null);
        perffile.set("number", number);
        perffile.set("initdatasource", "0");
        perffile.set("datasource", DEFAULT_DATA_SOURCE);
        perffile.set("initstatus", "2");
        perffile.set("billstatus", "B");
        // The file's name and billno take the person's name and number from the change record.
        perffile.set("name", perffileChange.getString("pname"));
        perffile.set("billno", perffileChange.getString("pnumber"));
        perffile.set("position", perffileChange.get("position"));
        perffile.set("empposrel", perffileChange.get("empposrela"));
        perffile.set("employedate", perffileChange.get("employeedate"));
        perffile.set("postype", perffileChange.get("postype"));
        perffile.set("company", perffileChange.get("company"));
        perffile.set("adminorg", perffileChange.get("adminorg"));
        perffile.set("job", perffileChange.get("job"));
        return perffile;
    }

    /**
     * 生成离职的绩效调职信息
     *
     * @param chgInfoBo VO
     * @param changeTypeEnum 离职
     * @param perffileLeave 原岗位相应的绩效档案
     * @return perffileChange
     */
    private DynamicObject generateQuitChange(ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum,
                                             DynamicObject perffileLeave) {
        // Builds a quit record from one file of the employee. The b-side values come from the file
        // and the leave date from the employee record.
        DynamicObject perffileChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
        perffileChange.set("chgrecord", chgInfoBo.getRecordId());
        perffileChange.set("changetype", changeTypeEnum.getChangeType());
        perffileChange.set("detailtype", changeTypeEnum.getDetailType());
        perffileChange.set("person", chgInfoBo.getPersonId());
        perffileChange.set("employee", chgInfoBo.getEmployeeId());
        perffileChange.set("depempb", perffileLeave.getLong("depemp.id"));
        perffileChange.set("affiliateorgb", perffileLeave.get("affiliateadminorg"));
        perffileChange.set("empposrelb", perffileLeave.get("empposrel"));
        perffileChange.set("perforgb", perffileLeave.get("pmdorg"));
        perffileChange.set("org", perffileLeave.get("pmdorg"));
        // 获取离职员工信息结束日期
        Map<String, Object> empInfo = EMPLOYEE_SERVICE.getEmployee(chgInfoBo.getEmployeeId());
        // getEmployee must supply enddate as a Date; a null here, or a null bsed on the file,
        // makes the comparison below throw NullPointerException.
        Date empEndDate = (Date)empInfo.get("enddate");
        // Example: with a file start on day 10 and an employee end on day 20, bsled is day 20.
        // With an end on day 8, bsled is day 11, one day after the start.
        Date perfBsed = perffileLeave.getDate("bsed");
        // 结束日期大于开始日期，离职日期就为员工信息结束日期
        perffileChange.set("bsled",
            perfBsed.before(empEndDate) ? empEndDate : OpmcDateUtils.addDay(perfBsed, 1L));
        perffileChange.set("processstatus", "1");
        perffileChange.set("advise", "2");
        // Also sets chgmode "2", the post details and the number, so callers receive a complete
        // record.
        getEfficacyChangeExt(perffileLeave, perffileChange, chgInfoBo);
        return perffileChange;
    }

    /**
     * 生成调职的绩效调职信息
     *
     * @param chgInfoBo VO
     * @param changeTypeEnum 调职变更生效信息
     * @param perfFileLeave 原岗位相应的绩效档案信息
     * @return perfFileAddChange
     */
    private DynamicObject generateTransAddChange(ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum, DynamicObject perfFileLeave) {
        // 生成新岗独立变更信息
        /** 根据组织id，获取行政组织 任职经历信息 **/
        Map<String, Object> empOrgRel = DEPEMP_SERVICE.getEmpOrgrel(chgInfoBo.getDepempaId());
        /** 根据行政组织获取绩效组织信息 **/
        Long adminOrgId = (Long)empOrgRel.get("adminorg_id");
        Long perfOrgId = STRATEGY_SERVICE.getPerfOrgId(adminOrgId);

        // A null return means the new post has no performance org; the transfer handlers then
        // build only the leave side.
        if (perfOrgId <= 0L) {
            LOG.error("no performance BU, adminOrgId:{}", adminOrgId);
            return null;
        }

        DynamicObject perfFileAddChange = PERFFILE_CHANGE_ENTITY_SERVICE.generateEmpty();
        perfFileAddChange.set("affiliateorga", adminOrgId);
        perfFileAddChange.set("perforga", perfOrgId);
        perfFileAddChange.set("org", perfOrgId);

        // 获取公共字段
        getAddChangeExt(perfFileAddChange, chgInfoBo, empOrgRel);

        // Fills both sides. The a-side comes from the new post, and the b-side comes from the old
        // file or, without one, from the old post itself.
        return getPerfChangeDynamicObject(chgInfoBo, changeTypeEnum, perfFileLeave, empOrgRel, perfFileAddChange);
    }

    private DynamicObject getPerfChangeDynamicObject(ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum,
                                                     DynamicObject perfFileLeave,
                                                     Map<String, Object> empOrgRel,
                                                     DynamicObject perfFileAddChange) {
        perfFileAddChange.set("empposrela", empOrgRel.get("boid"));
        perfFileAddChange.set("chgrecord", chgInfoBo.getRecordId());
        perfFileAddChange.set("changetype", changeTypeEnum.getChangeType());
        perfFileAddChange.set("detailtype", changeTypeEnum.getDetailType());
        perfFileAddChange.set("person", chgInfoBo.getPersonId());
        perfFileAddChange.set("employee", chgInfoBo.getEmployeeId());
        perfFileAddChange.set("depempa", chgInfoBo.getDepempaId());
        perfFileAddChange.set("bsed", empOrgRel.get("startdate"));
        perfFileAddChange.set("processstatus", "1");
        // 绩效档案托管标记
        perfFileAddChange.set("ismanaged", false);
        // 默认为普通员工
        perfFileAddChange.set("empgroup", PerffilePageConstants.DEFAULT_PMDPERSON);
        perfFileAddChange.set("advise", "1");
        // 默认为公司绩效政策
        perfFileAddChange.set("assesspolicy", PerffilePageConstants.DEFAULT_POLICY);

        // 有旧岗绩效档案时，离岗信息取自旧岗档案
        Map<String, Object> depEmpInfo = DEPEMP_SERVICE.getDepemp(chgInfoBo.getDepempbId());
        // The old post is looked up even when the old file exists, because bsled comes from its
        // enddate.
        Long adminOrgBId = (Long)depEmpInfo.get("adminorg_id");
        // Without an old file, the b-side comes from the old post and perforgb is looked up
        // afresh. Neither empposrelb nor bsled is set in that case.
        if (HRObjectUtils.isEmpty(perfFileLeave)) {
            perfFileAddChange.set("depempb", chgInfoBo.getDepempbId());
            perfFileAddChange.set("affiliateorgb", adminOrgBId);
            Long perfOrgBId = STRATEGY_SERVICE.getPerfOrgId(adminOrgBId);
            perfFileAddChange.set("perforgb", perfOrgBId);
        } else {
            perfFileAddChange.set("depempb", chgInfoBo.getDepempbId());
            perfFileAddChange.set("affiliateorgb", perfFileLeave.get("affiliateadminorg"));
            perfFileAddChange.set("empposrelb", perfFileLeave.get("empposrel"));
            perfFileAddChange.set("perforgb", perfFileLeave.get("pmdorg"));
            // 离岗时间取原任职经历的结束日期
            perfFileAddChange.set("bsled", depEmpInfo.get("enddate"));
        }
        return perfFileAddChange;
    }

    /**
     * 抽出新增调职单公共字段添加
     *
     * @param perfFileAddChange 调职单
     * @param chgInfoBo 调职参数
     * @param depEmpInfo 人事相关
     */
    private void getAddChangeExt(DynamicObject perfFileAddChange, ChgInfoBo chgInfoBo, Map<String, Object> depEmpInfo){
        // Sets fields shared by add and transfer records. Post details come from the relation
        // map's _id keys; labour status and start date come from a fresh employee lookup, and
        // person name and number from a fresh person lookup. It also sets chgmode "0", the
        // code-rule number and the display name.
        Map<String, Object> employee = EMPLOYEE_SERVICE.getEmployee(chgInfoBo.getEmployeeId());
        Map<String, Object> personBaseInfo = PERSON_SERVICE.getPersonBaseInfo(chgInfoBo.getPersonId());

        perfFileAddChange.set("chgmode", "0");
        perfFileAddChange.set("adminorg", depEmpInfo.get("adminorg_id"));
        perfFileAddChange.set("action", chgInfoBo.getActionId());
        perfFileAddChange.set("changedate", chgInfoBo.getChangeDate());
        perfFileAddChange.set("company", depEmpInfo.get("company_id"));
        perfFileAddChange.set("job", depEmpInfo.get("job_id"));
        perfFileAddChange.set("posenddate", depEmpInfo.get("enddate"));
        perfFileAddChange.set("position", depEmpInfo.get("position_id"));
        perfFileAddChange.set("postype", depEmpInfo.get("postype_id"));
        perfFileAddChange.set("laborrelstatus", employee.get("laborrelstatus_id"));
        perfFileAddChange.set("employeedate", employee.get("startdate"));
        perfFileAddChange.set("createway", "10");
        perfFileAddChange.set("pname", personBaseInfo.get("name"));
        perfFileAddChange.set("pnumber", personBaseInfo.get("number"));
        perfFileAddChange.set("number", CodeRuleServiceHelper
            .getNumber("pmd_perffilechange", perfFileAddChange, null));
        perfFileAddChange.set("name", ResManager.loadKDString("%s任务", "PerffileChangeDomainService_0",
            "opmc-pmd-business", chgInfoBo.getName()));
   }

    /**
     * 调动跟随离岗生成旧岗绩效档案变更信息
     *
     * @param perfFileLeaveChange 调动跟随离岗绩效档案变更信息
     * @param chgInfoBo 调动信息
     * @param changeTypeEnum 调动默认业务信息
     * @param perfFileLeave 旧岗位绩效档案
     */
    private void generateTransLeaveChange(DynamicObject perfFileLeaveChange, ChgInfoBo chgInfoBo, PersonnelChangeTypeEnum changeTypeEnum, DynamicObject perfFileLeave) {
        // Fills a blank record as the leave side of a transfer when the new post has no
        // performance org. The b-side comes from the old file and the a-side from the new post, so
        // one record describes both posts.
        perfFileLeaveChange.set("chgrecord", chgInfoBo.getRecordId());
        perfFileLeaveChange.set("changetype", changeTypeEnum.getChangeType());
        perfFileLeaveChange.set("detailtype", changeTypeEnum.getDetailType());
        perfFileLeaveChange.set("person", chgInfoBo.getPersonId());
        perfFileLeaveChange.set("employee", chgInfoBo.getEmployeeId());
        perfFileLeaveChange.set("depempb", perfFileLeave.getLong("depemp.id"));
        perfFileLeaveChange.set("affiliateorgb", perfFileLeave.get("affiliateadminorg"));
        perfFileLeaveChange.set("empposrelb", perfFileLeave.get("empposrel"));
        perfFileLeaveChange.set("perforgb", perfFileLeave.get("pmdorg"));
        perfFileLeaveChange.set("org", perfFileLeave.get("pmdorg"));

        // 获取岗位关系结束日期
        Map<String, Object> depempInfo = DEPEMP_SERVICE.getDepemp(perfFileLeave.getLong("depemp.id"));
        // bsled is the end date of the old file's post, looked up by the file's depemp id.
        perfFileLeaveChange.set("bsled", depempInfo.get("enddate"));

        perfFileLeaveChange.set("processstatus", "1");
        perfFileLeaveChange.set("advise", "2");

        Map<String, Object> empOrgRel = DEPEMP_SERVICE.getEmpOrgrel(chgInfoBo.getDepempaId());
        Long adminOrgId = (Long)empOrgRel.get("adminorg_id");
        // This branch runs only when generateTransAddChange returned null, so the perfOrgId found
        // here is zero or negative; it is stored as it is.
        Long perfOrgId = STRATEGY_SERVICE.getPerfOrgId(adminOrgId);

        perfFileLeaveChange.set("affiliateorga", adminOrgId);
        perfFileLeaveChange.set("empposrela", empOrgRel.get("boid"));
        perfFileLeaveChange.set("depempa", chgInfoBo.getDepempaId());
        perfFileLeaveChange.set("perforga", perfOrgId);
        perfFileLeaveChange.set("bsed", empOrgRel.get("startdate"));
        // Adds chgmode "2", the old post's job details and the number last, after both sides are
        // set.
        getEfficacyChangeExt(perfFileLeave, perfFileLeaveChange, chgInfoBo);
    }

    /**
     * Reads the change through PERSON_CHG_SERVICE and maps it into a ChgInfoBo. The payload's data
     * map holds chgCategoryId, effectTime in epoch milliseconds, and a nested data list of maps
     * keyed by entity name.
     */
    private ChgInfoBo parseChgInfo(String name, Long actionId, Long recordId) {
        ChgInfoBo chgInfoBo = new ChgInfoBo();
        chgInfoBo.setRecordId(recordId);
        Map<String, Object> chgInfo = PERSON_CHG_SERVICE.getChgInfoByRecordId(recordId);
        LOG.info("chgInfo :{}", chgInfo);
        Map<String, Object> data = (Map<String, Object>)chgInfo.get("data");
        // A missing data map throws NullPointerException here rather than this business exception.
        if (data.size() == 0) {
            throw new KDBizException("change info is null.");
        }
        Long chgCategoryId = (Long)data.get("chgCategoryId");
        PersonnelChangeTypeEnum changeTypeEnum = PersonnelChangeTypeEnum.getChangeType(chgCategoryId);
        if (changeTypeEnum == null) {
            throw new KDBizException("personnel change type is not support!");
        }
        // The cast unboxes, so a missing effectTime throws NullPointerException.
        Date effectTime = new Date((long)data.get("effectTime"));

        chgInfoBo.setActionId(actionId);
        chgInfoBo.setName(name);
        chgInfoBo.setRecordId(recordId);
        chgInfoBo.setChangeDate(effectTime);
        chgInfoBo.setChgCategoryId(chgCategoryId);
        List<Map<String, Map<String, Object>>> changeIdInfoList =
            (List<Map<String, Map<String, Object>>>)data.get("data");
        // Person and employee ids are overwritten by each entry, so the last entry wins. Every
        // entry must carry hrpi_person and hrpi_employee, or get on the null map throws.
        for (Map<String, Map<String, Object>> changeIdInfo : changeIdInfoList) {
            chgInfoBo.setPersonId((Long)changeIdInfo.get("hrpi_person").get("boid"));
            chgInfoBo.setEmployeeId((Long)changeIdInfo.get("hrpi_employee").get("boid"));
            Map<String, Object> depEmpMap = changeIdInfo.get("hrpi_depemp");
            if (CollectionUtils.isEmpty(depEmpMap)) {
                continue;
            }
            String depEmpChgMode = (String)depEmpMap.get("chgmode");
            // Depemp chgmode "0" marks the new post (a-side), while "1" and "2" both mark the old
            // post (b-side). Any other value sets the a-side only for BEAREG_HIRE and
            // CHANGE_EMP_INFO and is ignored for other kinds.
            if ("0".equals(depEmpChgMode)) {
                chgInfoBo.setDepempaId((Long)depEmpMap.get("boid"));
            } else if ("1".equals(depEmpChgMode)) {
                chgInfoBo.setDepempbId((Long)depEmpMap.get("boid"));
            } else if ("2".equals(depEmpChgMode)) {
                chgInfoBo.setDepempbId((Long)depEmpMap.get("boid"));
            } else if (changeTypeEnum == PersonnelChangeTypeEnum.BEAREG_HIRE
                || changeTypeEnum == PersonnelChangeTypeEnum.CHANGE_EMP_INFO) {
                chgInfoBo.setDepempaId((Long)depEmpMap.get("boid"));
            }
        }
        return chgInfoBo;
    }

    /**
     * Parses like parseChgInfo with two differences. Person and employee ids are taken only from
     * entries whose own chgmode is "0", so entries without such maps leave them unchanged or null.
     * The fallback a-side assignment applies to BEAREG_HIRE only.
     */
    private ChgInfoBo getParseChgInfoNew(String name, Long actionId, Long recordId) {
        ChgInfoBo chgInfoBo = new ChgInfoBo();
        chgInfoBo.setRecordId(recordId);
        Map<String, Object> chgInfo = PERSON_CHG_SERVICE.getChgInfoByRecordId(recordId);
        LOG.info("chgInfo :{}", chgInfo);
        Map<String, Object> data = (Map<String, Object>)chgInfo.get("data");
        if (data.size() == 0) {
            throw new KDBizException("change info is null.");
        }
        Long chgCategoryId = (Long)data.get("chgCategoryId");
        PersonnelChangeTypeEnum changeTypeEnum = PersonnelChangeTypeEnum.getChangeType(chgCategoryId);
        if (changeTypeEnum == null) {
            throw new KDBizException("personnel change type is not support!");
        }
        Date effectTime = new Date((long) data.get("effectTime"));

        chgInfoBo.setActionId(actionId);
        chgInfoBo.setName(name);
        chgInfoBo.setRecordId(recordId);
        chgInfoBo.setChangeDate(effectTime);
        chgInfoBo.setChgCategoryId(chgCategoryId);
        List<Map<String, Map<String, Object>>> changeIdInfoList =
                (List<Map<String, Map<String, Object>>>)data.get("data");
        for (Map<String, Map<String, Object>> changeIdInfo : changeIdInfoList) {
            Map<String, Object> personChgMap = changeIdInfo.get("hrpi_person");
            Map<String, Object> empChgMap = changeIdInfo.get("hrpi_employee");

            // 仅取 chgmode 为 0 的 hrpi_person / hrpi_employee 数据的 boid
            if (!CollectionUtils.isEmpty(personChgMap)) {
                String personChgMode = (String)personChgMap.get("chgmode");
                if ("0".equals(personChgMode)) {
                    chgInfoBo.setPersonId((Long)personChgMap.get("boid"));
                }
            }

            if (!CollectionUtils.isEmpty(empChgMap)) {
                String empChgMode = (String)empChgMap.get("chgmode");
                if ("0".equals(empChgMode)) {
                    chgInfoBo.setEmployeeId((Long)empChgMap.get("boid"));
                }
            }

            Map<String, Object> depEmpMap = changeIdInfo.get("hrpi_depemp");
            if (CollectionUtils.isEmpty(depEmpMap)) {
                continue;
            }
            String depEmpChgMode = (String)depEmpMap.get("chgmode");
            if ("0".equals(depEmpChgMode)) {
                chgInfoBo.setDepempaId((Long)depEmpMap.get("boid"));
            } else if ("1".equals(depEmpChgMode)) {
                chgInfoBo.setDepempbId((Long)depEmpMap.get("boid"));
            } else if ("2".equals(depEmpChgMode)) {
                chgInfoBo.setDepempbId((Long)depEmpMap.get("boid"));
            } else if (changeTypeEnum == PersonnelChangeTypeEnum.BEAREG_HIRE) {
                chgInfoBo.setDepempaId((Long)depEmpMap.get("boid"));
            }
        }
        return chgInfoBo;
    }
    // 取消绩效档案变更
    public Object cancelPerffileChange(Long pkId) {
        // Marks one change record as cancelled with status "3" and returns what saveOne returns.
        // The current status is not checked, so a record that was already applied is also set to
        // "3".
        DynamicObject dynamicObject = PERFFILE_CHANGE_ENTITY_SERVICE.loadSingle(pkId);
        dynamicObject.set("processstatus", "3");
        return PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(dynamicObject);
    }

    /**
     * Plain delegate to the change entity service.
     */
    public DynamicObject loadSingle(Long pkId) {
        return PERFFILE_CHANGE_ENTITY_SERVICE.loadSingle(pkId);
    }

    /**
     * 根据任职经历id查询绩效档案
     *
     * @param depempId 任职经历id
     * @return 绩效档案
     */
    public DynamicObject queryPerffileByDepempId(Long depempId) {
        return PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(depempId);
    }

    /**
     * 根据组织任职经历与绩效组织获取绩效档案是否存在
     *
     * @param empposId 组织任职经历id
     * @param perOrgId 绩效管理组织id
     * @return 绩效档案是否存在
     */
    public boolean isExistPerffileByEmpposIdPerOrgId(Long empposId, Long perOrgId) {
        return PERFFILE_ENTITY_SERVICE.isExistPerffileByEmpposIdPerOrgId(empposId, perOrgId);
    }

    /**
     * 绩效调职生效
     *
     * @param perffileChange 绩效调职
     */
    public void processPerffileChange(DynamicObject perffileChange) {
        // A record with chgmode "0" creates a new file from itself. Any other chgmode expires the
        // file of the old post found by depempb.id.
        if ("0".equals(perffileChange.getString("chgmode"))) {
            DynamicObject perffile = generatePerffile(perffileChange);
            // The change record and the new file are committed together. On failure both roll
            // back, and the error is logged and rethrown.
            TXHandle txhandle = TX.required();
            try {
                PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
                PERFFILE_ENTITY_SERVICE.saveHis(new DynamicObject[]{perffile});
            } catch (Exception exc) {
                LOG.error("performance file create fail. changeId :{}", perffileChange.get("id"));
                txhandle.markRollback();
                throw exc;
            } finally {
                txhandle.close();
            }
        } else {
            DynamicObject perffileLeave =
                PERFFILE_ENTITY_SERVICE.queryPerffileByDepempId(perffileChange.getLong("depempb.id"));
            DynamicObject perffileUpdate = PERFFILE_ENTITY_SERVICE.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(perffileLeave, perffileUpdate);
            // The expired version's bsed and startdate take the leave date, its end date is set to
            // a fixed far-future date, and archivesstatus becomes "2".
            perffileUpdate.set("bsed", perffileChange.get("bsled"));
            perffileUpdate.set("startdate", perffileChange.get("bsled"));
            try {
                perffileUpdate.set("enddate", HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"));
            } catch (ParseException e) {
                // A parse failure is only logged, and the end date then stays as copied from the
                // old file.
                LOG.info("[cert]:parse datetime 2999-12-31 error",e);
            }
            perffileUpdate.set("archivesstatus", "2");
            // Same all-or-nothing save as the create branch: the record and the file version roll
            // back together.
            TXHandle txhandle = TX.required();
            try {
                PERFFILE_CHANGE_ENTITY_SERVICE.saveOne(perffileChange);
                PERFFILE_ENTITY_SERVICE.saveHis(new DynamicObject[]{perffileUpdate});
            } catch (Exception exc) {
                LOG.error("performance file to expire fail. changeId :{}", perffileChange.get("id"));
                txhandle.markRollback();
                throw exc;
            } finally {
                txhandle.close();
            }
        }
    }

    /**
     * Cancels every change record returned for the employee by setting status "3" and saving them
     * in one call; an empty result saves nothing.
     */
    private void cancelChangeOnQuit(Long empId) {
        DynamicObject[] dys = PERFFILE_CHANGE_ENTITY_SERVICE.queryChangeByEmpId(empId);
        if (dys.length > 0) {
            for (DynamicObject dy : dys) {
                dy.set("processstatus", "3");
            }
            PERFFILE_CHANGE_ENTITY_SERVICE.save(dys);
        }
    }

    /**
     * Same as cancelChangeOnQuit but keyed by the old post's depemp id, so only changes of that
     * post are cancelled.
     */
    private void cancelChangeOnTrans(Long depEmpId) {
        DynamicObject[] dys = PERFFILE_CHANGE_ENTITY_SERVICE.queryChangeByDepEmpId(depEmpId);
        if (dys.length > 0) {
            for (DynamicObject dy : dys) {
                dy.set("processstatus", "3");
            }
            PERFFILE_CHANGE_ENTITY_SERVICE.save(dys);
        }
    }

    /**
     * Sets the given status on every record found for the ids and saves them in one call; the
     * status string is not validated here.
     */
    public void updateProcessStatus(List<Long> changeIds, String processstatus) {
        DynamicObject[] changeDyns = PERFFILE_CHANGE_ENTITY_SERVICE.queryChangeByIds(changeIds);
        for (DynamicObject changeDyn : changeDyns) {
            changeDyn.set("processstatus", processstatus);
        }
        PERFFILE_CHANGE_ENTITY_SERVICE.save(changeDyns);
    }

}
