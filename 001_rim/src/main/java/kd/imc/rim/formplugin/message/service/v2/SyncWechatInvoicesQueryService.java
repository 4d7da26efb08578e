/*
 * Reports the state of a task started by the WeChat invoice sync, looked up by taskNo.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.service.task.TaskService;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

public class SyncWechatInvoicesQueryService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = new ApiResult();
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject param = JSONObject.parseObject(json);
        TaskService service = new TaskService();
        DynamicObject task = service.queryTask(param.getString("taskNo"));
        // An unknown taskNo gives code "0099" with no data.
        if (task == null) {
            result.setErrorCode("0099");
            result.setMessage(ResManager.loadKDString("任务不存在","SyncWechatInvoicesQueryService_0", "imc-rim-formplugin"));
        } else {
            JSONObject data = new JSONObject();
            String status = task.getString("status");
            // The stored status maps as follows: "0" gives "in-process" with "0000"; "2" gives
            // "complete" with "0098" and the task's errormsg; any other value gives "complete"
            // with "0000".
            data.put("status","complete");
            result.setErrorCode("0000");
            if("0".equals(status)){
                data.put("status","in-process");
            }
            if("2".equals(status)){
                result.setErrorCode("0098");
                result.setMessage(task.getString("errormsg"));
            }
            result.setData(data);
        }
        return result;
    }
}
