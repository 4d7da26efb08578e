/*
 * Pulls a user's invoices from the remote service page by page and saves each page locally, for
 * one stored task. toTask reads the phone number and collection time range from the task's JSON
 * content. It then calls syncData with page numbers starting at 1, and each call posts one page
 * request and saves whatever comes back. A page shorter than the page size ends the run.
 */
package kd.imc.rim.common.service.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;

public class SyncWxInvoiceTaskService extends AbstractTaskService {


	private static Log LOGGER = LogFactory.getLog(SyncWxInvoiceTaskService.class);

	private final static int PAGE_SIZE = 200;

	@Override
	public JSONObject toTask(DynamicObject taskObject) {
		String content = taskObject.getString("content_tag");
		JSONObject json = JSONObject.parseObject(content);

		// At most 20 pages of 200, so one task pulls up to 4000 invoices. For example, 450
		// matching invoices come back as pages of 200, 200 and 50, and the loop stops after page
		// 3.
		for (int i = 1; i <= 20; i++) {
			int count = syncData(json.getString("phone"), json.getDate("createTimeStart"), json.getDate("createTimeEnd"), i);
			if (count < PAGE_SIZE) {
				break;
			}
		}
		// The task counts as a success once the loop finishes. A remote error does not reach this
		// line, because syncData throws and the exception goes to the caller.
		return success(null);
	}

	/**
	 * Returns the number of invoices saved from this page, or 0 when the call returned null, which
	 * also ends the paging loop.
	 */
	private int syncData(String phone, Date startDate, Date endDate, int pageNo) {
		JSONObject param = new JSONObject();
		param.put("pageNo", pageNo);
		param.put("pageSize", PAGE_SIZE);
		param.put("userPhone", phone);
		param.put("expenseInfo", "0");
		param.put("attachmentInfoFlag", "1");
		param.put("collectTimeStart", DateUtils.format(startDate));
		param.put("collectTimeEnd", DateUtils.format(endDate));
		LOGGER.info("同步微信票夹{}", param);
		RequestContext context = RequestContext.get();
		AwsFpyService serice = AwsFpyService.newInstance();
		// The request is sent on behalf of the current request context's organization, and the
		// same organization and context are used to save the results.
		JSONObject result = serice.postEncryptAppJson("syncWechatInvoices", context.getOrgId(), param);
		if (ResultContant.isSuccess(result)) {
		    JSONArray data = result.getJSONArray("data");
            InvoiceHisDataSyncService.saveInvoice(context.getOrgId(), context, data, phone);
            return data.size();
		} else if (result != null) {
		    // A non-null failure result becomes a MsgException carrying the remote errcode and
		    // description, and this stops the whole task.
		    throw new MsgException(result.getString("errcode"), result.getString("description"));
		}
		return 0;
	}

	

}
