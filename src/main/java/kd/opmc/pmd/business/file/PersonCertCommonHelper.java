/*
 * Handles certificate checks and certificate occupancy for people who hold performance files on
 * the pmd_perffile form. verifyCert splits files into those needing a certificate, meaning
 * archivesstatus is 1 and the end date is not before today, and those that don't. It checks the
 * first group in one certificate-helper call and builds success and fail sets plus count messages.
 * calPersonCertByIndexId recomputes occupancy: people with a submitted, current-version,
 * in-archive file have their count updated, and all other people passed in are released.
 * showWarningTip reuses verifyCert to decide whether to show a tip.
 */
package kd.opmc.pmd.business.file;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.pbs.business.license.PBSCertCommonHelper;
import kd.opmc.pmd.common.utils.PMDDateTimeUtils;

import org.apache.commons.collections.ListUtils;

/**
 * 人员证书工具类
 *
 */
public class PersonCertCommonHelper {
    private static final Log LOGGER = LogFactory.getLog(PersonCertCommonHelper.class);
    private static final String APPID = "24E/XB8SQUZU";

    /**
     * 根据当前企业、当前单据标识和页面的任职人员标识集合，判断人员的证书核验情况
     * @param personIndexIds 页面任职人员标识集合
     * @return 校验结果
     */
    public static Map<String, Object> verifyCertForApply(List<Long> personIndexIds) {
        // 当前页面集合人员
        return PBSCertCommonHelper.verifyCertByPid("24E/XB8SQUZU", "pmd_perffile", personIndexIds);
    }

    /**
     * 证书校验
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        // Files needing no certificate count as successes without any check; a person with several
        // files can land in both the success set and the required set.
        Set<Long> successList = new HashSet<>(16);
        Set<Long> failList = new HashSet<>(16);
        Set<Long> requireList = new HashSet<>(16);
        for (DynamicObject file : files) {
            Long pid = file.getLong("person.personindexid");
            if (isRequireCert(file)) {
                requireList.add(pid);
            } else {
                successList.add(pid);
            }
        }

        // 都不需要校验的，直接返回
        if (requireList.size() == 0) {
            // With nobody to check, only the count message is returned, so callers find no
            // successList or failList keys in this case.
            Map<String, Object> result = new HashMap<>();
            result.put("MSG", HRCertCommonHelper.verifyCertCount(APPID, "pmd_perffile"));
            return result;
        }

        // 需要校验的，返回结果检查
        Map<String, Object> resultUsable = verifyCertForApply(new ArrayList<>(requireList));

        // True means every required person holds a certificate, so all of them join the successes.
        boolean result = (Boolean)resultUsable.get("result");
        if (result) {
            // 所有人校验通过
            successList.addAll(requireList);
        } else {
            // 校验不通过的
            List noCerts = (List)resultUsable.get("NEXISTID");
            // Without the list of persons lacking a certificate, none of them counts as verified.
            if (noCerts == null) {
                noCerts = new ArrayList<>(requireList);
            }
            if (failList != null) {
                failList.addAll(noCerts);
            }
            // 校验通过的
            List hsaDetail = ListUtils.removeAll(requireList, noCerts);
            successList.addAll(hsaDetail);
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("successList", successList);
        resultMap.put("failList", failList);

        // On this path the DATA entry must hold a map; its message is returned next to the count
        // message under MSG.
        Map<String, String> checkCountMap = (Map<String, String>)resultUsable.get("DATA");
        resultMap.put("message", checkCountMap.get("message"));
        resultMap.put("MSG", HRCertCommonHelper.verifyCertCount(APPID, "pmd_perffile"));
        return resultMap;
    }

    /**
     * 判断绩效档案是否需要占用证书
     * @param perfFile 绩效档案
     * @return 是否需要占用证书
     */
    private static boolean isRequireCert(DynamicObject perfFile) {

        boolean isRequire = false;
        // 结束日期为空时视为长期有效
        Date bsled = perfFile.getDate("bsled");
        try {
            if (bsled == null) {
                bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            }
        } catch (ParseException e) {
            LOGGER.info("[cert]:parse datetime 2999-12-31 error", e);
        }
        // Today carries no time part, so a file whose end date is today still requires a
        // certificate.
        Date today = PMDDateTimeUtils.getTodayDateWithoutTime();
        String assignStatus = perfFile.getString("billstatus");
        // 在档且结束日期不早于今天的要领证
        isRequire = "1".equals(perfFile.getString("archivesstatus")) && !(bsled.before(today));
        return isRequire;
    }

    /**
     * 根据人员id重新计算相应人员的证书占用
     *
     * @param personIds
     */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("pmd_perffile");
        // 查询当前版本档案的人员信息
        QFilter idFilter = new QFilter("person.id", QCP.in, personIds);
        // Only the current version of each person's file is read, to turn person ids into person
        // index ids.
        idFilter.and(new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));

        DynamicObject[] fileDys = serviceHelper.query("person.personindexid", new QFilter[] {idFilter});
        // Index ids keep duplicates and follow query order; people without a current-version file
        // drop out here and are neither updated nor released.
        List<Long> pIds =
            Arrays.stream(fileDys).map(dy -> dy.getLong("person.personindexid")).collect(Collectors.toList());
        calPersonCertByIndexId(pIds);
    }

    /**
     * 根据人员标识重新计算相应人员的证书占用
     *
     * @param personIndexIds
     */
    public static void calPersonCertByIndexId(List<Long> personIndexIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("pmd_perffile");
        QFilter pIdFilter = new QFilter("person.personindexid", QCP.in, personIndexIds);
        // 只校验提交的
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
        // 只校验当前版本的
        QFilter isVersionFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE);
        // 只校验在档状态的
        QFilter archiveFilter = new QFilter("archivesstatus", QCP.equals, "1");

        QFilter[] params =new QFilter[] {pIdFilter, statusFilter, isVersionFilter, archiveFilter};
        // Only the index id is needed, since any person with at least one matching file needs a
        // certificate.
        DynamicObject[] fileDys = serviceHelper.query("person.personindexid", params);

        // 需要领证的人标识
        Set<Long> requireCertIds =
            Arrays.stream(fileDys).map(dy -> dy.getLong("person.personindexid")).collect(Collectors.toSet());
        // 为这些人标记数据
        if (requireCertIds.size() > 0) {
            // Each helper call is made only with a non-empty list.
            PBSCertCommonHelper.updateUsedCertCount(APPID, "pmd_perffile", new ArrayList<>(requireCertIds));
        }
        // 处理剩下的人员，变为无需领证
        List<Long> releaseDelIds = ListUtils.removeAll(personIndexIds, requireCertIds);
        if (releaseDelIds.size() > 0) {
            PBSCertCommonHelper.releaseCertByPersonId(APPID, "pmd_perffile", releaseDelIds);
        }
    }

    /**
     * 显示提交时的提示信息
     *
     * @param showView
     * @param preMsg
     * @param dys
     */
    public static void showWarningTip(IFormView showView, String preMsg, List<DynamicObject> dys) {
        // verifyCert fills MSG on both of its return paths.
        Map<String, Object> resultUsable = verifyCert(dys);
        Map<String, String> checkCountMap = (Map<String, String>)resultUsable.get("MSG");
        // 校验不通过给出提示
        String showMessageType = checkCountMap.get("showMessageType");
        // The tip appears only when the count check reports showMessage as the string false, with
        // the prefix joined directly to the helper's message.
        if ("false".equals(checkCountMap.get("showMessage"))) {
            showView.showTipNotification(preMsg + checkCountMap.get("message"));
        }
    }

    /**
     * Raw-typed pass-through to the platform's preparatory certificate count check for this form.
     */
    public static Map verifyCertCount(List files) {
        return PBSCertCommonHelper.prepareVerifyCertCount("24E/XB8SQUZU", "pmd_perffile", files);
    }

}
