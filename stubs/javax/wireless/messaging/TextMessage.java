/*
 * Stand-in for the Wireless Messaging API (JSR 120): only what the trial wrapper calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    String getPayloadText();

    void setPayloadText(String data);
}
