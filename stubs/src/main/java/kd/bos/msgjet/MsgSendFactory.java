/*
 * Stand-in for the host platform: hands out the host's message sender.
 */
package kd.bos.msgjet;

public final class MsgSendFactory {

    private static final MsgSender SENDER = new MsgSender();

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return SENDER;
    }
}
