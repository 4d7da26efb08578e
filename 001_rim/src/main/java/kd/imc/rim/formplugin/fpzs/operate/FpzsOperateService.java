/*
 * Base for the collection page operations. newInstance turns an operation type string into a
 * subclass bound to a form plugin; the caller then invokes operate and routes close events to
 * closedCallBack, both of which are no-ops here. Subclass constructors set plugin, which
 * getCheckType reads to find the page's custom parameters and decide whether the check goes
 * through the Lq path.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class FpzsOperateService {

    /**
     * Set by subclass constructors; getCheckType and the subclasses reach the view through it.
     */
    protected AbstractFormPlugin plugin;

    private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";

    private static Log logger = LogFactory.getLog(FpzsOperateService.class);


    /**
     * Returns null for an empty type, for operate_multi_upload and for any unknown string, so
     * callers must check the result. Several type strings share one class: operate_upload and
     * pc_oversea_file_upload both give an upload service bound to upload_file, and
     * operate_attach_scanner gets the same ScannerOperateService as operate_scanner.
     */
    public static FpzsOperateService newInstance(AbstractFormPlugin plugin, String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        switch (type) {
            case "operate_upload":
            case "pc_oversea_file_upload":
                return new InvoiceUploadOperateService(plugin, "upload_file");
            case "operate_multi_upload":
            	return null;
            case "operate_attach_upload":
                // 弹出附件上传
                return new AttachUploadOperateService(plugin);
            case "operate_qrcode":
            case "operate_attach_qrcode":
            case "pc_oversea_phone_upload":
                return new QrCodeOperateService(plugin);
            case "operate_enter":
                return new InvoiceEnterOperateService(plugin);
            case "pc_oversea_enter":
                return new OverseaInvoiceEnterOperateService(plugin);
            case "operate_scanner":
            case "pc_oversea_scanner":
                return new ScannerOperateService(plugin);
            case "operate_san_gun":
                return new ScanGunOperateService(plugin);
            case "operate_company_invoice":
            case "pc_oversea_company":
                return new InvoiceListOperateService(plugin, "operate_company_invoice");
            case "operate_person_invoice":
            case "pc_oversea_person":
                return new InvoiceListOperateService(plugin, "operate_person_invoice");
            // 弹出他查看的附件扫描框
            case "operate_attach_scanner":
                return new ScannerOperateService(plugin);
            // 弹出他查看的附件列表
            case "operate_attach_person":
                return new AttachListOperateService(plugin);
            default:
                return null;
        }
    }

    public void operate() {

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }


    /**
     * 获取校验方式
     *
     * @return 是否使用乐企校验
     */
    public boolean getCheckType() {

        // The tax number comes from the taxNo parameter first. If that is empty, it comes from the
        // orgId parameter's organization, and if orgId converts to 0, from the current request's
        // organization. The tax number then gives the check type. Without custom parameters,
        // checkType stays 1.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        logger.info("PC端customParams：{}", customParams);

        // 校验方式
        String checkType = "1";
        if (customParams != null) {
            // 税号
            String taxNo = (String) customParams.get("taxNo");
            if (StringUtils.isEmpty(taxNo)) {
                // 组织ID
                long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
                if (orgId == 0L) {
                    // 未传组织时取当前组织
                    orgId = RequestContext.get().getOrgId();
                }
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }

            // 根据税号获取校验方式
            checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
        }

        // The config value alone can force the result: if rim_recog_check cimpl names
        // LQCHECKSERIVCESTR, the method returns true even when checkType is 1. Otherwise only
        // checkType 2 gives true.
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");

        // 校验方式为2或配置了乐企校验实现时走乐企校验
        return "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
    }
}
