/*
 * Shows the logged-in user's stored attachments in a list, filtered by a creation-date range,
 * category, name text and an optional rim_user id passed in by the opening form. The list is
 * rebuilt whenever one of those query fields changes. Toolbar operations are handled in
 * afterDoOperation. A successful delete asks for confirmation, and confirmCallBack then removes
 * the focused row's attachment. Import sends the checked rows' keys back to the parent and closes.
 * View detail opens an edit dialog, and a row double-click opens the same dialog. The
 * search_category picker is replaced by a modal type-selection form, whose close callback writes
 * the chosen id into the model.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件列表
 */
public class FpzsAttachListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Key of the list control, read again by afterDoOperation and confirmCallBack to find the
     * rows.
     */
    private static final String BILL_LIST_AP = "billlistap";

    /**
     * Serves both as the delete operation key and as the confirm dialog's callback id, so
     * confirmCallBack can recognise its own dialog.
     */
    private static final String DELETE_BUTTON = "delete";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.addListRowDoubleClickListener(this);

        BasedataEdit searcCategory = this.getControl("search_category");
        // The F7 listener is attached only when this form actually has a search_category control.
        if (searcCategory != null) {
            searcCategory.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are set between beginInit and endInit so they do not each raise a property
        // change; the list is loaded once, after all defaults are in place.
        getModel().beginInit();
        // Default range is one year back to today; because loadData adds a day to the end date,
        // records created at any time today are included.
        getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
        getModel().setValue("end_date", new Date());
        ComboEdit targCombo = getView().getControl("attach_category");
        // Category choices are reloaded from FpzsMainService every time new data is created.
        targCombo.setComboItems(FpzsMainService.loadAttachType());
        getModel().endInit();

        this.loadData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change to any of the five query fields rebuilds the filter from scratch; changes to
        // other fields are ignored.
        String name = e.getProperty().getName();
        if ("attach_category".equals(name)) {
            // 查询条件改变后重新加载数据
            this.loadData();
        } else if ("search_category".equals(name)) {
            // 查询条件改变后重新加载数据
            this.loadData();
        } else if ("search_name".equals(name)) {
            // 查询条件改变后重新加载数据
            this.loadData();
        } else if ("end_date".equals(name)) {
            // 查询条件改变后重新加载数据
            this.loadData();
        } else if ("start_date".equals(name)) {
            // 查询条件改变后重新加载数据
            this.loadData();
        }
    }

    /**
     * Builds one QFilter from the current model values, hands it to the list with newest-first
     * ordering and refreshes the list; any condition whose field is empty or not above zero is
     * left out.
     */
    private void loadData() {
        Date start = (Date) this.getModel().getValue("start_date");
        Date end = (Date) this.getModel().getValue("end_date");
        // The combo value is converted to a number; a value not above zero adds no category
        // condition below.
        Long searchCategory = BigDecimalUtil.transDecimal(this.getModel().getValue("attach_category")).longValue();
        String searchName = (String) this.getModel().getValue("search_name");
        
        Map<String, Object> cParams = this.getView().getFormShowParameter().getCustomParams();
        String userIdStr = RequestContext.get().getUserId();
        Long userId = Long.valueOf(userIdStr);
        // rim_user comes from the opener's custom parameters; when it is not above zero, rows are
        // limited only by the logged-in user.
        long rimUser = BigDecimalUtil.transDecimal(cParams.get("rim_user")).longValue();
        // 查询当前用户下所有附件信息
        QFilter filter = new QFilter("user", "=", userId);
        if (rimUser > 0 ) {
            filter.and("rim_user", "=", rimUser);
        }
        if (start != null) {
            // Lower bound is inclusive from the start of the start day.
            filter.and("create_time", ">=", DateUtils.trunc(start));
        }
        if (end != null) {
            // Upper bound is exclusive at the start of the day after the end date, so an end value
            // of 15:30 still matches a record created at 23:59 that day.
            filter.and("create_time", "<", DateUtils.trunc(DateUtils.addDay(end, 1)));
        }
        if (searchCategory > 0) {
            filter.and("attach_category", "=", searchCategory);
        }
        if (!StringUtils.isEmpty(searchName)) {
            // Wildcards on both sides make this a substring match on the attachment name.
            filter.and("attach_name", "like", "%" + searchName + "%");
        }
        BillList billList = this.getView().getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        fp.setOrderBy("create_time desc");
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations are followed up; failed ones leave the view as it is.
        if (result != null && result.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if (DELETE_BUTTON.equals(operateKey)) {
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                // Delete works on the focused row, not on the checked rows.
                ListSelectedRow currentListSelectedRow = billList.getCurrentSelectedRowInfo();
                if (currentListSelectedRow == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择附件", "FpzsAttachListPlugin_0", "imc-rim-formplugin", new Object[0]),
                            2000);
                    return;
                }
                // Button captions are keyed by MessageBoxResult values so the dialog shows custom
                // Cancel/Confirm labels.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("取消", "FpzsAttachListPlugin_1", "imc-rim-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确认", "FpzsAttachListPlugin_2", "imc-rim-formplugin", new Object[0]));
                // The actual deletion happens only in confirmCallBack, once the user answers this
                // dialog.
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsAttachListPlugin_3", "imc-rim-formplugin", new Object[0]),
                                "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_BUTTON, this),
                                btnNameMaps);
            }
            else if ("import".equals(operateKey)) {
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                // Import uses the checked rows and needs at least one.
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if(CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsAttachListPlugin_4", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> returnData = new HashMap<>(8);
                // The primary keys of every checked row go back under "attachIds", and then the
                // form closes.
                returnData.put("attachIds", selectedRows.getPrimaryKeyValues());
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
			else if ("view_detail".equals(operateKey)) {
				BillList billlistap = this.getControl("billlistap");
				// Detail uses the focused row, not the checked rows.
				ListSelectedRow currentRow = billlistap.getCurrentSelectedRowInfo();
				if (currentRow == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择附件", "FpzsAttachListPlugin_0", "imc-rim-formplugin", new Object[0]),
							2000);
					return;
				}
				// Uses the current row, not the checked rows.
				this.viewDetail(currentRow.getPrimaryKeyValue());
			}
        }
    }
    
    /**
     * Opens rim_fpzs_attach_edit as a dialog with the attachment id and editFlag "0", after adding
     * an event code tied to this page id.
     */
    private void viewDetail(Object attachId) {
			Map<String, Object> customParams = new HashMap<>(8);
			customParams.put("attachid", attachId);
			customParams.put("editFlag", "0");
			FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());

			ViewUtil.openDialog(this, customParams, "rim_fpzs_attach_edit", "rim_fpzs_attach_edit");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on a Yes answer to this form's delete confirmation; any other answer leaves
        // the data unchanged.
        if (DELETE_BUTTON.equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billlistap = (BillList) this.getView().getControl(BILL_LIST_AP);
            // The focused row is read again at answer time, and its primary key is cast to Long.
            Long primaryKeyValue = (Long) billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // 删除附件
            AttachSaveService.deleteAttach(primaryKeyValue);
            // Refresh keeps the filter parameter already set by loadData, so the deleted row drops
            // out and the same query is rerun.
            billlistap.refresh();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "FpzsAttachListPlugin_5", "imc-rim-formplugin", new Object[0]),
                    2000);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The double-clicked row opens the same dialog as the view_detail operation.
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        this.viewDetail(currentListSelectedRow.getPrimaryKeyValue());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        // Cancelling stops the standard lookup; a custom modal selection form is shown instead.
        paramBeforeF7SelectEvent.setCancel(true);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attachtype_select");
        FpzsAnonymousUserService.addEventCode(showParameter, this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The action id "bdm_attach_type" is what closedCallBack matches to pick up the result.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_attach_type".equals(closedCallBackEvent.getActionId())) {
            // The selection form returns a long id, or nothing if it was closed without choosing,
            // in which case the field keeps its value; setting the field triggers propertyChanged
            // and a reload.
            Long id = (Long) closedCallBackEvent.getReturnData();
            if (id != null) {
                this.getModel().setValue("search_category", id);
            }
        }
    }

}
