/*
 * Builds the JSON parameters for a custom camera and attachment-upload control on a form, then
 * hands them to the control with setData. Each loadPlugin overload ends in the four-argument
 * version, which resolves the file filter, script path and upload base URL. The base URL comes
 * from the custom params of the form show parameter when present, else from the config map, else
 * from the client context path. initH5AttachUpload reads the rim_fpzs config and adds an operate
 * flag before calling it.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 进项发票拍照 附件上传
 */
public class InvoiceAttachCaremaService {

    private static final Log logger = LogFactory.getLog(InvoiceAttachCaremaService.class);

    /**
     * 拍照
     * @param customControlAp   自定义控件
     * @param divId             拍照控件的id
     * @param operator          是否可编辑
     * @param loadMsg           正在加载提示文字
     */
    public static void loadDialogPlugin(CustomControl customControlAp, String divId, boolean operator, String loadMsg){
        // A null control is silently ignored, and a blank loadMsg is replaced by the localized
        // loading text.
        if(customControlAp != null){
            JSONObject cameraUploadParam = new JSONObject();
            cameraUploadParam.put("divId",divId);
            cameraUploadParam.put("operator", operator);
            if(StringUtils.isEmpty(loadMsg)){
                loadMsg = ResManager.loadKDString("正在加载中...", "InvoiceAttachCaremaService_0", "imc-rim-common");
            }
            cameraUploadParam.put("loadMsg", loadMsg);
            customControlAp.setData(cameraUploadParam);
        }
    }

    /**
     * 自定义参数
     */
    public static void loadPlugin(Map<String, String> fpzsConfig, Map<String, Object> customParams, CustomControl customcontrol, String flexKey) {
        // When custom params carry baseurl it is written into the caller's config map, which is
        // then passed on.
        if(customParams != null && customParams.get("baseurl") != null && fpzsConfig != null){
            fpzsConfig.put("baseurl", (String)customParams.get("baseurl"));
        }
        loadPlugin(fpzsConfig, customcontrol, flexKey ,null);
    }

    /**
     * 加载拍照控件
     */
    public static void loadPlugin(Map<String, String> fpzsConfig,CustomControl customcontrol, String flexKey) {
        loadPlugin(fpzsConfig,customcontrol, flexKey,null);
    }

    /**
     * 加载拍照控件
     */
    public static void loadPlugin(Map<String, String> fpzsConfig,CustomControl customcontrol, String flexKey, JSONObject cameraUploadParam) {
        // A caller-supplied object is filled in place, so keys it already holds, such as operate,
        // are kept unless overwritten below.
        if(cameraUploadParam == null){
            cameraUploadParam = new JSONObject();
        }

        // Defaults: any file type, no base URL and empty script and API values, kept when
        // fpzsConfig is null.
        String fileType = "*";
        String baseurl = null;
        String camerajs = "";
        String emApiUrl = "";
        if(fpzsConfig != null) {
            if("image".equals(fpzsConfig.get("filetype"))){
                fileType = "image/*";
            }
            baseurl = fpzsConfig.get("baseurl");
            camerajs = fpzsConfig.get("camerajs");
            emApiUrl = fpzsConfig.get("emApiUrl");
        }

        // A baseurl from the form's custom params overrides the one from fpzsConfig.
        Map<String, Object> customParams = getCustomParams(customcontrol);
        if (customParams != null && customParams.get("baseurl") != null) {
            baseurl = (String) customParams.get("baseurl");
        }

        RequestContext request = RequestContext.get();
        cameraUploadParam.put("flexKey", flexKey);
        cameraUploadParam.put("fileType", fileType + "|" + fileType);
        // A blank base URL falls back to the client's full context path.
        if (StringUtils.isBlank(baseurl)) {
            baseurl = request.getClientFullContextPath();
        }
        if(StringUtils.isEmpty(camerajs)){
            camerajs = "./thirdCameraJsTo.js";
        }

        // Image compression settings are added to the parameters from fpzsConfig.
        ScannerService.setImageCompress(cameraUploadParam,fpzsConfig);

        cameraUploadParam.put("emApiUrl", emApiUrl);
        cameraUploadParam.put("camerajs", camerajs);

        cameraUploadParam.put("emApiUrl", emApiUrl);
        // The base URL and "attachment/upload.do" are joined with no separator added.
        cameraUploadParam.put("uploadUrl", baseurl + "attachment/upload.do");
        // The control's view must be reachable here; its entity id is sent as fid.
        cameraUploadParam.put("fid", customcontrol.getView().getEntityId());
        logger.info("拍照自定义控件加载参数:{}", cameraUploadParam);
        customcontrol.setData(cameraUploadParam);
    }

    public void initH5InvoiceUpload(Boolean openCamera, CustomControl customcontrol, String flexKey) {
        initH5AttachUpload(openCamera, customcontrol, flexKey);
    }


    /**
     * 初始化H5附件上传
     */
    public void initH5AttachUpload(Boolean openCamera, CustomControl customcontrol, String flexKey) {
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("flexKey", flexKey);
        // The operate flag "initAndUpload" is added only when openCamera is true.
        if (openCamera)
            cameraUploadParam.put("operate", "initAndUpload");
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        loadPlugin(fpzsConfig, customcontrol, flexKey, cameraUploadParam);
    }



    /**
     * Returns the form show parameter's custom params, or null when the control is null or any
     * step throws.
     */
    private static Map<String, Object> getCustomParams(CustomControl customcontrol){
        try {
            if(customcontrol == null){
                return null;
            }
            Map<String, Object> customParams = customcontrol.getView().getFormShowParameter().getCustomParams();
            return customParams;
        }catch (Exception e){
            return null;
        }
    }
}
