/*
 * Builds JSON command payloads for a front-end custom control (upload widget, scanner, websocket
 * link and timer), mostly from the "rim_fpzs" configuration and the current request context. Each
 * payload is pushed with setData, and its "operate" or "init" key tells the control what to do.
 * Scanner error events are turned into view notifications, and a boolean tells the caller whether
 * the event was handled as a described message. Recognition of scanned files runs asynchronously
 * on one shared fixed pool. In multi-tenant mode, a remote task or remote call is used in place of
 * the local task and the local cache.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckRemoteTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;

import org.apache.commons.lang3.StringUtils;

public class ScannerService {

    private static final int threadNum = 5;

    /**
     * A static pool shared by every caller, so at most threadNum recognition tasks run at once and
     * further submissions wait in the pool.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("scanner_check_pool", threadNum);

    private static final Log LOGGER = LogFactory.getLog(ScannerService.class);

    public final static String operate_invoice = "invoice";

    public final static String operate_attach = "attach";

    public static void startWebScoket(CustomControl cc, String key) {
        RequestContext requestContext = RequestContext.get();
        // The URL joins the client context path, the "msgwatch/" endpoint, the link key and a
        // session key name with the tenant id appended.
        String socketUrl = requestContext.getClientFullContextPath() + "msgwatch/?identifytype=" + key
                + "&tenantsessionkey=KERPSESSIONID" + requestContext.getTenantId();
        // 判断是否是https
        if (socketUrl.startsWith("https")) {
            socketUrl = "wss" + socketUrl.substring(5);
        } else if (socketUrl.startsWith("http")) {
            socketUrl = "ws" + socketUrl.substring(4);
        }
        JSONObject map = new JSONObject();
        map.put("operate", "open");
        map.put("qrcodeType", "cloudhub");
        map.put("socketUrl", socketUrl);
        map.put("linkKey", key);
        map.put("enableWebSocket", "1");
        // The websocket is on by default and is switched off either by the config value "0" or by
        // multi-tenant mode; either one is enough.
        if ("0".equals(RimConfigUtils.getConfig("rim_fpzs", "enablesocket"))) {
            map.put("enableWebSocket", "0");
        }
        if (new MultiTenantService().isMultiTenant()) {
            map.put("enableWebSocket", "0");
        }
        // The current time makes each payload differ from the previous one, even when every other
        // value repeats.
        map.put("time", System.currentTimeMillis());
        LOGGER.info("startWebScoket:" + JSONObject.toJSONString(map));
        cc.setData(map);
    }

    public static void startInterval(CustomControl cc) {
        JSONObject json = new JSONObject();
        // Both interval values are 1000, and "request" records when the timer payload was built.
        json.put("time", 1000);
        json.put("millisec", 1000);
        json.put("request", System.currentTimeMillis());
        cc.setData(json);
    }

    public static void removeUpload(CustomControl cc) {
        JSONObject map = new JSONObject();
        map.put("operate", "remove");
        map.put("fid", cc.getView().getEntityId());
        cc.setData(map);
    }

    /**
     * 初始化上传控件
     * 
     * @param cc
     * @param canImportExcels
     *            是否可以导入excel
     * @param title
     *            界面title
     * @param name
     *            拼接在pageId后的名称
     */
    public static void initUpload(CustomControl cc, boolean canImportExcels, String title, String name) {
        JSONObject map = new JSONObject();
        RequestContext requestContext = RequestContext.get();
        map.put("operate", "init");
        map.put("pageId", cc.getView().getPageId() + name);
        map.put("title", title);
        Map<String, String> rimFpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        // The configured size is truncated to an int, and anything below 1 falls back to 10. For
        // example, "0.5" becomes 0 and so is replaced with 10.
        int maxfilesize = BigDecimalUtil.transDecimal(rimFpzsConfig.get("maxfilesize")).intValue();
        if (maxfilesize < 1) {
            maxfilesize = 10;
        }
        // A configured pc_baseurl overrides the client context path; "attachment/upload.do" is
        // appended with no separator, so the base must end with "/".
        String baseurl = rimFpzsConfig.get("pc_baseurl");
        if (StringUtils.isBlank(baseurl)) {
            baseurl = requestContext.getClientFullContextPath();
        }
        map.put("uploadUrl", baseurl + "attachment/upload.do");
        // Only the page name "pc_oversea_file_upload" selects the card entry "cardentryrowap3";
        // every other name uses "cardentryrowap".
        if("pc_oversea_file_upload".equals(name)){
            map.put("cardentry","cardentryrowap3");
        }
        else {
            map.put("cardentry", "cardentryrowap");
        }

        map.put("maxFileSize", maxfilesize);
        // 压缩图片大小
        setImageCompress(map, rimFpzsConfig);
        map.put("fid", cc.getView().getEntityId());
        map.put("loadMsg", ResManager.loadKDString("上传中..", "ScannerService_0", "imc-rim-common", new Object[0]));
        map.put("canImportExcels", canImportExcels);
        cc.setData(map);
    }

    /**
     * 压缩图片大小
     * 
     * @param map
     * @param rimFpzsConfig
     */
    public static void setImageCompress(Map<String, Object> map, Map<String, String> rimFpzsConfig) {
        // 上传文件大小限制，范围(0,8]
        double fileLimitSize = 3;
        // 图片上传质量，需大于0，默认0.98
        double fileQuality = 0.98;
        // 图片像素 范围(0,+∞] 默认1500
        int fileLimitPixel = 1500;

        // The setting is read as "size,quality,pixel", and each part replaces its default only
        // when it is in range. For example, "5,0.9,1200" gives 5, 0.9 and 1200, while "9,0.9"
        // keeps the size at 3 (above 8), sets quality to 0.9 and keeps 1500 pixels.
        if (rimFpzsConfig != null && StringUtils.isNotEmpty(rimFpzsConfig.get("imageCompress"))) {
            String imageCompress = rimFpzsConfig.get("imageCompress");
            String[] array = imageCompress.split(",");

            if (array.length > 0) {
                double dVal = BigDecimalUtil.transDecimal(array[0]).doubleValue();
                if (dVal > 0 && dVal <= 8) {
                    fileLimitSize = dVal;
                }
            }
            if (array.length > 1) {
                double qVal = BigDecimalUtil.transDecimal(array[1]).doubleValue();
                if (qVal > 0) {
                    fileQuality = qVal;
                }
            }
            if (array.length > 2) {
                int pVal = BigDecimalUtil.transDecimal(array[2]).intValue();
                if (pVal > 0) {
                    fileLimitPixel = pVal;
                }
            }
        }
        // All three keys are always written, either with defaults or with accepted overrides, even
        // when the config is null.
        map.put("fileLimitSize", fileLimitSize);
        map.put("fileQuality", fileQuality);
        map.put("fileLimitPixel", fileLimitPixel);
    }

    public static void upload(CustomControl cc) {
        JSONObject map = new JSONObject();
        map.put("operate", "upload");
        map.put("time", System.currentTimeMillis());
        cc.setData(map);
    }

    public static void init(CustomControl cc, String pageId) {
        RequestContext requestContext = RequestContext.get();
        JSONObject map = new JSONObject();
        map.put("pageId", pageId);
        map.put("init", "init");
        // The save directory is the invoice directory followed directly by the page id.
        map.put("savePath", FileUploadUtils.getInvoiceDir("invoice") + pageId + "");
        // Unlike scanner, this path is appended without trimming a trailing slash, so it relies on
        // the context path ending in "/".
        map.put("uploadUrl", requestContext.getClientFullContextPath() + "attachment/upload.do");
        map.put("time", System.currentTimeMillis());
        map.put("fid", cc.getView().getEntityId());

        setScannerParam(map);
        map.put("downloadUrl", getJsScanner());
        cc.setData(map);
    }

    public static void scanner(CustomControl cc, String pageId, String operate) {
        RequestContext requestContext = RequestContext.get();
        JSONObject map = new JSONObject();
        map.put("pageId", pageId);
        map.put("operate", operate);
        map.put("savePath", FileUploadUtils.getInvoiceDir("invoice") + pageId + "");
        String contextPath = requestContext.getClientFullContextPath();
        // The trailing slash is removed because the upload URL below adds its own "/", which
        // avoids a double slash.
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        map.put("contextPath", contextPath);
        map.put("uploadUrl", contextPath + "/attachment/upload.do");
        map.put("time", System.currentTimeMillis());
        map.put("fid", cc.getView().getEntityId());

        setScannerParam(map);

        map.put("downloadUrl", getJsScanner());
        cc.setData(map);
    }

    private static void setScannerParam(JSONObject map) {
        String resolution = null;
        String scannerType = null;
        String limitpixel = null;

        Map<String, String> rimFpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        if (rimFpzsConfig != null) {
            resolution = StringUtils.trimToEmpty(rimFpzsConfig.get("resolution"));
            scannerType = StringUtils.trimToEmpty(rimFpzsConfig.get("scanner_type"));
            limitpixel = StringUtils.trimToEmpty(rimFpzsConfig.get("limitpixel"));
        }
        // The defaults are scanner type "rq", resolution "100" and pixel limit "2000". They apply
        // when the config is missing or when a value trims to empty.
        if (StringUtils.isEmpty(scannerType)) {
            scannerType = "rq";
        }
        if (rimFpzsConfig != null) {
            // productKey is sent only for the "dm" scanner type, and only when a config exists.
            if ("dm".equals(scannerType)) {
                map.put("productKey", rimFpzsConfig.get("productkey"));
            }
        }
        if (StringUtils.isEmpty(resolution)) {
            resolution = "100";
        }
        if (StringUtils.isEmpty(limitpixel)) {
            limitpixel = "2000";
        }

        map.put("scannerType", scannerType);
        map.put("resolution", resolution);
        map.put("fileLimitPixel", limitpixel);
        map.put("duplex", "0");
        // Double-sided scanning depends on a system parameter of the current request's org; duplex
        // stays "0" unless that parameter is true.
        boolean isDoublePageScan = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "scan_doublepage_flag");
        if (isDoublePageScan) {
            map.put("duplex", "1");
        }

        map.put("loadMsg", ResManager.loadKDString("扫描上传中..", "ScannerService_1", "imc-rim-common", new Object[0]));
    }

    public static boolean scannerFail(AbstractFormPlugin plugin, String eventArgs) {
        if (eventArgs != null) {
            // indexOf > 0 matches only when the marker appears after the first character of
            // eventArgs. The same test is used for every marker below.
            if (eventArgs.indexOf("JsScanner.msi") > 0) {
                plugin.getView().showConfirm(
                    ResManager.loadKDString("扫描仪需要安装JsScanner，是否安装？", "ScannerService_2", "imc-rim-common", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("downJsScanner", plugin));
                // A false return means the event was answered with a prompt or an error notice,
                // not with a described message.
                return false;
            } else if (eventArgs.indexOf("websocket connect error") > 0) {
                plugin.getView().showTipNotification(
                    ResManager.loadKDString("请确认已经连接并打开扫描仪！", "ScannerService_3", "imc-rim-common", new Object[0]), 3000);
                return false;
            } else if (eventArgs.indexOf("No data source found in this environment") > 0) {
                plugin.getView().showTipNotification(
                    ResManager.loadKDString("请检查是否正确安装扫描仪驱动！", "ScannerService_4", "imc-rim-common", new Object[0]), 3000);
                return false;
            } else {
                // Any other text is tried as JSON; text that is not JSON is only logged and falls
                // through to the error notification.
                JSONObject js = null;
                try {
                    js = JSONObject.parseObject(eventArgs);
                } catch (RuntimeException e) {
                    LOGGER.info("scannerFail eventArgs is not JSON: " + e.getMessage());
                }
                if (js != null) {
                    String description = js.getString("description");
                    if (!StringUtils.isEmpty(description)) {
                        plugin.getView().showTipNotification(description, 3000);
                        // true is returned only in this case, where the event carried a non-empty
                        // "description" that was shown as a tip.
                        return true;
                    }
                }
            }
        }
        // Reached for null args, for JSON without a description and for text that is not JSON; the
        // raw event text is shown as the error.
        plugin.getView().showErrorNotification(eventArgs);
        return false;
    }

    public static boolean uploadFinish(String eventArgs) {
        // The upload counts as finished when the event names a cancelled source selection, or a
        // confirmed or cancelled download.
        if (eventArgs != null
            && (eventArgs.indexOf("cancelSelectSource") > 0 || eventArgs.indexOf("confirmDownload") > 0
                || eventArgs.indexOf("cancelDownload") > 0)) {
            return true;
        }
        return false;
    }

    public static String getJsScanner() {
        RequestContext requestContext = RequestContext.get();
        // Same installer path that downJsScanner opens, so the two must be changed together.
        return requestContext.getClientFullContextPath() + "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi";
    }

    public static void downJsScanner(AbstractFormPlugin plugin) {
        RequestContext requestContext = RequestContext.get();
        plugin.getView().openUrl(
            requestContext.getClientFullContextPath() + "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi");
    }

    public static void recognitionInvoice(String source, String pageId, String url, String fileName,
            JSONObject businessParam, Map<String, Object> customParam) {
        LOGGER.info("Scanner recognitionInvoice...");
        RecognitionCheckParentTask task = null;
        // Multi-tenant mode uses the remote task and single-tenant mode uses the local task; both
        // receive the same request context and arguments.
        if (new MultiTenantService().isMultiTenant()) {
            task = new RecognitionCheckRemoteTask(RequestContext.get(), source, pageId, businessParam, customParam,
                url, fileName);
        } else {
            task = new RecognitionCheckTask(RequestContext.get(), source, pageId, businessParam, customParam, url,
                fileName);
        }
        // The task is queued on the shared pool and the method returns at once, without waiting
        // for recognition.
        pool.submit(task);
    }

    /**
     * 添加插件配置的自定义参数
     * 
     * @param customParam
     * @param pluginType
     *            插件的类型
     */
    public static void addCustomParam(Map<String, Object> customParam, String pluginType) {
        // The config group name is built from the plugin type, for example "rim_plugin_" + "x"
        // gives "rim_plugin_x". Its entries overwrite any keys of the same name in customParam.
        Map<String, String> rimFpzsConfig = ImcConfigUtil.getValue("rim_plugin_" + pluginType);
        if (rimFpzsConfig != null && !rimFpzsConfig.isEmpty()) {
            customParam.putAll(rimFpzsConfig);
        }
    }

    /**
     * 获取上传的指令编号
     * 
     * @param json
     * @return
     */
    static public Long getUploadIndex(JSONObject json) {
        // The index is added to the upload timestamp. For example, uploadTimeStamp 1000 and index
        // 3 give 1003; a missing timestamp is replaced by the current time.
        @SuppressWarnings("deprecation")
        Long index = BigDecimalUtil.transDecimal(json.get("index")).longValue();
        Long timeStamp = json.getLong("uploadTimeStamp");
        if (timeStamp == null) {
            timeStamp = System.currentTimeMillis();
        }
        return timeStamp + index;
    }

    /**
     * 获取缓存中的推送消息
     * 
     * @param poolKey
     * @return
     */
    static public String getPushMsgFormCache(String poolKey) {
        MultiTenantService service = new MultiTenantService();
        // Multi-tenant mode fetches the pushed message through a remote call; otherwise poolKey is
        // read from the local cache.
        if (service.isMultiTenant()) {
            return (String) service.doPost("FpzsServiceOpenApiImpl", "getFpzsPushData", poolKey);
        } else {
            return CacheHelper.get(poolKey);
        }
    }
}
