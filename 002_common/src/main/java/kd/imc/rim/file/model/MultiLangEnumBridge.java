package kd.imc.rim.file.model;

/**
 * The multi-language enum text under the file module's name; the same as
 * kd.imc.rim.common.model.MultiLangEnumBridge.
 */
public class MultiLangEnumBridge extends kd.imc.rim.common.model.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        super(description, resourceId, systemType);
    }
}
