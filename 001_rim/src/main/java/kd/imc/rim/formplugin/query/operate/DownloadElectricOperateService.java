/*
 * Checks a list selection for exporting the tax-bureau source files of digital invoices, lets the
 * user pick file types in a dialog, and then downloads. operate runs the permission check,
 * requires a non-empty selection of at most 2000 rows, and requires every selected invoice to be
 * of the digital type. If any invoice fails, the whole export is blocked. The dialog is opened
 * with this.type as its action id. closedCallBack matches that id, reads downOriginalTypes from
 * the returned data, and passes the ids of the currently selected rows to
 * InvoiceFileDownloadService.downloadFile.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

public class DownloadElectricOperateService extends DownloadOperateService {

    private static Log LOGGER = LogFactory.getLog(DownloadElectricOperateService.class);

    /**
     * Delegates to the parent, which holds type and plugin for both operate and closedCallBack.
     */
    public DownloadElectricOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {

        if (this.checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadElectricOperateService_0", "imc-rim-formplugin"), 2000);
            } else {
                int size = selectCollection.size();
                // A fixed cap, unlike the configured limit used elsewhere; 2001 or more rows stop
                // before any query.
                if (size > 2000) {
                    this.plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000", "DownloadElectricOperateService_1", "imc-rim-formplugin"));
                    return;
                }
                QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                // Only the fields needed for the type check and its message are loaded.
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,"
                        + "billno,invoice_no,invoice_type", new QFilter[]{qFilter});
                StringBuilder message = new StringBuilder();
                //过滤数据
                for (DynamicObject invoice : collection) {
                    long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                    String invoiceCode = invoice.getString("invoice_code");
                    String invoiceNo = invoice.getString("invoice_no");
                    String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                    // The loop does not stop at the first failure, so the message lists every
                    // non-digital invoice in the selection.
                    if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                        String msg = String.format(ResManager.loadKDString("发票：%1$s非数电发票，只支持导出数电发票文件。", "DownloadElectricOperateService_2", "imc-rim-formplugin"), codeGroup);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }

                // Any listed invoice blocks the whole export; there is no partial download of the
                // valid ones.
                if (StringUtils.isNotEmpty(message.toString())){
                    this.plugin.getView().showMessage(ResManager.loadKDString("导出税局数电源文件失败", "DownloadElectricOperateService_3", "imc-rim-formplugin"), message.toString(), MessageTypes.Default);
                    return;
                }

                // The dialog's action id is this.type, which closedCallBack compares against to
                // recognise this dialog's return.
                ViewUtil.openDialog(this.plugin, null, "rim_filetype_selected", this.type);
            }
        } else {
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“导出税局数电票源文件”权限，请联系管理员。", "DownloadOperateService_4", "imc-rim-formplugin"));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // When the dialog returns no data, nothing is downloaded.
        if (this.type.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();
            String downOriginalTypes = (String) data.get("downOriginalTypes");
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            // The selection is read again when the dialog closes rather than carried over from
            // operate, and the digital-type check is not repeated on it.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // The type list string from the dialog and an empty final argument are passed on as
            // they stand.
            InvoiceFileDownloadService.downloadFile(this.plugin, this.type, selectCollection.getPrimaryKeyValues(), downOriginalTypes, "");

        }
    }
}
