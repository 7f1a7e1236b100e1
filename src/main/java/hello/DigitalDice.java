/*
 * Runs the dice game and a one-time paid unlock. A record store holds the unlock state: the
 * constructor makes sure at least one record exists, and a sent payment adds a second. startApp
 * offers Play when there are two or more records and Pay otherwise. Pay shows an info form and
 * swaps Pay for country commands. Picking a country sets a request URL; makeHttpCon fetches an XML
 * reply and takes the keyword, paycode and number from it, then sendMessage texts "keyword
 * paycode" to that number. On success it stores the second record and offers Play. Play starts the
 * game and brings in Roll, and the canvas calls loadSound and playSound for each result.
 */
package hello;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class DigitalDice extends MIDlet	implements CommandListener{
private DiceCanvas canvas;
private Display display;
/**
 * commandAction picks the action by comparing each command's label, not the object.
 */
private Command playCommand, rollCommand, exitCommand, ukCommand, ieCommand, caCommand, auCommand, payCommand, backCommand;
private SoundPlayer player;
private RecordStore recordStore;
/**
 * Only the number of records counts; the record bytes are never read back.
 */
private String data = "d";
private byte[]dataBytes;
/**
 * Set by startApp when two or more records exist and returned by getOpt.
 */
private boolean paid = false;
private boolean sent;
private MessageConnection messageConnection;
private String smsUrl;
private String messageText;
private String payUrl;
private HttpConnection httpConnection;
private InputStream inputStream;
/**
 * Keeps its text across calls; makeHttpCon's indexOf finds the first copy of each tag in it.
 */
private String response = new String();
private String keyword;

public DigitalDice()
{
sent = true;
try
{
recordStore = RecordStore.openRecordStore("PP1091",true);
}catch (Exception e){}
dataBytes = data.getBytes();
try
{
// Seeding one record makes the starting count 1, which startApp reads as unpaid.
if (recordStore.getNumRecords() < 1)recordStore.addRecord(dataBytes,0,dataBytes.length);
}catch (Exception e){}
display = Display.getDisplay(this);
exitCommand = new Command("Exit", Command.EXIT, 0);
playCommand = new Command("Play", Command.SCREEN, 0);
rollCommand = new Command("Roll", Command.SCREEN, 0);
payCommand = new Command("Pay", Command.SCREEN, 0);
backCommand = new Command("Back", Command.SCREEN, 0);
ukCommand = new Command("UnitedKingdom", Command.SCREEN, 0);
auCommand = new Command("Australia", Command.SCREEN, 0);
caCommand = new Command("Canada", Command.SCREEN, 0);
ieCommand = new Command("Ireland", Command.SCREEN, 0);
}

public void startApp()
{
// Each call builds a new canvas, so commands added to the old one are not carried over.
canvas = new DiceCanvas(this);
canvas.setCommandListener(this);
canvas.addCommand(exitCommand);
try
{
// a second record is stored once payment has been sent
if (recordStore.getNumRecords() >= 2)
{
canvas.addCommand(playCommand);
paid = true;
}
// With 1 record only Pay is added, with exactly 2 only Play, and with 3 or more both.
if (recordStore.getNumRecords() !=2) canvas.addCommand(payCommand);
}catch (Exception e){}
display.setCurrent(canvas);
}

public boolean getOpt()
{
if (paid) return true;
return false;
}

/**
 * stop also closes the player and its stream, so a new loadSound is needed before the next
 * playSound.
 */
public void pauseApp(){ if (player != null) player.stop();}

public void removePlayCommand(){canvas.removeCommand(playCommand);}

public void addRollCommand(){canvas.addCommand(rollCommand);}

public void removeRollCommand(){canvas.removeCommand(rollCommand);}

public void destroyApp(boolean unconditional){player = null;canvas = null;display = null;}

public void vibrate(){try{display.vibrate(80);}catch (Exception e){}}

public void effect2(){}

public void makeHttpCon()
{
try
{
try
{
int ch;
// Reads the reply in chunks of up to 200 bytes and appends each one until read returns -1.
byte[]buf = new byte[200];
httpConnection = (HttpConnection)Connector.open(payUrl);
httpConnection.setRequestProperty("Accept","application/xml");
inputStream = httpConnection.openInputStream();
while ((ch = inputStream.read(buf)) != -1)response = (response +new String(buf,0,ch));

}
finally
{
// Closes the stream and the connection even when the request or a read fails.
if (inputStream != null)inputStream.close();
if (httpConnection !=null)httpConnection.close();
}
// pull keyword, paycode and number out of the XML reply
int  firstKeyword = response.indexOf("<keyword>");
int secondKeyword = response.indexOf("</keyword>");
// 9 is the length of "<keyword>", the same as "<paycode>"; "<number>" is 8. For example,
// "<number>123</number>" at index 0 gives substring(8, 11) = "123". If a tag is missing, indexOf
// returns -1 and substring throws.
this.keyword = response.substring(firstKeyword+9,secondKeyword);
int firstPaycode = response.indexOf("<paycode>");
int secondPaycode = response.indexOf("</paycode>");
String paycode = response.substring(firstPaycode+9,secondPaycode);
this.messageText = this.keyword +" "+paycode;
int firstSMSNumber = response.indexOf("<number>");
int secondSMSNumber = response.indexOf("</number>");
String smsNumber = response.substring(firstSMSNumber+8,secondSMSNumber);
this.smsUrl = "sms://"+smsNumber;
}catch (Throwable t){throw DigitalDice.<RuntimeException>rethrow(t);}
}

public void loadSound(String sound)
{
if (player != null) player.stop();
player = new SoundPlayer(sound);
}

public void playSound()
{
// Needs a loadSound call first, since player starts as null.
player.play();
}
public void sendMessage()
{
try
{
messageConnection = (MessageConnection)Connector.open(smsUrl);
TextMessage message = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
message.setPayloadText(messageText);
messageConnection.send(message);
sent = true;
}catch (Exception e){sent = false;}
try
{
if (sent == true)
{
// The second record makes the next launch count 2 and open with Play.
recordStore.addRecord(dataBytes,0,dataBytes.length);
recordStore.closeRecordStore();
dataBytes = null;
data = null;

// The store is already closed here, so getNumRecords inside startApp throws and adds neither Play
// nor Pay; the Play command added below is what unlocks this session.
this.startApp();
canvas.removeCommand(ukCommand);
canvas.removeCommand(ieCommand);
canvas.removeCommand(auCommand);
canvas.removeCommand(caCommand);
canvas.addCommand(playCommand);
canvas.setLoading(false);

}
}catch (Exception e){}
}

public void commandAction(Command c, Displayable s)
{ if (c.getLabel() == "Exit") notifyDestroyed();
if (c.getLabel() == "Play")
{canvas.startGame();
canvas.repaint();}
if (c.getLabel() == "Roll")
{vibrate();canvas.roll();}
if (c.getLabel() == "Pay")
{
Form form = new Form("INFO");
form.append("Hello from Example Games this game will cost you £1.50 for the UK, $2.50 in Canada, €2.50 in Ireland and $4.0 for Australia plus the cost of sending a text at standard rate and Going on the internet with your phone. You will only need to go through the payment system once and then it will not appear again. To make the payment simply select the back button and then select menu and choose the country you are in (UK or AUS) and select yes to all promets asking permission to send txt message and network access.This may take some time so please wait. The game will not activate if you do not accept the sending of the text message. Once the message is sent the play option will appear and you will recieve a txt message stating payment has been made. If you are under 18, you confirm that you have parental permission and consent to incur these charges., please also note that we are unable to offer refunds for this product. Touch screen support provided, simply tap the screen to roll dice.");
display.setCurrent(form);
form.addCommand(backCommand);
form.setCommandListener(this);
try
{
// Back from the form returns to the canvas, which now shows the four country commands in place of
// Pay.
canvas.removeCommand(payCommand);
canvas.addCommand(ukCommand);
canvas.addCommand(ieCommand);
canvas.addCommand(auCommand);
canvas.addCommand(caCommand);
}catch (Exception e){}
}
if (c.getLabel() == "Back") {display.setCurrent(canvas);}
if (c.getLabel() == "UnitedKingdom")
{canvas.removeCommand(ukCommand);
canvas.removeCommand(ieCommand);
canvas.removeCommand(auCommand);
canvas.removeCommand(caCommand);
this.payUrl = "https://secure.zaypay.com//en-GB/pay/PRICE_SETTING_ID/payments/create?key=YOUR_API_KEY&payment_method_id=2";
// The overlay stays up until sendMessage succeeds and shows a new canvas.
canvas.setLoading(true);
try
{this.makeHttpCon();
this.sendMessage();
}catch (Exception e){}
}
if (c.getLabel() == "USA")
{canvas.removeCommand(ukCommand);
canvas.removeCommand(ieCommand);
canvas.removeCommand(auCommand);
canvas.removeCommand(caCommand);
this.payUrl = "https://secure.zaypay.com//en-US/pay/PRICE_SETTING_ID/payments/create?key=YOUR_API_KEY&payment_method_id=2";
canvas.setLoading(true);
try
{this.makeHttpCon();
this.sendMessage();
}catch (Exception e){}
}
if (c.getLabel() == "Australia")
{canvas.removeCommand(ukCommand);
canvas.removeCommand(ieCommand);
canvas.removeCommand(auCommand);
canvas.removeCommand(caCommand);
this.payUrl = "https://secure.zaypay.com//en-AU/pay/PRICE_SETTING_ID/payments/create?key=YOUR_API_KEY&payment_method_id=2";
canvas.setLoading(true);
try
{this.makeHttpCon();
this.sendMessage();
}catch (Exception e){}
}
if (c.getLabel() == "Canada")
{canvas.removeCommand(ukCommand);
canvas.removeCommand(ieCommand);
canvas.removeCommand(auCommand);
canvas.removeCommand(caCommand);
this.payUrl = "https://secure.zaypay.com//en-CA/pay/PRICE_SETTING_ID/payments/create?key=YOUR_API_KEY&payment_method_id=2";
canvas.setLoading(true);
try
{this.makeHttpCon();
this.sendMessage();
}catch (Exception e){}
}
if (c.getLabel() == "Ireland")
{canvas.removeCommand(ukCommand);
canvas.removeCommand(ieCommand);
canvas.removeCommand(auCommand);
canvas.removeCommand(caCommand);
this.payUrl = "https://secure.zaypay.com//en-IE/pay/PRICE_SETTING_ID/payments/create?key=YOUR_API_KEY&payment_method_id=2";
canvas.setLoading(true);
try
{this.makeHttpCon();
this.sendMessage();
}catch (Exception e){}
}


}

// lets checked exceptions escape a method without a throws clause
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
{
throw (T) thrown;
}
}
