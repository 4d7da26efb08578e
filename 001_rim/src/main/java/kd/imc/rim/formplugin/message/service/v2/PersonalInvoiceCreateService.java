/*
 * Links the calling user to the invoices named in the request, in each invoice's
 * collect_user_entry rows. After the required fields are checked, the user is resolved in one of
 * two ways. If userType is present, FpzsMainService.getUser gives a collect-user key. If not,
 * RimUserService.createRimUser gives a rim user id. The invoices matching serialNos are loaded,
 * and a row is added to each one that lacks this user. All are saved, and serial numbers that
 * matched no invoice come back in the result data.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 绑定用户与发票关系服务
 */
public class PersonalInvoiceCreateService extends AbstractMessageServie {
	private static Log LOGGER = LogFactory.getLog(PersonalInvoiceCreateService.class);

	@Override
	public ApiResult doBusiness(Object reqObject) {
		String json = SerializationUtils.toJsonString(reqObject);
		LOGGER.info("绑定用户发票关系接口-请求参数：{}：", json);
		JSONObject jsonObj = JSONObject.parseObject(json);
		// The operation name is stored on the request object before any fields are read.
		jsonObj.put("rim_operate_method", "personalInvoiceCreate");
		String userId = jsonObj.getString("userId");
		String resource = jsonObj.getString("resource");

		JSONArray serialNos;
		try {
			serialNos = jsonObj.getJSONArray("serialNos");

			// userId, resource and a non-empty serialNos array are all required; userType is
			// optional and decides how the user is resolved below.
			if (StringUtils.isEmpty(userId) || Objects.isNull(serialNos) || serialNos.isEmpty()
					|| StringUtils.isEmpty(resource)) {
				throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
						ResManager.loadKDString("请求参数错误", "RecognitionCheckRemoteService_1",
								"imc-rim-formplugin", new Object[0]));
			}

		} catch (Exception e) {
			// Any failure while reading serialNos lands here, including the MsgException thrown
			// just above, so every case gives the same parameter error.
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("请求参数错误",
					"RecognitionCheckRemoteService_1", "imc-rim-formplugin", new Object[0]));
		}

		String userType = jsonObj.getString("userType");
		// getUser runs whether or not userType is given, but its result is used only in the
		// userType branch; its left value is taken as the primary key of the collect user.
		Pair<String, String> userInfo = FpzsMainService.getUser(jsonObj.getString("userId"), userType);
		String collectUser = null;
		Long rimUser = 0L;
		if (StringUtils.isNotEmpty(userType)) {
			if (userInfo == null) {
				throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
						String.format(ResManager.loadKDString("用户%1$s不存在。", "BillCreateService_3", "imc-rim-formplugin",
								new Object[0]), userId));
			} else {
				collectUser = userInfo.getLeft();
			}
		} else {
			// Without userType the caller counts as a third-party user: the MD5 of tenant id,
			// resource and userId is passed as the key to createRimUser, which returns the rim
			// user id stored on the entry.
			String key = MD5.md5Hex(RequestContext.get().getTenantId() + resource + userId);
			if (!StringUtils.isEmpty(userId)) {
				rimUser = RimUserService.createRimUser(userId, resource, "third", key, "");
			}
		}
		// Only ids are queried here; the full invoices are loaded next because their entry rows
		// must be edited and saved.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_invoice", "id",
				new QFilter[] { new QFilter("serial_no", "in", serialNos) });
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
					ResManager.loadKDString("发票数据不存在", "InvoiceListMobilePlugin_19", "imc-rim-formplugin",
							new Object[0]));
		}
		Object invoiceIds[] = dynamicObjects.stream().map(s -> s.get("id")).toArray();
		DynamicObject mainObjs[] = BusinessDataServiceHelper.load(invoiceIds,
				EntityMetadataCache.getDataEntityType("rim_invoice"));
		List<String> exists = Lists.newArrayListWithExpectedSize(mainObjs.length);
		for (DynamicObject main : mainObjs) {
			// Each loaded invoice's serial number is recorded so that serial numbers with no
			// invoice can be reported after saving.
			exists.add(main.getString("serial_no"));
			DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
			boolean isExistUser = false;
			DynamicObject collect_user; // 采集用户
			// A row matches on collect_user primary key when a collect user was resolved, and
			// otherwise on rim_user; a rimUser of 0 never matches, so a row is always added in
			// that case.
			if (collectUser != null) {
				for (DynamicObject user : users) {
					collect_user = user.getDynamicObject("collect_user");
					if (collect_user != null) {
						if (collectUser.equals(String.valueOf(collect_user.getPkValue()))) {
							isExistUser = true;
							break;
						}
					}
				}
			} else {
				for (DynamicObject user : users) {
					Long rimUserDb = user.getLong("rim_user");
					if (rimUser > 0 && rimUserDb.equals(rimUser)) {
						isExistUser = true;
						break;
					}
				}
			}
			if (!isExistUser) {
				DynamicObject object = users.addNew();
				// Exactly one of collect_user and rim_user gets a real value and the other is set
				// to 0; both kinds of row record the current time and the context org.
				if (collectUser == null) {
					object.set("collect_user", 0L);
					object.set("rim_user", rimUser);
					object.set("collect_user_time", new Date());
					object.set("collect_user_org", RequestContext.get().getOrgId());
				} else {
					object.set("rim_user", 0L);
					object.set("collect_user", collectUser);
					object.set("collect_user_time", new Date());
					object.set("collect_user_org", RequestContext.get().getOrgId());
				}
			}

		}
		// 保存
		SaveServiceHelper.save(mainObjs);
		// 剔除存在的发票号码,如果有不存在的发票号码，返回提示
		serialNos.removeAll(exists);
		ApiResult result = successResult();
		// Example: serialNos ["A","B"] where only A exists leaves ["B"], which is put into the
		// "%s不存在" message as data; the call still returns the success result.
		if (!Objects.equals(0, serialNos.size())) {
			// 存在不存在的发票号码
			result.setData(String.format(ResManager.loadKDString("%s不存在", "RelayInvoiceOpenService_0",
					"imc-rim-formplugin", new Object[0]), serialNos.toString()));
		}
		return result;
	}

}
