// Stand-in for the licence server's seat service, which cannot be had: it always refuses.
package kd.opmc.pbs.business.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;

public final class PBSCertCommonHelper {

    private PBSCertCommonHelper() {
    }

    /** No person holds a certificate. */
    public static Map<String, Object> verifyCertByPid(String appId, String entity, List<Long> personIndexIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", Boolean.FALSE);
        result.put("NEXISTID", new ArrayList<>(personIndexIds));
        Map<String, String> data = new HashMap<>();
        data.put("message", "no licence seat for persons " + personIndexIds + ".");
        result.put("DATA", data);
        return result;
    }

    public static void updateUsedCertCount(String appId, String entity, List<Long> personIndexIds) {
        throw new KDBizException("no licence seat can be taken for persons " + personIndexIds + ".");
    }

    public static void releaseCertByPersonId(String appId, String entity, List<Long> personIndexIds) {
        // nothing is held, so nothing is released
    }

    public static Map<String, String> prepareVerifyCertCount(String appId, String entity, List<?> files) {
        return HRCertCommonHelper.verifyCertCount(appId, entity);
    }
}
