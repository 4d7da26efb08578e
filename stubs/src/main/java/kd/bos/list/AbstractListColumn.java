/* Stand-in for the host platform: a list column showing a field (key, field key, caption). */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractListColumn implements IListColumn {

    private String key;
    private String listFieldKey;
    private LocaleString caption;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The field the column shows: its list field key, else its key. */
    protected String fieldKey() {
        return listFieldKey == null || listFieldKey.isEmpty() ? key : listFieldKey;
    }
}
