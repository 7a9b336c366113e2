package dallara;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scrollable full-screen text. The -9 key returns to returnScreen.
 */
public class TextCanvas extends GameCanvas {
    static Font textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    int lineSpacing = 1;
    //space between lines
    int marginLeft = 6;
    int marginRight = 6;
    int topY = 10; //pixels reserved above the first line is always topY
    int bottomPad = 2; //reserve this many pixels for the bottom of the last line
    int scrollOffset = 0; //scroll this many lines
    boolean atEnd = false; //cursor has reach to end of text
    Displayable returnScreen = null;
    Vector lines = new Vector();

    TextCanvas(String text, Displayable returnTo) {
        super(false);
        // Wrapping uses the width at construction time and is not redone on a size change.
        wordwrap(text, getWidth()-(marginLeft+marginRight), textFont, lines);
        returnScreen = returnTo;
    }

    /**
     * Wraps character by character, not at word boundaries. A newline ends a line and is not
     * copied. Empty text still yields one empty line. If the first character is wider than
     * lineWidth, an empty line is added before it.
     */
    static void wordwrap(String text, int lineWidth, Font font,
            Vector lines) {
        int index = 0;
        int pixelSize = 0;
        StringBuffer line = new StringBuffer();
        for (; index<text.length(); ) {
            if (text.charAt(index)=='\n') {
                lines.addElement(line);
                line = new StringBuffer();
                pixelSize = 0;
                index++;
                continue;
            }
            if (pixelSize + font.charWidth(text.charAt(index))> lineWidth) {
                lines.addElement(line);
                line = new StringBuffer();
                pixelSize = 0;
            }
            line.append(text.charAt(index));
            pixelSize+=font.charWidth(text.charAt(index));
            index++;
        }
        lines.addElement(line);
    }

    protected void keyPressed(int keyCode) {
        //-9 returns to the previous screen; UP and DOWN scroll the text
        if (-9 == keyCode) {
            Display.getDisplay(DallaRa.instance).setCurrent(returnScreen);
            return;
        }
        int action = getGameAction(keyCode);
        if (Canvas.UP == action) {
            if (scrollOffset > 0) {
                scrollOffset -= 1;
                repaint();
            }
        }
        else if ((KEY_NUM5==keyCode ||
                  -5==keyCode ||
                  Canvas.DOWN==action) &&
                  !atEnd) {
            // atEnd is set by paint, so scrolling stops one step after the last line first becomes
            // visible.
            scrollOffset += 1;
            repaint();
        }
    }

    public void paint(Graphics g) {
        int prevColor = g.getColor();
        Font prevFont = g.getFont();
        g.setFont(textFont);
        g.setColor(133, 110, 97);
        g.fillRect(0,0,getWidth(),getHeight());
        // Tiles the 22 px border image across the top and, rotated, across the bottom. The count
        // rounds up, so 240 px needs 11 tiles.
        for (int i=0; i<(getWidth()+21)/22; i++) {
            g.drawImage(DallaRa.levelImages[8], i*22, 0, Graphics.TOP|Graphics.LEFT);
            g.drawRegion(DallaRa.levelImages[8], 0, 0, DallaRa.levelImages[8].getWidth(), DallaRa.levelImages[8].getHeight(), Sprite.TRANS_MIRROR_ROT180, i*22, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        }
        int i;
        g.setColor(0x00FFFFFF);
        for (i=0; i<lines.size(); i++) {
            if (i>=scrollOffset) {
                g.drawString(((StringBuffer)lines.elementAt(i)).toString(), marginLeft,
                        topY+(i-scrollOffset)*(textFont.getHeight()+lineSpacing)+textFont.getHeight(),
                        Graphics.BASELINE | Graphics.LEFT);
            }
            // Stops once the next line would cut into the 12 px footer band.
            if (topY+(i+1-scrollOffset) * (textFont.getHeight()+lineSpacing)+bottomPad
                > getHeight()-12) {
                break;
            }
        }
        if (i==lines.size()) { //last line has been drawn
            atEnd = true;
        } else {
            atEnd = false;
        }
        g.drawRegion(DallaRa.footerImage, 0,0, DallaRa.footerImage.getWidth(),
                DallaRa.footerImage.getHeight(),
                Sprite.TRANS_MIRROR, 0, getHeight()-16,
                Graphics.TOP|Graphics.LEFT);
        g.setFont(prevFont);
        g.setColor(prevColor);
        DallaRa.drawLeftButton(g,"返回");
    }
    
    public void pointerReleased(int x, int y) {
        if (   x > 0 && x < 39
            && y > DallaRa.buttonTopY && y < getHeight()
        ) {
            //bottom-left button returns to the previous screen
            keyPressed(-9);
        } else if (y < getHeight()/2) {
            keyPressed(-1);
        } else {
            keyPressed(-2);
        }
    }
}
