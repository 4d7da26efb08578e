/* Stand-in for the host platform: a web API plug-in; the host calls doCustomService with the request's parameters. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
