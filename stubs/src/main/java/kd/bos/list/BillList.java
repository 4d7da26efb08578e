/* Stand-in for the host platform: a list control showing the stored rows of a bill form (entity): it queries them with the list's filters, lets the list plug-ins filter and format them, and keeps the selected rows. */
package kd.bos.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private String billFormId;
    private FilterParameter filterParameter;
    private final List<QFilter> presetFilters = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<Consumer<BeforeCreateListColumnsArgs>> createColumnsListeners = new ArrayList<>();
    private List<IListColumn> listColumns;
    private final ListModel listModel = new ListModel();
    private final List<Map<String, Object>> shownRows = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The filters the list was opened with; they hold for every query. */
    public void setPresetFilters(List<QFilter> filters) {
        presetFilters.clear();
        presetFilters.addAll(filters);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(Consumer<BeforeCreateListColumnsArgs> listener) {
        createColumnsListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** The user selects the rows with these primary keys; the last one becomes the current row. */
    public void selectRows(Object... primaryKeys) {
        selectedRows.clear();
        currentRow = null;
        for (Object pk : primaryKeys) {
            ListSelectedRow row = new ListSelectedRow(pk);
            selectedRows.add(row);
            currentRow = row;
        }
        record("selectRows", selectedRows.toString());
    }

    public void clearSelection() {
        selectedRows.clear();
        currentRow = null;
        record("clearSelection", null);
    }

    /** Filters from the filter container's search; they hold until the next search. */
    public void setSearchFilters(List<QFilter> filters) {
        searchFilters.clear();
        searchFilters.addAll(filters);
    }

    public ListModel getListModel() {
        return listModel;
    }

    /** The rows as last shown: column key to the formatted value. */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    /** The list's columns, made on first use. */
    public List<IListColumn> getListColumns() {
        if (listColumns == null) {
            listColumns = createColumns();
        }
        return listColumns;
    }

    /** Queries and shows the rows again. */
    public void refresh() {
        bindData();
        record("refresh", shownRows.size());
    }

    /** Loads the list: filters (with the plug-ins' setFilter), query, then formatting cell by cell. */
    public void bindData() {
        List<IListColumn> listColumns = getListColumns();
        List<QFilter> filters = new ArrayList<>(presetFilters);
        filters.addAll(searchFilters);
        String orderBy = null;
        if (filterParameter != null) {
            if (filterParameter.getFilter() != null) {
                filters.add(filterParameter.getFilter());
            }
            orderBy = filterParameter.getOrderBy();
        }
        SetFilterEvent setFilterEvent = new SetFilterEvent(this, filters);
        for (IListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilterEvent);
        }
        DynamicObjectCollection rows = billFormId == null ? new DynamicObjectCollection()
                : new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(billFormId), null);
        if (billFormId != null) {
            List<QFilter> query = new ArrayList<>();
            for (QFilter filter : setFilterEvent.getQFilters()) {
                if (filter != null) {
                    query.add(filter);
                }
            }
            DynamicObject[] loaded = BusinessDataServiceHelper.load(billFormId, "*", query.toArray(new QFilter[0]), orderBy);
            for (DynamicObject row : loaded) {
                rows.add(row);
            }
        }
        listModel.setQueryResult(new QueryResult(rows));
        BeforePackageDataEvent before = new BeforePackageDataEvent(listModel, rows);
        for (IListPlugin plugin : listPlugins()) {
            plugin.beforePackageData(before);
        }
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (IListColumn column : listColumns) {
                AbstractColumnDesc desc = column.createColumnDesc();
                PackageDataEvent evt = new PackageDataEvent(desc, row, desc.getValue(row));
                for (IListPlugin plugin : listPlugins()) {
                    plugin.packageData(evt);
                }
                for (Consumer<PackageDataEvent> listener : new ArrayList<>(packageDataListeners)) {
                    listener.accept(evt);
                }
                shown.put(desc.getKey(), evt.getFormatValue());
            }
            shownRows.add(shown);
        }
    }

    /** The user double-clicks the row with this primary key. */
    public void fireRowDoubleClick(Object primaryKey) {
        ListSelectedRow row = new ListSelectedRow(primaryKey);
        currentRow = row;
        ListRowClickEvent evt = new ListRowClickEvent(this, row);
        for (Object listener : rowListeners()) {
            ((ListRowClickListener) listener).listRowDoubleClick(evt);
        }
    }

    /** The user clicks the row with this primary key: it becomes the selection. */
    public void fireRowClick(Object primaryKey) {
        selectRows(primaryKey);
        ListRowClickEvent evt = new ListRowClickEvent(this, currentRow);
        for (Object listener : rowListeners()) {
            ((ListRowClickListener) listener).listRowClick(evt);
        }
    }

    /** The user clicks the hyperlink of a field in the shown row at rowIndex; unless a plug-in cancels, the row's bill opens. */
    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, new HyperLinkClickEvent(this, fieldName, rowIndex));
        if (rowIndex >= 0 && rowIndex < shownRows.size()) {
            currentRow = new ListSelectedRow(shownRows.get(rowIndex).get("id"));
        }
        for (IListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel() && currentRow != null && view != null) {
            kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
            parameter.setFormId(billFormId);
            parameter.setPkId(currentRow.getPrimaryKeyValue());
            parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }

    private Set<Object> rowListeners() {
        Set<Object> listeners = new LinkedHashSet<>(listPlugins());
        listeners.addAll(rowClickListeners);
        return listeners;
    }

    private List<IListPlugin> listPlugins() {
        List<IListPlugin> plugins = new ArrayList<>();
        if (view instanceof FormView) {
            for (IFormPlugin plugin : ((FormView) view).getPlugins()) {
                if (plugin instanceof IListPlugin) {
                    plugins.add((IListPlugin) plugin);
                }
            }
        }
        return plugins;
    }

    /** One column per field of the entity (entries left out), then the create-columns listeners may change them. */
    private List<IListColumn> createColumns() {
        List<IListColumn> columns = new ArrayList<>();
        if (billFormId != null) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(billFormId).getProperties()) {
                if (property instanceof EntryProp) {
                    continue;
                }
                AbstractListColumn column = property instanceof DecimalProp
                        || BigDecimal.class.equals(property.getPropertyType()) ? new DecimalListColumn() : new ListColumn();
                column.setKey(property.getName());
                column.setListFieldKey(property.getName());
                columns.add(column);
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        for (Consumer<BeforeCreateListColumnsArgs> listener : new ArrayList<>(createColumnsListeners)) {
            listener.accept(args);
        }
        return args.getListColumns() == null ? new ArrayList<>() : args.getListColumns();
    }
}
