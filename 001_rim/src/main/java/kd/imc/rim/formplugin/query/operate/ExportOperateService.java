/*
 * Queues an export of the selected invoices as a bdm_download_center record and then runs
 * InvoiceExportService over it. The record carries a file name built from the page's invoice type
 * and a timestamp. It also carries the operation key, so the export knows whether to include
 * detail rows, and one detail entry per selected row. DownloadCenterHelper then notifies the user,
 * and confirmCallBack opens the download center list when the answer is Yes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.formplugin.downloadcenter.DownloadCenterHelper;
import kd.imc.rim.formplugin.downloadcenter.InvoiceExportService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 导出发票(export含明细，export_head不含明细)：所选发票作为导出任务交给下载中心在后台生成Excel，
 * 提示用户可前往下载中心查看进度
 */
public class ExportOperateService extends InvoiceOperateService {

    public ExportOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无导出发票权限", "ExportOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的发票", "ExportOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // The page's invoicetype parameter is converted to a long. A code the enum does not know
        // gives null, and the operation's item name is then used for the file name.
        long invoiceType = BigDecimalUtil.transDecimal(customParams.get("invoicetype")).longValue();
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        String name = typeEnum == null ? getItemName(type) : typeEnum.getName();
        Date now = new Date();

        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        centerData.set("file_type", InvoiceExportService.FILE_TYPE_EXPORT);
        centerData.set("applytime", now);
        centerData.set("source", getItemName(type));
        // The file name is the type name, an underscore, the current time as yyyyMMddHHmmss and
        // ".xlsx". The same now value is also used for applytime.
        centerData.set("filename", name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".xlsx");
        centerData.set("delstate", "1");
        centerData.set("handlestate", "1");
        centerData.set("appid", "rim");
        centerData.set("applicant", RequestContext.get().getUserId());
        // The count is the number of selected rows, not the number of invoices found.
        centerData.set("number", selectCollection.size());
        // The export key tells the worker whether detail rows are written.
        centerData.set("qfilter_tag", type);
        DynamicObjectCollection detail = centerData.getDynamicObjectCollection("invoice_detail");
        // Each entry stores the row's primary key as text in serial_no, with deal_result "0".
        for (Object pk : selectCollection.getPrimaryKeyValues()) {
            DynamicObject entry = detail.addNew();
            entry.set("serial_no", String.valueOf(pk));
            entry.set("deal_result", "0");
        }
        // The record is saved before the export service runs, so the export can find it.
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        InvoiceExportService exportService = new InvoiceExportService();
        exportService.dealSync();
        exportService.clearSync();
        DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, the download center opens in a new main tab. Any other answer does nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("bdm_download_center");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }
}
