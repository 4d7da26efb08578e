/*
 * Stand-in for the host platform: the data model of an open form. Header fields and entry rows are
 * kept in one DynamicObject. A field set with a row index goes to the entry whose rows have that
 * field, or else to the entry last worked on. Every change of a value reaches the form's plug-ins
 * as propertyChanged, except between beginInit and endInit. Deleting entry rows takes them out of
 * the selection of the entry's grid.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.Values;

public class FormDataModel implements IDataModel {

    private final FormView view;
    private DynamicObject dataEntity;
    private int initDepth;
    private String currentEntry;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub, which keeps entry rows in the one object and always
     * returns it, unlike the platform's model, which includes entry data only when the flag is
     * true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        String entry = headerField(key) ? null : entryOf(key, false);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryFor(key, rowIndex);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = headerField(key) ? null : entryOf(key, false);
        if (entry == null) {
            change(key, value, -1, dataEntity);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryFor(key, rowIndex);
        if (entry == null) {
            change(key, value, -1, dataEntity);
            return;
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + rowIndex);
        }
        change(key, value, rowIndex, row);
    }

    private void change(String key, Object value, int rowIndex, DynamicObject target) {
        IDataEntityProperty declared = target.getDynamicObjectType().getProperty(key);
        if (declared instanceof BasedataProp && ((BasedataProp) declared).getBaseEntityId() != null
                && value != null && !(value instanceof DynamicObject)) {
            // a base data field set by its id holds the row of that id; as the store reads a
            // reference whose row is missing, an object that holds only the id
            String baseEntity = ((BasedataProp) declared).getBaseEntityId();
            DynamicObject row = DataStore.get().loadRow(baseEntity, value);
            if (row == null) {
                row = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntity));
                row.set(DynamicObjectType.PRIMARY_KEY, value);
            }
            value = row;
        } else if (declared instanceof DecimalProp && value != null) {
            value = Values.toBigDecimal(value);
        } else if (declared instanceof DateProp && value != null) {
            value = Values.toDate(value);
        } else if (declared instanceof TextProp && value != null && !(value instanceof String)) {
            value = Values.toStr(value);
        }
        Object old = target.get(key);
        target.set(key, value);
        if (initDepth > 0 || Objects.equals(old, value)) {
            return;
        }
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(key);
        if (property == null) {
            property = new DynamicProperty(key, value == null ? Object.class : value.getClass());
        }
        ChangeData[] changes = {new ChangeData(rowIndex, target, old, value)};
        view.firePropertyChanged(new PropertyChangedArgs(this, property, changes));
    }

    /** The entry a field with a row index belongs to; null for a header field. */
    private String entryFor(String key, int rowIndex) {
        String entry = entryOf(key, true);
        if (entry != null) {
            return entry;
        }
        if (headerField(key) || rowIndex < 0) {
            return null;
        }
        return currentEntry;
    }

    private boolean headerField(String key) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperties().get(key);
        return property != null && !(property instanceof EntryProp);
    }

    /** The entry whose rows hold the field (the current entry first); null when none does. */
    private String entryOf(String key, boolean preferCurrent) {
        String found = null;
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getItemType().getProperties().containsKey(key)) {
                if (preferCurrent && property.getName().equals(currentEntry)) {
                    return currentEntry;
                }
                if (found == null) {
                    found = property.getName();
                }
            }
        }
        return found;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        currentEntry = entryKey;
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? -1 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentEntry = entryKey;
        currentRows.put(entryKey, rowIndex);
    }

    /**
     * Adding a row here reaches no plug-in in this stub, unlike the platform, where plug-ins get
     * afterAddRow for the new row.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[Math.max(rowCount, 0)];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    /**
     * Deleting rows here fires no row events in this stub; the platform sends beforeDeleteRow and
     * afterDeleteRow to the plug-ins.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        List<Integer> removed = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                rows.remove(sorted[i]);
                removed.add(sorted[i]);
            }
        }
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
        keepSelection(entryKey, removed);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
        keepSelection(entryKey, null);
    }

    /** The grid of the entry keeps selected only the rows that stay, at their new indexes (removed null: all rows went). */
    private void keepSelection(String entryKey, List<Integer> removed) {
        Control control = view.getControl(entryKey);
        if (!(control instanceof AbstractGrid)) {
            return;
        }
        AbstractGrid grid = (AbstractGrid) control;
        int[] selected = grid.getSelectRows();
        int[] kept = Arrays.stream(selected).filter(row -> removed != null && !removed.contains(row))
                .map(row -> row - (int) removed.stream().filter(gone -> gone < row).count()).toArray();
        if (!Arrays.equals(selected, kept)) {
            grid.selectRows(kept, -1);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** Whether the field is one of the header or of an entry's rows. */
    public boolean hasField(String key) {
        return headerField(key) || entryOf(key, false) != null;
    }

    /** The type of the form's data. */
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDynamicObjectType();
    }
}
