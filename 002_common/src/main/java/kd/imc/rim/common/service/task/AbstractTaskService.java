/*
 * Picks the handler for a stored background task by its type string and gives each handler a
 * shared way to build a success result. Only "syncWx" has a handler; any other type gets null.
 */
package kd.imc.rim.common.service.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.ResultContant;

public abstract class AbstractTaskService {

	public static AbstractTaskService newInstance(String taskType) {
		if ("syncWx".equals(taskType)) {
			return new SyncWxInvoiceTaskService();
		}
		return null;
	}

	public abstract JSONObject toTask(DynamicObject taskObject);

	/**
	 * Wraps data in the standard success object that ResultContant.isSuccess later checks.
	 */
	protected JSONObject success(Object data) {
		return ResultContant.createSuccessJSONObject(data);
	}
}
