// Stand-in for the host platform's init framework output: messages by source row id.
package kd.hr.hbp.business.init;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitOutParam {

    private final Map<Long, String> successMsgs = new LinkedHashMap<>();
    private final Map<Long, String> errorMsgs = new LinkedHashMap<>();

    public void addSuccessMsg(Long srcId, String key, String message) {
        successMsgs.put(srcId, key + message);
    }

    public void addErrorMsg(Long srcId, String message) {
        errorMsgs.put(srcId, message);
    }

    public Map<Long, String> getSuccessMsgs() {
        return successMsgs;
    }

    public Map<Long, String> getErrorMsgs() {
        return errorMsgs;
    }

    @Override
    public String toString() {
        return "success " + successMsgs + ", error " + errorMsgs;
    }
}
