/*
 * Replacement of outside code (the base data app's helper for fully digital e-invoice accounts):
 * answers from the app's account settings, the rows of bdm_einvoice_account in the data store
 * (taxno, clientid, clientsecret, encryptkey and the account entries: account, isenable,
 * isdefault, accounttype, defaultbusiness).
 */
package stubs.app.bdm;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.server.TaxAuthority;

public class AllEInvoiceInputHelper {

    private static final String FIELDS = "taxno, clientid, clientsecret, encryptkey, entryentity.account, entryentity.isenable,"
            + " entryentity.isdefault, entryentity.accounttype, entryentity.defaultbusiness";

    private static DynamicObject settings(JSONObject param) {
        String taxNo = param.getString("taxNo");
        if (taxNo == null || taxNo.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", FIELDS, new QFilter[] {new QFilter("taxno", "=", taxNo)});
    }

    private static boolean isInputEntry(DynamicObject entry) {
        return "1".equals(entry.getString("isenable")) && "1".equals(entry.getString("isdefault"))
                && ("2".equals(entry.getString("defaultbusiness")) || "3".equals(entry.getString("defaultbusiness")))
                && ("2".equals(entry.getString("accounttype")) || "3".equals(entry.getString("accounttype")));
    }

    /** The enabled default input account of the tax number (param taxNo), or null. */
    public String getInputEleAccount(JSONObject param) {
        DynamicObject settings = settings(param);
        if (settings == null) {
            return null;
        }
        for (DynamicObject entry : settings.getDynamicObjectCollection("entryentity")) {
            if (!entry.getString("account").isEmpty() && isInputEntry(entry)) {
                return entry.getString("account");
            }
        }
        return null;
    }

    /** The invoice cloud tenant of the tax number (clientId, clientSecret, encryptKey) as JSON text. */
    public String getAwsTenantConfig(JSONObject param) {
        DynamicObject settings = settings(param);
        if (settings == null || settings.getString("clientid").isEmpty()) {
            return TaxRecords.answer("9999", "未配置数电租户信息", null).toJSONString();
        }
        JSONObject data = new JSONObject();
        data.put("clientId", settings.getString("clientid"));
        data.put("clientSecret", settings.getString("clientsecret"));
        data.put("encryptKey", settings.getString("encryptkey"));
        return TaxRecords.answer(TaxRecords.SUCCESS, "成功", data).toJSONString();
    }

    /**
     * Whether the account (param account) of the tax number may work on the e-tax bureau: it must
     * be an enabled account of the tax number, and with checkAuth 1 one that holds input
     * authority. Answers JSON text; on success data.skssq is the taxpayer's current tax period at the
     * tax authority (stubs.server.TaxAuthority), and data.loginWebUrl the bureau's login page when
     * the account must log in there by hand (TaxAuthority.requireLogin).
     */
    public String checkLogin(JSONObject param) {
        DynamicObject settings = settings(param);
        String account = param.getString("account");
        if (settings != null && account != null) {
            for (DynamicObject entry : settings.getDynamicObjectCollection("entryentity")) {
                if (!account.equals(entry.getString("account")) || !"1".equals(entry.getString("isenable"))) {
                    continue;
                }
                if ("1".equals(param.getString("checkAuth")) && !("2".equals(entry.getString("accounttype"))
                        || "3".equals(entry.getString("accounttype")))) {
                    return TaxRecords.answer("99712", "账号无进项业务权限", null).toJSONString();
                }
                JSONObject data = new JSONObject();
                data.put("skssq", TaxAuthority.get().getTaxPeriod(param.getString("taxNo")));
                if (TaxAuthority.get().takeManualLogin(param.getString("taxNo"))) {
                    data.put("loginWebUrl", "/etax/login?taxNo=" + param.getString("taxNo"));
                }
                return TaxRecords.answer(TaxRecords.SUCCESS, "登录成功", data).toJSONString();
            }
        }
        return TaxRecords.answer("99711", "需要手工登录", null).toJSONString();
    }
}
