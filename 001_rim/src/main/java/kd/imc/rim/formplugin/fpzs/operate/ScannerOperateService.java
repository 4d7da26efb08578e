/*
 * Starts the scanner through the page's custom_upload control, passing the page id and the scanner
 * tag. When getCheckType is true, it only shows a tip and does nothing else.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;

/**
 * 扫描仪采集：通知发票助手页面的上传控件启动扫描仪，扫描件上传到本页的发票目录后识别
 */
public class ScannerOperateService extends FpzsOperateService {

    public ScannerOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // When the inherited check is true, the scanner is refused with a tip and nothing is
        // started.
        if (getCheckType()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("扫描仪采集不支持使用乐企通道",
                    "ScannerOperateService_0", "imc-rim-formplugin", new Object[]{}));
            return;
        }
        CustomControl uploadControl = plugin.getControl("custom_upload");
        if (uploadControl == null) {
            // A page without the upload control starts no scan.
            return;
        }
        ScannerService.scanner(uploadControl, plugin.getView().getPageId(), "scanner");
    }
}
