/*
 * Provides a mobile search page for picking a user. Each change to the search text runs a prefix
 * match on enabled users by name, capped at 100 rows ordered by id, and replaces the entry grid
 * with the results. Clearing the text or cancelling the search empties the grid. Tapping a row
 * returns that row's user id to the parent form and closes the page.
 */
package kd.imc.rim.formplugin.mobile.collect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 用户选择页面
 */
public class MobileUserSelectPlugin extends AbstractMobFormPlugin
        implements MobileSearchTextChangeListener, MobileSearchCancelListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Both search listeners and the row click listener must be registered here, or the search
        // box and the grid never reach this plugin.
        MobileSearch search = (MobileSearch) this.getControl("seach_input");
        search.addMobileSearchTextChangeListener(this);
        search.addMobileSearchCancelListener(this);
        
        EntryGrid entryGridControl = (EntryGrid) this.getView().getControl("entryentity");
        entryGridControl.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {

    }

    @Override
    public void click(final MobileSearchTextChangeEvent event) {
        String newValue = event.getText();
        
        if (StringUtils.isEmpty(newValue)) {
            // Empty text clears the results instead of querying, so the database is never searched
            // for every user.
            getModel().deleteEntryData("entryentity");
        } else {
            // The match is on a prefix: typing "Li" finds names that start with "Li", not names
            // that merely contain it.
            QFilter filter1 = new QFilter("name", "like", newValue + "%");
            QFilter filter2 = new QFilter("enable", "=", "1");

            final QFilter[] filters = new QFilter[] { filter1, filter2 };

            // 按名称前缀查询启用的用户
            DynamicObjectCollection collect = QueryServiceHelper.query("bos_user",
	                "id,name,number", 
	                filters,
	                "id", 
	                100);
            
            // Old rows are removed before the new ones are filled in, so the grid shows only the
            // latest query.
            getModel().deleteEntryData("entryentity");
            for (DynamicObject object : collect) {
                int index = getModel().createNewEntryRow("entryentity");
                getModel().setValue("number", object.getString("number"), index);
                getModel().setValue("name", object.getString("name"), index);
                // The id is stored as text, which is why entryRowClick reads it back as a String.
                getModel().setValue("userid", object.get("id") + "", index);
            }
        }
    }
    
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String userid = (String) getModel().getValue("userid", row);
        // 返回选中的用户ID
        Map<String, String> useridMap = new HashMap<String, String>(1);
        // The parent receives a one-entry map whose "userid" value is the id as a string.
        useridMap.put("userid", userid);
        getView().returnDataToParent(useridMap);
        getView().close();
    }

    @Override
    public void cancel() {
        // Cancelling the search also empties the results grid.
        getModel().deleteEntryData("entryentity");
    }
}
