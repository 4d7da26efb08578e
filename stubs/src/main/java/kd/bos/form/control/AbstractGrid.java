/* Stand-in for the host platform: a control showing the rows of an entry of the model (its key is the entry's key); it keeps the selected rows. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!bindDataListeners.contains(listener)) {
            bindDataListeners.add(listener);
        }
    }

    public boolean hasDataBindListeners() {
        return !bindDataListeners.isEmpty();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows; the focus row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        IDataModel model = getModel();
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(key, focusRow);
        }
        record("selectRows", Arrays.toString(selectRows));
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void clearEntryState() {
        selectRows = new int[0];
        record("clearEntryState", null);
    }

    /** The rows of the entry as the control shows them (all of them). */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = rows();
        DynamicObject[] data = rows.toArray(new DynamicObject[0]);
        return new EntryData(data, 0, data.length);
    }

    /** The column controls: one per field of the entry's rows. */
    public List<Control> getControls() {
        List<Control> controls = new ArrayList<>();
        DynamicObjectType rowType = rows().getDynamicObjectType();
        if (rowType != null && view != null) {
            for (IDataEntityProperty property : rowType.getProperties()) {
                Control control = view.getControl(property.getName());
                if (control != null) {
                    controls.add(control);
                }
            }
        }
        return controls;
    }

    /** The user clicks a row: it becomes the selected and current row, then the listeners get the click. */
    public void fireRowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** The control binds the entry's rows: every bind listener sees them. */
    public void fireBindData() {
        DynamicObjectCollection rows = rows();
        List<RowDataEntity> rowData = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            rowData.add(new RowDataEntity(i, rows.get(i)));
        }
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this, rowData);
        for (EntryGridBindDataListener listener : new ArrayList<>(bindDataListeners)) {
            listener.entryGridBindData(evt);
        }
    }

    protected DynamicObjectCollection rows() {
        IDataModel model = getModel();
        return model == null ? new DynamicObjectCollection() : model.getEntryEntity(key);
    }
}
