/*
 * Runs the dice MIDlet headless in MicroEmulator and drives it through the same commands a phone
 * user would, checking which screen and command labels appear after each step. One-time setup
 * points user.home at a fresh temporary folder and sends every https connection the game opens to
 * a local HTTP server, which records the path requested and answers with the current reply string.
 * Before each test, the payment record store is deleted and SMS sending is switched off. Helpers
 * poll for the shown Displayable, fire commands on the display's event thread, and read private
 * fields and command lists by reflection.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import com.sun.net.httpserver.HttpServer;

// drives hello.DigitalDice in MicroEmulator as the phone does; Zaypay is answered from 127.0.0.1
public class DigitalDiceTest
{
/**
 * asked holds the request URI the local server last received, and reply is the body it sends back.
 * Both are static because the server's handler thread and the tests share them.
 */
private static String asked, reply;
private static File home;

@BeforeClass
public static void answerZaypay() throws IOException
{
// With user.home moved here, the file-backed record stores land in a throwaway folder, under
// .microemulator/suite-null as the per-test cleanup expects.
home = Files.createTempDirectory("phone").toFile();
System.setProperty("user.home", home.getPath());
// Port 0 lets the system pick a free port, which the connector below reads back through
// getAddress.
final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
// The request URI is saved before the response is written, so it is already set by the time the
// game has its reply. The content length is the reply's byte count.
server.createContext("/", x -> {asked = x.getRequestURI().toString();byte[] b = reply.getBytes();x.sendResponseHeaders(200, b.length);x.getResponseBody().write(b);x.close();});
server.start();
ImplFactory.registerGCF("https", new ConnectorAdapter()
{
public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException
{return new org.microemu.cldc.http.Connection().openConnection("http://127.0.0.1:" + server.getAddress().getPort() + name.substring(name.indexOf("/en-")), mode, timeouts);}
});
}

@Before
public void newPhone() throws IOException
{
// Removing the store file makes every test start unpaid. File.delete just returns false when there
// is nothing to delete.
new File(home, ".microemulator/suite-null/PP1091.rs").delete();
// Sends now fail, and the last delivered address and text are cleared.
Connection.deliver(false);
asked = null;
reply = "<payment><keyword>DICE</keyword><paycode>4711</paycode><number>81234</number></payment>";
}

private static MIDlet start()
{
Headless.main(new String[]{"--rms", "file", "hello.DigitalDice"});
return MIDletBridge.getCurrentMIDlet();
}

private static MIDlet startPaid() throws Exception
{
start();
// Passing false means the store is not created here, so the first start must already have made it.
// Otherwise openRecordStore throws.
RecordStore store = RecordStore.openRecordStore("PP1091", false);
store.addRecord(new byte[]{'d'}, 0, 1);
store.closeRecordStore();
// The second start lets the game read the added record at launch.
return start();
}

private static void await(Callable<Boolean> done) throws Exception
{
// Polls at most 100 times, 50 ms apart, so roughly 5 seconds. On timeout it returns quietly, and
// the caller's own assertion reports the failure.
for (int i = 0;i < 100 && !done.call();i++) Thread.sleep(50);
}

private static Displayable current(){return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();}

private static Displayable shown(String type) throws Exception
{
await(() -> current() != null && current().getClass().getName().equals(type));
assertEquals(type, current().getClass().getName());
return current();
}

private static List<Command> commands(Displayable d) throws Exception
{
// getCommands is not public, so it is reached through reflection. The result is copied into a new
// list before use.
Method m = Displayable.class.getDeclaredMethod("getCommands");
m.setAccessible(true);
return new ArrayList<Command>((List<Command>) m.invoke(d));
}

private static List<String> labels(Displayable d) throws Exception
{
List<String> labels = new ArrayList<String>();
for (Command c : commands(d)) labels.add(c.getLabel());
return labels;
}

private static DisplayAccess phone(){return MIDletBridge.getMIDletAccess().getDisplayAccess();}

private static Displayable choose(String label, String type) throws Exception
{
Displayable d = shown(type);
// Only a command whose label matches exactly is fired. If none matches, nothing happens and a
// later assertion fails.
for (Command c : commands(d)) if (c.getLabel().equals(label)) onEventThread(() -> phone().commandAction(c, d));
return d;
}

// a phone calls commandAction on its event thread, one at a time with the paints
private static void onEventThread(Runnable r) throws Exception
{
CountDownLatch done = new CountDownLatch(1);
// The finally block releases the latch even if the command throws. The wait gives up after 20
// seconds without signalling a timeout.
Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {try{r.run();}finally{done.countDown();}});
done.await(20, TimeUnit.SECONDS);
}

private static Object field(Object o, String name) throws Exception
{
Field f = o.getClass().getDeclaredField(name);
f.setAccessible(true);
return f.get(o);
}

/**
 * The tests below expect getOpt to be true only after a delivered payment.
 */
private static boolean opt(MIDlet m) throws Exception {return (Boolean) m.getClass().getMethod("getOpt").invoke(m);}

@Test
public void startUnpaidShowsExitAndPay() throws Exception
{
MIDlet m = start();
assertEquals(Arrays.asList("Exit", "Pay"), labels(shown("hello.DiceCanvas")));
assertTrue(!opt(m));
}

@Test
public void payShowsInfoAndCountriesAndBackReturns() throws Exception
{
start();
Displayable canvas = choose("Pay", "hello.DiceCanvas");
Form info = (Form) shown("javax.microedition.lcdui.Form");
assertEquals("INFO", info.getTitle());
assertTrue(((StringItem) info.get(0)).getText().contains("£1.50 for the UK"));
assertEquals(Arrays.asList("Back"), labels(info));
// After Pay, the canvas swaps Pay for the four country commands.
assertEquals(Arrays.asList("Exit", "UnitedKingdom", "Ireland", "Australia", "Canada"), labels(canvas));
choose("Back", "javax.microedition.lcdui.Form");
assertEquals(canvas, shown("hello.DiceCanvas"));
}

@Test
public void exitDestroysTheMidlet() throws Exception
{
MIDlet m = start();
choose("Exit", "hello.DiceCanvas");
await(() -> MIDletBridge.getCurrentMIDlet() != m);
assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
}

/**
 * Pay, then Back from the info form, leaves the canvas showing the country commands.
 */
private static MIDlet payIn(String country) throws Exception
{
MIDlet m = start();
choose("Pay", "hello.DiceCanvas");
choose("Back", "javax.microedition.lcdui.Form");
choose(country, "hello.DiceCanvas");
return m;
}

@Test
public void payDeliveredStoresThePaymentAndShowsPlay() throws Exception
{
Connection.deliver(true);
MIDlet paying = payIn("UnitedKingdom");
assertTrue(asked.startsWith("/en-GB/pay/PRICE_SETTING_ID/payments/create?key=YOUR_API_KEY"));
assertEquals("sms://81234", Connection.deliveredAddress);
assertEquals("DICE 4711", Connection.deliveredText);
// The switch back to the canvas happens asynchronously, so the test waits for it.
await(() -> current() == field(paying, "canvas"));
assertEquals(Arrays.asList("Exit", "Play"), labels(current()));
// A fresh start still shows Play, which proves the payment was stored.
MIDlet m = start();
assertEquals(Arrays.asList("Exit", "Play"), labels(shown("hello.DiceCanvas")));
assertTrue(opt(m));
}

@Test
public void payRefusedByDefaultStaysUnpaid() throws Exception
{
payIn("Canada");
assertTrue(asked.startsWith("/en-CA/pay/"));
assertNull(Connection.deliveredText);
// A refused send leaves the canvas with only Exit.
assertEquals(Arrays.asList("Exit"), labels(current()));
}

@Test
public void replyWithoutPaycodeSendsNothing() throws Exception
{
Connection.deliver(true);
// With no paycode in the reply, no SMS is sent, and the restart below still offers Pay.
reply = "<payment><keyword>DICE</keyword><number>81234</number></payment>";
payIn("Ireland");
assertTrue(asked.startsWith("/en-IE/pay/"));
assertNull(Connection.deliveredText);
MIDlet m = start();
assertEquals(Arrays.asList("Exit", "Pay"), labels(shown("hello.DiceCanvas")));
assertTrue(!opt(m));
}

private static MIDlet play() throws Exception
{
MIDlet m = startPaid();
choose("Play", "hello.DiceCanvas");
return m;
}

@Test
public void playTurnsToTheDiceWithRoll() throws Exception
{
play();
Displayable canvas = shown("hello.DiceCanvas");
assertTrue((Boolean) field(canvas, "playing"));
assertEquals(Arrays.asList("Exit", "Roll"), labels(canvas));
}

// the placeholder sound of face N lasts N times 800 frames
private static void assertFaceSounded(Displayable canvas, Object sound) throws Exception
{
// For example, face 3 must give 3 × 800 = 2400 frames.
int face = (Integer) field(canvas, "face");
assertTrue(face >= 1 && face <= 6);
AudioInputStream audio = (AudioInputStream) field(field(sound, "player"), "audioInputStream");
assertEquals(face * 800, audio.getFrameLength());
}

@Test
public void rollByCommandAndByTapSoundsARandomFace() throws Exception
{
MIDlet m = play();
Displayable canvas = choose("Roll", "hello.DiceCanvas");
Object first = field(m, "player");
assertFaceSounded(canvas, first);
phone().pointerPressed(10, 10);
// A tap rolls again and replaces the MIDlet's sound object. The test waits for the new one.
await(() -> field(m, "player") != first);
assertNotSame(first, field(m, "player"));
assertFaceSounded(canvas, field(m, "player"));
// After the new roll, the earlier sound object's inner player is cleared.
assertNull(field(first, "player"));
}

@Test
public void pauseStopsTheSound() throws Exception
{
MIDlet m = play();
choose("Roll", "hello.DiceCanvas");
assertNotNull(field(field(m, "player"), "player"));
MIDletBridge.getMIDletAccess().pauseApp();
// pauseApp clears the current sound's inner player.
assertNull(field(field(m, "player"), "player"));
}
}
