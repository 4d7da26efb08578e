package kd.imc.rim.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the host's licence answer for the form that is about to open (app "rim" when the show
 * parameter names none) and cancels the opening when the answer is not licensed.
 */
final class LicenseCheckService {

    private static Log logger = LogFactory.getLog(LicenseCheckService.class);

    private static final String APP_ID = "rim";

    private LicenseCheckService() {
    }

    static void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        // An empty app id on the show parameter falls back to "rim", so forms opened without one
        // are checked against this app.
        String appId = StringUtils.isEmpty(parameter.getAppId()) ? APP_ID : parameter.getAppId();
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(appId, parameter.getFormId());
        // A null answer counts as unlicensed, and so does a hasLicense that is null or false.
        if (result == null || !Boolean.TRUE.equals(result.getHasLicense())) {
            String msg = result == null ? null : result.getMsg();
            logger.info("许可校验不通过：{},{},{}", appId, parameter.getFormId(), msg);
            e.setCancel(true);
            // The host's own message is shown when it gives one; otherwise the localized default
            // text is used.
            e.setCancelMessage(StringUtils.isEmpty(msg)
                    ? ResManager.loadKDString("当前应用未获得许可，无法打开该页面", "LicenseCheckService_0", "imc-rim-common", new Object[]{})
                    : msg);
        }
    }
}
