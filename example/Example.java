/*
 * Runs the performance-file flow once on the host's store. It stores a labour-relation status, an
 * admin org tied by a pbs_strategy row to a performance org, and two hires, then runs
 * PerffileInitTask. A third hire reaches the files only through a stored hpfs_chgrecord passed to
 * consumePersonnelChange. At the end every current pmd_perffile row is printed.
 */
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.application.service.PerffileChangeApplicationService;
import kd.opmc.pmd.business.task.PerffileInitTask;

/**
 * Plays the host for one run: stores a few HR rows, runs the scheduled creation of performance
 * files, consumes a hire and prints the performance files it then finds.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RequestContext.get().setCurrUserId(1L);

        long active = row("hbss_laborrelstatus", "number", "1010_S");
        long adminOrg = row("haos_adminorg", "number", "ORG-01", "name", "Sales");
        // The inner row call stores the performance org first, and its id becomes the strategy's
        // perforg. In the tests, consuming changes for depemps of an admin org with no such
        // strategy row fails with "no performance BU".
        row("pbs_strategy", "adminorg", adminOrg, "perforg", row("hbss_perforg", "number", "PBU-01"));
        for (String name : new String[]{"Ann", "Bob"}) {
            hire(name, active, adminOrg);
        }

        new PerffileInitTask().execute(RequestContext.get(), new HashMap<>());
        // Waits for pooled work to finish, so that whatever the task handed to the pools is done
        // before Carl is hired and the files are queried.
        ThreadPools.awaitAll();

        // hired after the task ran: the personnel change creates this one's file
        long[] carl = hire("Carl", active, adminOrg);
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").generateEmptyDynamicObject();
        record.set("chgcategory", 1010L);
        record.set("effecttime", new Date());
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        // The order matches hire's returned array {person, employee, depemp}, so refs[i] pairs
        // with carl[i]; each ref also gets its own chgmode field set to "0".
        String[] refs = {"person", "employee", "depemp"};
        for (int i = 0; i < refs.length; i++) {
            entry.set(refs[i], carl[i]);
            entry.set(refs[i] + "chgmode", "0");
        }
        long recordId = (Long) new HRBaseServiceHelper("hpfs_chgrecord").saveOne(record);
        // Per the tests, the first argument prefixes the name of the created pmd_perffilechange,
        // and the second becomes the action id that the extension hook sees.
        PerffileChangeApplicationService.getInstance().consumePersonnelChange("Carl", 1L, recordId);

        for (DynamicObject file : new HRBaseServiceHelper("pmd_perffile").query("number, name, depemp, archivesstatus",
                new QFilter[]{new QFilter("iscurrentversion", "=", "1")})) {
            System.out.printf("file %s  name %s  depemp %d  archivesstatus %s%n", file.getString("number"),
                    file.getString("name"), file.getLong("depemp"), file.getString("archivesstatus"));
        }
    }

    /** Stores a person, an employee, a primary active depemp and its current org relation. */
    private static long[] hire(String name, long laborRelStatus, long adminOrg) {
        long person = row("hrpi_person", "name", name, "number", "P-" + name);
        long employee = row("hrpi_employee", "person", person, "laborrelstatus", laborRelStatus, "startdate", new Date());
        long depemp = row("hrpi_depemp", "person", person, "employee", employee, "adminorg", adminOrg,
                "isprimary", "1", "businessstatus", "1");
        row("hrpi_empposorgrel", "depemp", depemp, "person", person, "employee", employee, "adminorg", adminOrg,
                "job", row("hbjm_job", "name", "Clerk"), "startdate", new Date(), "bsed", new Date(), "iscurrentversion", "1");
        return new long[]{person, employee, depemp};
    }

    /**
     * namesAndValues alternates field names and values. An odd length throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException; the id
     * comes back from saveOne as an Object and is cast to Long.
     */
    private static long row(String entity, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return (Long) helper.saveOne(row);
    }
}
