/*
 * Stand-in for the host platform: form metadata lookups of the permission service, read from the
 * host's metadata table t_meta_entitydesign (form number, app id).
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public final class FormHelper {

    private FormHelper() {
    }

    /** The app id of each given form number that the metadata knows. */
    public static Map<String, String> getAppIdByFormNum(List<String> formNums) {
        Map<String, String> appIds = new HashMap<>(formNums.size());
        if (formNums.isEmpty()) {
            return appIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber, fbizappid from t_meta_entitydesign where 1=1");
        sql.appendIn(" and fnumber", formNums.toArray());
        return DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                appIds.put(rs.getString(1), rs.getString(2));
            }
            return appIds;
        });
    }
}
