/*
 * Timer task that reports event 5 to the host of the given SmsListener when it fires.
 */
import java.util.TimerTask;

final class ResetTask extends TimerTask {
    private final SmsListener billing;


    ResetTask(SmsListener billing) {
        this.billing = billing;

    }


    public final void run() {
        SmsListener.getHost(billing).onStateChanged( (byte) 5 );
    }
}
