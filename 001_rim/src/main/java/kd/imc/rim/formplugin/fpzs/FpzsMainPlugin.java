/*
 * Routes the assistant page's buttons and child-page closes to operate services. Each click on one
 * of the listed keys and each closed child page goes through FpzsOperateService.newInstance; a
 * null service means the event is dropped. Creating the page caches its custom parameters under
 * the page id, and the services and the upload handling read them back. Upload and scanner events
 * carry a file list that is recognised file by file, and the interval event redraws the grid from
 * the page's invoice cache.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;

/**
 * 发票助手采集页面(rim_fpzs_main)：各采集按钮和它们打开的页面的关闭回调交给对应的FpzsOperateService处理；
 * 上传控件(custom_upload)上传或扫描完成后发来 upload/scanner 事件，参数 {"fileArray":[{"url","name"}]}，逐个文件识别查验；
 * 轮询事件 interval 用页面发票缓存中已识别的发票刷新表格
 */
public class FpzsMainPlugin extends AbstractFormPlugin {

    /**
     * Only these keys get click listeners, so only clicks on them reach click().
     */
    private static final String[] OPERATE_KEYS = {"operate_upload", "operate_attach_upload", "operate_qrcode",
            "operate_attach_qrcode", "operate_enter", "operate_scanner", "operate_attach_scanner", "operate_san_gun",
            "operate_company_invoice", "operate_person_invoice", "operate_attach_person", "pc_oversea_file_upload",
            "pc_oversea_phone_upload", "pc_oversea_enter", "pc_oversea_scanner", "pc_oversea_company",
            "pc_oversea_person"};

    /** The child pages the operate services open report back under their form id. */
    private static final Map<String, String> CHILD_FORM_KEYS = Map.of("rim_attach_upload", "operate_attach_upload",
            "rim_inv_collect_enter", "operate_enter", "rim_fpzs_qrcode", "operate_qrcode", "rim_san_gun", "operate_san_gun",
            "rim_oversea_collect_enter", "pc_oversea_enter");

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(OPERATE_KEYS);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Caches the custom parameters under this page's id; getCustomParam reads them back in the
        // operate services and in customEvent.
        FpzsMainService.cacheCustomParam(this);
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key chooses the service.
        FpzsOperateService operate = FpzsOperateService.newInstance(this, ((Control) evt.getSource()).getKey());
        if (operate != null) {
            operate.operate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Child pages that report under their form id are mapped back to the button key; for
        // example rim_san_gun becomes operate_san_gun. Other ids, such as operate_attach_person,
        // which AttachListOperateService sets as its callback id, pass through unchanged.
        FpzsOperateService operate = FpzsOperateService.newInstance(this, CHILD_FORM_KEYS.getOrDefault(actionId, actionId));
        if (operate != null) {
            operate.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("interval".equals(e.getEventName())) {
            // Polling: the invoices recognised in the background are in the page's invoice cache.
            FpzsMainService.getListCache(getView().getPageId());
            // The grid is redrawn from the invoice data cached for this page.
            FpzsMainService.updateInvoiceGrid(this, FpzsMainService.getInvoiceDataCache(getView().getPageId()));
            return;
        }
        // Only upload and scanner events carry files; every other event ends here.
        if (!"upload".equals(e.getEventName()) && !"scanner".equals(e.getEventName())) {
            return;
        }
        JSONArray fileArray = JSON.parseObject(e.getEventArgs()).getJSONArray("fileArray");
        String pageId = getView().getPageId();
        // The business parameter is fetched once with the PC upload collect type and shared by
        // every file, for both upload and scanner events.
        JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
        // A missing fileArray skips the loop. Each file is recognised by its url and name,
        // together with the page's cached custom parameters.
        for (int i = 0; fileArray != null && i < fileArray.size(); i++) {
            JSONObject file = fileArray.getJSONObject(i);
            ScannerService.recognitionInvoice("fpzs", pageId, file.getString("url"), file.getString("name"), businessParam,
                    FpzsMainService.getCustomParam(pageId));
        }
    }
}
