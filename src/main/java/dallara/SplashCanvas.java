/*
 * Shows one pak image centred on a white screen and keeps a waiting flag that startApp polls.
 * finish() raises the flag, and any key press or pointer release clears it.
 */
package dallara;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashCanvas extends GameCanvas {
    Image image;
    boolean waiting = false;
    public SplashCanvas() {
        // Passing false keeps key events delivered to keyPressed, which is how a key press ends
        // the wait.
        super(false);
    }

    public void finish() {
        waiting = true;
        repaint();
    }

    public void setImage(short id) {
        image = DallaRa.loadImage(id);
        repaint();
    }

    protected void keyPressed(int keyCode) {
        // Any key releases the wait loop in startApp. This only matters after finish() has set
        // waiting.
        waiting = false;
    }

    public void paint(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.fillRect(0,0,getWidth(),getHeight());
        g.drawImage(image,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
    }
    
    public void pointerReleased(int x, int y) {
        keyPressed(Canvas.KEY_NUM0);
    }
}
