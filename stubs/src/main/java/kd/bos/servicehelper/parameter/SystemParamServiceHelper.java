/*
 * Stand-in for the host platform: system parameters, read from the rows of the entity
 * bos_sysparam in the data store: appid (empty for a public parameter), org (0 or empty: every
 * org), name and value. A row of the asked org wins over a row for every org; no row gives null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    private static Object load(String appId, long orgId, String name) {
        Object anyOrgValue = null;
        for (DynamicObject row : QueryServiceHelper.query("bos_sysparam", "appid, org, name, value",
                new QFilter[] {new QFilter("name", "=", name)})) {
            if (!appId.equals(row.getString("appid"))) {
                continue;
            }
            long org = row.getLong("org");
            if (org == orgId) {
                return row.get("value");
            }
            if (org == 0L) {
                anyOrgValue = row.get("value");
            }
        }
        return anyOrgValue;
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        Long orgId = appParam.getOrgId();
        return load(appParam.getAppId() == null ? "" : appParam.getAppId(), orgId == null ? 0L : orgId, name);
    }

    public static Object loadPublicParameterFromCache(String name) {
        return load("", 0L, name);
    }
}
