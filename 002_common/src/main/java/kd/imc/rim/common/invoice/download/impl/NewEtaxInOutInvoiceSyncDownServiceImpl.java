/*
 * Sync variant of the in/out invoice download: the constructor sets dkType to "4", and each call
 * passes the request body to NewEtaxDeductService.downFullInvoiceSync for the given organization
 * without applying for a download task first.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 新电子税局进销项同步下载：不申请任务，按开票日期分页同步下载(配置为同步下载的税号)
 */
public class NewEtaxInOutInvoiceSyncDownServiceImpl extends ShuipanNewInOutInvoiceDownServiceImpl {

    public NewEtaxInOutInvoiceSyncDownServiceImpl(boolean login) {
        super(login);
        dkType = "4";
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // A blank taxNo stops the call before any deduction service is built and returns code
        // "0201" with a prompt to check the certificate configuration for the tax number.
        if (StringUtils.isBlank(bodyParam.getString("taxNo"))) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确",
                    "NewEtaxInOutInvoiceSyncDownServiceImpl_0", "imc-rim-common"));
        }
        return new NewEtaxDeductService(orgId).downFullInvoiceSync(bodyParam);
    }
}
