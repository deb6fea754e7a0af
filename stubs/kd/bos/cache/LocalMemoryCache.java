// Stand-in for the host platform's local cache: a map of at most maxItemSize items.
package kd.bos.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final Map<String, Object> items;

    LocalMemoryCache(int maxItemSize) {
        items = Collections.synchronizedMap(new LinkedHashMap<String, Object>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > maxItemSize;
            }
        });
    }

    public Object get(String key) {
        return items.get(key);
    }

    public void put(String key, Object value) {
        items.put(key, value);
    }
}
