/*
 * Stand-in for the host platform: user information, read from the rows of the entity bos_user in
 * the data store (id, name, phone, email, picturefield). The default user of host.properties
 * (context.user.id, context.user.name, context.user.phone, context.user.email) is known even without a row.
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.HostSettings;

public final class UserServiceHelper {

    private static final String FIELDS = "id, name, phone, email, picturefield";

    private UserServiceHelper() {
    }

    private static Map<String, Object> info(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", FIELDS,
                new QFilter[] {new QFilter("id", "=", userId)});
        if (user != null) {
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", user.getLong("id"));
            Object name = user.get("name");
            info.put("name", name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : name);
            info.put("phone", user.get("phone"));
            info.put("email", user.get("email"));
            info.put("picturefield", user.get("picturefield"));
            return info;
        }
        if (!String.valueOf(userId).equals(HostSettings.get("context.user.id", null))) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(8);
        info.put("id", userId);
        info.put("name", HostSettings.get("context.user.name", null));
        info.put("phone", HostSettings.get("context.user.phone", null));
        info.put("email", HostSettings.get("context.user.email", null));
        return info;
    }

    /** Name, phone, email and picture of the user (name as text), or null for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        return info(userId);
    }

    /** One map per known user (id as Long, name as a multi-language value), in the given order. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            Map<String, Object> info = userId == null ? null : info(userId);
            if (info != null) {
                Object name = info.get("name");
                info.put("name", name == null ? null : new OrmLocaleValue(name.toString()));
                users.add(info);
            }
        }
        return users;
    }
}
