/*
 * Backs an invoice list page whose columns, filters and data depend on the "querytype" and
 * "invoicetype" custom parameters and on an optional "filters" JSON handed down by a parent view.
 * A ListConfig loaded for those two parameters adds list columns and filter fields, and it maps
 * some columns to fields that live in per-invoice-type detail entities. Before each page of rows
 * is packaged, those detail fields are fetched in one query per entity and keyed by serial number.
 * Column packaging then reads them back, encrypting or reformatting values as the configuration
 * and currency precision require. Toolbar, upload, hyperlink and dialog callbacks are handed to
 * operation services chosen by key. State moves between events through the page cache: current
 * organizations, serialized filters, detail data, decimal column keys and organization combo
 * lists.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;

import org.apache.commons.compress.utils.Lists;

/**
 * Acts both as the list plugin and as the upload listener for the "toolbarap" toolbar, so upload
 * callbacks come back to afterUpload.
 */
public class InvoiceListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Logger used to record detail-query timing and detail-query failures in beforePackageData.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceListPlugin.class);

    private List<QFilter> filters = null;

    /**
     * Page-cache key under which beforePackageData stores the detail JSON, so packageData can
     * rebuild bodyObject on a later request of the same page.
     */
    private static String CACHE_DYNAMIC_DATA = "DYNAMIC_DATA";

    /**
     * Page-cache key holding a JSON array of organization ids; getCurrentOrg uses its first
     * element, and many handlers here rewrite it when the organization scope changes.
     */
    private static String CACHE_CURRENT_ORG = "current_org_id";

    /**
     * In-memory copy of the detail JSON: serial number to field/value object, plus a "pageId"
     * entry that loadBodyObject checks before reusing it.
     */
    private JSONObject bodyObject = null;

    /**
     * Lazily filled by getListConfig and then reused for the life of this plugin instance.
     */
    private ListConfig listConfig = null;

    /**
     * Must run before the toolbar can deliver upload events, since afterUpload is only called for
     * registered listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    /**
     * Adds the toolbar items for the current query type and invoice type, then hides the "close"
     * item on every load.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String queryType = String.valueOf(customParams.get("querytype"));
        String invoiceType = String.valueOf(customParams.get("invoicetype"));

        Toolbar toolbar = this.getControl("toolbarap");

        if (!(invoiceType == null || queryType == null)) {
            InvoiceOperateService.addToolItems(queryType, invoiceType, toolbar);
        }

        ViewUtil.hideToolbar(this, "close");

    }

    /**
     * 按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        if (ekService.beforeItemClick(key, this)) {
            if ("close".equals(evt.getItemKey())) {
                this.getView().returnDataToParent("close");
                this.getView().close();
            } else if ("refresh".equals(evt.getItemKey())) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String querytype = (String) customParams.get("querytype");
                if ("person_ticket".equals(querytype)) {
                    this.getView().returnDataToParent("refresh");
                    this.getView().close();
                }
            } else {
                // Any other key picks an operation service by item key, scoped to the current
                // organization; a null result means no service handles that key, and the click is
                // ignored.
                InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
                if (operateService != null) {
                    operateService.operate();
                }
            }
        }
    }

    /**
     * The upload callback key picks the operation service the same way itemClick does, so an
     * upload started by a toolbar operation ends in the same service.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String key = evt.getCallbackKey();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.afterUpload(evt);
        }
    }

    /**
     * Hooks beforeCreateListColumns into the bill list so configured columns are merged in before
     * the list builds its columns.
     */
    @Override
    public void initialize() {
        BillList billlist = (BillList) this.getControl("billlistap");
        billlist.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    /**
     * Returns from the deduction login selection dialog get a dedicated service that calls
     * showResult when it finishes; any other action id is routed through the operation factory.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        if ("deduct_login_select".equals(key)) {
            InvoiceOperateService service = new DeductSelectLoginOperateService(key, getCurrentOrg(), this,
                (ev) -> {
                    this.showResult(ev);
                });
            service.closedCallBack(closedCallBackEvent);
        } else {
            InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
            if (operateService != null) {
                operateService.closedCallBack(closedCallBackEvent);
            }
        }
    }

    /**
     * Displays the result selection through DeductionUtils; the title argument does not affect
     * what is shown.
     */
    private void showResult(String title) {
        DeductionUtils.showResultSelect(this);
    }

    /**
     * Message-box answers are routed by callback id to the operation service that raised the box.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.confirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * Merges the page's own columns with the configured ones, dropping hidden and duplicate keys,
     * and records which surviving keys are decimal columns. The column list is left untouched when
     * the configuration has no columns. Example: existing columns a, b, configured columns b, c,
     * and hideColumn "c" give the final list a, b. The first b wins, and c is dropped because the
     * hide list already holds it.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        // 需要隐藏的列
        List<String> hideList = getHideColumnList();

        List<IListColumn> list = ListConfigUtil.getListColumn(getListConfig());
        if (!CollectionUtils.isEmpty(list)) {
            List<IListColumn> existsList = (List<IListColumn>)e.getListColumns();
            IFormView parentView = this.getView().getParentView();
            // Under the tax-recorded list parent the invoice_info column is removed before
            // merging.
            if (parentView != null && "rim_tax_recorded_list".equals(parentView.getEntityId())) {
                existsList = existsList.stream().filter(t -> !"invoice_info".equals(t.getListFieldKey())).collect(Collectors.toList());
            }
            if (!CollectionUtils.isEmpty(existsList)) {
                existsList.addAll(list);
            } else {
                existsList = list;
            }
            // The set starts with the hidden keys, so set.add returns false both for hidden
            // columns and for a key that has already been taken. Either way the column is dropped.
            Set<String> set = new HashSet<>(4);
            if (null != hideList) {
                set.addAll(hideList);
            }
            List<IListColumn> newList = new ArrayList<>(16);
            Set<String> decimalListColumns = new HashSet<>();
            // Only AbstractListColumn instances can enter newList; columns of any other type do
            // not reach the final list.
            for (IListColumn column : existsList) {
                if (column instanceof AbstractListColumn) {
                    AbstractListColumn ab = (AbstractListColumn) column;
                    String fieldKey = ab.getListFieldKey();
                    // Columns without a list field key are identified by their own key.
                    if (StringUtils.isEmpty(fieldKey)) {
                        fieldKey = ab.getKey();
                    }
                    if (set.add(fieldKey)) {
                        newList.add(column);
                    }

                    // Decimal keys are recorded even when the column itself was hidden or
                    // duplicated.
                    if (ab instanceof DecimalListColumn) {
                        decimalListColumns.add(fieldKey);
                    }
                }
            }
            e.setListColumns(newList);
            // 传入类型，保存listcolumns，为了之后判断列是否小数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String queryType = String.valueOf(customParams.get("querytype"));
            String invoiceType = String.valueOf(customParams.get("invoicetype"));
            // packageData reads this entry with the same queryType_invoiceType key to decide which
            // columns get currency-precision formatting; both sides build the key with
            // String.valueOf, so an absent parameter becomes "null" in it.
            this.getView().getPageCache().put(queryType + "_" + invoiceType, String.join(",", decimalListColumns));
        }
    }

    /**
     * Adds row restrictions to the list query, in this order: the invoice-pool source rule, the
     * parent view's organization and tax-organization ids, deduction-purpose rules by query type,
     * the collector rule for personal tickets, and extension filters. All of them are finally
     * serialized into the "filters" page-cache entry.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // 入参
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        // 全量池页面方法需要连带过滤 resource字段和 collect_type。
        if ("ticket_pool".equals(queryType)) {
            // The system parameter is read for the request's organization, not for the
            // organization cached on the page.
            boolean isShowDown = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "invoicepool_show_down");
            if(!isShowDown) {
                List<String> resourceList = Lists.newArrayList();
                resourceList.add("税盘");
                resourceList.add(CollectTypeEnum.PC_SHUIPAN.getName());
                resourceList.add(CollectTypeEnum.PC_SHUIPAN.getName());
                resourceList.add("电子税局下载");
                resourceList.add("乐企下载");
                // A row is excluded only when its resource is one of the listed names and its
                // collect_type equals the PC tax-disk code; a row that fails just one of the two
                // tests is kept.
                QFilter resourceFilter = new QFilter("resource", "not in", resourceList).or(new QFilter("collect_type","!=",CollectTypeEnum.PC_SHUIPAN.getCode()));
                filters.add(resourceFilter);
            }
        }


        JSONObject parentsFilters = (JSONObject)customParams.get("filters");
        Long orgId = getCurrentOrg();
        // A parent view can pass a single "org" id, an "orgIds" array, or both. Each adds its own
        // filter, and when both are present the array is written to the cache last, so it decides
        // getCurrentOrg.
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            orgId = parentsFilters.getLong("org");
            if (orgId != null) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                filters.add(qFilter);
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(orgId);
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }
            List<Long> orgIds = getParentsOrgIds("org");
            if (orgIds != null && !orgIds.isEmpty()) {
                orgId = orgIds.get(0);
                QFilter qFilter = new QFilter("org", "in", orgIds);
                filters.add(qFilter);
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }

            // Tax organizations follow the same single-id and id-array rules but do not touch the
            // current-organization cache.
            Long taxOrg = parentsFilters.getLong("tax_org");
            if (taxOrg != null) {
                QFilter taxFilter = new QFilter("tax_org", "=", taxOrg);
                filters.add(taxFilter);
            }
            List<Long> taxOrgIds = getParentsOrgIds("tax_org");
            if (!CollectionUtils.isEmpty(taxOrgIds)) {
                QFilter taxFilter = new QFilter("tax_org", "in", taxOrgIds);
                filters.add(taxFilter);
            }

        }


        // Deduction views exclude purpose "2" and non-deduction views exclude purpose "1"; rows
        // with any other purpose stay visible in both.
        if ("deduction".equals(queryType) || "readyselect_deduction".equals(queryType)) {
            QFilter purposeFilter = new QFilter("deduction_purpose", "!=", "2");
            filters.add(purposeFilter);
        }else if ("undeduction".equals(queryType)  || "readyselect_undeduction".equals(queryType)) {
            QFilter purposeFilter = new QFilter("deduction_purpose", "!=", "1");
            filters.add(purposeFilter);
        }

        // 按抵扣标志、运输抵扣和农产品处理状态过滤
        if ("taxdeduction".equals(queryType)
            || "readyselect_taxdeduction".equals(queryType)) {
            // Tax-deduction views keep only rows flagged for deduction, with transport deduction
            // 0, 1 or 2 and an empty agricultural handling status.
            QFilter qFilter  = new QFilter("deduction_flag", "=", "1")
                     .and("transport_deduction", "in", new String [] {"0","1","2"})
                     .and("agric_handle_status", "=", "");
            filters.add(qFilter);
        }
        if ("person_ticket".equals(queryType)) {
            // The request's user id string is parsed as a long to match the collector entry; a
            // non-numeric id would throw here.
            long currentUserId = Long.parseLong(RequestContext.get().getUserId());
            QFilter qFilters = new QFilter("collect_user_entry.collect_user","=",currentUserId);
            filters.add(qFilters);
        }

        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        List<QFilter> custFilters = ekService.createFilters(customParams);
        if (!CollectionUtils.isEmpty(custFilters)) {
            filters.addAll(custFilters);
        }

        // Every filter present at this point is serialized, including ones the event carried in
        // before this method ran.
        List<String> cacheFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            cacheFilters.add(filter.toSerializedString());
        }
        this.getPageCache().put("filters", SerializationUtils.toJsonString(cacheFilters));
    }

    /**
     * Rebuilds the common filter fields. The page's own fields come first, deduplicated by field
     * name, and the configured fields follow, taking entity type, context and entry entity from
     * the last page field. The configured check_status field is dropped unless "show_uncheck" is
     * set to something other than blank or "0". For the organization-scoped query types it then
     * gives the org and tax_org fields multi-select, permitted choices and default values.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        // A non-blank invoice type that is not a whole number makes Long.valueOf throw here.
        Long invoicetypeLong = StringUtils.isNotBlank(invoiceType) ? Long.valueOf(invoiceType+"") : null;

        // 获取页面的配置
        ListConfig listConfig = getListConfig();

        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)){
            needShow = Boolean.FALSE;
        }

        if (listConfig != null) {
            // 返回此过滤界面需要的所有查询字段及其控件类型配置。
            List<FilterColumn> listFileterColumn = listConfig.getListFilterColumn();
            List<FilterColumn> listCommonFilterColumns = event.getCommonFilterColumns(); // 快速过滤条件

            // 处理筛选条件 (同一种条件不能显示多个)
            if (!CollectionUtils.isEmpty(listFileterColumn)) {
                List<FilterColumn> newList = new ArrayList<>(listFileterColumn.size());
                FilterColumn removeFilterColumn = null;
                if (!needShow) {
                    for (int i = 0; i < listFileterColumn.size(); i++) {
                        if (!ObjectUtils.isEmpty(listFileterColumn.get(i)) && "check_status".equals(listFileterColumn.get(i).getFieldName())) {
                            removeFilterColumn = listFileterColumn.get(i);
                            break;
                        }
                    }
                }
                FilterColumn filterColumn = null;
                Set<String> filterColumnSet = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                    for (FilterColumn column : listCommonFilterColumns) {
                        filterColumn = column;
                        boolean add = false;
                        if (column instanceof CommonBaseDataFilterColumn) {

                            // The invoice-type base-data field is offered only for the all-invoice
                            // type inside the invoice pool or personal tickets; for any other
                            // combination it is left out.
                            if ("invoice_type.name".equals(column.getFieldName())) {
                                if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoicetypeLong) && (("ticket_pool".equals(queryType)) || ("person_ticket".equals(queryType)))) {
                                    add = true;
                                }
                            } else {
                                add = true;
                            }
                        } else  {
                            add = true;
                        }
                        if (add && filterColumnSet.add(column.getFieldName())) {
                            newList.add(column);
                        }
                    }
                }
                // When the page has no common fields, filterColumn stays null and no configured
                // field is added, so the common list ends up empty.
                if (filterColumn != null) {
                    for (FilterColumn column : listFileterColumn) {
                        column.setEntityType(filterColumn.getEntityType());
                        column.setContext(filterColumn.getContext());
                        column.setEntryEntity(filterColumn.getEntryEntity());
                        if (filterColumnSet.add(column.getFieldName())) {
                            newList.add(column);
                        }
                    }
                }
                // Removal compares with equals against the configured check_status column; nothing
                // changes if a page field with that name took the slot first.
                if (removeFilterColumn != null) {
                    newList.remove(removeFilterColumn);
                }
                // The event's own list is cleared and refilled, which is how the merged order
                // reaches the filter container.
                listCommonFilterColumns.clear();
                listCommonFilterColumns.addAll(newList);
            }

            // 标记过滤条件
            if (!CollectionUtils.isEmpty(listCommonFilterColumns) && ("deduction".equals(queryType)
                || "undeduction".equals(queryType) || "taxdeduction".equals(queryType) || "readyselect_deduction".equals(queryType) ||
                "readyselect_undeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType) || "current_period".equals(queryType) ||
                "ticket_pool".equals(queryType) || "person_ticket".equals(queryType))) {
                // orgIds holds at most one id, the organization that the permission check below
                // allows; it is what gets cached when an org default is set.
                Long org = getCurrentOrg();
                List<Long> orgIds = new ArrayList<>(1);
                if (org != null) {
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
                    boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    // A user without the current organization in scope is moved to the first
                    // permitted one, which is also what the cache later stores; this assumes the
                    // permitted list is not empty.
                    if (!isAdmin && !hasPermOrgs.contains(org)) {
                        org = hasPermOrgs.get(0);
                        orgIds.add(org);
                    } else {
                        orgIds.add(org);
                    }
                }

                Long taxOrg = null;
                JSONObject parentsFilters = (JSONObject)customParams.get("filters");
                // When parent filters exist, their "org" and "tax_org" values replace the
                // defaults; an absent key gives null, and then the org field gets no default.
                if (!ObjectUtils.isEmpty(parentsFilters)) {
                    org = parentsFilters.getLong("org");
                    taxOrg = parentsFilters.getLong("tax_org");
                }

                for (FilterColumn filterColumn : listCommonFilterColumns) {
                    String fieldName = filterColumn.getFieldName();
                    // Matching is by prefix, so fields such as "org.id" or "tax_org.name" are
                    // covered; only CommonFilterColumn instances are changed.
                    if ((fieldName.startsWith("org") || fieldName.startsWith("tax_org"))
                        && filterColumn instanceof CommonFilterColumn) {

                        List<ComboItem> combos = null;
                        CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;

                        if (fieldName.startsWith("tax_org")) {
                            combos = getOrgComboItem("tax_org");
                        } else {
                            combos = getOrgComboItem("org");
                        }
                        commonFilterColumn.setMulti(true);
                        // A null combo list means the user has all-organization permission and the
                        // parent set no restriction, so the field keeps its own choices and only
                        // the default is set.
                        if (combos != null) {
                            commonFilterColumn.setComboItems(combos);
                            // An empty permitted list gets an empty default, not an organization
                            // id.
                            if (combos.isEmpty()) {
                                commonFilterColumn.setDefaultValue("");
                            } else if (fieldName.startsWith("org")) {
                                if (org != null) {
                                    commonFilterColumn.setDefaultValue(org + "");
                                    // The cached list is the one built above, so it holds the
                                    // organization chosen there, not one the parent filters set.
                                    this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                } else {
                                    // 没有默认值
                                    commonFilterColumn.setDefaultValue(null);
                                }
                            } else if (fieldName.startsWith("tax_org")) {
                                if (taxOrg != null) {
                                    commonFilterColumn.setDefaultValue(taxOrg + "");
                                }
                            }
                        } else {
                            if (fieldName.startsWith("org")) {
                                if (org != null) {
                                    commonFilterColumn.setDefaultValue(org + "");
                                    this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                } else {
                                    // 没有默认值
                                    commonFilterColumn.setDefaultValue(null);
                                }
                            } else if (fieldName.startsWith("tax_org")) {
                                if (taxOrg != null) {
                                    commonFilterColumn.setDefaultValue(taxOrg + "");
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Narrows F7 pickers opened from the filter container. Invoice-type pickers are limited to the
     * types allowed for the current query and invoice types. Organization pickers are limited to
     * the parent view's ids if it passed any, and otherwise to the user's permitted organizations
     * unless the user has all-organization permission.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();

        if (field.startsWith("invoice_type.id")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String querytype = String.valueOf(customParams.get("querytype"));
            String invoicetype = String.valueOf(customParams.get("invoicetype"));

            List<Long> invoiceTpyes = InvoiceOperateService.getF7InvoiceTypes(querytype, invoicetype);
            if (! CollectionUtils.isEmpty(invoiceTpyes)) {
                QFilter idsFilter = new QFilter("id", "in", invoiceTpyes);
                args.addCustomQFilter(idsFilter);
            }
        }

        if (field.startsWith("org") || field.startsWith("tax_org")) {
            // Any field name containing "tax" sets the organization function id, 40 under the new
            // tax-organization model and 10 under the old one.
            if (field.indexOf("tax") >= 0) {
                if (TenantUtils.useNewTaxOrg()) {
                    // 新版组织
                    args.addCustomParam("orgFuncId", "40");
                } else {
                    // 旧版组织
                    args.addCustomParam("orgFuncId", "10");
                }
            }
            // The field name is passed through as the type, so a "tax_org..." field reads
            // "taxOrgIds" and an "org..." field reads "orgIds".
            List<Long> parentsOrgIds = getParentsOrgIds(field);
            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                QFilter idsFilter = new QFilter("id", "in", parentsOrgIds);
                args.addCustomQFilter(idsFilter);
            } else {
                HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
                if (result != null && !result.hasAllOrgPerm()) {
                    QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
                    args.addCustomQFilter(idsFilter);
                }
            }
        }
    }

    /**
     * Reads organization ids from the parent view's "filters" parameter: "orgIds" for types
     * starting with "org" and "taxOrgIds" for types starting with "tax_org". Returns null when the
     * type is empty, no parent filters exist, the array is absent, or the type has neither prefix.
     */
    private List<Long> getParentsOrgIds(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject parentsFilters = (JSONObject)customParams.get("filters");
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            if (type.startsWith("org")) {
                JSONArray orgIds = parentsFilters.getJSONArray("orgIds");
                return orgIds != null ? orgIds.toJavaList(Long.class) : null;
            } else if (type.startsWith("tax_org")) {
                JSONArray taxOrgIds =  parentsFilters.getJSONArray("taxOrgIds");
                return taxOrgIds != null ? taxOrgIds.toJavaList(Long.class) : null;
            }
        }
        return null;
    }

    /**
     * Keeps the current-organization cache in step with the filter the user searches with. A
     * chosen org.id value is cached as is. An empty choice falls back to the parent's ids, and
     * then to the permitted ids for non-admins or to no entry for admins, which makes
     * getCurrentOrg use the request's organization. If custom filters are present but none is on
     * org.id, the cache is left unchanged.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 更新切换组织场景
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");

        // 更新当前组织信息
        if (customFiterList != null) {
            for (Map<String, List<Object>> customFiter : customFiterList) {
                List<Object> fieldNames = customFiter.get("FieldName");
                if (fieldNames != null && fieldNames.size() != 0 && "org.id".equals(fieldNames.get(0))) {

                    List<Object> orgIds = customFiter.get("Value");
                    // The value counts as empty when the list is empty or its first element prints
                    // as an empty string; e.g. [""] is empty, while ["101"] is not.
                    boolean orgEmpty = CollectionUtils.isEmpty(orgIds);
                    if (!CollectionUtils.isEmpty(orgIds)) {
                        orgEmpty = StringUtils.isEmpty(orgIds.get(0).toString());
                    }

                    List<Long> parentsOrgIds = getParentsOrgIds("org.id");

                    // 管理员 全部权限
                    if (hasPermOrgResult.hasAllOrgPerm()) {
                        if (orgEmpty) {
                            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(parentsOrgIds));
                            } else {
                                getPageCache().remove(CACHE_CURRENT_ORG);
                            }
                        } else {
                            this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                        }
                    } else {
                        if (orgEmpty) {
                            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(parentsOrgIds));
                            } else {
                                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
                            }
                        } else {
                            this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                        }
                    }

                }
            }
        } else {
            // With no custom filters at all, admins lose the cached organization and other users
            // are scoped to every organization they are permitted.
            if (hasPermOrgResult.hasAllOrgPerm()) {
                this.getPageCache().remove(CACHE_CURRENT_ORG);
            } else {
                this.getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
            }
        }
    }

    /**
     * Gathers detail fields for the rows about to be shown and stores them, keyed by serial
     * number, both in bodyObject and in the page cache. The lookup runs only when the result rows
     * carry serial_no and invoice_type and the configuration maps at least one column to a detail
     * field. Rows are grouped by the entity their invoice type maps to, and each entity is queried
     * once. Example: five rows of two invoice types lead to two queries, each with the serial
     * numbers of its own rows.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        ListModel listModel = (ListModel) e.getSource();
        DynamicObjectCollection collect = listModel.getQueryResult().getCollection();
        JSONObject bodyMap = new JSONObject();
        // The page id is stored with the data so loadBodyObject can tell whether the in-memory
        // copy belongs to this page.
        bodyMap.put("pageId", this.getView().getPageId());
        if (collect != null) {
            long start = System.currentTimeMillis();
            ListConfig listConfig = getListConfig();
            if(listConfig != null) {
                List<ColumnConfig> columnList = listConfig.getListColumn();
                // Maps each detail field to its display format, so dataFormat can format the value
                // before it is cached.
                Map<String, String> columnForamtMap = new HashMap<>();
                for (ColumnConfig column : columnList) {
                    if (!StringUtils.isEmpty(column.getRefField()) && ! StringUtils.isEmpty(column.getDisplayFormatString())) {
                        columnForamtMap.put(column.getRefField(), column.getDisplayFormatString());
                    }
                }
                Collection<String> values = listConfig.getRefMap().values();
                DynamicProperty serialProperty =  collect.getDynamicObjectType().getProperty("serial_no");
                DynamicProperty invoiceTypeProperty =  collect.getDynamicObjectType().getProperty("invoice_type");
                if (serialProperty != null && invoiceTypeProperty != null && !CollectionUtils.isEmpty(values)) {
                    String selectFields = String.join(",", values);
                    // serial_no is always selected, because each detail row is filed under its
                    // serial number.
                    if (selectFields.indexOf("serial_no") < 0) {
                        selectFields = selectFields + ",serial_no";
                    }

                    Map<String, List<String>> serialMap = new HashMap<>(8);

                    for (DynamicObject obj : collect) {
                        String serialNo = obj.getString("serial_no");

                        Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                        String entity = InputInvoiceTypeEnum.getEntity(invoice_type);
                        List<String> list = serialMap.get(entity);

                        // Serial numbers are collected per entity; the same list object is put
                        // back each time, so the put only matters for a new entity.
                        if (list == null) {
                            list = new ArrayList<>(8);
                        }
                        list.add(serialNo);
                        serialMap.put(entity, list);

                    }

                    for (Map.Entry<String, List<String>> entry : serialMap.entrySet()) {
                        QFilter filter2 = new QFilter("serial_no", "in", entry.getValue());
                        String entity = entry.getKey();
                        try {
                            DynamicObjectCollection bodyCollect = QueryServiceHelper.query(entry.getKey(), selectFields, new QFilter[] {filter2});

                            if (bodyCollect != null) {
                                String[] fields = selectFields.split(",");
                                for (DynamicObject body : bodyCollect) {
                                    String serialNo = body.getString("serial_no");
                                    JSONObject bodyJson = new JSONObject();
                                    for (String field : fields) {
                                        bodyJson.put(field, dataFormat(body.get(field), columnForamtMap.get(field), entry.getKey(), field));
                                    }
                                    // If two detail rows share a serial number, the later one
                                    // overwrites the earlier entry.
                                    bodyMap.put(serialNo, bodyJson);
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.info("全票池查询明细错误" + entity + ":" + selectFields);
                        }

                    }
                }
            }
            LOGGER.info("全票池查询明细耗时：" + (System.currentTimeMillis()-start));
        }
        this.bodyObject = bodyMap;
        this.getPageCache().put(CACHE_DYNAMIC_DATA, bodyMap.toJSONString());

    }

    /**
     * Prepares one detail value for display. Null is returned as is. A string with a combo caption
     * in the entity metadata becomes that caption. Otherwise a Date or BigDecimal is formatted
     * with the column's format string, and any other value is returned unchanged. Example: 1234.5
     * as a BigDecimal with "#,##0.00" gives "1,234.50". Combo lookup runs before the format check,
     * so strings are translated even when no format is configured.
     */
    private Object dataFormat(Object value, String formatStr,  String entityName, String field) {
        if (value == null) {
            return value;
        }

        if (value instanceof String) {
            String comboItemName = MetadataUtil.getComboItemName(entityName, field, String.valueOf(value));
            if (StringUtils.isNotEmpty(comboItemName)) {
                return comboItemName;
            }
        }

        if (StringUtils.isEmpty(formatStr)) {
            return  value;
        }

        if (value instanceof Date) {
            return DateUtils.format((Date)value, formatStr);
        } else if (value instanceof BigDecimal) {
            DecimalFormat decimalFormat = new DecimalFormat(formatStr);
            return decimalFormat.format(value);
        }

        return value;
    }

    /**
     * Sets the shown value of one cell. The resource column maps to its older source name and
     * returns at once. A column mapped to a detail field takes its value from the detail JSON of
     * the row's serial number, and configured columns may be encrypted. Last, decimal columns in
     * the pool views are re-formatted for currencies whose amount precision is not 2.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        // 采集类型单独处理
        if ("resource".equals(key)) {
            String resource = (String)e.getFormatValue();
            e.setFormatValue(CollectTypeConstant.getOldResouceName(resource));
            return;
        }
        ListConfig listConfig = getListConfig();
        if (listConfig != null) {
            String refKey = (String) listConfig.getRefMap().get(key);
            boolean encrypt = listConfig.getEncryptFieldSet().contains(key);
            // A mapped column keeps its default value when no detail entry exists for the row's
            // serial number.
            if (StringUtils.isNotEmpty(refKey)) {
                DynamicObject rowData = e.getRowData();
                String serial_no = rowData.getString("serial_no");
                // The data may have been packaged in an earlier request, so bodyObject is reloaded
                // from the page cache when it is missing or belongs to another page.
                loadBodyObject();
                JSONObject json = bodyObject.getJSONObject(serial_no);
                if (json != null) {
                    if(encrypt) {
                        e.setFormatValue(InvoiceConvertService.encrypt(json.get(refKey)));
                    } else {
                        e.setFormatValue(json.get(refKey));
                    }
                }
            } else {
                if (encrypt) {
                    e.setFormatValue(InvoiceConvertService.encrypt(e.getFormatValue()));
                }
            }
        }
        // 全票池和个人票夹按币种精度格式化金额列
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        String queryType = String.valueOf(customParams.get("querytype"));
        // Formatting applies to the all-invoice type or to a single type that carries a currency;
        // the invoice type string is converted to a number for that check.
        if (("ticket_pool".equals(queryType) || "person_ticket".equals(queryType)) && (InputInvoiceTypeEnum.ALL_INVOICE.getCode().toString().equals(invoiceType)
            || InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()))) {
            // 全票池，并且某一类型，才会有币种
            String decimalColListStr = this.getView().getPageCache().get(queryType + "_" + invoiceType);
            if (StringUtils.isNotEmpty(decimalColListStr)) {
                List<String> decimalColList = Arrays.asList(decimalColListStr.split(","));
                if(decimalColList.contains(key)) {
                    // 是，判断币种精度
                    DynamicObject rowData = e.getRowData();
                    long currencyId = rowData.getLong("currencyid.id");
                    Integer amtPrecision = CurrencyUtils.getAmtPrecision(currencyId);
                    // Precision 2 or an unknown precision leaves the default text; any other
                    // precision replaces it, including a value set above, with the raw row amount
                    // formatted to that precision.
                    if (null != amtPrecision && 2 != amtPrecision) {
                        BigDecimal amount = rowData.getBigDecimal(key);
                        String format = CurrencyUtils.getDeliFormatByPrecision(amtPrecision);
                        String result = BigDecimalUtil.format(amount, format);
                        e.setFormatValue(result);
                    }
                }
            }
        }

    }

    /**
     * Reuses bodyObject only when it is tagged with the current page id. Otherwise it parses the
     * cached detail JSON, or starts empty when nothing is cached, and tags the result with the
     * page id.
     */
    private void loadBodyObject() {
        String pageId = this.getView().getPageId();
        if (this.bodyObject != null && pageId.equals(this.bodyObject.get("pageId"))) {
            return;
        }
        String cachData = this.getPageCache().get(CACHE_DYNAMIC_DATA);
        if (StringUtils.isNotEmpty(cachData)) {
            bodyObject = JSONObject.parseObject(cachData);
        } else {
            bodyObject = new JSONObject();
        }
        bodyObject.put("pageId", pageId);
    }

    /**
     * Returns the filters field, which this class itself never assigns.
     */
    public List<QFilter> getFilters() {
        return filters;
    }

    /**
     * Builds the configuration from the query type and invoice type the first time it is needed;
     * String.valueOf turns absent parameters into the text "null".
     */
    private ListConfig getListConfig() {
        if (listConfig != null) {
            return listConfig;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        listConfig = loadListConfig(String.valueOf(queryType), String.valueOf(invoiceType));
        return listConfig;
    }

    /**
     * Subclasses can override this to supply a different configuration for the two keys.
     */
    protected ListConfig loadListConfig(String queryType, String invoiceType) {
        if (queryType != null) {
            return ListConfigUtil.getListConfig(queryType, invoiceType);
        }
        return null;
    }

    /**
     * The default hyperlink navigation is always cancelled. A service is chosen by the clicked
     * field name, with no organization, and it gets the currently selected row; fields with no
     * service do nothing.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消触发默认跳转
        args.setCancel(true);
        // 获取点击字段信息
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(args.getFieldName(), null, this);
        if (service != null) {
            HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
            BillList list = (BillList)hyperEvt.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            service.operate(currentSelectedRowInfo);
        }
    }

    /**
     * Double-clicking a row always opens the detail view through the invoice_no hyperlink service,
     * in place of the default row action.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        InvoiceOperateService service = new InvoiceDetailHyperLinkService("invoice_no", this);
        service.operate(currentListSelectedRow);
    }

    /**
     * Reads the cached organization. A JSON array gives its first element, e.g. "[101,102]" gives
     * 101, and a bare number such as "101" is parsed directly. A missing entry, or one that is
     * empty after stripping brackets such as "[]", falls back to the request's organization.
     */
    private Long getCurrentOrg() {
        String org = this.getPageCache().get(CACHE_CURRENT_ORG);
        if (org != null && !StringUtils.isEmpty(StringUtil.stripChar(StringUtil.stripChar(org, '['), ']'))) {
            Object obj = JSONObject.parse(org);
            if (obj instanceof List) {
                List<Object> orgList = (List<Object>)obj;
                return BigDecimalUtil.transDecimal(orgList.get(0)).longValue();
            } else {
                return Long.parseLong(org);
            }
        } else {
            return RequestContext.get().getOrgId();
        }
    }

    /**
     * Builds the organization choices for the org or tax_org filter and caches them per type in
     * the page cache. Returns null for users with all-organization permission when the parent
     * gives no ids, and caches a marker so later calls return null without querying. The request's
     * organization is moved to the front.
     */
    protected List<ComboItem> getOrgComboItem(String type) {
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache + type);
        if ("hasAllOrgPerm".equals(orgListCacheString)) {
            return null;
        }
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");

            List<Long> parentsOrgIds = getParentsOrgIds(type);
            ORM orm = ORM.create();
            // Non-admins see their permitted organizations from the organization structure; for
            // tax_org the structure view is limited to the tax view number that matches the
            // tax-organization model.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                orgList = new ArrayList<>();
                QFilter idQFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                if ("tax_org".equals(type)) {
                    if (TenantUtils.useNewTaxOrg()) {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "40"));
                    } else {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "10_taxc"));
                    }
                }
                DynamicObjectCollection col = orm.query("bos_org_structure", "org.id as id,org.name as name,parent.id", new QFilter[] {idQFilter});
                for (DynamicObject org : col) {
                    if (org == null) {
                        continue;
                    }
                    Long pkValue = (Long)org.getPkValue();
                    // When the parent passed ids, permitted organizations outside that list are
                    // skipped.
                    if (!CollectionUtils.isEmpty(parentsOrgIds) && !parentsOrgIds.contains(pkValue)) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(pkValue));
                    map.put("name", org.getString("name"));
                    orgList.add(map);
                }
            } else {
                // Admins get combo items only when the parent passed ids, and those items are read
                // straight from the organization table.
                if (CollectionUtils.isEmpty(parentsOrgIds)) {
                    this.getPageCache().put(orgListCache + type, "hasAllOrgPerm");
                    return null;
                }
                QFilter idFilter = new QFilter("id", "in", parentsOrgIds);
                DynamicObjectCollection col = orm.query("bos_org", "id,name", idFilter.toArray());
                orgList = new ArrayList<>();
                for (DynamicObject org : col) {
                    if (org == null) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(org.getPkValue()));
                    map.put("name", org.getString("name"));
                    orgList.add(map);
                }
            }
            this.getPageCache().put(orgListCache + type, SerializationUtils.toJsonString(orgList));
        } else {
            // A cached list is reused as is, so permission changes made during the page's life do
            // not show here.
            orgList = (List<Map<String, String>>)SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> map : orgList) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);

            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }
        // The request organization is swapped into slot 0. Example: items A, B, C with the request
        // organization at C (index 2) become C, B, A. Index 0 needs no swap, and -1 means the
        // organization is not listed.
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

    /**
     * After a successful generate-voucher or delete-voucher operation, the selection is cleared
     * and the list is reloaded so voucher status is shown; failed operations and other keys leave
     * the list alone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String operateKey = args.getOperateKey();
        // 凭证操作后刷新界面
        OperationResult operationResult = args.getOperationResult();
        boolean isVoucherOperate = ("generatevoucher".equals(operateKey) || "deletevoucher".equals(operateKey)) && operationResult.isSuccess();
        if (isVoucherOperate) {
            // 重置选择项
            BillList billlist = (BillList)this.getControl("billlistap");
            billlist.clearSelection();
            // 界面刷新
            billlist.refresh();
        }
    }

    /**
     * 返回需要隐藏的列表
     */
    private List<String> getHideColumnList() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<String> hideList = new ArrayList<>(8);
        String hideColumn = (String) customParams.get("hideColumn");
        if (StringUtils.isNotEmpty(hideColumn)) {
            String[] columns = hideColumn.split(",");
            for (String column : columns) {
                if (StringUtils.isNotEmpty(column)) {
                    hideList.add(column);
                }
            }
        }
        return hideList;
    }

}
