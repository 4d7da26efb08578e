/* Stand-in for the host platform: the rows an entry control currently shows. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final int endIndex;

    public EntryData(DynamicObject[] dataEntitys, int startIndex, int endIndex) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
