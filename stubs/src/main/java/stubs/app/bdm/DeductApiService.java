/*
 * Replacement of outside code (the base data app's Leqi deduction service): forwards each request
 * (JSON with api_type and the channel's fields) to the Leqi platform, whose address is the
 * setting lq.server.url (host.properties or a system property; the platform's replacement is
 * stubs.server.LqServer), and gives back the platform's answer {errcode, description, data}.
 */
package stubs.app.bdm;

import java.io.IOException;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.HttpClientUtils;
import stubs.host.HostSettings;

public class DeductApiService {

    public JSONObject send(JSONObject param) {
        String url = HostSettings.get("lq.server.url", null);
        if (url == null) {
            return TaxRecords.answer("69500", "乐企服务地址未配置(lq.server.url)", null);
        }
        try {
            return JSON.parseObject(HttpClientUtils.postjson(url, Collections.emptyMap(), param.toJSONString()));
        } catch (IOException e) {
            return TaxRecords.answer("69500", "乐企服务调用失败:" + e.getMessage(), null);
        }
    }
}
