/*
 * Fills an entry grid with enabled attachment types, one row per record. On OK it returns the id
 * of the first selected row to the parent as a long and closes; with no row selected, OK does
 * nothing. The long return matches the cast to Long in FpzsAttachListPlugin.closedCallBack.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class FpzsAttachtypeSelectPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lower-cased before comparing, so key case does not matter.
		String key = c.getKey().toLowerCase();
		if ("btnok".equals(key)) {
			EntryGrid entry = this.getControl("entryentity");
			int[] selectRows = entry.getSelectRows();
			if(selectRows.length > 0) {
				// Only the first selected row counts, even when several are selected; the stored
				// string id is turned back into a long.
				this.getView().returnDataToParent(BigDecimalUtil.transDecimal(this.getModel().getValue("id", selectRows[0])).longValue());
				this.getView().close();
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		this.loadData();
	}
	
	private void loadData() {
		// Only types whose enable is "1" are listed, and rows keep the query's order.
		QFilter filter = new QFilter("enable", "=", "1");
		DynamicObjectCollection collect = QueryServiceHelper.query("bdm_attach_type", "id,number,name,simplify_name,remark", filter.toArray());
		for (DynamicObject obj : collect) {
			int index = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("number", obj.getString("number"), index);
			this.getModel().setValue("name", obj.getString("name"), index);
			this.getModel().setValue("simplify_name", obj.getString("simplify_name"), index);
			this.getModel().setValue("remark", obj.getString("remark"), index);
			// The id is kept as a string in the grid and converted back to a long on OK.
			this.getModel().setValue("id", obj.getString("id"), index);
		}
	}

}
