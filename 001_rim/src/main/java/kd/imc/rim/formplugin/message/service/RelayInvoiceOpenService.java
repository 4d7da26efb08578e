/*
 * Moves the collection rows of the listed invoices from one user to another. Both users are
 * resolved first, so an unknown user aborts the call before any invoice is read. An invoice in an
 * allowed status either has the first row of the giving user rewritten to the receiver or, when it
 * has no such row, gains a new row for the receiver. All such invoices are saved in one call.
 * Invoices in other statuses are collected and reported by an exception raised after that save,
 * with the unmatched serial numbers passed along.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 接口,发票指派：把发票从指派人(fromUserId)的归集记录转给被指派人(toUserId)，只有未用发票可以指派
 */
public class RelayInvoiceOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(RelayInvoiceOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("发票指派接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONArray serialNos = jsonObj == null ? null : jsonObj.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "RelayInvoiceOpenService_1", "imc-rim-formplugin", new Object[0]));
        }
        // toUser is resolved before fromUser, so when both are unknown the error names the
        // receiving user id.
        Long toUser = getUserId(jsonObj.getString("toUserId"), jsonObj.getString("toUserType"));
        Long fromUser = getUserId(jsonObj.getString("fromUserId"), jsonObj.getString("fromUserType"));

        // rim_user is loaded so that both user fields of a row can be rewritten; no matching
        // invoice at all is not an error here, and every serial number then lands in the not-found
        // list.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,invoice_code,invoice_no,expense_status,collect_user_entry,collect_user_entry.collect_user,collect_user_entry.rim_user",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        List<String> exists = new ArrayList<>(invoices.length);
        List<String> failList = new ArrayList<>(8);
        List<DynamicObject> saveList = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serial_no");
            exists.add(serialNo);
            String expenseStatus = invoice.getString("expense_status");
            // Only unused invoices (status "1" or blank) may be handed on.
            if (!"1".equals(expenseStatus) && StringUtils.isNotEmpty(expenseStatus)) {
                failList.add(serialNo);
                continue;
            }
            DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
            boolean changed = false;
            for (DynamicObject user : users) {
                DynamicObject collectUser = user.getDynamicObject("collect_user");
                // Both ids are compared as strings, so a Long id and the row's primary key match
                // whatever their numeric types; the break means only the first matching row
                // changes.
                if (collectUser != null && String.valueOf(fromUser).equals(String.valueOf(collectUser.getPkValue()))) {
                    // The receiver's id goes into collect_user and rim_user alike, keeping the two
                    // fields of the row in step.
                    user.set("collect_user", toUser);
                    user.set("rim_user", toUser);
                    changed = true;
                    break;
                }
            }
            // An invoice without a row of the handing-over user gets a new row for the receiver.
            if (!changed) {
                DynamicObject user = users.addNew();
                user.set("collect_user", toUser);
                user.set("rim_user", toUser);
            }
            saveList.add(invoice);
        }
        // Saving happens before status failures are reported, so invoices that passed stay
        // transferred even when the call ends in an exception.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
        List<String> notExists = new ArrayList<>(serialNos.toJavaList(String.class));
        notExists.removeAll(exists);
        if (!failList.isEmpty()) {
            // The message lists the rejected serial numbers, for example [S2], and notExists goes
            // along as the exception's extra argument.
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("非未用发票不能指派：%s",
                    "RelayInvoiceOpenService_2", "imc-rim-formplugin", new Object[0]), failList), notExists);
        }
        ApiResult result = successResult();
        if (!notExists.isEmpty()) {
            result.setData(String.format(ResManager.loadKDString("%s不存在", "RelayInvoiceOpenService_0",
                    "imc-rim-formplugin", new Object[0]), notExists.toString()));
        }
        return result;
    }

    /**
     * Resolves a user and returns the left element of the pair as a Long; an unknown user raises
     * MsgException, and a non-numeric left element makes Long.valueOf throw NumberFormatException.
     */
    private Long getUserId(String userId, String userType) {
        Pair<String, String> userInfo = FpzsMainService.getUser(userId, userType);
        if (userInfo == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("用户%1$s不存在。",
                    "BillCreateService_3", "imc-rim-formplugin", new Object[0]), userId));
        }
        return Long.valueOf(userInfo.getLeft());
    }
}
