/*
 * Tests the objective, team and team-member services on the host's store, with user 9 current
 * unless a test switches it. Each test stores rows with Host.row, calls one service and reads the
 * results back by id. ids() and statuses() turn rows into lists so that order and codes can be
 * compared directly. Status "25" is the code that ObjectiveStatusEnum.getStatusEnum maps to
 * TO_BE_EVALUATED.
 */
package kd.opmc.pmd;

import static kd.opmc.pmd.Host.day;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;
import kd.opmc.pmd.business.application.service.ObjectiveApplicationService;
import kd.opmc.pmd.business.application.service.PotApplicationService;
import kd.opmc.pmd.business.application.service.PotMemberApplicationService;
import kd.opmc.pmd.business.domain.objective.enums.ObjRelationshipEnum;
import kd.opmc.pmd.business.domain.objective.service.ObjectiveDomainService;
import kd.opmc.pmd.business.domain.potmember.service.PotMemberService;

/** Jobs 3 to 9: objectives, their workflow and relations, teams and team members. */
class ObjectiveTest {

    private static final String OBJ = "pmd_objective", PM = "pmd_potmember", POT = "pbs_pot";
    /**
     * MEMBER is just a role id other than the leader's.
     */
    private static final long LEADER = TeamRoleEnum.TEAM_LEADER.getRoleId(), MEMBER = LEADER + 1;
    private final ObjectiveApplicationService app = ObjectiveApplicationService.getInstance();
    private final ObjectiveDomainService dom = ObjectiveDomainService.getInstance();
    private final PotMemberApplicationService members = PotMemberApplicationService.getInstance();

    @BeforeEach
    void setUp() {
        Host.reset(9L);
    }

    private static long obj(Object... kv) {
        return Host.row(OBJ, kv);
    }

    private DynamicObject[] load(long... ids) {
        return Arrays.stream(ids).mapToObj(app::loadSingle).toArray(DynamicObject[]::new);
    }

    private static List<String> statuses(long... ids) {
        return Arrays.stream(ids).mapToObj(id -> Host.load(OBJ, id).getString("objstatus")).collect(Collectors.toList());
    }

    private static List<Long> ids(DynamicObject... rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static long evaluator(long objId) {
        // getLong gives 0 when no evaluator is set, which the tests compare against 0L.
        return Host.load(OBJ, objId).getLong("evalperson");
    }

    @Test
    void saveLoadQueryAndDelete() {
        DynamicObject o = new HRBaseServiceHelper(OBJ).generateEmptyDynamicObject();
        o.set("name", "A");
        o.set("objstatus", "40");
        o.set("risklevel", 1);
        // save returns the saved ids, and the first belongs to the one object passed.
        long a = (Long) app.save(new DynamicObject[]{o})[0];
        assertEquals("A", app.loadSingle(a).getString("name"));
        long b = obj("name", "B", "objstatus", "25", "risklevel", 1);
        long c = obj("name", "C", "objstatus", "40", "risklevel", 3);
        // D does not match the filter and never appears in the results.
        obj("name", "D", "objstatus", "10", "risklevel", 9);

        DynamicObject[] found = dom.query("name", List.of(new QFilter("name", "in", List.of("A", "B", "C"))));
        // Results are expected in the order b, c, a rather than insertion order, and fields
        // outside the selected "name" come back null.
        assertEquals(List.of(b, c, a), ids(found));
        assertEquals("B", found[0].getString("name"));
        assertNull(found[0].get("objstatus"));
        // An empty filter list yields no rows rather than every row.
        assertEquals(0, dom.query("name", List.of()).length);
        assertEquals(List.of(b, c, a), ids(dom.queryByIds(null, List.of(a, b, c))));
        assertEquals(0, dom.queryByIds("name", List.of()).length);
        assertEquals("C", dom.queryById("name", c).getString("name"));
        // An empty field list loads the row without name.
        assertNull(dom.queryById("", c).get("name"));

        dom.delete(new Object[]{a});
        assertNull(app.loadSingle(a));
        // Deleting a leaves the other three of the four stored objectives.
        assertEquals(3, Host.all(OBJ).length);
    }

    @Test
    void workflowStatuses() {
        // All but other start in status "20". Dates are relative to today, so each case falls on
        // the same side of today whenever the test runs.
        long ended = obj("objstatus", "20", "startdate", day(-5), "enddate", day(-1));
        long done = obj("objstatus", "20", "startdate", day(-5), "enddate", day(5), "progress", new BigDecimal("100"));
        long running = obj("objstatus", "20", "startdate", day(-5), "enddate", day(5), "progress", new BigDecimal("99.9"));
        long startsToday = obj("objstatus", "20", "startdate", day(0), "enddate", day(5));
        long endsToday = obj("objstatus", "20", "startdate", day(-5), "enddate", day(0));
        long later = obj("objstatus", "20", "startdate", day(1), "enddate", day(5));
        long other = obj("objstatus", "40", "startdate", day(-5), "enddate", day(-1));
        DynamicObject[] rows = load(ended, done, running, startsToday, endsToday, later, other);
        rows[6].set("name", "kept");
        app.confirm(rows);
        // Worked through confirm: ending yesterday or progress 100 gives "25". Still running with
        // 99.9, starting today or ending today gives "40", and starting tomorrow gives "50". other
        // keeps "40", but its name change is stored, so confirm saves every row passed.
        assertEquals(List.of("25", "25", "40", "40", "40", "50", "40"),
                statuses(ended, done, running, startsToday, endsToday, later, other));
        assertEquals("kept", Host.load(OBJ, other).getString("name"));

        app.open(load(other));
        app.reject(load(ended));
        app.abandon(load(done));
        app.updateObjectiveDone(running);
        app.updateObjectiveDone(-1L);
        // open moves other, already past its end, to "25"; reject gives "10", abandon "99" and
        // updateObjectiveDone "60". The unknown id -1 passes without an exception.
        assertEquals(List.of("25", "10", "99", "60"), statuses(other, ended, done, running));
    }

    @Test
    void defaultEvaluatorWhenToBeEvaluated() {
        long r = Host.row(POT, "number", "R", "longnumber", "R");
        long s = Host.row(POT, "number", "S", "longnumber", "R.S");
        // longnumber chains the pots R, R.S and R.S.T, while parent links the members separately
        // from the pots.
        long t = Host.row(POT, "number", "T", "longnumber", "R.S.T");
        long boss = Host.row(PM, "pot", r, "teamrole", LEADER);
        long sup = Host.row(PM, "pot", s, "teamrole", MEMBER, "parent", boss);
        long lead = Host.row(PM, "pot", s, "teamrole", LEADER, "parent", boss);
        long leadT = Host.row(PM, "pot", t, "teamrole", LEADER, "parent", sup);
        long mem = Host.row(PM, "pot", t, "teamrole", MEMBER, "parent", leadT);
        long[] o = new long[5];
        long[] duty = {mem, leadT, boss, mem, 0L};
        for (int i = 0; i < o.length; i++) {
            // A 0 in duty stores no duty person at all.
            o[i] = obj("objstatus", "20", "startdate", day(-9), "enddate", day(-1), "dutyperson", duty[i] == 0 ? null : duty[i]);
        }
        // Gives o[3] an evaluator, sup, before confirm runs.
        Host.row(OBJ, "id", o[3], "evalperson", sup);
        app.confirm(load(o));
        // mem's objective goes to leadT, the leader of its own pot. leadT's goes to lead, the
        // leader of the parent pot S, not to sup, its parent link. boss, leader of the root,
        // evaluates his own. o[3] keeps sup, and o[4], with no duty person, gets none.
        assertEquals(List.of(leadT, lead, boss, sup, 0L), Arrays.stream(o).mapToObj(ObjectiveTest::evaluator).collect(Collectors.toList()));

        long running = obj("objstatus", "20", "startdate", day(-1), "enddate", day(1), "dutyperson", mem);
        app.open(load(running));
        // open on an objective that is still running sets no evaluator.
        assertEquals(0L, evaluator(running));
    }

    @Test
    void acceptMakesCurrentUsersMemberTheEvaluator() {
        long mine = Host.row(PM, "user", 9L, "pot", 1L);
        Host.row(PM, "user", 9L, "pot", 2L);
        long other = Host.row(PM, "user", 8L, "pot", 1L);
        long o = obj("name", "N", "evalperson", other);
        // The current user 9 has members in pots 1 and 2. The one in pot 1, stored first, becomes
        // the evaluator, and the name is kept.
        app.accept(o);
        assertEquals(mine, evaluator(o));
        assertEquals("N", Host.load(OBJ, o).getString("name"));
    }

    @Test
    void relationshipsMembersAndDrafts() {
        long p1 = Host.row(POT, "number", "P1"), p2 = Host.row(POT, "number", "P2"), p9 = Host.row(POT, "number", "P9");
        long d = Host.row(PM, "pot", p1), t = Host.row(PM, "pot", p1), s = Host.row(PM, "pot", p2);
        long f = Host.row(PM, "pot", p9), e = Host.row(PM, "pot", p9), c = Host.row(PM, "pot", p9);
        DynamicObject o = new HRBaseServiceHelper(OBJ).generateEmptyDynamicObject();
        o.set("dutyperson", d);
        o.set("fromperson", f);
        o.set("evalperson", e);
        o.set("dutyorg", p2);
        o.getDynamicObjectCollection("coopperson").addNew().set("fbasedataid", c);
        long id = (Long) app.save(new DynamicObject[]{o})[0];
        long team = obj("dutyorg", p2);
        // The duty person d gets DUTY and TEAMMEMBER, and t, sharing d's pot p1, gets TEAMMEMBER.
        // s, in dutyorg p2, gets nothing for this objective but gets TEAMMEMBER for team, which
        // has dutyorg p2 and no duty person.
        assertEquals(List.of(ObjRelationshipEnum.DUTY, ObjRelationshipEnum.TEAMMEMBER), rel(id, d));
        assertEquals(List.of(ObjRelationshipEnum.FROM), rel(id, f));
        assertEquals(List.of(ObjRelationshipEnum.EVALUATION), rel(id, e));
        assertEquals(List.of(ObjRelationshipEnum.COOPERATION), rel(id, c));
        assertEquals(List.of(ObjRelationshipEnum.TEAMMEMBER), rel(id, t));
        assertEquals(List.of(), rel(id, s));
        assertEquals(List.of(ObjRelationshipEnum.TEAMMEMBER), rel(team, s));
        assertEquals(List.of(), rel(team, t));

        Host.row("pmd_objcoopperson", "object", id, "coopperson", c);
        Host.row("pmd_objcoopperson", "object", team, "coopperson", f);
        Host.row("pmd_objcoopperson", "object", 5L, "coopperson", s);
        Host.row("pmd_objcoopperson", "object", id, "coopperson", s);
        // The rows for c and s point at id, 5 and id again. The result holds each objective id
        // once, in stored order, and 5 need not be a stored objective.
        assertEquals(List.of(id, 5L), dom.getObjectiveIdByMember(List.of(c, s)));

        long older = obj("creator", 9L, "objstatus", "10", "cycle", 1L, "createtime", day(-2));
        long newer = obj("creator", 9L, "objstatus", "10", "cycle", 1L, "createtime", day(-1));
        obj("creator", 9L, "objstatus", "20", "cycle", 1L, "createtime", day(-1));
        obj("creator", 8L, "objstatus", "10", "cycle", 1L, "createtime", day(-1));
        obj("creator", 9L, "objstatus", "10", "cycle", 2L, "createtime", day(-1));
        // Only drafts of user 9 with objstatus "10" in cycle 1 qualify, newest createtime first;
        // each of the other three rows misses one condition.
        assertEquals(List.of(newer, older), ids(dom.queryDraftsByCurrentUser(new QFilter("cycle", "=", 1L))));
    }

    private List<ObjRelationshipEnum> rel(long objId, long memberId) {
        return dom.getObjRelationship(objId, new DynamicObject[]{Host.load(PM, memberId)});
    }

    @Test
    void teamsByNumber() {
        long r = Host.row(POT, "number", "R", "longnumber", "R");
        long s = Host.row(POT, "number", "S", "longnumber", "R.S");
        long t = Host.row(POT, "number", "T", "longnumber", "R.S.T");
        Host.row(POT, "number", "R2", "longnumber", "R2");
        PotApplicationService pots = PotApplicationService.getInstance();
        assertEquals(s, pots.queryByNum("S").getLong("id"));
        assertNull(pots.queryByNum("X"));
        assertEquals(List.of(s, t), ids(pots.queryAllSubPotByNum("S")));
        // A pot's subtree is the pot itself plus the pots whose longnumber extends its own. R2 is
        // left out although its longnumber starts with R.
        assertEquals(List.of(r, s, t), ids(pots.queryAllSubPotByNum("R")));
        assertEquals(0, pots.queryAllSubPotByNum("X").length);
    }

    @Test
    void teamMembers() {
        long person = Host.row("hrpi_person", "name", "P");
        long a = Host.row(PM, "user", 9L, "pot", 1L, "person", person, "teamrole", MEMBER);
        long b = Host.row(PM, "user", 9L, "pot", 2L, "teamrole", LEADER);
        long c = Host.row(PM, "user", 6L, "pot", 1L, "teamrole", LEADER);
        Host.row(PM, "user", 7L, "pot", 3L, "teamrole", MEMBER);
        assertEquals(person, members.getPotMember(a).getLong("person"));
        // getPotMember takes a member id, so a person id finds nothing.
        assertNull(members.getPotMember(person));
        assertEquals(c, members.getPotMemberByUser(6L).getLong("id"));
        // User 9 has two members, and the one stored first is returned.
        assertEquals(a, members.getPotMemberByUser(9L).getLong("id"));
        assertEquals(List.of(a, b), ids(members.getPotMemberByCurrentUser()));
        // Pot 1's leader is c. Pot 3 has only a member, so its leader is null.
        assertEquals(c, members.queryTeamLeader(1L).getLong("id"));
        assertNull(members.queryTeamLeader(3L));

        PotMemberService service = PotMemberService.getInstance();
        assertTrue(service.isPotMemberOfCurrentUser());
        // getTeamMembers returns every member of the given members' pots 1 and 2, including c, but
        // not the pot 3 row.
        assertEquals(Set.of(a, b, c), Set.copyOf(ids(service.getTeamMembers(new DynamicObject[]{Host.load(PM, a), Host.load(PM, b)}))));
        RequestContext.get().setCurrUserId(5L);
        // After switching to user 5, who has no members, both checks come up empty.
        assertFalse(service.isPotMemberOfCurrentUser());
        assertEquals(0, members.getPotMemberByCurrentUser().length);
    }
}
