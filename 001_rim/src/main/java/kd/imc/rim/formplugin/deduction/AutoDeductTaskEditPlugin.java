/*
 * Edit form for an automatic deduction-selection task: it numbers new and copied records, presents
 * several comma-separated code fields as groups of checkboxes, and fills each taxpayer row from
 * its org. The org lookup is filtered by the user's permissions, and editing the amount fields
 * recomputes input_taxamount. On save, required amounts and small-scale taxpayers are checked, and
 * either check can cancel the save. The checkbox emulation depends on a naming convention: each
 * field in MULDROP has companion boolean fields named field + code. For example, invoicetype000 is
 * the "unlimited" box for invoicetype, which is stored as "-1".
 */
package kd.imc.rim.formplugin.deduction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 自动勾选任务编辑插件
 *
 */
public class AutoDeductTaskEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Cache key passed to UUID.getNumber when a task number is generated.
     */
    private static final String CACHE_KEY = "AutoDeductTaskEditNumber";
    //核算组织
    private static final String DYM_ACCOUNTINGORG = "taxpayer_org";
    private static final String TEXT_TAXNO = "taxno";
    private static final String TEXT_TAXNAME = "taxname";
    /**
     * Base names of comma-separated code fields, each shown through boolean companion fields whose
     * names end in a numeric code.
     */
    private static final Collection<String> MULDROP;
    /**
     * Any change to one of these fields triggers refreshAmount.
     */
    private static final Collection<String> AMOUNT;

    static {
        List<String> muldrop = Lists.newArrayListWithExpectedSize(6);
        muldrop.add("invoiceresouce");
        muldrop.add("invoicetype");
        muldrop.add("receipttype");
        muldrop.add("pretick");
        muldrop.add("invovicestatus");
        muldrop.add("tick");
        muldrop.add("audit_result");
        muldrop.add("check_status");
        muldrop.add("preiod");
        muldrop.add("risk_level");
        MULDROP = Collections.unmodifiableCollection(muldrop);

        List<String> amount = Lists.newArrayListWithExpectedSize(6);
        amount.add("begin_period_amount");
        amount.add("input_out_amount");
        amount.add("exit_return_taxamount");
        amount.add("tax_burden_rate");
        amount.add("current_period_taxamount");
        amount.add("current_period_amount");
        AMOUNT = Collections.unmodifiableCollection(amount);
    }

    /**
     * Fields that must be non-null and non-zero when deductconfig is "1", mapped to the label used
     * in the error message.
     */
    private static final Map<String, String> MUST_INPUT_AMOUNT;

    static {
        Map<String, String> mustInputAmount = Maps.newHashMap();
        mustInputAmount.put("tax_burden_rate", ResManager.loadKDString("“税负率(%)”", "AutoDeductTaskEditPlugin_0", "imc-rim-formplugin"));
        mustInputAmount.put("current_period_taxamount", ResManager.loadKDString("“当期销项税额”", "AutoDeductTaskEditPlugin_1", "imc-rim-formplugin"));
        mustInputAmount.put("current_period_amount", ResManager.loadKDString("“当期应税销售收入”", "AutoDeductTaskEditPlugin_2", "imc-rim-formplugin"));
        MUST_INPUT_AMOUNT = Collections.unmodifiableMap(mustInputAmount);
    }

    @Override
    public void registerListener(EventObject e) {
        //获取组织字段控件
        BasedataEdit accountingorg = (BasedataEdit) this.getControl(DYM_ACCOUNTINGORG);
        accountingorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new record gets a fresh number; afterCopyData does the same so that a copy does not
        // keep its source's number.
        initNnmber();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Ticks the checkboxes from the stored code strings before the form is shown.
        initMulti();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        initNnmber();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "save")) {
            String deductconfig = (String) getModel().getValue("deductconfig");
            List<String> tipsList = Lists.newArrayListWithExpectedSize(MUST_INPUT_AMOUNT.size());
            // The required-amount check runs only when deductconfig is "1". Null and zero both
            // count as missing, and all missing labels go into one message, joined by commas in
            // HashMap order.
            if (StringUtils.equals(deductconfig, "1")) {
                for (Map.Entry<String, String> entry : MUST_INPUT_AMOUNT.entrySet()) {
                    BigDecimal value = (BigDecimal) getModel().getValue(entry.getKey());
                    if (value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                        continue;
                    }
                    tipsList.add(entry.getValue());
                }
                if (!tipsList.isEmpty()) {
                    String tips = ResManager.loadKDString("请填写%s", "AutoDeductTaskEditPlugin_3", "imc-rim-formplugin");
                    this.getView().showErrorNotification(String.format(tips, tipsList.stream().collect(Collectors.joining(","))));
                    args.setCancel(true);
                }
            }
            // This check runs even if the amount check has already cancelled the save. Each entry
            // row whose tax number belongs to a small-scale taxpayer adds one line to the message,
            // and any such line cancels the save.
            DynamicObjectCollection userorg = (DynamicObjectCollection) getModel().getValue("userorg");
            if (!ObjectUtils.isEmpty(userorg)) {
                StringBuilder resultMessage = new StringBuilder();
                for (DynamicObject dynamicObject : userorg) {
                    String taxNo = dynamicObject.getString("taxpayer_tax_no");
                    if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                        resultMessage.append(taxNo).append("：").append(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName()).append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                if (StringUtils.isNotBlank(resultMessage.toString())) {
                    this.getView().showMessage(resultMessage.toString());
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Trailing digits are stripped to find the base field, e.g. "invoicetype000" gives base
        // "invoicetype" and code "000". A change to the base field itself gives an empty code,
        // which refreshMultiOfDropDown ignores.
        if (isMulDropDown(key) != null) {
            String mulDropKey = isMulDropDown(key);
            String value = key.replace(mulDropKey, "");
            refreshMultiOfDropDown(key, mulDropKey, value);
        } else if (StringUtils.equals(DYM_ACCOUNTINGORG, key)) {
            // Only the first change in the set is used; its row index selects the entry row to
            // fill.
            ChangeData changeDatum = e.getChangeSet()[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject org = (DynamicObject) changeDatum.getNewValue();
            // Clearing the org leaves the row's taxpayer name and tax number unchanged.
            if (org != null) {
                setOrgTaxNo(org, rowIndex);
            }
        } else if (AMOUNT.contains(key)) {
            refreshAmount();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (StringUtils.equals(key, DYM_ACCOUNTINGORG)) {
            QFilter filter;
            long orgId = RequestContext.get().getOrgId();
            if(getModel().getValue("createorg")!=null){
                orgId = (Long) ((DynamicObject)getModel().getValue("createorg")).getPkValue();
            }
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // Super and admin users get an always-true "1 = 1" filter and may pick any org; other
            // users are limited to the org ids they have permission for.
            if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId)) {
                filter = new QFilter("1", "=", 1);
            } else {
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
                filter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            }
            event.getCustomQFilters().add(filter);
        }

    }

    private void initNnmber() {
        // The prefix is "FPY" followed by today's date as yyyyMMdd; UUID.getNumber builds the
        // final number from it, the cache key and the entity id.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String numberPre = "FPY" + sdf.format(new Date());
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    /**
     * Keeps the stored comma list and its checkboxes in step after one checkbox changes. optionKey
     * is the checkbox, key is the stored field and value is the checkbox's code. The stored "-1"
     * means unlimited and is shown by the code "000" box.
     */
    private void refreshMultiOfDropDown(String optionKey, String key, String value) {
        // Guards against a change to the base field, whose stripped code is empty.
        if (StringUtils.isBlank(value)) {
            return;
        }
        String selectedDropDown = (String) this.getModel().getValue(key);
        if (selectedDropDown == null) {
            selectedDropDown = "";
        }
        // "-1" and blanks are dropped so that the set holds only real codes.
        Set<String> selectedSet = Sets.newHashSet(selectedDropDown.split(","));
        boolean isSelected = (Boolean) this.getModel().getValue(optionKey);
        selectedSet.remove("-1");
        selectedSet.remove("");

        boolean isUnlimited = StringUtils.equals(value, "000");
        //选中“不限”
        if (isSelected && isUnlimited) {
            this.getModel().setValue(key, "-1");
            this.getModel().beginInit();
            for (String select : selectedSet) {
                this.getModel().setValue(key + select, false);
            }
            initMulti(key);
            this.getModel().endInit();
            for (String select : selectedSet) {
                this.getView().updateView(key + select);
            }
            return;
        }
        // Otherwise the code is added or removed. If any real code remains, "000" is unticked; if
        // none remain, "-1" is stored and "000" is ticked again. For example, unticking the only
        // selected "01", or unticking "000" itself while nothing else is selected, falls back to
        // "-1".
        if (isSelected) {
            selectedSet.add(value);
        } else {
            selectedSet.remove(value);
        }
        selectedSet.remove("000");
        this.getModel().beginInit();
        if (selectedSet.size() > 0) {
            this.getModel().setValue(key + "000", false);
        } else {
            selectedSet.add("-1");
            this.getModel().setValue(key + "000", true);
        }
        this.getModel().endInit();
        this.getView().updateView(key + "000");
        // The rebuilt list is written without blanks; its order follows the HashSet, not the order
        // of clicking.
        String newValue = selectedSet.stream().filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining(","));
        this.getModel().setValue(key, newValue);
    }

    private void initMulti() {
        for (String key : MULDROP) {
            // Only fields that exist on this entity type are initialised, so a form lacking some
            // MULDROP fields is skipped over.
            if (this.getModel().getDataEntity(true).getDynamicObjectType().getProperty(key) != null) {
                initMulti(key);
            }
        }
    }

    /**
     * Ticks key + code for each stored code, mapping "-1" to the "000" box; boxes are only set
     * true here, never cleared.
     */
    private void initMulti(String key) {
        String value = (String) this.getModel().getValue(key);
        if (value != null) {
            String[] selectedArr = value.split(",");
            for (String selected : selectedArr) {
                if (StringUtils.equals(selected, "-1")) {
                    selected = "000";
                }
                if (StringUtils.isNotBlank(selected)) {
                    this.getModel().setValue(key + selected, true);
                }
            }
        }
    }

    /**
     * Returns the base field name if the key without its trailing digits is in MULDROP, otherwise
     * null.
     */
    private String isMulDropDown(String key) {
        String regex = "[0-9]+$";
        key = key.replaceAll(regex, "");
        if (MULDROP.contains(key)) {
            return key;
        }
        return null;
    }

    /**
     * 根据组织，获取组织税号
     *
     * @param org      组织
     * @param rowIndex 行号
     */
    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // A missing lookup result or an empty tax number clears both the name and the tax number
        // on that row, rather than leaving stale values.
        if (companyNameAndTaxNo == null || StringUtils.isEmpty(companyNameAndTaxNo.get("taxNo"))) {
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
        } else {
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get("taxNo"), rowIndex);
        }
    }

    /**
     * 重新计算进项税额
     */
    private void refreshAmount() {
        // Every input is treated as zero when null, so the result is always computed even on a
        // partly filled form.
        BigDecimal begin_period_amount = (BigDecimal) this.getModel().getValue("begin_period_amount");
        begin_period_amount = begin_period_amount == null ? BigDecimal.ZERO : begin_period_amount;
        BigDecimal current_period_taxamount = (BigDecimal) this.getModel().getValue("current_period_taxamount");
        current_period_taxamount = current_period_taxamount == null ? BigDecimal.ZERO : current_period_taxamount;
        BigDecimal input_out_amount = (BigDecimal) this.getModel().getValue("input_out_amount");
        input_out_amount = input_out_amount == null ? BigDecimal.ZERO : input_out_amount;
        BigDecimal exit_return_taxamount = (BigDecimal) this.getModel().getValue("exit_return_taxamount");
        exit_return_taxamount = exit_return_taxamount == null ? BigDecimal.ZERO : exit_return_taxamount;
        BigDecimal tax_burden_rate = (BigDecimal) this.getModel().getValue("tax_burden_rate");
        tax_burden_rate = tax_burden_rate == null ? BigDecimal.ZERO : tax_burden_rate;
        BigDecimal current_period_amount = (BigDecimal) this.getModel().getValue("current_period_amount");
        current_period_amount = current_period_amount == null ? BigDecimal.ZERO : current_period_amount;
        //当期税负税额 = 税负率(%) * 当期应税销售收入 / 100
        BigDecimal curentTax = tax_burden_rate.multiply(current_period_amount).divide(new BigDecimal(100));

        //实际可抵扣税额 = 当期销项税额 - 当期税负税额
        BigDecimal realDeducTax = current_period_taxamount.subtract(curentTax);
        //进项税额 = 实际可抵扣税额 + 当期进项转出 + 出口退税 - 上期留抵税额
        BigDecimal input_taxamount = realDeducTax.add(input_out_amount).add(exit_return_taxamount).subtract(begin_period_amount);
        // Example: rate 3 and income 1000 give 30. Output tax 200 minus 30 gives 170. Adding 10
        // transferred out and 5 export refund, then subtracting 20 carried forward, stores 165.
        // Exact division by 100 always terminates, so no rounding mode is needed.
        this.getModel().setValue("input_taxamount", input_taxamount);
    }


}
