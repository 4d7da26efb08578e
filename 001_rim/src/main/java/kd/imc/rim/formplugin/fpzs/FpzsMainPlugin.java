package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;

/**
 * 发票助手采集页面(rim_fpzs_main)：各采集按钮交给对应的FpzsOperateService处理
 */
public class FpzsMainPlugin extends AbstractFormPlugin {

    private static final String[] OPERATE_KEYS = {"operate_upload", "operate_attach_upload", "operate_qrcode",
            "operate_attach_qrcode", "operate_enter", "operate_scanner", "operate_attach_scanner", "operate_san_gun",
            "operate_company_invoice", "operate_person_invoice", "operate_attach_person", "pc_oversea_file_upload",
            "pc_oversea_phone_upload", "pc_oversea_enter", "pc_oversea_scanner", "pc_oversea_company",
            "pc_oversea_person"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(OPERATE_KEYS);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FpzsMainService.cacheCustomParam(this);
    }

    @Override
    public void click(EventObject evt) {
        FpzsOperateService operate = FpzsOperateService.newInstance(this, ((Control) evt.getSource()).getKey());
        if (operate != null) {
            operate.operate();
        }
    }
}
