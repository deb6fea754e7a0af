// Stand-in for the host platform's code rules: the next number of a per-entity sequence.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * Ignores the object and org, unlike the platform, which builds numbers from the entity's code
     * rule.
     */
    public static String getNumber(String entity, DynamicObject dynamicObject, String org) {
        return String.format("%s-%06d", entity, SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet());
    }

    public static void injectNumbers(String entity, List<DynamicObject> dynamicObjects) {
        dynamicObjects.forEach(dynamicObject -> dynamicObject.set("number", getNumber(entity, dynamicObject, null)));
    }
}
