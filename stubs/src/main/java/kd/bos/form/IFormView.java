/* Stand-in for the host platform: an open form (page): its model, controls, page cache, show parameter, and what it shows the user. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> serviceClass);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object returnData);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes messageType);

    void showErrMessage(String message, String title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack);

    void showOperationResult(OperationResult operationResult);

    void showOperationResult(OperationResult operationResult, String title);

    void showLoading(LocaleString text);

    void hideLoading();

    void openUrl(String url);

    void download(String url);

    void previewAttachment(Map<String, Object> attachment);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String name, int milliseconds);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);
}
