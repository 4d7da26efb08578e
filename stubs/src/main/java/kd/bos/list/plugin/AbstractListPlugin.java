/* Stand-in for the host platform: the base of list plug-ins; every event does nothing until a plug-in overrides it. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    /** The primary key of the list's current (focused) row, or null when no row is focused. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = getView() instanceof IListView ? ((IListView) getView()).getCurrentSelectedRowInfo() : null;
        return row == null ? null : row.getPrimaryKeyValue();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
