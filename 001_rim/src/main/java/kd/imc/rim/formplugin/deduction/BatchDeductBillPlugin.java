/*
 * Backs the batch deduction configuration bill form. A new bill gets the current request
 * organization and a generated number. Each entry row's taxpayer organization picker is limited to
 * permitted organizations. Picking an organization fills that row's taxpayer name and tax number,
 * and for one channel type also the is_all_ele flag. Saving is refused while any entry row carries
 * a small-scale taxpayer's tax number, and every such tax number is listed in one message.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 批量加签单据插件
 *
 */
public class BatchDeductBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Cache key passed to UUID.getNumber; it evaluates to "BatchDeductBillPluginNumber".
     */
    private final static String CACHE_KEY = BatchDeductBillPlugin.class.getSimpleName() + "Number";

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is registered here so that beforeF7Select can add its organization
        // filter whenever the taxpayer_org picker opens.
        BasedataEdit base = (BasedataEdit) this.getView().getControl("taxpayer_org");
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A bill that has not been saved has a primary key of zero or less, so only such bills get
        // a new number; reopening a saved bill keeps its stored number.
        Long pkValue = (Long)dataEntity.getPkValue();
        //新建时生成编号。
        if (pkValue <= 0L) {
            setNumber();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxpayer_org".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change is read, and its row index sends the filled values to the same
            // entry row whose organization changed.
            ChangeData changeDatum = changeData[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject newValue = (DynamicObject) changeDatum.getNewValue();
            // Clearing the organization leaves that row's name and tax number as they were.
            if (newValue != null) {
                setOrgTaxNo(newValue, rowIndex);
            }
        }
    }

    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // A missing lookup result or an empty tax number blanks both fields, so a row never shows
        // a name from an organization that has no tax number.
        if (companyNameAndTaxNo == null || StringUtils.isEmpty(companyNameAndTaxNo.get("taxNo"))) {
            this.getModel().setValue("taxpayer_name",null,rowIndex);
            this.getModel().setValue("taxpayer_tax_no",null,rowIndex);
        }else {
            this.getModel().setValue("taxpayer_name",companyNameAndTaxNo.get("name"),rowIndex);
            this.getModel().setValue("taxpayer_tax_no",companyNameAndTaxNo.get("taxNo"),rowIndex);
            //全电来的值自动填充是否全电
            String dkType = companyNameAndTaxNo.get("dkType");
            // is_all_ele is only ever set to "1" here; choosing an organization with another
            // dkType does not reset it.
            if (StringUtils.equals("4", dkType)) {
                this.getModel().setValue("is_all_ele","1",rowIndex);
            }
        }
    }

    /**
     * 只填充有权限的税号。
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_batch_deduct", "47150e89000000ac");
        // With permission on all organizations no filter is added and the picker lists everything;
        // otherwise the list query gets an id "in" filter over the permitted organization ids.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id","in",hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }


    private void setNumber() {
        // The prefix is "FPYDW" followed by today's date as yyyyMMdd; UUID.getNumber builds the
        // final number from that prefix, the cache key and the form's entity id.
        String numberPre = "FPYDW" + DateUtils.format(new Date(), "yyyyMMdd");
        // 生成编码
        final String number = UUID.getNumber(numberPre, CACHE_KEY, this
                .getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the save operation is checked; other operations pass through untouched.
        if (StringUtils.equals(operateKey,"save")) {
            DynamicObjectCollection userorg = (DynamicObjectCollection) this.getModel().getValue("userorg");
            if (!ObjectUtils.isEmpty(userorg)) {
                //判断税号是不是小规模纳税人，如果小规模不可加签
                StringBuilder resultMessage = new StringBuilder();
                // Every row is checked instead of stopping at the first hit, so the message lists
                // all small-scale tax numbers at once, one per line.
                for (DynamicObject dynamicObject : userorg) {
                    String taxNo = dynamicObject.getString("taxpayer_tax_no");
                    if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                        resultMessage.append(taxNo).append("：")
                                .append(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName())
                                .append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                if (StringUtils.isNotBlank(resultMessage.toString())) {
                    this.getView().showMessage(resultMessage.toString());
                    // Cancelling stops the save, so the bill is not stored until those rows are
                    // changed or removed.
                    args.setCancel(true);
                }
            }
        }
    }
}
