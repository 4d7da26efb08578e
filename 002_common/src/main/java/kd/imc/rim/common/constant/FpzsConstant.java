/*
 * Supplies the invoice assistant's button setup: default operation keys for each PC and mobile
 * tab, builders for the key-to-permission and key-to-icon maps, localized button names and hover
 * tips chosen by switch, and on/off switches read from the rim_fpzs config group. A page can take
 * a tab's default keys, check each against createPermMap, then look up its icon, name and tip by
 * the same key. A key missing from a map gets null from get, and one missing from a switch gets
 * "". Config values are read through ImcConfigUtil on every call; this class caches nothing.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票助手常量：各页签默认的操作、操作对应的权限项、名称、提示和图标，以及 rim_fpzs 中的开关。
 */
public class FpzsConstant {

    /**
     * Config group for every rim_fpzs lookup in this class: the per-operation tip text and the
     * show_pdf and attach_all_type switches.
     */
    private static final String CONFIG_TYPE = "rim_fpzs";

    /** 系统允许的最大金额，超过的金额不参与计算 */
    public static final BigDecimal sysMaxAmount = new BigDecimal("9999999999999.9999999999");

    /** PC端发票页签的默认操作 */
    public static final String[] default_operate = {"operate_upload", "operate_qrcode", "operate_enter",
        "operate_scanner", "operate_san_gun", "operate_company_invoice", "operate_person_invoice"};

    /** PC端附件页签的默认操作 */
    public static final String[] default_attach_operate = {"operate_attach_upload", "operate_attach_qrcode",
        "operate_attach_scanner", "operate_attach_person"};

    /** PC端境外票据页签的默认操作 */
    public static final String[] default_oversea_operate = {"pc_oversea_file_upload", "pc_oversea_phone_upload",
        "pc_oversea_scanner", "pc_oversea_company", "pc_oversea_person", "pc_oversea_enter"};

    /** PC端合同页签的默认操作（合同附件） */
    public static final String[] default_contract_operate = {"operate_attach_upload", "operate_attach_qrcode",
        "operate_attach_scanner"};

    /** 移动端发票录入的默认操作 */
    public static final String[] default_mob_invoice_operate = {"mob_invoice_camera", "mob_invoice_scan_qrcode",
        "mob_invoice_hand_add", "mob_invoice_message", "mob_invoice_email", "mob_invoice_wxcard"};

    /** 移动端附件录入的默认操作 */
    public static final String[] default_mob_attach_operate = {"mob_attach_camera"};

    /** 移动端境外票据录入的默认操作 */
    public static final String[] default_mob_oversea_operate = {"mob_oversea_camera"};

    /** 移动端文件袋采集的默认操作 */
    public static final String[] default_mob_filebag_operate = {"mobile_filebag_scan"};

    /**
     * Private so the class is used only through its static members.
     */
    private FpzsConstant() {
    }

    /**
     * Operation or tab key to the permission item checked for it.
     */
    public static Map<String, String> createPermMap() {
        // Builds a new map on each call, so a caller can change its copy without affecting other
        // callers. The 38 entries stay under the resize threshold of 48 (capacity 64 at the
        // default load factor 0.75), so filling it never rehashes.
        Map<String, String> map = new HashMap<>(64);
        // Tab keys map to the permission item of the whole tab; the entries after them are single
        // operations.
        map.put("pc_invoice", PermItemConst.rim_pc_invoice);
        map.put("pc_attach", PermItemConst.rim_pc_attach);
        map.put("pc_contract", PermItemConst.rim_pc_contract);
        map.put("pc_oversea", PermItemConst.rim_pc_oversea);
        // Single and batch upload share the rim_pc_upload item, so one grant enables both buttons.
        map.put("operate_upload", PermItemConst.rim_pc_upload);
        map.put("operate_multi_upload", PermItemConst.rim_pc_upload);
        // The PC QR-code button is checked against rim_mobile_input, not against a PC item.
        map.put("operate_qrcode", PermItemConst.rim_mobile_input);
        map.put("operate_enter", PermItemConst.rim_pc_input);
        map.put("operate_scanner", PermItemConst.rim_pc_scanner);
        map.put("operate_san_gun", PermItemConst.rim_pc_scan_gun);
        map.put("operate_excel_import", PermItemConst.rim_pc_excel);
        map.put("operate_company_invoice", PermItemConst.rim_company_invoice);
        map.put("operate_person_invoice", PermItemConst.rim_person_invoice);
        // The contract tab's default operations reuse these attachment keys, so contract buttons
        // are checked against the attachment permission items.
        map.put("operate_attach_upload", PermItemConst.rim_pc_attach_upload);
        map.put("operate_attach_qrcode", PermItemConst.rim_pc_attach_phone_upload);
        map.put("operate_attach_scanner", PermItemConst.rim_pc_attach_scanner);
        map.put("operate_attach_person", PermItemConst.rim_pc_attach_person);
        map.put("pc_oversea_file_upload", PermItemConst.rim_pc_oversea_file_upload);
        map.put("pc_oversea_phone_upload", PermItemConst.rim_pc_oversea_phone_upload);
        map.put("pc_oversea_scanner", PermItemConst.rim_pc_oversea_scanner);
        map.put("pc_oversea_company", PermItemConst.rim_pc_oversea_company);
        map.put("pc_oversea_person", PermItemConst.rim_pc_oversea_person);
        map.put("pc_oversea_enter", PermItemConst.rim_pc_oversea_enter);
        // Mobile keys, including the pocket entries that no default array lists, appear only in
        // this map: createIconMap has no icon for them, and getOperateName and getOperateTips
        // return "" for them.
        map.put("mobile_invoice", PermItemConst.rim_mobile_invoice);
        map.put("mob_invoice_camera", PermItemConst.rim_mob_invoice_camera);
        map.put("mob_invoice_scan_qrcode", PermItemConst.rim_mob_invoice_scan_qrcode);
        map.put("mob_invoice_hand_add", PermItemConst.rim_mob_invoice_hand_add);
        map.put("mob_invoice_message", PermItemConst.rim_mob_invoice_message);
        map.put("mob_invoice_email", PermItemConst.rim_mob_invoice_email);
        map.put("mob_invoice_pocket", PermItemConst.rim_mob_invoice_pocket);
        map.put("mob_invoice_wxcard", PermItemConst.rim_mob_invoice_wxcard);
        map.put("mobile_oversea", PermItemConst.rim_mobile_oversea);
        map.put("mob_oversea_camera", PermItemConst.rim_mob_oversea_camera);
        map.put("mob_oversea_pocket", PermItemConst.rim_mob_oversea_pocket);
        map.put("mobile_attach", PermItemConst.rim_mobile_attach);
        map.put("mob_attach_camera", PermItemConst.rim_mob_attach_camera);
        map.put("mob_attach_pocket", PermItemConst.rim_mob_attach_pocket);
        map.put("mobile_filebag_scan", PermItemConst.rim_mobile_filebag_scan);
        return map;
    }

    /**
     * Operation key to the icon class shown on its button.
     */
    public static Map<String, String> createIconMap() {
        // A new map of 18 entries, under the resize threshold of 24 for capacity 32. Only PC
        // operation keys are present, so get on a mobile key, operate_excel_import or a tab key
        // returns null.
        Map<String, String> map = new HashMap<>(32);
        map.put("operate_upload", "kdfont kdfont-shangchuan");
        map.put("operate_multi_upload", "kdfont kdfont-shangchuan");
        map.put("operate_qrcode", "kdfont kdfont-erweima");
        map.put("operate_enter", "kdfont kdfont-shoudongluru");
        map.put("operate_scanner", "kdfont kdfont-saomiaoyi");
        map.put("operate_san_gun", "kdfont kdfont-saomaqiang");
        map.put("operate_company_invoice", "kdfont kdfont-qiye");
        map.put("operate_person_invoice", "kdfont kdfont-geren");
        map.put("operate_attach_upload", "kdfont kdfont-shangchuan");
        map.put("operate_attach_qrcode", "kdfont kdfont-erweima");
        map.put("operate_attach_scanner", "kdfont kdfont-saomiaoyi");
        map.put("operate_attach_person", "kdfont kdfont-geren");
        map.put("pc_oversea_file_upload", "kdfont kdfont-shangchuan");
        map.put("pc_oversea_phone_upload", "kdfont kdfont-erweima");
        map.put("pc_oversea_scanner", "kdfont kdfont-saomiaoyi");
        map.put("pc_oversea_company", "kdfont kdfont-qiye");
        map.put("pc_oversea_person", "kdfont kdfont-geren");
        map.put("pc_oversea_enter", "kdfont kdfont-shoudongluru");
        return map;
    }

    /**
     * The name of the operation shown on its button; "" for an unknown key.
     */
    public static String getOperateName(String operateType) {
        // The guard is needed because a switch on a null String throws NullPointerException.
        if (operateType == null) {
            return "";
        }
        // Cases are grouped by kind of button, so the same action on the invoice, attachment and
        // oversea tabs shows one shared text; operate_san_gun and operate_multi_upload have names
        // of their own.
        switch (operateType) {
            case "operate_upload":
            case "operate_attach_upload":
            case "pc_oversea_file_upload":
                return ResManager.loadKDString("文件上传", "FpzsConstant_0", "imc-rim-common");
            case "operate_multi_upload":
                return ResManager.loadKDString("批量上传", "FpzsConstant_1", "imc-rim-common");
            case "operate_qrcode":
            case "operate_attach_qrcode":
            case "pc_oversea_phone_upload":
                return ResManager.loadKDString("手机上传", "FpzsConstant_2", "imc-rim-common");
            case "operate_enter":
            case "pc_oversea_enter":
                return ResManager.loadKDString("手工录入", "FpzsConstant_3", "imc-rim-common");
            case "operate_scanner":
            case "operate_attach_scanner":
            case "pc_oversea_scanner":
                return ResManager.loadKDString("扫描仪", "FpzsConstant_4", "imc-rim-common");
            case "operate_san_gun":
                return ResManager.loadKDString("扫码枪", "FpzsConstant_5", "imc-rim-common");
            case "operate_company_invoice":
            case "pc_oversea_company":
                return ResManager.loadKDString("对公企业", "FpzsConstant_6", "imc-rim-common");
            case "operate_person_invoice":
            case "operate_attach_person":
            case "pc_oversea_person":
                return ResManager.loadKDString("对私个人", "FpzsConstant_7", "imc-rim-common");
            // operate_excel_import, the tab keys and all mobile keys land here.
            default:
                return "";
        }
    }

    /**
     * The hover tip of the operation; "" for an unknown key.
     */
    public static String getOperateTips(String operateType) {
        // Same null guard as getOperateName, for the same reason.
        if (operateType == null) {
            return "";
        }
        // The grouping differs from getOperateName: operate_attach_upload, operate_attach_person
        // and pc_oversea_file_upload get tips of their own instead of sharing the invoice tab's.
        switch (operateType) {
            case "operate_upload":
                return ResManager.loadKDString("从电脑本地选择发票文件上传，支持PDF、OFD、图片、EXCEL", "FpzsConstant_8", "imc-rim-common");
            case "operate_multi_upload":
                return ResManager.loadKDString("一次选择多个发票文件上传", "FpzsConstant_9", "imc-rim-common");
            case "operate_qrcode":
            case "operate_attach_qrcode":
            case "pc_oversea_phone_upload":
                return ResManager.loadKDString("使用手机扫描二维码上传", "FpzsConstant_10", "imc-rim-common");
            case "operate_enter":
            case "pc_oversea_enter":
                return ResManager.loadKDString("手工录入发票信息", "FpzsConstant_11", "imc-rim-common");
            case "operate_scanner":
            case "operate_attach_scanner":
            case "pc_oversea_scanner":
                return ResManager.loadKDString("使用扫描仪扫描纸质票据", "FpzsConstant_12", "imc-rim-common");
            case "operate_san_gun":
                return ResManager.loadKDString("使用扫码枪扫描发票二维码", "FpzsConstant_13", "imc-rim-common");
            case "operate_company_invoice":
            case "pc_oversea_company":
                return ResManager.loadKDString("从企业收票池选择发票", "FpzsConstant_14", "imc-rim-common");
            case "operate_person_invoice":
            case "pc_oversea_person":
                return ResManager.loadKDString("从个人票夹选择发票", "FpzsConstant_15", "imc-rim-common");
            case "operate_attach_upload":
                return ResManager.loadKDString("从电脑本地选择附件上传", "FpzsConstant_16", "imc-rim-common");
            case "operate_attach_person":
                return ResManager.loadKDString("从个人票夹选择附件", "FpzsConstant_17", "imc-rim-common");
            case "pc_oversea_file_upload":
                return ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19", "imc-rim-common");
            default:
                return "";
        }
    }

    /**
     * The title of an upload button: the text set in rim_fpzs under the operation key followed by
     * "_tip", else the given text.
     */
    public static String getOperateTip(String defaultTip, String operateType) {
        // The config key is the operation key plus "_tip"; for example, operate_upload reads
        // operate_upload_tip. A null operation key becomes the key "null_tip" through string
        // concatenation.
        String tip = ImcConfigUtil.getValue(CONFIG_TYPE, operateType + "_tip");
        // A blank configured text falls back to the default the caller passed in.
        return StringUtils.isBlank(tip) ? defaultTip : tip;
    }

    /**
     * The invoice's PDF address (pdfurl, else pdfUrl).
     */
    public static String getPdfUrl(JSONObject data) {
        // Delegates entirely, so the field order it checks is decided in CommonUtils.getPdfUrl.
        return CommonUtils.getPdfUrl(data);
    }

    /**
     * Whether an invoice with a PDF shows the PDF itself (rim_fpzs show_pdf is "1").
     */
    public static boolean isShowPdf() {
        // Only the exact text "1" turns this on; a missing value, "0" or "true" leaves it off,
        // because "1".equals compares literally and is false for null.
        return "1".equals(ImcConfigUtil.getValue(CONFIG_TYPE, "show_pdf"));
    }

    /**
     * Whether attachments of any file type are taken (rim_fpzs attach_all_type is "1"); else only
     * InputInvoiceConstant.ALLOW_FILE_TYPE.
     */
    public static boolean isAttachAallType() {
        // Same literal "1" test as isShowPdf, read from the attach_all_type key.
        return "1".equals(ImcConfigUtil.getValue(CONFIG_TYPE, "attach_all_type"));
    }
}
