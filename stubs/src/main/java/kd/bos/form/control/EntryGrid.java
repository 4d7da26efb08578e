/* Stand-in for the host platform: an entry grid; hyperlink and cell clicks on its rows reach its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    /** The field controls among the columns. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control control : getControls()) {
            if (control instanceof FieldEdit) {
                edits.add((FieldEdit) control);
            }
        }
        return edits;
    }

    public void fireHyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    public void fireCellClick(int row, String fieldKey, boolean doubleClick) {
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            if (doubleClick) {
                listener.cellDoubleClick(evt);
            } else {
                listener.cellClick(evt);
            }
        }
    }
}
