/*
 * Fetches invoice file download results by passing the request body unchanged to
 * NewEtaxDeductService.downInvoiceFile for the given organization.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 数电发票文件下载(新电子税局、乐企)：按申请的任务号分页取文件下载结果
 */
public class NewEtaxInvoiceFileDownServiceImpl extends NewEtaxDownServiceImpl {

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        return new NewEtaxDeductService(orgId).downInvoiceFile(bodyParam);
    }
}
