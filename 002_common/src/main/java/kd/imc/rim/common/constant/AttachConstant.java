/*
 * Holds the attachment table name, two attachment category ids, a category number and the icon
 * paths used when attachments are shown. getAttachIconUrl turns a file-type code into one of these
 * icon paths, and isLocalIcon tells whether a given path is one of the built-in icons.
 */
package kd.imc.rim.common.constant;

public class AttachConstant {

    public static final String ATTACH_TABLE_NAME = "rim_attach";
    public static final Long ATTACH_OTHER_CATEGORY_ID = 1503640633833994240L;  //其他附件
    public static final Long ATTACH_LIST_CATEGORY_ID = 1503642129396971520L; //销货清单
    public static final String ATTACH_LIST_CATEGORY_NUMBER = "F014";
    public static final String ATTACH_PDF_ICON = "/icons/pc/label/fpy_pdf.png";
    public static final String ATTACH_WORD_ICON = "/icons/pc/label/fpy_word_doc.png";
    public static final String ATTACH_EXCEL_ICON = "/icons/pc/label/fpy_excel_xls.png";
    public static final String ATTACH_PPT_ICON = "/icons/pc/label/fpy_ppt.png";
    public static final String ATTACH_TXT_ICON = "/icons/pc/label/fpy_txt.png";
    public static final String ATTACH_COMMON_ICON = "/kingdee/imc/images/pc/icons/label/fpy_attach_icon.png";

    /**
     * This path ends with an empty text query parameter, and isLocalIcon does not count it as a
     * built-in icon.
     */
    public static final String NOT_PREVIEW_ICON = "/kingdee/imc/viewinvoice/default.html?text=";

    //type 1:pdf 5:word 6:excel 7:ppt 8:txt
    public static String getAttachIconUrl(String fileType) {
        // The code is matched against the literal on the left, so a null or unlisted code such as
        // "3" matches nothing and falls through to ATTACH_COMMON_ICON.
        if ("7".equalsIgnoreCase(fileType)) {
            return ATTACH_PPT_ICON;
        } else if ("5".equalsIgnoreCase(fileType)) {
            return ATTACH_WORD_ICON;
        } else if ("6".equalsIgnoreCase(fileType)) {
            return ATTACH_EXCEL_ICON;
        } else if ("8".equalsIgnoreCase(fileType)) {
            return ATTACH_TXT_ICON;
        } else if ("1".equalsIgnoreCase(fileType)) {
            return ATTACH_PDF_ICON;
        }
        return ATTACH_COMMON_ICON;
    }

    /**
     * 是否在内置的icon中
     * @param attachViewIcon icon地址
     * @return true/false
     */
    public static boolean isLocalIcon(String attachViewIcon){
        // Returns true for the six icon constants above plus one extra literal path.
        // NOT_PREVIEW_ICON and null both give false.
        return ATTACH_PDF_ICON.equals(attachViewIcon) || ATTACH_WORD_ICON.equals(attachViewIcon)
                || ATTACH_EXCEL_ICON.equals(attachViewIcon) || ATTACH_PPT_ICON.equals(attachViewIcon)
                || ATTACH_COMMON_ICON.equals(attachViewIcon) || "/rim/attach/fpy_icon_pdf.png".equals(attachViewIcon) || ATTACH_TXT_ICON.equals(attachViewIcon);
    }
}
