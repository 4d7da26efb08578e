/*
 * Handles a bill deletion message. It converts the payload to JSON and copies billId, billNo,
 * resource, billType and status into an ExpenseDTO, together with any serial numbers. It then
 * deletes through ExpenseService, writes an expense log entry holding the raw JSON, pushes the
 * deletion through AbstractFpzsService and returns the default success result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.InvoiceLog;

import org.apache.commons.lang3.StringUtils;

public class BillDeleteService extends AbstractMessageServie {
    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(jsonObj.getString("billId"));
        dto.setExpenseNum(jsonObj.getString("billNo"));
        dto.setResource(jsonObj.getString("resource"));
        dto.setExpenseType(jsonObj.getString("billType"));
        dto.setStatus(jsonObj.getString("status"));
        String serialNos = jsonObj.getString("serialNos");
        // The string form of serialNos is used only to test for emptiness. For example, serialNos
        // ["A","B"] yields two ExpenseInvoiceDTOs that carry just those serial numbers, while a
        // missing value leaves the invoice list unset.
        if (!StringUtils.isEmpty(serialNos)) {
            JSONArray array = jsonObj.getJSONArray("serialNos");
            List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                String invoice = array.getString(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice);
                list.add(invoiceDto);
            }
            dto.setInvoiceList(list);
        }
        // 删除单据
        ExpenseService service = new ExpenseService();
        // The log and push steps run only if delete returns normally; an exception thrown here
        // propagates to the calling plugin, which maps it to an error result.
        service.delete(dto);
        InvoiceLog.insertExpenseLog("api删除单据",dto.getExpenseId(),dto.getExpenseNum(),json);

        AbstractFpzsService.newInstance().pushBdsByDelete(dto);

        return successResult();
    }
}
