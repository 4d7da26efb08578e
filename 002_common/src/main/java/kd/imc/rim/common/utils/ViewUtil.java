/*
 * Helpers that form plugins call to open modal dialogs and list pages, push data to client
 * controls and report the outcome of batch submissions. Messages that contain line separators are
 * shown in an operation-result dialog; single-line messages are shown as tip notifications. The
 * three submission-report methods choose between a success notification and the
 * "rim_progress_window" form. The progress window is used only when a caller has put "batchNolist"
 * and its companion keys into the plugin's page cache and a config flag does not forbid it.
 * showDealProgress hands those cached values to the progress form and removes them, then refreshes
 * the "billlistap" list.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ViewUtil {
    private static Log LOGGER = LogFactory.getLog(ViewUtil.class);

    /**
     * Platform line separator, used as the split pattern that decides whether a message has one
     * line or several.
     */
    public static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callBackKey) {
        openDialog(plugin, null, customParams, formId, callBackKey);
    }

    /**
     * Always opens modally. The caption, custom parameters and close callback are set only when
     * given, so the plugin receives a close event only when callBackKey is not blank, and under
     * that key.
     */
    public static void openDialog(AbstractFormPlugin plugin, String titleName, Map<String, Object> customParams, String formId, String callBackKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            formShowParameter.setCustomParams(customParams);
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(callBackKey)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackKey);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Opens a list form by id. Selected rows are preset only for a non-empty pkIds array, and
     * qFilter is added to the list's existing filter list instead of replacing it.
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey, boolean lookUp, boolean isMultiSelect, Object[] pkIds) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        parameter.setLookUp(lookUp);
        if (pkIds != null && pkIds.length > 0) {
            parameter.setSelectedRows(pkIds);
        }
        if (qFilter != null) {
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        }
        plugin.getView().showForm(parameter);
    }

    public static void setSummaryData(AbstractFormPlugin plugin, String entryentity, Map<String, Object> map) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) plugin.getView().getService(IClientViewProxy.class);
        // Calls the client-side control method "setFloatButtomData" on the named entry control,
        // passing the map as its only argument.
        clientViewProxy.invokeControlMethod(entryentity, "setFloatButtomData", new Object[]{map});
    }

    /**
     * Hides the given controls only when the view has no main view; when a main view exists,
     * nothing is hidden.
     */
    public static void hideToolbar(AbstractFormPlugin plugin, String... button) {
        IFormView mainView = plugin.getView().getMainView();
        if (mainView == null) {
            plugin.getView().setVisible(Boolean.FALSE, button);
        }
    }

    public static void showMessage(AbstractFormPlugin plugin, String message) {
        // Splitting on the line separator decides the presentation: one line gives a transient
        // tip, several lines give a modal result dialog holding the whole text.
        String[] messages = message.split(LINE_SEPARATOR);
        if (messages.length == 1) {
            plugin.getView().showTipNotification(message);
        } else {
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(message);
            plugin.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Reports an accounting submission. A non-blank message means failures: they are listed first,
     * and a count notification and list refresh follow only if some rows succeeded. A blank
     * message gives a generic in-progress notice and a refresh.
     */
    public static void showMessageRecorded(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(message)) {
            // 失败
            showMessage(plugin, String.format(ResManager.loadKDString("提交%1$s", "DeductOperateService_202",
                    "imc-rim-formplugin", new Object[0]), title), message, successNum, failNum);
            if (successNum > 0) {
                // Counts are total, succeeded and failed, e.g. successNum 3 and failNum 2 give 5,
                // 3, 2.
                title = String.format(ResManager.loadKDString("本次提交入账%1$s条，" +
                        "提交入账成功%2$s条，请前往“进项抵扣-税局用票操作日志”查看状态，或稍后刷新该页面查看结果；提交入账失败%3$s条", "DeductOperateService_201",
                        "imc-rim-formplugin", new Object[0]), successNum + failNum,successNum,failNum);
                plugin.getView().showSuccessNotification(title, 3000);
                refresh(plugin);
            }
        } else {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("正在处理中，请前往“进项抵扣-税局用票操作日志”列表 查看处理日志，或稍后刷新当前页面查看结果",
                    "DeductOperateService_72",
                    "imc-rim-formplugin", new Object[0]), 3000);
            refresh(plugin);
        }
    }

    /**
     * Reports a pre-selection submission. It follows the same failure-then-success shape as
     * showMessageRecorded, but may open the progress window instead of notifying.
     */
    public static void showMessageSelectConfirm(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        String notAllowdProgressStr = ImcConfigUtil.getValue("rim_deduction", "not_allowd_progress");
        // Only the exact config value "1" suppresses the progress window; a missing value allows
        // it.
        boolean  notAllowdProgress = "1".equals(notAllowdProgressStr);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(message)) {
            // 失败
            showMessage(plugin, String.format(ResManager.loadKDString("提交%1$s", "DeductOperateService_202",
                    "imc-rim-formplugin", new Object[0]), title), message, successNum, failNum);
            if (successNum > 0) {
                title = String.format(ResManager.loadKDString("本次提交预勾选%1$s条，" +
                                "提交预勾选成功%2$s条，请前往“进项抵扣-税局用票操作日志”查看状态，或稍后刷新该页面查看结果；提交预勾选失败%3$s条", "DeductOperateService_203",
                        "imc-rim-formplugin", new Object[0]), successNum + failNum,successNum,failNum);
                // The progress window opens only when a caller has cached a batch list and the
                // config does not forbid it; otherwise the count notification is shown and the
                // list refreshed.
                if(org.apache.commons.lang.StringUtils.isNotBlank(plugin.getPageCache().get("batchNolist"))&& ! notAllowdProgress){
                    showDealProgress(plugin);
                }else{
                    plugin.getView().showSuccessNotification(title, 3000);
                    refresh(plugin);
                }
            }
        }else{
            if(org.apache.commons.lang.StringUtils.isNotBlank(plugin.getPageCache().get("batchNolist")) && !notAllowdProgress){
                showDealProgress(plugin);
            }else{
                // With no failures and no progress window, the caller's title is shown unchanged
                // and the list is not refreshed.
                plugin.getView().showSuccessNotification(title, 3000);
            }
        }
    }

    /**
     * Reports a selection submission with the same branching as showMessageSelectConfirm, except
     * that the no-failure path without a progress window also refreshes the list.
     */
    public static void showMessageSelect(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        String notAllowdProgressStr = ImcConfigUtil.getValue("rim_deduction", "not_allowd_progress");
        boolean  notAllowdProgress = "1".equals(notAllowdProgressStr);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(message)) {
            // 失败
            showMessage(plugin, String.format(ResManager.loadKDString("提交%1$s", "DeductOperateService_202",
                    "imc-rim-formplugin", new Object[0]), title), message, successNum, failNum);
            if (successNum > 0) {
                title = String.format(ResManager.loadKDString("本次提交勾选%1$s条，" +
                        "提交勾选成功%2$s条，请前往“进项抵扣-税局用票操作日志”查看状态，或稍后刷新该页面查看结果；提交勾选失败%3$s条", "DeductOperateService_73",
                        "imc-rim-formplugin", new Object[0]), successNum + failNum,successNum,failNum);
                if(org.apache.commons.lang.StringUtils.isNotBlank(plugin.getPageCache().get("batchNolist"))&& ! notAllowdProgress){
                    showDealProgress(plugin);
                }else{
                    plugin.getView().showSuccessNotification(title, 3000);
                    refresh(plugin);
                }
            }
        }else{
            if(org.apache.commons.lang.StringUtils.isNotBlank(plugin.getPageCache().get("batchNolist"))&& ! notAllowdProgress){
                showDealProgress(plugin);
            }else{
                plugin.getView().showSuccessNotification(title, 3000);
                refresh(plugin);
            }
        }
    }

    /**
     * Moves the six page-cache entries into the progress form's custom parameters and removes them
     * before the form opens, so a later report cannot reopen a window for the same batches.
     */
    private static void showDealProgress(AbstractFormPlugin plugin){
        IPageCache pageCache = plugin.getPageCache();
        // Without a cached batch list there is nothing to track, so it only logs and returns.
        if(org.apache.commons.lang.StringUtils.isBlank(pageCache.get("batchNolist"))){
            LOGGER.info("viewUtil——批次号为空");
            return;
        }
        Map<String, Object> customParams = new HashMap<>(16);
        FormShowParameter showParameter = new FormShowParameter();
        String batchNoListStr = pageCache.get("batchNolist");
        LOGGER.info("view-util，batchNolist--"+batchNoListStr);
        String entityName = pageCache.get("entityName");
        String statusFieldName = pageCache.get("statusFieldName");
        String queryFields = pageCache.get("queryFields");
        String handlingStatusListStr = pageCache.get("handlingStatusList");
        String filterFieldName = pageCache.get("filterFieldName");
        customParams.put("batchNolist", batchNoListStr);
        customParams.put("entityName", entityName);
        customParams.put("statusFieldName", statusFieldName);
        customParams.put("queryFields", queryFields);
        customParams.put("handlingStatusList", handlingStatusListStr);
        customParams.put("filterFieldName", filterFieldName);
        pageCache.remove("batchNolist");
        pageCache.remove("entityName");
        pageCache.remove("statusFieldName");
        pageCache.remove("queryFields");
        pageCache.remove("handlingStatusList");
        pageCache.remove("filterFieldName");
        LOGGER.info("viewUtil-customParams",customParams);
        showParameter.setCustomParams(customParams);
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_progress_window");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key equals the progress form id, so the plugin sees its close event under
        // "rim_progress_window".
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_progress_window");
        showParameter.setCloseCallBack(closeCallBack);
        // Clears the same six keys again through the view's page cache.
        remove(plugin);
        plugin.getView().showForm(showParameter);
        // Refreshes the list right after the progress form is shown.
        refresh(plugin);
    }

    private static void remove(AbstractFormPlugin plugin){
        plugin.getView().getPageCache().remove("batchNolist");
        plugin.getView().getPageCache().remove("entityName");
        plugin.getView().getPageCache().remove("statusFieldName");
        plugin.getView().getPageCache().remove("queryFields");
        plugin.getView().getPageCache().remove("handlingStatusList");
        plugin.getView().getPageCache().remove("filterFieldName");
    }

    /**
     * Only acts when the plugin has a "billlistap" list control; the selection is cleared before
     * reloading so that no stale rows stay selected.
     */
    private static void refresh(AbstractFormPlugin plugin) {
        BillList billlist = (BillList) plugin.getControl("billlistap");
        if (billlist != null) {
            billlist.clearSelection();
            billlist.refresh();
        }
    }

    /**
     * An empty message is reported as full success with the title and success count. A single-line
     * message with no successes becomes a tip. Anything else opens a modal dialog with one warning
     * entry per line.
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(message)) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功:%1$s成功%2$s份",
                    "ViewUtil_0", "imc-rim-common", new Object[0]), title, successNum), 3000);
            return;
        }
        String[] messages = message.split(LINE_SEPARATOR);
        if (successNum == 0 && messages.length == 1) {
            plugin.getView().showTipNotification(message);
        } else {
            // Changes the open style of the plugin's own form parameter to modal before the result
            // dialog is shown.
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage("");
            for (String msg : messages) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(msg); //配置错误信息
                errorInfo.setTitle(title);
                operationResult.addErrorInfo(errorInfo);
            }
            operationResult.setShowMessage(false);
            // Bill count is the total processed, e.g. successNum 2 and failNum 1 give 3.
            operationResult.setBillCount(successNum + failNum);
            // Filled with the integers 0 to successNum-1; only their number carries meaning, e.g.
            // successNum 2 gives [0, 1].
            List<Object> successPkIds = new ArrayList<>(successNum);
            for (int i = 0; i < successNum; i++) {
                successPkIds.add(i);
            }
            operationResult.setSuccessPkIds(successPkIds);
            plugin.getView().showOperationResult(operationResult, title);
        }
    }

}
