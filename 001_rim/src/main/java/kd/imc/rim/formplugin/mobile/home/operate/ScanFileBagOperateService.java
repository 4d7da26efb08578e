/*
 * Runs a file bag QR scan in three steps. operate asks the mobile client to run scanQRCode and
 * records scanQRCodeType as filebag in the page cache. customEvent then reads qrcode_str from the
 * scan result and opens the floating rim_mobile_filebag_tip form with it as fileBagNo.
 * closedCallBack acts on that form's answer: rescan starts the whole cycle again, and success
 * shows a notification.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * 扫码文件袋
 */
public class ScanFileBagOperateService extends AbstractOperateService {

    private static Log LOGGER = LogFactory.getLog(ScanFileBagOperateService.class);

    public ScanFileBagOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        LOGGER.info("移动端文件袋扫码");
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap<>(2);
        args.put("needResult", 1);
        map.put("args", args);
        // The scan runs on the client, so its result does not come back from this call;
        // customEvent receives it later.
        plugin.getView().executeClientCommand("callYZJApi", new Object[]{map});

        // The scan type is kept in the page cache under scanQRCodeType, and this class never reads
        // it back.
        plugin.getPageCache().put("scanQRCodeType", "filebag");
    }

    /**
     * 自定义事件 走android原生端，传递给WEB端的事件
     * @param e {@link CustomEventArgs}
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Every custom event is treated as a scan result. The args must parse as a JSON object,
        // and a missing qrcode_str key gives a null fileBagNo.
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果（文件袋）：" + value);
        JSONObject qrcodeInfo = JSON.parseObject(value);
        String fileBagNo = qrcodeInfo.getString("qrcode_str");
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        // fileBagNo is written into the map from getCustomParams, so the tip form receives it
        // along with the other parameters.
        customParams.put("fileBagNo", fileBagNo);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_mobile_filebag_tip");
        showParameter.setCaption(ResManager.loadKDString("文件袋扫码结果", "ScanFileBagOperateService_3",
                "imc-rim-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData) {
            // The return value is compared by its string form, so any object whose toString gives
            // rescan or success matches; other values do nothing.
            if ("rescan".equals(returnData + "")) {
                // Calling operate here reopens the scanner, so each rescan loops through
                // customEvent and this callback again.
                operate();
            } else if ("success".equals(returnData + "")) {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4",
                        "imc-rim-formplugin", new Object[0]));
            }
        }
    }
}
