/*
 * Fills missing fields on performance files whose billstatus is not "E". execute loads the ids of
 * these files and passes them to ListUtils.excute with batchUpdatePerffile as the callback. Each
 * batch takes one of five semaphore permits and runs on a shared pool. There it reloads its files,
 * completes those that lack a name, admin org or job from the employee-organization relation and
 * employee services, and saves them in chunks of 100.
 */
package kd.opmc.pmd.business.task;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class PerffileUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PerffileUpdateTask.class);
    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("PerffileUpdateTask#&",2,5);
    private static final int MAX_Update = 1000;
    /**
     * Taken before each batch is submitted and given back by the worker's finally block, which
     * keeps at most five batches outstanding. Dispatch waits when all permits are taken.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);
    /**
     * These keys are read from the map returned by getEmpOrgrel, except STARTDATE, which is read
     * from the employee map.
     */
    private static final String POSITION_ID = "position_id";
    private static final String EMPLOYEE_DATE = "employedate";
    private static final String POSTYPE_ID = "postype_id";
    private static final String COMPANY_ID = "company_id";
    private static final String ADMINORG = "adminorg_id";
    private static final String JOB_ID = "job_id";
    private static final String STARTDATE = "startdate";
    private static final String EMPLOYEE_ID = "employee_id";
    private static final IEmployeeService EMPLOYEE_SERVICE = IEmployeeService.getInstance();
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOG.info(MessageFormat.format("=================start Update {0}=================",Thread.currentThread().getName()));

        long startTime = System.currentTimeMillis();
        // Only the ids of this result are used here; each worker queries its own files again with
        // the same fields and filter.
        DynamicObject[] dynamicObjects =  PERFFILE_DOMAIN_SERVICE.query("person.name,person.number,company.id,postype.id,name,billno,adminorg.id," +
                "employedate,position.id,depemp.id,empposrel.id,job.id", new QFilter[]{new QFilter("billstatus","!=", "E")});
        LOG.info(MessageFormat.format("queryDepemp cost:{0} ms",(System.currentTimeMillis() - startTime)));

        startTime = System.currentTimeMillis();
        List<Long> updateIds = Arrays.stream(dynamicObjects).map(data -> data.getLong("id")).collect(Collectors.toList());
        ListUtils.excute(updateIds,MAX_Update,this::batchUpdatePerffile);
        LOG.info(MessageFormat.format("excute cost:{0} ms",(System.currentTimeMillis() - startTime)));
        LOG.info(MessageFormat.format("=================end Update {0}=================",Thread.currentThread().getName()));
    }

    private void batchUpdatePerffile(List<Long> ids) {

        try {
            LOG.info("==================start batchUpdatePerffile==================");
            SEMAPHORE.acquire();
            LOG.info("==================acquire semaphore batchUpdatePerffile==================");
            THREAD_POOL.execute(() -> {
                try {
                    LOG.info(ids.toString());
                    long startTime = System.currentTimeMillis();
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    DynamicObject[] dynamicObjects =  PERFFILE_DOMAIN_SERVICE.query("person.name,person.number,company.id,postype.id,name,billno,adminorg.id," +
                            "employedate,position.id,depemp.id,empposrel.id,job.id", new QFilter[]{new QFilter("billstatus","!=", "E"),
                            new QFilter("id","in",ids)});
                    for (DynamicObject dynamicObject : dynamicObjects){
                        // A file is rewritten only when its name, admin org or job is missing;
                        // complete files are neither changed nor saved.
                        if (StringUtils.isEmpty(dynamicObject.getString("name")) || dynamicObject.getDynamicObject("adminorg") == null
                                ||  dynamicObject.getDynamicObject("job") == null ){
                            Map<String, Object> empOrgrelMap = IDepempService.getInstance().getEmpOrgrel(dynamicObject.getLong("depemp.id"));
                            // These fields come from the organization relation of the file's
                            // depemp. name and billno come from the person's name and number, and
                            // they are left as they are when no person is loaded.
                            dynamicObject.set("adminorg",empOrgrelMap.get(ADMINORG));
                            if (dynamicObject.getDynamicObject("person") != null){
                                dynamicObject.set("name",dynamicObject.getDynamicObject("person").getString("name"));
                                dynamicObject.set("billno",dynamicObject.getDynamicObject("person").getString("number"));
                            }
                            dynamicObject.set("position",empOrgrelMap.get(POSITION_ID));
                            // empposrel and empposorgrel both receive the id of the same
                            // organization relation record.
                            dynamicObject.set("empposrel",empOrgrelMap.get("id"));
                            dynamicObject.set("empposorgrel",empOrgrelMap.get("id"));
                            Map<String, Object> employee = EMPLOYEE_SERVICE.getEmployee((Long)empOrgrelMap.get(EMPLOYEE_ID));
                            dynamicObject.set("employedate",employee.get(STARTDATE));
                            dynamicObject.set("postype",empOrgrelMap.get(POSTYPE_ID));
                            dynamicObject.set("company",empOrgrelMap.get(COMPANY_ID));
                            dynamicObject.set("job",empOrgrelMap.get(JOB_ID));
                            collection.add(dynamicObject);
                        }
                        // Checked after every record, so a chunk is saved as soon as it holds 100
                        // files and a new collection is started. For example, 250 completed files
                        // are saved as 100, then 100, then 50 after the loop.
                        if(collection.size() == 100) {
                            PERFFILE_DOMAIN_SERVICE.save(collection);
                            collection = new DynamicObjectCollection();
                        }
                    }
                    if(collection.size() > 0){
                        PERFFILE_DOMAIN_SERVICE.save(collection);
                    }
                }catch (Exception exception){
                    // An exception stops the remaining files of the batch. Chunks already saved
                    // stay saved, and the unsaved ones are dropped with a log entry.
                    LOG.error("==================batchUpdatePerffile==================",exception);
                }finally {
                    SEMAPHORE.release();
                    LOG.info("==================release semaphore batchUpdatePerffile==================");
                }

            }, RequestContext.get());
        }catch (InterruptedException interruptedException){
            // When the thread is interrupted while waiting for a permit, the batch is skipped and
            // the interrupt flag is restored.
            LOG.error("==================batchUpdatePerffile InterruptedException==================",interruptedException);
            Thread.currentThread().interrupt();
        }

    }
}
