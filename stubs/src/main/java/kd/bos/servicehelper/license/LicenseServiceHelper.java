/*
 * Stand-in for the host platform: the host's licence service. This host holds no licence for any
 * app, so every answer is "not licensed".
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "应用" + appId + "未获得许可，业务对象" + bizObjNumber + "不可用");
    }
}
