/*
 * Opens the voucher linked to a list row and handles what its pages hand back. operate passes the
 * row id and the operation type to OpenVoucherDetailService. closedCallBack splits on the returned
 * map: edited manual values are saved and the list is refreshed, and anything else is shown as
 * voucher detail.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 凭证号链接：打开发票关联的凭证；手工维护的入账信息在入账信息列表中查看和修改
 */
public class VoucherDetailHyperLinkService extends InvoiceOperateService {

    public VoucherDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null) {
            return;
        }
        // The row key is cast to Long, so the list's primary key must be a Long.
        OpenVoucherDetailService.openVoucherViewByMainId(plugin, (Long) listSelectedRow.getPrimaryKeyValue(), type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Returns that are null or not a map, such as a page closed without a choice, are ignored.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        // The voucher list hands back the voucher picked for viewing; the manual voucher form
        // hands back edited values, which carry the voucher it was opened with.
        if (data.containsKey("old_vouchid")) {
            OpenVoucherDetailService.updateVouch(data);
            BillList billlist = plugin.getControl("billlistap");
            // The selection is cleared before the refresh, so no row stays checked against the
            // updated data.
            billlist.clearSelection();
            billlist.refresh();
        } else {
            OpenVoucherDetailService.showVouchDetail(plugin, data, type);
        }
    }
}
