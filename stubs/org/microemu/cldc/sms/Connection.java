// Stand-in for the phone's SMS sending, which MicroEmulator lacks: a billing stand-in, since this SMS is the payment.
// By default send refuses and the game stays unpaid; only a test's own call to deliver(true) lets it deliver,
// and then it keeps the address and text it delivered for that test to read.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
private static boolean delivering = false;
public static String deliveredAddress, deliveredText;
private String address;

public static void deliver(boolean d){delivering = d;deliveredAddress = null;deliveredText = null;}

public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts){address = name;return this;}

/**
 * The type is ignored; JSR 120 throws IllegalArgumentException for unknown types.
 */
public Message newMessage(String type){return new Text();}

public void send(Message message) throws IOException
{
if (!delivering) throw new IOException("SMS refused: this stand-in delivers only when a test allows it");
deliveredAddress = address;
deliveredText = ((Text)message).text;
}

public void close(){}

private static class Text implements TextMessage
{
private String text;
public void setPayloadText(String data){text = data;}
}
}
