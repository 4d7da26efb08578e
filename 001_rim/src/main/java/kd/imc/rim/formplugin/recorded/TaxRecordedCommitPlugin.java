/*
 * Fills a dialog grid with invoices passed in by the opening view, lets the user set each
 * invoice's tax recording purpose, time and period, checks them, and returns the result to the
 * parent. afterCreateNewData builds one grid row per invoice and fills in default dates.
 * propertyChanged rolls back a time or period edit that falls outside the allowed range. click
 * rechecks every row when the user confirms, marks invoices that have no recording status as "01",
 * then hands back the parameter built by RecordedConstant. Creation and commit both read the
 * "operateType" custom parameter, and the value "recorded_update" switches them into change mode.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 税局入账提交
 */
public class TaxRecordedCommitPlugin extends AbstractFormPlugin {
    /**
     * Written to only when the grid has no rows at commit time.
     */
    private static Log logger = LogFactory.getLog(TaxRecordedCommitPlugin.class);
    /**
     * Key shared by the entry grid control and its entry entity, used both to create rows and to
     * read them back on commit.
     */
    private static final String ENTRY_GRID = "entryentity";
    /**
     * Custom parameter key under which the opening view passes the invoice list; it is public so
     * callers can use the same key.
     */
    public static final String INVOICES = "invoices";

    @Override
    public void registerListener(EventObject e) {
        // Registers these control keys so their clicks reach click.
        this.addClickListeners("btnok", "btncancel", "batchupdate");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameter is serialized to a JSON string and parsed again, so the code below
        // can read it as a JSONArray of JSONObjects whatever shape the caller passed; an empty
        // list leaves the grid without rows.
        JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get(TaxRecordedCommitPlugin.INVOICES)));
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }
        Object operateType = customParams.get("operateType");
        // Only the exact string "recorded_update" counts as change mode; it stops the date
        // defaults below and locks the dates of some rows.
        boolean isUpdate = "recorded_update".equals(operateType);
        EntryGrid entryGrid = getControl(ENTRY_GRID);

        entryGrid.getFieldEdits();
        // Taken once before the loop, so every row that falls back to today gets the same day and
        // month.
        Date now = new Date();
        for (int i = 0; i < invoiceList.size(); i++) {
            JSONObject object = invoiceList.getJSONObject(i);
            // Each JSON invoice becomes one new row, and the returned index addresses every
            // setValue for that invoice.
            int row = getModel().createNewEntryRow(ENTRY_GRID);
            getModel().setValue("id", object.getString("id"), row);
            getModel().setValue("invoice_code", object.getString("invoice_code"), row);
            getModel().setValue("invoice_no", object.getString("invoice_no"), row);
            getModel().setValue("electronic_no", object.getString("electronic_no"), row);
            getModel().setValue("serial_no", object.getString("serial_no"), row);
            // invoice_type and org are written as Long values from DynamicObjectUtil, while the
            // other fields are copied as strings.
            Long itemInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue (object.get("invoice_type"));
            getModel().setValue("invoice_type", itemInvoiceType, row);
            getModel().setValue("invoice_date", object.getString("invoice_date"), row);
            getModel().setValue("saler_name", object.getString("saler_name"), row);
            getModel().setValue("saler_tax_no", object.getString("saler_tax_no"), row);
            getModel().setValue("invoice_amount", object.getString("invoice_amount"), row);
            getModel().setValue("total_tax_amount", object.getString("total_tax_amount"), row);
            getModel().setValue("buyer_tax_no", object.getString("buyer_tax_no"), row);
            getModel().setValue("org", DynamicObjectUtil.getDynamicObjectLongValue(object.get("org")), row);
            getModel().setValue("invoice_risk_level", object.getString("invoice_risk_level"), row);
            getModel().setValue("invoice_status", object.getString("invoice_status"), row);
            getModel().setValue("tax_recorded_status", object.getString("tax_recorded_status"), row);
            String taxRecordedPurpose = object.getString("tax_recorded_purpose");
            if (StringUtils.isBlank(taxRecordedPurpose)) {
                //默认入账用途为02
                taxRecordedPurpose = "02";
            }
            getModel().setValue("tax_recorded_purpose",
                    taxRecordedPurpose,
                    row);
            //入账时间:默认上一次设置值，为空时取记账时间，否则取当天
            Date taxRecordedTime = object.getDate("tax_recorded_time");
            //入账属期:默认上一次设置值
            Date taxRecordedPeriod = object.getDate("tax_recorded_period");
            //变更入账，不走该逻辑
            if (!isUpdate && (taxRecordedTime == null || taxRecordedPeriod == null)) {
                // account_time supplies the default recording time and account_date supplies the
                // default period; each is used only when its own target is null.
                Date accountTime = object.getDate("account_time");
                Date accountDate = object.getDate("account_date");
                if (taxRecordedTime == null) {
                    if (accountTime != null) {
                        // The account time is cut to a day. If it falls before the invoice day,
                        // today is used instead. For example, if the account time is the 5th of a
                        // month and the invoice is dated the 10th of that month, the row gets
                        // today.
                        taxRecordedTime = DateUtils.trunc(accountTime);
                        if (null != object.get("invoice_date")) {
                            if (DateUtils.compare(taxRecordedTime, DateUtils.trunc(object.getDate("invoice_date"))) < 0) {
                                taxRecordedTime = DateUtils.trunc(now);
                            }
                        }
                    } else {
                        taxRecordedTime = DateUtils.trunc(now);
                    }
                }
                if (taxRecordedPeriod == null) {
                    if (accountDate != null) {
                        // The period is moved to the first day of its month and checked against
                        // the invoice's month in the same way, falling back to the current month.
                        taxRecordedPeriod = DateUtils.getFirstDateOfMonth(accountDate);
                        if (null != object.get("invoice_date")) {
                            if (DateUtils.compare(taxRecordedPeriod, DateUtils.getFirstDateOfMonth(object.getDate("invoice_date"))) < 0) {
                                taxRecordedPeriod = DateUtils.getFirstDateOfMonth(now);
                            }
                        }
                    } else {
                        taxRecordedPeriod = DateUtils.getFirstDateOfMonth(now);
                    }
                }
            }
            // In change mode the values read from JSON are written as they are, including nulls.
            getModel().setValue("tax_recorded_time", taxRecordedTime, row);
            getModel().setValue("tax_recorded_period", taxRecordedPeriod, row);
            //入账变更时，原入账状态为02、03的发票不允许修改入账时间、入账属期
            if (isUpdate && ("02".equals(object.getString("tax_recorded_status"))
                    || "03".equals(object.getString("tax_recorded_status")))) {
                // Disables only the two date cells of this row; the purpose cell stays editable.
                getView().setEnable(Boolean.FALSE, row, new String[]{"tax_recorded_time", "tax_recorded_period"});
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // Every row in the grid is checked, and the first row that fails stops the whole
            // commit with a two-second tip.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_GRID);
            if (CollectionUtils.isEmpty(entryEntity)) {
                logger.info("没有需要提交入账的数据，请确认是否有勾选数据");
                control.getView().showTipNotification(ResManager.loadKDString("没有需要提交入账的数据，请确认是否有勾选数据", "TaxRecordedCommitPlugin_0", "imc-rim-formplugin"));
                return;
            }
            Date now = new Date();
            // Collects ids of rows whose recording status is blank; these get their main invoice
            // record set to "01" when not in change mode.
            List<Object> ids = new ArrayList<>(1);
            //入账操作类型
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String operateType = (String) customParams.get("operateType");
            boolean isUpdate = "recorded_update".equals(operateType);
            // In change mode only the rows that pass the status filter below are returned to the
            // parent.
            DynamicObjectCollection updateEntryEntity = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : entryEntity) {
                String invoiceCode = dynamicObject.getString("invoice_code");
                String invoiceNo = dynamicObject.getString("invoice_no");
                // The combined code/number string names the invoice in each message.
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                if (null != dynamicObject.getDate("tax_recorded_time")) {
                    Date taxRecordedTime = DateUtils.trunc(dynamicObject.getDate("tax_recorded_time"));
                    // Compared by day, so any time on today's date is accepted.
                    if (taxRecordedTime.compareTo(DateUtils.trunc(now)) > 0) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账时间大于当前时间", "TaxRecordedCommitPlugin_5", "imc-rim-formplugin"), codeGroup), 2000);
                        return;
                    }
                    if (null != dynamicObject.get("invoice_date")) {
                        //如果小于发票的开票日期
                        if (DateUtils.compare(taxRecordedTime, DateUtils.trunc(dynamicObject.getDate("invoice_date"))) < 0) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账时间小于发票的开票时间", "TaxRecordedCommitPlugin_4", "imc-rim-formplugin"), codeGroup), 2000);
                            return;
                        }
                    }
                }
                if (null != dynamicObject.getDate("tax_recorded_period")) {
                    // The period is normalized to the first of its month, so it is compared by
                    // month against both the current month and the invoice month.
                    Date taxRecordedPeriod = DateUtils.getFirstDateOfMonth(dynamicObject.getDate("tax_recorded_period"));
                    if (taxRecordedPeriod.compareTo(DateUtils.getFirstDateOfMonth(now)) > 0) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账属期大于当前月份", "TaxRecordedCommitPlugin_7", "imc-rim-formplugin"), codeGroup), 2000);
                        return;
                    }
                    //如果小于发票的开票月份
                    if (null != dynamicObject.get("invoice_date")) {
                        if (DateUtils.compare(taxRecordedPeriod, DateUtils.getFirstDateOfMonth(dynamicObject.getDate("invoice_date"))) < 0) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("当前设置的税局入账属期小于发票：%1$s的开票月份", "TaxRecordedCommitPlugin_8", "imc-rim-formplugin"), codeGroup), 2000);
                            return;
                        }
                    }
                }

                String taxRecordedStatus = dynamicObject.getString("tax_recorded_status");
                //入账变更，按原入账状态筛选需要变更的发票
                if (isUpdate) {
                    // The purpose is compared with the status string. For example, status "02"
                    // with purpose "03" gives a change, while purpose "02" gives none.
                    boolean recordedPurposeChange = StringUtils.compare(dynamicObject.getString("tax_recorded_purpose"), taxRecordedStatus) != 0;
                    // Rows with status "02" or "03" are kept only when the purpose changed; rows
                    // without a change are dropped without a message.
                    if ("02".equals(taxRecordedStatus) ||
                            "03".equals(taxRecordedStatus)) {
                        if (recordedPurposeChange) {
                            updateEntryEntity.add(dynamicObject);
                        }
                    } else if ("06".equals(taxRecordedStatus)) {
                        // A row with status "06" needs both a changed purpose and at least one
                        // date. If either is missing, the commit stops with the message about
                        // empty dates. Rows with any other status are never added in change mode.
                        boolean timeChange = dynamicObject.getDate("tax_recorded_time") != null || dynamicObject.getDate("tax_recorded_period") != null;
                        if (recordedPurposeChange && timeChange) {
                            updateEntryEntity.add(dynamicObject);
                        } else {
                            getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s 入账时间、入账属期不能都为空", "TaxRecordedCommitPlugin_23", "imc-rim-formplugin"), codeGroup), 2000);
                            return;
                        }
                    }
                }
                // Blank statuses are collected in both modes, but the ids are used only outside
                // change mode.
                if (StringUtils.isBlank(taxRecordedStatus)) {
                    ids.add(dynamicObject.getLong("id"));
                }
            }
            // Change mode with nothing to change stops here, before anything is written or
            // returned.
            if (isUpdate && CollectionUtils.isEmpty(updateEntryEntity)) {
                getView().showTipNotification(ResManager.loadKDString("不存在需要进行入账变更的发票数据", "TaxRecordedCommitPlugin_22", "imc-rim-formplugin"), 2000);
                return;
            }
            // The main invoice records are updated here, before data is returned, so this write
            // has already happened when the parent receives the result.
            if (CollectionUtils.isNotEmpty(ids) && !isUpdate) {
                //入账状态为空的发票，更新主表入账状态为01
                RecordedConstant.batchUpateInvoiceMain(ids, null, null, null, "01", operateType);
            }
            // Change mode returns only the filtered rows and the other mode returns the full grid.
            // The dialog returns data first and then closes.
            JSONObject param = RecordedConstant.createRecordedParamNew(isUpdate ? updateEntryEntity : entryEntity, operateType, "1", null);
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        if ("btncancel".equals(control.getKey())) {
            // Cancel closes the dialog without returning any data.
            this.getView().close();
        }
    }

    /**
     * Checks edits of purpose, time and period against the stored invoice. A purpose edit only
     * triggers the check that the invoice exists.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        Date now = new Date();
        if ("tax_recorded_purpose".equals(name)
                || "tax_recorded_time".equals(name)
                || "tax_recorded_period".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet.length > 0) {
                // Only the first entry of the change set is handled.
                ChangeData changeData = changeSet[0];
                DynamicObject dataEntity = changeData.getDataEntity();
                Object id = dataEntity.get("id");
                // The invoice is loaded from rim_invoice by the row's id, so the limits use the
                // stored invoice_date rather than the value in the grid.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "rim_invoice");
                if (null == dynamicObject) {
                    getView().showTipNotification(ResManager.loadKDString("不存在对应的发票数据", "TaxRecordedCommitPlugin_1", "imc-rim-formplugin"), 2000);
                    return;
                }
                if ("tax_recorded_time".equals(name)) {
                    Date newValue = (Date) changeData.getNewValue();
                    if (newValue != null) {
                        //如果大于当前时间
                        if (DateUtils.trunc(newValue).compareTo(DateUtils.trunc(now)) > 0) {
                            // A future date is rejected by writing the row's previous value back
                            // and showing a tip.
                            this.getModel().setValue("tax_recorded_time", changeData.getOldValue(), changeData.getRowIndex());
                            getView().showTipNotification(ResManager.loadKDString("税局入账时间不能大于当前时间", "TaxRecordedEditPlugin_5", "imc-rim-formplugin"), 2000);
                            return;
                        }
                        if (null != dynamicObject.get("invoice_date")) {
                            //如果小于发票的开票日期
                            if (DateUtils.compare(newValue, dynamicObject.getDate("invoice_date")) < 0) {
                                this.getModel().setValue("tax_recorded_time", changeData.getOldValue(), changeData.getRowIndex());
                                getView().showTipNotification(ResManager.loadKDString("当前设置的税局入账时间小于发票的开票时间", "TaxRecordedCommitPlugin_2", "imc-rim-formplugin"), 2000);
                                return;
                            }
                        }
                    }

                }
                if ("tax_recorded_period".equals(name)) {
                    Date newValue = (Date) changeData.getNewValue();
                    if (newValue != null) {
                        //如果大于当前月份
                        if (DateUtils.getFirstDateOfMonth(newValue).compareTo(DateUtils.getFirstDateOfMonth(now)) > 0) {
                            // The period check works by month, like the check in click; a rejected
                            // value is replaced by the previous one.
                            this.getModel().setValue("tax_recorded_period", changeData.getOldValue(), changeData.getRowIndex());
                            getView().showTipNotification(ResManager.loadKDString("税局入账属期不能大于当前月份", "TaxRecordedEditPlugin_11", "imc-rim-formplugin"), 2000);
                            return;
                        }
                        if (null != dynamicObject.get("invoice_date")) {
                            //如果小于发票的开票月份
                            if (DateUtils.getFirstDateOfMonth(newValue).compareTo(DateUtils.getFirstDateOfMonth(dynamicObject.getDate("invoice_date"))) < 0) {
                                this.getModel().setValue("tax_recorded_period", changeData.getOldValue(), changeData.getRowIndex());
                                getView().showTipNotification(ResManager.loadKDString("当前设置的税局入账属期小于发票的开票月份", "TaxRecordedCommitPlugin_6", "imc-rim-formplugin"), 2000);
                                return;
                            }
                        }
                    }
                }

            }
        }
    }
}
