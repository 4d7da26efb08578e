/*
 * Customizes an invoice-detail list. It limits organization pickers in the filter panel to
 * organizations the user may access, and turns the org and tax-org common filters into drop-down
 * lists. It also converts tax rates between stored fractions and displayed percentages, hides
 * columns according to the menu's invoice type, and opens the main invoice from a hyperlink. Both
 * permission lookups pass the same form id and permission item to PermissionUtils.getAllPermOrgs.
 * filterContainerInit feeds each common filter through loadOrgCombo, which uses getOrgFilterColumn
 * to find the column and getOrgComboItem to build its items, and those items are kept in the page
 * cache between calls.
 */
package kd.imc.rim.formplugin.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceDetailListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    private static final InputInvoiceTypeEnum[] RATEINCLOUD = new InputInvoiceTypeEnum[]{InputInvoiceTypeEnum.ORDINARY_ELECTRON,
            InputInvoiceTypeEnum.SPECIAL_ELECTRON,
            InputInvoiceTypeEnum.ORDINARY_PAPER,
            InputInvoiceTypeEnum.SPECIAL_PAPER,
            InputInvoiceTypeEnum.ORDINARY_ROLL,
            InputInvoiceTypeEnum.TOLL_ELECTRON,
            InputInvoiceTypeEnum.HGJKS};
    private static final Log LOGGER = LogFactory.getLog(InvoiceDetailListPlugin.class);
    /**
     * Used as a prefix for filter field names, so "org.id" or "org.name" counts as the org field;
     * "tax_org.id" does not start with "org".
     */
    private String orgField = "org";
    private static final String BAR_EXIT = "tblclose";
    private String taxOrgField = "tax_org";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the close toolbar item, which has the same key as BAR_EXIT.
        getView().setVisible(false, "tblclose");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);

        String field = args.getFieldName();
        // Applies to both org and tax-org pickers; only field names containing "tax" also get an
        // orgFuncId parameter, whose value depends on TenantUtils.useNewTaxOrg().
        if (field.startsWith(orgField) || field.startsWith(taxOrgField)) {
            if(field.contains("tax")) {
                if(TenantUtils.useNewTaxOrg()){
                    args.addCustomParam("orgFuncId", "40");
                }
                else {
                    args.addCustomParam("orgFuncId", "10");
                }
            }

            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView(),"rim_invoice_query_detail","47150e89000000ac");

            // A null result or full-org permission leaves the picker unrestricted; otherwise it
            // lists only the ids in getHasPermOrgs().
            if(result==null||result.hasAllOrgPerm()){
                return;
            }

            QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
            args.addCustomQFilter(idsFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();


        // Each call caches its own item list in the page cache, under a key built from the field
        // prefix.
        loadOrgCombo(commonFilterColumns, this.orgField);

        loadOrgCombo(commonFilterColumns, this.taxOrgField);

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent args) {
        // 表头添加数据权限(发票所属组织)
        FilterContainer fc = this.getControl("filtercontainerap");
        // From now on, F7 picks in the filter container reach filterContainerBeforeF7Select.
        fc.addBeforeF7SelectListener(this);


    }
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String key = columnDesc.getKey();
        // Element 1 of the format value holds the stored fraction, which is shown as a percentage
        // with two decimals, e.g. 0.13555 becomes 13.555 and rounds half-up to 13.56; a null rate
        // is left as it is.
        if("tax_rate".equals(key)) {
            Object[] formatValue = (Object[]) e.getFormatValue();
            if(formatValue[1]!=null) {
                BigDecimal percent = new BigDecimal(100);
                BigDecimal value = (BigDecimal) formatValue[1];
                BigDecimal multiply = value.multiply(percent).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(multiply);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        //获取到菜单设置的发票种类
        if(this.getView().getFormShowParameter().getCustomParam("invoicetype") == null){
            return;
        }else{
            // The cast unboxes the parameter, so it must arrive as a Long; any other boxed type
            // throws ClassCastException.
            long invoiceCode =  (long) this.getView().getFormShowParameter().getCustomParam("invoicetype");
            InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoiceCode);
            // Roll invoices hide five columns and ordinary paper invoices hide two; every other
            // type keeps all columns.
            if (invoiceType == InputInvoiceTypeEnum.ORDINARY_ROLL) {
                BillList list = this.getControl("billlistap");
                list.getView().setVisible(false, "deduction_flag", "transport_deduction", "proxy_mark", "proxy_saler_name", "proxy_saler_tax_no");
            }
            if (invoiceType == InputInvoiceTypeEnum.ORDINARY_PAPER) {
                BillList list = this.getControl("billlistap");
                list.getView().setVisible(false, "deduction_flag", "transport_deduction");
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Goes from the list row id to serial_no in the list's bill form, then to the rim_invoice
        // id with that serial_no, and opens that invoice. A miss at either step shows the same tip
        // for 2000 ms.
        if ("invoice_no".equals(args.getFieldName()) || "custom_declaration_no".equals(args.getFieldName())) {
            BillList list = this.getControl("billlistap");
            String billFormId = list.getBillFormId();
            Object focusRowPkId = this.getFocusRowPkId();
            DynamicObject invoiceObj = QueryServiceHelper.queryOne(billFormId, "serial_no", new QFilter("id", "=", focusRowPkId).toArray());
            if(invoiceObj != null){
                DynamicObject mainObj = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("serial_no", "=", invoiceObj.getString("serial_no")).toArray());
                if(mainObj != null){
                    OpenInvoiceDetailService.openEditViewByMainId(this, mainObj.getLong("id"));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("发票不存在", "InvoiceDetailListPlugin_1", "imc-rim-formplugin", new Object[0]),2000);
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("发票不存在", "InvoiceDetailListPlugin_1", "imc-rim-formplugin", new Object[0]),2000);
            }
            // Cancelled in every branch, so the platform's default hyperlink handling never runs
            // for these two fields.
            args.setCancel(true);
        }
    }

    private void loadOrgCombo(List<FilterColumn> filterColumnList, String type) {
        if (type == null) {
            return;
        }
        CommonFilterColumn orgColumn = this.getOrgFilterColumn(filterColumnList, type);

        if (orgColumn != null) {
            Pair<String, List<ComboItem>> orgList = this.getOrgComboItem(type);

            String serialDetail = (String)this.getView().getFormShowParameter().getCustomParam("serialDetail");
            // True only when serialDetail is exactly "true"; a null or empty value gives false.
            Boolean isSerialDetail = !StringUtils.isEmpty((CharSequence)serialDetail) && "true".equals(serialDetail);
            if (orgList != null && orgList.getLeft() != null) {
                // The tax-org filter gets items but no default; the org filter defaults to the
                // first item or to the current org.
                if (!"tax_org".equals(type)) {
                    orgColumn.setDefaultValue(orgList.getLeft());
                }


                // 以明细方式打开时组织不设默认值
                if ("org".equals(type) && isSerialDetail) {
                    orgColumn.setDefaultValue(null);
                }

                // Runs only when getOrgComboItem returned a default. With full-org permission
                // (null) or an empty list (null default), the column keeps its configured type.
                orgColumn.setType("enum");
                orgColumn.setComboItems(orgList.getRight());
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        if (CollectionUtils.isEmpty(filters)) {
            return;
        }
        for (QFilter filter : filters) {
            // Only the first filter whose property contains tax_rate is rescaled from the percent
            // entered to the stored fraction. Rounding mode 4 is ROUND_HALF_UP, so 13 becomes
            // 0.1300.
            if (filter.getProperty().contains("tax_rate")) {
                BigDecimal value = new BigDecimal(filter.getValue().toString());
                filter.__setValue(value.divide(BigDecimal.valueOf(100), 4, 4));
                break;
            }
        }
    }

    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList, String orgType) {
        if (orgType == null) {
            return null;
        }

        for (FilterColumn filterColumn : filterColumnList) {
            // The required "." after the prefix keeps "orgx" from matching "org"; the first
            // matching common column wins.
            if (filterColumn.getFieldName().startsWith(orgType + ".") && filterColumn instanceof CommonFilterColumn) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }

    private Pair<String, List<ComboItem>> getOrgComboItem(String field) {
        // Returns null when field is null or when both prefixes are null.
        if (field == null || this.taxOrgField == null && this.orgField == null) {
            return null;
        }

        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);

        // Once any call has seen full-org permission, later calls for either field return null
        // without querying.
        if ("hasAllOrgPerm".equals(orgListCacheString)) {
            return null;
        }

        // Keys differ per field, e.g. "orgorgList" and "tax_orgorgList", so each filter's list is
        // queried at most once per page.
        String orgCacheKey = field + "orgList";
        String orgCacheString = this.getPageCache().get(orgCacheKey);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgCacheString == null) {
            //权限
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(),"rim_invoice_query_detail","47150e89000000ac");
            if (hasPermOrgResult.hasAllOrgPerm()) {
                this.getPageCache().put(orgListCache, "hasAllOrgPerm");
                return null;
            }

            ORM orm = ORM.create();
            QFilter idQFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            // Tax-org fields are checked first and filtered on a view number that depends on
            // useNewTaxOrg(); org fields use view number "10".
            if (this.taxOrgField != null && field.startsWith(this.taxOrgField)) {
                if(TenantUtils.useNewTaxOrg()) {
                    idQFilter = idQFilter.and(new QFilter("view.number", "=", "40"));
                }
                else {
                    idQFilter = idQFilter.and(new QFilter("view.number", "=", "10_taxc"));
                }
            } else if (this.orgField != null && field.startsWith(this.orgField)) {
                idQFilter = idQFilter.and(new QFilter("view.number", "=", "10"));
            }
            //查询有权限的组织
            DynamicObjectCollection col = orm.query("bos_org_structure",
                    "org.id as id,org.name as name,parent.id", new QFilter[]{idQFilter}, "org.number");
            for (DynamicObject org : col) {
                if (org == null) {
                    continue;
                }

                Map<String, String> map = new HashMap<>();
                // Stores each row's primary key as a string, so it can be compared with the string
                // form of the current org id below.
                map.put("id", String.valueOf(org.getPkValue()));
                map.put("name", org.getString("name"));
                orgList.add(map);
            }
            this.getPageCache().put(orgCacheKey, SerializationUtils.toJsonString(orgList));
        } else {
            // Reads the list back from the JSON written on an earlier call.
            orgList = SerializationUtils.fromJsonString(orgCacheString, orgList.getClass());
        }

        // The default is the first item unless the current org is in the list. For [A, B, C] with
        // current org C at index 2, defOrg is C and the swap gives [C, B, A]; if the current org
        // is absent, defOrg is A. An empty list gives a null default.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        String defOrg = null;

        List<ComboItem> combos = new ArrayList<>(orgList.size());
        int orgIndex = -1, index = -1;
        for (Map<String, String> map : orgList) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));

            combos.add(item);

            if (defOrg == null) {
                defOrg = item.getValue();
            }

            if (orgID.equals(item.getValue())) {
                defOrg = orgID;
                orgIndex = index;
            }
        }

        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }

        return Pair.of(defOrg, combos);
    }

}
