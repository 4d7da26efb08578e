package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant in the user's language: the Chinese default text with its resource
 * id and project, looked up when the text is read, not when the enum is loaded.
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * The untranslated default text as given; use loadKDString for display.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Looks the text up on every call, so it follows the current user's language.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType, new Object[0]);
    }
}
