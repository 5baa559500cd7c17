import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * The trial wrapper's side of the SMS purchase: listens on the port the billing server answers to
 * and hands each text that comes in to DemoWrapper (event 4). State 1 while the port is open.
 */
public final class SmsListener implements MessageListener, Runnable {
    private final DemoWrapper host;
    private MessageConnection connection;
    private byte state;
    private Timer timeoutTimer;
    private String lastMessage;

    public SmsListener(DemoWrapper host) {
        this.host = host;
    }

    // Opens the port, and reads a message that arrived by push while the MIDlet was not running
    public final void openConnection() {
        String url = "sms://:" + host.port;
        try {
            connection = (MessageConnection) Connector.open(url);
            connection.setMessageListener(this);
            state = 1;
            String[] pending = PushRegistry.listConnections(true);
            for (int i = 0; i < pending.length; i++) {
                if (pending[i].equals(url)) new Thread(this).start();
            }
        } catch (Exception e) {
            state = 0;
        }
    }

    // Registers the port for push, so that an answer starts the MIDlet
    public final boolean registerPush2() {
        String url = "sms://:" + host.port;
        try {
            if (PushRegistry.getMIDlet(url) == null) PushRegistry.registerConnection(url, host.className, "*");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public final String getLastMessage() {
        return lastMessage;
    }

    public final void notifyIncomingMessage(MessageConnection conn) {
        new Thread(this).start();
    }

    // Reads one message off the port
    public final void run() {
        try {
            Message message = connection.receive();
            if (message instanceof TextMessage) {
                lastMessage = ((TextMessage) message).getPayloadText();
                cancelTimeout();
                host.onStateChanged((byte) 4);
            }
        } catch (Exception e) {
        }
    }

    static DemoWrapper getHost(SmsListener listener) {
        return listener.host;
    }

    static byte getState(SmsListener listener) {
        return listener.state;
    }

    static void setTimeoutTimer(SmsListener listener, Timer timer) {
        listener.timeoutTimer = timer;
    }

    static Timer getTimeoutTimer(SmsListener listener) {
        return listener.timeoutTimer;
    }
}
