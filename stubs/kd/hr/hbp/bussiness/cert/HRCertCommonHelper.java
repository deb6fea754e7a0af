// Stand-in for the licence server's seat count check, which cannot be had: it always refuses.
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;

public final class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    public static Map<String, String> verifyCertCount(String appId, String entity) {
        Map<String, String> result = new HashMap<>();
        result.put("showMessage", "false");
        result.put("showMessageType", "tip");
        result.put("message", "no licence seat is available for " + entity + " of app " + appId + ".");
        return result;
    }
}
