/*
 * Tests consumePersonnelChange end to end on the host's store. Each test builds persons,
 * employees, depemps and current org relations with emp and dep, stores an hpfs_chgrecord with
 * rec, consumes it, and checks the resulting pmd_perffilechange and pmd_perffile rows. hire
 * consumes a category 1010 record so that a depemp has a file first, and pending stores a
 * free-standing change so that its cancelling can be seen. setUp clears the store and ties org to
 * perf through a pbs_strategy row. A static extension hook records every ChgInfoBo that reaches
 * afterConsumePersonnelChange.
 */
package kd.opmc.pmd;

import static kd.opmc.pmd.Host.day;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.application.service.PerffileChangeApplicationService;
import kd.opmc.pmd.business.domain.perffile.entity.ChgInfoBo;
import kd.opmc.pmd.business.ext.IPerffileChangeService;

/** Job 13: consuming personnel change records into performance file changes and files. */
class ConsumePersonnelChangeTest {

    /**
     * Static so that the one-time registration below can reach it; since the list outlives each
     * test, setUp must clear it.
     */
    private static final List<ChgInfoBo> HOOKED = new CopyOnWriteArrayList<>();

    static {
        // Registered once, when the class loads, under the extension point's key. The cast turns
        // HOOKED::add into the interface's single method, so each change that reaches the hook is
        // appended.
        HRPlugInProxyFactory.register("kd.opmc.pmd.business.ext.impl.PerffileChangeServiceImpl#afterConsumePersonnelChange",
                (IPerffileChangeService) HOOKED::add);
    }

    private long org;
    private long perf;

    @BeforeEach
    void setUp() {
        Host.reset(1L);
        HOOKED.clear();
        // The strategy ties org to perf, and the tests expect perf as pmdorg on files and as org
        // on changes for depemps in org.
        org = Host.row("haos_adminorg", "name", "Sales");
        perf = Host.row("hbss_perforg", "number", "PBU");
        Host.row("pbs_strategy", "adminorg", org, "perforg", perf);
    }

    /** A person, an employee ending on end, and a depemp of the admin org; {person, employee, depemp, rel}. */
    private long[] emp(String name, long adminOrg, Date start, Date end) {
        long person = Host.row("hrpi_person", "name", name, "number", "P-" + name);
        long employee = Host.row("hrpi_employee", "person", person, "startdate", start, "enddate", end);
        return dep(person, employee, adminOrg, start, end);
    }

    /** Another depemp of that employee with its current org relation. */
    private long[] dep(long person, long employee, long adminOrg, Date start, Date end) {
        // The depemp and its relation share end. The relation also carries the fixed company 77
        // and job 88, and the leave tests expect company 77 to be copied onto the change.
        long depemp = Host.row("hrpi_depemp", "person", person, "employee", employee, "adminorg", adminOrg,
                "enddate", end);
        long rel = Host.row("hrpi_empposorgrel", "depemp", depemp, "person", person, "employee", employee,
                "adminorg", adminOrg, "company", 77L, "job", 88L, "startdate", start, "enddate", end,
                "iscurrentversion", "1");
        return new long[]{person, employee, depemp, rel};
    }

    /** A stored change record: one entry per depemp and its mode (person and employee in each). */
    private static long rec(long category, long[] e, Object... depempsAndModes) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("chgcategory", category);
        record.set("effecttime", day(0));
        for (int i = 0; i < depempsAndModes.length; i += 2) {
            DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
            entry.set("person", e[0]);
            entry.set("personchgmode", "0");
            entry.set("employee", e[1]);
            entry.set("employeechgmode", "0");
            entry.set("depemp", depempsAndModes[i]);
            entry.set("depempchgmode", depempsAndModes[i + 1]);
        }
        return (Long) helper.saveOne(record);
    }

    private static void consume(long recordId) {
        // The tests expect "Move" to reappear in the change name "Move任务" and 7 as the action id
        // seen by the hook.
        PerffileChangeApplicationService.getInstance().consumePersonnelChange("Move", 7L, recordId);
    }

    /** Consumes a hire of that depemp, giving it a file. */
    private static long hire(long[] e) {
        long r = rec(1010L, e, e[2], "0");
        consume(r);
        return r;
    }

    /**
     * Keeps only changes whose chgrecord is that record id, so the change stored by pending()
     * never appears here.
     */
    private static DynamicObject[] changes(long recordId) {
        return Arrays.stream(Host.all("pmd_perffilechange")).filter(c -> c.getLong("chgrecord") == recordId)
                .toArray(DynamicObject[]::new);
    }

    private static DynamicObject[] files(String current) {
        return Arrays.stream(Host.all("pmd_perffile")).filter(f -> current.equals(f.getString("iscurrentversion")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Returns null when the depemp has no current file, which lets tests assert that none was
     * made.
     */
    private static DynamicObject fileOf(long depemp) {
        return Arrays.stream(files("1")).filter(f -> f.getLong("depemp") == depemp).findFirst().orElse(null);
    }

    /**
     * Stored directly with processstatus "1" and no chgrecord, so later checks can see whether a
     * consume sets it to "3".
     */
    private static long pending(long[] e) {
        return Host.row("pmd_perffilechange", "employee", e[1], "depempa", e[2], "processstatus", "1", "chgmode", "0");
    }

    @Test
    void hireCreatesCurrentFileAndEffectiveChange() {
        long[] e = emp("Ann", org, day(-10), null);
        long r = hire(e);

        DynamicObject[] all = Host.all("pmd_perffile");
        assertEquals(1, all.length);
        DynamicObject file = all[0];
        assertEquals("1", file.getString("iscurrentversion"));
        // The first version's boid is its own id; a later version keeps pointing at it, as the
        // transfer test checks.
        assertEquals(file.getLong("id"), file.getLong("boid"));
        assertEquals("1", file.getString("archivesstatus"));
        assertEquals("B", file.getString("billstatus"));
        assertTrue(file.getString("number").startsWith("pmd_perffile-"));
        assertEquals("Ann", file.getString("name"));
        assertEquals("P-Ann", file.getString("billno"));
        assertEquals(e[2], file.getLong("depemp"));
        assertEquals(e[3], file.getLong("empposrel"));
        assertEquals(perf, file.getLong("pmdorg"));
        assertEquals(day(-10), file.getDate("bsed"));
        DynamicObject[] chg = changes(r);
        assertEquals(1, chg.length);
        assertEquals("2", chg[0].getString("processstatus"));
        assertEquals("0", chg[0].getString("chgmode"));
        assertEquals(e[2], chg[0].getLong("depempa"));
        assertEquals("Move任务", chg[0].getString("name"));
    }

    @Test
    void internPartTimeAssignmentAndRegularGivePendingAdds() {
        // Each category gets its own never-hired employee. Each record yields one change with
        // processstatus "1", and no file is made for any of them.
        for (long category : new long[]{1030L, 1070L, 1130L, 1090L}) {
            long[] e = emp("E" + category, org, day(-1), null);
            long r = rec(category, e, e[2], "0");
            consume(r);
            DynamicObject[] chg = changes(r);
            assertEquals(1, chg.length, "category " + category);
            assertEquals("1", chg[0].getString("processstatus"));
            assertEquals("0", chg[0].getString("chgmode"));
            assertEquals(e[2], chg[0].getLong("depempa"));
            assertEquals(perf, chg[0].getLong("org"));
            assertEquals("E" + category, chg[0].getString("pname"));
        }
        assertEquals(0, Host.all("pmd_perffile").length);

        // For an employee already hired, category 1090 yields no change, and the single file
        // stays.
        long[] e = emp("Reg", org, day(-1), null);
        hire(e);
        long r = rec(1090L, e, e[2], "0");
        consume(r);
        assertEquals(0, changes(r).length);
        assertEquals(1, Host.all("pmd_perffile").length);
    }

    @Test
    void quitCancelsPendingChangesAndAddsLeaveChangePerFile() {
        long[] e = emp("Quin", org, day(-30), day(2));
        // This is a second depemp of the same employee, starting day(5), after its end day(2). It
        // is hired too, so the person has two files.
        long[] later = dep(e[0], e[1], org, day(5), day(2));
        hire(e);
        hire(later);
        long pendingId = pending(e);

        // The record names only e[2], yet a leave change is expected for each of the person's two
        // files.
        long r = rec(1020L, e, e[2], "2");
        consume(r);

        assertEquals("3", Host.load("pmd_perffilechange", pendingId).getString("processstatus"));
        DynamicObject[] chg = changes(r);
        assertEquals(2, chg.length);
        // Summing depempb makes the check independent of the order in which the two changes are
        // stored.
        assertEquals(e[2] + later[2], chg[0].getLong("depempb") + chg[1].getLong("depempb"));
        // For e's file, the end day(2) is after the start day(-30), so bsled is day(2). For
        // later's file, day(2) is not after day(5), so bsled is day(5) plus 86,400,000 ms.
        for (DynamicObject c : chg) {
            assertEquals("1", c.getString("processstatus"));
            assertEquals("2", c.getString("chgmode"));
            assertEquals("2", c.getString("advise"));
            // end date after the file's start: the end date; otherwise the file's start + 1 day
            assertEquals(c.getLong("depempb") == e[2] ? day(2) : new Date(day(5).getTime() + 86_400_000L),
                    c.getDate("bsled"));
        }
        // Leave changes with processstatus "1" end no file yet: both files stay current, and no
        // old version exists.
        assertEquals(2, files("1").length);
        assertEquals(0, files("0").length);
    }

    @Test
    void transferEndsOldFileAndCreatesNewOne() {
        long[] e = emp("Tom", org, day(-30), day(-1));
        // The new depemp starts day(0), the day after the old one ends at day(-1), in the same
        // org.
        long[] to = dep(e[0], e[1], org, day(0), null);
        hire(e);
        long oldFile = fileOf(e[2]).getLong("id");
        long pendingId = pending(e);

        // The old depemp is in mode "1" and the new one in mode "0"; the pending change from
        // before is expected to become processstatus "3".
        long r = rec(1050L, e, e[2], "1", to[2], "0");
        consume(r);

        assertEquals("3", Host.load("pmd_perffilechange", pendingId).getString("processstatus"));
        // The old row is kept as version "0". A new current version of the same depemp carries the
        // old file's id as boid, archivesstatus "2" and bsed day(-1).
        assertEquals("0", Host.load("pmd_perffile", oldFile).getString("iscurrentversion"));
        DynamicObject ended = fileOf(e[2]);
        assertEquals(oldFile, ended.getLong("boid"));
        assertEquals("2", ended.getString("archivesstatus"));
        assertEquals(day(-1), ended.getDate("bsed"));
        DynamicObject created = fileOf(to[2]);
        assertEquals("1", created.getString("archivesstatus"));
        assertEquals("Tom", created.getString("name"));
        assertEquals(to[3], created.getLong("empposrel"));
        DynamicObject[] chg = changes(r);
        assertEquals(2, chg.length);
        // Both changes are expected with processstatus "2": the add (mode "0") is stored before
        // the leave (mode "2"), and each has its own number.
        assertEquals("22", chg[0].getString("processstatus") + chg[1].getString("processstatus"));
        assertEquals("02", chg[0].getString("chgmode") + chg[1].getString("chgmode"));
        assertEquals(to[2], chg[0].getLong("depempa"));
        assertEquals(e[2], chg[1].getLong("depempb"));
        assertNotEquals(chg[0].getString("number"), chg[1].getString("number"));
    }

    @Test
    void transferWithoutNewPerformanceOrgOnlyEndsOldFile() {
        // This admin org has no pbs_strategy row, so the new depemp has no performance org.
        long bare = Host.row("haos_adminorg", "name", "No strategy");
        long[] e = emp("Una", org, day(-30), day(-1));
        long[] to = dep(e[0], e[1], bare, day(0), null);
        hire(e);

        long r = rec(1050L, e, e[2], "1", to[2], "0");
        consume(r);

        DynamicObject[] chg = changes(r);
        assertEquals(1, chg.length);
        assertEquals("2", chg[0].getString("processstatus"));
        assertEquals("2", chg[0].getString("chgmode"));
        assertEquals(e[2], chg[0].getLong("depempb"));
        assertEquals("2", fileOf(e[2]).getString("archivesstatus"));
        assertNull(fileOf(to[2]));

        // Nil was never hired, so there is neither a file to end nor a performance org to join,
        // and the consume throws.
        long[] none = emp("Nil", org, day(-30), day(-1));
        long[] away = dep(none[0], none[1], bare, day(0), null);
        long nr = rec(1050L, none, none[2], "1", away[2], "0");
        assertEquals("no performance BU or perffile to leave.",
                assertThrows(RuntimeException.class, () -> consume(nr)).getMessage());
    }

    @Test
    void crossTransferAddsPendingAddAndLeave() {
        long[] e = emp("Cid", org, day(-30), day(-1));
        long[] to = dep(e[0], e[1], org, day(0), null);
        hire(e);

        // Same shape as the transfer test, but category 1060 leaves both changes at processstatus
        // "1" and the old file untouched.
        long r = rec(1060L, e, e[2], "1", to[2], "0");
        consume(r);

        DynamicObject[] chg = changes(r);
        assertEquals(2, chg.length);
        assertEquals("11", chg[0].getString("processstatus") + chg[1].getString("processstatus"));
        assertEquals("02", chg[0].getString("chgmode") + chg[1].getString("chgmode"));
        assertEquals(to[2], chg[0].getLong("depempa"));
        assertEquals(e[2], chg[1].getLong("depempb"));
        assertEquals(e[3], chg[1].getLong("empposrelb"));
        assertEquals(day(-1), chg[1].getDate("bsled"));
        assertEquals(1, files("1").length);
        assertEquals("1", fileOf(e[2]).getString("archivesstatus"));
    }

    @Test
    void endOfPartTimeOrAssignmentAddsLeaveChange() {
        // Each depemp ends day(3) and is hired first. Mode "2" on it yields one leave change with
        // bsled day(3) and the relation's company 77.
        for (long category : new long[]{1100L, 1140L}) {
            long[] e = emp("P" + category, org, day(-30), day(3));
            hire(e);
            long r = rec(category, e, e[2], "2");
            consume(r);
            DynamicObject[] chg = changes(r);
            assertEquals(1, chg.length, "category " + category);
            assertEquals("1", chg[0].getString("processstatus"));
            assertEquals("2", chg[0].getString("chgmode"));
            assertEquals(e[2], chg[0].getLong("depempb"));
            assertEquals(e[3], chg[0].getLong("empposrelb"));
            assertEquals(day(3), chg[0].getDate("bsled"));
            assertEquals(77L, chg[0].getLong("company"));
        }
    }

    @Test
    void personInfoChangeVersionsEveryFileOfThePerson() {
        long[] e = emp("Old", org, day(-30), null);
        long[] second = dep(e[0], e[1], org, day(-20), null);
        hire(e);
        hire(second);
        // The person is renamed after both files exist, so the new name can reach the files only
        // through the consume.
        HRBaseServiceHelper persons = new HRBaseServiceHelper("hrpi_person");
        DynamicObject person = persons.loadSingle(e[0]);
        person.set("name", "New");
        person.set("number", "P-New");
        persons.saveOne(person);

        // The record names one depemp in mode "1", yet both of the person's files are expected to
        // get new versions.
        long r = rec(1240L, e, e[2], "1");
        consume(r);

        // Two old versions remain, plus two current ones carrying the new name and number.
        assertEquals(2, files("0").length);
        DynamicObject[] current = files("1");
        assertEquals(2, current.length);
        for (DynamicObject file : current) {
            assertEquals("New", file.getString("name"));
            assertEquals("P-New", file.getString("billno"));
        }
        DynamicObject[] chg = changes(r);
        assertEquals(2, chg.length);
        assertEquals(e[2] + second[2], chg[0].getLong("depempa") + chg[1].getLong("depempa"));
        assertEquals("22", chg[0].getString("processstatus") + chg[1].getString("processstatus"));
    }

    @Test
    void errorsLeaveNothingBehind() {
        long[] e = emp("Err", org, day(-1), null);
        long r = hire(e);
        assertEquals("repeat consume.", assertThrows(RuntimeException.class, () -> consume(r)).getMessage());
        long unknown = rec(1999L, e, e[2], "0");
        assertEquals("personnel change type is not support!",
                assertThrows(RuntimeException.class, () -> consume(unknown)).getMessage());
        assertEquals("change info is null.", assertThrows(RuntimeException.class, () -> consume(-1L)).getMessage());
        long bare = Host.row("haos_adminorg", "name", "No strategy");
        // Every depemp here is in an org without a performance org. The first three categories are
        // expected to give the exact message, and the last two only that prefix.
        long[] categories = {1010L, 1030L, 1090L, 1070L, 1130L};
        for (int i = 0; i < categories.length; i++) {
            long category = categories[i];
            long[] n = emp("N" + category, bare, day(-1), null);
            long nr = rec(category, n, n[2], "0");
            String message = assertThrows(RuntimeException.class, () -> consume(nr)).getMessage();
            assertTrue(i < 3 ? message.equals("no performance BU.") : message.startsWith("no performance BU"), message);
        }
        // files that the history model refuses for want of a start: a hire, a transfer ending a file with no end
        long[] undated = emp("Undated", org, null, null);
        assertThrows(RuntimeException.class, () -> hire(undated));
        // e's own depemp has no end date, so the transfer would have to end its file without one.
        long[] to = dep(e[0], e[1], org, day(0), null);
        long tr = rec(1050L, e, e[2], "1", to[2], "0");
        assertThrows(RuntimeException.class, () -> consume(tr));
        // Only the first hire's change and file remain, and the hook ran once, so none of the
        // failing consumes left rows behind or reached the hook.
        assertEquals(1, Host.all("pmd_perffilechange").length);
        assertEquals(1, Host.all("pmd_perffile").length);
        assertEquals(1, HOOKED.size());
    }

    @Test
    void hookReceivesParsedChangeAnd1260DoesNothingElse() {
        long[] e = emp("Hook", org, day(-1), null);
        // Category 1260 in mode "1" is expected to make no change and no file; only the hook runs.
        long r = rec(1260L, e, e[2], "1");
        consume(r);

        assertEquals(0, Host.all("pmd_perffilechange").length);
        assertEquals(0, Host.all("pmd_perffile").length);
        assertEquals(1, HOOKED.size());
        ChgInfoBo bo = HOOKED.get(0);
        assertEquals(1260L, bo.getChgCategoryId());
        assertEquals(r, bo.getRecordId());
        assertEquals(7L, bo.getActionId());
        assertEquals(e[0], bo.getPersonId());
        assertEquals(e[1], bo.getEmployeeId());
        // The depemp in mode "1" arrives as depempb, and the record's effecttime day(0) arrives as
        // the change date.
        assertEquals(e[2], bo.getDepempbId());
        assertEquals(day(0), bo.getChangeDate());
    }
}
