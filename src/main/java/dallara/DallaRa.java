/*
 * Runs the game MIDlet. It reads every entry of the /p.pak resource into memory, decodes images
 * from those entries on demand, and keeps them in static fields that the canvases share. startApp
 * shows a splash canvas, builds the AdventureCanvas, reloads the pak and decodes images, then
 * waits for a key or touch before showing the main menu. Static helpers draw the two soft buttons
 * and the on-screen direction pad, and map touch points on them to key codes. Those codes are -1
 * for the top arrow, -2 for bottom, -3 for left and -4 for right, matching the triangles drawDpad
 * fills.
 */
package dallara;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DallaRa extends MIDlet implements CommandListener {
    static DallaRa instance = null;
    /**
     * Slots are filled from pak entries. Slots 0..12 and 17..18 are filled at startup. Slots
     * 13..16, 19 and 21 are filled by loadImagesForLevel.
     */
    static Image [] levelImages = new Image[22];
    static Image arrowImage;
    static Image titleImage;
    static Image footerImage;
    /**
     * One byte array per pak entry, indexed by entry id, filled by loadPak.
     */
    static byte [][] pakData = null;
    SplashCanvas splashCanvas;
    AdventureCanvas game;
    MainMenuCanvas menu;
    Display display;
    boolean started = false;

    public DallaRa() {
        instance = this;
        display = Display.getDisplay(this);
        loadPak();
        // Slot i takes entry 21+i, so slots 0..11 come from entries 21..32. For example, slot 6
        // takes entry 27. None of these ids is in loadImage's keep list, so each entry is freed
        // once decoded.
        for (int i=0; i<6; i++) {
            levelImages[i] = loadImage((short)(21+i));
        }
        for (int i=6; i<12; i++) {
            levelImages[i] = loadImage((short)(21+i));
        }
        levelImages[12] = loadImage((short)(33));
        // Slot i takes entry 17+i here, so slots 17 and 18 come from entries 34 and 35.
        for (int i=17; i<19; i++) {
            levelImages[i] = loadImage((short)(17+i));
        }
        System.gc();
	}

    public void startApp() {
        // Later calls, such as a resume after pauseApp, return here without rebuilding the
        // canvases or reloading resources.
        if (started) return;
        // Re-reading the pak rebuilds every entry, including those the constructor freed, so
        // loadImages below can decode them again.
        loadPak();
        splashCanvas = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splashCanvas);
        long loadStartTime = System.currentTimeMillis();
        splashCanvas.setImage((short)1);
        // Busy-waits so splash image 1 stays up for at least 500 ms before the canvas setup
        // starts.
        while (System.currentTimeMillis()- loadStartTime < 500) {}
        game = new AdventureCanvas();
        game.initStrings();
        game.loadTiles();
        // Drops the first splash image before the next one is decoded, so both are never held at
        // once.
        splashCanvas.image = null;
        System.gc();
        splashCanvas.setImage((short)2); //splash load images screen
        loadImages();
        // finish() raises waiting, and the splash canvas clears it on any key or pointer release.
        // This loop blocks until then.
        splashCanvas.finish();
        //wait until a key or touch on the splash screen clears the flag
        while(splashCanvas.waiting) {
            Thread.yield();
        }
        splashCanvas.image = null;
        splashCanvas = null;
        System.gc();
        game.initPlayerData();
        game.reloadEvents();
        menu = new MainMenuCanvas();
        menu.updateStartLabel();
        started = true;
        display.setCurrent(menu);
    }

    public final void restartGame() {
        MainMenuCanvas nextmenu = new MainMenuCanvas();
        nextmenu.updateStartLabel();
        nextmenu.showEnding();
        // mapId is reset before the event reload and the start-map load that follow.
        game.mapId = 0;
        game.reloadEvents();
        game.loadStartMap();
    }
        
    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) { }

    public final void commandAction(Command c, Displayable s) { }
    
    /**
     * Decodes pak entry id. Ids 0, 13..16, 19 and 20 keep their bytes so they can be decoded
     * again. Any other entry is freed after its first decode. Decoding it a second time hits a
     * null array, and the caught exception makes this return null. Returns null on any failure.
     */
    public static final Image loadImage(short id) {
        Image img = null;
        try {
            if (id==0 || (id == 13 || id == 14 || id == 15 || id == 16)
                || (id == 19 || id == 20)) {
                //these entries stay in memory so they can be loaded again
                img = Image.createImage(pakData[id],0,pakData[id].length);
            } else {
                img = Image.createImage(pakData[id],0,pakData[id].length);
                pakData[id] = null; //free pak data of loaded images
            }
        } catch(Exception ioex) { return null; }
        return img;
    }
    
    public final boolean loadGame() {
        return AdventureCanvas.instance.loadGame();
    }
    
    public final boolean saveGame() {
        try {
            // A missing store throws, and the catch ignores it.
            RecordStore.deleteRecordStore("DallaRa");
        } catch(Exception ex) { }
        return AdventureCanvas.instance.saveGame();
    }
    
    public static final void loadImagesForLevel(int id) {
        System.gc();
        //replacing the appropriate images
        if (id == 13 || id == 15) {
            levelImages[13] = loadImage((short)(13));
            levelImages[15] = loadImage((short)(15));
        }
        
        if (id == 14 || id == 16) {
            levelImages[14] = loadImage((short)(14));
            levelImages[16] = loadImage((short)(16));
        }
        
        if (id == 19 || id == 21) {
            levelImages[19] = loadImage((short)(19));
            // Slot 21 is filled from entry 20, which is the only slot here whose index differs
            // from its entry id.
            levelImages[21] = loadImage((short)(20));
        }
        
        System.gc();
    }
    
    public static final void loadImages() {
        for (int i=0; i<6; i++) {
            levelImages[i] = loadImage((short)(21+i));
        }
        for (int i=6; i<12; i++) {
            levelImages[i] = loadImage((short)(21+i));
        }
        levelImages[12] = loadImage((short)(33));
        for (int i=17; i<19; i++) {
            levelImages[i] = loadImage((short)(17+i));
        }
        titleImage = loadImage((short)(9));
        footerImage = loadImage((short)(8));
        arrowImage = loadImage((short)(10));
    }
    
    public void loadPak() {
        try {
            // Pak layout: one byte giving the entry count (so at most 255 entries), then a
            // two-byte big-endian size per entry, then all entry bodies back to back in the same
            // order.
            DataInputStream istr = new DataInputStream(this.getClass().getResourceAsStream("/p.pak"));
            int entryNum = istr.read();
            pakData = new byte[entryNum][];
            for (int i=0; i<entryNum; i++) {
                // For example, size bytes 0x01 and 0x2C give 1*256 + 44 = 300 bytes.
                int sizei = istr.read()*256;
                sizei += istr.read();
                pakData[i] = new byte[sizei];
            }
            // Bodies are read only after every size is known, because the sizes all come before
            // the data.
            for (int i=0; i<entryNum; i++) {
                istr.readFully(pakData[i]);
            }
            istr.close();
        } catch(Exception ioex) {  }
    }
    
    static int buttonLeftX = 0;
    static int buttonTopY = 220;
    static int buttonRightX = 200;
    /**
     * Copies buttonTopY's value once at class initialisation, so changing buttonTopY later does
     * not move the right button.
     */
    static int buttonRightY = buttonTopY;
    
    /**
     * The direction pad is 40 by 30 pixels, centred horizontally at the bottom of the screen, with
     * each axis split into thirds.
     */
    static int padWidth = 40;
    static int padHeight = 30;
    public static void drawLeftButton(Graphics g, String action) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
        g.setColor(0xC0C0C0);
        // Fills a 39 by 19 grey box with a black border. The label is inset 4 pixels across and 2
        // pixels down.
        g.fillRect(buttonLeftX,buttonTopY,39,19);
        g.setColor(0);
        g.drawRect(buttonLeftX,buttonTopY,39,19);
        g.drawString(action,buttonLeftX+4,buttonTopY+2, Graphics.TOP |Graphics.LEFT);
    }
    public static void drawRightButton(Graphics g, String action) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
        g.setColor(0xC0C0C0);
        g.fillRect(buttonRightX,buttonRightY,39,19);
        g.setColor(0);
        g.drawRect(buttonRightX,buttonRightY,39,19);
        g.drawString(action,buttonRightX+4,buttonRightY+2, Graphics.TOP |Graphics.LEFT);
    }
    
    public static int getButtonAt(GameCanvas scr, int x, int y) {
        // All bounds are strict, so points on an edge miss the button. The left area runs from x 1
        // to 38 and from y 221 to the screen bottom. The right area runs from x 201 to the
        // screen's right edge.
        if (x > buttonLeftX   && x < buttonLeftX   + 39
         && y > buttonTopY    && y < scr.getHeight()) {
            return 3;
        } else if (x > buttonRightX  && x < scr.getWidth()
                && y > buttonRightY && y < scr.getHeight()
         ) {
            return 1;
            
        } else {
            return 0;
        }
    }
    
    public static int getTouchAction(GameCanvas scr, int x, int y, int initX, int initY) {
        // Either soft button's 40 by 20 area counts as KEY_NUM0 before any pad test.
        if (   (x > buttonLeftX   && x < buttonLeftX   + 40
                && y > buttonTopY    && y < buttonTopY + 20)
        || (x > buttonRightX  && x < buttonRightX  + 40
                && y > buttonTopY    && y < buttonTopY + 20)
        ) {
            return Canvas.KEY_NUM0;
        }
        // For example, on a 240 by 320 screen, padX = (240-40)/2 = 100 and padY = 320-30-1 = 289.
        // The top arrow then takes x 114..125 and y 290..298, because 40/3 = 13, 80/3 = 26 and
        // 30/3 = 10.
        int padX = (scr.getWidth()-padWidth)/2;
        int padY = scr.getHeight()-padHeight-1;
        if (   x > padX+padWidth/3 && x < padX+padWidth*2/3
           && y > padY             && y < padY+padHeight/3
        ) {
            return -1;
        } else if (x > padX+padWidth/3 && x < padX+padWidth*2/3
                   && y > padY+padHeight*2/3 && y < padY+padHeight
        ) {
            return -2;
        } else if (y > padY+padHeight/3 && y < padY+padHeight*2/3
                   && x > padX             && x < padX+padWidth/3
        ) {
            return -3;
        } else if (y > padY+padHeight/3 && y < padY+padHeight*2/3
                   && x > padX+padWidth*2/3    && x < padX+padWidth
        ) {
            return -4;
        } else if (Math.abs(x-initX) > Math.abs(y-initY)) {
            //swipe direction relative to where the touch started
            if (x-initX >= 0) return -4;
            else return -3;
        } else {
            if (y-initY <= 0) return -1;
            else return -2;
        }
    }
    
    public static int getDpadAction(GameCanvas scr, int x, int y) {
        //input: touch x, y
        //output: key code of the touched arrow, or KEY_NUM0 outside the pad
        int padX = (scr.getWidth()-padWidth)/2;
        int padY = scr.getHeight()-padHeight-1;
        // Uses the same arrow zones as getTouchAction but has no soft-button or swipe fallback.
        if (   x > padX+padWidth/3 && x < padX+padWidth*2/3
        && y > padY             && y < padY+padHeight/3
        ) {
            return -1;
        } else if (x > padX+padWidth/3 && x < padX+padWidth*2/3
                   && y > padY+padHeight*2/3 && y < padY+padHeight
        ) {
            return -2;
        } else if (y > padY+padHeight/3 && y < padY+padHeight*2/3
                   && x > padX             && x < padX+padWidth/3
        ) {
            return -3;
        } else if (y > padY+padHeight/3 && y < padY+padHeight*2/3
                   && x > padX+padWidth*2/3    && x < padX+padWidth
        ) {
            return -4;
        }
        return Canvas.KEY_NUM0;
    }
    
    public static void drawDpad(GameCanvas scr, Graphics g, int direction) {
        /* Draws this pattern; direction shown in fill color 0xC0C0C0
               #
              # #
             #   #
              # #
               #
         */
        int padX = (scr.getWidth()-padWidth)/2;
        int padY = scr.getHeight()-padHeight-1;
        // Each triangle is filled black unless it matches direction, which is drawn grey. The
        // centre third is left unpainted.
        g.setColor(0x0);
        if (direction == -1) g.setColor(0xC0C0C0);
        g.fillTriangle(padX+padWidth/2,padY,
                padX+padWidth/3,padY+padHeight/3,
                padX+padWidth*2/3,padY+padHeight/3);
        
        g.setColor(0x0);
        if (direction == -3) g.setColor(0xC0C0C0);
        g.fillTriangle(padX,padY+padHeight/2,
                padX+padWidth/3,padY+padHeight/3,
                padX+padWidth/3, padY+padHeight*2/3);
        
        g.setColor(0x0);
        if (direction == -4) g.setColor(0xC0C0C0);
        g.fillTriangle(padX+padWidth,padY+padHeight/2,
                padX+padWidth*2/3,padY+padHeight/3,
                padX+padWidth*2/3, padY+padHeight*2/3);
        
        g.setColor(0x0);
        if (direction == -2) g.setColor(0xC0C0C0);
        g.fillTriangle(padX+padWidth/2,padY+padHeight,
                padX+padWidth/3,padY+padHeight*2/3,
                padX+padWidth*2/3, padY+padHeight*2/3);
        
    }
}
