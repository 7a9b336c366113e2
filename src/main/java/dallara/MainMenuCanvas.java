/*
 * Draws and runs the game's main menu on a MIDP game canvas: six labelled rows, a cursor image on
 * the selected row, and an optional greyed-out row that key and touch navigation skip. Key presses
 * and pointer releases both lead to onMenuSelect, which starts or resumes play, restores or saves
 * progress, shows text screens, or exits. The same canvas can show a one-line message in place of
 * the menu, which the next key or tap dismisses. returnScreen decides whether the first row starts
 * a new game or goes back to a running one.
 */
package dallara;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainMenuCanvas extends GameCanvas {

    /**
     * Screen that the first row and the soft key -9 go back to; updateStartLabel also uses it to
     * pick the first row's label and which row is disabled.
     */
    Displayable returnScreen = null;
    int itemPadding = 10;
    int titleGap = 14;
    int innerMargin = 18;
    int borderWidth = 6;
    Image backImage = null, bottomImage = null, overlayImage = null, cursorImage = null;
    int refWidth = 240;
    String[] menuItems = {
        "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"
    };
    int selectedIndex = 0;
    /**
     * Index of the row that cannot be selected; -1 means every row is enabled.
     */
    int disabledIndex = -1;
    boolean showingMessage = false;
    String message;
    /**
     * Row i covers y from menuTopY + i * itemHeight for itemHeight - 4 pixels, so row 0 spans 18
     * to 48 and row 5 starts at 188; its width is the screen width minus twice menuMarginX.
     */
    int menuMarginX = 52;
    int menuTopY = 18;
    int itemHeight = 34;

    public MainMenuCanvas() {
        // Passing false keeps key events flowing to keyPressed.
        super(false);
        cursorImage = DallaRa.loadImage((short) 0);
    }

    public void keyPressed(int keyCode) {
        // While a message is shown, any key only clears it and never reaches navigation.
        if (showingMessage) {
            showingMessage = false;
            repaint();
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM5:
            case -5:
            case -22:
                onMenuSelect(selectedIndex);
                repaint();
                return;
            // After switching screens this case falls through to the game-action handling below.
            case -9:
                if (null != returnScreen) {
                    Display.getDisplay(DallaRa.instance).setCurrent(returnScreen);
                }
                break;
        }

        int action = getGameAction(keyCode);
        // Moving up steps over the disabled row and wraps to the last row. With disabledIndex 2
        // and selection 3, the selection becomes 1. With disabledIndex -1 and selection 0, it
        // steps to -1, matches, drops to -2, and then wraps to 5.
        if (GameCanvas.UP == action) {
            if ((--selectedIndex) == disabledIndex) {
                --selectedIndex;
            }
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            if (selectedIndex == disabledIndex) {
                --selectedIndex;
            }
        } else if (GameCanvas.DOWN == action) {
            // Moving down mirrors moving up: it skips the disabled row and wraps past the last row
            // to 0.
            if ((++selectedIndex) == disabledIndex) {
                ++selectedIndex;
            }
            if (selectedIndex > menuItems.length - 1) {
                selectedIndex = 0;
            }
            if (selectedIndex == disabledIndex) {
                ++selectedIndex;
            }
        }
        repaint();
        serviceRepaints();
    }

    protected void onMenuSelect(int selected) {
        // Dispatches on the field selectedIndex, which keyPressed and pointerReleased set before
        // calling here.
        if (selectedIndex == 0) {
            if (null == returnScreen) {
                // The start map is loaded into the shared game canvas before the intro text
                // screen, which is given that canvas as the screen to show next.
                DallaRa.instance.game.loadStartMap();

                TextCanvas introCanvas = new TextCanvas("曾经有这样一个激情澎湃的时代，在那个时代，“伤痕，是男人最为荣耀的勋章……”\n"
                        + "东汉末年，天下大乱，黄巾起义失败。初出世的吕布千里追杀盗贼，却碰巧卷入了朝廷围剿黄巾起义的战乱中。从此，他的一生开始了翻天覆地的改变……", DallaRa.instance.game);
                Display.getDisplay(DallaRa.instance).setCurrent(introCanvas);
            } else {
                Display.getDisplay(DallaRa.instance).setCurrent(returnScreen);
            }
        }
        if (selectedIndex == 1) {
            if (DallaRa.instance.loadGame()) {
                AdventureCanvas adv = null;
                if (null == returnScreen) {
                    adv = DallaRa.instance.game;
                } else {
                    // Assumes returnScreen is the AdventureCanvas that was running when the menu
                    // was opened.
                    adv = (AdventureCanvas) returnScreen;
                }

                // After a load, the restored mapId is applied first, and then triggers and events
                // are rebuilt for that map.
                adv.loadMap(adv.mapId);
                adv.loadTriggerPack();
                adv.activateEvents();
                Display.getDisplay(DallaRa.instance).setCurrent(adv);
                repaint();
            } else {
                showingMessage = true;
                message = "没有可用的记录！";
            }
        }

        if (selectedIndex == 2) { //Save
            // Saving always ends in message mode, with success or failure text.
            showingMessage = true;
            if (DallaRa.instance.saveGame()) {
                message = "保存成功！";
            } else {
                message = "保存失败！";
            }
        }
        if (selectedIndex == 3) {
            TextCanvas cvsHelp = new TextCanvas("作为三国时代的第一猛将，吕布的一生充满传奇色彩。其傲世天下的英雄气概和至诚至爱的侠义柔情一直被后世传为佳话。在游戏中，拖拽触摸笔或是按屏幕下方的箭头控制主角行走。", this);
            Display.getDisplay(DallaRa.instance).setCurrent(cvsHelp);
        }
        if (selectedIndex == 4) {
            TextCanvas cvsInfo = new TextCanvas("Sample Games制作。\n示例工作室荣誉出品。\n客服电话：\n000-00000000\n00000000000\nEmail：\nsupport@studio.example\n网址：\nwww.studio.example\nWAP网站：\nwap.studio.example\n\n\n", this);
            Display.getDisplay(DallaRa.instance).setCurrent(cvsInfo);
        }
        if (selectedIndex == 5) {
            // Runs the midlet's own cleanup before telling the platform the app is finished.
            DallaRa.instance.destroyApp(false);
            DallaRa.instance.notifyDestroyed();
        }
    }

    void showEnding() {
        TextCanvas cvsEnd = new TextCanvas("吕布最终精疲力竭，倒在血泊中……\n" + "吕布到底是生是死？闭月珠发光究竟意味着什么？这一切难道都是上天的安排？欲知后事如何，敬请期待“真三国吕布传”第二部！", this);
        Display.getDisplay(DallaRa.instance).setCurrent(cvsEnd);
    }

    protected final void showNotify() {
        System.gc();
        // Clears any leftover message so the menu comes back in list mode.
        showingMessage = false;
    }

    public void paint(Graphics g) {
        System.gc();

        if (backImage != null) {
            g.drawImage(backImage, 0, 0, 0);
        }
        if (bottomImage != null) {
            g.drawImage(bottomImage, 0, this.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
        int oriColor = g.getColor();
        Font orifont = g.getFont();
        Font tmpFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        g.setFont(tmpFont);
        g.setColor(0xa5aa7b);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        Image panelImg = DallaRa.levelImages[8]; // 边框

        // Eleven 22-pixel tiles span 242 pixels across the top. The bottom row reuses the tile
        // with transform 1 (Sprite.TRANS_MIRROR_ROT180), which flips it vertically.
        for (int i = 0; i < 11; ++i) {
            g.drawImage(panelImg, i * 22, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(panelImg, 0, 0, panelImg.getWidth(), panelImg.getHeight(),
                    1, i * 22, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        if (!showingMessage) {
            for (int i = 0; i < menuItems.length; ++i) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

                if (i == disabledIndex) {
                    g.setColor(152, 161, 156); //灰色
                } else {
                    g.setColor(110, 87, 54); //黄褐色
                }
                g.fillRect(menuMarginX, menuTopY + i * itemHeight, this.getWidth() - 2 * menuMarginX, itemHeight - 4);
                g.setColor(0);
                g.drawRect(menuMarginX, menuTopY + i * itemHeight, this.getWidth() - 2 * menuMarginX, itemHeight - 4);
                g.setColor(0xffffff);
                // Centres the label on the screen width and then moves it 5 pixels right.
                g.drawString(menuItems[i], (this.getWidth() - g.getFont().stringWidth(menuItems[i])) / 2 + 5,
                        menuTopY + i * itemHeight + 2, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(cursorImage, menuMarginX + 5, menuTopY + selectedIndex * itemHeight + 10, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            // The message text sits 20 pixels above the vertical centre, with the return hint 5
            // pixels below it.
            g.drawString(message, (this.getWidth() - tmpFont.stringWidth(message)) / 2, this.getHeight() / 2 - 20,
                    Graphics.TOP | Graphics.LEFT);
            String str = "请按任意键返回";
            g.drawString(str, (this.getWidth() - tmpFont.stringWidth(str)) / 2, this.getHeight() / 2 + 5,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Restores the font and colour the Graphics had on entry.
        g.setFont(orifont);
        g.setColor(oriColor);
    }

    public void updateStartLabel() {
        // When a game is running, the first row resumes it and every row is enabled. Otherwise the
        // save row (index 2) is disabled.
        if (returnScreen != null) {
            menuItems[0] = "继续游戏";
            disabledIndex = -1;
        } else {
            menuItems[0] = "开始游戏";
            disabledIndex = 2;
        }
    }

    public void pointerReleased(int x, int y) {
        if (!showingMessage) {
            for (int i = 0; i < menuItems.length; ++i) {
                // Rows are checked from the top, and the first row whose lower edge lies below y
                // takes the tap. With y 60, row 0 ends at 49, so row 1 (bound 83) is chosen.
                if (x > menuMarginX && x < menuMarginX + this.getWidth() - 2 * menuMarginX &&
                        y > menuTopY && y < menuTopY + (i + 1) * itemHeight - 3) {
                    if (i != disabledIndex) {
                        selectedIndex = i;
                        repaint();
                        try {
                            // The short pause lets the moved cursor be seen before the row is
                            // activated.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        keyPressed(-5);
                    }
                    break;
                }
            }
        } else {
            // In message mode any tap dismisses the message through keyPressed.
            keyPressed(Canvas.KEY_NUM0);
        }
    }
}
