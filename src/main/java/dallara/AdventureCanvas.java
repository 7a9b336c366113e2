/*
 * Runs the game's map screen. It loads tile layers, trigger records and event windows from packed
 * resources, moves the player with collision and camera scrolling, and drives dialogue, item
 * lists, a turn-based battle, a status screen and map transitions. Events and windows are
 * fixed-layout byte arrays: byte 2 picks the type and byte 5 holds flags (1 closing, 2 has a map
 * mark, 8 destroyed, 0x10 opened, 0x20 destroy when done). Keys and touches go to the top live
 * window in windowStack, or to handleMove when none is live, and walking into a trigger box pushes
 * that trigger's windows. Each paint draws the map, map objects, player and top window and moves
 * window animations one step, while animTimer and repeatTimer schedule RepaintTask objects;
 * progress is kept in a record store.
 */
package dallara;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in fields of this one canvas, and windows refer to one another by id byte
 * through findWindow.
 */
public class AdventureCanvas extends GameCanvas {
   
   /**
    * Set by the constructor to the most recently built canvas.
    */
   static AdventureCanvas instance = null;
   
   /**
    * Runs a RepaintTask while a key repeats; it is cancelled on release, when a step opens a
    * window, or when a key is refused.
    */
   Timer repeatTimer;
   int repeatDelay = 100;
   
   /**
    * Set at the end of each paint and cleared by handleKeyAction, so at most one key is acted on
    * per painted frame; keys that arrive before the next paint are dropped.
    */
   boolean keyBusy = false;
   
   short mapId = 0;
   /**
    * Map the player came from, recorded by setMap; a defeat passes it back to setMap so that
    * route's entry point is used again, and it is saved with the game.
    */
   short pendingMapId = -1;
   
   /**
    * Last code given to keyPressed; the pointer handlers pass it to keyReleased, and paint shows
    * it as pressed on the pad while the pointer is down.
    */
   int lastKey;

   Image bufferImage = null;

   // message box layout
   static short panelWidth = 230;
   static short panelHeight = 45;
   static short panelY = 190;
   static short frameInset = 4;
   static short textLineHeight = 20;
   static short portraitInset = 2;
   static short textX = 30;
   static short textOffsetY = 3;
   static short textInsetX = 4;
   static short textInsetY = 10;
   static int colorWhite = 16777215;
   static int colorBlack = 0;

   // selection list layout
   static short boxWidth = 239;
   static short boxHeight = 239;
   static short boxX = 0;
   static short boxY = 0;
   static short listRowHeight = 19;
   static short listTextX = 15;
   static short listTopY = 21;
   static short listPadding = 4;
   static short listMargin = 10;
   static int overlayColor = -788529153;
   static int colorHighlight = 255;
   static int colorText = 0;
   static short borderWidth = 2;
   static short cornerSize = 8;

   /**
    * Number of records read into eventPack; events stay in the array for the whole game and are
    * flagged destroyed with bit 8 rather than removed.
    */
   short eventCount = 0;
   /**
    * Each event is a 27-byte window: [0] id, [1] code whose low 4 bits give its map, [2] type, [3]
    * linked window id, [4] parent id, [5] flags, [6] mark, [24] row, [25] column, and
    * type-specific data from [7].
    */
   byte[][] eventPack = new byte[105][];
   /**
    * High-water mark of windowStack; it only grows, and closed windows leave null slots that
    * pushWindow fills again.
    */
   short windowCount = 0;
   /**
    * Windows on screen; the highest slot that is neither null nor destroyed gets the keys and is
    * drawn.
    */
   byte[][] windowStack = new byte[20][];
   /**
    * Only triggers whose map byte is the current map or 255 are kept, at most 105.
    */
   byte[][] triggerPack = new byte[105][];
   short triggerCount = 0;
   /**
    * Bytes 7 to 26 of the battle window, copied in openWindow and written back when the battle
    * ends so the enemy slots set to -1 and the adjusted gold reward return to their loaded values.
    */
   byte[] savedWindow;

   Timer animTimer;
   /**
    * Period in ms of animTimer.
    */
   short animDelay = 80;
   /**
    * While true, handleWindowKey swallows every key so an animation can't be interrupted.
    */
   boolean animRunning = false;
   /**
    * Frame counter of the running animation; drawWindow advances it on each paint and resets it to
    * 0 at each battle state change.
    */
   short animStep = 0;
   /**
    * Value from useItem shown by battle state 11: the low 15 bits are the amount, and bit 0x8000
    * is set when hp was restored.
    */
   short popupValue = 0;
   /**
    * Cursor row of the selection list, 255 when the list is cancelled; when a battle closes it
    * instead holds the outcome: 0 victory, 1 defeat, 2 escape.
    */
   short selectedItem = 0;
   /**
    * First visible list row; handleWindowKey keeps the cursor between scrollTop and scrollTop +
    * visibleRows - 1.
    */
   short scrollTop = 0;
   /**
    * Exp from enemies killed in the current battle, handed to gainExp on victory and reset when a
    * battle opens.
    */
   short expGain = 0;
   short itemCursor = 0;
   /**
    * Battle target slot in the low 4 bits; a value above 15 hits every living enemy.
    */
   short targetCursor = 0;
   /**
    * Battle command picked on the ring: 0 attack, 1 skill, 2 escape, 3 item.
    */
   short menuCursor = 0;
   /**
    * Attack used this turn: ATTACK_SINGLE or ATTACK_GROUP for skills, 99 for a plain attack; it
    * picks both the animation and the damage formula.
    */
   short actionType = 0;
   /**
    * Enemy slot whose turn it is in the enemy phase.
    */
   int battleIndex = 0;
   /**
    * Victories on map 3; the tenth pushes a fixed set of event windows in updateWindow.
    */
   short map3Wins = 0;
   /**
    * Hit points per enemy slot, rebuilt in openWindow from getEnemyHp each time a battle opens.
    */
   short[] enemyHp;
   /**
    * Extra damage taken from the clock at the end of each attack animation; the same value feeds
    * the popup and the applied damage, so they show the same number.
    */
   int jitter = 0;

   /**
    * The trigger record that last fired in tryTrigger; a victory sets bit 1 in its [1] so it will
    * not fire again until clearEventFlags.
    */
   static byte[] activeTrigger = null;

   /**
    * Commands on the battle ring, matching the four icons and labels drawn in drawWindow.
    */
   static short commandCount = 4;
   /**
    * One message page is textLines chunks of textChars characters, 24 characters with these
    * values.
    */
   static short textLines = 2;
   static short textChars = 12;
   /**
    * List rows shown at once.
    */
   static short visibleRows = 10;

   /**
    * Distance in pixels the player's body box keeps from each screen edge before scrollCamera
    * moves the view.
    */
   short scrollMarginX = 48;
   short scrollMarginY = 48;

   /**
    * Shared string table: fixed texts from initStrings, plus low slots rewritten at run time for
    * list rows (0 to 5) and result messages (7 and 8). An entry with "/n" holds a description
    * before it and a name after it.
    */
   static String[] texts = new String[70];

   Image tileSheet;
   short tilesPerRow = 18;
   short tileRowCount = 3;
   /**
    * One 16 by 16 image per tile index, cut from the sheet by loadTiles; map bytes use their low 7
    * bits as this index.
    */
   Image[] tileImages = new Image[tilesPerRow * tileRowCount];
   /**
    * Images for map objects of type -4.
    */
   Image[] iconImages = new Image[2];
   Image shadeImage = null;
   short tileBase = 0;

   /**
    * Camera position per layer in map pixels; toScreenX and toScreenY subtract it, and
    * scrollCamera and setMap move all used layers together.
    */
   short[] layerX;
   short[] layerY;
   /**
    * Size in tiles of each loaded layer, cropped to the current map's bounds.
    */
   short[] tileRows;
   short[] tileCols;

   short tileW = 16;
   short tileH = 16;

   /**
    * Tile bytes per layer, row-major and cropped to the map: the low 7 bits are the tile index
    * with 127 empty, and the high bit flips the image.
    */
   byte[][] tileLayers;

   short maxMaps = 5;
   /**
    * Per map, three draw slots that each hold a layer index or 255 for none. paintMapLayers draws
    * them from slot 2 down to 0, isWalkable treats the layer in slot 1 as blocking wherever it has
    * a tile, and updateEventTile writes into the first used slot.
    */
   short[][] layerSlots = new short[maxMaps][];
   /**
    * Layer each map uses for ground collision, camera and screen conversion.
    */
   short[] mapLayerIndex = new short[maxMaps];
   // start position of the player when entering each map
   short[] mapEntryX = new short[maxMaps];
   short[] mapEntryY = new short[maxMaps];
   /**
    * Pixel bounds of each map in the shared tile data; loadMap crops to them, and the camera and
    * the player are clamped to them.
    */
   short[] mapLeft = new short[maxMaps];
   short[] mapRight = new short[maxMaps];
   short[] mapTop = new short[maxMaps];
   short[] mapBottom = new short[maxMaps];

   /**
    * Layers read by loadMap: 1 from the map 3 file, then set back to 2 once an empty second layer
    * is added.
    */
   short layerCount = 2;

   /**
    * When set, the next paint redraws the map layers; scrolling, moving, list input and keys that
    * changed a window set it.
    */
   boolean needsRedraw = true;

   short mapObjectCount = 0;
   /**
    * Each map object is {type, image, x, y, sort y, map}. Type -4 is an icon image and 127 a tile
    * image, and sort y decides whether it is drawn before or after the player.
    */
   short[][] mapObjects = new short[50][];

   /**
    * Player sheet; frames lie in one strip spriteW wide each and are picked with getFrameOffsetX
    * and a clip.
    */
   static Image heroImage = null;

   /**
    * Maps an item id (0 to 29) to its texts entry, -1 for ids without text; item 7 uses texts[21].
    * useItem treats 0 to 5 as consumables, 6 to 8 as weapons and 12 to 15 as armour.
    */
   static final byte[] itemTextIndex = {10, 11, 12, 13, 14, 15, 20, 21, 22, -1, -1, -1, 16, 17, 18, 19, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

   /**
    * When true, movePlayer tries side offsets around a blocking point; it starts false.
    */
   boolean slideEnabled = false;

   /**
    * Name used in level-up messages.
    */
   String playerName = new String("\u5415\u5e03");

   /**
    * Level 1 values; gainExp sets maxHp to 15n^2 + 30n and maxMp to 7n^2 + 15n for new level n,
    * which gives these 45 and 22 at n = 1.
    */
   short maxHp = 45;
   short hp = 45;
   short maxMp = 22;
   short mp = 22;
   short level = 1;
   short exp = 0;
   short gold = 0;
   /**
    * Owned count per item id; equipping moves one unit out of this count and returns the old item.
    */
   short[] itemCounts = new short[50];

   // [0] weapon [1] armour [2] treasure [3] mount
   short[] equipped = {6, 12, 255, 255};

   /**
    * Number of skills usable in battle, always a prefix of skillTextIds; raised by gainExp and set
    * to 2 by a type 7 window.
    */
   short skillCount = 0;
   /**
    * Percent bonuses set by useItem from the chosen weapon and armour.
    */
   short attackBonus = 0;
   short defenseBonus = 0;

   /**
    * Skill indices, which are also actionType values and rows of skillTextIds, skillLevels and
    * getMpCost.
    */
   static short ATTACK_SINGLE = 0;
   static short ATTACK_GROUP = 1;

   static short[] skillTextIds = {23, 24};
   /**
    * Player level at which each skill is learned; gainExp unlocks a skill when the new level
    * reaches it.
    */
   short[] skillLevels = {2, 99};

   boolean moving = false;

   /**
    * Top-left corner of the player sprite in map pixels.
    */
   short playerX = 512;
   short playerY = 480;
   /**
    * 0 up, 1 down, 2 left, 3 right, set by handleMove; it also picks the edge tested by
    * checkEncounter and the sprite frame.
    */
   short facing = 1;
   /**
    * Pixels moved per step, kept from 1 to 16 by keys 1 and 3.
    */
   short moveStep = 8;
   /**
    * Toggles between 0 and 1 on each step; with facing it picks frame facing * 2 + walkFrame.
    */
   short walkFrame = 0;
   short spriteW = 32;
   short spriteH = 48;

   /**
    * Body box relative to playerX and playerY; movePlayer keeps it inside the map and scrollCamera
    * keeps it inside the margins.
    */
   short hitOffsetX = 4;
   short hitOffsetY = 10;
   short hitW = 28;
   short hitH = 38;

   // foot collision area
   short footX = 6;
   short footY = 34;
   short footW = 20;
   short footH = 12;

   /**
    * Largest side offset movePlayer tries when sliding.
    */
   short slideStep = 10;

   /**
    * Steps since trigger flags were last cleared; at 40, handleMove calls clearEventFlags so
    * triggers can fire again.
    */
   short stepCount = 0;

   /**
    * Per enemy type, the levelImages index of its idle image; index + 2 is its attack image.
    */
   short[] enemyImage = {19, 19, 13, 13, 13, 13, 13, 13, 13, 13, 14};
   /**
    * Per enemy type, its level; -1 means one above the player's current level.
    */
   short[] enemyLevel = {1, 2, 1, 2, 3, 4, 6, 7, 8, 39, -1};

   // battle screen layout
   int battleLeft = 32;
   int battleOffsetX = 30;
   /**
    * Party members are drawn at x battleLeft + screenWidth - statsOffset + colStepX * slot and
    * enemies at battleLeft + battleOffsetX - colStepX * slot; both columns step down by rowStepY.
    */
   int statsOffset = 90 + battleLeft;
   int battleTop = 42;
   int rowTop = 45;
   int colStepX = 6;
   int rowStepY = 15;
   /**
    * Read once when the canvas is built.
    */
   int screenWidth = getWidth();
   /**
    * Height of the black battle band between its top and bottom border strips.
    */
   int battleHeight = getHeight() - 2 * battleTop - 18;

   // status screen layout
   int panelX = 110;
   int panelBottom = 190;
   int menuInsetX = 8;
   int equipTop = 30;

   /**
    * Center of the battle command ring; with battleLeft 32 it is x 142.
    */
   short menuCenterX = (short) (110 + battleLeft);
   short menuCenterY = 70;
   short ringInset = 6;
   short ringRadius = 18;
   short infoX = 20;
   short infoY = 20;
   int infoW = 60;
   int infoH = 80;
   int infoTextX = 10;
   int infoTextTop = 15;
   short lineStep = 35;
   short barW = 37;
   short barH = 10;
   short lineHeight = 25;

   /**
    * Set by pointerPressed and cleared on release or after a battle touch; pointerReleased ignores
    * releases when it is clear.
    */
   boolean pointerDown;
   int pointerX;
   int pointerY;
   
   /**
    * Passing false to GameCanvas keeps key events coming to keyPressed and keyReleased; the canvas
    * then publishes itself as instance.
    */
   AdventureCanvas() {
      super(false);
      instance = this;
   }
   
   /**
    * Draws white copies shifted one pixel in the four directions, then the text in black on top,
    * so it stays readable on any background; the color is left black.
    */
   public static final void drawOutlinedString(Graphics g, 
         String string, int x, int y) 
   {
      g.setColor(0xffffff);
      g.drawString(string, x - 1, y, Graphics.TOP|Graphics.LEFT);
      g.drawString(string, x + 1, y, Graphics.TOP|Graphics.LEFT);
      g.drawString(string, x, y - 1, Graphics.TOP|Graphics.LEFT);
      g.drawString(string, x, y + 1, Graphics.TOP|Graphics.LEFT);
      g.setColor(0x000000);
      g.drawString(string, x, y, Graphics.TOP|Graphics.LEFT);
   }
   
   /**
    * Returns true only when no window is live and handleMove set bit 2, that is after a walk step
    * that fired no trigger or for a key that is not a direction; keyPressed then handles the rest.
    */
   public final boolean handleKeyAction(int keycode) {
      if (!keyBusy) return false;
      keyBusy = false;
      
      // With a live window the key goes only to that window and the player does not move.
      if (hasActiveWindow()) {
         if (dispatchKey(keycode)) {
            needsRedraw = true;
            repaint();
         }
         return false;
      }else {
         final byte ret = handleMove(keycode);
         
         repaint();
         
         // A step may fire a trigger that opens a window; stopping the repeat keeps a held key
         // from walking on behind it.
         if (hasActiveWindow()  && null != repeatTimer) {
            repeatTimer.cancel();
            repeatTimer = null;
         }
         
         if (0 != (ret & 2)) {
            return true;
         }
         return false;
      }
   }
   
   /**
    * Stops key repeat and, on the map, ends walking; it always returns true.
    */
   protected final boolean releaseKey(int keycode) {
      if (null != repeatTimer) {
         repeatTimer.cancel();
         repeatTimer = null;
      }
      
      if (!hasActiveWindow()) {
         stopMoving();
      }
      
      return true;
   }
   
   /**
    * Replaces any running repeat timer with one that runs a RepaintTask every repeatDelay ms,
    * starting after one delay; the key code itself is not used here.
    */
   final void startRepeat(int keycode) {
      try {
         RepaintTask task = new RepaintTask(this, true);
         if (null != repeatTimer) {
            repeatTimer.cancel();
            repeatTimer = null;
         }
         repeatTimer = new Timer();
         repeatTimer.schedule(task, repeatDelay, repeatDelay);
      } catch (Exception e1) {
         e1.printStackTrace();
      }
   }
   
   /**
    * Only keys that pass handleKeyAction reach the branches below: 1 and 3 change moveStep, -9
    * opens the status screen, -5 and -22 open the main menu, and other keys, such as direction
    * steps, start key repeat.
    */
   public final void keyPressed(int keycode) 
   {
       lastKey = keycode;
       if (!handleKeyAction(keycode)) {
           if (null != repeatTimer) {
               repeatTimer.cancel();
               repeatTimer = null;
           }
           return;
       } 
       if (keycode == KEY_NUM1) {
           moveStep--;
           if (moveStep < 1) {
               moveStep = 1;
           }
           return;
       } else if (keycode == KEY_NUM3) {
           moveStep++;
           if (moveStep > 16) {
               moveStep = 16;
           }
           return;
       } else if (keycode == -9) {
           // open the status screen
           final byte[] window = new byte[40];
           initWindow(window, (byte) -5, (byte) 0, (byte) 11);
           // [7] = 5 is the row count the status cursor wraps over, and [22] is the selected row.
           window[7] = 0x05;
           window[22] = 0;
           pushWindow(window);
           // openWindow returns false for a status screen, so it stays on the stack until closed.
           if (openWindow(window)) {
               removeWindow(window);
           }
           return;
       }

       if (keycode != -5 && keycode != -22) {
           startRepeat(keycode);
           return;
       }
       // Select keys leave the map for the main menu, which is given this canvas as returnScreen.
       MainMenuCanvas menu = new MainMenuCanvas();
       menu.returnScreen = this;
       menu.updateStartLabel();
       Display.getDisplay(DallaRa.instance).setCurrent(menu);
   }

   /**
    * Forces a full map redraw after every key release.
    */
   public final void keyReleased(int keycode) {
      releaseKey(keycode);
      
      needsRedraw = true;
      repaint();
   }

   /**
    * On becoming visible the map is redrawn and the main menu and its cursor image are dropped
    * from DallaRa so they can be collected.
    */
   protected final void showNotify() {
      System.gc();
      
      needsRedraw = true;
      repaint();
      if (null != DallaRa.instance.menu) {
         if (null != DallaRa.instance.menu.cursorImage) {
            DallaRa.instance.menu.cursorImage = null;
         }
         DallaRa.instance.menu = null;
      }
   }
   
   /**
    * Drawing order matters: the map, then map objects sorted above the player's feet, the player,
    * the objects below, and the windows last. keyBusy is set only after all of these so input waits
    * for a full frame.
    */
   public final void paint(Graphics g) {
      try {
         // Resets any clip left by earlier drawing so the whole canvas can be painted.
         g.setClip(0, 0, getWidth(), getHeight());
         paintMapIfDirty(g);
         // The sort line is the bottom of the player's foot box, playerY + 34 + 12.
         paintEvents(g, playerY + footY + footH, false);
         paintWorld(g);
         paintEvents(g, playerY + footY + footH, true);
         drawWindows(g);
         keyBusy = true;
      } catch (Exception e1) {
         e1.printStackTrace();
      }
      
      // The pad is drawn only on the map or over a list, and shows the last key as pressed while
      // the pointer is held.
      if (isPadShown()) {
         int pressed = 0;
         if (pointerDown) {
            pressed = lastKey;
         }
         DallaRa.drawDpad(this, g, pressed);
      }
      
      // Soft key labels are shown only while no window is live.
      if (!hasActiveWindow()) {
         DallaRa.drawLeftButton(g, "\u72b6\u6001");
         DallaRa.drawRightButton(g, "\u83dc\u5355");
      }
   }

   /**
    * Draws only the tiles that meet the canvas; offsetX and offsetY are the camera relative to the
    * map's left and top edge. With offsetX 40 and a 240 wide canvas, columns 2 to 17 are drawn and
    * column 2 lands at x = 32 - 40 = -8. The layer array is indexed from the map's own corner, so
    * the camera must stay inside the bounds.
    */
   protected final void drawMapTiles(final Graphics G, final int layer, int tileW,
         int tileH, int offsetX, int offsetY, int canvasW, int canvasH) {

      final int bx = offsetX / tileW;
      final int ex = (offsetX + canvasW - 1) / tileW;
      final int by = offsetY / tileH;
      final int ey = (offsetY + canvasH - 1) / tileH;

      final short xTiles = tileCols[layer];
      final short xOff = layerX[layer];
      final short yOff = layerY[layer];

      for (int yIdx = by; yIdx <= ey; yIdx++) {

         for (int xIdx = bx; xIdx <= ex; xIdx++) {
            byte tile = tileLayers[layer][yIdx * xTiles + xIdx];

            // 127 marks an empty cell
            if (127 == (tile & 0x7f)) {
               continue;
            }

            // xOff - mapLeft equals offsetX for the callers that pass the layer camera, so this is
            // the tile's map position minus the camera.
            int x = tileW * xIdx - (xOff - mapLeft[mapId]);
            int y = tileH * yIdx - (yOff - mapTop[mapId]);

            Image image = tileImages[tile & 0x7f];
            if (null == image) {
               continue;
            }

            // the high bit mirrors the tile
            int transform = (tile & 0x80) >> 7;

            if (0 != transform) {
               G.drawRegion(image, 0, 0,
                     image.getWidth(), image.getHeight(),
                     Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP
                           | Graphics.LEFT);
            } else {
               G.drawImage(image, x, y, Graphics.TOP
                     | Graphics.LEFT);
            }

         }
      }
   }

   /**
    * Resolves an image by object type: 127 a cut tile, -5 the player sheet, -6 a level image
    * loaded on first use, -4 an icon; any other type gives null.
    */
   public final Image getTileImage(int type, int iconIndex) {

      if (type == 127) {
         return tileImages[iconIndex & 0x7f];
      }
      if (type == -5) {
         return heroImage;
      }
      if (type == -6) {
         if (null == DallaRa.levelImages[iconIndex]) {
            DallaRa.loadImagesForLevel(iconIndex);
         }
         return DallaRa.levelImages[iconIndex];
      }
      if (type == -4) {
         return iconImages[iconIndex];
      }
      return null;
   }

   /**
    * For the player sheet the strip is shifted left by frame % 8 widths so the wanted frame sits
    * under a spriteW clip; frame 5 gives -160. Other types are drawn unshifted.
    */
   public final int getFrameOffsetX(int type, int iconIndex) {
      if (type == -5) {
         return -(iconIndex % 8) * spriteW;
      }
      
      return 0;
   }

   /**
    * No image type uses a vertical frame offset.
    */
   public final int getFrameOffsetY(int type, int iconIndex) {
      return 0;
   }

   /**
    * Loads map 0 as if entering from outside (from 255), which sets its entry point and camera and
    * opens event -56, then places the player there.
    */
   public final void loadStartMap() {
      setMap(255, 0, true);
      playerX = mapEntryX[mapId];
      playerY = mapEntryY[mapId];
   }

   /**
    * Reads /i.pak: a count byte, then per record a map byte, four box bytes, a window count n and
    * n window ids. A record is stored as [0] map, [1] fired flags, [2..5] x1 y1 x2 y2 in tiles,
    * [6] n and [7..] ids. Read errors are swallowed, keeping the records read so far.
    */
   protected final void loadTriggerPack() {
      try {
         InputStream is = getClass().getResourceAsStream("/i.pak");

         byte[] head = new byte[1];
         is.read(head);

         byte count = head[0];
         triggerCount = 0;

         for (int n = 0; n < count; n++) {
            byte head0 = (byte) is.read();
            byte head1 = (byte) is.read();
            byte head2 = (byte) is.read();
            byte head3 = (byte) is.read();
            byte head4 = (byte) is.read();
            byte head6 = (byte) is.read();

            byte[] data = new byte[head6 + 7];
            data[0] = head0;
            // Flag 0x01 of [1] marks the trigger as fired; it starts clear.
            data[1] = 0;
            data[2] = head1;
            data[3] = head2;
            data[4] = head3;
            data[5] = head4;
            data[6] = head6;

            for (short i = 0; i < data[6]; i++) {
               data[6 + i + 1] = (byte) is.read();
            }

            if (data[0] == mapId || data[0] == 255) {
               triggerPack[triggerCount++] = data;
            }
         }

         is.close();
      } catch (Exception e) {
      }
      
      System.gc();
   }

   /**
    * Reads /e.pak into 27-byte event windows: a count byte, then per event id, code, type and
    * flags, then mark, row and column when flag 2 is set, then a body by type. Battle (3): party
    * count and image ids, enemy count and types, gold, then item pairs. Message (2): text count
    * and ids from [13], first index [7] and portrait [11], [12]. Map change (4): target map [7]
    * and wipe [8]. Gift (5): (item, amount) pairs.
    */
   protected final void loadEventPack() {
      try {
         InputStream is = getClass().getResourceAsStream("/e.pak");

         byte[] head = new byte[1];
         is.read(head);
         byte count = head[0];
         eventCount = 0;

         for (int n = 0; n < count; n++) {

            byte[] data = new byte[27];

            data[0] = (byte) is.read();
            data[1] = (byte) is.read();
            data[2] = (byte) is.read();
            data[5] = (byte) is.read();

            if ((data[5] & 2) != 0) {
               data[6] = (byte) is.read();
               data[24] = (byte) is.read();
               data[25] = (byte) is.read();
            }

            // Linked window, destroyed along with this one when it finishes; two ids get fixed
            // links.
            data[3] = -1;

            if (data[0] == -128) {
               data[3] = 94;
            }

            if (data[0] == 95) {
               data[3] = -54;
            }
            // Loaded events have no parent window.
            data[4] = -1;
            
            if (data[2] == 3) {
               data[7] = (byte) is.read();
               for (short i = 0; i < data[7]; i++) {
                  data[7 + i + 1] = (byte) is.read();
               }

               data[11] = (byte) is.read();
               for (short i = 0; i < data[11]; i++) {
                  data[11 + i + 1] = (byte) is.read();
               }

               data[15] = (byte) is.read();
               data[16] = (byte) is.read();

               for (short i = 0; i < data[16]; i++) {
                  data[16 + i * 2 + 1] = (byte) is.read();
                  data[16 + i * 2 + 2] = (byte) is.read();
               }
            }

            if (data[2] == 2) {
               data[13] = (byte) is.read();
               for (short i = 0; i < data[13]; i++) {
                  data[13 + i + 1] = (byte) is.read();
               }

               data[7] = (byte) is.read();
               data[11] = (byte) is.read();
               data[12] = (byte) is.read();
            }

            if (data[2] == 4) {
               data[7] = (byte) is.read();
               data[8] = (byte) is.read();
            }
            if (data[2] == 5) {
               data[7] = (byte) is.read();
               for (short i = 0; i < data[7]; i++) {
                  data[7 + i * 2 + 1] = (byte) is.read();
                  data[7 + i * 2 + 2] = (byte) is.read();
               }
            }

            eventPack[eventCount++] = data;
         }

         is.close();
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Wraps a message's text index [8] back to its first index [7] once it has passed the last of
    * its [13] texts; windows with no texts are left alone.
    */
   public final void resetTextIndex(byte[] win) {
      if (win[13] <= 0) {
         return;
      }

      if (win[8] >= win[13]) {
         win[8] = win[7];
      }
   }

   /**
    * Returns the next cn characters of the current text from position [9] and moves [9] past them,
    * or null once the text is used up. With a 30 character text, [9] at 24 and cn 12, cn drops to
    * 6 and characters 24 to 29 come back with [9] set to 30.
    */
   protected final String readTextChunk(byte[] win, int cn) {

      if (texts[win[14 + win[8]]].length() == win[9]) {
         return null;
      }
      if (cn > texts[win[14 + win[8]]].length() - win[9]) {
         cn = texts[win[14 + win[8]]].length() - win[9];
      }

      win[9] += cn;

      return texts[win[14 + win[8]]].substring(win[9] - cn, win[9]);
   }

   /**
    * True when [9] has reached the end of the current text, meaning the page just drawn was its
    * last.
    */
   protected final boolean isTextDone(byte[] window) {
      return texts[window[14 + window[8]]].length() == window[9];
   }

   /**
    * Gives the key to the topmost slot that is neither null nor destroyed, then clears every slot
    * whose window set the closing flag. Returns the window handler's result, which tells
    * handleKeyAction whether to redraw.
    */
   public final boolean dispatchKey(int key) {

      if (windowCount <= 0) {
         return false;
      }

      byte[] window;

      // skip destroyed windows
      short n = windowCount;
      // Stops at the first usable slot from the top, or at the bottom slot.
      do {
         window = windowStack[n - 1];
         n--;
      } while ((null == window || (window[5] & 8) != 0) && n > 0);

      if (null != window && window[0] != -1) {
         boolean result = handleWindowKey(window, key);

         // Windows that finished on this key are dropped here; pushWindow reuses their slots.
         for (int id = 0; id < windowCount; id++) {
            if (windowStack[id] != null && (windowStack[id][5] & 1) != 0) {
               windowStack[id] = null;
            }
         }
         return result;
      }

      return false;
   }

   /**
    * Rereads all events from the pack, which clears every destroyed flag.
    */
   public final void reloadEvents() {
      loadEventPack();
   }

   /**
    * True when any slot, not only the top one, holds a window that is not destroyed.
    */
   public final boolean hasActiveWindow() {
      if  (windowCount <= 0) {
         return false;
      }
      
      for (int n = 0; n < windowCount; n++) {
         if (null != windowStack[n] && (windowStack[n][5] & 8) == 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Tests the single edge point of the box that faces the move. For up, it is the top middle; for
    * right, x + width at the middle height. That point is turned into tile units before the trigger
    * records are checked.
    */
   public final boolean checkEncounter(short direction, short x,
         short y, short width, short height) {

      short mapX = 0;
      short mapY = 0;

      // Directions follow facing: 0 up, 1 down, 2 left, 3 right.
      if (direction == 0) {
         mapX = (short) (x + width / 2);
         mapY = y;
      } else if (direction == 1) {
         mapX = (short) (x + width / 2);
         mapY = (short) (y + height);
      } else if (direction == 2) {
         mapX = x;
         mapY = (short) (y + height / 2);
      } else if (direction == 3) {
         mapX = (short) (x + width);
         mapY = (short) (y + height / 2);
      }

      // Points are divided by the 16 pixel tile size, so (100, 200) tests tile (6, 12); the first
      // trigger that fires ends the search.
      for (short n = 0; n < triggerCount; n++) {
         if (triggerPack[n][0] == mapId
               && tryTrigger(triggerPack[n],
                     (short) (mapX / tileW),
                     (short) (mapY / tileH)))
            return true;
      }

      return false;
   }

   /**
    * Looks an id up first among windows on the stack, then among loaded events; -1 means no
    * window. An event that was pushed is the same array as in eventPack, so flags set through
    * either path are shared.
    */
   public final byte[] findWindow(final byte id) {

      if (id == -1) {
         return null;
      }

      for (int n = 0; n < windowCount; n++) {
         if (null != windowStack[n] && windowStack[n][0] == id) {
            return windowStack[n];
         }
      }
      for (int n = 0; n < eventCount; n++) {
         if (null != eventPack[n] && eventPack[n][0] == id) {
            return eventPack[n];
         }
      }
      return null;
   }
   
   /**
    * Draws the topmost live window, opening it first if it was pushed without being opened; map
    * change windows and windows pushed in a batch start this way. Closed windows are then swept,
    * and if the drawn window ended in this frame the next one down is drawn at once, except after
    * a battle.
    */
   public final void drawWindows(Graphics g) {
      
      if (windowCount <= 0) {
         return;
      }
      
      byte[] window;
      short n = windowCount;
      
      do {
         window = windowStack[n - 1];
         n--;
      } while ((null == window || (window[5] & 8) != 0) && n > 0);
      
      if (null == window || (window[5] & 8) != 0) {
         return;
      }
      
      // 0x10 marks a window that has already been opened.
      if ((window[5] & 0x10) == 0) {
         openWindow(window);
      }
      
      final boolean repaint = drawWindow(g, window);
      final byte type = window[2];
      
      for (int i = 0; i < windowCount; i++) {
         final byte[] win = windowStack[i];
         if (win != null && (win[5] & 1) != 0) {
            windowStack[i] = null;
         }
      } 
      if (repaint && type != 3) {
         drawWindows(g);
      }
   }

   /**
    * Puts the mark of every event not yet destroyed on the map; updateEventTile skips events
    * without flag 2 or for another map. setMap calls this after loadMap has reset the map objects.
    */
   public final void activateEvents() {
      for (int n = 0; n < eventCount; n++) {
         byte[] window = eventPack[n];
         if ((window[5] & 8) == 0) {
            updateEventTile(window, true);
         }
      }
   }

   /**
    * Routes a key by window type: 2 message, 11 status, 8 list, 3 battle. Returns false for other
    * types and for keys a window ignores, which skips the redraw, and swallows every key while an
    * animation runs.
    */
   public final boolean handleWindowKey(byte[] window, int keyCode) {

      if (animRunning) {
         return true;
      }

      int action = getGameAction(keyCode);

      // Each key on a message either closes it, when the last page is shown, or moves to the next
      // page through updateWindow.
      if (window[2] == 2) {

         if (isTextDone(window)) {
            resetTextIndex(window);
            window[5] |= 1;
         }
         updateWindow(window);

      } else if (window[2] == 11) {
         // Key 5, -5 and -22 all act as select.
         if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -22) {
            byte[] win = new byte[27];
            initWindow(win, (byte) -5, (byte) 0, (byte) 8);

            // Row r of the status screen lists the six item ids from ((r + 1) % 5) * 6: weapon row
            // 0 gives 6 to 11, armour row 1 gives 12 to 17, and row 4, the item view, gives 0 to
            // 5.
            byte begin = (byte) ((window[22] + 1) % 5 * 6);
            byte last = (byte) (begin + 6);
            byte p = 0;
            for (byte i = begin; i < last; i++) {
               if (itemCounts[i] > 0) {
                  // Only owned items are listed; each one's text goes into texts[p], and its row
                  // stores p as its text index and the item id as its value.
                  texts[p] = new StringBuffer().append(texts[itemTextIndex[i]]).append("\uff1a")
                        .append(itemCounts[i]).append(" \u4e2a").toString();

                  win[7 + p * 2 + 1] = p;
                  win[7 + p * 2 + 2] = i;
                  p++;
               }
            }
            win[7] = p;
            // The status window is the list's parent, so the choice comes back through
            // handleSelect.
            win[4] = window[0];
            pushWindow(win);

            if (openWindow(win)) {
               removeWindow(win);
            }
         } else if (keyCode == -9) {
            window[22] = -1;
            window[5] |= 1;
         } else if (UP == action) {
            // Rows wrap over [7], which is 5 for the status screen.
            window[22]--;
            if (window[22] < 0) {
               window[22] = (byte) (window[7] - 1);
            }
         } else {
            if (DOWN != action) {
               return false;
            }
            window[22]++;
            if (window[22] > window[7] - 1) {
               window[22] = 0;
            }
         }

         updateWindow(window);

      } else if (window[2] == 8) {

         // Any key but select moves or cancels; select marks the list done and updateWindow passes
         // the choice on.
         if (keyCode != KEY_NUM5 && keyCode != -5 && keyCode != -22) {
            if (keyCode == -9) {
               // 255 tells updateWindow the list was cancelled.
               selectedItem = 255;
               window[5] |= 1;
            } else if (UP == action) {
               selectedItem--;
               // Moving above the first visible row scrolls up; moving above row 0 wraps to the
               // last row and scrolls so it is the bottom visible row. With 12 rows and 10
               // visible, wrapping gives row 11 and scrollTop 2.
               if (selectedItem < scrollTop) {
                  if (selectedItem < 0) {
                     selectedItem = (short) (window[7] - 1);
                     if (window[7] >= visibleRows) {
                        scrollTop = (short) (selectedItem + 1 - visibleRows);
                     } else {
                        scrollTop = 0;
                     }
                  } else {
                     scrollTop = selectedItem;
                  }
               }
            } else {
               if (DOWN != action) {
                  return false;
               }
               selectedItem++;
               // Past the last row the cursor wraps to the top; past the last visible row the view
               // scrolls so the cursor is the bottom row.
               if (selectedItem > window[7] - 1) {
                  selectedItem = 0;
                  scrollTop = 0;
               } else if (selectedItem >= scrollTop + visibleRows) {
                  if (window[7] >= visibleRows) {
                     scrollTop = (short) (selectedItem + 1 - visibleRows);
                  } else {
                     scrollTop = 0;
                  }
               }
            }
         } else {
            window[5] |= 1;
         }
         needsRedraw = true;
         updateWindow(window);

      } else {
         if (window[2] != 3) {
            return false;
         }
         if (keyCode == -9) {

            // Back returns to the command ring from target choice, the item list and the skill
            // list.
            if (window[22] == 3 ||
                  window[22] == 12 ||
                  window[22] == 7) {
               window[22] = 1;
            }

         } else {
            if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -22) {

               // Select on the ring acts on menuCursor: 1 opens the skill list, 0 goes to target
               // choice with a plain attack, 2 escapes, 3 opens the item list.
               if (window[22] == 1) {
                  if (menuCursor == 1) {
                     // skill selection
                     window[22] = 7;
                     // Room for skillCount rows of two bytes after [7]; skills that cost more than
                     // the current mp are left out, and [7] then holds the number of rows kept.
                     byte[] win = new byte[6 + 2 * skillCount + 10];
                     initWindow(win, (byte) -5, (byte) 0, (byte) 8);
                     win[7] = (byte) skillCount;

                     byte p = 0;
                     for (short s = 0; s < skillCount; s++) {
                        if (getMpCost(s) <= mp) {
                           win[7 + p * 2 + 1] = (byte) skillTextIds[s];
                           win[7 + p * 2 + 2] = (byte) s;
                           p++;
                        }
                     } 
                     win[7] = p;
                     win[4] = window[0];
                     pushWindow(win);

                     if (openWindow(win))
                        removeWindow(win);
                     return true;
                  }

                  if (menuCursor == 0) {
                     window[22] = 3;
                     // The low 4 bits of targetCursor are the target enemy; a value over 15 means
                     // every enemy, and clearing the high bits returns to one target.
                     targetCursor &= 0x0f;
                     actionType = 99;
                  } else {
                     if (menuCursor == 2) {
                        // Escape closes the battle with outcome 2.
                        window[5] |= 1;
                        selectedItem = 2;
                        return updateWindow(window);
                     }
                     if (menuCursor == 3) {
                        // item selection
                        window[22] = 12;

                        byte[] win = new byte[27];
                        initWindow(win, (byte) -5, (byte) 0, (byte) 8);
                        byte p = 0;
                        // Only items 0 to 5, the consumables, can be chosen in battle.
                        for (byte i = 0; i < 6; i++) {
                           if (itemCounts[i] > 0) {
                              texts[p] = new StringBuffer().append(texts[itemTextIndex[i]]).append("\uff1a")
                                    .append(itemCounts[i]).append(" \u4e2a").toString();

                              win[7 + p * 2 + 1] = p;
                              win[7 + p * 2 + 2] = i;
                              p++;
                           }
                        }
                        win[7] = p;
                        win[4] = window[0];
                        pushWindow(win);

                        if (openWindow(win))
                           removeWindow(win);
                        return true;
                     }
                     window[5] |= 1;
                  }
               } else if (window[22] == 3) {
                  // A plain attack (99) costs nothing; a single-target skill pays here, once its
                  // target is confirmed.
                  if (actionType != 99) {
                     mp -= getMpCost(actionType);
                  }
                  window[22] = 6;
                  // State 6 plays the attack, and keys stay blocked until the ring is shown again
                  // and stops the timer.
                  startAnimTimer(animDelay);
               }
               return true;
            }
            // Up and right turn the ring one way, down and left the other, wrapping over
            // commandCount.
            if (window[22] == 1) {
               if (UP != action && RIGHT != action) {
                  if (DOWN == action || LEFT == action) {
                     menuCursor++;
                     if (menuCursor >= commandCount) {
                        menuCursor = 0;
                     }
                  }
               } else {
                  menuCursor--;
                  if (menuCursor < 0) {
                     menuCursor = (short) (commandCount - 1);
                  }
               }
            } else if (window[22] == 3) {
               // Skips slots of dead enemies, which hold -1, wrapping at the enemy count in [11].
               if (UP == action) {
                  do {
                     targetCursor--;
                     if (targetCursor < 0)
                        targetCursor = (short) (window[11] - 1);
                  } while (window[12 + targetCursor] == -1);
               } else if (DOWN == action) {
                  do {
                     targetCursor++;
                     if (targetCursor >= window[11])
                        targetCursor = 0;
                  } while (window[12 + targetCursor] == -1);
               }
            } else {
               // State 4 moves itemCursor over the bytes from [8], skipping -1 entries.
               if (window[22] != 4) {
                  return false;
               }
               if (UP == action) {
                  do {
                     itemCursor--;
                     if (itemCursor < 0)
                        itemCursor = (short) (window[7] - 1);
                  } while (window[8 + itemCursor] == -1);
               } else if (DOWN == action) {
                  do {
                     itemCursor++;
                     if (itemCursor >= window[7])
                        itemCursor = 0;
                  } while (window[8 + itemCursor] == -1);
               }
            }
         }
         updateWindow(window);
      }

      return true;
   }

   /**
    * Fires a trigger record when the tile point lies in its inclusive box and it has not fired
    * since the last clear. Every linked window that is not destroyed is pushed and opened. Map
    * change windows (type 4) are left to open on the next draw so their animation runs.
    */
   public final boolean tryTrigger(byte[] trigger, short x, short y) {
      boolean result = false;

      // The box is inclusive: with a box from (10, 5) to (12, 7), tile (12, 7) fires and (13, 7)
      // does not.
      if (trigger[2] <= x && trigger[3] <= y
            && trigger[4] >= x && trigger[5] >= y
            && (trigger[1] & 1) == 0) {
         // Remembered so a victory can mark this trigger fired.
         activeTrigger = trigger;

         // result becomes true only if at least one live window was pushed.
         for (short n = 0; n < trigger[6]; n++) {
            byte[] window = findWindow(trigger[6 + n + 1]);
            if (null != window && (window[5] & 8) == 0) {
               result = true;
               pushWindow(window);

               if (window[2] != 4 && openWindow(window)) {
                  removeWindow(window);
               }
            }
         }
         return result;
      }
      return false;
   }

   /**
    * Resets animStep to 0 and blocks window keys through animRunning until stopAnimTimer; the task
    * runs every delay ms after an initial delay.
    */
   protected final void startAnimTimer(int delay) {
      RepaintTask task = new RepaintTask(this, false);
      animStep = 0;
      animTimer = new Timer();
      animTimer.schedule(task, delay, delay);
      animRunning = true;
   }

   /**
    * animRunning is cleared only when a timer exists.
    */
   protected final void stopAnimTimer() {
      if (null != animTimer) {
         animTimer.cancel();
         animTimer = null;
         animRunning = false;
      }
   }

   /**
    * Marks the window opened and starts it by type. Returns true when it finished at once, for
    * types 12, 7, 5 and any other type besides 2, 3, 4, 8 and 11, and callers then remove it from
    * the stack; types 2, 3 and 8 return what updateWindow returns, and type 4 returns false.
    */
   protected final boolean openWindow(byte[] window) {

      window[5] |= 0x10;

      if (window[2] == 2) {
         window[5] &= ~1;
         // Text index, page and character position restart; updateWindow then moves to page 1,
         // which drawWindow shows.
         window[8] = 0;
         window[10] = 0;
         window[9] = 0;
         return updateWindow(window);
      }
      if (window[2] == 4) {
         window[5] &= ~1;
         startAnimTimer(animDelay);
         return false;
      }
      if (window[2] == 3) {
         stepCount = 0;
         selectedItem = 0;

         savedWindow = new byte[27];
         // Copied before the gold adjustment below, so the later restore also undoes it.
         for (int i = 7; i < 27; i++) {
            savedWindow[i] = window[i];
         }
         window[5] &= ~1;
         window[22] = 0;
         // Slots already at -1 keep 0 hp.
         enemyHp = new short[window[11]];
         for (int i = 0; i < window[11]; i++) {
            if (window[11 + i + 1] != -1) {
               // Enemy hp is 20 * level squared; a level 3 enemy gets 180.
               enemyHp[i] = getEnemyHp(window[11 + i + 1]);
            }
         }
         // Adds 0, 1 or 2 to a nonzero gold reward.
         if (window[15] != 0) {
            window[15] = (byte) (window[15] + System.currentTimeMillis() % 3L);
         }
         expGain = 0;
         // updateWindow moves state 0 to 1, the command ring.
         return updateWindow(window);
      }

      if (window[2] != 8 && window[2] != 11) {
         if (window[2] == 12) {
            // Type 12 fully restores hp and mp and finishes at once.
            hp = maxHp;
            mp = maxMp;
            window[5] |= 1;
            return true;
         }
         if (window[2] == 7) {
            // Type 7 adds two levels, sets skillCount to 2 and adds one of item 8, then finishes
            // at once.
            level += 2;
            skillCount = 2;
            itemCounts[8]++;
            window[5] |= 1;
            return true;
         }
         if (window[2] == 5) {
            window[5] |= 1;

            // Builds the gift message in texts[8], one part per pair joined by a separator; item
            // id 99 means gold. For an item, the part of its text after "/n" is used as its name.
            texts[8] = "\u5f97\u5230";
            for (int i = 0; i < window[7]; i++) {
               if (i > 0) {
                  StringBuffer sb = new StringBuffer();
                  texts[8] = sb.append(texts[8]).append("\u548c").toString();
               }
               if (window[7 + i * 2 + 1] == 99) {
                  gold += window[7 + i * 2 + 2];
                  StringBuffer sb = new StringBuffer();
                  texts[8] = sb.append(texts[8]).append(window[7 + i * 2 + 2]).append("\u4e24\u94f6\u5b50").toString();
               } else {
                  itemCounts[window[7 + i * 2 + 1]] += window[7 + i * 2 + 2];

                  int index = texts[itemTextIndex[window[7 + i * 2 + 1]]].indexOf("/n");
                  String name;
                  if (index == -1) {
                     name = texts[itemTextIndex[window[7 + i * 2 + 1]]];
                  } else {
                     name = texts[itemTextIndex[window[7 + i * 2 + 1]]].substring(index + 2);
                  }
                  StringBuffer sb = new StringBuffer();
                  texts[8] = sb.append(texts[8]).append(window[7 + i * 2 + 2])
                        .append(" \u4e2a").append(name).toString();
               }
            }

            // Shows texts[8] in a new message window with the player sheet (type -5) at frame 2 as
            // portrait and one text, index 8.
            byte[] win = new byte[27];
            initWindow(win, (byte) -5, (byte) 0, (byte) 2);
            win[7] = 0;
            win[11] = -5;
            win[12] = 2;
            win[13] = 1;
            win[14] = 8;
            pushWindow(win);

            if (openWindow(win))
               removeWindow(win);

            // The gift's map mark is removed, and with flag 0x20 the event is destroyed so it is
            // not given again.
            if ((window[5] & 2) != 0) {
               updateEventTile(window, false);
            }
            if ((window[5] & 0x20) != 0) {
               window[5] |= 8;
            }
            return true;
         }
         return true;
      }

      // Lists and the status screen start at the top row.
      selectedItem = 0;
      scrollTop = 0;
      window[5] &= ~1;
      return updateWindow(window);
   }

   /**
    * Draws four nested one-pixel rectangles, each inset by one more pixel, in alternating dark and
    * light blue; the clip ends set to the full canvas.
    */
   protected final void drawFrame(Graphics g, int startX, int width, int startY, int height) {

      g.setColor(0x07, 0x0f, 0x20);
      g.drawRect(startX, startY, width, height);

      g.setColor(93, 158, 230);
      g.drawRect(startX + 1, startY + 1, width - 2, height - 2);

      g.setColor(32, 73, 145);
      g.drawRect(startX + 2, startY + 2, width - 4, height - 4);
      
      g.setColor(93, 158, 230);
      g.drawRect(startX + 3, startY + 3, width - 6, height - 6);

      g.setClip(startX + (width - 32) + 10, startY + (height - 32) + 10, 16, 16);
      g.setClip(0, 0, getWidth(), getHeight());
   }

   /**
    * Draws one window after its parent chain and moves its animation one step; battle and
    * transition states change here, so each paint advances them. Returns true when a map change or
    * type 7 window finished in this call. Clip, color and font are restored at the end.
    */
   protected final boolean drawWindow(Graphics g, byte[] window) {

      // draw the parent window underneath first
      if (window[4] != -1) {
         drawWindow(g, findWindow(window[4]));
      }

      final int oldClipX = g.getClipX();
      final int oldClipY = g.getClipY();
      final int oldClipWidth = g.getClipWidth();
      final int oldClipHeight = g.getClipHeight();
      final int oldColor = g.getColor();
      final Font oldFont = g.getFont();

      boolean over = false;

      // Windows that wait for input stop any animation timer.
      if (window[2] == 2 || window[2] == 8 || window[2] == 11) {
         stopAnimTimer();
      }

      // Type 7 has nothing to show and closes on its first draw.
      if (window[2] == 7) {
         window[5] |= 1;
         window[5] &= ~0x10;
         over = true;
      }

      // Map change steps: 0 shows a loading screen, 1 switches the map, 2 to 6 draw the chosen
      // wipe, and 7 or more ends it; the steps only move while the timer runs.
      if (window[2] == 4 && animRunning) {

         if (animStep >= 7) {

            stopAnimTimer();
            window[5] |= 1;
            window[5] &= ~0x10;
            repaint();
            over = true;

            // The linked event is destroyed and its mark removed, so it does not show again.
            if (window[3] != -1) {
               byte[] linked = findWindow(window[3]);
               if (null != linked) {
                  linked[5] |= 8;
                  updateEventTile(linked, false);
               }
            }

         } else if (animStep == 0) {

            animStep++;

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                  Font.SIZE_LARGE));
            drawOutlinedString(g, "\u5730\u56fe\u8f7d\u5165\u4e2d\u2026\u2026", 10, getHeight() / 2 - 20);

         } else if (animStep == 1) {

            animStep++;

            short oldMapId = mapId;
            // mapId must be set before setMap, since loadMap and the trigger load read mapId for
            // the new map.
            mapId = window[7];
            setMap(oldMapId, window[7], true);

            playerX = mapEntryX[window[7]];
            playerY = mapEntryY[window[7]];

         } else {
            animStep++;

            g.setColor(0);

            if (window[8] == 1) {

               // Wipe 1 leaves a black rectangle centered on the screen that shrinks each step; at
               // step 4 on a 240 wide screen it starts at x 68 and is 103 wide.
               g.fillRect(getWidth() * animStep / 2 / 7,
                     getHeight() * animStep / 2 / 7, getWidth() - getWidth()
                     * animStep / 7, getHeight() - getHeight() * animStep
                     / 7);

            } else if (window[8] == 2) {
               // Wipe 2 draws a black frame, each side (7 - animStep) / 14 of the screen, that thins
               // as the steps go on.
               final int wmask = 7 - animStep;
               g.fillRect(0, 0, getWidth(), getHeight() * wmask / 14);
               g.fillRect(0, getHeight() * wmask / 14, getWidth() * wmask / 14,
                     getHeight() - getHeight() * wmask / 7);
               g.fillRect(getWidth() - getWidth() * wmask / 14, getHeight() * wmask / 14,
                     getWidth() * wmask / 14,
                     getHeight() - getHeight() * wmask / 7);
               g.fillRect(0, getHeight() - getHeight() * wmask / 14 - 1,
                     getWidth(), getHeight() * wmask / 14);

            } else if (window[8] == 3) {

               // Wipe 3 blacks out from height * step / 7 downward, uncovering the screen from the
               // top.
               g.fillRect(0, getHeight() * animStep / 7, getWidth(),
                     getHeight() - getHeight() * animStep / 7);

            } else if (window[8] == 4) {

               // Wipe 4 blacks out the top part, shrinking upward.
               g.fillRect(0, 0, getWidth(), getHeight() - getHeight()
                     * animStep / 7);
            }
         }
      }

      // message box
      if (window[2] == 2) {

         g.setColor(0xffffff);
         g.fillRoundRect(4, panelY, panelWidth, panelHeight, 10, 10);

         g.setColor(42, 92, 173);
         g.drawRoundRect(4, panelY, panelWidth, panelHeight, 10, 10);

         // Portrait from type [11] and frame [12], clipped to 32 by 38 at the left of the box.
         final Image image = getTileImage(window[11], window[12]);
         final int offsetX = getFrameOffsetX(window[11], window[12]);
         final int offsetY = getFrameOffsetY(window[11], window[12]);

         g.setClip(4 + portraitInset, panelY + textOffsetY, 32, 38);

         if (null != image) {
            g.drawImage(image, 4 + portraitInset + offsetX, panelY + textOffsetY
                  + offsetY, Graphics.TOP | Graphics.LEFT);
         }
         g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

         // Page text is read again from the start on each draw: pages 1 to [10] are read in turn
         // and only the last one read is drawn. With 2 chunks of 12, page 2 shows characters 24 to
         // 47.
         window[9] = 0;

         String[] lines = new String[textLines];

         // skip to the current page
         for (short m = 0; m < window[10]; m++) {
            for (short n = 0; n < textLines; n++) {
               lines[n] = readTextChunk(window, textChars);
            }
         }

         for (int n = 0; n < textLines; n++) {

            String line = lines[n];
            if (null == line) {
               break;
            }

            g.setColor(colorBlack);
            g.setFont(TextCanvas.textFont);
            g.drawString(line, 4 + textX, panelY + textOffsetY + 3 + n * textLineHeight,
                  Graphics.TOP | Graphics.LEFT);
         }
      }

      // selection list
      if (window[2] == 8) {
         // Translucent list panel with a blue title bar and a framed border.
         g.setColor(overlayColor);
         g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);

         g.setColor(0, 128, 255);
         g.fillRect(boxX, boxY, boxWidth, listTopY);
         drawFrame(g, boxX, boxWidth + 1, boxY, boxHeight + 1);

         // Rows scrollTop to scrollTop + visibleRows - 1 are drawn listRowHeight apart; for the
         // selected row the text before "/n" goes to the title bar, and each row shows the text
         // after it.
         for (int n = scrollTop; n < scrollTop + visibleRows
         && n < window[7]; n++) {

            String text = texts[window[7 + n * 2 + 1]];

            String first, second;

            int index = text.indexOf("/n");

            if (-1 == index) {
               second = text;
               first = "";
            } else {
               first = text.substring(0, index);
               second = text.substring(index + 2);
            }

            if (null == text) {
               break;
            }

            g.setFont(TextCanvas.textFont);

            if (n == selectedItem) {
               g.setColor(0xffffff);
               g.drawString(first, boxX + listTextX, boxY + 3, Graphics.TOP
                     | Graphics.LEFT);
               g.setColor(colorHighlight);

               // arrowImage marks the selected row at the left edge.
               g.drawImage(DallaRa.arrowImage, boxX, boxY + listTopY
                     + (n - scrollTop) * listRowHeight,
                     Graphics.TOP | Graphics.LEFT);
            } else {
               g.setColor(colorText);
            }
            g.drawString(second, boxX + listTextX, boxY + listTopY
                  + (n - scrollTop) * listRowHeight, Graphics.TOP
                  | Graphics.LEFT);
         }

         // Soft key labels at the bottom left and right corners.
         drawOutlinedString(g, "\u8fd4\u56de", 2, getHeight() - 20);
         drawOutlinedString(g, "\u786e\u5b9a", getWidth() - 36, getHeight() - 20);
      }

      // battle screen
      if (window[2] == 3) {

         // Black band with a border strip of levelImages[8] tiled every 22 px along its top and
         // bottom edges.
         g.setColor(0);
         g.fillRect(0, battleTop, screenWidth, battleHeight);

         for (int n = 0; n < 11; n++) {
            g.drawImage(DallaRa.levelImages[8],
                  n * 22, battleTop,
                  Graphics.TOP | Graphics.LEFT);
            g.drawImage(DallaRa.levelImages[8],
                  n * 22, battleTop + battleHeight,
                  Graphics.TOP | Graphics.LEFT);
         }

         // ground
         for (int n = 0; n < 6; n++) {
            // Ground row of 16 px tiles: six of image 9, then five of image 11.
            g.drawImage(DallaRa.levelImages[9],
                  n * 16 + battleLeft, battleTop + battleHeight
                  - 16, Graphics.TOP | Graphics.LEFT);

            if (n != 5) {
               g.drawImage(DallaRa.levelImages[11],
                     (n + 6) * 16 + battleLeft, battleTop + battleHeight
                     - 16, Graphics.TOP | Graphics.LEFT);
            }
         }

         // fence
         for (int n = 0; n < 3; n++) {

            // Three fence rows, each one tile lower and two tiles wider than the row above, with
            // end caps 6 and 7 and middle pieces 10.
            g.drawImage(DallaRa.levelImages[6],
                  (2 - n) * 16 + battleLeft, battleTop + battleHeight - 16
                  * (4 - n), Graphics.TOP | Graphics.LEFT);

            for (int m = 0; m < 5 + 2 * n; m++) {
               g.drawImage(DallaRa.levelImages[10],
                     (3 - n + m) * 16 + battleLeft, battleTop + battleHeight - 16
                     * (4 - n), Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(DallaRa.levelImages[7],
                  (8 + n) * 16 + battleLeft, battleTop + battleHeight - 16
                  * (4 - n), Graphics.TOP | Graphics.LEFT);
         }

         // enemies
         for (int n = 0; n < window[11]; n++) {
            if (window[11 + n + 1] == -1) {
               continue;
            }
            // Enemy images are loaded on first use.
            if (null == DallaRa.levelImages[enemyImage[window[11 + n + 1]]]) {
               DallaRa.loadImagesForLevel(enemyImage[window[11 + n + 1]]);
            }
            // The attacking enemy is drawn by state 5 instead.
            if (window[22] == 5 && n == battleIndex) {
               continue;
            }
            // Targets being hit in state 8 shake one pixel on odd steps. Slot n sits at x 62 - 6n
            // and y 87 + 15n with the default layout.
            if (window[22] == 8
                  && (targetCursor == n || targetCursor > 15)
                  && window[11 + n + 1] != -1) {

               g.drawImage(DallaRa.levelImages[enemyImage[window[11 + n + 1]]],
                     battleLeft + battleOffsetX - colStepX * n
                     + animStep % 2,
                     battleTop + rowTop + rowStepY * n,
                     Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(DallaRa.levelImages[enemyImage[window[11 + n + 1]]],
                     battleLeft + battleOffsetX - colStepX * n, battleTop + rowTop
                     + rowStepY * n,
                     Graphics.TOP | Graphics.LEFT);
            }
         }

         // party with hp and mp bars
         int n;
         // Each party slot shows a yellow hp bar and a blue mp bar 24 px wide scaled by value /
         // max, so 30 of 45 hp fills 16 px; during state 6 the attack animation draws the party
         // instead.
         for (n = 0; n < window[7]; n++) {
            if (window[7 + n + 1] != -1 && window[22] != 6) {
               g.setColor(0xc0, 0xc0, 0xc0);

               g.fillRect(battleLeft + screenWidth - statsOffset
                     + colStepX * n + 15, battleTop + rowTop
                           + rowStepY * n - 6 + 6,
                           24, 2);

               g.fillRect(battleLeft + screenWidth - statsOffset
                     + colStepX * n + 15, battleTop + rowTop
                           + rowStepY * n - 3 + 6,
                           24, 2);

               g.setColor(255, 255, 0);

               g.fillRect(battleLeft + screenWidth - statsOffset
                     + colStepX * n + 15, battleTop + rowTop
                           + rowStepY * n - 6 + 6, hp * 24
                           / maxHp, 2);
               g.setColor(0, 0, 255);

               g.fillRect(battleLeft + screenWidth - statsOffset
                     + colStepX * n + 15, battleTop + rowTop
                           + rowStepY * n - 3 + 6, mp * 24
                           / maxMp, 2);

               g.drawImage(DallaRa.levelImages[window[7 + n + 1]],
                     battleLeft + screenWidth - statsOffset + colStepX * n,
                     battleTop + rowTop + rowStepY * n,
                     Graphics.TOP | Graphics.LEFT);
            }
         }

         if (window[22] == 1) {
            // command ring
            stopAnimTimer();

            // The ring is drawn from menuCursor onward starting at the top position, so the
            // current command always sits at the top under the highlight box, and its label is
            // drawn in the middle.
            g.drawImage(DallaRa.levelImages[4], menuCenterX, menuCenterY,
                  Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xff);
            final int size = 18;

            g.drawRect(menuCenterX - size / 2, menuCenterY
                  - ringRadius - size / 2, size - 1, size - 1);

            g.drawArc(menuCenterX - (ringRadius - 5), menuCenterY
                  - (ringRadius - 5), 2 * (ringRadius - 5),
                  2 * (ringRadius - 5), 0, 360);

            final int[] ix = {0, -100, 0, 100};
            final int[] iy = {-100, 0, 100, 0};
            final String[] label = {"\u653b", "\u6280", "\u9003", "\u7269"};

            int cur = this.menuCursor;
            for (int m = 0; m < commandCount; m++) {
               final int ax = ringRadius * ix[m] / 100 + menuCenterX;
               final int ay = menuCenterY + ringRadius * iy[m] / 100;

               g.drawImage(DallaRa.levelImages[cur], ax, ay, Graphics.HCENTER
                     | Graphics.VCENTER);
               cur++;
               if (cur >= commandCount) {
                  cur = 0;
               }
            }

            g.setFont(TextCanvas.textFont);

            drawOutlinedString(g, label[this.menuCursor], menuCenterX
                  - 8, menuCenterY - 10);

         } else if (window[22] == 3) {
            // target cursor
            while (window[11 + (targetCursor & 0xf) + 1] == -1) {
               targetCursor++;
               if ((targetCursor & 0xf) >= window[11])
                  targetCursor = 0;
            }

            g.drawRegion(DallaRa.arrowImage, 0, 0, DallaRa.arrowImage.getWidth(),
                  DallaRa.arrowImage.getHeight(),
                  Sprite.TRANS_ROT180,
                  battleLeft + battleOffsetX + 40 - colStepX * n - colStepX
                  * (targetCursor & 0xf),
                  battleTop + rowTop + rowStepY * (targetCursor & 0xf) + 12,
                  Graphics.TOP | Graphics.LEFT);

         } else if (window[22] == 6) {
            // attack animation
            if (actionType == ATTACK_SINGLE) {

               // Single-target skill: the party moves up to the target row and a projectile
               // travels 7 px left per step for 7 steps, then state 8 applies damage.
               for (int m = 0; m < window[7]; m++) {
                  if (window[7 + m + 1] != -1) {
                     g.drawImage(DallaRa.levelImages[window[7 + m + 1] + 1],
                           battleLeft + screenWidth - statsOffset
                           + colStepX * m - 15,
                           battleTop + rowTop + rowStepY * (targetCursor & 0xf),
                           Graphics.TOP | Graphics.LEFT);
                  }
               }

               g.drawImage(DallaRa.levelImages[12],
                     battleLeft + screenWidth -
                     statsOffset + colStepX * 2 - 35
                     - animStep * 7,
                     battleTop + rowTop + rowStepY * (targetCursor & 0xf),
                     Graphics.TOP | Graphics.LEFT);

               animStep++;

               if (animStep == 7) {
                  animStep = 0;
                  // jitter is read once per attack and added to every hit of that attack.
                  jitter = (int) (System.currentTimeMillis() % 5L);
                  window[22] = 8;
               }

            } else if (actionType == ATTACK_GROUP) {

               // Group skill: six sprites, each starting at step sf[m] and shown for af[m] steps,
               // travel 40 px left and rowStepY + 20 down over their span; sprite 2 shows on steps
               // 0 to 4. The whole animation takes 9 steps.
               final int xs[] = {16, 16, 32, 16, 16, 32};
               final int ys[] = {0, 16, 16, 0, 16, 16};
               final int af[] = {4, 3, 5, 3, 5, 4};
               final int sf[] = {0, 0, 0, 4, 4, 4};

               for (int m = 0; m < window[7]; m++) {
                  if (window[7 + m + 1] != -1) {
                     g.drawImage(DallaRa.levelImages[window[7 + m + 1] + 1],
                           battleLeft + screenWidth - statsOffset
                           + colStepX * m - 15,
                           battleTop + rowTop + rowStepY * m,
                           Graphics.TOP | Graphics.LEFT);
                  }
               }

               if (animStep == 0)
                  g.drawImage(DallaRa.levelImages[12],
                        battleLeft + screenWidth -
                        statsOffset + colStepX * 2 -
                        35,
                        battleTop + rowTop + rowStepY * 2,
                        Graphics.TOP | Graphics.LEFT);

               for (int m = 0; m < 6; m++) {
                  if (sf[m] <= animStep && sf[m] + af[m] - 1 >= animStep) {
                     g.drawImage(DallaRa.levelImages[5],
                           battleLeft + battleOffsetX + xs[m] + 16
                           - 40 * (animStep - sf[m]) / af[m],
                           battleTop + rowTop + ys[m] - 16 + (rowStepY + 20)
                           * (animStep - sf[m]) / af[m],
                           Graphics.TOP | Graphics.LEFT);
                  }
               }

               animStep++;

               if (animStep == 9) {
                  animStep = 0;
                  jitter = (int) (System.currentTimeMillis() % 7L);
                  window[22] = 8;
               }

            } else if (actionType == 99) {
               // Plain attack: 4 steps, with the weapon image shown from step 2.
               int m;
               for (m = 0; m < window[7]; m++) {
                  if (window[7 + m + 1] != -1) {
                     g.drawImage(DallaRa.levelImages[window[7 + m + 1] + 1],
                           battleLeft + screenWidth -
                           statsOffset + colStepX * m -
                           25,
                           battleTop + rowTop + rowStepY * (targetCursor & 0xf),
                           Graphics.TOP | Graphics.LEFT);
                  }
               }

               if (animStep > 1)
                  g.drawImage(DallaRa.levelImages[12],
                        battleLeft + screenWidth -
                        statsOffset + colStepX * m -
                        45,
                        battleTop + rowTop + rowStepY * (targetCursor & 0xf),
                        Graphics.TOP | Graphics.LEFT);

               animStep++;

               if (animStep == 4) {
                  animStep = 0;
                  jitter = (int) (System.currentTimeMillis() % 3L);
                  window[22] = 8;
               }

            } else {
               // Any other actionType stops the timer and leaves the state unchanged.
               stopAnimTimer();
            }

         } else if (window[22] == 11) {
            // healing popup, bit 0x8000 marks hp
            if (animStep < 5) {

               // The popup rises 2 px per step for 5 steps, then the ring returns.
               String pop = "+" + (popupValue & 0x7fff);
               if ((popupValue & 0x8000) != 0)
                  g.setColor(255, 255, 0);
               else
                  g.setColor(0, 0, 255);

               g.drawString(pop, battleLeft + screenWidth -
                     statsOffset + colStepX * 2,
                     battleTop + rowTop + (rowStepY + 6) * 1 - animStep * 2,
                     Graphics.TOP | Graphics.LEFT);

               animStep++;
            } else {
               animStep = 0;
               battleIndex = 0;
               window[22] = 1;
            }
         } else if (window[22] == 9) {
            // damage taken by the player
            if (animStep < 5) {

               // Damage is computed again each frame from the same inputs and jitter, so the popup
               // and the hp loss agree.
               final short damage = (short) (calcDamageTaken(
                     window[11 + battleIndex + 1], actionType) + jitter);

               String pop = "-" + damage;

               g.setColor(255, 255, 255);

               g.drawString(pop, battleLeft + screenWidth -
                     statsOffset + colStepX * 2,
                     battleTop + rowTop + (rowStepY + 6) * 1 - animStep * 2,
                     Graphics.TOP | Graphics.LEFT);
               animStep++;
            } else {
               short damage = (short) (calcDamageTaken(
                     window[11 + battleIndex + 1], actionType) + jitter);
               hp -= damage;
               // At 0 hp the battle moves to the defeat sequence.
               if (hp <= 0) {
                  hp = 0;
                  battleIndex++;
                  animStep = 0;
                  window[22] = 13;
                  return false;
               }

               animStep = 0;
               battleIndex++;
               // State 2 then hands the turn to the next enemy.
               window[22] = 2;
            }
         } else if (window[22] == 8) {
            // damage dealt to the enemies
            if (animStep < 5) {

               // The targets are slot targetCursor, or every living slot when targetCursor is
               // above 15.
               for (int m = 0; m < window[11]; m++) {
                  if ((targetCursor == m || targetCursor > 15) && window[11 + m + 1] != -1) {

                     final short damage = (short) (calcDamage(
                           window[11 + m + 1], actionType) + jitter);

                     String pop = "-" + damage;

                     g.setColor(255, 255, 255);

                     g.drawString(pop, battleLeft + battleOffsetX + 16
                           - colStepX * m - colStepX * (m & 0xf),
                           battleTop + rowTop + (rowStepY + 6) * (m & 0xf)
                           - animStep * 2,
                           Graphics.TOP | Graphics.LEFT);
                  }
               }

               animStep++;
            }

            // The step that reaches 5 also applies the damage in the same frame.
            if (animStep == 5) {

               for (int m = 0; m < window[11]; m++) {
                  if ((targetCursor == m || targetCursor > 15) && window[11 + m + 1] != -1) {

                     final short damage = (short) (calcDamage(
                           window[11 + m + 1], actionType) + jitter);

                     // An enemy that drops to 0 hp or below is marked -1. It adds its exp value
                     // from getEnemyExp to expGain.
                     enemyHp[m] -= damage;

                     if (enemyHp[m] <= 0) {
                        expGain += getEnemyExp(window[11 + m + 1]);
                        enemyHp[m] = 0;
                        window[11 + m + 1] = -1;
                     }
                  }
               }

               animStep = 0;
               int r;
               // Counts dead slots from the first; reaching the enemy count means all are dead and
               // the battle is won.
               for (r = 0; r < window[11] && window[11 + r + 1] == -1; r++)
                  ;

               if (r == window[11]) {
                  selectedItem = 0;
                  window[5] |= 1;
                  return updateWindow(window);
               }

               // Otherwise the enemies take turns from slot 0.
               battleIndex = 0;
               window[22] = 2;
            }

         } else if (window[22] == 2) {
            // next enemy turn
            if (battleIndex < window[11]) {

               // Dead slots are skipped one per frame; after the last slot the player's turn
               // begins.
               if (window[11 + battleIndex + 1] != -1) {
                  animStep = 0;
                  window[22] = 5;
               } else {
                  animStep = 0;
                  battleIndex++;
               }
            } else {
               animStep = 0;
               window[22] = 1;
            }
         } else if (window[22] == 5) {
            // enemy attack animation
            animStep++;

            // For steps 1 to 3 the attacker uses its attack image, 10 px to the right; at step 4
            // state 9 applies its damage.
            for (int m = 0; m < window[11]; m++) {
               if (window[11 + m + 1] != -1) {
                  if (m == battleIndex && animStep < 4) {
                     g.drawImage(DallaRa.levelImages[enemyImage[window[11 + m + 1]] + 2],
                           battleLeft + battleOffsetX - colStepX * m + 10,
                           battleTop + rowTop + rowStepY * m,
                           Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.drawImage(DallaRa.levelImages[enemyImage[window[11 + m + 1]]],
                           battleLeft + battleOffsetX - colStepX * m,
                           battleTop + rowTop + rowStepY * m,
                           Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            if (animStep >= 4) {
               animStep = 0;
               jitter = (int) (System.currentTimeMillis() % 4L);
               window[22] = 9;
            }

         } else if (window[22] == 13) {
            // defeat
            animStep++;

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                  Font.SIZE_LARGE));
            // The four characters appear two steps apart, and at step 10 the battle closes with
            // outcome 1.
            if (animStep >= 0) {
               drawOutlinedString(g, "\u5415", 40, 50);
            }
            if (animStep >= 2) {
               drawOutlinedString(g, "\u5e03", 70, 50);
            }
            if (animStep >= 4) {
               drawOutlinedString(g, "\u8d25", 100, 50);
            }
            if (animStep >= 6) {
               drawOutlinedString(g, "\u5317", 130, 50);
            }

            g.setFont(TextCanvas.textFont);

            if (animStep >= 10) {
               window[5] |= 1;
               selectedItem = 1;
               return updateWindow(window);
            }
         }

      }

      // status screen
      if (window[2] == 11) {
         // Full screen with border strips; the second strip is flipped and anchored to the bottom
         // edge.
         final int rowGap = 2;
         g.setColor(0xc0, 0xc0, 0xc0);
         g.fillRect(0, 0, getWidth(), getHeight());
         for (int n = 0; n < 15; n++) {
            g.drawImage(DallaRa.levelImages[8], n * 22, 0,
                  Graphics.TOP | Graphics.LEFT);

            g.drawRegion(DallaRa.levelImages[8], 0, 0,
                  DallaRa.levelImages[8].getWidth(),
                  DallaRa.levelImages[8].getHeight(),
                  Sprite.TRANS_MIRROR_ROT180, n * 22, getHeight(),
                  Graphics.BOTTOM | Graphics.LEFT);
         }

         g.setColor(193, 125, 234);
         g.fillRect(infoX, infoY, infoW, infoH);

         g.setColor(128, 64, 0);
         g.drawRect(infoX, infoY, infoW, infoH);
         g.setColor(0);
         g.drawRect(infoX + 1, infoY + 1, infoW - 2, infoH - 2);

         // Shows frame 2 of the player sheet, clipped to one sprite and centered in the portrait
         // box.
         g.setClip(infoX + (infoW - spriteW) / 2, infoY + (infoH - spriteH)
               / 2, spriteW, spriteH);
         g.drawImage(heroImage, -2 * spriteW + infoX + (infoW - spriteW)
               / 2, infoY + (infoH - spriteH) / 2,
               Graphics.TOP | Graphics.LEFT);
         g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

         String[] statLabels = {"\u751f\u547d:", "\u6c14\u529b:", "\u7b49\u7ea7:", "\u7ecf\u9a8c:"};
         final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
               Font.STYLE_PLAIN, Font.SIZE_LARGE);
         g.setFont(largeFont);
         g.setColor(0);
         // Four rows, hp bar, mp bar, level and exp, each lineHeight + 2 apart, with values placed
         // after the label's width.
         for (int n = 0; n < 4; n++) {

            g.setColor(0);

            g.drawString(statLabels[n], infoTextX, infoY + infoH
                  + infoTextTop + n * (lineHeight + rowGap) + 3,
                  Graphics.TOP | Graphics.LEFT);

            if (n == 0) {

               g.setColor(0x4a4942);
               g.fillRect(infoTextX + largeFont.stringWidth(statLabels[n]), infoY
                     + infoH + infoTextTop + n * (lineHeight + rowGap)
                     + 7, barW, barH);

               g.setColor(255, 255, 0);
               // Bar length is value * barW / max; 22 of 45 hp fills 18 of 37 px.
               g.fillRect(infoTextX + largeFont.stringWidth(statLabels[n]), infoY
                     + infoH + infoTextTop + n * (lineHeight + rowGap)
                     + 7, hp * barW / maxHp, barH);

            } else if (n == 1) {

               g.setColor(0x4a4942);
               g.fillRect(infoTextX + largeFont.stringWidth(statLabels[n]), infoY
                     + infoH + infoTextTop + n * (lineHeight + rowGap)
                     + 7, barW, barH);

               g.setColor(0, 0, 255);
               g.fillRect(infoTextX + largeFont.stringWidth(statLabels[n]), infoY
                     + infoH + infoTextTop + n * (lineHeight + rowGap)
                     + 7, mp * barW / maxMp, barH);
            }

            if (n == 2) {
               final String levelText = new StringBuffer().append(" ").append(level).toString();
               g.setColor(0);
               g.drawString(levelText, infoTextX + largeFont.stringWidth(statLabels[n]), infoY
                     + infoH + infoTextTop + n * (lineHeight + rowGap)
                     + 3,
                     Graphics.TOP | Graphics.LEFT);
            }

            if (n == 3) {
               final String expText = new StringBuffer().append(" ").append(exp).toString();
               g.setColor(0);
               g.drawString(expText, infoTextX + largeFont.stringWidth(statLabels[n]), infoY
                     + infoH + infoTextTop + n * (lineHeight + rowGap)
                     + 3,
                     Graphics.TOP | Graphics.LEFT);
            }
         }
         g.setColor(0x2a1009);
         g.drawLine(panelX, 16, panelX, panelBottom);
         g.setColor(0x5a3019);
         g.drawLine(panelX + 1, 16, panelX + 1, panelBottom);

         String[] equipLabels = {"\u6b66\u5668:", "\u9632\u5177:", "\u5b9d\u7269:", "\u5750\u9a91:", "     "};

         // Five rows lineStep apart: four equipment slots and a last row with a blank label, whose
         // text is drawn separately at y 169.
         for (int n = 0; n < 5; n++) {
            g.setColor(0);

            g.drawString(equipLabels[n], panelX + infoTextX, equipTop + n * lineStep,
                  Graphics.TOP | Graphics.LEFT);

            g.drawLine(panelX + infoTextX + largeFont.stringWidth(equipLabels[n]),
                  equipTop + n * lineStep
                  + largeFont.getHeight() + 3,
                  panelX + infoTextX + largeFont.stringWidth(equipLabels[n])
                  + 52,
                  equipTop + n * lineStep
                  + largeFont.getHeight() + 3);
         }

         // 255 in equipped marks an empty slot.
         for (int n = 0; n < 4; n++) {
            if (equipped[n] != 255) {

               g.setColor(128, 64, 0);

               int index = texts[itemTextIndex[equipped[n]]].indexOf("/n");
               String name;

               if (-1 == index) {
                  name = texts[itemTextIndex[equipped[n]]];
               } else {
                  name = texts[itemTextIndex[equipped[n]]].substring(index + 2);
               }

               g.drawString(name, panelX + menuInsetX
                     + largeFont.stringWidth(equipLabels[n]), equipTop + n
                     * lineStep,
                     Graphics.TOP | Graphics.LEFT);
            }
         }

         g.setColor(0);
         g.drawString("\u67e5\u770b\u7269\u54c1", panelX + 6 + largeFont.stringWidth(equipLabels[4]),
               169, Graphics.TOP | Graphics.LEFT);

         g.setColor(90, 217, 255);
         // The highlight box follows [22]; the item view row gets a wider box.
         if (window[22] == 4) {
            g.drawRect(panelX + menuInsetX + largeFont.stringWidth(equipLabels[window[22]]),
                  equipTop + window[22] * lineStep - 1, 80, 21);
            g.drawRect(panelX + menuInsetX
                  + largeFont.stringWidth(equipLabels[window[22]]) - 1, equipTop
                  + window[22] * lineStep - 2, 82, 23);

         } else {
            g.drawRect(panelX + menuInsetX
                  + largeFont.stringWidth(equipLabels[window[22]]), equipTop + 1
                  + window[22] * lineStep - 1,
                  65, 21);
            g.drawRect(panelX + menuInsetX
                  + largeFont.stringWidth(equipLabels[window[22]]) - 1,
                  equipTop + 1
                  + window[22] * lineStep - 2,
                  67, 23);
         }

         DallaRa.drawLeftButton(g, "\u8fd4\u56de");
      }

      g.setFont(oldFont);
      g.setColor(oldColor);
      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      return over;
   }

   /**
    * Moves a window on after input or on open, and returns true when it finished so callers remove
    * it: messages go to their next page or close, lists hand their choice on, and battles apply
    * the outcome held in selectedItem.
    */
   protected final boolean updateWindow(byte[] window) {
      if (window[2] == 2) {

         if ((window[5] & 1) != 0) {
            // A finished message destroys its linked event and removes that event's mark, removes
            // its own mark and, with flag 0x20, destroys itself so it does not run again.
            if (window[3] != -1) {
               byte[] linked = findWindow(window[3]);
               if (null != linked) {
                  linked[5] |= 8;
                  updateEventTile(linked, false);
               }
            }

            if ((window[5] & 2) != 0) {
               updateEventTile(window, false);
            }
            if ((window[5] & 0x20) != 0) {
               window[5] |= 8;
            }

            // Clearing 0x10 lets a later push open the window again from the start.
            window[5] &= ~0x10;
            return true;
         }

         // next page
         window[10]++;
         return false;
      }

      if (window[2] == 8) {
         if ((window[5] & 1) != 0) {

            short value;
            // The chosen row's value byte, or 255 when cancelled or when the list is empty; for
            // the status item list it is an item id.
            if (selectedItem == 255) {
               value = 255;
            } else {
               value = window[7 + selectedItem * 2 + 2];
            }

            if (window[7] == 0) {
               value = 255;
            }

            // A parent gets the choice first; if handleSelect returns true the list ends here,
            // otherwise the value is taken as a window id to open.
            if (window[4] != -1) {
               if (handleSelect(value, findWindow(window[4]))) {
                  return true;
               }

               window[4] = -1;
            }

            byte[] win = findWindow((byte) value);

            if (null != win) {
               pushWindow(win);

               if (openWindow(win))
                  removeWindow(win);
            }

            return true;
         }
         return false;
      }

      if (window[2] == 3) {
         if ((window[5] & 1) != 0) {
            int newLevel = 255;
            String title = "";

            if (0 == selectedItem) {
               // victory
               String text = "\u6218\u6597\u80dc\u5229\u3002\u5f97\u5230 ";
               // The victory message lists the gold, if any, and each item reward, which are added
               // to gold and itemCounts.
               if (window[15] > 0) {
                  text = new StringBuffer().append(text).append(window[15]).append(" \u4e24\u94f6\u5b50").toString();
               }
               gold += window[15];
               for (int i = 0; i < window[16]; i++) {
                  int index = texts[itemTextIndex[window[16 + i * 2 + 1]]].indexOf("/n");
                  String name;
                  if (index == -1) {
                     name = texts[itemTextIndex[window[16 + i * 2 + 1]]];
                  } else {
                     name = texts[itemTextIndex[window[16 + i * 2 + 1]]].substring(index + 2);
                  }
                  
                  text = new StringBuffer().append(text).append("\uff0c").append(window[16 + i * 2 + 2])
                        .append(" \u4e2a").append(name).toString();
                  itemCounts[window[16 + i * 2 + 1]] += window[16 + i * 2 + 2];
               }

               title = new StringBuffer().append(text).append("\u3002").toString();

               // gainExp adds the exp text and any level-up text.
               String levelText = gainExp(expGain);
               if (null != levelText) {
                  title = new StringBuffer().append(title).append(levelText).toString();
               }

               // Marks the trigger that started this battle as fired so walking over it again does
               // not restart the fight.
               activeTrigger[1] |= 1;

               if ((window[5] & 0x20) != 0) {
                  window[5] |= 8;
               }
               if ((window[5] & 2) != 0) {
                  updateEventTile(window, false);
               }
            }

            if (1 == selectedItem) {
               // defeat
               if (window[12] != 9 && window[12] != 8 && window[13] != 8 && window[14] != 8) {
                  // Map data is not reloaded; the entry point and camera are reset, and
                  // pendingMapId is the map the current one was entered from.
                  setMap(pendingMapId, mapId, false);
                  playerX = mapEntryX[mapId];
                  playerY = mapEntryY[mapId];
                  facing = 1;

                  // Every trigger can fire again after a defeat.
                  clearEventFlags();
                  stepCount = 0;
                  // The player comes back on full hp, and the battle is restored for its next start.
                  hp = maxHp;
                  System.arraycopy(savedWindow, 7, window, 7, 20);
                  savedWindow = null;

                  return true;
               }

               stopAnimTimer();

               // Tile layers are dropped before the game restarts, and their memory is collected.
               tileLayers[0] = tileLayers[1] = null;
               System.gc();

               DallaRa.instance.restartGame();
               return true;
            }

            if (2 == selectedItem) {
               // escape
               title = "\u54fc\uff0c\u4e0d\u4e0e\u4f60\u4eec\u4e00\u822c\u89c1\u8bc6\u3002";
            }
            // Restores the battle definition so the event can be fought again.
            for (int i = 7; i < 27; i++) {
               window[i] = savedWindow[i];
            }
            savedWindow = null;

            if (newLevel != 255) {
               title = new StringBuffer().append(title).append(playerName).append("\u5347\u7ea7\u4e3a")
                     .append(newLevel).append("\u7ea7").toString();
            }

            // On the tenth win on map 3, five fixed events are pushed without being opened;
            // drawWindows opens each one when it becomes the top window.
            if (mapId == 3 && 0 == selectedItem) {
               map3Wins++;
               if (map3Wins == 10) {
                  pushWindow(findWindow((byte) -128));
                  pushWindow(findWindow((byte) 127));
                  pushWindow(findWindow((byte) -90));
                  pushWindow(findWindow((byte) 126));
                  pushWindow(findWindow((byte) 95));
               }
            }
            // Result message: texts[7], with the player sheet at frame 2 as portrait.
            byte[] win = new byte[27];
            initWindow(win, (byte) -5, (byte) 0, (byte) 2);
            win[7] = 0;
            win[11] = -5;
            win[12] = 2;
            texts[7] = title;
            win[13] = 1;
            win[14] = 7;
            pushWindow(win);

            if (openWindow(win))
               removeWindow(win);

            return true;
         }

         // The first update after opening shows the command ring.
         if (window[22] == 0) {
            window[22] = 1;
         }
         return false;
      }

      return false;
   }

   /**
    * Takes a list choice for the parent window; returns true to end the list without opening a
    * window named by the value.
    */
   protected final boolean handleSelect(short value, byte[] window) {

      if (window[2] == 3) {

         // Skill list (state 7): cancel returns to the ring. A group skill targets every enemy,
         // pays its mp and starts the animation at once; a single-target skill moves to target
         // choice and pays when confirmed.
         if (window[22] == 7) {
            if (value == 255) {
               window[22] = 1;
            } else {
               actionType = value;

               if (actionType == ATTACK_GROUP) {
                  targetCursor |= 0xf0;
                  window[22] = 6;
                  mp -= getMpCost(actionType);
                  startAnimTimer(animDelay);
               } else {
                  targetCursor &= 0x0f;
                  window[22] = 3;
               }
            }

         } else if (window[22] == 12) {
            // Item list (state 12): the item is used and state 11 shows the amount restored.
            if (value == 255) {
               window[22] = 1;
            } else {
               popupValue = useItem(value);
               startAnimTimer(animDelay);
               window[22] = 11;
            }
         } else if (window[22] == 0) {
            return updateWindow(window);
         }
         return true;
      }
      // Status screen: row 4 only uses the item; rows 0 to 3 equip it, giving back one of the old
      // item and taking one of the new, after useItem has set the bonus.
      if (window[2] == 11) {
         if (value == 255) {
            return true;
         }
         
         useItem(value);
         
         if (window[22] != 4) {
            itemCounts[equipped[window[22]]]++;
            itemCounts[value]--;
            equipped[window[22]] = value;
         }
         return true;
      }
      // Any other parent is closed, and the caller goes on to open the window the value names.
      window[5] |= 1;
      updateWindow(window);
      return false;
   }

   /**
    * Shows or hides an event's map mark, only for events with flag 2 whose map in the low 4 bits
    * of [1] is the current map. The top two bits of [6] pick a map object (01) or a tile written
    * into the layer (00); other values do nothing.
    */
   public final void updateEventTile(byte[] event, boolean visible) {

      if ((event[5] & 2) == 0) {
         return;
      }

      if ((event[1] & 0x0f) != mapId) {
         return;
      }

      // With the top bits of [6] at 01, the event is a map object. Removal matches on image,
      // position and map and must use the same numbers used to add it.
      if ((event[6] & 0xc0) == 64) {
         // event drawn as a map object
         byte tile = (byte) (event[6] & ~0xc0);

         if (!visible) {
            for (int m = 0; m < mapObjectCount; m++) {
               if (mapObjects[m] != null && mapObjects[m][0] == -4
                     && mapObjects[m][1] == tile
                     && mapObjects[m][2] == event[25] * 16
                     && mapObjects[m][3] == event[24] * 16 - 22 
                     && mapObjects[m][5] == event[1]) {
                  mapObjects[m] = null;
               }
            }
            return;
         }

         // mapObjectCount only grows until the next loadMap; hidden objects leave null gaps, and at
         // most 50 entries fit.
         mapObjects[mapObjectCount] = new short[6];
         // Row 10, column 60 puts the icon at (960, 138) with sort y 176.
         mapObjects[mapObjectCount][0] = -4;
         mapObjects[mapObjectCount][1] = tile;
         mapObjects[mapObjectCount][2] = (short) (event[25] * 16);
         mapObjects[mapObjectCount][3] = (short) (event[24] * 16 - 22);
         mapObjects[mapObjectCount][4] = (short) (event[24] * 16 + 16);
         mapObjects[mapObjectCount][5] = event[1];
         mapObjectCount++;

      } else if ((event[6] & 0xc0) == 0) {
         // event drawn as a tile of the top used layer
         if (null == tileLayers) {
            return;
         }

         // Writes into the first used layer slot only, converting the event's map cell to the
         // cropped layer: on map 2, column 50 becomes column 50 - 672 / 16 = 8. Hiding writes -1,
         // which reads as an empty cell.
         for (int m = 0; m < 3; m++) {
            if (layerSlots[mapId][m] != 255) {
               byte tile;
               if (visible) {
                  tile = (byte) (event[6] & ~0xc0);
               } else {
                  tile = -1;
               }

               if (tileLayers[layerSlots[mapId][m]] != null) {
                  tileLayers[layerSlots[mapId][m]][(event[24] - mapTop[mapId] / 16)
                        * tileCols[layerSlots[mapId][m]]
                        + event[25] - mapLeft[mapId] / 16] = tile;
               }
               return;
            }
         }
         return;
      }
   }

   /**
    * Fills the header of a new window with no linked window [3], no parent [4] and no flags; the
    * body is up to the caller.
    */
   public static final void initWindow(byte[] window, byte id, byte code,
         byte type) {

      window[0] = id;
      window[1] = code;
      window[2] = type;
      window[5] = 0;
      window[4] = -1;
      window[3] = -1;
   }
   
   /**
    * Reuses the lowest free or destroyed slot, otherwise appends; a window placed in a low slot
    * lies below later ones and is not the top. The window is not opened here.
    */
   public final void pushWindow(final byte[] window) {
      
      for (short n = 0; n < windowCount; n++) {
         if (null == windowStack[n] || (windowStack[n][5] & 8) != 0) {
            windowStack[n] = window;
            return;
         }
      }
      
      windowStack[windowCount++] = window;
   }
   
   /**
    * Frees the slot holding this exact array; the window's own bytes are left as they are.
    */
   public final void removeWindow(final byte[] window) {
      for (short n = 0; n < windowCount; n++) {
         if (windowStack[n] == window){
            windowStack[n] = null;
            break;
         }
      }
   }
   
   /**
    * Lets every trigger fire again.
    */
   public final void clearEventFlags() {
      for (short n = 0; n < triggerCount; n++) {
         triggerPack[n][1] &= ~1;
      }
   }

   /**
    * Reads the packed layers and keeps only the tiles inside map id's bounds: per layer two bytes
    * give the packed width and height, then each row is read or skipped. Map 2 (672 to 1440) keeps
    * columns 42 to 90, so each kept row skips 42 bytes, reads 49 and skips the rest. Errors are
    * swallowed; map objects are then reset, and map 2 gets its fixed objects.
    */
   protected final void loadMap(short id) 
   {
       try {
           for (int i = 0; i < layerCount; i++) {
               tileLayers[i] = null;
           }
           System.gc();

           DataInputStream is;

           if (id == 3) {
               is = new DataInputStream(getClass().getResourceAsStream("/j.pak"));
               layerCount = 1;
           } else {
               is = new DataInputStream(getClass().getResourceAsStream("/0.pak"));
               layerCount = 2;
           }
           // The two-byte file header is read and not used.
           byte[] head = new byte[2];

           is.readFully(head);

           for (int layer = 0; layer < layerCount; layer++) {

               is.readFully(head, 0, 2);

               short pc = head[0];
               short pr = head[1];
               // only the part inside the map bounds is kept
               tileCols[layer] = (short) ((mapRight[id] - mapLeft[id]) / 16 + 1);
               tileRows[layer] = (short) ((mapBottom[id] - mapTop[id]) / 16 + 1);
               tileLayers[layer] = new byte[tileCols[layer] * tileRows[layer]];
               for (short row = 0; row < pr; row++) {
                   if (row >= mapTop[id] / 16 && row <= mapBottom[id] / 16) {
                       is.skipBytes(mapLeft[id] / 16);
                       is.readFully(tileLayers[layer],
                               (row - mapTop[id] / 16) * tileCols[layer],
                               tileCols[layer]);
                       is.skipBytes(pc - 1 - mapRight[id] / 16);
                   } else {
                       is.skipBytes(pc);
                   }
               }
           }
           is.close();

           // map 3 has a single layer; add an empty second one
           if (id == 3) {
               // The added layer is filled with -1, whose low 7 bits are 127, so it draws nothing
               // and blocks nothing.
               layerCount = 2;

               tileCols[1] = tileCols[0];
               tileRows[1] = tileRows[0];
               tileLayers[1] = new byte[tileCols[1] * tileRows[1]];
               for (int i = 0; i < tileCols[1] * tileRows[1]; i++) {
                   tileLayers[1][i] = -1;
               }
           }

           System.gc();

       } catch (Exception e) {
       }

       mapObjectCount = 0;
       if (mapId == 2) {
           // count, then {type, image, x, y, sort y, map} per entry
           short[] hotspots = {24, -4, 1, 848, 26, 72, 2, -4, 1, 1216, 138, 184, 2, 127, 6, 960, 16, 56, 2, 127, 6,
                   992, 48, 72, 2, 127, 6, 1040, 64, 104, 2, 127, 6, 1056, 80, 104, 2, 127, 6, 960, 144, 168, 2, 127,
                   6, 976, 144, 168, 2, 127, 6, 864, 204, 228, 2, 127, 6, 944, 204, 228, 2, 127, 10, 1088, 240, 280,
                   2, 127, 10, 1108, 240, 280, 2, 127, 10, 928, 304, 344, 2, 127, 10, 1136, 384, 424, 2, 127, 10,
                   1168, 384, 424, 2, 127, 10, 1088, 400, 440, 2, 127, 10, 1088, 624, 664, 2, 127, 10, 1040, 624,
                   664, 2, 127, 10, 1136, 192, 216, 2, 127, 10, 976, 318, 342, 2, 127, 10, 1088, 352, 376, 2, 127,
                   10, 880, 368, 408, 2, 127, 10, 1008, 544, 568, 2, 127, 10, 1104, 576, 600, 2};
           // Object n reads entries 1 + 6n to 6 + 6n; for n = 0 that is type -4, icon 1, at (848,
           // 26), sort y 72, on map 2.
           for (int loop = 0; loop < hotspots[0]; loop++) {
               mapObjects[mapObjectCount] = new short[6];
               mapObjects[mapObjectCount][0] = hotspots[1 + loop * 6 + 0];
               mapObjects[mapObjectCount][1] = hotspots[1 + loop * 6 + 1];
               mapObjects[mapObjectCount][2] = hotspots[1 + loop * 6 + 2];
               mapObjects[mapObjectCount][3] = hotspots[1 + loop * 6 + 3];
               mapObjects[mapObjectCount][4] = hotspots[1 + loop * 6 + 4];
               mapObjects[mapObjectCount][5] = hotspots[1 + loop * 6 + 5];
               mapObjectCount++;
           }
           return;
       }
   }

   /**
    * Fills the fixed texts, then sets up the layer arrays and per-map layouts; it must run before
    * loadMap, which writes into tileLayers and reads the bounds. Item and skill texts hold a
    * description, then "/n", then a name.
    */
   public final void initStrings() {

      texts[10] = "+30\u70b9\u751f\u547d/n\u5305\u5b50";
      texts[11] = "+40\u70b9\u6c14\u529b/n\u7c73\u9152";
      texts[12] = "+60\u70b9\u751f\u547d/n\u8349\u836f";
      texts[13] = "+60\u70b9\u6c14\u529b/n\u5927\u8865\u6c64";
      texts[14] = "+120\u70b9\u751f\u547d/n\u91d1\u521b\u836f";
      texts[15] = "+100\u70b9\u6c14\u529b/n\u6c14\u8840\u6839";
      texts[16] = "+1\u9632\u5fa1\u529b/n\u5e03\u8863";
      texts[17] = "+10%\u9632\u5fa1\u529b/n\u517d\u76ae\u8863";
      texts[18] = "+15%\u9632\u5fa1\u529b/n\u7af9\u7532";
      texts[19] = "+20%\u9632\u5fa1\u529b/n\u9752\u94dc\u7532";
      texts[20] = "+1\u653b\u51fb\u529b/n\u7834\u94c1\u67aa";
      texts[21] = "+10%\u653b\u51fb\u529b/n\u52fe\u9570\u67aa";
      texts[22] = "+20%\u653b\u51fb\u529b/n\u6218 \u621f";
      texts[23] = "\u5355\u4f53\u653b\u51fb/n\u541e\u65e5\u65a9";
      texts[24] = "\u7fa4\u4f53\u653b\u51fb/n\u6d41\u7130\u7834";
      texts[27] = "\u54a6\uff01\u6709\u811a\u5370\uff01\u770b\u6765\u662f\u5411\u5357\u9003\u7a9c\u4e86\u2026\u2026";
      texts[28] = "\u7ad9\u4f4f\uff01\u5e72\u4ec0\u4e48\u7684\uff01";
      texts[29] = "\u6321\u6211\u8005\uff0c\u6b7b\uff01";
      texts[30] = "\u54ea\u6765\u5f97\u91ce\u5c0f\u5b50\uff1f\u7ed9\u6211\u6eda\u5f00\uff0c\u803d\u8bef\u4e86\u5927\u7237\u8ffd\u62ff\u9ec4\u5dfe\u8d3c\uff0c\u5c0f\u5fc3\u8981\u4f60\u7684\u72d7\u547d\uff01";
      texts[31] = "\u54fc\uff01\u6321\u6211\u8005\u6b7b\uff01";
      texts[32] = "\u524d\u9762\u6751\u5b50\u91cc\u597d\u50cf\u6709\u6253\u6597\uff0c\u4f1a\u4e0d\u4f1a\u662f\u90a3\u4f19\u76d7\u8d3c\u5462\uff1f\u6211\u8fd8\u662f\u53bb\u770b\u770b\u5427\u2026\u2026";
      texts[33] = "\u5feb\u8eb2\u8fdc\u4e9b\u5427\uff5e\u73b0\u5728\u671d\u5ef7\u6b63\u5728\u5230\u5904\u6349\u62ff\u9ec4\u5dfe\u519b\u5462\uff01\u4e0d\u7ba1\u662f\u4e0d\u662f\uff0c\u6349\u4f4f\u4e86\u53ef\u662f\u8981\u65a9\u9996\u7684\u3002\u53ef\u6015\u554a\uff5e";
      texts[34] = "\u9ec4\u5dfe\u519b\uff1f";
      texts[35] = "\u5bf9\u5440\uff0c\u5929\u5e08\u7684\u8d77\u4e49\u519b\u554a\uff0c\u53ef\u60dc\u5931\u8d25\u4e86\uff0c\u6751\u5b50\u91cc\u8fd8\u85cf\u7740\u4e00\u4e9b\u5462\uff01";
      texts[36] = "\u5b69\u5b50\u2026\u2026\u6211\u5df2\u7ecf\u7b49\u4f60\u597d\u4e45\u4e86\u2026\u2026";
      texts[37] = "\u4f60\u662f\u8c01\uff1f\u6211\u4e0d\u8ba4\u8bc6\u4f60\uff01";
      texts[38] = "\u6211\u5c31\u662f\u5929\u5e08\u5f20\u89d2\uff0c\u9ec4\u5dfe\u4e49\u519b\u7684\u9996\u9886\u3002";
      texts[39] = "\uff1f\uff1f\uff1f \uff08\u8f6c\u8eab\u8981\u8d70\uff09";
      texts[40] = "\u7b49\u7b49\u2026\u2026\u522b\u8d70\uff01\u4eca\u65e5\u6211\u9633\u5bff\u5df2\u5c3d\uff0c\u53ef\u5728\u4eba\u95f4\u7684\u4f7f\u547d\u5c1a\u672a\u5b8c\u6210\u3002\u6211\u4e0d\u7518\u5fc3\u554a\uff5e\u5b69\u5b50\u2026\u2026\u4f60\u6211\u6709\u7f18\u3002\u6211\u51b3\u5b9a\u4f20\u4f60\u6b66\u529f\uff0c\u4f60\u6765\u7ee7\u7eed\u6211\u672a\u5b8c\u6210\u7684\u5927\u4e1a\uff0c\u597d\u5417\uff1f";
      texts[41] = "\u54fc\uff01 \u6211\u4e3a\u4ec0\u4e48\u8981\u5e2e\u4f60\uff1f\u4e3a\u4ec0\u4e48\u8981\u8ddf\u4f60\u5b66\u827a\uff1f\u6211\u5415\u5e03\u751f\u6765\u81ea\u7531\u81ea\u5728\uff0c\u60f3\u505a\u4ec0\u4e48\u5c31\u505a\u4ec0\u4e48\uff01\u8c01\u4e5f\u4e0d\u80fd\u7ea6\u675f\u6211\uff01";
      texts[42] = "\u54b3\u2026\u2026\u7f62\u4e86\uff0c\u7f62\u4e86\u2026\u2026\u4f60\u4e0d\u5e2e\u6211\u4e5f\u7f62\u3002\u4f60\u521a\u624d\u6253\u9000\u6c49\u5175\u6551\u6211\u90e8\u4f17\uff0c\u6211\u5c31\u9001\u4f60\u4e00\u4ef6\u5b9d\u7269\u5427\uff01\u4f60\u770b\uff1a\u4e00\u662f\u6211\u8457\u7684<<\u592a\u5e73\u8981\u672f>>\uff0c\u53ef\u52a9\u4f60\u6210\u5c31\u5929\u4e0b\u9738\u4e1a\uff1b\u4e8c\u662f\u95ed\u6708\u73e0\uff0c\u53ef\u52a9\u4f60\u627e\u5230\u4e00\u751f\u771f\u7231\u2026\u2026\u4f60\u8981\u9009\u54ea\u4e00\u4e2a\uff1f";
      texts[43] = "\u82e5\u5f97\u771f\u7231\uff0c\u5929\u4e0b\u53c8\u4e0e\u6211\u4f55\u5e72\uff1f\u5f53\u7136\u9009\u95ed\u6708\u73e0\uff01";
      texts[44] = "\u5929\u610f\u554a\uff5e\u54c8\u54c8\uff0c\u597d\u4e2a\u9738\u6c14\u7684\u7537\u5b50\uff0c\u597d\u4e2a\u5929\u4e0b\u53c8\u4e0e\u6211\u4f55\u5e72\uff01\u6765\u2026\u2026\u8001\u592b\u5c31\u4f20\u4f60\u6bd5\u751f\u529f\u529b\uff01";
      texts[45] = "\u73b0\u5728\u4f60\u5728\u6211\u5e03\u7684\u7ed3\u754c\u4e2d\uff0c\u8fd9\u91cc\u6709\u5341\u4e2a\u795e\u5c06\u3002\u5e74\u8f7b\u4eba\uff0c\u6709\u80c6\u91cf\u53bb\u548c\u4ed6\u4eec\u4e00\u640f\u751f\u6b7b\u5417\uff1f";
      texts[46] = "\u54c8\u54c8\uff0c\u6211\u5415\u5e03\u5c82\u6709\u4e0d\u6562\u4e4b\u4e8b\uff1f\uff01\u95ea\u5f00\uff01";
      texts[47] = "\u53bb\u5427\uff0c\u5415\u5e03\uff01\u53bb\u505a\u4f60\u60f3\u505a\u7684\u4e8b\u5427\uff01";
      texts[48] = "\u5947\u602a\u7684\u4eba\u2026\u2026";
      texts[49] = "\u554a\uff1f\u73e0\u5b50\u53d1\u5149\u4e86\uff0c\u8fd9\u73a9\u610f\u600e\u4e48\u7528\u554a\uff1f\uff01";
      texts[50] = "\u600e\u4e48\u8d8a\u5411\u5357\u8d8a\u4eae\uff1f\uff01\u96be\u9053\u2026\u2026";
      texts[52] = "\u559d\u4e86\u51e0\u53e3\u6c34\uff0c\u7cbe\u795e\u6e05\u723d\u4e86\u8bb8\u591a";
      texts[53] = "\u53ef\u6076\uff01\u8fd9\u7fa4\u8be5\u6b7b\u7684\u76d7\u8d3c\uff0c\u7adf\u7136\u5077\u8d70\u4e86\u6211\u552f\u4e00\u7684\u5bb6\u755c\uff0c\u770b\u6211\u600e\u4e48\u6536\u62fe\u4f60\u4eec\uff01";
      texts[54] = "\u5f80\u54ea\u513f\u8dd1\uff1f\u7eb3\u547d\u6765\uff01";
      texts[55] = "\u4e0d\u8981\u903c\u4eba\u592a\u751a\uff01";
      texts[56] = "\u7ed9\u6211\u6eda\u5f00\uff01\u8fd9\u91cc\u4e0d\u51c6\u901a\u884c\uff01";
      texts[57] = "\u54fc\uff5e";
      texts[58] = "\u5feb\u8d70\u5427\uff0c\u6751\u5b50\u90fd\u88ab\u5b98\u5175\u5305\u56f4\u4e86\uff0c\u8fdb\u53bb\u5c31\u6ca1\u547d\u4e86\uff01";
      texts[59] = "\u54fc\uff5e\u6015\u4ec0\u4e48\uff01";
      texts[62] = "\u6c49\u519b\uff1a\u4ed6\u548c\u9ec4\u5dfe\u8d3c\u662f\u4e00\u4f19\u7684\uff01\u6740\u4e86\u4ed6\uff01\uff01";
      texts[63] = "\u54fc\uff5e\u4f60\u4eec\u4e00\u8d77\u4e0a\uff01";
      texts[65] = "\u6751\u5b50\u91cc\u8fd8\u6709\u5730\u65b9\u6ca1\u53bb\u5462\u3002";
      texts[66] = "\u5f97\u5230\u6b66\u5668\u6218\u621f\uff0c\u7b49\u7ea7\u63d0\u5347\u4e24\u7ea7\uff0c\u5b66\u4f1a\"\u6d41\u7130\u7834\"\u7fa4\u4f53\u653b\u51fb\u6280\u80fd";

      // Sized for two layers; loadMap reuses these arrays for every map.
      tileLayers = new byte[layerCount][];
      layerX = new short[layerCount];
      layerY = new short[layerCount];
      tileRows = new short[layerCount];
      tileCols = new short[layerCount];
      for (int i = 0; i < maxMaps; i++) {
         layerSlots[i] = new short[3];
      }

      // per map: layer slots, main layer and pixel bounds
      layerSlots[0][0] = 255;
      layerSlots[0][1] = 1;
      layerSlots[0][2] = 0;
      mapLayerIndex[0] = 0;
      mapLeft[0] = 0;
      mapRight[0] = 432;
      mapTop[0] = 0;
      mapBottom[0] = 856;

      layerSlots[1][0] = 255;
      layerSlots[1][1] = 1;
      layerSlots[1][2] = 0;
      mapLayerIndex[1] = 0;
      mapLeft[1] = 0;
      mapRight[1] = 592;
      mapTop[1] = 864;
      mapBottom[1] = 1744;

      layerSlots[2][0] = 255;
      layerSlots[2][1] = 1;
      layerSlots[2][2] = 0;
      mapLayerIndex[2] = 0;
      mapLeft[2] = 672;
      mapRight[2] = 1440;
      mapTop[2] = 0;
      mapBottom[2] = 928;

      layerSlots[3][0] = 255;
      layerSlots[3][1] = 1;
      layerSlots[3][2] = 0;
      mapLayerIndex[3] = 0;
      mapLeft[3] = 0;
      mapRight[3] = 912;
      mapTop[3] = 0;
      mapBottom[3] = 640;

      layerSlots[4][0] = 255;
      layerSlots[4][1] = 1;
      layerSlots[4][2] = 0;
      mapLayerIndex[4] = 0;
      mapLeft[4] = 560;
      mapRight[4] = 1440;
      mapTop[4] = 944;
      mapBottom[4] = 1744;
   }

   /**
    * Cuts the 18 by 3 sheet into 54 tile images; tile i comes from (i % 18 * 16, i / 18 * 16), so
    * tile 25 is at (112, 16). Seven indices are then replaced by separately loaded images and the
    * sheet is released.
    */
   public final void loadTiles() {

      tileSheet = DallaRa.loadImage((short) 12);

      // split the sheet into single tiles
      for (int i = 0; i < tilesPerRow * tileRowCount; i++) {

         tileImages[i] = Image.createImage(tileW, tileH);

         tileImages[i].getGraphics().drawImage(tileSheet, -(i % tilesPerRow) * tileW,
               -(i / tilesPerRow) * tileH, Graphics.TOP | Graphics.LEFT);
      }

      tileImages[7] = DallaRa.loadImage((short) 36);
      tileImages[10] = DallaRa.loadImage((short) 37);
      tileImages[22] = DallaRa.loadImage((short) 38);
      tileImages[23] = DallaRa.loadImage((short) 39);
      tileImages[40] = DallaRa.loadImage((short) 40);
      tileImages[41] = DallaRa.loadImage((short) 41);
      tileImages[50] = DallaRa.loadImage((short) 42);

      iconImages[0] = DallaRa.loadImage((short) 17);
      iconImages[1] = DallaRa.loadImage((short) 18);
      tileSheet = null;
   }

   /**
    * Switches maps and places the camera for the entry point.
    * 
    * @param fromMap map the player comes from
    * @param toMap map to enter
    * @param reload whether to load the map data
    */
   public final void setMap(int fromMap, int toMap, boolean reload) 
   {
       // Order matters: loadMap resets map objects before activateEvents adds event objects, and
       // loadTriggerPack reads mapId to keep this map's triggers.
       if (reload) {
           loadMap((short) toMap);
           loadTriggerPack();
           activateEvents();
       }

       pendingMapId = (short) fromMap;

       // Each known route sets the entry point and camera; other pairs keep the earlier values.
       // From 0 to 1 the player enters at (352, 880) with the camera at (304, 864).
       if (fromMap == 255 && toMap == 0) {
           mapEntryX[toMap] = 256;
           mapEntryY[toMap] = 16;
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 52);
           layerY[0] = layerY[1] = mapTop[toMap];
           // Event -56 runs on this entry unless it has been destroyed; it must exist in the pack.
           byte[] win = findWindow((byte) -56);
           if ((win[5] & 8) == 0) {
               pushWindow(win);
               openWindow(win);
           }
       }

       if (fromMap == 0 && toMap == 1) {
           mapEntryX[toMap] = 352;
           mapEntryY[toMap] = (short) (mapTop[toMap] + 16);
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48);
           layerY[0] = layerY[1] = mapTop[toMap];
       }

       if (fromMap == 1 && toMap == 0) {
           mapEntryX[toMap] = (short) (mapRight[toMap] - 80);
           mapEntryY[toMap] = (short) (mapBottom[toMap] - 64);
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - getWidth()
                   + 80);
           layerY[0] = layerY[1] = (short) (mapBottom[toMap] - getHeight());
       }

       if (fromMap == 1 && toMap == 2) {
           mapEntryX[toMap] = 1024;
           mapEntryY[toMap] = 16;
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48);
           layerY[0] = layerY[1] = 0;
       }

       if (fromMap == 2 && toMap == 1) {
           mapEntryX[toMap] = 496;
           mapEntryY[toMap] = (short) (mapBottom[toMap] - 64);
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48 - 48);
           layerY[0] = layerY[1] = (short) (mapBottom[toMap] - getHeight());
       }

       if (fromMap == 2 && toMap == 3) {
           mapEntryX[toMap] = 448;
           mapEntryY[toMap] = 256;
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48);
           layerY[0] = layerY[1] = (short) (mapEntryY[toMap] - 48);
       }

       if (fromMap == 3 && toMap == 2) {
           mapEntryX[toMap] = 1056;
           mapEntryY[toMap] = 560;
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48);
           layerY[0] = layerY[1] = (short) (mapEntryY[toMap] - 48);
       }
       if (fromMap == 2 && toMap == 4) {
           mapEntryX[toMap] = 1216;
           mapEntryY[toMap] = (short) (mapTop[toMap] + 16);
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48);
           layerY[0] = layerY[1] = mapTop[toMap];
       }
       if (fromMap == 4 && toMap == 2) {
           mapEntryX[toMap] = 1184;
           mapEntryY[toMap] = (short) (mapBottom[toMap] - 64);
           layerX[0] = layerX[1] = (short) (mapEntryX[toMap] - 48);
           layerY[0] = layerY[1] = (short) (mapBottom[toMap] - getHeight());
       }
   }

   /**
    * Map pixel to screen pixel under the layer's camera.
    */
   final int toScreenX(int layer, int mapX) {
      return mapX - layerX[layer];
   }

   final int toScreenY(int layer, int mapY) {
      return mapY - layerY[layer];
   }

   public final int getTileRows(int layer) {
      return tileRows[layer];
   }

   public final int getTileCols(int layer) {
      return tileCols[layer];
   }

   /**
    * Column and row are relative to the cropped layer.
    */
   public final byte getTile(int layer, int col, int row) {
      return tileLayers[layer][row * tileCols[layer] + col];
   }

   /**
    * A map pixel is walkable when it lies inside the map bounds, its ground tile is not one of the
    * listed blocking indices, and the layer in slot 1 has an empty cell there. Pixel (700, 40) on
    * map 2 checks cell (1, 2).
    */
   public final boolean isWalkable(int sx, int sy) {

      if (sx >= mapLeft[mapId] && sx < mapRight[mapId] && sy >= mapTop[mapId]
            && sy < mapBottom[mapId]) {

         int tile = getTile(mapLayerIndex[mapId], (sx - mapLeft[mapId]) / tileW,
               (sy - mapTop[mapId]) / tileH) & 0x7f;

         // blocking ground tiles
         if (tile != 7 && tile != 8 && tile != 9 && tile != 10 && tile != 13 && tile != 16 && tile != 19
               && tile != 24 && tile != 25 && tile != 26 && tile != 27 && tile != 28 && tile != 31
               && tile != 36 && tile != 37 && tile != 44 && tile != 45 && tile != 46 && tile != 48
               && tile != 49 && tile != 51) {

            if (layerSlots[mapId][1] != 255
                  && (0x7f & getTile(layerSlots[mapId][1], (sx - mapLeft[mapId]) / tileW,
                        (sy - mapTop[mapId]) / tileH)) != 127) {
               return false;
            }
            return true;
         }
         return false;
      }
      return false;
   }

   public final void paintMapIfDirty(Graphics g) {
      if (needsRedraw) {
         paintMapLayers(g);
         needsRedraw = false;
      }
   }

   public final void paintMapLayers(Graphics g) {

      // Slots go from 2 down to 0, so with the layouts in initStrings layer 0 is drawn under layer
      // 1.
      for (int layer = 2; layer >= 0; layer--) {
         if (layerSlots[mapId][layer] != 255) {
            drawMapTiles(g, layerSlots[mapId][layer], tileW, tileH,
                  layerX[layerSlots[mapId][layer]] - mapLeft[mapId],
                  layerY[layerSlots[mapId][layer]] - mapTop[mapId],
                  getWidth(), getHeight());
         }
      }
   }

   /**
    * Draws the map objects whose sort line lies above (or, with after set, below) baseY.
    */
   public final void paintEvents(Graphics g, int baseY, boolean after) 
   {
       // Only objects on the current map that overlap the screen are drawn; culling uses 16 by 16
       // for tiles and 23 by 38 for icons.
       for (int n = 0; n < mapObjectCount; n++) {
           if (null != mapObjects[n] && (mapObjects[n][5] & 0x0f) == mapId
                   && (after ? mapObjects[n][4] > baseY : mapObjects[n][4] <= baseY)) {

               int sizeX = 0;
               int sizeY = 0;
               short type = mapObjects[n][0];

               if (type == 127) {
                   sizeX = 16;
                   sizeY = 16;
               }

               if (type == -4) {
                   sizeX = 23;
                   sizeY = 38;
               }

               if (mapObjects[n][2] > layerX[mapLayerIndex[mapId]] - sizeX
                       && mapObjects[n][2] < layerX[mapLayerIndex[mapId]] + getWidth()
                       && mapObjects[n][3] > layerY[mapLayerIndex[mapId]] - sizeY
                       && mapObjects[n][3] < layerY[mapLayerIndex[mapId]] + getHeight()) {

                   Image image = getTileImage(type, mapObjects[n][1]);

                   g.drawImage(image, mapObjects[n][2] - layerX[mapLayerIndex[mapId]],
                           mapObjects[n][3] - layerY[mapLayerIndex[mapId]],
                           Graphics.TOP | Graphics.LEFT);

                   // Tile 6 is two cells tall, so tile 24 is drawn below it; tile 10 is drawn
                   // twice side by side.
                   if (mapObjects[n][1] == 6) {
                       image = getTileImage(type, mapObjects[n][1] + 18);
                       g.drawImage(image, mapObjects[n][2] - layerX[mapLayerIndex[mapId]],
                               mapObjects[n][3] - layerY[mapLayerIndex[mapId]] + 16,
                               Graphics.TOP | Graphics.LEFT);
                   }
                   if (mapObjects[n][1] == 10) {
                       g.drawImage(image, mapObjects[n][2] - layerX[mapLayerIndex[mapId]] + 16,
                               mapObjects[n][3] - layerY[mapLayerIndex[mapId]],
                               Graphics.TOP | Graphics.LEFT);
                   }
               }
           }
       }
   }

   /**
    * Scrolls the camera so that the given area stays inside the scroll margins.
    */
   public final boolean scrollCamera(int mapX, int mapY, int width, int height) {

      // Moves the camera one pixel at a time until the box is at least the margin from each edge
      // or the map edge is reached. On a 240 wide screen with margin 48 and width 28, the box's
      // screen x is kept between 48 and 164.
      boolean update = false;

      short startX = layerX[mapLayerIndex[mapId]];
      short startY = layerY[mapLayerIndex[mapId]];
      int viewLeft = startX;
      int viewTop = startY;

      while (mapX - viewLeft < scrollMarginX && viewLeft > mapLeft[mapId]) {
         viewLeft--;
         update = true;
      }

      while (mapX - viewLeft > getWidth() - scrollMarginX - width
            && viewLeft < mapRight[mapId] - getWidth()) {
         viewLeft++;
         update = true;
      }

      while (mapY - viewTop < scrollMarginY && viewTop > mapTop[mapId]) {
         viewTop--;
         update = true;
      }

      while (mapY - viewTop > getHeight() - scrollMarginY - height
            && viewTop < mapBottom[mapId] - getHeight()) {
         viewTop++;
         update = true;
      }

      // The same shift is applied to every used layer, so the layers stay aligned.
      for (int layer = 0; layer < 3; layer++) {
         if (layerSlots[mapId][layer] != 255) {
            layerX[layerSlots[mapId][layer]] += viewLeft - startX;
            layerY[layerSlots[mapId][layer]] += viewTop - startY;
         }
      }

      if (update) {
         needsRedraw = true;
      }

      return update;
   }

   /**
    * Starting inventory of two each of items 0 and 1, and the player sheet.
    */
   public final void initPlayerData() {
      itemCounts[0] = 2;
      itemCounts[1] = 2;
      heroImage = DallaRa.loadImage((short) 11);
   }

   /**
    * Returns 2 for select, back and non-direction keys. For a direction it turns and steps the
    * player: 1 when a trigger at the new position fired and the player stays, otherwise 3 after
    * the move is tried.
    */
   public final byte handleMove(int keyCode) {
      if (keyCode == -5 || keyCode == -9 || keyCode == -22) {
         return 2;
      }
      int act = getGameAction(keyCode);
      short newX = playerX;
      short newY = playerY;
      if (UP == act) {
         facing = 0;
         newY -= moveStep;
         walkFrame = (short) (1 - walkFrame);
      } else if (DOWN == act) {
         facing = 1;
         newY += moveStep;
         walkFrame = (short) (1 - walkFrame);
      } else if (LEFT == act) {
         facing = 2;
         newX -= moveStep;
         walkFrame = (short) (1 - walkFrame);
      } else if (RIGHT == act) {
         facing = 3;
         newX += moveStep;
         walkFrame = (short) (1 - walkFrame);
      } else {
         return 2;
      }

      moving = true;
      byte result = 1;
      // Triggers are tested at the target position before moving.
      if (!fireTriggersAt(newX, newY)) {
         result |= 2;
         // When the camera scrolls, scrollCamera has already set needsRedraw, and that step does
         // not count toward stepCount.
         if (movePlayer(newX, newY, keyCode)
               && !scrollCamera(playerX + hitOffsetX, playerY + hitOffsetY, hitW, hitH)) {
            needsRedraw = true;

            stepCount++;
            if (stepCount >= 40) {
               clearEventFlags();
               stepCount = 0;
            }
         }
      }

      return result;
   }

   public final void stopMoving() {
      moving = false;
   }

   /**
    * Checks both foot corners for triggered events; true when one fired.
    */
   protected final boolean fireTriggersAt(int newX, int newY) {
      // Tests the foot box placed at newX + footX and again at newX; the first hit wins.
      if (checkEncounter(facing, (short) (newX + footX), (short) (newY + footY), footW, footH))
         return true;
      if (checkEncounter(facing, (short) newX, (short) (newY + footY), footW, footH))
         return true;

      return false;
   }

   public final void paintWorld(Graphics g) {
      paintPlayer(g);
   }

   /**
    * Frame facing * 2 + walkFrame: facing 3 with walkFrame 1 is frame 7, drawn shifted 224 px left
    * under a 32 by 48 clip.
    */
   public final void paintPlayer(Graphics g) {
      int currentX = g.getClipX();
      int currentY = g.getClipY();
      int currentW = g.getClipWidth();
      int currentH = g.getClipHeight();
      final Image image = getTileImage(-5, facing * 2 + walkFrame);
      final int screenX = toScreenX(mapLayerIndex[mapId], playerX);
      final int screenY = toScreenY(mapLayerIndex[mapId], playerY);
      final int offsetX = getFrameOffsetX(-5, facing * 2 + walkFrame);
      final int offsetY = getFrameOffsetY(-5, facing * 2 + walkFrame);

      g.setClip(screenX, screenY, spriteW, spriteH);
      g.drawImage(image, screenX + offsetX, screenY + offsetY, Graphics.TOP
            | Graphics.LEFT);
      g.setClip(currentX, currentY, currentW, currentH);
   }

   /**
    * Moves the player to the given position, sliding along obstacles when enabled.
    */
   public final boolean movePlayer(short x2, short y2, int keycode) 
   {
       // Tests two points on the leading edge of the foot box; moving left from playerX 100 to 92
       // tests x 98 at the top and bottom of the feet.
       int footLeft = x2 + footX;
       int footTop = y2 + footY;
       int x1, y1, x3, y3;
       short slideX, slideY;
       // pick the edge of the foot area facing the movement
       if (x2 - playerX < 0) {
           x1 = footLeft;
           y1 = footTop;
           x3 = x1;
           y3 = y1 + footH - 1;
           slideX = 0;
           slideY = slideStep;
       } else if (y2 - playerY < 0) {
           x1 = footLeft + 4;
           y1 = footTop;
           x3 = x1 + footW - 4;
           y3 = y1;
           slideY = 0;
           slideX = slideStep;
       } else if (x2 - playerX > 0) {
           x1 = footLeft + footW - 4;
           y1 = footTop;
           x3 = x1;
           y3 = y1 + footH - 1;
           slideX = 0;
           slideY = slideStep;
       } else {
           // An unchanged position needs no move.
           if (y2 - playerY <= 0) {
               return false;
           }
           x1 = footLeft + 4;
           y1 = footTop + footH - 1;
           x3 = x1 + footW - 4;
           y3 = y1;
           slideY = 0;
           slideX = slideStep;
       }

       boolean startok = isWalkable(x1, y1);
       boolean endok = isWalkable(x3, y3);
       if (false == startok || false == endok) {
           // When blocked and sliding is off, the player stays but true is returned.
           if (!slideEnabled)
               return true;

           // Sliding tries side offsets 0 to slideStep - 1, positive before negative, and takes
           // the first where both points are free; if none is free the player stays.
           int test1 = slideX;
           int test2 = slideY;
           while (test1 != 0 || test2 != 0) {
               boolean slideStartOk = isWalkable(x1 + slideX - test1, y1 + slideY - test2);
               boolean slideEndOk = isWalkable(x3 + slideX - test1, y3 + slideY - test2);
               if (false != slideStartOk && false != slideEndOk) {
                   x2 += slideX - test1;
                   y2 += slideY - test2;
                   break;
               }

               slideStartOk = isWalkable(x1 - slideX + test1, y1 - slideY + test2);
               slideEndOk = isWalkable(x3 - slideX + test1, y3 - slideY + test2);

               if (false != slideStartOk && false != slideEndOk) {
                   x2 -= slideX - test1;
                   y2 -= slideY - test2;
                   break;
               }
               if (slideX > 0)
                   test1--;
               if (slideY > 0)
                   test2--;
           }
           if (test1 == 0 && test2 == 0) {
               return true;
           }
       }
       boolean updated = false;
       // x and y are applied separately, each only while the body box stays inside the loaded
       // layer.
       if (x2 + hitOffsetX > mapLeft[mapId]
               && x2 + hitOffsetX + hitW <= mapLeft[mapId] + getTileCols(mapLayerIndex[mapId]) * tileW
               && x2 != playerX) {
           updated = true;
           playerX = x2;
       }
       if (y2 + hitOffsetY > mapTop[mapId]
               && y2 + hitOffsetY + hitH <= mapTop[mapId] + getTileRows(mapLayerIndex[mapId]) * tileH
               && y2 != playerY) {
           updated = true;
           playerY = y2;
       }

       return updated;
   }

   public final short getEnemyLevel(short index) {
      short result;
      if (enemyLevel[index] == -1) {
         result = (short) (level + 1);
      } else {
         result = enemyLevel[index];
      }
      return result;
   }

   public final short getEnemyHp(short index) {
      short lv = getEnemyLevel(index);
      return (short) (20 * lv * lv);
   }

   /**
    * Enemy attack is 20 per enemy level.
    */
   public final short getEnemyAttack(short index) {
      return (short) (getEnemyLevel(index) * 20);
   }

   /**
    * Player attack is 20 per level raised by attackBonus percent. The group skill deals 3 times it
    * and the single skill 1.5 times, whatever the enemy; a plain attack deals (attack - 10 * enemy
    * level) * player level / enemy level, at least 0, and 10 against type 9. At level 3 with a 10
    * percent bonus attack is 66, and against level 2 a plain hit is (66 - 20) * 3 / 2 = 69.
    */
   public final short calcDamage(short index, short action) {
      short lv = getEnemyLevel(index);
      int attack = (short) (20 * level) * (100 + attackBonus) / 100;

      if (action == ATTACK_GROUP) {
         return (short) (3 * attack);
      }
      if (action == ATTACK_SINGLE) {
         return (short) (3 * attack / 2);
      }
      int result = (short) (attack - 10 * lv) * level / lv;
      if (result < 0) {
         result = 0;
      }
      if (index == 9) {
         result = 10;
      }
      return (short) result;
   }

   public final short calcDamageTaken(short index, short action) {
      short lv = getEnemyLevel(index);
      // Damage to the player from enemy attack less 10 per player level, scaled by the level ratio
      // and armour. A level 4 enemy against level 3: (80 - 30) * 4 / 3 = 66, then 90 percent with a
      // 10 percent bonus gives 59.
      int result = (getEnemyAttack(index) - 10 * level) * lv / level * (100 - defenseBonus) / 100;

      if (result < 0) {
         result = 0;
      }
      // Type 9 deals the player's full hp whatever the formula gives.
      if (result > 65535) {
         result = 30000;
      }
      if (index == 9) {
         result = maxHp;
      }
      return (short) result;
   }

   /**
    * The single skill costs half of maxMp (11 at 22), the group skill 20 per level, anything else
    * nothing.
    */
   public final short getMpCost(short action) {
      if (action == 0) {
         return (short) (maxMp / 2);
      }
      if (action == 1) {
         return (short) (20 * level);
      }
      return 0;
   }

   /**
    * Base 5 * percent, multiplied by 3/2 per enemy level, then divided by 100; the percent drops
    * as the player outlevels the enemy. A level 2 enemy against a level 3 player gives 400 * 9 / 4
    * / 100 = 9. Types with level -1 give none.
    */
   public final short getEnemyExp(short index) 
   {
      if (enemyLevel[index] == -1) {
         return 0;
      }

      int percent = 100;
      if (enemyLevel[index] >= level) {
         percent = 100;
      } else if (level - enemyLevel[index] == 1) {
         percent = 80;
      } else if (level - enemyLevel[index] == 2) {
         percent = 70;
      } else if (level - enemyLevel[index] == 3) {
         percent = 60;
      } else if (level - enemyLevel[index] >= 4) {
         percent = 40;
      }

      int result = (short) (5 * percent);
      for (short i = 0; i < enemyLevel[index]; i++) {
         result *= 3;
      }
      for (short i = 0; i < enemyLevel[index]; i++) {
         result /= 2;
      }
      return (short) (result / 100);
   }

   /**
    * Adds exp unless exp is already over 30000, and levels up at most once per call. The threshold
    * for level n + 1 is 5(n+1)^3 + 5(n+1)^2, plus 5n^3 + 5n^2 above level 1: 60 to reach level 2
    * and 240 to reach level 3. A level-up refills hp and mp to the new maxima and unlocks skills
    * whose level falls in (level, new level].
    */
   public final String gainExp(short argExp) {

      if (exp > 30000) {
         argExp = 0;
      }
      exp += argExp;

      String title = new StringBuffer().append("\u83b7\u5f97").append(argExp).append("\u70b9\u7ecf\u9a8c").toString();
      short nextLevel = (short) (level + 1);
      short needed = (short) ((nextLevel * nextLevel * nextLevel + nextLevel * nextLevel) * 5);
      if (level != 1) {
         needed += (short) ((level * level * level + level * level) * 5);
      }
      if (exp >= needed) {
         maxHp = hp = (short) (15 * nextLevel * nextLevel + 30 * nextLevel);
         maxMp = mp = (short) (7 * nextLevel * nextLevel + 15 * nextLevel);
         title = new StringBuffer().append(title).append(playerName).append("\u5347\u4e3a").append(nextLevel)
               .append("\u7ea7").toString();

         for (int i = 0; i < skillLevels.length; i++) {
            if (skillLevels[i] > level && skillLevels[i] <= nextLevel) {
               // skillCount becomes i + 1, so skills unlock in order.
               skillCount = (short) (i + 1);

               int index = texts[skillTextIds[i]].indexOf("/n");
               String name;
               if (index == -1) {
                  name = texts[skillTextIds[i]];
               } else {
                  name = texts[skillTextIds[i]].substring(index + 2);
               }

               title = new StringBuffer().append(title).append("\uff0c\u5b66\u4f1a").append(name).toString();
            }
         }

         level = nextLevel;
         return title;
      }

      return title;
   }

   /**
    * Uses or equips an item; for healing items returns the amount restored, with bit 0x8000 set for hp.
    */
   public final short useItem(short itemType) {

      if (itemCounts[itemType] <= 0) {
         return 0;
      }

      // Equipment only sets a bonus and is not consumed here; handleSelect moves the counts.
      if (itemType == 6) {
         attackBonus = 0;
      } else if (itemType == 7) {
         attackBonus = 10;
      } else if (itemType == 8) {
         attackBonus = 20;
      } else if (itemType == 12) {
         defenseBonus = 0;
      } else if (itemType == 13) {
         defenseBonus = 10;
      } else if (itemType == 14) {
         defenseBonus = 15;
      } else if (itemType == 15) {
         defenseBonus = 20;
      }

      short result = 0;
      if (itemType == 0 || itemType == 2 || itemType == 4) {
         if (itemType == 0) {
            result = 30;
         }
         if (itemType == 2) {
            result = 60;
         }
         if (itemType == 4) {
            result = 120;
         }
         // Healing is capped at the missing amount: item 2 at 40 of 45 hp restores 5 and returns 5
         // with bit 0x8000 set.
         if (maxHp - hp < result) {
            result = (short) (maxHp - hp);
         }
         hp += result;
         result |= 0x8000;
         itemCounts[itemType]--;
      }

      if (itemType == 1 || itemType == 3 || itemType == 5) {
         if (itemType == 1) {
            result = 40;
         }
         if (itemType == 3) {
            result = 60;
         }
         if (itemType == 5) {
            result = 100;
         }
         if (maxMp - mp < result) {
            result = (short) (maxMp - mp);
         }
         mp += result;
         itemCounts[itemType]--;
      }

      return result;
   }

   /**
    * Adds a new record on each call holding, in order: maps, camera per layer, position, stats, 50
    * item counts, 4 equipment slots, bonuses, skill count, map3Wins, and the ids of events not
    * destroyed. loadGame reads the same order; any failure returns false.
    */
   public final boolean saveGame() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("DallaRa", true);

         ByteArrayOutputStream boutputStream = new ByteArrayOutputStream();
         DataOutputStream doutputStream = new DataOutputStream(boutputStream);
         doutputStream.writeShort(pendingMapId);
         doutputStream.writeShort(mapId);

         for (int n = 0; n < layerX.length; n++) {
            doutputStream.writeShort(layerX[n]);
            doutputStream.writeShort(layerY[n]);
         }

         doutputStream.writeShort(playerX);
         doutputStream.writeShort(playerY);
         doutputStream.writeShort(facing);
         doutputStream.writeShort(maxHp);
         doutputStream.writeShort(hp);
         doutputStream.writeShort(maxMp);
         doutputStream.writeShort(mp);
         doutputStream.writeShort(level);
         doutputStream.writeShort(exp);
         doutputStream.writeShort(gold);

         for (int n = 0; n < 50; n++) {
            doutputStream.writeShort(itemCounts[n]);
         }
         for (int n = 0; n < 4; n++) {
            doutputStream.writeShort(equipped[n]);
         }
         doutputStream.writeShort(attackBonus);
         doutputStream.writeShort(defenseBonus);
         doutputStream.writeShort(skillCount);

         short count = 0;

         for (short n = 0; n < eventCount; n++) {
            if ((eventPack[n][5] & 8) == 0) {
               count++;
            }
         }

         doutputStream.writeShort(map3Wins);
         doutputStream.writeShort(count);
         for (short n = 0; n < eventCount; n++) {
            if ((eventPack[n][5] & 8) == 0) {
               doutputStream.writeByte(eventPack[n][0]);
            }
         }

         boutputStream.flush();
         byte[] buf = boutputStream.toByteArray();
         recordStore.addRecord(buf, 0, buf.length);

         boutputStream.close();
         doutputStream.close();
         recordStore.closeRecordStore();
         return true;

      } catch (Exception e) {
         return false;
      }
   }
   
   /**
    * Reads the fields back from the first record the enumeration returns, in the order saveGame
    * wrote them; returns false when the store is empty or on any error.
    */
   public final boolean loadGame() {
      try {
         RecordStore recordStore = RecordStore.openRecordStore("DallaRa", true);

         RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
         if (enumeration.numRecords() == 0) {
            recordStore.closeRecordStore();
            return false;
         }

         byte[] buf = enumeration.nextRecord();
         ByteArrayInputStream binputStream = new ByteArrayInputStream(buf);
         DataInputStream dinputStream = new DataInputStream(binputStream);

         pendingMapId = dinputStream.readShort();
         mapId = dinputStream.readShort();

         for (int n = 0; n < layerX.length; n++) {
            layerX[n] = dinputStream.readShort();
            layerY[n] = dinputStream.readShort();
         }

         playerX = dinputStream.readShort();
         playerY = dinputStream.readShort();
         facing = dinputStream.readShort();
         maxHp = dinputStream.readShort();
         hp = dinputStream.readShort();
         maxMp = dinputStream.readShort();
         mp = dinputStream.readShort();
         level = dinputStream.readShort();
         exp = dinputStream.readShort();
         gold = dinputStream.readShort();

         for (int n = 0; n < 50; n++) {
            itemCounts[n] = dinputStream.readShort();
         }
         for (int n = 0; n < 4; n++) {
            equipped[n] = dinputStream.readShort();
         }

         attackBonus = dinputStream.readShort();
         defenseBonus = dinputStream.readShort();
         skillCount = dinputStream.readShort();

         map3Wins = dinputStream.readShort();

         short count = dinputStream.readShort();
         byte[] ids = new byte[count];

         for (int n = 0; n < count; n++) {
            ids[n] = dinputStream.readByte();
         }

         // events not in the saved list are gone
         for (int n = 0; n < eventCount; n++) {

            int i;
            for (i = 0; i < count; i++) {
               if (ids[i] == eventPack[n][0]) {
                  eventPack[n][5] &= ~8;
                  break;
               }
            }

            // Saved events come back; the others lose their map mark and are flagged destroyed.
            if (i == count) {
               updateEventTile(eventPack[n], false);
               eventPack[n][5] |= 8;
            }
         }

         binputStream.close();
         dinputStream.close();
         enumeration.destroy();
         recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Same search as dispatchKey, but returns null when only empty or destroyed slots remain.
    */
   byte[] topWindow() {
      if (windowCount <= 0) { 
         return null;
      }
      int i;
      for (i = windowCount - 1; i >= 0 && (windowStack[i] == null || (windowStack[i][5] & 8) != 0); i--) {
      }
      if (i < 0) {
         return null;
      }
      return windowStack[i];
   }
   
   /**
    * -1 when no window is live.
    */
   byte topWindowType() {
      final byte[] window = topWindow();
      if (null == window) {
         return -1;
      }
      return window[2];
   }
   
   /**
    * The pad shows on the map and over lists only.
    */
   boolean isPadShown() {
      byte menuType = topWindowType();
      if (menuType != 8 && menuType != -1) {
         return false;
      }
      return true;
   }

   /**
    * Returns false when the top window is not a battle and otherwise consumes the touch. On the
    * ring, the center selects the current command and an icon rotates the ring to that command and
    * selects it; in target choice, touching a living enemy targets it.
    */
   boolean handleBattleTouch(int x, int y) {
      if (topWindowType() != 3) {
         return false;
      }
      byte[] window = topWindow();
      if (window[22] == 1) {
         if (x > menuCenterX - 9 && x < menuCenterX + 7 && y > menuCenterY - 15 && y < menuCenterY + 5) {
            keyPressed(-5);
            return true;
         }
         int[] ix = {0, -100, 0, 100};
         int[] iy = {-100, 0, 100, 0};
         for (int n = 0; n < commandCount; n++) {
            int ax = ringRadius * ix[n] / 100 + menuCenterX;
            // Hit boxes are 16 px squares centered 8 px above each icon's drawn center.
            int ay = menuCenterY + ringRadius * iy[n] / 100 - 8;
            if (x > ax - 8 && x < ax + 8 && y > ay - 8 && y < ay + 8) {
               // rotate the ring to the touched command
               short cur = menuCursor;
               // Touching position n moves menuCursor n places on, matching the draw order;
               // touching the left icon (n = 1) with the cursor at 3 picks command 0.
               for (int m = 0; m < n; m++) {
                  cur++;
                  if (cur >= commandCount) {
                     cur = 0;
                  }
               }
               menuCursor = cur;
               repaint();
               handleWindowKey(window, -5);
               return true;
            }
         }
         return true;
      }
      if (window[22] == 3) {
         int w = 36;
         int h = 46;
         // Slots are scanned from the last, so where the 36 by 46 boxes overlap the later slot
         // wins.
         for (int n = window[11] - 1; n >= 0; n--) {
            int left = battleLeft + battleOffsetX - colStepX * n - w / 2;
            int top = battleTop + rowTop + rowStepY * n;
            if (window[11 + n + 1] != -1 && x > left && x < left + w && y > top && y < top + h) {
               targetCursor = (short) n;
               handleWindowKey(window, -5);
               return true;
            }
         }
         return true;
      }
      return true;
   }

   /**
    * A tap inside the message box sends select; every tap is consumed while a message is on top.
    */
   boolean handleMessageTouch(int x, int y) {
      if (topWindowType() != 2) {
         return false;
      }
      if (x > 4 && x < 4 + panelWidth && y > panelY && y < panelY + panelHeight) {
         keyPressed(-5);
      }
      return true;
   }

   /**
    * Tapping a row selects it and sends select, which opens that row's item list.
    */
   boolean handleStatusTouch(int x, int y) {
      if (topWindowType() != 11) {
         return false;
      }
      byte[] window = topWindow();
      for (int n = 0; n < 5; n++) {
         int left;
         int top;
         // Row 4 is the item view line at y 169, and the other rows are equipment slots every
         // lineStep px.
         if (n == 4) {
            left = panelX + 60;
            top = 169;
         } else {
            left = panelX + (menuInsetX - 4) + 30;
            top = equipTop + 1 + n * lineStep - 1;
         }
         // Rows reach to 2 px from the right edge and are 20 px tall.
         if (x > left && x < getWidth() - 2 && y > top && y < top + 20) {
            window[22] = (byte) n;
            keyPressed(-5);
         }
      }
      return true;
   }

   /**
    * A tap on a visible row only moves the cursor; confirming needs the pad or a button. Pad taps
    * become their key codes, and buttons 1 and 3 become select (-22) and back (-9).
    */
   boolean handleMenuTouch(int x, int y) {
      if (topWindowType() != 8) {
         return false;
      }
      byte[] window = topWindow();
      for (int n = scrollTop; n < scrollTop + visibleRows && n < window[7]; n++) {
         if (x > listTextX && x < listTextX + 150 && y > listTopY + (n - scrollTop) * listRowHeight
               && y < listTopY + (n - scrollTop) * listRowHeight + 17) {
            selectedItem = (short) n;
            repaint();
            return true;
         }
      }
      int key;
      // KEY_NUM0 is the code getDpadAction gives for no pad key.
      if ((key = DallaRa.getDpadAction(this, x, y)) != KEY_NUM0) {
         keyPressed(key);
      }
      if (DallaRa.getButtonAt(this, x, y) == 1) {
         keyPressed(-22);
      } else if (DallaRa.getButtonAt(this, x, y) == 3) {
         keyPressed(-9);
      }
      return true;
   }

   /**
    * Dragging repeats press handling at each new point.
    */
   public void pointerDragged(int x, int y) {
      pointerPressed(x, y);
   }

   /**
    * On the map the touch becomes a key from DallaRa.getTouchAction given the player's screen
    * position; in a battle it is handled here and treated as released at once. Other windows act
    * on release.
    */
   public void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerDown = true;
      if (topWindowType() == -1) {
         keyPressed(DallaRa.getTouchAction(this, x, y, toScreenX(mapLayerIndex[mapId], playerX),
               toScreenY(mapLayerIndex[mapId], playerY)));
      } else if (handleBattleTouch(x, y)) {
         pointerDown = false;
         keyReleased(lastKey);
      }
   }

   /**
    * A release counts as a tap when x or y is unchanged from the press; buttons are checked first,
    * then the message, list and status handlers, of which only the one matching the top window
    * acts. Every release ends with keyReleased, which stops repeat and walking.
    */
   public void pointerReleased(int x, int y) {
      if (!pointerDown) {
         return;
      }
      if (pointerX == x || pointerY == y) {
         if (DallaRa.getButtonAt(this, x, y) == 1) {
            keyPressed(-22);
            repaint();
         } else if (DallaRa.getButtonAt(this, x, y) == 3) {
            keyPressed(-9);
            repaint();
         } else if (handleMessageTouch(x, y) || handleMenuTouch(x, y) || handleStatusTouch(x, y)) {
         }
      }
      pointerDown = false;
      keyReleased(lastKey);
      repaint();
   }
}
