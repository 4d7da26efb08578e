/*
 * Hands out cached push data keyed by a link key, taken either from a raw String request or from
 * the linkKey field of a JSON body. The cache key is the link key prefixed with rim_push:, and
 * when data is found it is parsed as JSON into the result. An empty cache entry still yields a
 * success result, with no data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口,查询推送消息：取发票助手以轮询方式推送的发票数据(rim_push:linkKey)，取到后即从缓存中移除
 */
public class PushMsgService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String linkKey;
        if (reqObject instanceof String) {
            linkKey = (String) reqObject;
        } else {
            JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
            linkKey = param == null ? null : param.getString("linkKey");
        }
        // A blank key fails with PARAM_NULL before the cache is read.
        if (StringUtils.isBlank(linkKey)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("linkKey不能为空", "PushMsgService_0", "imc-rim-formplugin", new Object[0]));
        }
        String cacheKey = "rim_push:" + linkKey;
        String dataJson = CacheHelper.get(cacheKey);
        ApiResult result = successResult();
        if (StringUtils.isNotEmpty(dataJson)) {
            // The pushed data is handed out once; a second query gets no data.
            CacheHelper.remove(cacheKey);
            result.setData(JSON.parse(dataJson));
        }
        return result;
    }
}
