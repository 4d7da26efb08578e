/*
 * Runs a long-polling loop on a pool thread, carrying the request context, that fetches messages
 * for one page from a remote service and hands them on to the client. A cache entry keyed by the
 * page id acts as the loop's timer, and a distributed lock on the same id lets only one loop run
 * per page. After getting an access token from AwsFpyService, each round checks the timer and
 * whether the page is still open, then polls the remote url. On a successful message it delivers
 * the data to linkKey and calls the receipt url.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 长轮询结果
 */
public class PollAwsFpyService {

    private static Log logger = LogFactory.getLog(PollAwsFpyService.class);

    /**
     * Lifetime handed to CacheHelper.put for the page's timer entry; the loop ends once that entry
     * has expired.
     */
    private static int timeout = 600;

    /**
     * 长轮询
     *  @param config 配置参数
     * @param fpzsPageId 页面ID
     * @param linkKey 页面键值
     */
    public void receive(JSONObject config,String fpzsPageId, String linkKey) {
        ThreadPools.executeOnceIncludeRequestContext("PollAwsFpyService-receive", () -> {
            //定时
            String timeCache = "PollAwsTime" + fpzsPageId;
            // Written before taking the lock, so a repeated call for the same page renews the
            // timer of a loop already running even when its own tryLock fails.
            CacheHelper.put(timeCache, String.valueOf(System.currentTimeMillis()), timeout);
            //加锁 同一个页面 同一时间只能有一个有效请求
            try (DLock lock = DLock.create("PollAws-" + fpzsPageId)) {
                // Only one loop per page id runs at a time across nodes; a second caller just logs
                // and returns without polling.
                if (lock.tryLock()) {
                    RequestContext req = RequestContext.get();
                    String system = config.getString("client_id");
                    // The ten parameter carries the tenant id when a request context is present,
                    // otherwise the client_id.
                    if(req!=null){
                        system = req.getTenantId();
                    }
                    AwsFpyService service = AwsFpyService.newInstance();
                    String token = null;
                    try {
                        token = service.getAccessToken(config.getString("client_id"), config.getString("client_secret"));
                    } catch (IOException e) {
                        logger.error("PollAwsFpyService-token",e);
                        return;
                    }
                    // A failed token request, by exception or null result, ends the task without
                    // polling.
                    if (token == null) {
                        logger.info("PollAwsFpyService-获取token失败");
                        return;
                    }
                    String pollUrl = service.getUrl("msg_polling", token) + "&key=" + linkKey + "&ten=" + system;
                    String receiptUrl = service.getUrl("msg_receipt", token) + "&key=" + linkKey;
                    logger.info("PollAwsFpyService-pollUrl:{}", pollUrl);
                    String sameIndexPageId = RimConfigUtils.getConfig("mobile_index_same_indexPageId");
                    while (true) {
                        String time = CacheHelper.get(timeCache);
                        if (org.apache.commons.lang3.StringUtils.isEmpty(time)) {
                            logger.info("PollAwsFpyService-{}超时{}", linkKey,fpzsPageId);
                            break;
                        }
                        // 查询页面是否还存在
                        IFormView formView = SessionManager.getCurrent().getView(fpzsPageId);
                        // The loop also stops, clearing its timer, when the page is gone from the
                        // session, unless mobile_index_same_indexPageId is "1"; then only timer
                        // expiry or a connection failure ends it.
                        if (null == formView && !"1".equals(sameIndexPageId)) {
                            CacheHelper.remove(timeCache);
                            logger.info("PollAwsFpyService-{}页面已经关闭:{}", linkKey,fpzsPageId);
                            break;
                        }
                        String result = HttpUtil.doGet(pollUrl, service.getProxy());
                        // A null response is treated as a connection failure and ends polling; an
                        // empty one means no message yet and polls again at once.
                        if (result == null) {
                            logger.info("PollAwsFpyService-{}连接失败:{}", linkKey,fpzsPageId);
                            break;
                        } else {
                            if (org.apache.commons.lang3.StringUtils.isEmpty(result)) {
                                continue;
                            }
                            logger.info("PollAwsFpyService-{},getResult:{}", linkKey,result);
                            JSONObject resultObj = JSONObject.parseObject(result);
                            if (ResultContant.isSuccess(resultObj)) {
                                try {
                                    // With enablesocket set to "0" the payload is left in the
                                    // cache under linkKey for 2*60; otherwise it is pushed to
                                    // linkKey through the message sender. A receipt call follows
                                    // either way, and responses that are not successful just go
                                    // round the loop again.
                                    boolean disableSocket = "0".equals(RimConfigUtils.getConfig("rim_fpzs", "enablesocket"));
                                    if(disableSocket){
                                        CacheHelper.put(linkKey,resultObj.getJSONObject("data").getString("data"), 2*60);
                                    }else{
                                        MsgSendFactory.getSender().send(linkKey,resultObj.getJSONObject("data").getString("data"));
                                    }
                                    String recip = HttpUtil.doGet(receiptUrl, service.getProxy());
                                    logger.info("PollAwsFpyService-{},receipResult:{},disableSocket:{}", linkKey,recip,disableSocket);
                                } catch (Exception ee) {
                                }
                            }
                        }
                    }
                } else {
                    logger.info("PollAwsFpyService-{}-{}长轮询处理中", linkKey);
                }
            }
        });
    }
}
