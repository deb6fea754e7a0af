// Stand-in for the host platform's extension registry: the host part registers extensions by point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.extplugin.PluginFilter;

public final class HRPlugInProxyFactory {

    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    public static void register(String point, Object extension) {
        EXTENSIONS.computeIfAbsent(point, k -> new CopyOnWriteArrayList<>()).add(extension);
    }

    public static <T> HRPluginProxy<T> create(T service, Class<T> type, String point, PluginFilter filter) {
        List<T> targets = new ArrayList<>();
        targets.add(service);
        EXTENSIONS.getOrDefault(point, List.of()).forEach(extension -> targets.add(type.cast(extension)));
        return new HRPluginProxy<>(targets);
    }
}
