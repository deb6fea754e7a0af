/*
 * Tests the scheduled file init and update tasks, the import of initial file data and the export
 * of initial data. The tasks and the import read and write rows kept by Host, which is reset
 * before each test. Every task run is followed by ThreadPools.awaitAll before anything is
 * asserted. The export and org-number tests instead insert into SQL tables on the "hr" and "sys"
 * routes and delete those rows in finally blocks, so they do not remain for later tests.
 */
package kd.opmc.pmd;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.init.InitInParam;
import kd.opmc.pmd.business.application.service.exportinitdata.ExportInItDataApplicationService;
import kd.opmc.pmd.business.init.PersonFileInitComsumerService;
import kd.opmc.pmd.business.task.PerffileInitTask;
import kd.opmc.pmd.business.task.PerffileUpdateTask;

/** Jobs 18, 20, 21, 22: export of initial data, import of initial files, the two scheduled tasks. */
class TaskImportExportTest {

    private static final String FILE = "pmd_perffile";
    /**
     * Thirty days in milliseconds before class load. A single shared value lets the relation's
     * bsed and the file's expected startdate be compared with equals.
     */
    private static final Date BSED = new Date(System.currentTimeMillis() - 30 * 86_400_000L);

    @BeforeEach
    void reset() {
        // 1 is the user that the org grants in orgNumbersAndOrgFilter are written for, and
        // getOrgFilter then reads those grants.
        Host.reset(1L);
    }

    /**
     * Builds a person, an employee with the given labor relation status id, and a depemp in org.
     * isprimary and businessstatus take "1" or "0", and relation adds a current empposorgrel
     * starting at BSED. Returns the depemp id.
     */
    private static long depemp(long status, long org, String primary, String business, boolean relation) {
        long person = Host.row("hrpi_person", "name", "N", "number", "P");
        long employee = Host.row("hrpi_employee", "person", person, "laborrelstatus", status);
        long depemp = Host.row("hrpi_depemp", "person", person, "employee", employee, "adminorg", org,
                "isprimary", primary, "businessstatus", business);
        if (relation) {
            Host.row("hrpi_empposorgrel", "depemp", depemp, "adminorg", org, "bsed", BSED, "iscurrentversion", "1");
        }
        return depemp;
    }

    private static List<Long> fileDepemps() {
        // Sorted, so the expected list can be written in creation order, which the init test takes
        // to be ascending id order.
        return Arrays.stream(Host.all(FILE)).map(f -> f.getLong("depemp")).sorted().toList();
    }

    @Test
    void initTaskCreatesOneFilePerQualifyingDepempOnce() throws Exception {
        long active = Host.row("hbss_laborrelstatus", "number", "1020_S");
        long other = Host.row("hbss_laborrelstatus", "number", "1030_S");
        long org = Host.row("haos_adminorg", "number", "A");
        long noPerfOrg = Host.row("haos_adminorg", "number", "B");
        long perfOrg = Host.row("hbss_perforg", "number", "PBU");
        // Only org has a strategy linking it to perfOrg, so a depemp in noPerfOrg gets no file.
        Host.row("pbs_strategy", "adminorg", org, "perforg", perfOrg);
        long good = depemp(active, org, "1", "1", true);
        long sameOrg = depemp(Host.row("hbss_laborrelstatus", "number", "1040_S"), org, "1", "1", true);
        long hasFile = depemp(active, org, "1", "1", true);
        // hasFile already has a file, so it appears once in the result and no second file is made
        // for it.
        Host.row(FILE, "depemp", hasFile);
        // The next five depemps each miss one condition (not primary, businessstatus "0", status
        // 1030_S, no strategy for the org, no relation), and none of them gets a file.
        depemp(active, org, "0", "1", true);
        depemp(active, org, "1", "0", true);
        depemp(other, org, "1", "1", true);
        depemp(active, noPerfOrg, "1", "1", true);
        depemp(active, org, "1", "1", false);

        // The second run must add nothing, so the task skips depemps that already have a file.
        for (int run = 0; run < 2; run++) {
            new PerffileInitTask().execute(RequestContext.get(), new HashMap<>());
            ThreadPools.awaitAll();
            assertEquals(List.of(good, sameOrg, hasFile), fileDepemps());
        }
        DynamicObject file = Arrays.stream(Host.all(FILE)).filter(f -> f.getLong("depemp") == good).findFirst().get();
        DynamicObject depemp = Host.load("hrpi_depemp", good);
        // pmdorg comes from the strategy of the depemp's org, affiliateadminorg is that org,
        // person is copied from the depemp, and startdate is the relation's bsed.
        assertEquals(perfOrg, file.getLong("pmdorg"));
        assertEquals(org, file.getLong("affiliateadminorg"));
        assertEquals(depemp.getLong("person"), file.getLong("person"));
        assertEquals(BSED, file.getDate("startdate"));
        assertEquals("1", file.getString("archivesstatus"));
        assertEquals("1", file.getString("iscurrentversion"));
        assertNotNull(file.getString("number"));
        assertEquals(file.getLong("empposrel"),
                file.getDynamicObjectCollection("empentryentity").get(0).getLong("empposorgrel"));
    }

    @Test
    void updateTaskRefillsIncompleteFilesOnly() throws Exception {
        long person = Host.row("hrpi_person", "name", "Ann", "number", "P-1");
        Date start = new Date(System.currentTimeMillis() - 86_400_000L);
        long employee = Host.row("hrpi_employee", "person", person, "startdate", start);
        long depemp = Host.row("hrpi_depemp", "person", person, "employee", employee);
        // Generic rows whose ids fill adminorg, position, job, company and postype in that order;
        // refs[4] is also the old value the files start with.
        long[] refs = new long[5];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = Host.row("ref", "number", "R" + i);
        }
        // This relation is not current and points to refs[4]; the task must use the current one,
        // rel, instead.
        Host.row("hrpi_empposorgrel", "depemp", depemp, "employee", employee, "adminorg", refs[4], "iscurrentversion", "0");
        long rel = Host.row("hrpi_empposorgrel", "depemp", depemp, "employee", employee, "adminorg", refs[0],
                "position", refs[1], "job", refs[2], "company", refs[3], "postype", refs[4], "iscurrentversion", "1");
        // noName lacks name and noJob lacks job, and either gap makes the task refill the file.
        // complete has both fields, and closed has billstatus "E".
        long noName = Host.row(FILE, "person", person, "depemp", depemp, "adminorg", refs[4], "job", refs[4]);
        long noJob = Host.row(FILE, "person", person, "depemp", depemp, "name", "Old", "adminorg", refs[4]);
        long complete = Host.row(FILE, "person", person, "depemp", depemp, "name", "Old", "adminorg", refs[4], "job", refs[4]);
        long closed = Host.row(FILE, "person", person, "depemp", depemp, "billstatus", "E");

        new PerffileUpdateTask().execute(RequestContext.get(), new HashMap<>());
        ThreadPools.awaitAll();
        for (long id : new long[]{noName, noJob}) {
            DynamicObject file = Host.load(FILE, id);
            // name and billno come from the person and the five refs from the current relation;
            // empposrel is rel and employedate is the employee's start date.
            assertEquals("Ann", file.getString("name"));
            assertEquals("P-1", file.getString("billno"));
            String[] names = {"adminorg", "position", "job", "company", "postype"};
            for (int i = 0; i < names.length; i++) {
                assertEquals(refs[i], file.getLong(names[i]), names[i]);
            }
            assertEquals(rel, file.getLong("empposrel"));
            assertEquals(start, file.getDate("employedate"));
        }
        DynamicObject untouched = Host.load(FILE, complete);
        assertEquals("Old", untouched.getString("name"));
        assertEquals(refs[4], untouched.getLong("adminorg"));
        // A file that has both name and job keeps its values, even where they differ from rel or
        // are empty.
        assertNull(untouched.get("position"));
        // closed is skipped even though its name is missing.
        assertNull(Host.load(FILE, closed).get("name"));
    }

    /**
     * Each call makes a new consumer over these rows, so validate and save run on separate
     * instances.
     */
    private static PersonFileInitComsumerService consumer(List<Map<String, Object>> rows) {
        PersonFileInitComsumerService service = new PersonFileInitComsumerService();
        service.setInitInParam(new InitInParam(FILE, rows));
        return service;
    }

    /**
     * srcid keys the result messages and id names the target file row; the remaining arguments are
     * name/value pairs copied in order.
     */
    private static Map<String, Object> row(long srcId, long id, Object... namesAndValues) {
        Map<String, Object> row = new HashMap<>(Map.of("srcid", srcId, "id", id));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    @Test
    void importValidatesAndSavesWithMessagesPerSourceRow() {
        // name is required with no default, archivesstatus is required with default "1", and
        // remark is optional with default "none".
        DynamicObjectType.declare(FILE, new FieldProp("name", true, null), new FieldProp("archivesstatus", true, "1"),
                new FieldProp("remark", false, "none"));
        long seq = Host.row("hbjm_jobseq", "number", "S");
        long otherSeq = Host.row("hbjm_jobseq", "number", "T");
        long family = Host.row("hbjm_jobfamily", "jobseq", seq);
        long a = Host.row(FILE, "name", "Stale", "oldvalue", "x");
        long b = 9_000_000_001L, c = 9_000_000_002L;
        // Row 1 renames the existing a and gives a job family, row 2 targets a with no fields, row
        // 3 creates b without the required name, and row 4 creates c with its own jobseq.
        List<Map<String, Object>> rows = List.of(row(1L, a, "name", "Ann", "jobfamily", family), row(2L, a),
                row(3L, b, "jobfamily", family), row(4L, c, "name", "Cy", "archivesstatus", "2", "jobfamily", family, "jobseq", otherSeq));

        PersonFileInitComsumerService check = consumer(rows);
        // Validation reports rows 1, 2 and 4 as good and writes nothing: a keeps "Stale" and no
        // row is added.
        check.validate();
        assertEquals(Set.of(1L, 2L, 4L), check.getInitOutParam().getSuccessMsgs().keySet());
        assertEquals("Stale", Host.load(FILE, a).getString("name"));
        assertEquals(1, Host.all(FILE).length);

        PersonFileInitComsumerService save = consumer(rows);
        save.save();
        // Success messages map each srcid to the saved file id as a string. Row 3 gets the
        // missing-field message and no file b is created, while the other rows are still saved.
        assertEquals(Map.of(1L, a + "", 2L, a + "", 4L, c + ""), save.getInitOutParam().getSuccessMsgs());
        assertEquals(Map.of(3L, "must input: name"), save.getInitOutParam().getErrorMsgs());
        DynamicObject ann = Host.load(FILE, a);
        assertEquals("Ann", ann.getString("name"));
        assertEquals("1", ann.getString("archivesstatus"));
        // The saved row drops oldvalue, which no import row gave, leaves remark null despite its
        // declared default, and fills archivesstatus with "1".
        assertNull(ann.get("remark"));
        assertNull(ann.get("oldvalue"));
        // jobseq comes from the job family's sequence when the row gives none; row 4 keeps its own
        // otherSeq.
        assertEquals(seq, ann.getLong("jobseq"));
        assertEquals(a, ann.getLong("boid"));
        assertEquals("1", ann.getString("iscurrentversion"));
        assertEquals("2", Host.load(FILE, c).getString("archivesstatus"));
        assertEquals(otherSeq, Host.load(FILE, c).getLong("jobseq"));
        assertNull(Host.load(FILE, b));

        long kept = Host.row(FILE, "name", "Kept");
        // Row 6 fails for lacking a name even though kept already has one. Row 2 above passed for
        // a, which row 1 names in the same batch.
        PersonFileInitComsumerService partly = consumer(List.of(row(6L, kept), row(7L, c, "name", "Cy")));
        partly.save();
        assertEquals(Set.of(6L), partly.getInitOutParam().getErrorMsgs().keySet());
        assertEquals("Kept", Host.load(FILE, kept).getString("name"));
        // When every row fails, save throws KDBizException, and kept is still unchanged.
        assertThrows(KDBizException.class, () -> consumer(List.of(row(8L, kept))).save());
        assertEquals("Kept", Host.load(FILE, kept).getString("name"));
    }

    @Test
    void importOfNothingGivesNoMessageAndAllBadFails() {
        DynamicObjectType.declare(FILE, new FieldProp("name", true, null));
        PersonFileInitComsumerService empty = consumer(List.of());
        empty.save();
        assertTrue(empty.getInitOutParam().getSuccessMsgs().isEmpty());
        assertTrue(empty.getInitOutParam().getErrorMsgs().isEmpty());
        KDBizException failed = assertThrows(KDBizException.class, () -> consumer(List.of(row(5L, 9_000_000_003L))).save());
        // With every row bad, the exception carries that row's error message.
        assertEquals("must input: name", failed.getMessage());
    }

    /**
     * Binds each parameter by its 1-based position, then closes the statement and connection after
     * the single execute.
     */
    private static void sql(String route, String sql, Object... params) throws Exception {
        try (Connection connection = DBRoute.of(route).getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** A current primary relation of a new depemp in the org, with a file record of that init status; its id. */
    private static long relation(long org, String primary, String initStatus, List<Long> ids) throws Exception {
        // Host.row supplies unique ids for the SQL rows, and all four go into ids so that the
        // finally block can delete them.
        long rel = Host.row("rel"), depemp = Host.row("dep"), employee = Host.row("emp"), position = Host.row("pos");
        ids.addAll(List.of(rel, depemp, employee, position));
        sql("hr", "insert into t_hrpi_empposorgrel values (?,?,?,?,'1',?)", rel, org, depemp, employee, primary);
        sql("hr", "insert into t_hrpi_depemp values (?,?,?)", depemp, org, position);
        sql("hr", "insert into t_hrpi_employee values (?,?)", employee, "E" + employee);
        sql("hr", "insert into t_hbpm_position values (?,'PO','Post')", position);
        // initStatus goes into the file record; the test expects relations with "2" to be exported
        // and those with "1" not.
        sql("hr", "insert into t_hrpi_ermanfile values (?,'F',7,?,'1',?,'1')", rel, rel, initStatus);
        return rel;
    }

    private static Set<Long> exported() {
        Set<Long> ids = new HashSet<>();
        for (Row row : ExportInItDataApplicationService.getInstance().queryData()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static int tempTables() throws Exception {
        // Counts tables whose names match TK_PK_%; the export test expects 0 after each export, so
        // no such table is left behind.
        try (Connection connection = DBRoute.of("hr").getConnection(); ResultSet rs = connection.createStatement()
                .executeQuery("select count(*) from information_schema.tables where table_name like 'TK_PK_%'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void exportGivesUnfiledRelationsOfGrantedOrgsByPlaceholdersAndTempTables() throws Exception {
        List<Long> ids = new ArrayList<>();
        // The property is saved here and restored in finally, because the loop below changes it
        // for the whole JVM.
        String threshold = System.getProperty("orm.opt.in.threshold");
        try {
            long orgA = Host.row("haos_adminorg"), orgB = Host.row("haos_adminorg");
            ids.addAll(List.of(orgA, orgB));
            sql("hr", "insert into t_haos_adminorg values (?,'A','Org A'),(?,'B','Org B')", orgA, orgB);
            long good = relation(orgA, "1", "2", ids);
            // relation appends rel, depemp, employee and position to ids, so the depemp is the
            // third id from the end.
            long filed = relation(orgA, "1", "2", ids), filedDepemp = ids.get(ids.size() - 3);
            long notPrimary = relation(orgA, "0", "2", ids), notInit = relation(orgA, "1", "1", ids);
            long other = relation(orgB, "1", "2", ids);
            Host.row("hbp_orggrant", "user", 1L, "allorg", "1");
            Host.row("hbp_orggrant", "user", 2L, "adminorg", orgA);
            assertTrue(exported().containsAll(Set.of(good, filed, other)));
            Host.row(FILE, "depemp", filedDepemp);
            // Runs once with the default threshold and once with "0", covering the placeholder and
            // temp-table paths named by the test.
            for (String limit : new String[]{null, "0"}) {
                if (limit != null) {
                    System.setProperty("orm.opt.in.threshold", limit);
                }
                // User 1 has the all-org grant and sees both orgs; user 2 sees only orgA; user 3
                // has no grant and gets nothing.
                RequestContext.get().setCurrUserId(1L);
                Set<Long> all = exported();
                assertTrue(all.containsAll(Set.of(good, other)));
                // filed now has a file row, notPrimary is not primary, and notInit has init status
                // "1", so none of them is exported.
                assertTrue(Collections.disjoint(all, Set.of(filed, notPrimary, notInit)));
                RequestContext.get().setCurrUserId(2L);
                assertEquals(Set.of(good), exported());
                RequestContext.get().setCurrUserId(3L);
                assertEquals(Set.of(), exported());
                assertEquals(0, tempTables());
            }
        } finally {
            if (threshold == null) {
                System.clearProperty("orm.opt.in.threshold");
            } else {
                System.setProperty("orm.opt.in.threshold", threshold);
            }
            // Every collected id is deleted from every table; an fid that is absent from a table
            // matches no row there.
            for (String table : new String[]{"t_hrpi_empposorgrel", "t_haos_adminorg", "t_hrpi_ermanfile", "t_hrpi_depemp",
                    "t_hrpi_employee", "t_hbpm_position"}) {
                for (long id : ids) {
                    sql("hr", "delete from " + table + " where fid = ?", id);
                }
            }
        }
    }

    @Test
    void orgNumbersAndOrgFilter() throws Exception {
        long o1 = Host.row("org"), o2 = Host.row("org"), o3 = Host.row("org");
        try {
            sql("sys", "insert into t_org_org values (?,'N1'),(?,'N2'),(?,'N3')", o1, o2, o3);
            ExportInItDataApplicationService service = ExportInItDataApplicationService.getInstance();
            // The duplicate id is collapsed, and o3, which was not asked for, is left out.
            assertEquals(Map.of(o1, "N1", o2, "N2"), service.queryOrgNumber(List.of(o1, o2, o1)));
            // An empty list applies no id filter and returns all orgs, o1 to o3 among them.
            assertTrue(service.queryOrgNumber(List.of()).keySet().containsAll(List.of(o1, o2, o3)));
            // With no grant rows for the current user, the filter is an empty string.
            assertEquals("", service.getOrgFilter());
            Host.row("hbp_orggrant", "user", 1L, "adminorg", o1);
            Host.row("hbp_orggrant", "user", 1L, "adminorg", o2);
            // The granted org ids are joined by commas, and they are compared as a set so that
            // their order does not matter.
            assertEquals(Set.of(o1 + "", o2 + ""), Set.of(service.getOrgFilter().split(",")));
        } finally {
            sql("sys", "delete from t_org_org where fid in (?,?,?)", o1, o2, o3);
        }
    }
}
