/*
 * Stand-in for the host platform: the properties of an entity type, in the order they were
 * declared or learned, also reachable by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, IDataEntityProperty> byName = new ConcurrentHashMap<>();

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name);
    }

    @Override
    public synchronized boolean add(IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(property.getName(), property);
        if (old != null) {
            set(indexOf(old), property);
            return true;
        }
        return super.add(property);
    }
}
