/*
 * Stand-in for the host platform: pushes a message to the clients that listen under an identity
 * (the host's web socket). The stand-in keeps every message sent, in order, and logs it.
 */
package kd.bos.msgjet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MsgSender {

    private static final Log LOGGER = LogFactory.getLog(MsgSender.class);

    private final List<Map.Entry<String, String>> sent = Collections.synchronizedList(new ArrayList<>());

    MsgSender() {
    }

    public void send(String identity, String message) {
        sent.add(new AbstractMap.SimpleImmutableEntry<>(identity, message));
        LOGGER.info("message to {}: {}", identity, message);
    }

    /** The messages sent so far (identity, message), oldest first. */
    public List<Map.Entry<String, String>> getSentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
