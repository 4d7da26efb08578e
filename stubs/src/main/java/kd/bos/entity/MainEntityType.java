/*
 * Stand-in for the host platform: the type of an entity's main (head) row, with the app it
 * belongs to.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private String appId;
    private String mainOrg;
    private String extendName;
    private String dbRouteKey;
    private DynamicObject fromDatabase;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The declared app, else the entity name's prefix ("rim" for "rim_invoice"). */
    public String getAppId() {
        if (appId == null && getName() != null && getName().indexOf('_') > 0) {
            return getName().substring(0, getName().indexOf('_'));
        }
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public void setFromDatabase(DynamicObject fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The head fields by name (entries left out). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
