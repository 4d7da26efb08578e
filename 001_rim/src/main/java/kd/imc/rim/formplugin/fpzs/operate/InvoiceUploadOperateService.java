/*
 * Starts a local upload through the page's custom_upload control, after putting the upload type
 * into the page cache as operate_type; the uploaded files come back through the main page's upload
 * event.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;

/**
 * 本地上传发票：触发发票助手页面上传控件(custom_upload)选择本地文件上传，上传后的文件由上传控件的事件识别
 */
public class InvoiceUploadOperateService extends FpzsOperateService {

    /** 上传类型，标识上传的是发票文件 */
    private final String uploadType;

    public InvoiceUploadOperateService(AbstractFormPlugin plugin, String uploadType) {
        this.plugin = plugin;
        this.uploadType = uploadType;
    }

    @Override
    public void operate() {
        CustomControl uploadControl = plugin.getControl("custom_upload");
        // A page without the control caches nothing and starts no upload.
        if (uploadControl == null) {
            return;
        }
        plugin.getPageCache().put("operate_type", uploadType);
        ScannerService.upload(uploadControl);
    }
}
