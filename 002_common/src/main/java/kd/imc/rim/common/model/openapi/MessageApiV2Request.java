package kd.imc.rim.common.model.openapi;

import java.io.Serializable;

/**
 * The body of the message API (V2): the message type that picks the service, the caller's message
 * id, and the message's data handed to that service.
 */
public class MessageApiV2Request implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 消息类型 */
    private String messageType;

    /** 消息id */
    private String messageId;

    /** 业务数据 */
    private Object data;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Left as an untyped Object; the service picked by messageType decides how to read it.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
