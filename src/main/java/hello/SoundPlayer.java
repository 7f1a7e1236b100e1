/*
 * Wraps a media player for one WAV resource: the constructor opens the stream and creates the
 * player, play starts it, and stop halts and closes both.
 */
package hello;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
private InputStream stream;
private Player player;
public SoundPlayer(String sound)
{
try
{
this.stream = getClass().getResourceAsStream(sound);
this.player = Manager.createPlayer(this.stream,"audio/x-wav");
}catch (Exception e){}
}

public final void play()
{
try
{
this.player.start();
}catch (Exception e){}
}

public final void stop()
{
try
{
this.player.setLoopCount(0);
this.player.stop();
this.player.close();
this.stream.close();
this.player = null;
}catch (Exception e){}
}
}
