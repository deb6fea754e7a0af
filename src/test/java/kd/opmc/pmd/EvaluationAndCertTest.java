/*
 * Tests the evaluation-object queries and the licence-seat checks against files built on the
 * host's store. file() stores a person with a personindexid and a current pmd_perffile with the
 * given archivesstatus, bsled and billstatus, then loads the file as callers pass it in. In the
 * shown cases, only a current file with archivesstatus "1", billstatus "C" and either no bsled or
 * a bsled of today or later is treated as needing a seat.
 */
package kd.opmc.pmd;

import static kd.opmc.pmd.Host.day;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.opmc.pmd.business.application.service.evaluobject.PerfFileEvaluObjectApplicationService;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;

/** Jobs 17 (evaluation objects and results) and 19 (licence seats, always refused). */
class EvaluationAndCertTest {

    @BeforeEach
    void setUp() {
        Host.reset(1L);
    }

    /** A stored file of a new person with that index id, loaded as the host hands it in. */
    private static DynamicObject file(long indexId, String archive, Date bsled, String billStatus) {
        long person = Host.row("hrpi_person", "personindexid", indexId);
        return Host.load("pmd_perffile", Host.row("pmd_perffile", "person", person, "archivesstatus", archive,
                "bsled", bsled, "billstatus", billStatus, "iscurrentversion", "1"));
    }

    @Test
    void evaluationObjectsByFileIdsAndResultsByFileBoid() {
        // Each of three files gets one evaluation object. Asking for f1 and f2 reads the
        // referenced file's number through the dotted perffile.number property.
        long f1 = Host.row("pmd_perffile", "number", "F1");
        long f2 = Host.row("pmd_perffile", "number", "F2");
        long f3 = Host.row("pmd_perffile", "number", "F3");
        for (long f : new long[]{f1, f2, f3}) {
            Host.row("epa_actevalobj", "perffile", f);
        }
        PerfFileEvaluObjectApplicationService service = PerfFileEvaluObjectApplicationService.getInstance();
        Set<String> numbers = Arrays.stream(service.getActEvalObjByFileIds(Arrays.asList(f1, f2)))
                .map(o -> o.getString("perffile.number")).collect(Collectors.toSet());
        assertEquals(Set.of("F1", "F2"), numbers);

        // Results are matched on the file id passed as the bo id; a file with no results gives an
        // empty array, not null.
        Host.row("epa_evalresult", "perffile", f1, "score", "A");
        Host.row("epa_evalresult", "perffile", f1, "score", "B");
        Host.row("epa_evalresult", "perffile", f2, "score", "C");
        Set<String> scores = Arrays.stream(service.queryByPerfBoId(f1)).map(o -> o.getString("score"))
                .collect(Collectors.toSet());
        assertEquals(Set.of("A", "B"), scores);
        assertEquals(0, service.queryByPerfBoId(f3).length);
    }

    @Test
    void applyCountAndWarningTipReportTheRefusal() {
        DynamicObject open = file(101L, "1", null, "C");
        // Both requested index ids are reported back under NEXISTID with result false, and the
        // count check returns showMessage "false".
        Map<String, Object> apply = PersonCertCommonHelper.verifyCertForApply(List.of(101L, 102L));
        assertEquals(Boolean.FALSE, apply.get("result"));
        assertEquals(List.of(101L, 102L), apply.get("NEXISTID"));
        Map<?, ?> count = PersonCertCommonHelper.verifyCertCount(List.of(open));
        assertEquals("false", count.get("showMessage"));

        List<String> tips = new ArrayList<>();
        // The tip is handed to the consumer once, as the prefix followed by the count check's
        // message.
        PersonCertCommonHelper.showWarningTip(tips::add, "submit: ", List.of(open));
        assertEquals(List.of("submit: " + count.get("message")), tips);
    }

    @Test
    void seatsAreRecountedForPersonsWithSubmittedCurrentFilesInArchive() {
        long needing = file(201L, "1", null, "C").getLong("person");
        long left = file(202L, "2", null, "C").getLong("person");
        long draft = file(203L, "1", null, "A").getLong("person");
        long old = Host.row("hrpi_person", "personindexid", 204L);
        Host.row("pmd_perffile", "person", old, "archivesstatus", "1", "billstatus", "C", "iscurrentversion", "0");

        // Only 201 has a current file with archivesstatus "1" and billstatus "C". 202 has
        // archivesstatus "2", 203 has billstatus "A", and 204 has only a version "0" file, so the
        // refusal names [201].
        KDBizException byIndex = assertThrows(KDBizException.class,
                () -> PersonCertCommonHelper.calPersonCertByIndexId(List.of(201L, 202L, 203L, 204L)));
        assertTrue(byIndex.getMessage().contains("[201]"), byIndex.getMessage());
        KDBizException byPerson = assertThrows(KDBizException.class,
                () -> PersonCertCommonHelper.calPersonCertByPersonId(List.of(needing, left)));
        assertTrue(byPerson.getMessage().contains("[201]"), byPerson.getMessage());

        // Without 201, no file needs a seat and nothing is thrown.
        assertDoesNotThrow(() -> PersonCertCommonHelper.calPersonCertByIndexId(List.of(202L, 203L, 204L)));
        assertDoesNotThrow(() -> PersonCertCommonHelper.calPersonCertByPersonId(List.of(left, draft, old)));
    }

    @Test
    void verifyCertWithNoFileNeedingASeat() {
        Map<String, Object> result = PersonCertCommonHelper.verifyCert(
                List.of(file(301L, "2", null, "C"), file(302L, "1", day(-1), "C")));
        assertEquals(Set.of("MSG"), result.keySet());
        assertEquals("false", ((Map<?, ?>) result.get("MSG")).get("showMessage"));
    }

    @Test
    void verifyCertWithFilesOnBothSides() {
        // 401 has no bsled and 402 ends today, so both go to failList. 403 ended yesterday and 404
        // has archivesstatus "2", so both go to successList. The message names 401.
        Map<String, Object> result = PersonCertCommonHelper.verifyCert(List.of(file(401L, "1", null, "C"),
                file(402L, "1", day(0), "C"), file(403L, "1", day(-1), "C"), file(404L, "2", day(5), "C")));
        assertEquals(Set.of(403L, 404L), result.get("successList"));
        assertEquals(Set.of(401L, 402L), result.get("failList"));
        assertTrue(((String) result.get("message")).contains("401"));
        assertEquals("false", ((Map<?, ?>) result.get("MSG")).get("showMessage"));
    }
}
