// Stand-in for the phone's SMS API (JSR 120), which no registry serves: only the members the game calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR 120 also declares receive and listener members, absent here.
 */
public interface MessageConnection extends Connection
{
public static final String TEXT_MESSAGE = "text";
public Message newMessage(String type);
public void send(Message msg) throws IOException;
}
