/*
 * Shows a dice game on a canvas. The constructor loads every image once. paint draws either the
 * title screen, with a loading overlay while setLoading(true), or, after startGame, the header,
 * the backing and the image for the current face. roll runs on a tap or on the owner's Roll
 * command: it spins the faces, settles on a random 1 to 6, has the owner load and play that face's
 * sound, and repaints.
 */
package hello;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceCanvas extends Canvas implements Runnable
{
/**
 * A failed load is swallowed, so that image and every image loaded after it stay null.
 */
private Image backgroundImage,diceImage,screenImage,loadImage,one,two,three,four,five,six;
private DigitalDice owner;
private int height,width;
private Thread thread;
private Random random;
/**
 * Volatile because startGame and roll change these values while paint reads them to choose what to
 * draw.
 */
private volatile boolean playing;
private volatile int face;
private boolean busy = false;
private boolean loading;
public DiceCanvas(DigitalDice o)
{
loading = false;
owner = o;
width = getWidth();
height = getHeight();
playing = false;
thread = new Thread(this);
random = new Random();
face = 0;
try
{
loadImage = Image.createImage("/load.png");
diceImage = Image.createImage("/ddice.png");
screenImage = Image.createImage("/Screen0.png");
// Scaled to the canvas width and 10 pixels less than its height; paint centres it and then lifts
// it 8 pixels.
screenImage = scale(screenImage,width,height-10);
backgroundImage = Image.createImage("/background.png");
backgroundImage=scale(backgroundImage,110,110);
one = Image.createImage("/one.png");
two = Image.createImage("/two.png");
three = Image.createImage("/three.png");
four = Image.createImage("/four.png");
five = Image.createImage("/five.png");
six = Image.createImage("/six.png");
}catch (Exception e){}
}

public final void paint (Graphics graphics)
{
if (playing == true)
{
graphics.setColor(0,0,0);
graphics.fillRect(0,0,width,height);
graphics.drawImage(diceImage,width/2-diceImage.getWidth()/2,0,Graphics.TOP|Graphics.LEFT);
graphics.drawImage(backgroundImage,width/2-backgroundImage.getWidth()/2,height/2-backgroundImage.getHeight()/2,Graphics.TOP|Graphics.LEFT);
// face starts at 0, so only the backing shows until the first roll.
if (face == 1)
{
graphics.drawImage(one,width/2-one.getWidth()/2,height/2-one.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
if (face == 2)
{
graphics.drawImage(two,width/2-two.getWidth()/2,height/2-two.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
if (face == 3)
{
graphics.drawImage(three,width/2-three.getWidth()/2,height/2-three.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
if (face == 4)
{
graphics.drawImage(four,width/2-four.getWidth()/2,height/2-four.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
if (face == 5)
{
graphics.drawImage(five,width/2-five.getWidth()/2,height/2-five.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
if (face == 6)
{
graphics.drawImage(six,width/2-six.getWidth()/2,height/2-six.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
}else
{
graphics.setColor(0,0,0);
graphics.fillRect(0,0,width,height);
graphics.drawImage(screenImage,width/2-screenImage.getWidth()/2,height/2-screenImage.getHeight()/2-8,Graphics.TOP|Graphics.LEFT);
if (loading == true)graphics.drawImage(loadImage,width/2-loadImage.getWidth()/2,height/2-loadImage.getHeight()/2,Graphics.TOP|Graphics.LEFT);
}
}

public final void setLoading(boolean l) {loading = l;}

public final void run(){}

/**
 * The Play command calls this and is then removed, which keeps Thread.start from running twice and
 * throwing IllegalThreadStateException.
 */
public final void startGame()
{
playing = true;
thread.start();
owner.addRollCommand();
owner.removePlayCommand();
}

public synchronized final void pointerPressed(int x, int y){this.roll();}

public final void roll()
{
if (busy == false)
{
busy = true;
// cycle the faces for a short moment before settling on a random one
long time = System.currentTimeMillis();
while (System.currentTimeMillis() <= time+100)
{
if (face < 6) face++;else face = 1;
this.repaint();
}
// nextInt(6) gives 0 to 5, so the face is 1 to 6; for example, 3 gives face 4.
face = random.nextInt(6)+1;
try{Thread.sleep(1000);}catch(Exception e){}
if (face == 1)
owner.loadSound("/One.wav");
if (face == 2)
owner.loadSound("/Two.wav");
if (face == 3)
owner.loadSound("/Three.wav");
if (face == 4)
owner.loadSound("/Four.wav");
if (face == 5)
owner.loadSound("/Five.wav");
if (face == 6)
owner.loadSound("/Six.wav");
owner.playSound();
repaint();
}
// This runs even when the spin was skipped, so every call waits half a second before clearing
// busy.
try{Thread.sleep(500);}catch(Exception e){}
busy = false;
}

// nearest-neighbour resize: each clipped cell draws the source shifted to the matching pixel
private static Image scale(Image image,int width,int height)
{
// Example: a source 220 wide scaled to 110. At w = 10 the source column is 10*220/110 = 20, so the
// image is drawn at x = -10 and column 20 lands in cell 10.
int wr = image.getWidth();int hr = image.getHeight();
Image ret = Image.createImage(width,height);Graphics g = ret.getGraphics();
for (int h=0;h<height;h++)for (int w=0;w<width;w++){g.setClip(w,h,5,5);g.drawImage(image,w-((w*wr)/width), h-((h*hr)/height),Graphics.TOP|Graphics.LEFT);}
return Image.createImage(ret);
}
}
