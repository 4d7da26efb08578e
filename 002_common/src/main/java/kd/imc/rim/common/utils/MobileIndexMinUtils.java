package kd.imc.rim.common.utils;

import kd.bos.form.IFormView;

/**
 * 移动端精简首页(rim_mobile_index_min)相关
 */
public class MobileIndexMinUtils {

    public static final String MOBILE_INDEX_MIN = "rim_mobile_index_min";

    private MobileIndexMinUtils() {
    }

    /**
     * 当前页面是否从移动端精简首页进入：沿父页面向上查找精简首页
     *
     * @param view 当前页面
     * @return 精简首页的 pageId，不是从精简首页进入时为 null
     */
    public static String mobileIndex(IFormView view) {
        IFormView current = view;
        // the chain of parents is finite; the depth guard only protects against a view that is its own parent
        for (int depth = 0; current != null && depth < 32; depth++) {
            if (MOBILE_INDEX_MIN.equals(current.getEntityId())) {
                return current.getPageId();
            }
            IFormView parent = current.getParentView();
            if (parent == current) {
                break;
            }
            current = parent;
        }
        return null;
    }
}
