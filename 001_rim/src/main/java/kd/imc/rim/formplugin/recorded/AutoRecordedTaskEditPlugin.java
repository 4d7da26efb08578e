/*
 * Edit form for an automatic recording task. It gives new and copied records a date-prefixed
 * number and limits the taxpayer org picker by the user's permissions. Choosing an org fills that
 * row's taxpayer name and tax number. It also builds multi-select dropdowns out of a text field
 * that holds comma-separated option codes, together with one checkbox field per option.
 * beforeBindData ticks the checkboxes from the stored text. propertyChanged then keeps the text in
 * step with each checkbox the user toggles.
 */
package kd.imc.rim.formplugin.recorded;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class AutoRecordedTaskEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Passed to UUID.getNumber with the prefix and entity id when a number is generated.
     */
    private static final String CACHE_KEY = "AutoRecordedTaskEditNumber";
    private static final String DYM_ACCOUNTINGORG = "taxpayer_org";

    /**
     * Base names of the multi-select text fields; each checkbox is named base plus option code,
     * e.g. "invoicetype" plus "1" gives "invoicetype1". Code "000" is the unlimited option, stored
     * in the text field as "-1".
     */
    private static final Collection<String> MULDROP;

    static {
        List<String> muldrop = Lists.newArrayListWithExpectedSize(8);
        muldrop.add("invoiceresouce");
        muldrop.add("invoicetype");
        muldrop.add("receipttype");
        muldrop.add("authenticate_flag");
        muldrop.add("invovicestatus");
        muldrop.add("check_status");
        muldrop.add("deduction_flag");
        muldrop.add("preiod");
        MULDROP = Collections.unmodifiableCollection(muldrop);

    }


    @Override
    public void registerListener(EventObject e) {
        // Lets beforeF7Select add a filter to the taxpayer org picker.
        BasedataEdit accountingorg = this.getControl(DYM_ACCOUNTINGORG);
        accountingorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New records get a fresh number; afterCopyData does the same so a copy does not keep its
        // source's number.
        initNnmber();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化多选下拉框
        initMulti();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        initNnmber();
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Checkbox names resolve to their base text field; e.g. "invoicetype12" gives base
        // "invoicetype" and code "12". A change to the text field itself gives an empty code,
        // which refreshMultiOfDropDown ignores, so its own final setValue does not loop.
        if (this.isMulDropDown(key) != null) {
            String mulDropKey = this.isMulDropDown(key);
            String value = key.replace(mulDropKey, "");
            this.refreshMultiOfDropDown(key, mulDropKey, value);
        } else if (StringUtils.equals(DYM_ACCOUNTINGORG, key)) {
            // Only the first change entry is read; its row index targets the row whose org
            // changed.
            ChangeData changeDatum = e.getChangeSet()[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject org = (DynamicObject) changeDatum.getNewValue();
            if (org != null) {
                this.setOrgTaxNo(org, rowIndex);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (StringUtils.equals(key, DYM_ACCOUNTINGORG)) {
            long orgId = RequestContext.get().getOrgId();
            if (this.getModel().getValue("createorg") != null) {
                orgId = (Long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();
            }

            QFilter filter;
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // Super and admin users get the always-true "1 = 1" filter and see every org; others
            // see only the orgs returned by PermissionUtils.getAllPermOrgs.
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
        // The prefix is "FPY" plus today's date as yyyyMMdd; UUID.getNumber derives the final
        // number from that prefix, the cache key and the entity id.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String numberPre = "FPY" + sdf.format(new Date());
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    /**
     * optionKey is the checkbox that changed, key the text field and value the option code; a
     * blank code returns at once.
     */
    private void refreshMultiOfDropDown(final String optionKey, final String key, final String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        String selectedDropDown = (String) this.getModel().getValue(key);
        if (selectedDropDown == null) {
            selectedDropDown = "";
        }
        // Splitting an empty string gives one empty entry, which is removed below together with
        // the "-1" placeholder.
        Set<String> selectedSet = Sets.newHashSet(selectedDropDown.split(","));

        boolean isSelected = (boolean) this.getModel().getValue(optionKey);
        selectedSet.remove("-1");
        selectedSet.remove("");
        boolean isUnlimited = StringUtils.equals(value, "000");
        // Ticking "000" stores "-1" and unticks every other chosen box; initMulti then ticks "000"
        // again from "-1", and the unticked boxes are refreshed one by one after endInit.
        if (isSelected && isUnlimited) {
            this.getModel().setValue(key, "-1");
            this.getModel().beginInit();
            // 其他的选项都设置为未选择
            for (String select : selectedSet) {
                this.getModel().setValue(key + select, Boolean.FALSE);
            }
            // 根据当前值重新勾选选项
            this.initMulti(key);
            this.getModel().endInit();
            // 处理完成后刷新一次页面
            for (String select : selectedSet) {
                this.getView().updateView(key + select);
            }
            return;
        } else if (isSelected) {
            selectedSet.add(value);
        } else {
            selectedSet.remove(value);
        }
        // "000" is never kept as a code, because unlimited is expressed only as "-1".
        selectedSet.remove("000");
        this.getModel().beginInit();
        if (selectedSet.size() > 0) {
            // 选择了其他字段，这个字段不选择
            this.getModel().setValue(key + "000", Boolean.FALSE);
        } else {
            // 如果没有选择任何一个选项
            selectedSet.add("-1");
            this.getModel().setValue(key + "000", Boolean.TRUE);
        }
        this.getModel().endInit();
        // The "000" box was set inside beginInit/endInit, so it is refreshed explicitly. The text
        // value is then joined in HashSet order, not click order, and becomes "-1" when nothing is
        // left.
        this.getView().updateView(key + "000");
        // 如果不是限制条件，则值为其他删除/添加的值拼接而成
        String newValue = selectedSet.stream().filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining(","));
        // 将值设置到对应的字段中
        this.getModel().setValue(key, newValue);
    }

    private void initMulti() {
        for (String key : MULDROP) {
            // Only fields present on this entity's type are initialised, so a form lacking some of
            // these fields still loads.
            if (this.getModel().getDataEntity(true).getDynamicObjectType().getProperty(key) != null) {
                this.initMulti(key);
            }
        }
    }

    private void initMulti(String key) {
        String value = (String) this.getModel().getValue(key);
        if (value != null) {
            String[] selectedArr = value.split(",");
            for (String selected : selectedArr) {
                // "-1" maps back to the "000" box; e.g. "1,3" ticks key1 and key3. Boxes not
                // listed are not unticked here.
                if (StringUtils.equals(selected, "-1")) {
                    selected = "000";
                }
                if (StringUtils.isNotBlank(selected)) {
                    this.getModel().setValue(key + selected, Boolean.TRUE);
                }
            }
        }
    }

    private String isMulDropDown(String key) {
        // Only trailing digits are stripped, so digits inside a base name stay.
        String regex = "[0-9]+$";
        key = key.replaceAll(regex, "");
        if (MULDROP.contains(key)) {
            return key;
        }
        return null;
    }

    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // If the lookup returns nothing or an empty tax number, both fields on the row are cleared
        // so values from a previously chosen org do not remain.
        if (companyNameAndTaxNo != null && !StringUtils.isEmpty(companyNameAndTaxNo.get("taxNo"))) {
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get("taxNo"), rowIndex);
        } else {
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
        }
    }

}
