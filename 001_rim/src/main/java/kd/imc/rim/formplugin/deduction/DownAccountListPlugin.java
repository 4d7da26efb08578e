/*
 * List plugin for the download ledger (rim_down_account). It reprocesses selected ledger rows,
 * limits the organization picker to permitted orgs, and opens the linked download record on
 * double-click. After the batch_handle operation, selected rows whose status is neither "1" nor
 * "11" are grouped by data_type_tb and matched to rim_down_input records by serial number and
 * inout. Each match is handed to an output or input deal service on a shared five-thread pool.
 * While the pool works the page shows a loading mask, then a success tip and a list refresh.
 */
package kd.imc.rim.formplugin.deduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.PermissionUtils;

/**
 * 查询下载台账列表
 */
public class DownAccountListPlugin extends LicenseListPlugin {
    private static final int THREADPOOL_SIZE = 5;
    /**
     * Static, so one pool of THREADPOOL_SIZE threads serves every instance of this plugin; the
     * size is also passed to futureWait.
     */
    private final static ThreadPool inputThreadPool = ThreadPools.newFixedThreadPool("DownAccountListPlugin_input", THREADPOOL_SIZE);


    private void batchHandleInvoice() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownAccountListPlugin_0", "imc-rim-formplugin"), 2_000);
            return;
        }
        // Re-queries the selected ids to read current status and data type from the database
        // rather than from the list display.
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account",
                "id,status,serial_no,data_type_tb", new QFilter[]{filter});
        // Rows with status "1" or "11" are skipped; if none remain, the user gets a tip and
        // nothing is submitted.
        accountCollection.removeIf(s -> "1".equals(s.getString("status")) || "11".equals(s.getString("status")));
        if (CollectionUtils.isEmpty(accountCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择未处理成功的发票", "DownAccountListPlugin_1", "imc-rim-formplugin"), 2_000);
            return;
        }
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中", "DownAccountListPlugin_3", "imc-rim-formplugin")));
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 0;
            // Captured once on the calling thread and passed into each service constructor for use
            // on the pool threads.
            RequestContext requestContext = RequestContext.get();
            // Grouping means one rim_down_input query per data type; for example, rows of types A,
            // A, B lead to two queries.
            Map<String, List<DynamicObject>> dataTypeTb = accountCollection.stream().collect(Collectors.groupingBy(s -> s.getString("data_type_tb")));
            for (Map.Entry<String, List<DynamicObject>> entry : dataTypeTb.entrySet()) {
                String dataType = entry.getKey();
                List<Object> serialNoList = entry.getValue().stream().map(s -> s.get("serial_no")).collect(Collectors.toList());
                List<Object> downInputIds = getDownInputIds(dataType, serialNoList);
                for (Object downInputId : downInputIds) {
                    // Data types listed in OUTPUT_TYPE_LIST go to the output service, and every
                    // other type goes to the input service.
                    if (InvoiceDownloadConstant.OUTPUT_TYPE_LIST.contains(dataType)) {
                        OutputInvoiceDealService invoiceDealService = new OutputInvoiceDealService(requestContext, downInputId);
                        futureList.add(inputThreadPool.submit(invoiceDealService));
                    } else {
                        InputInvoiceDealService invoiceDealService = new InputInvoiceDealService(requestContext, downInputId);
                        futureList.add(inputThreadPool.submit(invoiceDealService));
                    }
                    // index counts submissions across all groups; futureWait gets the running
                    // count after each submit and THREADPOOL_SIZE once after the loops.
                    index++;
                    CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                }
            }
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        } finally {
            // Runs even if a submit or wait throws; in that case the success tip and refresh below
            // are not reached.
            this.getView().hideLoading();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("处理成功", "DownAccountListPlugin_4", "imc-rim-formplugin", new Object[0]));
        billList.refresh();
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Applies to every filter field whose name starts with "org".
        if (args.getFieldName().startsWith("org")) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView(),
                    "rim_down_account",
                    "47150e89000000ac");
            // A null result or permission on all organizations leaves the picker unrestricted.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
            args.addCustomQFilter(idsFilter);
        }
    }


    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();

        QFilter id = new QFilter("id", "=", currentListSelectedRow.getPrimaryKeyValue());
        // A missing ledger row, or no matching download record below, ends the double-click
        // silently.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_down_account", "serial_no,data_type_tb", id.toArray());
        if (dynamicObject == null) {
            return;
        }
        QFilter serialNoFilter = new QFilter("serial_no", "=", dynamicObject.get("serial_no"));
        // The ledger's data_type_tb is compared with the record's inout, the same pairing used by
        // getDownInputIds.
        QFilter infilter = new QFilter("inout", "=", dynamicObject.get("data_type_tb"));

        DynamicObject inputObj = QueryServiceHelper.queryOne("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
        if (inputObj == null) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(inputObj.get("id"));
        showParameter.setFormId("rim_down_input");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens the download record read-only in a new main tab.
        showParameter.setStatus(OperationStatus.VIEW);

        this.getView().showForm(showParameter);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // Runs after the platform finishes the operation, and only for batch_handle.
        if ("batch_handle".equals(operateKey)) {
            this.batchHandleInvoice();
        }
    }

    private List<Object> getDownInputIds(String dataType, List<Object> serialNoList) {
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoList);
        QFilter infilter = new QFilter("inout", "=", dataType);

        DynamicObjectCollection inputCollection = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
        if (CollectionUtils.isEmpty(inputCollection)) {
            // An empty list makes the caller's loop submit nothing for that data type.
            return Lists.newArrayList();
        }
        return inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
    }
}
