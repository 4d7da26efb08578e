/*
 * Stand-in for the host platform: an open list. Its list control "billlistap" shows the rows of
 * the bill form (entity) it lists, or of the entity the registry declares for it
 * ("BillList:<entity>"), its toolbar "toolbarap" hands item clicks to every list plug-in,
 * and its filter container "filtercontainerap" is initialised before the rows load. The selected
 * rows are the list control's.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";
    public static final String TOOLBAR = "toolbarap";
    public static final String FILTER_CONTAINER = "filtercontainerap";

    public ListView(ListShowParameter showParameter, List<IFormPlugin> plugins, java.util.Map<String, String> controlTypes) {
        super(showParameter, plugins, controlTypes);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    @Override
    public String getBillFormId() {
        String billFormId = listParameter().getBillFormId();
        return billFormId == null ? listParameter().getFormId() : billFormId;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected DynamicObject createDataEntity() {
        String formId = getFormShowParameter().getFormId();
        return BusinessDataServiceHelper.newDynamicObject(formId == null ? "bos_list" : formId);
    }

    @Override
    protected String defaultControlType(String key) {
        if (BILL_LIST.equals(key)) {
            return "BillList";
        } else if (TOOLBAR.equals(key)) {
            return "Toolbar";
        } else if (FILTER_CONTAINER.equals(key)) {
            return "FilterContainer";
        }
        return null;
    }

    private BillList billList() {
        return getControl(BILL_LIST);
    }

    /** The list opens as the list of its bill form: from here on its show parameter names the bill form (its licence check asks for it). */
    @Override
    protected void beforeOpen() {
        listParameter().setFormId(getBillFormId());
        BillList billList = billList();
        if (billList.getBillFormId() == null) {
            billList.setBillFormId(getBillFormId());
        }
        billList.setPresetFilters(listParameter().getListFilterParameter().getAllFilters());
        if (!listParameter().getSelectedRows().isEmpty()) {
            billList.selectRows(listParameter().getSelectedRows().toArray());
        }
        Toolbar toolbar = getControl(TOOLBAR);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof ItemClickListener) {
                toolbar.addItemClickListener((ItemClickListener) plugin);
            }
        }
    }

    /**
     * The filter container gets one quick filter and one scheme filter column per list column (a
     * reference field filters by "field.name"); after the plug-ins' filterContainerInit the quick
     * filters' default values are shown (recorded as "filterColumns": field to default value).
     */
    @Override
    protected void bindData() {
        FilterContainer filterContainer = getControl(FILTER_CONTAINER);
        MainEntityType type = EntityMetadataCache.getDataEntityType(billList().getBillFormId());
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> scheme = new ArrayList<>();
        for (IListColumn column : billList().getListColumns()) {
            String field = column.getListFieldKey();
            if (field == null) {
                continue;
            }
            boolean reference = type.getProperties().get(field) instanceof BasedataProp;
            common.add(filterColumn(reference ? new CommonBaseDataFilterColumn() : new CommonFilterColumn(),
                    reference ? field + ".name" : field, type));
            scheme.add(filterColumn(new FilterColumn(), field, type));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterContainer, common, scheme);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).filterContainerInit(args);
            }
        }
        Map<String, Object> defaults = new LinkedHashMap<>();
        for (FilterColumn column : args.getCommonFilterColumns()) {
            defaults.put(column.getFieldName(), column.getDefaultValue());
        }
        record("filterColumns", FILTER_CONTAINER, defaults);
        super.bindData();
    }

    private static FilterColumn filterColumn(FilterColumn column, String fieldName, MainEntityType type) {
        column.setFieldName(fieldName);
        column.setEntityType(type);
        return column;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList().getCurrentSelectedRowInfo();
    }

    @Override
    public void refresh() {
        billList().refresh();
    }

    @Override
    public void clearSelection() {
        billList().clearSelection();
    }

    /** The list's operations: refresh (query the rows again) and close; other keys have no work of their own. */
    @Override
    protected List<Object> doOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            billList().refresh();
        } else if ("close".equals(operateKey)) {
            close();
        }
        return new ArrayList<>();
    }
}
