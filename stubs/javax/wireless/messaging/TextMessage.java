// Stand-in for the phone's SMS API (JSR 120), which no registry serves: only the members the game calls.
package javax.wireless.messaging;

/**
 * JSR 120 also declares getPayloadText.
 */
public interface TextMessage extends Message
{
public void setPayloadText(String data);
}
