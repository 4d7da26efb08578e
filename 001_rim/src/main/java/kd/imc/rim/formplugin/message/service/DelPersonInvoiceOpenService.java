/*
 * Removes one user's collection rows from the listed invoices and keeps the invoices themselves
 * and every other user's rows. The request is serialized to JSON, must hold a non-empty serialNos
 * array, and the user is resolved from userId and userType. A missing user, or no invoice matching
 * any serial number, aborts with a MsgException. The serial number of each loaded invoice is
 * recorded, so serial numbers that matched nothing are reported in the data of a success result
 * instead of failing the call.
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 接口,删除个人发票：删除用户(userId)在发票上的归集记录，发票本身保留
 */
public class DelPersonInvoiceOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(DelPersonInvoiceOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("删除个人发票接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // A body that parses to null is treated like an empty list, so both reach the same
        // PARAM_NULL error.
        JSONArray serialNos = jsonObj == null ? null : jsonObj.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "DelPersonInvoiceOpenService_0", "imc-rim-formplugin", new Object[0]));
        }
        String userId = jsonObj.getString("userId");
        // Only the left element of the returned pair is used below, as the key compared with the
        // primary key of each collect_user.
        Pair<String, String> userInfo = FpzsMainService.getUser(userId, jsonObj.getString("userType"));
        if (userInfo == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("用户%1$s不存在。",
                    "BillCreateService_3", "imc-rim-formplugin", new Object[0]), userId));
        }
        String collectUserId = userInfo.getLeft();
        // One query with an in filter fetches all requested invoices, loading only the id, the
        // serial number and the collection entry fields.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,collect_user_entry,collect_user_entry.collect_user",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        // The call fails only when none of the serial numbers match; a partial match goes on.
        if (invoices == null || invoices.length == 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("查无此票", "DelPersonInvoiceOpenService_1", "imc-rim-formplugin", new Object[0]));
        }
        List<String> exists = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            exists.add(invoice.getString("serial_no"));
            DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
            for (DynamicObject user : users) {
                DynamicObject collectUser = user.getDynamicObject("collect_user");
                // Only the rows of this user are removed; other users keep the invoice.
                if (collectUser != null && collectUserId.equals(String.valueOf(collectUser.getPkValue()))) {
                    // Each matching row is deleted by its own primary key through the entry's
                    // type, with one delete call per row, rather than by saving the invoice.
                    DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[]{user.getPkValue()});
                }
            }
        }
        // The requested list is copied before removeAll so the JSON array is left as it was; for a
        // request [A, B, C] where A and C are found, the data names [B].
        List<String> notExists = new ArrayList<>(serialNos.toJavaList(String.class));
        notExists.removeAll(exists);
        ApiResult result = successResult();
        if (!notExists.isEmpty()) {
            result.setData(String.format(ResManager.loadKDString("%s不存在", "RelayInvoiceOpenService_0",
                    "imc-rim-formplugin", new Object[0]), notExists.toString()));
        }
        return result;
    }
}
