/*
 * Creates performance files for employee-organization relations that do not have one yet. execute
 * queries those relations, drops ids already used by existing files, and hands the remaining ids
 * to ListUtils.excute with batchInitPerffile as the callback. Each batch waits for one of five
 * semaphore permits and then runs on a shared pool. There it reloads the relations, fetches their
 * organization relation records, builds one file per record through initDynamicObject and
 * getDynamicObject, assigns numbers by code rule and saves them as versions. A local cache keyed
 * by admin org id, shared by all workers, keeps resolved performance org ids so repeated orgs skip
 * the strategy lookup.
 */
package kd.opmc.pmd.business.task;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.external.hrcs.IStrategyService;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDepempDomainService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;
import kd.opmc.pmd.common.constants.PerffilePageConstants;

public class PerffileInitTask extends AbstractTask {


    private static final Log LOG = LogFactory.getLog(PerffileInitTask.class);
    private static final PerffileDepempDomainService perffileDepempDomainService = ServiceFactory.getService(PerffileDepempDomainService.class);
    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("PerffileInitTask#&",2,5);
    private static final int MAX_INIT = 1000;
    /**
     * Acquired by the dispatching thread before each batch is submitted and released by the worker
     * in its finally block. This keeps at most five batches queued or running, and dispatch blocks
     * once five are outstanding.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);
    private static final LocalMemoryCache LOCALCACHE;
    static {
        // The cache holds at most 50 entries with a timeout of 600. Its keys are admin org ids as
        // strings and its values are the resolved performance org ids.
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(50);
        localConfig.setTimeout(600);
        LOCALCACHE = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("hr_opmc", "perffileInitTask", localConfig);
    }
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info(MessageFormat.format("=================start init {0}=================",Thread.currentThread().getName()));

        long startTime = System.currentTimeMillis();
        DynamicObject[] dynamicObjects = perffileDepempDomainService.queryDepemp();
        LOG.info(MessageFormat.format("queryDepemp cost:{0} ms",(System.currentTimeMillis() - startTime)));
        startTime = System.currentTimeMillis();
        List<Long> depempIds = PERFFILE_DOMAIN_SERVICE.getExistenceDepempIds();
        LOG.info(MessageFormat.format("getExistenceDepempIds cost:{0} ms",(System.currentTimeMillis() - startTime)));
        startTime = System.currentTimeMillis();
        // Keeps only relation ids without an existing file. If getExistenceDepempIds returns null,
        // the filter rejects every id and nothing is created. The contains check scans the list
        // once for each id.
        List<Long> initIds = Arrays.stream(dynamicObjects).map(dys -> dys.getLong("id")).filter(dyc -> depempIds != null && !depempIds.contains(dyc)).collect(Collectors.toList());
        LOG.info(MessageFormat.format("get initIds cost:{0} ms",(System.currentTimeMillis() - startTime)));
        LOG.info(MessageFormat.format("initIds size:{0}",String.valueOf(initIds.size())));
        startTime = System.currentTimeMillis();
        ListUtils.excute(initIds,MAX_INIT,this::batchInitPerffile);
        LOG.info(MessageFormat.format("excute cost:{0} ms",(System.currentTimeMillis() - startTime)));
        LOG.info(MessageFormat.format("=================end init {0}=================",Thread.currentThread().getName()));
    }

    /**
     * Runs on the dispatching thread once for each id list it receives. The work itself goes to
     * the pool together with the current request context.
     */
    private void batchInitPerffile(List<Long> ids) {

        try {
            LOG.info("==================start batchInitPerffile==================");
            SEMAPHORE.acquire();
            LOG.info("==================acquire semaphore batchInitPerffile==================");
            THREAD_POOL.execute(() -> {
                try {
                    LOG.info(ids.toString());
                    long startTime = System.currentTimeMillis();
                    // The relations are queried again by id inside the worker instead of being
                    // reused from execute.
                    DynamicObject[] dynamicObjects = perffileDepempDomainService.queryDepempByIds(ids);
                    LOG.info(MessageFormat.format("queryDepempByIds cost:{0} ms",(System.currentTimeMillis() - startTime)));
                    startTime = System.currentTimeMillis();
                    List<Long> dycIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    List<DynamicObject> resultList = IDepempService.getInstance().listDataEmpOrgrelDys(dycIds);
                    // The organization relation records are keyed by their depemp id, and when two
                    // records share a depemp id the later one wins. Relations without a record are
                    // skipped in initDynamicObject.
                    Map<Long,DynamicObject> resultMap = resultList.stream().collect(Collectors.toMap(dyc -> dyc.getLong("depemp.id"), dyc -> dyc,(key, keylast) -> keylast));
                    List<DynamicObject> batchDyc = new ArrayList<>();
                    initData(dynamicObjects, resultMap, batchDyc);
                    LOG.info(MessageFormat.format("initDynamicObject cost:{0} ms",(System.currentTimeMillis() - startTime)));
                    if (!ObjectUtils.isEmpty(batchDyc)) {
                        // Numbers are injected under the pmd_perffile code rule before saving. An
                        // empty batch skips this and returns without saving, while the finally
                        // block still releases the permit.
                        CodeRuleServiceHelper.injectNumbers("pmd_perffile", batchDyc);
                    }
                    DynamicObject[] dycs = batchDyc.toArray(new DynamicObject[0]);
                    if (HRObjectUtils.isEmpty(dycs) || dycs.length == 0) {
                        return;
                    }
                    // The files are saved as new versions of pmd_perffile_base that take effect
                    // immediately, within one atomic transaction for the batch.
                    HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
                    hisVersionParamBo.setEffImmediately(Boolean.TRUE);
                    hisVersionParamBo.setAtomicTrans(Boolean.TRUE);
                    hisVersionParamBo.setEntityNumber("pmd_perffile_base");
                    hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
                    hisVersionParamBo.setHisDyns(dycs);
                    startTime = System.currentTimeMillis();
                    HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
                    LOG.info(MessageFormat.format("hisVersionChange cost:{0} ms",(System.currentTimeMillis() - startTime)));
                }catch (Exception exception){
                    LOG.error("==================batchInitPerffile==================",exception);
                }finally {
                    SEMAPHORE.release();
                    LOG.info("==================release semaphore batchInitPerffile==================");
                }
            }, RequestContext.get());
        }catch (InterruptedException interruptedException){
            // When the thread is interrupted while waiting for a permit, the batch is not
            // submitted and the interrupt flag is set again for the caller.
            LOG.error("==================batchInitPerffile InterruptedException==================",interruptedException);
            Thread.currentThread().interrupt();
        }
    }

    private void initData(DynamicObject[] dynamicObjects, Map<Long, DynamicObject> resultMap, List<DynamicObject> batchDyc) {
        for (DynamicObject dyc : dynamicObjects){
            DynamicObject dynamicObject = initDynamicObject(dyc, resultMap);
            if (dynamicObject != null){
                batchDyc.add(dynamicObject);
            }
        }
    }

    /**
     * Returns null when the relation has no organization relation record or no positive
     * performance org id can be found. The cached id is used first, and a missing or non-positive
     * value falls back to IStrategyService. Only positive ids are cached, in getDynamicObject, so
     * an org that resolves to 0 is looked up again for each of its records.
     */
    private DynamicObject initDynamicObject(DynamicObject dyc, Map<Long, DynamicObject> depempMap) {
        long startTime = System.currentTimeMillis();
        DynamicObject depemp = depempMap.get(dyc.getLong("id"));
        if (HRObjectUtils.isEmpty(depemp)) {
            return null;
        }
        Long perfOrgId = null;
        if (LOCALCACHE.get(String.valueOf(depemp.get("adminorg_id"))) != null){
            perfOrgId = (Long) LOCALCACHE.get(String.valueOf(depemp.get("adminorg_id")));
        }
        if (ObjectUtils.isEmpty(perfOrgId) || perfOrgId <= 0L) {
            perfOrgId = IStrategyService.getInstance().getPerfOrgId((Long) depemp.get("adminorg_id"));
        }
        LOG.info(MessageFormat.format("getPerfOrgId cost:{0} ms",(System.currentTimeMillis() - startTime)));
        if (!ObjectUtils.isEmpty(perfOrgId) && perfOrgId > 0L) {
            return getDynamicObject( dyc, depemp,perfOrgId);
        }
        return null;
    }

    /**
     * Builds the file from the relation dyc and its organization relation record depemp. The start
     * dates default to the current time and are replaced by the record's bsed when it is present.
     * The end dates are 2999-12-31 and stay unset if parsing fails.
     */
    private DynamicObject getDynamicObject(DynamicObject dyc, DynamicObject depemp, Long perfOrgId) {
        LOCALCACHE.put(String.valueOf(depemp.get("adminorg_id")), perfOrgId);
        DynamicObject dynamicObject = PERFFILE_DOMAIN_SERVICE.generateEmpty();
        dynamicObject.set("depemp", dyc.getLong("id"));
        dynamicObject.set("bsed",new Date());
        dynamicObject.set("startdate",new Date());
        Date maxDate;
        try {
            maxDate = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            dynamicObject.set("bsled",maxDate);
            dynamicObject.set("enddate",maxDate);
        } catch (ParseException e) {
            LOG.error(e);
        }

        Object bsed = depemp.get("bsed");
        if (!ObjectUtils.isEmpty(bsed)){
            dynamicObject.set("bsed",bsed);
            dynamicObject.set("startdate",bsed);
        }
        // empposrel and the employee entry row both point at the organization relation record,
        // while depemp holds the relation id. pmdorg and org both take the performance org.
        dynamicObject.set("empposrel",depemp.get("id"));
        dynamicObject.set("pmdorg",perfOrgId);
        dynamicObject.set("org",perfOrgId);
        dynamicObject.set("affiliateadminorg",dyc.get("adminorg"));
        dynamicObject.set("person",dyc.get("person"));
        dynamicObject.set("employee",dyc.get("employee"));
        dynamicObject.set("isescrow",Boolean.FALSE);
        dynamicObject.set("archivesstatus","1");
        dynamicObject.set("pmdperson", PerffilePageConstants.DEFAULT_PMDPERSON);
        DynamicObjectCollection policyentryentity = dynamicObject.getDynamicObjectCollection("policyentryentity");
        // One default policy row and one employee row are added to the new file's entries.
        policyentryentity.addNew().set("policy", PerffilePageConstants.DEFAULT_POLICY);
        DynamicObjectCollection empentryentity = dynamicObject.getDynamicObjectCollection("empentryentity");
        empentryentity.addNew().set("empposorgrel",depemp.get("id"));
        return dynamicObject;
    }
}
