package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 接口请求重试：答复为空或需要重试(错误码在重试错误码中，或由调用方判断)时，间隔 sleepTime 毫秒后再次请求，最多重试 retryTime 次
 */
public class RimRetryPostUtil {

    private static Log LOGGER = LogFactory.getLog(RimRetryPostUtil.class);

    private RimRetryPostUtil() {
    }

    /**
     * @param post       请求
     * @param retryCodes 需要重试的错误码
     * @param retryTime  重试次数
     * @param sleepTime  重试间隔(毫秒)
     * @return 最后一次请求的答复，可能为 null
     */
    public static JSONObject retryPost(Supplier<JSONObject> post, Set<String> retryCodes, int retryTime, int sleepTime) {
        return retryPost(post, result -> retryCodes != null && retryCodes.contains(result.getString("errcode")),
                retryTime, sleepTime);
    }

    /**
     * @param post       请求
     * @param needRetry  答复是否需要重试(答复为空时总是重试)
     * @param retryTime  重试次数
     * @param sleepTime  重试间隔(毫秒)
     * @return 最后一次请求的答复，可能为 null
     */
    public static JSONObject retryPost(Supplier<JSONObject> post, Predicate<JSONObject> needRetry, int retryTime,
            int sleepTime) {
        JSONObject result = post.get();
        int times = 0;
        while ((result == null || needRetry.test(result)) && times < retryTime) {
            times++;
            LOGGER.info("请求需要重试，第{}次，上次答复:{}", times, result);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return result;
                }
            }
            result = post.get();
        }
        return result;
    }
}
