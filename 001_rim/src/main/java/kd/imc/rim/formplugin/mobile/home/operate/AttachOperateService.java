/*
 * Runs the home-page attachment upload flow from the native client's events. A camera upload start
 * event shows a loading indicator. The finished upload event hides it and opens the floating
 * attachment upload form with the uploaded file array. When that form closes, the attachment IDs
 * it returns are added to the selection kept under the index page ID, and the selected count is
 * refreshed. operate does nothing here, so the whole flow runs through customEvent and
 * closedCallBack.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 上传附件
 */
public class AttachOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(AttachOperateService.class);

    /**
     * The type becomes the action ID of the close callback that showAttachForm creates, so this
     * service's closedCallBack is tied to that ID.
     */
    public AttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
    }

    /**
     * 接收附件上传页面返回的附件ID
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast, unchecked, to a list of attachment IDs.
        @SuppressWarnings("unchecked")
        List<Long> data = (List<Long>) closedCallBackEvent.getReturnData();
        // 没有勾选
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        // Only attachments come back from this form, so the invoice map passed to addSelected is
        // null.
        addSelected(indexPageId, null, data);

        // 刷新已选择发票数量
        refreshSelectedInfo("close");
    }

    /**
     * 自定义事件 走android原生端，传递给WEB端的事件
     * @param e {@link CustomEventArgs}
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // Only these two event names are handled, and any other custom event is ignored.
        if ("cameraUploadStart".equals(e.getEventName())) {
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            setLoading(false);
            logger.info("H5首页上传附件数据：" + eventArgs);
            // The event args must be a JSON object holding a fileArray array; a missing key passes
            // a null array on to the upload form.
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray dataArray = uploadData.getJSONArray("fileArray");
            // attach_image 附件图片上传格式 attach_file 附件文件上传格式
            String dataType = "attach_file";
            // The format passed on is always attach_file, never attach_image.
            showAttachForm(dataArray, dataType);
        }
    }

    /**
     * 展示附件上传页面
     * @param dataArray  包含文件array
     * @param dataType   是图片还是文字文件
     */
    public void showAttachForm(JSONArray dataArray, String dataType) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_attach_upload");
        Map<String, Object> customParams = this.getCustomParams();
        // dataType and fileArray are written into the map from getCustomParams before it is set on
        // the form, so they reach the upload form along with the other parameters.
        customParams.put("dataType", dataType);
        customParams.put("fileArray", dataArray);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
        showParameter.setCloseCallBack(closeCallBack);

        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 设置loading中
     * @param visible 是否显示
     */
    private void setLoading(boolean visible) {
        // Loading is shown or hidden through the dialog custom control by naming the
        // index_loading_flex element and passing a visibility flag.
        CustomControl customControlAp = (CustomControl)plugin.getControl("dialog_customcontrolap");
        InvoiceAttachCaremaService.loadDialogPlugin(customControlAp, "index_loading_flex", visible,null);
    }
}
