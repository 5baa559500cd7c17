/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what the trial
 * wrapper calls. Connector.open("sms://...") is served by com.sun.cdc.io.j2me.sms.Protocol.
 */
package javax.wireless.messaging;

public interface Message
{
    void setAddress(String address);
}
