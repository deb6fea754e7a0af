/*
 * Builds the rows for the initial-data export of performance files. queryData runs raw SQL on the
 * hr route over primary, current employee-position relations joined to admin org, performance
 * file, dept-employee record, employee and position. It then appends up to two clauses: one
 * excludes the dept-employee ids from PerffileDomainService.getExistenceDepempIds, and one limits
 * admin orgs to those the current user is permitted. An id list longer than the
 * orm.opt.in.threshold setting goes into a temporary table instead of bound parameters.
 * getOrgFilter and queryOrgNumber turn permission-rule values into comma-separated text and org
 * ids into a map of org numbers.
 */
package kd.opmc.pmd.business.domain.exportinitdata.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.hr.hbp.business.openservicehelper.permission.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.opmc.pbs.business.external.hrcs.IHRCSDataPermissionService;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class ExportInItDataService {

    private static final Log LOG = LogFactory.getLog(ExportInItDataService.class);

    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();

    private static final IHRCSDataPermissionService IHRCS_DATA_PERMISSION_SERVICE = IHRCSDataPermissionService.getInstance();

    public static ExportInItDataService getInstance() {
        return ServiceFactory.getService(ExportInItDataService.class);
    }

    public DataSet queryData() {
        // The left join keeps relations whose admin org row is missing, with orgnumber and orgname
        // then null. Each inner join drops a relation that lacks a file, a dept-employee row in
        // the same admin org, an employee or a position. The WHERE clause ends open so later steps
        // can append "and ..." lines.
        String sql = "select \n" +
                " e.fid id,\n" +
                "      the.FEMPNUMBER empnumber,\n" +
                "      f.fname ermname,\n" +
                "      thd.fadminorgid dempid,\n" +
                "      o.fnumber orgnumber,\n" +
                "      o.fname orgname,\n" +
                "      them.fnumber posinumber,\n" +
                "      them.fname posiname,\n" +
                "      f.forgid buid\n" +
                "   from\n" +
                "      t_hrpi_empposorgrel e \n" +
                "   left JOIN\n" +
                "      t_haos_adminorg o \n" +
                "         ON o.fid = e.fadminorgid \n" +
                "   inner JOIN\n" +
                "      t_hrpi_ermanfile f \n" +
                "         on f.fempposrelid = e.fid \n" +
                "   inner join t_hrpi_depemp thd \n" +
                "     on e.fdepempid = thd.fid \n" +
                "        and thd.fadminorgid = e.fadminorgid\n" +
                "   inner join t_hrpi_employee the\n" +
                "  on e.femployeeid = the.fid \n" +
                "      inner join t_hbpm_position them\n" +
                "     on them.fid = thd.fpositionid\n" +
                "   WHERE\n" +
                "      e.fiscurrentversion = '1' and e.fisprimary = '1'\n" +
                "      AND f.fbusinessstatus = '1'  \n" +
                "      and f.finitstatus = '2'\n" +
                "      and f.fiscurrentversion  = '1'\n";
        // Bound values must follow placeholder order: dept-employee ids first, then admin org ids,
        // the same order in which the clauses are appended.
        List<Object> paramList = new ArrayList<>(16);
        // These are declared outside the try so the finally block can close whichever temp table
        // was created.
        PKTempTable depEmpTempTable = null;
        PKTempTable adminOrgTempTable = null;
        // Above this count a list goes to a temp table, with a default of 1000 when the setting is
        // absent. For example, 1500 ids use a temp table and 800 ids use 800 placeholders.
        Integer tempThreshold = ConfigurationUtil.getInteger("orm.opt.in.threshold", 1_000);
        List<Long> depEmpIdList = PERFFILE_DOMAIN_SERVICE.getExistenceDepempIds();
        try {
            // When the list is null or empty, no exclusion clause is added and no dept-employee
            // record is filtered out.
            if (depEmpIdList != null && !depEmpIdList.isEmpty()) {
                // The comparison is strict, so a list of exactly threshold ids still uses
                // placeholders.
                if (depEmpIdList.size() > tempThreshold) {
                    depEmpTempTable = PKTempTables.createPKLong(DBRoute.of("hr"));
                    depEmpTempTable.insert(depEmpIdList);
                    String tempTableName = depEmpTempTable.getName();
                    sql += " and thd.fid not in ( select fid from " + tempTableName + ")\n";
                } else {
                    StringBuilder b = new StringBuilder();

                    for (Long ignored : depEmpIdList) {
                        b.append("?,");
                    }

                    // This cuts the trailing comma: three ids give "?,?,?". The list is non-empty
                    // here, so at least "?," exists.
                    String s = b.substring(0, b.length() - 1);
                    sql += " and thd.fid not in (" + s + ")\n";
                    paramList.addAll(depEmpIdList);
                }
            }
            //获取行政组织限定
            AuthorizedOrgResult authorizedAdminOrgSet = HRPermissionServiceHelper
                    .getAuthorizedAdminOrgSet(RequestContext.get().getCurrUserId(), "24E05ECYZ6K0",
                            "pmd_perffile", "47150e89000000ac", "affiliateadminorg");
            // With all-org permission no admin-org clause is added, so rows from every admin org
            // pass.
            if (!authorizedAdminOrgSet.isHasAllOrgPerm()) {
                List<Long> authorizedAdminOrgIds = authorizedAdminOrgSet.getHasPermOrgs();
                if (authorizedAdminOrgIds.size() > tempThreshold) {
                    adminOrgTempTable = PKTempTables.createPKLong(DBRoute.of("hr"));
                    adminOrgTempTable.insert(authorizedAdminOrgIds);
                    String tempTableName = adminOrgTempTable.getName();
                    // This uses "in" rather than "not in", so only permitted orgs are kept.
                    sql += " and thd.fadminorgid in ( select fid from " + tempTableName + ")\n";
                } else {
                    StringBuilder b = new StringBuilder();

                    for (Object ignored : authorizedAdminOrgIds) {
                        b.append("?,");
                    }

                    // No permitted admin org gives "in (null)", which matches no row.
                    String s = b.length() == 0 ? "null" : b.substring(0, b.length() - 1);
                    sql += " and thd.fadminorgid in (" + s + ")\n";
                    paramList.addAll(authorizedAdminOrgIds);
                }
            }

            LOG.info("===============================");
            LOG.info(sql);
            LOG.info("===============================");
            // paramList stays empty when neither clause used placeholders: the lists were absent
            // or empty, the user had all-org permission, or temp tables were used. In that case
            // null is passed instead of an empty array.
            if (paramList.isEmpty()) {
                return HRDBUtil.queryDataSet("opmc_ExportInItDataService_queryData", DBRoute.of("hr"), sql, null);
            } else {
                return HRDBUtil.queryDataSet("opmc_ExportInItDataService_queryData", DBRoute.of("hr"), sql, paramList.toArray());
            }

        } finally {
            // Each temp table is released whether the query returned or threw.
            if (depEmpTempTable != null) {
                depEmpTempTable.close();
            }
            if (adminOrgTempTable != null) {
                adminOrgTempTable.close();
            }
        }
    }

    /**
     * Turns the current user's data rule for pmd_perffile into comma-separated text of its values;
     * for example, a set of 10 and 20 gives "10,20". A missing rule, a value that is not a Set, or
     * an empty set gives an empty string.
     */
    public String getOrgFilter() {
        StringBuilder stringBuilder = new StringBuilder();
        QFilter dataRuleFilter = IHRCS_DATA_PERMISSION_SERVICE.getDataRule(RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "pmd_perffile", "47150e89000000ac", null);
        if (dataRuleFilter != null
                && dataRuleFilter.getValue() != null
                && dataRuleFilter.getValue() instanceof Set) {
            Set params = (Set) dataRuleFilter.getValue();
            if (params != null && !params.isEmpty()) {
                int i = 0;
                for (Object param : params) {
                    stringBuilder.append(param);
                    // A counter tracks the position because a Set has no index, and it puts a
                    // comma after every element except the last.
                    if (i != params.size() - 1) {
                        stringBuilder.append(",");
                    }
                    i++;
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Maps org id to org number from t_ORG_ORG on the sys route. Duplicate ids are removed first,
     * so [5, 5, 7] gives "in (5,7)". With null or empty params the "1=1" base keeps the SQL valid,
     * no id clause is added, and every org row comes back.
     */
    public Map<Long, String> queryOrgNumber(List<Long> params) {
        Map<Long, String> resultMap = new HashMap<>(16);
        String sql = "select fid id,fnumber number from t_ORG_ORG where 1=1";
        if (params != null && !params.isEmpty()) {
            List<Long> paramSets = params.stream().distinct().collect(Collectors.toList());
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < paramSets.size(); i++) {
                stringBuilder.append(paramSets.get(i));
                if (i != paramSets.size() - 1) {
                    stringBuilder.append(",");
                }
            }
            // The ids are written into the SQL text itself, which is why queryDataSet receives
            // null parameters.
            sql += MessageFormat.format(" and fid in ({0})\n", stringBuilder.toString());
        }

        DataSet rows = HRDBUtil.queryDataSet("opmc_ExportInItDataService_queryOrgNumber", DBRoute.of("sys"), sql, null);
        for (Row row : rows) {
            // If two rows share an id, the later number replaces the earlier one in the map.
            resultMap.put(row.getLong("id"), row.getString("number"));
        }
        rows.close();
        return resultMap;
    }

}
