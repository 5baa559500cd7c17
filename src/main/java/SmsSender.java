/*
 * Sends one SMS on its own thread and reports each stage to the SmsListener's host through
 * onStateChanged. The codes depend on the listener's state: 1, 2 and 3 for starting, sent and
 * failed when that state is 1, otherwise 5, 6 and 7. After a successful send, any old timeout is
 * cancelled and a fresh 90-second ResetTask is scheduled.
 */
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {

    private final String phoneNumber;
    private final String message;
    private final SmsListener billing;


    SmsSender(SmsListener billing, String phoneNumber, String message) {
        this.billing = billing;
        this.phoneNumber = phoneNumber;
        this.message = message;
    }


    public final void run() {
        try {
            // Waits half a second before sending; an interruption only shortens the wait.
            Thread.sleep(500);
        } catch (Exception e) {}
        final String destination = "sms://" + phoneNumber;

        MessageConnection smsconn = null;
        
        SmsListener.getHost(billing).onStateChanged( SmsListener.getState(billing) == 1
                                                            ? (byte) 1 : (byte) 5 );

        try {
            smsconn = (MessageConnection) Connector.open(destination);
            TextMessage txtmessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmessage.setAddress(destination);
            txtmessage.setPayloadText( message );
            smsconn.send(txtmessage);
            SmsListener.getHost(billing).onStateChanged( SmsListener.getState(billing) == 1 
                                                                ? (byte) 2 : (byte) 6 );
            billing.cancelTimeout();
            SmsListener.setTimeoutTimer(billing, new Timer());
            SmsListener.getTimeoutTimer(billing).schedule(new ResetTask(billing), 90000 /* 90 seconds */);

            // In billing mode 3 the sent SMS is counted right away by raising event 4.
            if (DemoWrapper.billingMode == 3) {
                SmsListener.getHost(billing).onStateChanged((byte) 4);
            };

        } catch (Exception e) {
            SmsListener.getHost(billing).onStateChanged( SmsListener.getState(billing) == 1
                                                                ? (byte) 3 : (byte) 7 );
        }

        // The connection is closed after success or failure.
        if (smsconn != null) {
            try {
                smsconn.close();
            } catch (Exception ex) { }
        }
    }
}
