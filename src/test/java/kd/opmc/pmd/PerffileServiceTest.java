/*
 * Tests the performance file and file change services against rows kept by Host, which is reset
 * before each test so that every test starts with no rows. Look-ups, abandon and delete work on
 * file rows grouped by boid, and the row with iscurrentversion "1" is the current version. Change
 * processing is checked from the change row to its effect: an add change (chgmode "0") creates the
 * first version, a leave change (chgmode "2") saves a new ended version, and a failing run leaves
 * no row behind.
 */
package kd.opmc.pmd;

import static kd.opmc.pmd.Host.day;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.application.service.PerffileChangeApplicationService;

/** Jobs 10-12 and 14-16: performance file look-ups, abandon, delete and changes taking effect. */
class PerffileServiceTest {

    private static final String FILE = "pmd_perffile";
    private static final String CHG = "pmd_perffilechange";
    private final PerffileApplicationService files = PerffileApplicationService.getInstance();
    private final PerffileChangeApplicationService changes = PerffileChangeApplicationService.getInstance();

    @BeforeEach
    void setUp() {
        // Runs before each test; 7 is the value later expected in the modifier field of abandoned
        // rows.
        Host.reset(7L);
    }

    /** A current, active file of a depemp, with its business id. */
    private static long file(long boid, long depemp, Object... more) {
        // The defaults describe a current, active file with billstatus "C". Extra name/value pairs
        // follow them, which is how callers repeat a key such as iscurrentversion or billstatus to
        // vary one default.
        List<Object> values = new ArrayList<>(Arrays.asList("boid", boid, "depemp", depemp, "name", "Ann",
                "archivesstatus", "1", "iscurrentversion", "1", "billstatus", "C", "bsed", day(-30)));
        values.addAll(Arrays.asList(more));
        return Host.row(FILE, values.toArray());
    }

    private static DynamicObject current(long boid) {
        // Scans every file row and throws NoSuchElementException when the boid has no current
        // version, so the test fails instead of reading null.
        return Arrays.stream(Host.all(FILE)).filter(f -> f.getLong("boid") == boid
                && "1".equals(f.getString("iscurrentversion"))).findFirst().orElseThrow();
    }

    @Test
    void fileLookups() {
        long empposrel = Host.row("hrpi_empposorgrel", "startdate", day(-30));
        long perfOrg = Host.row("hbss_perforg", "number", "PBU");
        long depemp = Host.row("hrpi_depemp", "isprimary", "1");
        // Each of rows 901 to 903 breaks one default, so only 904 is an active current file of
        // depemp, and the look-ups below must skip the others.
        file(901L, depemp, "archivesstatus", "2", "billstatus", "B");
        file(902L, depemp, "billstatus", "D");
        file(903L, depemp, "iscurrentversion", "0");
        long active = file(904L, depemp, "empposrel", empposrel, "pmdorg", perfOrg);
        long other = file(905L, 1L);

        DynamicObject[] byIds = files.getPerffileListByIds("name, depemp.id", List.of(active));
        assertEquals(1, byIds.length);
        assertEquals("Ann", byIds[0].getString("name"));
        assertEquals(depemp, byIds[0].getLong("depemp.id"));
        // A null field list with an empty id list returns all five rows, so an empty id list
        // applies no id filter.
        assertEquals(5, files.getPerffileListByIds(null, List.of()).length);
        DynamicObject[] loaded = files.loadDynamicObjectArray(new Object[]{active, other});
        // The rows come back as 904 and then 905, the order of the ids passed in.
        assertEquals(List.of(904L, 905L), Arrays.stream(loaded).map(f -> f.getLong("boid")).toList());
        assertTrue(files.isExists(new QFilter("boid", "=", 905L)));
        // Both filters in the array must hold: 905 has depemp 1, not depemp, so no row matches.
        assertFalse(files.isExists(new QFilter[]{new QFilter("boid", "=", 905L), new QFilter("depemp", "=", depemp)}));

        assertEquals(active, changes.queryPerffileByDepempId(depemp).getLong("id"));
        assertNull(changes.queryPerffileByDepempId(2L));
        // Needs a file whose empposrel and pmdorg both match; perfOrg + 1 changes only the org and
        // gives false.
        assertTrue(changes.isExistPerffileByEmpposIdPerOrgId(empposrel, perfOrg));
        assertFalse(changes.isExistPerffileByEmpposIdPerOrgId(empposrel, perfOrg + 1));
        long change = Host.row(CHG, "chgmode", "2", "depempb", depemp);
        assertEquals(depemp, changes.loadSingle(change).getLong("depempb"));
        // other is a file id, not a change row, so loadSingle finds nothing.
        assertNull(changes.loadSingle(other));
    }

    @Test
    void abandonMarksEveryRowOfTheBoids() {
        long old = file(911L, 1L, "iscurrentversion", "0");
        // Both rows share boid 911, and the first is an older, non-current version, so abandon
        // must reach versions that are not current.
        long cur = file(911L, 1L);
        long kept = file(912L, 2L);
        Date before = new Date();
        files.abandonPerffile(new ArrayList<>(List.of(911L)));
        for (long id : new long[]{old, cur}) {
            DynamicObject row = Host.load(FILE, id);
            assertEquals("D", row.getString("billstatus"));
            assertEquals(7L, row.getLong("modifier"));
            // modifytime is not earlier than the instant taken before the call, and the unchanged
            // name shows that only status and audit fields are written.
            assertFalse(row.getDate("modifytime").before(before));
            assertEquals("Ann", row.getString("name"));
        }
        assertEquals("C", Host.load(FILE, kept).getString("billstatus"));
        assertNull(Host.load(FILE, kept).get("modifier"));
    }

    @Test
    void deleteRemovesEveryRowOfTheBoids() {
        file(921L, 1L, "iscurrentversion", "0");
        file(921L, 1L);
        long kept = file(922L, 2L);
        files.deleteSalaryfile(new ArrayList<>(List.of(921L)));
        // Only the row of boid 922 is left; both versions of 921 are gone.
        assertEquals(List.of(kept), Arrays.stream(Host.all(FILE)).map(f -> f.getLong("id")).toList());
    }

    private static DynamicObject addChange(long depemp, Date bsed) {
        // Stores an unprocessed add change for the depemp. bsed is set afterwards, on the loaded
        // object only, so it reaches the service through the object that is passed in.
        DynamicObject change = Host.load(CHG, Host.row(CHG, "chgmode", "0", "processstatus", "1", "depempa", depemp,
                "org", 55L, "person", 66L, "pname", "Bob", "pnumber", "P-Bob", "empposrela", 77L, "assesspolicy", 88L));
        change.set("bsed", bsed);
        return change;
    }

    @Test
    void addChangeCreatesTheFile() {
        DynamicObject change = addChange(31L, day(-1));
        change.set("processstatus", "2");
        changes.processPerffileChange(change);
        // The status was set on the object, and this load after processing shows that the service
        // saves the change with it.
        assertEquals("2", Host.load(CHG, change.getLong("id")).getString("processstatus"));
        DynamicObject[] created = Host.all(FILE);
        assertEquals(1, created.length);
        DynamicObject file = created[0];
        // The first version's boid equals its own id. pmdorg comes from the change's org,
        // startdate from its bsed, name from pname and billno from pnumber.
        assertEquals(file.getLong("id"), file.getLong("boid"));
        assertEquals("1", file.getString("iscurrentversion"));
        assertEquals("1", file.getString("archivesstatus"));
        assertEquals(31L, file.getLong("depemp"));
        assertEquals(55L, file.getLong("pmdorg"));
        assertEquals(day(-1), file.getDate("startdate"));
        assertEquals("Bob", file.getString("name"));
        assertEquals("P-Bob", file.getString("billno"));
        assertEquals(file.getLong("id"), changes.queryPerffileByDepempId(31L).getLong("id"));
    }

    @Test
    void leaveChangeSavesAnEndedVersion() {
        // The current file carries enddate day(400); the new version does not keep it.
        long old = file(931L, 32L, "enddate", day(400));
        long change = Host.row(CHG, "chgmode", "2", "processstatus", "1", "depempb", 32L, "bsled", day(10));
        DynamicObject loaded = changes.loadSingle(change);
        loaded.set("processstatus", "2");
        changes.processPerffileChange(loaded);

        assertEquals("2", Host.load(CHG, change).getString("processstatus"));
        // The old row keeps archivesstatus "1" and only loses its current status; the leave is
        // recorded on a new row with a new id.
        assertEquals("0", Host.load(FILE, old).getString("iscurrentversion"));
        assertEquals("1", Host.load(FILE, old).getString("archivesstatus"));
        DynamicObject version = current(931L);
        assertNotEquals(old, version.getLong("id"));
        assertEquals("2", version.getString("archivesstatus"));
        assertEquals(day(10), version.getDate("bsed"));
        assertEquals(day(10), version.getDate("startdate"));
        // The Date is turned into a local date in the system zone before it is compared with
        // 2999-12-31.
        assertEquals(LocalDate.of(2999, 12, 31),
                version.getDate("enddate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals(32L, version.getLong("depemp"));
        assertEquals("Ann", version.getString("name"));
        // The depemp's current version now has archivesstatus "2", and the look-up returns null
        // for it.
        assertNull(changes.queryPerffileByDepempId(32L));
    }

    @Test
    void failedHistorySaveRollsBackChangeAndFile() {
        long kept = file(941L, 34L);
        // This is a fresh, unsaved change with only its mode, status and depempa set. Processing
        // it throws, and the assertions check that neither the change nor any file row was
        // written.
        DynamicObject change = new HRBaseServiceHelper(CHG).generateEmptyDynamicObject();
        change.set("chgmode", "0");
        change.set("processstatus", "2");
        change.set("depempa", 33L);
        assertThrows(RuntimeException.class, () -> changes.processPerffileChange(change));
        assertEquals(0, Host.all(CHG).length);
        assertEquals(List.of(kept), Arrays.stream(Host.all(FILE)).map(f -> f.getLong("id")).toList());
    }

    @Test
    void cancelAndUpdateProcessStatus() {
        long a = Host.row(CHG, "processstatus", "1", "chgmode", "0");
        long b = Host.row(CHG, "processstatus", "1", "chgmode", "2");
        long c = Host.row(CHG, "processstatus", "1", "chgmode", "2");
        changes.cancelPerffileChange(a);
        assertEquals("3", Host.load(CHG, a).getString("processstatus"));
        // Cancel sets processstatus "3" on that change only and leaves its chgmode and the other
        // changes as they were.
        assertEquals("0", Host.load(CHG, a).getString("chgmode"));
        assertEquals("1", Host.load(CHG, b).getString("processstatus"));
        // Sets the status on every listed id; a is not listed and keeps "3".
        changes.updateProcessStatus(List.of(b, c), "2");
        assertEquals("2", Host.load(CHG, b).getString("processstatus"));
        assertEquals("2", Host.load(CHG, c).getString("processstatus"));
        assertEquals("2", Host.load(CHG, c).getString("chgmode"));
        assertEquals("3", Host.load(CHG, a).getString("processstatus"));
    }

    @Test
    void generatePerffileBuildsOneUnsavedFilePerChange() {
        // Each change yields one file, in input order, built from depempa, assesspolicy (88) and
        // empposrela (77).
        DynamicObject[] built = changes.generatePerffile(new DynamicObject[]{addChange(41L, day(-2)), addChange(42L, day(-3))});
        assertEquals(2, built.length);
        // The files are only built: nothing is stored and each id stays 0.
        assertEquals(0, Host.all(FILE).length);
        assertEquals(41L, built[0].getLong("depemp"));
        assertEquals(42L, built[1].getLong("depemp"));
        assertNotEquals(built[0].getString("number"), built[1].getString("number"));
        for (DynamicObject file : built) {
            assertEquals(0L, file.getLong("id"));
            assertEquals(FILE, file.getDataEntityType().getName());
            assertEquals("1", file.getString("archivesstatus"));
            assertEquals("B", file.getString("billstatus"));
            assertEquals(88L, file.getDynamicObjectCollection("policyentryentity").get(0).getLong("policy"));
            assertEquals(77L, file.getDynamicObjectCollection("empentryentity").get(0).getLong("empposorgrel"));
        }
        // An empty input gives an empty array, not null or an exception.
        assertEquals(0, changes.generatePerffile(new DynamicObject[0]).length);
    }
}
