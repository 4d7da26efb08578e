/*
 * Stand-in for the host platform: one item of a drop-down field (value, shown name, image).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The three-argument constructor takes image key first, then value and name.
 */
public class ValueMapItem {

    private String value;
    private LocaleString name;
    private String imageKey;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
