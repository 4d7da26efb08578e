/*
 * Stand-in for the host platform: a text kept per language.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language, else the default one. */
    String getLocaleValue();

    void setLocaleValue(String value);
}
