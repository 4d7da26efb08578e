/*
 * Starts an asynchronous task that syncs invoices from the WeChat invoice folder. It checks the
 * collection date range, resolves the user and reads that user's phone from bos_user. Phone and
 * dates go into a task record of type "syncWx", and TaskService is started. The returned taskNo is
 * what the query service takes in order to report progress.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.task.TaskService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SyncWechatInvoicesService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(SyncWechatInvoicesService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = new ApiResult();
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("同步微信票夹{}",json);
        JSONObject param = JSONObject.parseObject(json);
        Date startDate = null;
        Date endDate = null;
        // Dates that cannot be parsed give error "0005" here; missing dates come back as null and
        // are caught by the next check.
        try {
            startDate = param.getDate("createTimeStart");
            endDate = param.getDate("createTimeEnd");
        }catch (Exception e) {
            throw new MsgException("0005",ResManager.loadKDString("采集日期起或采集日期止格式错误","SyncWechatInvoicesService_1", "imc-rim-formplugin"));
        }
        if(startDate == null || endDate == null){
            throw new MsgException("0005",ResManager.loadKDString("采集日期起和采集日期止不能为空","SyncWechatInvoicesService_2", "imc-rim-formplugin"));
        }
        // The end date may be at most 365 days after midnight of the start day. So a start at any
        // time on day D allows an end up to midnight at the start of day D+365, and one second
        // later fails.
        if(DateUtils.addDay(DateUtils.trunc(startDate),365).compareTo(endDate) < 0){
            throw new MsgException("0005",
                    String.format(ResManager.loadKDString("采集日期止-采集日期起不能超过%1$s天","SyncWechatInvoicesService_3", "imc-rim-formplugin"),365));
        }

        Pair<String, String> pair = FpzsMainService.getUser(param.getString("userId"), param.getString("userType"));
        if (pair == null) {
            throw new MsgException("0006",ResManager.loadKDString("用户不存在","SyncWechatInvoicesService_4", "imc-rim-formplugin"));
        }
        // The left value of the user pair is converted to a long and used as the bos_user id.
        Long userId =  BigDecimalUtil.transDecimal(pair.getLeft()).longValue();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject dynamicObjects = QueryServiceHelper.queryOne("bos_user", "id,username,phone,number",
                new QFilter[]{qFilter});
        // A user with no phone stored gives "0006", because the phone is the sync key and is also
        // part of the task number.
        if(StringUtils.isEmpty(dynamicObjects.getString("phone"))){
            throw new MsgException("0006",ResManager.loadKDString("所传入用户未维护手机号，请前往：基础服务云-人员中维护手机号信息","SyncWechatInvoicesService_0", "imc-rim-formplugin"));
        }
        // The same phone and date range always give the same task number.
        String taskNo = getTaskNo(dynamicObjects.getString("phone"),param.getDate("createTimeStart"),param.getDate("createTimeEnd"));
        TaskService service = new TaskService();
        JSONObject content = new JSONObject();
        content.put("phone",dynamicObjects.getString("phone"));
        content.put("createTimeStart",param.getDate("createTimeStart"));
        content.put("createTimeEnd",param.getDate("createTimeEnd"));
        // The task content holds only the phone and the two dates; the sync itself runs when the
        // TaskService processes the task.
        service.createTask(taskNo,"syncWx",content);
        service.start(1);
        JSONObject data = new JSONObject();
        data.put("taskNo",taskNo);
        result.setData(data);
        result.setErrorCode("0000");
        return result;
    }

    /**
     * Concatenates the phone with the formatted start and end dates, then returns "wx" followed by
     * the MD5 hex of that string.
     */
    private String getTaskNo(String phone,Date start,Date end){
        StringBuilder sb = new StringBuilder();
        sb.append(phone);
        sb.append(DateUtils.format(start));
        sb.append(DateUtils.format(end));
        return "wx" + MD5.md5Hex(sb.toString());
    }

}
