// Stand-in for the host platform's calls to other apps: calls a method of the service registered
// under cloud/app/service.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.opmc.epa.EvalResultCalcService;

public final class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("opmc", "epa", "IEPAEvalResultCalcService", new EvalResultCalcService());
    }

    private HRMServiceHelper() {
    }

    public static void register(String cloud, String app, String service, Object implementation) {
        SERVICES.put(cloud + "/" + app + "/" + service, implementation);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object implementation = SERVICES.get(cloud + "/" + app + "/" + service);
        if (implementation == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service);
        }
        for (Method candidate : implementation.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(implementation, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " on " + service);
    }
}
