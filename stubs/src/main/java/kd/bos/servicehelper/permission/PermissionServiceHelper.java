/*
 * Stand-in for the host platform: function permissions of users. Admin users (host.properties
 * admin.user.ids) and super users (super.user.ids) hold every permission in every org. Any other
 * user holds a permission item of a form in an org when the host's permission table
 * t_perm_userpermdetail has the row (user, org as fdimid, form, item) and t_perm_disfunperm does
 * not disable it. Answers are cached until CacheMrg is cleared.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.HostSettings;

public class PermissionServiceHelper {

    private static final String GRANTED_ORGS = "select distinct d.fdimid from t_perm_userpermdetail d where d.fuserid = ?"
            + " and d.fentitytypeid = ? and d.fpermitemid = ? and not exists (select 1 from t_perm_disfunperm f"
            + " where f.fuserid = d.fuserid and f.forgid = d.fdimid and f.fentitytypeid = d.fentitytypeid"
            + " and f.fpermitemid = d.fpermitemid)";
    private static final String USER_ORGS = "select distinct fdimid from t_perm_userpermdetail where fuserid = ?";

    private static boolean listed(String setting, long userId) {
        return Arrays.asList(HostSettings.get(setting, "").split("\\s*,\\s*")).contains(String.valueOf(userId));
    }

    public static boolean isAdminUser(long userId) {
        return CacheMrg.admin(userId, id -> listed("admin.user.ids", id) || listed("super.user.ids", id));
    }

    public static boolean isSuperUser(long userId) {
        return listed("super.user.ids", userId);
    }

    /** 1 when the user holds the permission item of the form in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityId, String permItemId) {
        if (isAdminUser(userId)) {
            return 1;
        }
        return grantedOrgs(userId, entityId, permItemId).contains(orgId) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        if (isAdminUser(userId)) {
            return new HasPermOrgResult(true, allOrgs());
        }
        return new HasPermOrgResult(false, new ArrayList<>(grantedOrgs(userId, entityId, permItemId)));
    }

    /** The orgs in which the user holds any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        if (isAdminUser(userId)) {
            return new HasPermOrgResult(true, allOrgs());
        }
        List<Long> orgs = CacheMrg.permission(userId + "|*", key -> queryOrgs(USER_ORGS, userId));
        return new HasPermOrgResult(false, orgs);
    }

    private static Set<Long> grantedOrgs(long userId, String entityId, String permItemId) {
        return CacheMrg.permission(userId + "|" + entityId + "|" + permItemId,
                key -> new LinkedHashSet<>(queryOrgs(GRANTED_ORGS, userId, entityId, permItemId)));
    }

    private static List<Long> queryOrgs(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Long> orgs = new ArrayList<>();
            while (rs.next()) {
                orgs.add(rs.getLong(1));
            }
            return orgs;
        });
    }

    private static List<Long> allOrgs() {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
