/*
 * Renders an invoice's comma-separated invoice_info codes, such as "ty_4,ch_1", either as HTML
 * image tags or as styled div labels, and also as plain comma-joined text. The images come from
 * the combo items of the invoice_info property on the rim_invoice entity. The constructor fixes
 * the display mode once from the invoiceinfo_showtype config, falling back to the request
 * language, and only image mode loads contextPath and imgMap. getLabelClass and getLabelText are
 * two parallel switches over the same codes. verify checks that every combo value defined on the
 * entity has an entry in both switches, so a new code added to the entity must also be added to
 * both.
 */
package kd.imc.rim.common.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.lang.Lang;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 包含 标签、图标、文本的显示
 */
public class InvoiceInfoLabelService {

    /**
     * Holds "image" or "label"; the constructor always overwrites this default.
     */
    private String showType = "image";
    /**
     * Set only in image mode and stays null in label mode; getShowImage puts it in front of each
     * image key.
     */
    private String contextPath;

    private static final String IMAGE = "image";
    private static final String LABEL = "label";

    /**
     * Maps combo value to combo item. It is null in label mode and stays empty if rim_invoice has
     * no invoice_info property.
     */
    private Map<String, ValueMapItem> imgMap = null;

    /**
     * A config value of exactly "image" or "label" wins. Otherwise a non-null language other than
     * zh_CN selects label, while a null language or zh_CN selects image. For example, an empty
     * config with language en_US gives label mode.
     */
    public InvoiceInfoLabelService() {
        String showTypeConfig = RimConfigUtils.getConfig("invoiceinfo_showtype");
        if (IMAGE.equals(showTypeConfig) || LABEL.equals(showTypeConfig)) {
            showType = showTypeConfig;
        } else {
            Lang lang = RequestContext.get().getLang();
            if (lang != null && !lang.name().equals(Lang.zh_CN.name())) {
                showType = LABEL;
            } else {
                showType = IMAGE;
            }
        }
        if (IMAGE.equals(showType)) {
            contextPath = RequestContext.get().getClientFullContextPath();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            // The map is sized to the entity's property count, which is an upper bound only; it is
            // filled from the combo items of one property.
            imgMap = new HashMap<>(mainPros.size());
            Iterator iterator = mainPros.iterator();

            IDataEntityProperty property;
            // Scans the properties for invoice_info. If none matches, the constructor returns here
            // with imgMap empty, and getShowImage then produces an empty string for any input.
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                property = (IDataEntityProperty) iterator.next();
            } while (!property.getName().equals("invoice_info"));

            // The cast requires invoice_info to be a multi-select combo; any other property type
            // throws ClassCastException at construction.
            MulComboProp prop = (MulComboProp) property;
            List<ValueMapItem> items = prop.getComboItems();
            // When two items share a value, the later one overwrites the earlier one.
            for (ValueMapItem item : items) {
                imgMap.put(item.getValue(), item);
            }
        }
    }

    /**
     * True only in label mode, which is fixed once the object is built.
     */
    public boolean isShowLabel() {
        return LABEL.equals(showType);
    }

    /**
     * Splits on commas, maps each code through getLabelText, drops codes that have no text, and
     * joins the rest with commas. For example, "ty_4,zz,ch_1" gives the text for ty_4 and ch_1
     * separated by one comma, with "zz" skipped. An empty input splits to one empty code and
     * yields "". invoiceInfo must not be null.
     */
    public String getInvoiceInfoText(String invoiceInfo) {
        StringBuilder sb = new StringBuilder();
        String[] items = invoiceInfo.split(",");
        for (String item : items) {
            String text = getLabelText(item);
            if (StringUtils.isNotEmpty(text)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * 展示 图标 或者 标签
     *
     * @param invoiceInfo 发票信息
     */
    public String getInvoiceInfoShowContent(String invoiceInfo) {
        // The renderer chosen here follows the mode set in the constructor, not any per-call
        // choice.
        if (IMAGE.equals(showType)) {
            return getShowImage(invoiceInfo);
        } else {
            return getShowLabel(invoiceInfo);
        }
    }

    private String getShowImage(String invoiceInfo) {
        String[] items = invoiceInfo.split(",");
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // A null or empty imgMap makes every code contribute nothing, so the result is "".
            if (!MapUtils.isEmpty(imgMap)) {
                ValueMapItem img = imgMap.get(item);
                if (img != null && StringUtils.isNotEmpty(img.getImageKey())) {
                    sb.append("<img src=\"").append(contextPath).append(img.getImageKey().substring(1));
                    sb.append("\" title=\"").append(img.getName()).append("\"/>&nbsp;");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the codes in one flex div with one inner div per code. Unlike getInvoiceInfoText, an
     * unknown code is not dropped: it still yields an inner div with an empty class and empty
     * text.
     */
    private String getShowLabel(String invoiceInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"display: flex\">");
        String[] items = invoiceInfo.split(",");
        for (String item : items) {
            sb.append("<div class=\"").append(getLabelClass(item)).append("\">").append(getLabelText(item)).append("</div>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * 获取样式
     */
    private String getLabelClass(String val) {
        // Maps a code to its CSS class string, with "btn" plus a colour or type modifier. For
        // example, "st_3" gives "btn btn-red" and "ty_8" gives "btn btn-type-green". Unknown codes
        // return "", which verify treats as a missing mapping.
        switch (val) {
            case "au_0": // 未勾选
            case "ex_1": // 未用
            case "st_2": // 作废
                return "btn";

            case "ty_1": // 电票
            case "ty_2": // 电票
            case "ty_3": // 纸票
            case "ty_4": // 专票
            case "ty_5": // 卷票
            case "ty_26": // 数电
            case "ty_28": // 数电航空
            case "ty_29": // 数电铁路
            case "ty_27": // 数电
            case "vc_1": // 凭证
            case "ty_12": // 机动
            case "ty_15": // 通行
                return "btn btn-type";

            case "au_1": // 已勾选
            case "au_2": // 已抵扣
            case "au_3": // 已抵扣
            case "mo_1": // 已改
            case "ch_4": // 已验
            case "ch_1": // 已验
            case "td_1": // 已抵扣
            case "ex_60": // 已用
            case "ex_65": // 已入账
                return "btn btn-green";

            case "ch_2": // 未验
            case "ch_3": // 未验
            case "or_0": // 未签收
                return "btn btn-orange";

            // These three codes return the same class as the green group above; they are listed
            // separately, so changing the colour of one group does not affect the other.
            case "or_1": // 已签收
            case "au_4": // 预勾选
            case "au_5": // 勾选中
                return "btn btn-green";

            case "st_3": // 红冲
            case "st_4": // 异常
            case "st_6": // 红票待确认
            case "st_7": // 部分红冲
            case "st_8": // 全额红冲
                return "btn btn-red";

            case "ty_11": // 其它
                return "btn btn-type-pink";

            case "ty_10": // 飞机
            case "ty_9": // 火车
            case "ty_8": // 的士
            case "ty_20": // 轮船
            case "ty_16": // 客运
            case "ty_17": // 过路
            case "ty_24": // 火车
                return "btn btn-type-green";

            case "ty_13": // 二手
            case "ty_23": // 机打
            case "ty_7": // 机打
            case "ty_83": // 数电机动车
            case "ty_84": // 数电二手车
            case "ty_21": // 海关
            case "ty_25": // 财政
                return "btn btn-type-blue";

            case "ty_14": // 定额
            case "ty_19": // 完税
            case "ty_47": // 代扣代缴
            case "ty_30": // 海外
                return "btn btn-type-orange";

            case "ex_30": // 在用
                return "btn btn-blue";
            default:
                return "";
        }
    }

    /**
     * 获取标签text
     */
    private String getLabelText(String val) {
        // Returns the localised label for a code, loaded through ResManager with a resource key
        // per text. Some codes share one key and text: au_2, au_3 and td_1 share key _2, ty_9 and
        // ty_24 share _33, and ty_26 and ty_27 share _35. Unknown codes return "", which
        // getInvoiceInfoText uses to drop them and verify uses to detect gaps.
        switch (val) {
            case "au_0":
                return ResManager.loadKDString("未勾选", "InvoiceInfoLabelService_0", "imc-rim-common", new Object[0]);
            case "au_1":
                return ResManager.loadKDString("已勾选", "InvoiceInfoLabelService_1", "imc-rim-common", new Object[0]);
            case "au_2":
                return ResManager.loadKDString("已抵扣", "InvoiceInfoLabelService_2", "imc-rim-common", new Object[0]);
            case "au_3":
                return ResManager.loadKDString("已抵扣", "InvoiceInfoLabelService_2", "imc-rim-common", new Object[0]);
            case "au_4":
                return ResManager.loadKDString("预勾选", "InvoiceInfoLabelService_3", "imc-rim-common", new Object[0]);
            case "au_5":
                return ResManager.loadKDString("勾选中", "InvoiceInfoLabelService_4", "imc-rim-common", new Object[0]);
            case "ch_1":
                return ResManager.loadKDString("已验", "InvoiceInfoLabelService_5", "imc-rim-common", new Object[0]);
            case "ch_2":
                return ResManager.loadKDString("未验", "InvoiceInfoLabelService_6", "imc-rim-common", new Object[0]);
            case "ch_3":
                return ResManager.loadKDString("未验", "InvoiceInfoLabelService_6", "imc-rim-common", new Object[0]);
            case "ch_4":
                return ResManager.loadKDString("已验", "InvoiceInfoLabelService_5", "imc-rim-common", new Object[0]);
            case "ex_1":
                return ResManager.loadKDString("未用", "InvoiceInfoLabelService_7", "imc-rim-common", new Object[0]);
            case "ex_30":
                return ResManager.loadKDString("在用", "InvoiceInfoLabelService_8", "imc-rim-common", new Object[0]);
            case "ex_60":
                return ResManager.loadKDString("已用", "InvoiceInfoLabelService_9", "imc-rim-common", new Object[0]);
            case "ex_65":
                return ResManager.loadKDString("已入账", "InvoiceInfoLabelService_10", "imc-rim-common", new Object[0]);
            case "mo_1":
                return ResManager.loadKDString("已改", "InvoiceInfoLabelService_11", "imc-rim-common", new Object[0]);
            case "or_0":
                return ResManager.loadKDString("未签收", "InvoiceInfoLabelService_12", "imc-rim-common", new Object[0]);
            case "or_1":
                return ResManager.loadKDString("已签收", "InvoiceInfoLabelService_13", "imc-rim-common", new Object[0]);
            case "st_2":
                return ResManager.loadKDString("作废", "InvoiceInfoLabelService_14", "imc-rim-common", new Object[0]);
            case "st_3":
                return ResManager.loadKDString("红冲", "InvoiceInfoLabelService_15", "imc-rim-common", new Object[0]);
            case "st_4":
                return ResManager.loadKDString("异常", "InvoiceInfoLabelService_16", "imc-rim-common", new Object[0]);
            case "st_6":
                return ResManager.loadKDString("红票待确认", "InvoiceInfoLabelService_17", "imc-rim-common", new Object[0]);
            case "st_7":
                return ResManager.loadKDString("部分红冲", "InvoiceInfoLabelService_18", "imc-rim-common", new Object[0]);
            case "st_8":
                return ResManager.loadKDString("全额红冲", "InvoiceInfoLabelService_19", "imc-rim-common", new Object[0]);
            case "td_1":
                return ResManager.loadKDString("已抵扣", "InvoiceInfoLabelService_2", "imc-rim-common", new Object[0]);
            case "ty_1":
                return ResManager.loadKDString("电票", "InvoiceInfoLabelService_20", "imc-rim-common", new Object[0]);
            case "ty_10":
                return ResManager.loadKDString("飞机", "InvoiceInfoLabelService_21", "imc-rim-common", new Object[0]);
            case "ty_11":
                return ResManager.loadKDString("其它", "InvoiceInfoLabelService_22", "imc-rim-common", new Object[0]);
            case "ty_12":
                return ResManager.loadKDString("机动", "InvoiceInfoLabelService_23", "imc-rim-common", new Object[0]);
            case "ty_13":
                return ResManager.loadKDString("二手", "InvoiceInfoLabelService_24", "imc-rim-common", new Object[0]);
            case "ty_14":
                return ResManager.loadKDString("定额", "InvoiceInfoLabelService_25", "imc-rim-common", new Object[0]);
            case "ty_15":
                return ResManager.loadKDString("通行", "InvoiceInfoLabelService_26", "imc-rim-common", new Object[0]);
            case "ty_16":
                return ResManager.loadKDString("客运", "InvoiceInfoLabelService_27", "imc-rim-common", new Object[0]);
            case "ty_17":
                return ResManager.loadKDString("过路", "InvoiceInfoLabelService_28", "imc-rim-common", new Object[0]);
            case "ty_19":
                return ResManager.loadKDString("完税", "InvoiceInfoLabelService_29", "imc-rim-common", new Object[0]);
            case "ty_2":
                return ResManager.loadKDString("电票", "InvoiceInfoLabelService_20", "imc-rim-common", new Object[0]);
            case "ty_20":
                return ResManager.loadKDString("轮船", "InvoiceInfoLabelService_30", "imc-rim-common", new Object[0]);
            case "ty_21":
                return ResManager.loadKDString("海关", "InvoiceInfoLabelService_31", "imc-rim-common", new Object[0]);
            case "ty_23":
                return ResManager.loadKDString("机打", "InvoiceInfoLabelService_32", "imc-rim-common", new Object[0]);
            case "ty_24":
                return ResManager.loadKDString("火车", "InvoiceInfoLabelService_33", "imc-rim-common", new Object[0]);
            case "ty_25":
                return ResManager.loadKDString("财政", "InvoiceInfoLabelService_34", "imc-rim-common", new Object[0]);
            case "ty_26":
                return ResManager.loadKDString("数电", "InvoiceInfoLabelService_35", "imc-rim-common", new Object[0]);
            case "ty_27":
                return ResManager.loadKDString("数电", "InvoiceInfoLabelService_35", "imc-rim-common", new Object[0]);
            case "ty_28":
                return ResManager.loadKDString("数电航空", "InvoiceInfoLabelService_36", "imc-rim-common", new Object[0]);
            case "ty_29":
                return ResManager.loadKDString("数电铁路", "InvoiceInfoLabelService_37", "imc-rim-common", new Object[0]);
            case "ty_3":
                return ResManager.loadKDString("纸票", "InvoiceInfoLabelService_38", "imc-rim-common", new Object[0]);
            case "ty_30":
                return ResManager.loadKDString("海外", "InvoiceInfoLabelService_39", "imc-rim-common", new Object[0]);
            case "ty_4":
                return ResManager.loadKDString("专票", "InvoiceInfoLabelService_40", "imc-rim-common", new Object[0]);
            case "ty_47":
                return ResManager.loadKDString("代扣代缴", "InvoiceInfoLabelService_41", "imc-rim-common", new Object[0]);
            case "ty_5":
                return ResManager.loadKDString("卷票", "InvoiceInfoLabelService_42", "imc-rim-common", new Object[0]);
            case "ty_7":
                return ResManager.loadKDString("机打", "InvoiceInfoLabelService_32", "imc-rim-common", new Object[0]);
            case "ty_8":
                return ResManager.loadKDString("的士", "InvoiceInfoLabelService_43", "imc-rim-common", new Object[0]);
            case "ty_9":
                return ResManager.loadKDString("火车", "InvoiceInfoLabelService_33", "imc-rim-common", new Object[0]);
            case "vc_1":
                return ResManager.loadKDString("凭证", "InvoiceInfoLabelService_44", "imc-rim-common", new Object[0]);
            case "ty_83":
                return ResManager.loadKDString("数电机动车", "InvoiceInfoLabelService_45", "imc-rim-common", new Object[0]);
            case "ty_84":
                return ResManager.loadKDString("数电二手车", "InvoiceInfoLabelService_46", "imc-rim-common", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 检验 value 与 text style 对应是否都存在
     */
    public String verify() {
        // Loads the entity metadata again, independently of the display mode, so it works in
        // either mode and even when imgMap is null.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        // Unlike the constructor, this loop visits every property rather than stopping at the
        // first invoice_info match.
        for (IDataEntityProperty property : mainPros) {
            if (property.getName().equals("invoice_info")) {
                MulComboProp prop = (MulComboProp) property;
                List<ValueMapItem> items = prop.getComboItems();
                for (ValueMapItem item : items) {
                    String val = item.getValue();
                    String text = getLabelText(val);
                    String style = getLabelClass(val);
                    // Stops at the first combo value whose text or class is empty and names the
                    // value, text and class in the exception message. If no invoice_info property
                    // exists, nothing is checked and "success" is returned.
                    if (StringUtils.isEmpty(text) || StringUtils.isEmpty(style)) {
                        throw new RuntimeException("value:" + val + ",text:" + text + ",style:" + style);
                    }
                }
            }
        }
        return "success";
    }

}
