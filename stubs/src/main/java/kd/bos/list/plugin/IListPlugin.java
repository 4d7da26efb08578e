/* Stand-in for the host platform: a list plug-in as the host sees it: the form events plus the list's own (filters, formatting, row and hyperlink clicks, filter container). */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickListener;

public interface IListPlugin extends IFormPlugin, ListRowClickListener {

    void setFilter(SetFilterEvent e);

    void filterColumnSetFilter(SetFilterEvent args);

    void beforePackageData(BeforePackageDataEvent e);

    void packageData(PackageDataEvent e);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void filterContainerInit(FilterContainerInitArgs args);

    void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args);

    void filterContainerSearchClick(FilterContainerSearchClickArgs args);
}
