// Stand-in for the host platform's entity type: its name and the properties its definer declared.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private static final Map<String, DataEntityPropertyCollection> DECLARED = new ConcurrentHashMap<>();

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The host part declares an entity's properties. */
    public static void declare(String name, IDataEntityProperty... properties) {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(Arrays.asList(properties));
        DECLARED.put(name, collection);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return DECLARED.getOrDefault(name, new DataEntityPropertyCollection());
    }
}
