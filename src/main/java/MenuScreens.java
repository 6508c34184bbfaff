/*
 * Draws and handles touches for a set of menu panels: coin tiers, level progress, a rating goal,
 * building queue slots, market stall rows, a paged goods list and building upgrade parts. Each
 * panel's elements arrive as a short[][] table in which element[0] picks the kind. Draw methods
 * walk the table from first to last and pass each kind to a matching drawing helper. Touch
 * handlers walk it from last to first, so the element painted on top is tested first, and a false
 * dispatch flag makes them only report whether something was hit. Handlers change the static state
 * here (depth, tab, scrollOffset, selectedRow, quantity, the page history and rows) and write
 * panel fields through setField(screen, element, field, value), which the draw methods read back
 * on a later frame. Some flows need an order: resetPages or openItemList must fill the goods list
 * before its slot buttons read listItems, and handleRowsTouch chooses a stall row before the
 * list's confirm writes goods into rows[selectedRow].
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so one set of cursor, page and row values is shared by every panel and
 * every caller.
 */
public final class MenuScreens extends Hud {
 /**
  * Added to a row's index to pick the coin tier shown in that row. The arrow handlers keep it
  * within 0 to 4, and resetLevel sets it back to 0.
  */
 private static int depth = 0;
 /**
  * Scratch index written right before each use. In the coin panel it is depth plus a row's field
  * 13 or 16; in the stall panel it is scrollOffset plus a row id.
  */
 private static int slot;
 /**
  * Selected tab, 0 or 1. handleNavigation changes it, and refreshSelection applies it to screen 52
  * and to the focused tile.
  */
 static int tab = 0;
 /**
  * Set by the start button in handleNavigation and cleared once payForUpgrade charges. While it is
  * set, updateRowColors enables the confirm even when altCoins fall short.
  */
 public static boolean confirmed = false;
 /**
  * Time in milliseconds when the start button was last pressed.
  */
 public static long startTime;
 public static final int[] tierCounts = new int[]{
 3, 5, 5
 };
 /**
  * When true, drawStats skips the level text elements and the sprites whose kind is 0 or 1.
  */
 public static boolean detailView;
 /**
  * Written by refreshCosts as the number of counted queue slots minus 2, so it is negative when
  * fewer than two are counted.
  */
 static int extraSlots = 0;
 /**
  * Goods list slot last picked, taken from the touched element's field 16. Paging sets it to 0
  * when going forward and to 3 when going back.
  */
 public static int cursor = 0;
 /**
  * Index in rows of the first of the two stall rows on screen. Every per-row element adds this
  * value to its own offset of 0 or 1.
  */
 public static int scrollOffset = 0;
 /**
  * Index in rows that a stall touch acts on. Most paths set it back to homeRow when they are done.
  */
 public static int selectedRow = 0;
 /**
  * Rows with an index up to and including this value are open. The next row past it can be bought
  * for rowCost coins, which raises this value by one.
  */
 public static int unlockedCount = 0;
 /**
  * Last scroll position that the down arrow allows. It is recomputed from unlockedCount while it
  * is below 8.
  */
 private static int maxRows = 0;
 /**
  * Coins charged to open a row, and the number shown on locked rows.
  */
 private static int rowCost = 3;
 /**
  * Amount of the picked good to put on a stall. The plus and minus buttons keep it between 0 and
  * available, and paging resets it to 0.
  */
 public static int quantity = 0;
 /**
  * Owned count of the picked good, which is the ceiling for quantity.
  */
 private static int available = 0;
 /**
  * Position (0 to 3) in listItems of the picked good, read by the confirm button.
  */
 private static int selectedItem = 0;
 /**
  * Price per unit of the picked good, from column 28 of its itemTable row. Good 45 uses good 42's
  * price.
  */
 private static int unitPrice = 0;
 public static int stage = 1;
 public static int homeRow = 0;
 /**
  * Which entry of pageHistory the goods list shows; 0 is the first page.
  */
 public static int historyIndex = 0;
 /**
  * Current goods page as returned by fillPage: {last good of the page before, last good of this
  * page}. The second slot is 0 when the scan ran out before finding four goods.
  */
 private static int[] page = new int[2];
 /**
  * pageHistory[k] is the value passed to fillPage for page k. The entry after the current one is
  * filled as soon as a page is shown, and the array's length is counts.length / 4 + 2.
  */
 public static int[] pageHistory;
 /**
  * pageHistory is assigned inside this initializer, so it already exists when listItems on the
  * next line takes its length. Static fields initialize in the order they are written, so moving
  * listItems above this line would throw a NullPointerException during class initialization.
  */
 private static int[] shownIds = new int[(pageHistory = new int[Inventory.counts.length / 4 + 2]).length];
 /**
  * Good ids in the four visible list slots. fillPage fills it, and cursor and selectedItem index
  * it.
  */
 private static int[] listItems = new int[pageHistory.length];
 /**
  * Ten stall rows, each {good id, time placed, amount}. In the time column, -1 marks an empty row
  * and 0 a row whose goods are ready to collect. Any other value is the Inventory.timeOf value
  * from when the goods were placed.
  */
 public static int[][] rows = new int[10][3];

 /**
  * Draws the coin tier panel in element order. Kinds 23 and 24 go straight to drawImage and
  * drawText, kind 27 sprites may be highlighted first, and kind 29 rows get text built from the
  * tier arrays.
  */
 public static void drawMenu(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24:
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     continue;
    case 27:
     // For sprites whose field 5 is 4, some frames (field 7) get field 11 set to 1 for this draw
     // only. Setting it back to 0 right after the draw keeps the highlight from carrying into
     // later frames.
     switch (sprites[i][5]) {
      case 4:
       switch (sprites[i][7]) {
        case 2:
         // Highlighted only while a touch is active and this element's field 16 matches
         // selectedId.
         if (touchActive && sprites[i][16] == selectedId) {
          sprites[i][11] = 1;
         }
         drawSprite(gfx, baseIdx, h, offset, sprites[i]);
         sprites[i][11] = 0;
         continue;
        case 62:
         // Frame 62 highlights a fixed element with no touch needed: id 8 in the alternate layout,
         // id 7 otherwise.
         if (Game.altLayout) {
          if (sprites[i][16] == 8) {
           sprites[i][11] = 1;
          }
         } else if (sprites[i][16] == 7) {
          sprites[i][11] = 1;
         }
         drawSprite(gfx, baseIdx, h, offset, sprites[i]);
         sprites[i][11] = 0;
         continue;
        default:
         drawSprite(gfx, baseIdx, h, offset, sprites[i]);
         continue;
       }
      case 41:
       if (touchActive && sprites[i][16] == selectedId) {
        sprites[i][11] = 1;
       }
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
       sprites[i][11] = 0;
       continue;
      default:
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
       continue;
     }
    case 29: {
     // The row's field 13 plus depth picks the tier. For example, depth 2 and field 13 equal to 1
     // read index 3, so the text comes from string 8237 in the alternate layout or 8243 otherwise.
     slot = depth + sprites[i][13];
     String s;
     // Field 16 chooses the column: 0 is a string, 1 an amount, 2 a price, and any other value a
     // blank. Each value is prefixed with a space, and the two layouts read opposite arrays.
     if (sprites[i][16] == 0) {
      if (Game.altLayout) {
       s = " " + Game.getString(slot + 8234);
      } else {
       s = " " + Game.getString(slot + 8240);
      }
     } else if (sprites[i][16] == 1) {
      if (Game.altLayout) {
       s = " " + Game.coinAmounts[slot];
      } else {
       s = " " + Game.altCoinAmounts[slot];
      }
     } else if (sprites[i][16] == 2) {
      if (Game.altLayout) {
       s = " " + Game.coinPrices[slot];
      } else {
       s = " " + Game.altCoinPrices[slot];
      }
     } else {
      s = " ";
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     continue;
    }
    default:
     continue;
   }
  }
 }

 /**
  * Touch handler for the coin tier panel. It switches on the element's position in the table, not
  * its kind, and a hit on any handled position marks Game.dirty and ends the scan even on a probe.
  * The table must not be null.
  */
 public static boolean handleLevelTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  for (int i = sprites.length - 1; i >= 0; i--) {
   boolean hit = false;
   switch (i) {
    // Position 2 leaves the panel. It clears the three game flags, restores the panel through
    // resetLevel and switches to overlay 25.
    case 2:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      hit = true;
      if (dispatch) {
       Game.infoMode = false;
       Game.altLayout = false;
       Game.autoRun = false;
       resetLevel();
       Game.clearTouch(Game.NO_TARGET);
       Game.showOverlay(25, false);
       Game.playTone(9);
      }
     }
     break;
    case 7:
    case 15:
    case 23:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      hit = true;
      if (dispatch) {
       // The tier is depth plus the element's field 16. All four tier values are copied into Game
       // before the balance check, so they are set whether or not the player can pay.
       slot = depth + sprites[i][16];
       Game.coinAmount = Game.coinAmounts[slot];
       Game.coinPrice = Game.coinPrices[slot];
       Game.altCoinAmount = Game.altCoinAmounts[slot];
       Game.altCoinPrice = Game.altCoinPrices[slot];
       if (Game.altLayout) {
        // Compares the balance against coinPrices for the chosen slot. Which hint is shown depends
        // only on whether the balance reaches that value.
        if (Game.altCoins >= Game.coinPrices[slot]) {
         Game.clearTouch(Game.NO_TARGET);
         Game.showOverlay(25, false);
         messageTitle = Game.getString(7379);
         messageKind = 8;
         Game.playTone(13);
         showPromptId(2, 8248);
        } else {
         Game.clearTouch(Game.NO_TARGET);
         Game.showOverlay(25, false);
         messageKind = 10;
         messageTitle = Game.getString(7379);
         Game.playTone(17);
         showPromptId(1, 7287);
        }
       } else if (Game.coins >= Game.altCoinPrices[slot]) {
        Game.clearTouch(Game.NO_TARGET);
        Game.showOverlay(25, false);
        messageTitle = Game.getString(7379);
        messageKind = 8;
        Game.playTone(13);
        showPromptId(2, 8248);
       } else {
        Game.clearTouch(Game.NO_TARGET);
        Game.showOverlay(25, false);
        messageKind = 10;
        messageTitle = Game.getString(7379);
        Game.playTone(17);
        showPromptId(1, 7286);
       }
      }
     }
     break;
    case 27:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      hit = true;
      if (dispatch) {
       // Position 27 steps depth up. The tone plays only while this element's frame is 9, so a
       // press at the top end, where the frame is 11, is silent.
       if (getField(baseIdx, 27, 7) == 9) {
        Game.playTone(8);
       }
       if (++depth > 4) {
        depth = 4;
       }
       // At depth 4 the up element takes frame 11. Otherwise it takes frame 9, and the down
       // element 28 gets frame 8 because there is now a step back.
       if (depth == 4) {
        setField(baseIdx, 27, 7, 11);
       } else {
        setField(baseIdx, 27, 7, 9);
        setField(baseIdx, 28, 7, 8);
       }
       // Elements 4 and 12 show frames that follow depth, starting at 85 and 86 in the alternate
       // layout or at 91 and 92 otherwise. At depth 3, the alternate layout gives 88 and 89.
       if (Game.altLayout) {
        setField(baseIdx, 4, 7, 85 + depth);
        setField(baseIdx, 12, 7, 86 + depth);
       } else {
        setField(baseIdx, 4, 7, 91 + depth);
        setField(baseIdx, 12, 7, 92 + depth);
       }
      }
     }
     break;
    case 28:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      hit = true;
      if (dispatch) {
       // Position 28 mirrors 27. The tone needs frame 8 and depth stops at 0. Reaching 0 sets
       // frame 10 on this element, while any other depth restores frame 9 on the up element.
       if (getField(baseIdx, 28, 7) == 8) {
        Game.playTone(8);
       }
       if (depth > 0) {
        depth--;
       }
       if (depth == 0) {
        setField(baseIdx, 28, 7, 10);
       } else {
        setField(baseIdx, 28, 7, 8);
        setField(baseIdx, 27, 7, 9);
       }
       if (Game.altLayout) {
        setField(baseIdx, 4, 7, 85 + depth);
        setField(baseIdx, 12, 7, 86 + depth);
       } else {
        setField(baseIdx, 4, 7, 91 + depth);
        setField(baseIdx, 12, 7, 92 + depth);
       }
      }
     }
     break;
    default:
     break;
   }
   // The first handled element that is hit ends the scan, so overlapping elements never both
   // react.
   if (hit) {
    Game.dirty = true;
    return true;
   }
  }
  return false;
 }

 /**
  * Returns the coin panel (screen 50) to its first tier. Depth goes to 0, the up and down elements
  * go to frames 9 and 10 with field 18 cleared, and the row elements are set for the current
  * layout.
  */
 public static void resetLevel() {
  redraw = false;
  depth = 0;
  setField(50, 28, 7, 10);
  setField(50, 27, 7, 9);
  setField(50, 28, 18, 0);
  setField(50, 27, 18, 0);
  // The two layouts swap frames 48 and 49 between elements 5, 13 and 21 and elements 9, 17 and 25.
  // Elements 4, 12 and 20 take three consecutive frames starting at 85 or 91.
  if (Game.altLayout) {
   setField(50, 5, 7, 48);
   setField(50, 13, 7, 48);
   setField(50, 21, 7, 48);
   setField(50, 9, 7, 49);
   setField(50, 17, 7, 49);
   setField(50, 25, 7, 49);
   setField(50, 4, 7, 85 + depth);
   setField(50, 12, 7, 86 + depth);
   setField(50, 20, 7, 87 + depth);
  } else {
   setField(50, 5, 7, 49);
   setField(50, 13, 7, 49);
   setField(50, 21, 7, 49);
   setField(50, 9, 7, 48);
   setField(50, 17, 7, 48);
   setField(50, 25, 7, 48);
   setField(50, 4, 7, 91 + depth);
   setField(50, 12, 7, 92 + depth);
   setField(50, 20, 7, 93 + depth);
  }
 }

 /**
  * Draws the level panel. Text elements 2, 4 and 11 depend on whether playerLevel is below 35,
  * element 9 shows progress toward the next level, element 3 lays out up to four item icons, and
  * element 8 is a bar clipped to the progress share.
  */
 public static void drawShopItems(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24:
     if (i == 2) {
      String s = new StringBuffer().append("").append(shownValue).toString();
      // The value text and element 4 appear below level 35, and element 11 appears from level 35
      // on.
      if (Game.playerLevel < 35) {
       drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(Game.getString(7408), new String[]{String.valueOf(s)}));
      }
      continue;
     }
     if (i == 4) {
      if (Game.playerLevel < 35) {
       drawText(gfx, baseIdx, h, offset, sprites[i], Game.getString(7427));
      }
      continue;
     } else if (i == 11) {
      if (Game.playerLevel >= 35) {
       drawText(gfx, baseIdx, h, offset, sprites[i], Game.getString(7604));
      }
      continue;
     } else if (i == 9) {
      // maxProgress is indexed by playerLevel, so this text and the bar below only run up to level
      // 99.
      if (Game.playerLevel <= 99) {
       int done = Game.progress;
       int needed = Game.maxProgress[Game.playerLevel];
       // Each number above 1000 is shown in thousands with the remainder dropped, so progress 2500
       // of 12000 reads 2 / 12. A value of exactly 1000 stays 1000.
       if (done > 1000) {
        done /= 1000;
       }
       if (needed > 1000) {
        needed /= 1000;
       }
       drawText(gfx, baseIdx, h, offset, sprites[i], new StringBuffer().append("").append(done).append(" / ").append(needed).toString());
      }
      continue;
     } else {
      drawText(gfx, baseIdx, h, offset, sprites[i], null);
      continue;
     }
    case 27:
     if (i == 3) {
      // The start offset for each icon count is worked out before count is clamped, and icons are
      // 15 apart. For example, 1 icon sits at 0, 2 start at -9 (giving -9 and 6), 3 at -17 (-17,
      // -2, 13), and 4 or more at -26 (-26, -11, 4, 19).
      int dx1 = -(count - 1) * 17;
      int dx2 = -26;
      int dx3 = -(count / 2) * 17 + 8;
      int dx4 = -(count / 2) * 17;
      // The clamp writes 4 back into the shared count field, so later readers of count also see at
      // most 4.
      if (count > 4) {
       count = 4;
      }
      for (int k = 0; k < count; k++) {
       if (count == 1) {
        drawIconAt(gfx, baseIdx, h + dx1, offset, sprites[i], Game.items[k], icons[k], -1);
        dx1 += 15;
       } else if (count == 2) {
        drawIconAt(gfx, baseIdx, h + dx3, offset, sprites[i], Game.items[k], icons[k], -1);
        dx3 += 15;
       } else if (count == 3) {
        drawIconAt(gfx, baseIdx, h + dx4, offset, sprites[i], Game.items[k], icons[k], -1);
        dx4 += 15;
       } else {
        drawIconAt(gfx, baseIdx, h + dx2, offset, sprites[i], Game.items[k], icons[k], -1);
        dx2 += 15;
       }
      }
      continue;
     } else if (i == 8) {
      if (Game.playerLevel <= 99 && Game.progress > 0) {
       computeClip(h, offset, sprites[i], sprites[i][5], sprites[i][7], clipRect);
       // Progress is scaled to a fraction of 256. For example, 3000 of 12000 gives 64, so the clip
       // keeps a quarter of the bar's width, and Math.min stops progress past the maximum from
       // widening the bar.
       int ratio = (Game.progress << 8) / Game.maxProgress[Game.playerLevel];
       // shorten the bar to the reached share of the level
       clipRect[2] = Math.min(clipRect[2] * ratio >> 8, clipRect[2]);
       Rng.setClip(Rng.graphics, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
       // The clip goes back to the full 128 by 160 area so that later elements are not cut.
       Rng.setClip(gfx, 0, 0, 128, 160);
      }
      continue;
     } else {
      // Element 1 is never drawn here.
      if (i != 1) {
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      }
      continue;
     }
    case 28:
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    default:
     continue;
   }
  }
 }

 /**
  * Only element 1 reacts. A hit marks Game.dirty even on a probe and, when dispatched, plays a
  * tone and switches to overlay 25.
  */
 public static boolean handleTabTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (i) {
    case 1:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      Game.dirty = true;
      if (!dispatch) {
       return true;
      }
      Game.playTone(9);
      Game.showOverlay(25, true);
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Draws the rating panel. Element 2 shows the next rating goal, element 9 shows the rating
  * against ratingCap, and element 8 is a bar clipped to that share.
  */
 public static void drawPriceList(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  String s = "";
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24:
     if (i == 2) {
      // Picks the first goal above the current rating from a fixed ladder, so a rating of 600
      // shows 1000. From 20000 up no step matches, and s keeps the empty string it got before the
      // loop, because element 9 is reached only later.
      if (Game.rating < 130) {
       s = "130";
      } else if (Game.rating < 260) {
       s = "260";
      } else if (Game.rating < 520) {
       s = "520";
      } else if (Game.rating < 1000) {
       s = "1000";
      } else if (Game.rating < 1500) {
       s = "1500";
      } else if (Game.rating < 2000) {
       s = "2000";
      } else if (Game.rating < 2500) {
       s = "2500";
      } else if (Game.rating < 3000) {
       s = "3000";
      } else if (Game.rating < 3500) {
       s = "3500";
      } else if (Game.rating < 4000) {
       s = "4000";
      } else if (Game.rating < 4500) {
       s = "4500";
      } else if (Game.rating < 5000) {
       s = "5000";
      } else if (Game.rating < 5500) {
       s = "5500";
      } else if (Game.rating < 6000) {
       s = "6000";
      } else if (Game.rating < 7000) {
       s = "7000";
      } else if (Game.rating < 8000) {
       s = "8000";
      } else if (Game.rating < 9000) {
       s = "9000";
      } else if (Game.rating < 10000) {
       s = "10000";
      } else if (Game.rating < 12000) {
       s = "12000";
      } else if (Game.rating < 15000) {
       s = "15000";
      } else if (Game.rating < 20000) {
       s = "20000";
      }
      drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(Game.getString(7406), new String[]{s}));
      continue;
     } else if (i == 9) {
      s = new StringBuffer().append("").append(Game.rating).append(" / ").append(Game.ratingCap).toString();
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      continue;
     } else {
      drawText(gfx, baseIdx, h, offset, sprites[i], null);
      continue;
     }
    case 27:
     if (i == 8) {
      if (Game.rating > 0) {
       computeClip(h, offset, sprites[i], sprites[i][5], sprites[i][7], clipRect);
       int ratio;
       // A cap below 1 gives an empty bar instead of a division by zero. Otherwise, rating 50 of
       // cap 200 gives 64 of 256, which is a quarter of the width.
       if (Game.ratingCap < 1) {
        ratio = 0;
       } else {
        ratio = (Game.rating << 8) / Game.ratingCap;
       }
       clipRect[2] = Math.min(clipRect[2] * ratio >> 8, clipRect[2]);
       Rng.setClip(Rng.graphics, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
       Rng.setClip(gfx, 0, 0, 128, 160);
      }
      continue;
     } else {
      if (i != 1) {
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      }
      continue;
     }
    case 28:
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    default:
     continue;
   }
  }
 }

 /**
  * Same single button as handleTabTouch, except that Game.dirty is set only when the touch is
  * dispatched.
  */
 public static boolean handlePriceTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (i) {
    case 1:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      Game.dirty = true;
      Game.playTone(9);
      Game.showOverlay(25, true);
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Draws every element by kind with no per-element rules, skipping unknown kinds.
  */
 public static void drawSimple(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24:
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     continue;
    case 27:
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 28:
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    default:
     continue;
   }
  }
 }

 /**
  * Advances only kind 27 elements whose field 7 is negative and whose field 8 is zero or more. All
  * other elements are left as they are.
  */
 public static void animateSprites(short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   if (27 == sprites[i][0] && sprites[i][7] < 0) {
    if (sprites[i][8] >= 0) {
     animateSprite(sprites[i]);
    }
   }
  }
 }

 /**
  * Handles the tab panel. Elements 1 and 2 switch tabs and element 5 starts; each returns true on
  * a hit even when only probing.
  */
 public static boolean handleNavigation(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (i) {
    case 1:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      // Adding 2 before taking the remainder keeps the left side positive. With two tabs, both
      // directions toggle between 0 and 1.
      tab = (tab + 2 + 1) % 2;
      refreshSelection();
      Game.playTone(8);
      return true;
     }
     break;
    case 2:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      tab = (tab + 2 - 1) % 2;
      refreshSelection();
      Game.playTone(8);
      return true;
     }
     break;
    case 5:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      // Starting records the time, sets Inventory mode 0 and confirmed, and focuses the tile for
      // the current tab: Level.indices[0] for tab 0 or Level.indices[3] for tab 1.
      startTime = System.currentTimeMillis();
      Inventory.setMode(0);
      confirmed = true;
      redraw = false;
      switch (tab) {
       case 0:
        Level.current = Tile.game.tiles[Level.indices[0]];
        break;
       case 1:
        Level.current = Tile.game.tiles[Level.indices[3]];
        break;
       default:
        break;
      }
      // The view is centered 32 and 80 units back from the tile's position, the same offsets used
      // wherever this class focuses a tile.
      Game.centerOn(Level.current.posX - 32, Level.current.posY - 80);
      Game.playTone(11);
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Applies tab to screen 52. Elements 7 and 6 get frames 0 and 3 or 1 and 2, elements 4 and 3 get
  * new field 11 values, and the view moves to the tab's tile. Any tab value other than 0 or 1
  * keeps the previous Level.current.
  */
 public static void refreshSelection() {
  switch (tab) {
   case 0:
    setField(52, 7, 7, 0);
    setField(52, 6, 7, 3);
    setField(52, 4, 11, 4181);
    setField(52, 3, 11, 5173);
    Level.current = Tile.game.tiles[Level.indices[0]];
    break;
   case 1:
    setField(52, 7, 7, 1);
    setField(52, 6, 7, 2);
    setField(52, 4, 11, 4187);
    setField(52, 3, 11, 5174);
    Level.current = Tile.game.tiles[Level.indices[3]];
    break;
   default:
    break;
  }
  Game.centerOn(Level.current.posX - 32, Level.current.posY - 80);
 }

 /**
  * Element 4 always reads 1, and element 2 shows string 7396 followed by a colon and the rating.
  * Other text elements are drawn with a null string.
  */
 public static void drawInfoRows(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24:
     if (i == 4) {
      drawText(gfx, baseIdx, h, offset, sprites[i], "1");
      continue;
     }
     if (i == 2) {
      String s = new StringBuffer().append(Game.getString(7396)).append(" : ").append(Game.rating).toString();
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      continue;
     } else {
      drawText(gfx, baseIdx, h, offset, sprites[i], null);
      continue;
     }
    case 27:
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 28:
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    default:
     continue;
   }
  }
 }

 /**
  * Uses the same selection rule as animateSprites.
  */
 public static void animateLargeSprites(short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   if (27 == sprites[i][0] && sprites[i][7] < 0) {
    if (sprites[i][8] >= 0) {
     animateSprite(sprites[i]);
    }
   }
  }
 }

 /**
  * Any kind 27 or 28 element can report a hit on a probe. A dispatched hit acts and ends the scan
  * only when the element's frame is 98, 76 or 40; a hit with another frame lets the scan go on to
  * the elements below.
  */
 public static boolean handleItemTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
    case 28:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      short frame = sprites[i][7];
      if (frame == 98 || frame == 76 || frame == 40) {
       Game.clearTouch(Game.NO_TARGET);
       Game.playTone(11);
       // In battle mode, table row 4 column 11 becomes 2 unless row 1 column 1 is 6. Quest group 2
       // is finished in either case.
       if (Game.battleMode) {
        if (Inventory.table[1][1] != 6) {
         Inventory.table[4][11] = 2;
        }
        Inventory.finishQuestGroup(2);
       }
       Game.showOverlay(Game.homeMenu, false);
       // 0x10 equals 1 << 4, which matches the bit number 4 passed to isBitSet here.
       if (Game.rating >= 200 && !Tile.isBitSet(Game.flags, 4)) {
        Inventory.setRow(4, false, 0);
        Game.flags |= 0x10;
       }
       return true;
      }
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Draws nothing unless visible is set. A button whose field 16 equals selectedId gets field 11
  * set and its frame copied from field 13, while unselected buttons with id 0 or 1 go to frame 41.
  */
 public static void drawGauges(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  if (!visible) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24:
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     continue;
    case 27:
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 28:
     if (selectedId == sprites[i][16]) {
      sprites[i][11] = 1;
      setField(baseIdx, i, 7, getField(baseIdx, i, 13));
     } else if (sprites[i][16] >= 0 && sprites[i][16] <= 1) {
      setField(baseIdx, i, 7, 41);
     }
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    default:
     continue;
   }
  }
 }

 /**
  * Passes every kind 27 and 28 element, topmost first, to handleTouchSprite and stops at the first
  * one that takes the touch. A null table is logged and ignored.
  */
 public static boolean handleAnyTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   Rng.log("---------- TOUCH HERE ----------");
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
     if (true == handleTouchSprite(baseIdx, h, offset, sprites[i], touchId, dispatch)) {
      return true;
     }
     break;
    case 28:
     if (true == handleTouchSprite(baseIdx, h, offset, sprites[i], touchId, dispatch)) {
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Acts on the element's id in field 16: 0 opens overlay 22, 1 opens overlay 23 and 2 opens
  * overlay 18, each after storing the id in selectedType. Any other id takes a hit without doing
  * anything, even when dispatched.
  */
 private static boolean handleTouchSprite(int baseIdx, int h, int offset, short[] sprite, int touchId, boolean dispatch) {
  if (sprite == null) {
   return false;
  }
  switch (sprite[16]) {
   case 0:
    if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
     if (!dispatch) {
      return true;
     }
     selectedType = sprite[16];
     Game.showOverlay(22, true);
     Game.resetMenus();
     Game.playTone(11);
     return true;
    }
    break;
   case 1:
    if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
     if (!dispatch) {
      return true;
     }
     selectedType = sprite[16];
     Game.showOverlay(23, true);
     // With autoBuild on, id 1 resets the menus and centers the view on 0, 0 instead of playing
     // its tone.
     if (Game.autoBuild) {
      Game.resetMenus();
      Game.centerOn(0, 0);
     } else {
      Game.playTone(11);
     }
     return true;
    }
    break;
   case 2:
    if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
     if (!dispatch) {
      return true;
     }
     selectedType = sprite[16];
     Game.showOverlay(18, true);
     Game.resetMenus();
     Game.playTone(9);
     return true;
    }
    break;
   default:
    if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
     return true;
    }
    break;
  }
  return false;
 }

 /**
  * Fills screen 43 for the current tile. While its buildingType is at most 111 and its
  * upgradeLevel is below 2, elements 5 to 9 show icons from IconTable row upgradeLevel; the first
  * repairCount of them take frame 88 and the rest 87, so repairCount 2 gives 88, 88, 87, 87, 87.
  * Otherwise those five are hidden and element 12 is shown.
  */
 public static void drawRoster() {
  Tile t = Level.current;
  int level = t.upgradeLevel;
  int filled = t.repairCount;
  setField(43, 3, 18, 1);
  setField(43, 4, 15, 1);
  for (int i = 5; i <= 9; i++) {
   if (t.buildingType <= 111 && level < 2) {
    setField(43, i, 18, 1);
    setField(43, 10, 15, 1);
    setField(43, 11, 15, 1);
    setField(43, i, 1, IconTable.table[level][i - 5]);
    if (filled > 0) {
     setField(43, i, 7, 88);
    } else {
     setField(43, i, 7, 87);
    }
    filled--;
    setField(43, 12, 15, 0);
   } else {
    setField(43, i, 18, 0);
    setField(43, 12, 15, 1);
    setField(43, 10, 15, 0);
    setField(43, 11, 15, 0);
   }
  }
 }

 /**
  * Element 13 pops the selection. Any other element counts as hit only if it is kind 27 and
  * hitTestSprite accepts it. The table must not be null.
  */
 public static boolean handleListTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  for (int i = sprites.length - 1; i >= 0; i--) {
   short[] sprite = sprites[i];
   boolean hit;
   switch (i) {
    case 13:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (dispatch) {
       popSelection();
      }
      hit = true;
      break;
     }
     // a miss on this button is tested like any other sprite
    default:
     hit = sprite[0] == 27 && true == hitTestSprite(baseIdx, sprite, touchId, false, true);
     break;
   }
   if (hit) {
    return true;
   }
  }
  return false;
 }

 /**
  * Shared close step: clears the touch target, switches to overlay 25, plays tone 9 and leaves
  * info mode.
  */
 public static void popSelection() {
  Game.clearTouch(Game.NO_TARGET);
  Game.showOverlay(25, false);
  Game.playTone(9);
  Game.infoMode = false;
 }

 /**
  * Draws the status panel for Level.current. Text elements with field 11 equal to -1 get text
  * generated by position, element 14 always shows formatCount for the building, and kind 29
  * elements show a count, a price or a hint.
  */
 public static void drawStatusText(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   String s;
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 24: {
     s = null;
     Tile cur = Level.current;
     int category = Level.current.category;
     if (sprites[i][11] == -1) {
      switch (i) {
       case 4:
        // Category 0 shows rangeStart and, below upgrade level 2, the next gain as (+rangeSize).
        // For example, 40 and 10 give 40(+10).
        if (category == 0) {
         if (Level.current.upgradeLevel < 2) {
          s = "" + cur.rangeStart + "(+" + cur.rangeSize + ")";
         } else if (Level.current.upgradeLevel >= 2) {
          s = "" + cur.rangeStart;
         }
        } else if (category == 1) {
         // Category 1 shows the value from lookupField column 27 in tenths of a percent, rising by
         // 0.2 per upgrade level. A base of 15 reads 1.5% (+0.2%) at level 0, 1.7% (+0.2%) at
         // level 1 and 1.9% from level 2 on.
         int base = Level.lookupField(cur.buildingType, 27);
         float f1 = base;
         float f2 = base + 2;
         float f3 = base + 4;
         f1 /= 10.0F;
         f2 /= 10.0F;
         f3 /= 10.0F;
         if (Level.current.upgradeLevel == 0) {
          s = "" + String.valueOf(f1) + "%" + " (+0.2%)";
         } else if (Level.current.upgradeLevel == 1) {
          s = "" + String.valueOf(f2) + "%" + " (+0.2%)";
         } else {
          s = "" + String.valueOf(f3) + "%";
         }
        }
        break;
       case 10:
        // Elements 10 and 11 label the current and next level, counting from 1, so upgradeLevel 0
        // gives 1 and 2. Element 12 shows the current level except for categories 2 and 3.
        s = Game.getString(7435) + " " + (cur.upgradeLevel + 1);
        break;
       case 11:
        s = Game.getString(7435) + " " + (cur.upgradeLevel + 2);
        break;
       case 12:
        if (category != 2 && category != 3) {
         s = Game.getString(7435) + " " + (cur.upgradeLevel + 1);
        }
        break;
       default:
        break;
      }
     }
     if (i == 14) {
      s = formatCount(Level.current.buildingType);
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     continue;
    }
    case 27:
     drawElement(gfx, baseIdx, h, offset, sprites[i]);
     continue;
    case 29:
     if (sprites[i][16] == 0) {
      s = formatCount(Level.current.buildingType);
     } else if (sprites[i][16] == 1) {
      s = formatPrice(Level.current.buildingType);
     } else {
      // A kind 29 element with id 2 draws string 7284 only in info mode while the tile's stage is
      // below 2. Ids past 2 draw nothing.
      if (sprites[i][16] == 2 && Game.infoMode && Level.current.stage < 2) {
       drawText(gfx, baseIdx, h, offset, sprites[i], Game.getString(7284));
      }
      continue;
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     continue;
    default:
     continue;
   }
  }
 }

 /**
  * Same as animateSprites but without the null check, so callers must pass a table.
  */
 public static void animateSpritesUnchecked(short[][] sprites) {
  for (int i = 0; i < sprites.length; i++) {
   if (27 == sprites[i][0] && sprites[i][7] < 0) {
    if (sprites[i][8] >= 0) {
     animateSprite(sprites[i]);
    }
   }
  }
 }

 /**
  * Draws the results panel. detailView hides the level text and the kind 0 and 1 sprites, and the
  * icon row uses the same offsets and clamp as drawShopItems.
  */
 public static void drawStats(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 24:
     // Element 7 is skipped when count is 0, and element 11 always reads 1.
     if (i == 7 && count == 0) {
      break;
     }
     if (i == 11) {
      drawText(gfx, baseIdx, h, offset, sprites[i], "1");
      break;
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     break;
    case 25: {
     if (detailView) {
      break;
     }
     short kind = sprites[i][13];
     if (kind == 0) {
      break;
     }
     // Kind 1 passes the level through the pattern %s0, and kind 2 passes it through string 7296.
     // Kind 0 draws nothing.
     if (kind == 1) {
      String lvl = String.valueOf(Game.playerLevel);
      drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format("%s0", new String[]{String.valueOf(lvl)}));
      break;
     }
     if (kind == 2) {
      String lvl = String.valueOf(Game.playerLevel);
      drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(Game.getString(7296), new String[]{String.valueOf(lvl)}));
     }
     break;
    }
    case 27: {
     short kind = sprites[i][16];
     if (detailView) {
      if (kind == 0 || kind == 1) {
       break;
      }
     } else if (kind == 0) {
      // When field 5 is 38, the single sprite is repeated count times, 15 apart, starting at
      // -(count - 1) * 17; three copies land at -34, -19 and -4. This path does not clamp count.
      if (sprites[i][5] == 38) {
       int dx = -(count - 1) * 17;
       for (int k = 0; k < count; k++) {
        drawSprite(gfx, baseIdx, h + dx, offset, sprites[i]);
        dx += 15;
       }
       break;
      }
      int dx1 = -(count - 1) * 17;
      int dx2 = -26;
      int dx3 = -(count / 2) * 17 + 8;
      int dx4 = -(count / 2) * 17;
      if (count > 4) {
       count = 4;
      }
      for (int k = 0; k < count; k++) {
       if (count == 1) {
        drawIconAt(gfx, baseIdx, h + dx1, offset, sprites[i], Game.items[k], icons[k], -1);
        dx1 += 15;
       } else if (count == 2) {
        drawIconAt(gfx, baseIdx, h + dx3, offset, sprites[i], Game.items[k], icons[k], -1);
        dx3 += 15;
       } else if (count == 3) {
        drawIconAt(gfx, baseIdx, h + dx4, offset, sprites[i], Game.items[k], icons[k], -1);
        dx4 += 15;
       } else {
        drawIconAt(gfx, baseIdx, h + dx2, offset, sprites[i], Game.items[k], icons[k], -1);
        dx2 += 15;
       }
      }
      break;
     }
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     break;
    }
    case 28:
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     break;
    default:
     break;
   }
  }
 }

 /**
  * As in handleItemTouch, only frames 98, 76 and 40 act on a dispatched hit, and they switch to
  * Game.homeMenu.
  */
 public static boolean handleConfirm(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
    case 28:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      short frame = sprites[i][7];
      if (frame == 98 || frame == 76 || frame == 40) {
       Game.clearTouch(Game.NO_TARGET);
       Game.playTone(11);
       // Adds up the counts of goods 0 to 44. With level 6 or more, bit 3 of flags clear and at
       // least one good owned, the tutorial at state 91 starts, and flags gains 8, which is 1 << 3
       // and matches the bit tested.
       int total = 0;
       for (int j = 0; j < 45; j++) {
        total += Inventory.counts[j];
       }
       int sum = total;
       Game.showOverlay(Game.homeMenu, false);
       if (Game.playerLevel >= 6 && !Tile.isBitSet(Game.flags, 3) && sum > 0) {
        Game.showOverlay(25, false);
        // If phase 2 is running, the level is stopped and finished before the tutorial takes over.
        if (Tile.game.phase == 2) {
         Game.stopLevel();
         Tile.game.finish();
        }
        redraw = false;
        Game.tutorialActive = true;
        Game.stateCode = 91;
        Game.resetTimers();
        Game.resetDraw();
        Game.activeRow = Game.rowTable[Game.stateCode];
        Game.flags |= 8;
       }
       return true;
      }
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Draws only when visible is set. Button 2 shows frame 58 while cursorId is 36 and frame 36
  * otherwise; button 3 shows frame 73 while cursorId is 70 and frame 70 otherwise. Field 11 is
  * cleared on every button first.
  */
 public static void drawToggles(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  if (!visible) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 24:
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     break;
    case 27:
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 28:
     sprites[i][11] = 0;
     if (i == 2) {
      if (cursorId == 36) {
       sprites[i][7] = 58;
      } else {
       sprites[i][7] = 36;
      }
     } else if (i == 3) {
      if (cursorId == 70) {
       sprites[i][7] = 73;
      } else {
       sprites[i][7] = 70;
      }
     }
     drawButton(gfx, baseIdx, h, offset, sprites[i]);
     break;
    default:
     break;
   }
  }
 }

 /**
  * Button 2 turns on the automatic mode (mode 3, cap 1000, autoBuild and autoSell). Button 3 turns
  * both flags off and switches to overlay 25, and any other button only takes the touch.
  */
 public static boolean handleToggleTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 28: {
     short[] sprite = sprites[i];
     boolean hit = false;
     if (sprite != null) {
      switch (i) {
       case 2:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         hit = true;
         if (dispatch) {
          Game.mode = 3;
          Game.cap = 1000;
          Game.autoBuild = true;
          Game.autoSell = true;
          Game.playTone(11);
         }
        }
        break;
       case 3:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         hit = true;
         if (dispatch) {
          Game.autoBuild = false;
          Game.autoSell = false;
          Game.clearTouch(Game.NO_TARGET);
          Game.showOverlay(25, true);
         }
        }
        break;
       default:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         hit = true;
        }
        break;
      }
     }
     if (hit) {
      return true;
     }
     break;
    }
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Any kind 27 or 28 hit is taken and returns true, whether or not it acts.
  */
 public static boolean handleMenuTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
    case 28:
     if (hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      // Only the element whose field 8 equals 18 acts. The checks run in priority order, so a
      // pending free restore takes precedence over a pending save, and both take precedence over
      // the phase and inventory states.
      if (sprites[i][8] == 18) {
       // A pending free restore focuses the first indexed tile and shows overlay 42 after overlay
       // 25. It then clears the flag so that the next press moves on to the later checks.
       if (Game.freeRestorePending) {
        Game.showOverlay(25, true);
        Level.current = Tile.game.tiles[Level.indices[0]];
        Game.centerOn(Level.current.posX - 32, Level.current.posY - 80);
        Game.showOverlay(42, true);
        Game.showOverlay(42, true);
        Game.freeRestorePending = false;
       } else if (Game.pendingSave) {
        Game.clearTouch(Game.NO_TARGET);
        Game.showOverlay(25, true);
        Inventory.setMode(0);
        Game.pendingSave = false;
       } else if (Game.phase == 2 && Game.phaseActive) {
        Game.phaseActive = false;
        Game.phase = 4;
        Inventory.setMode(0);
       } else if (Inventory.state == 0) {
        Inventory.state = -1;
        Inventory.setMode(0);
        Game.showOverlay(37, true);
       } else {
        Inventory.setMode(5);
       }
       Game.playTone(8);
      }
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Handles the column screen of table row Inventory.sel. Element 3 applies the selected column,
  * element 11 refreshes, and elements 12 and 13 step through hand-ins.
  */
 public static boolean handleBuildTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
    case 28: {
     short[] sprite = sprites[i];
     boolean hit = false;
     if (sprite != null) {
      switch (i) {
       case 3:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         // A probe only reports the hit.
         if (!dispatch) {
          return true;
         }
         // The entry at 18 + col holds the good id in its last three digits, so 1007 gives good 7,
         // and the entry at 15 + col holds the amount. A mode of 1 at 24 + col adds the goods and
         // any other mode takes them away, with unitCount changing by the same amount.
         int itemId = Inventory.table[Inventory.sel][18 + Inventory.col] % 1000;
         int amount = Inventory.table[Inventory.sel][15 + Inventory.col];
         if (Inventory.table[Inventory.sel][24 + Inventory.col] == 1) {
          Game.unitCount += amount;
          Inventory.counts[itemId] += amount;
         } else {
          Game.unitCount -= amount;
          Inventory.counts[itemId] -= amount;
         }
         Inventory.lastCol = Inventory.col;
         Inventory.lastSel = Inventory.sel;
         Inventory.refresh(false);
         Game.refreshInventory();
         Game.playTone(11);
         hit = true;
        }
        break;
       case 11:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         // A probe only reports the hit.
         if (!dispatch) {
          return true;
         }
         // While locked, element 11 takes the touch but refreshes nothing.
         if (!Game.locked) {
          Inventory.refresh(false);
          Game.refreshInventory();
          Game.playTone(9);
         }
         hit = true;
        }
        break;
       case 12:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         // A probe only reports the hit.
         if (!dispatch) {
          return true;
         }
         // Steps from the current selection's place in the list of quests with a hand-in left.
         for (int k = 0; k < Inventory.handInQuests.length; k++) {
          if (Inventory.handInQuests[k] == Inventory.sel) {
           Inventory.showPreviousHandIn(k);
           break;
          }
         }
         Game.refreshInventory();
         // If the selection is not in handInQuests, nothing steps but the screen still refreshes.
         // The tone plays only while some hand-in remains.
         if (Inventory.handInCount > 0) {
          Game.playTone(8);
         }
         hit = true;
        }
        break;
       case 13:
        if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
         // A probe only reports the hit.
         if (!dispatch) {
          return true;
         }
         for (int k = 0; k < Inventory.handInQuests.length; k++) {
          if (Inventory.handInQuests[k] == Inventory.sel) {
           Inventory.showNextHandIn(k);
           break;
          }
         }
         Game.refreshInventory();
         if (Inventory.handInCount > 0) {
          Game.playTone(8);
         }
         hit = true;
        }
        break;
       default:
        break;
      }
     }
     if (hit) {
      return true;
     }
     break;
    }
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Handles the table row's detail screen. Elements that isEnabled rejects are skipped, so a touch
  * passes through them to the elements below.
  */
 public static boolean handleGridTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  // While viewFlag is set, every touch is taken. The row is bought and its column 31 price paid
  // only when hitIndex called with 24 returns 3.
  if (true == viewFlag) {
   // A probe only reports the hit.
   if (!dispatch) {
    return true;
   }
   if (3 == hitIndex(24, h, offset, touchId, dispatch)) {
    Inventory.buy(Inventory.sel);
    Game.payBuyOut(Inventory.table[Inventory.sel][31]);
    Inventory.refresh(false);
   }
   return true;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
    case 28:
     if (isEnabled(baseIdx, (byte) 1, i)) {
      boolean hit = false;
      short[] sprite = sprites[i];
      if (sprite != null) {
       switch (i) {
        case 2:
         if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
          // A probe only reports the hit.
          if (!dispatch) {
           return true;
          }
          Inventory.refresh(false);
          Game.refreshInventory();
          // Element 2 refreshes and then sets screen 13 element 29 to frame 30, field 10 to 1 and
          // field 24 to 7278.
          setField(13, 29, 7, 30);
          setField(13, 29, 10, 1);
          setField(13, 29, 24, 7278);
          Game.playTone(9);
          hit = true;
         }
         break;
        case 3:
         // The buy button reacts only with canBuy set and the game not locked. With fewer coins
         // than the column 31 price, it still takes the touch but buys nothing.
         if (true == hitTest(baseIdx, h, offset, sprite, touchId, true) && Game.canBuy && !Game.locked) {
          // A probe only reports the hit.
          if (!dispatch) {
           return true;
          }
          if (Game.coins >= Inventory.table[Inventory.sel][31]) {
           Inventory.buy(Inventory.sel);
           Game.payBuyOut(Inventory.table[Inventory.sel][31]);
           Inventory.refresh(false);
           Game.playTone(16);
          }
          hit = true;
         }
         break;
        case 8:
        case 15:
        case 22: {
         // Buttons 8, 15 and 22 each stand for the slot given in field 16, and Inventory.actionFor
         // decides what they do. An action of -3 means the element does not even take the touch.
         short slotIdx = sprite[16];
         int action = Inventory.actionFor(Inventory.sel, slotIdx);
         int target = Inventory.table[Inventory.sel][slotIdx + 21];
         if (true == hitTest(baseIdx, h, offset, sprite, touchId, true) && action != -3) {
          // A probe only reports the hit.
          if (!dispatch) {
           return true;
          }
          if (sprite[7] == 77) {
           Game.playTone(11);
          }
          if (Game.tutorialActive && 27 == Game.getActiveType()) {
           Game.closeMenu();
          }
          // The action runs only for a slot below the row's slot count in column 9, while not
          // locked, and when the slot's state at column slotIdx + 2 is not 5. A negative slotIdx
          // skips the state check.
          if (Inventory.table[Inventory.sel][9] > slotIdx && !Game.locked && (slotIdx < 0 || Inventory.table[Inventory.sel][slotIdx + 2] != 5)) {
           // A value of 0 or more is a message, shown under group action / 100 with the full value
           // passed along; 512 gives group 5.
           if (action >= 0) {
            redraw = false;
            Inventory.refresh(true);
            Game.playTone(10);
            showMessage(action / 100, action);
            Game.dirty = true;
            repaintAll(Rng.graphics, 1, 0, 0);
           } else if (action == -2) {
            redraw = false;
            Inventory.refresh(false);
            // Targets above 402 are moved down by 3 before Level.indices is indexed from 400. So
            // target 401 uses index 1 and target 405 uses index 2.
            int tileId = target;
            if (target > 402) {
             tileId -= 3;
            }
            Level.current = Tile.game.tiles[Level.indices[tileId - 400]];
            Game.centerOn(Level.current.posX - 32, Level.current.posY - 80);
           } else if (action == -4) {
            redraw = false;
            Inventory.refresh(false);
            // Targets from 1000 up name an icon. Below icon 9, the fixed tile at Level.slot204
            // opens with slotBase 0. From icon 9 on, every five icons belong to one indexed tile,
            // so target 1019 gives icon 19 and tile index 2.
            int iconIndex = target - 1000;
            if (iconIndex < 9) {
             Tile.slotBase = 0;
             Level.current = Tile.game.tiles[Level.slot204];
             for (int k = 0; k < 9; k++) {
              // All nine elements 13 to 21 get field 5 equal to 21 + iconIndex / 9, which is 21 on
              // this path because iconIndex is below 9.
              setField(39, k + 13, 5, 21 + iconIndex / 9);
             }
             Game.centerOn(Level.current.posX - 32, Level.current.posY - 80);
             Tile.game.pendingTile = Level.current;
             setField(39, 3, 11, 4136);
             if (Level.current.enabled) {
              Game.showOverlay(32, true);
             }
            } else {
             int tileSlot = (iconIndex - 9) / 5;
             Level.current = Tile.game.tiles[Level.indices[tileSlot]];
             Game.playTone(10);
             // slotBase is the first icon of the tile's building, five apart: 400 starts at 9, 401
             // at 14, 402 at 19, 406 at 24, 407 at 29 and 408 at 34. Other types keep the previous
             // value.
             if (Level.current.buildingType == 406) {
              Tile.slotBase = 24;
             } else if (Level.current.buildingType == 407) {
              Tile.slotBase = 29;
             } else if (Level.current.buildingType == 408) {
              Tile.slotBase = 34;
             } else if (Level.current.buildingType == 400) {
              Tile.slotBase = 9;
             } else if (Level.current.buildingType == 401) {
              Tile.slotBase = 14;
             } else if (Level.current.buildingType == 402) {
              Tile.slotBase = 19;
             }
             Game.centerOn(Level.current.posX - 32, Level.current.posY - 80);
             Tile.game.pendingTile = Level.current;
             for (int k = 0; k < 5; k++) {
              // Each of elements 13 to 17 gets icon slotBase + k, split into field 5 = index / 9 +
              // 21 and field 7 = index % 9. With slotBase 24 and k equal to 3, the index is 27,
              // field 5 is 24 and the frame is 0.
              int frame = (Tile.slotBase + k) % 9;
              setField(57, k + 13, 5, (Tile.slotBase + k) / 9 + 21);
              setField(57, k + 13, 7, frame);
             }
             if (Level.current.enabled) {
              Game.showOverlay(46, true);
             }
            }
           } else if (action == -5) {
            redraw = false;
            Inventory.refresh(false);
            Level.setMode(1);
           } else if (action == -6) {
            redraw = false;
            Inventory.refresh(false);
            if (Person.waitingAtDoor) {
             // When a person waits at the door, the view centers on that person, moved left by
             // half the current frame width and up by 30 after the view and margin offsets are
             // taken away. All four view bounds are then set to 64 and 80.
             int width = Person.persons[Person.activeSlot].sprite.font.frameWidth(Person.persons[Person.activeSlot].sprite.getFrame());
             Game.centerOn(Person.persons[Person.activeSlot].posX - Game.viewX - Game.marginX - (width >> 1), Person.persons[Person.activeSlot].posY - Game.viewY - Game.marginY - 30);
             Game.viewX1 = 64;
             Game.viewY1 = 80;
             Game.viewX2 = 64;
             Game.viewY2 = 80;
            } else {
             Level.setMode(0);
            }
           } else if (action == -7) {
            redraw = false;
            Game.closeOverlays();
            Tile tile = Inventory.tileOf(target);
            Level.viewMode = 2;
            Level.current = tile;
            Inventory.refresh(false);
            tile.onTouch();
           } else {
            redraw = false;
            Inventory.refresh(false);
            Level.setMode(0);
           }
           // Whatever the action, the same closing state follows. selectedId becomes 1 during
           // tutorial state 43 and 0 otherwise.
           pressed = false;
           quit = true;
           if (Game.tutorialActive && Game.stateCode == 43) {
            selectedId = 1;
           } else {
            selectedId = 0;
           }
           hit = true;
          }
         }
         break;
        }
        case 29:
         // Element 29 acts only while locked. It logs an event row {sel, 1, 0, 0, 0, 0, 0}, claims
         // the quest, counts a trade and leaves battle mode.
         if (true == hitTest(baseIdx, h, offset, sprite, touchId, true) && Game.locked) {
          // A probe only reports the hit.
          if (!dispatch) {
           return true;
          }
          Game.logEvents(new int[][]{
           new int[]{
            Inventory.sel, 1, 0, 0, 0, 0, 0
           }
          });
          Inventory.claimQuest();
          Game.tradeCount++;
          Game.playTone(11);
          if (Game.battleMode) {
           Game.battleMode = false;
          }
          redraw = false;
          hit = true;
         }
         break;
        default:
         if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
          // A probe only reports the hit.
          if (!dispatch) {
           return true;
          }
          hit = true;
         }
         break;
       }
      }
      // Only a hit returns true; a miss goes on to the elements below.
      if (!hit) {
       break;
      }
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Prepares screen 56 for the selected column. The icon index is the entry at 18 + col minus 1000,
  * so 1013 gives index 13, field 5 22 and frame 4. Button 3 is enabled on frame 64 when the mode
  * is 1 or enough of the good is owned, and disabled on frame 65 otherwise; the needed amount
  * keeps only the last three digits of the entry at 15 + col.
  */
 public static void refreshUpgradeIcon() {
  int enabled = 0;
  int iconIndex = Inventory.table[Inventory.sel][18 + Inventory.col] - 1000;
  int sheet = iconIndex / 9 + 21;
  int frame = iconIndex % 9;
  int button = 65;
  setField(56, 5, 5, sheet);
  setField(56, 5, 7, frame);
  int itemId = Inventory.table[Inventory.sel][18 + Inventory.col] % 1000;
  int mode = Inventory.table[Inventory.sel][24 + Inventory.col];
  int needed = Inventory.table[Inventory.sel][15 + Inventory.col] % 1000;
  if (mode == 1) {
   enabled = 1;
   button = 64;
  } else if (Inventory.counts[itemId] >= needed) {
   enabled = 1;
   button = 64;
  }
  setField(56, 3, 10, enabled);
  setField(56, 3, 7, button);
 }

 /**
  * Draws the detail screens for Inventory.sel. baseIdx picks the screen (13, 55 or 56), and each
  * screen has its own per-element rules.
  */
 public static void drawRowDetails(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 20:
     if (Game.showIds) {
      // Kind 20 shows the 1-based row number only while showIds is set. Anchor 17 is
      // Graphics.HCENTER | Graphics.TOP.
      Game.fonts[0].drawString(Rng.graphics, String.valueOf(Inventory.sel + 1), sprites[i][1] + 50, sprites[i][2] + 50, 17);
     }
     break;
    case 24: {
     String s = null;
     int itemId = Inventory.table[Inventory.sel][18 + Inventory.col] % 1000;
     if (baseIdx == 56 && i == 2) {
      s = Game.getString(Inventory.table[Inventory.sel][34 + Inventory.col]);
     } else if (baseIdx == 56 && i == 6) {
      // Element 6 on screen 56 shows just the amount when the mode is 1, and owned/needed, such as
      // 3/5, otherwise.
      if (Inventory.table[Inventory.sel][24 + Inventory.col] == 1) {
       s = new StringBuffer().append("").append(Inventory.table[Inventory.sel][15 + Inventory.col]).toString();
      } else {
       int id = Inventory.table[Inventory.sel][18 + Inventory.col] % 1000;
       s = new StringBuffer().append(Inventory.counts[id]).append("/").append(Inventory.table[Inventory.sel][15 + Inventory.col]).toString();
      }
     } else if (baseIdx == 56 && i == 4) {
      if (Inventory.table[Inventory.sel][24 + Inventory.col] == 1) {
       s = Game.getString(7605);
      } else if (Inventory.counts[itemId] >= Inventory.table[Inventory.sel][15 + Inventory.col]) {
       s = Game.getString(7607);
      } else {
       s = Game.getString(7606);
      }
     }
     if (baseIdx == 55) {
      // On screen 55, every text element is replaced by one string chosen in priority order: free
      // restore, active phase 2, inventory state 0, pending save (chosen by the kind in column
      // 33), and then column 32.
      int kind = Inventory.table[Inventory.sel][33];
      if (Game.freeRestorePending) {
       s = Game.getString(5176);
      } else if (Game.phase == 2 && Game.phaseActive) {
       s = Game.getString(5177);
      } else if (Inventory.state == 0) {
       s = Game.getString(5178);
      } else if (Game.pendingSave) {
       if (kind == 0) {
        s = Game.getString(12340);
       } else if (kind == 2) {
        s = Game.getString(12343);
       } else if (kind == 3) {
        s = Game.getString(12341);
       } else {
        s = Game.getString(12342);
       }
      } else {
       s = Game.getString(Inventory.table[Inventory.sel][32]);
      }
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     break;
    }
    case 25:
     // Up to two positive values from columns 27 and 28 are packed to the front. One value is
     // drawn in place; with two, the first goes to h + 35 and the second to h.
     if (baseIdx == 13 && sprites[i][13] == -1) {
      int first = Inventory.table[Inventory.sel][27];
      int second = Inventory.table[Inventory.sel][28];
      int found = 0;
      int[] values = new int[3];
      if (first > 0) {
       values[0] = first;
       found++;
      }
      if (second > 0) {
       values[found] = second;
       found++;
      }
      if (found == 1) {
       drawText(gfx, baseIdx, h, offset, sprites[i], new StringBuffer().append(" ").append(Rng.formatNumber(values[0], Game.numFormat)).toString());
       break;
      }
      if (found == 2) {
       drawText(gfx, baseIdx, h + 35, offset, sprites[i], new StringBuffer().append(" ").append(Rng.formatNumber(values[0], Game.numFormat)).toString());
       drawText(gfx, baseIdx, h, offset, sprites[i], new StringBuffer().append(" ").append(Rng.formatNumber(values[1], Game.numFormat)).toString());
      }
     }
     break;
    case 26:
     if (sprites[i] != null) {
      String s = Inventory.describe(sprites[i][7], sprites[i][12]);
      flip = false;
      drawTextAt(gfx, s, baseIdx, h, offset, sprites[i]);
     }
     break;
    case 27: {
     if (baseIdx == 55) {
      if (i == 5) {
       int frame = Inventory.table[Inventory.sel][30];
       // The frame comes from column 30 but is forced to 0 during phases 2 and 3 or while the
       // inventory state is 0.
       if (Game.phase > 1 && Game.phase < 4 || Inventory.state == 0) {
        frame = 0;
       }
       drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], frame);
       break;
      }
      redraw = false;
      drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      break;
     }
     if (baseIdx == 13) {
      short slotIdx = sprites[i][16];
      int slotCount = Inventory.table[Inventory.sel][9];
      // Elements whose field 16 is at or past the row's slot count (column 9) are skipped.
      // Elements with a negative field 16 are never skipped here.
      if (slotIdx >= 0 && Inventory.table[Inventory.sel][9] <= slotIdx) {
       break;
      }
      if (i == 2) {
       // Element 2 appears only when the game is not locked and no tutorial runs. Its field 10 is
       // kept at 1 when it is drawn and at 0 when it is hidden.
       if (!Game.locked && !Game.tutorialActive) {
        setField(baseIdx, i, 10, 1);
        drawSprite(gfx, baseIdx, h, offset, sprites[i]);
        break;
       }
       setField(baseIdx, i, 10, 0);
       break;
      }
      if (i == 5) {
       drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], Inventory.table[Inventory.sel][30]);
       break;
      }
      if (i == 12 || i == 19 || i == 26) {
       // Elements 12, 19 and 26 are drawn only for a slot in state 5 or during battle mode.
       if (slotIdx >= 0 && Inventory.table[Inventory.sel][slotIdx + 2] == 5 || Game.battleMode) {
        drawSprite(gfx, baseIdx, h, offset, sprites[i]);
       }
       break;
      }
      if (i == 11 || i == 18 || i == 25) {
       int icon = Inventory.iconIds[slotIdx];
       int frame = Inventory.iconFrames[slotIdx];
       if (icon != -1) {
        drawIconAt(gfx, baseIdx, h, offset, sprites[i], icon, frame, -1);
       }
       break;
      }
      if (i == 6 || i == 13 || i == 20) {
       // The frame depends on the slot count. One slot gives element 6 frame 62, two give elements
       // 6 and 13 frame 63, and three draw elements 6, 13 and 20 with frame -1.
       if (slotCount == 1 && i == 6) {
        drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 62);
        break;
       }
       if (slotCount == 2 && (i == 6 || i == 13)) {
        drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 63);
        break;
       }
       if (slotCount == 3 && (i == 6 || i == 13 || i == 20)) {
        drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], -1);
       }
       break;
      }
      // Element 31 draws frames 49 and 46 for the positive values in columns 27 and 28, packed the
      // same way as the kind 25 text. With two values, the first is drawn at h + 40 and offset +
      // 10.
      if (i == 31) {
       int first = Inventory.table[Inventory.sel][27];
       int second = Inventory.table[Inventory.sel][28];
       int found = 0;
       int[] frameIds = new int[3];
       if (first > 0) {
        frameIds[0] = 49;
        found++;
       }
       if (second > 0) {
        frameIds[found] = 46;
        found++;
       }
       if (found == 1) {
        drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], frameIds[0]);
        break;
       }
       if (found == 2) {
        drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], frameIds[1]);
        drawSpriteFrame(gfx, baseIdx, h + 40, offset + 10, sprites[i], frameIds[0]);
       }
       break;
      }
      drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      break;
     }
     if (baseIdx == 56) {
      drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     }
     break;
    }
    case 28: {
     short slotIdx = sprites[i][16];
     if (slotIdx >= 0 && Inventory.table[Inventory.sel][9] <= slotIdx) {
      break;
     }
     if (i == 3) {
      // Element 3 is drawn only when buying is possible: as a button when column 31 holds a price
      // and column 1 is not 5, and otherwise as icon 38.
      if (Game.canBuy && !Game.locked) {
       if (Inventory.table[Inventory.sel][31] > 0 && Inventory.table[Inventory.sel][1] != 5) {
        drawButton(gfx, baseIdx, h, offset, sprites[i]);
        break;
       }
       drawIcon(gfx, baseIdx, h, offset, sprites[i], 38);
      }
      break;
     }
     if (i != 8 && i != 15 && i != 22) {
      if (i == 4) {
       drawButton(gfx, baseIdx, h, offset, sprites[i]);
       break;
      }
      if (i == 29 && Game.locked) {
       drawButton(gfx, baseIdx, h, offset, sprites[i]);
      }
      break;
     }
     // Slot buttons 8, 15 and 22 follow the same rule as in handleGridTouch. Frame 77 marks the
     // button whose field 16 matches selectedId, and the rest get 76.
     int action = Inventory.actionFor(Inventory.sel, slotIdx);
     if (!Game.locked && (slotIdx < 0 || Inventory.table[Inventory.sel][slotIdx + 2] != 5) && action != -3) {
      drawButton(gfx, baseIdx, h, offset, sprites[i]);
     }
     if (selectedId == sprites[i][16]) {
      setField(baseIdx, i, 7, 77);
      break;
     }
     setField(baseIdx, i, 7, 76);
     break;
    }
    default:
     break;
   }
  }
 }

 /**
  * Draws the queue screen for Tile.game.pendingTile and Level.current, and keeps showing or hiding
  * elements through setField as timers run.
  */
 public static void drawBuildings(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 24: {
     Tile target = Tile.game.pendingTile;
     // Text elements whose field 11 is 0 or more carry the building name. Types other than 400 to
     // 408 use string 4136.
     if (sprites[i][11] >= 0) {
      String s;
      if (Level.current.buildingType == 400) {
       s = Game.getString(4181);
      } else if (Level.current.buildingType == 403) {
       s = Game.getString(4184);
      } else if (Level.current.buildingType == 406) {
       s = Game.getString(4187);
      } else if (Level.current.buildingType == 401) {
       s = Game.getString(4182);
      } else if (Level.current.buildingType == 404) {
       s = Game.getString(4185);
      } else if (Level.current.buildingType == 407) {
       s = Game.getString(4188);
      } else if (Level.current.buildingType == 402) {
       s = Game.getString(4183);
      } else if (Level.current.buildingType == 405) {
       s = Game.getString(4186);
      } else if (Level.current.buildingType == 408) {
       s = Game.getString(4189);
      } else {
       s = Game.getString(4136);
      }
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     // Elements 35 to 63 map to slot (i - 35) - (i - 35) / 2, so element 35 is slot 0, 36 and 37
     // are slot 1, and 38 and 39 are slot 2.
     if (i >= 35 && i < 64) {
      int paid = target.elapsedArr[i - 35 - (i - 35) / 2];
      int cost = target.durations[i - 35 - (i - 35) / 2];
      String s = Rng.formatNumber(Tile.slotCosts[i - 35 - (i - 35) / 2], Game.numFormat);
      // With less than 30000 left on an unlocked slot, the cost text is blanked and element 46
      // plus the slot is hidden. Element 52 plus the slot is shown once the slot has started.
      if (cost - paid < 30000 && !Level.current.isSlotLocked(i - 35 - (i - 35) / 2)) {
       setField(baseIdx, 46 + (i - 35) - (i - 35) / 2, 18, 0);
       s = " ";
       if (paid > 0) {
        setField(baseIdx, 52 + (i - 35) - (i - 35) / 2, 18, 1);
       }
      }
      // Slot 0 on screen 57 is rechecked for every such element unless the type is 204. Under
      // 30000 left, element 46 is hidden and 52 is shown if started; with 30000 or more left, 46
      // is shown again if slot 0 holds an id.
      int firstPaid = target.elapsedArr[0];
      int firstCost = target.durations[0];
      if (firstCost - firstPaid < 30000 && target.buildingType != 204) {
       setField(57, 46, 18, 0);
       if (firstPaid > 0) {
        setField(57, 52, 18, 1);
       }
      } else if (firstCost - firstPaid >= 30000 && target.buildingType != 204 && target.slotIds[0] > -1) {
       setField(57, 46, 18, 1);
       setField(57, 52, 18, 0);
      }
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     int[] paidList = target.elapsedArr;
     int[] costList = target.durations;
     // Time left is cost + 300 - (paid - 200), which is cost - paid + 500. A cost of 60000 with
     // 10000 paid gives 50500, and elements from 64 on use slot i - 64.
     int remaining = costList[i - 64] + 300 - (paidList[i - 64] - 200);
     target.computeSlotCosts();
     Rng.formatNumber((costList[i - 64] - paidList[i - 64]) / 1000, Game.numFormat);
     drawText(gfx, baseIdx, h, offset, sprites[i], formatTime(remaining).toString());
     break;
    }
    case 27:
     // Element 70 shows only outside the tutorial while nothing is selecting or pending. Element 2
     // is hidden while pending and shown otherwise, and is left alone during the tutorial.
     if (!Game.tutorialActive && !selecting && !pending) {
      setField(baseIdx, 70, 18, 1);
     } else {
      setField(baseIdx, 70, 18, 0);
     }
     if (pending && !Game.tutorialActive) {
      setField(baseIdx, 2, 18, 0);
     } else if (!Game.tutorialActive) {
      setField(baseIdx, 2, 18, 1);
     }
     if (38 == sprites[i][5] && 43 == sprites[i][7] && !Level.hasAny()) {
      drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 43);
     } else {
      if (sprites[i][5] == 38) {
       // While selecting, slot elements 22 to 27 show 68 for a slot that holds an id with
       // placedTimes 0, 67 for a blocked slot (-2) and 61 otherwise. The cursor's own slot shows
       // 120 when blocked and 90 otherwise, and elements 4 to 12 all show 115.
       if (selecting) {
        if (i >= 22 && i <= 27) {
         int slotIdx = i - 22;
         if (i != cursorId) {
          boolean waiting = Level.current.slotIds[slotIdx] > -1 && Level.current.placedTimes[slotIdx] == 0L;
          boolean blocked = Level.current.slotIds[i - 22] == -2;
          sprites[i][7] = 61;
          if (waiting) {
           sprites[i][7] = 68;
          } else if (blocked) {
           sprites[i][7] = 67;
          }
         } else if (Level.current.slotIds[i - 22] == -2) {
          sprites[i][7] = 120;
         } else {
          sprites[i][7] = 90;
         }
        } else if (i >= 4 && i <= 12) {
         sprites[i][7] = 115;
        }
       } else if (i >= 4 && i <= 12) {
        // Outside selecting, elements 4 to 12 match cursor ids 13 to 21. The element whose i + 9
        // equals cursorId shows 66, and the rest show 115.
        if (i + 9 != cursorId) {
         sprites[i][7] = 115;
        } else {
         sprites[i][7] = 66;
        }
       } else if (i >= 22 && i <= 27) {
        int slotIdx = i - 22;
        boolean waiting = Level.current.slotIds[slotIdx] > -1 && Level.current.placedTimes[slotIdx] == 0L;
        boolean blocked = Level.current.slotIds[i - 22] == -2;
        sprites[i][7] = 61;
        if (waiting) {
         sprites[i][7] = 68;
        } else if (blocked) {
         sprites[i][7] = 67;
        }
       }
      }
      drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     }
     // For elements 13 to 21, an icon i - 13 + slotBase that isTaken rejects gets a cursor,
     // centered by half of frame 31's size, with field 9 set to 1 and field 14 to 0. The other
     // elements get 0 and 2.
     if (i >= 13 && i <= 21 && !isTaken(i - 13 + Tile.slotBase)) {
      drawCursor(gfx, baseIdx, h - (cells[4][0].font.frameWidth(31) >> 1), offset - (cells[4][0].font.frameHeight(31) >> 1), sprites[i]);
      setField(baseIdx, i, 9, 1);
      if (i >= 13 && i <= 21) {
       setField(baseIdx, i, 14, 0);
      }
      break;
     }
     setField(baseIdx, i, 9, 0);
     if (i >= 13 && i <= 21) {
      setField(baseIdx, i, 14, 2);
     }
     break;
    default:
     break;
   }
  }
 }

 /**
  * Places page pageId into Level.current's queue, or records it as selected when it cannot go in.
  * The first branch runs when isTaken accepts the page outside the tutorial, or for page 0 in the
  * tutorial before Game.counter reaches 1.
  */
 public static void openPage(int pageId) {
  if (true == isTaken(pageId) && !Game.tutorialActive || Game.tutorialActive && pageId == 0 && Game.counter < 1) {
   if (busy && Game.tutorialActive) {
    return;
   }
   // Outside the tutorial, a busy screen first stores the page and switches to mode 0. pending is
   // set when there is no save and state is not 2, and it then stops the page from being placed
   // below.
   if (busy && !Game.tutorialActive) {
    selectedPage = pageId;
    setMode(0);
    if (!Game.hasSave && state != 2) {
     pending = true;
    }
    refresh();
   }
   if (Game.tutorialActive && 18 == Game.getActiveType()) {
    Game.closeMenu();
   }
   if (!pending && (Game.isUnlocked(pageId) || Game.tutorialActive)) {
    boolean anyUsed = false;
    // The tile gets state 9 when any slot already waits and 7 otherwise, decided before the new
    // page is added. For type 204 a slot waits when it has an id with nothing elapsed; for other
    // types, when it has any queue id.
    if (Level.current.buildingType == 204) {
     for (int k = 0; k < 6; k++) {
      if (Level.current.slotIds[k] > -1 && Level.current.elapsedArr[k] == 0) {
       anyUsed = true;
      }
     }
    } else {
     for (int k = 0; k < Level.current.queueIds.length; k++) {
      if (Level.current.queueIds[k] > -1) {
       anyUsed = true;
      }
     }
    }
    if (anyUsed) {
     Level.current.setTileState(9);
    } else {
     Level.current.setTileState(7);
    }
    Tile tile = Level.current;
    int screen;
    if (tile.buildingType == 204) {
     screen = 39;
    } else {
     screen = 57;
    }
    // take the first free slot
    for (int k = 0; k < 6; k++) {
     if (tile.slotIds[k] != -1) {
      continue;
     }
     tile.slotIds[k] = pageId;
     tile.placedTimes[k] = Game.nowMillis;
     // The tutorial uses a fixed duration of 3000. When all six slots are filled, the page is not
     // placed but the tone still plays.
     if (!Game.tutorialActive) {
      tile.durations[k] = Tile.getBuildTime(pageId);
     } else {
      tile.durations[k] = 3000;
     }
     tile.elapsedArr[k] = 0;
     // Durations under 30 seconds hide cost element 46 at once. Type 204 uses per-slot elements (k
     // + 28, k + 46, 34 + 2k and so on) on screen 39, while screen 57 reuses the slot 0 elements
     // for everything except the k + 28 icon.
     int seconds = tile.durations[k] / 1000;
     if (Level.current.buildingType == 204) {
      setField(screen, k + 28, 5, 21 + pageId / 9);
      setField(screen, k + 28, 7, pageId % 9);
      setField(screen, k + 28, 18, 1);
      setField(screen, k + 58, 18, 0);
      setField(screen, k + 64, 15, 1);
      setField(screen, k + 64, 11, -1);
      if (seconds < 30) {
       setField(screen, k + 46, 18, 0);
      } else {
       setField(screen, k + 46, 18, 1);
      }
      setField(screen, k + 52, 18, 0);
      setField(screen, 34 + (k << 1), 18, 1);
      setField(screen, 35 + (k << 1), 15, 1);
     } else {
      setField(screen, k + 28, 5, 21 + pageId / 9);
      setField(screen, k + 28, 7, pageId % 9);
      setField(screen, k + 28, 18, 1);
      setField(screen, 58, 18, 0);
      setField(screen, 64, 15, 1);
      setField(screen, 64, 11, -1);
      if (seconds < 30) {
       setField(screen, 46, 18, 0);
      } else {
       setField(screen, 46, 18, 1);
      }
      setField(screen, 52, 18, 0);
      setField(screen, 34, 18, 1);
      setField(screen, 35, 15, 1);
     }
     break;
    }
    Game.playTone(11);
   } else {
    // When the page cannot be placed, it is kept as selectedPage and tone 13 plays instead.
    selectedPage = pageId;
    setMode(0);
    if (!Game.hasSave && state != 2) {
     pending = true;
    }
    refresh();
    Game.playTone(13);
   }
   // In the tutorial, a placed page advances Game.counter. After the first step seen[0] is
   // cleared; outside the tutorial seen[0] is set.
   if (Game.tutorialActive && !pending) {
    Game.counter++;
   }
   if (Game.tutorialActive && Game.counter == 1) {
    seen[0] = false;
    return;
   }
   if (!Game.tutorialActive) {
    seen[0] = true;
    return;
   }
  } else if (busy && !Game.tutorialActive) {
   Game.playTone(13);
   selectedPage = pageId;
   setMode(1);
   if (!Game.hasSave && state != 2) {
    pending = true;
   }
   refresh();
  }
 }

 /**
  * Rebuilds the queue screen for Level.current. It hides some screen 39 elements during the
  * tutorial, marks items as seen by level, lays out active slots up to the first locked one, and
  * then refreshes each slot's icon, frame and timer elements.
  */
 public static void refreshCosts() {
  int screen;
  if (Level.current.buildingType == 204) {
   screen = 39;
  } else {
   screen = 57;
  }
  setField(39, 2, 18, Game.tutorialActive ? 0 : 1);
  setField(39, 38, 18, Game.tutorialActive ? 0 : 1);
  setField(39, 24, 18, Game.tutorialActive ? 0 : 1);
  setField(39, 30, 18, Game.tutorialActive ? 0 : 1);
  setField(39, 39, 15, Game.tutorialActive ? 0 : 1);
  // Items among the first 56 whose required level (itemTable column 3) is reached are marked seen.
  // Nothing here clears a mark.
  for (int k = 0; k < 56; k++) {
   int requiredLevel = Inventory.itemTable[k][3];
   if (!seen[k] && Game.playerLevel >= requiredLevel) {
    seen[k] = true;
   }
  }
  Tile.purchaseCount = 0;
  // Slots are visited in order, and the loop stops at the first locked slot, because the break is
  // reached only after the locked block. purchaseCount therefore counts active slots up to that
  // point, including the locked one if it is active.
  for (int k = 0; k < 6; k++) {
   if (Level.current.isSlotActive(k)) {
    Tile.purchaseCount++;
    layoutPanel(k);
   }
   if (!Level.current.isSlotLocked(k)) {
    continue;
   }
   int owned = k;
   int target;
   if (Level.current.buildingType == 204) {
    target = 39;
   } else {
    target = 57;
   }
   if (!Game.tutorialActive) {
    setField(target, owned + 22, 7, 67);
    setField(target, owned + 22, 18, 1);
    // Because << binds looser than +, this is 34 + (owned * 2).
    setField(target, 34 + (owned << 1), 10, 1);
    setField(target, owned + 58, 18, 0);
    setField(target, owned + 52, 18, 0);
    setField(target, owned + 46, 18, 1);
    setField(target, 34 + (owned << 1), 18, 1);
    setField(target, 35 + (owned << 1), 15, 1);
    // Every slot after the locked one is hidden.
    for (int next = owned + 1; next < 6; next++) {
     setField(target, next + 52, 18, 0);
     setField(target, next + 46, 18, 0);
     setField(target, 34 + (next << 1), 18, 0);
     setField(target, 35 + (next << 1), 15, 0);
     setField(target, next + 22, 18, 0);
     setField(target, next + 58, 18, 0);
    }
   }
   if (Game.tutorialActive) {
    setField(39, 38, 18, 0);
    setField(39, 48, 18, 0);
    setField(39, 60, 18, 0);
    setField(39, 24, 18, 0);
    setField(39, 30, 18, 0);
    setField(39, 39, 15, 0);
    setField(39, 40, 18, 0);
    setField(39, 49, 18, 0);
    setField(39, 61, 18, 0);
    setField(39, 25, 18, 0);
    setField(39, 31, 18, 0);
    setField(39, 41, 15, 0);
    setField(39, 42, 18, 0);
    setField(39, 50, 18, 0);
    setField(39, 62, 18, 0);
    setField(39, 26, 18, 0);
    setField(39, 32, 18, 0);
    setField(39, 43, 15, 0);
    setField(39, 44, 18, 0);
    setField(39, 51, 18, 0);
    setField(39, 63, 18, 0);
    setField(39, 27, 18, 0);
    setField(39, 33, 18, 0);
    setField(39, 45, 15, 0);
   }
   break;
  }
  // Three counted slots, for example, give extraSlots 1.
  extraSlots = Tile.purchaseCount - 2;
  for (int k = 0; k < 6; k++) {
   int shown = 0;
   int cost = Level.current.durations[k];
   int paid = Level.current.elapsedArr[k];
   int started = Level.current.elapsedArr[k] > 0 ? 1 : 0;
   // Screen 57 shows one timer, so its values come from slot 0 for every k.
   if (screen == 57) {
    cost = Level.current.durations[0];
    paid = Level.current.elapsedArr[0];
    started = Level.current.elapsedArr[0] > 0 ? 1 : 0;
   }
   // longWait is 1 when more than 30000 remains. It decides the cost element's visibility once the
   // slot has started or units exceed the limit.
   int longWait = cost - paid > 30000 ? 1 : 0;
   if (Level.current.buildingType == 204) {
    if (Level.current.slotIds[k] >= 0) {
     setField(39, k + 28, 5, 21 + Level.current.slotIds[k] / 9);
     setField(39, k + 28, 7, Level.current.slotIds[k] % 9);
     if (started == 0) {
      setField(39, k + 22, 7, 68);
     } else {
      setField(39, k + 22, 7, 61);
     }
     setField(39, k + 64, 11, -1);
     setField(39, k + 22, 18, 1);
     setField(39, k + 58, 18, 0);
     // While unitLimit is at least unitCount and the slot has not started, the cost element and
     // the k + 64 element stay hidden.
     if (Game.unitLimit >= Game.unitCount && started == 0) {
      setField(39, k + 46, 18, 0);
     } else {
      setField(39, k + 46, 18, longWait);
     }
     setField(39, k + 52, 18, 0);
     setField(39, 34 + (k << 1), 18, started);
     setField(39, 35 + (k << 1), 15, started);
     shown = 1;
    }
    setField(39, k + 28, 18, shown);
    if (Game.unitLimit >= Game.unitCount && started == 0) {
     setField(39, k + 64, 15, 0);
    } else {
     setField(39, k + 64, 15, shown);
    }
   } else {
    if (Level.current.slotIds[k] >= 0) {
     setField(57, k + 28, 5, 21 + Level.current.slotIds[k] / 9);
     setField(57, k + 28, 7, Level.current.slotIds[k] % 9);
     if (started == 0) {
      setField(57, 22, 7, 68);
     } else {
      setField(57, 22, 7, 61);
     }
     setField(57, 64, 11, -1);
     setField(57, 22, 18, 1);
     setField(57, 58, 18, 0);
     if (Game.unitLimit >= Game.unitCount && started == 0) {
      setField(57, 46, 18, 0);
     } else {
      setField(57, 46, 18, longWait);
     }
     setField(57, 52, 18, 0);
     setField(57, 34, 18, started);
     setField(57, 35, 15, started);
     shown = 1;
    }
    setField(57, k + 28, 18, shown);
    if (Game.unitLimit >= Game.unitCount && started == 0) {
     setField(57, k + 64, 15, 0);
    } else if (k == 0) {
     setField(57, 64, 15, shown);
    }
   }
  }
 }

 /**
  * Hides elements 52 to 57 of screen 39, one per slot.
  */
 public static void clearRows() {
  for (int i = 0; i < 6; i++) {
   setField(39, i + 52, 18, 0);
  }
 }

 /**
  * Draws the two visible stall rows, scrollOffset and scrollOffset + 1. Paired elements, such as
  * 15 and 16, serve the first and the second row.
  */
 public static void drawRowsStatus(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  String s = null;
  int now = Inventory.timeOf(Game.nowMillis);
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     // The image for a row appears only when its goods are ready, that is, when its time is 0.
     if (i == 12 || i == 13) {
      if (rows[(i - 12) + scrollOffset][1] == 0) {
       drawImage(gfx, baseIdx, h, offset, sprites[i]);
      }
     }
     break;
    case 24:
     if (i != 21 && i != 22) {
      if (i == 15 || i == 16) {
       // A row counts down 60000 from its start, so goods placed at 10000 with now at 25000 leave
       // 45000. A ready row shows string 7432 and an empty row shows no text.
       int elapsed = now - rows[(i - 15) + scrollOffset][1];
       if (rows[(i - 15) + scrollOffset][1] > -1) {
        if (rows[(i - 15) + scrollOffset][1] == 0) {
         s = Game.getString(7432);
        } else {
         s = formatTime(60000 - elapsed).toString();
        }
       } else {
        s = null;
       }
      } else if (i == 24 || i == 25) {
       // The amount shows when it is positive or when the row is ready.
       if (rows[(i - 24) + scrollOffset][2] > 0) {
        s = new StringBuffer().append("").append(rows[(i - 24) + scrollOffset][2]).toString();
       } else if (rows[(i - 24) + scrollOffset][1] == 0) {
        s = new StringBuffer().append("").append(rows[(i - 24) + scrollOffset][2]).toString();
       } else {
        s = null;
       }
      } else if (i == 27 || i == 28) {
       // An empty row reads string 7430 while its index is within unlockedCount and 7431 past it.
       // Rows past it also show rowCost in elements 30 and 31.
       if (rows[(i - 27) + scrollOffset][1] > -1) {
        s = null;
       } else if ((scrollOffset + (i - 27)) <= unlockedCount) {
        s = Game.getString(7430);
       } else {
        s = Game.getString(7431);
       }
      } else if (i == 30 || i == 31) {
       if (rows[(i - 30) + scrollOffset][1] > -1) {
        s = null;
       } else if ((scrollOffset + (i - 30)) > unlockedCount) {
        s = new StringBuffer().append("").append(rowCost).toString();
       } else {
        s = null;
       }
      } else if (i == 1) {
       s = Game.getString(7401);
      } else {
       s = null;
      }
     } else {
      // Elements 21 and 22 show the amount times the unit price from itemTable column 28, with
      // good 45 priced as 42; 4 goods at 5 read 20. A zero total still shows for a ready row.
      int amount = rows[(i - 21) + scrollOffset][2];
      int price = Inventory.itemTable[rows[(i - 21) + scrollOffset][0]][28];
      if (rows[(i - 21) + scrollOffset][0] == 45) {
       price = Inventory.itemTable[42][28];
      }
      if (amount * price > 0) {
       s = new StringBuffer().append("").append(amount * price).toString();
      } else if (rows[(i - 21) + scrollOffset][1] == 0) {
       s = new StringBuffer().append("").append(amount * price).toString();
      } else {
       s = null;
      }
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     break;
    case 27:
     if (i == 9 || i == 10) {
      if (rows[(i - 9) + scrollOffset][1] > -1) {
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      }
     } else if (i == 18 || i == 19) {
      // Elements 18 and 19 use frame 106 for a used row, 104 for an open empty row and 105 for a
      // locked one.
      if (rows[(i - 18) + scrollOffset][1] > -1) {
       drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 106);
      } else if (scrollOffset + (i - 18) <= unlockedCount) {
       drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 104);
      } else {
       drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 105);
      }
     } else if (sprites[i][7] == 65) {
      if (selectedRow == sprites[i][16]) {
       drawSpriteFrame(gfx, baseIdx, h, offset, sprites[i], 66);
      } else {
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      }
     } else if (!(Game.tutorialActive && 35 == Game.getActiveType() && i == 2)) {
      drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     }
     break;
    default:
     break;
   }
  }
 }

 /**
  * Handles the stall panel: element 2 closes, 3 and 4 scroll, and 6 to 8 act on a row. A
  * dispatched hit returns true except where the tutorial blocks elements 6 to 8.
  */
 public static boolean handleRowsTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      // slot is computed before the probe check, so even a probe overwrites it.
      slot = scrollOffset + sprites[i][16];
      if (!dispatch) {
       return true;
      }
      switch (i) {
       case 2:
        // In the tutorial, the close works only at step 37, which it also ends; any other step
        // takes the touch and does nothing.
        if (Game.tutorialActive) {
         if (37 != Game.getActiveType()) {
          return true;
         }
         Game.closeMenu();
        }
        Game.clearTouch(Game.NO_TARGET);
        Game.showOverlay(25, true);
        Game.playTone(9);
        scrollOffset = 0;
        break;
       case 3:
        if (scrollOffset > 0) {
         Game.playTone(8);
         scrollOffset--;
        }
        // At the top, the up arrow takes frame 10 and the down arrow frame 9, or only the down
        // arrow takes 11 when there is nowhere to scroll. Elsewhere the frames are 8 and 9.
        if (scrollOffset == 0) {
         if (maxRows == 0) {
          setField(54, 4, 7, 11);
         } else {
          setField(54, 3, 7, 10);
          setField(54, 4, 7, 9);
         }
        } else {
         setField(54, 3, 7, 8);
         setField(54, 4, 7, 9);
        }
        refreshRowIcons();
        break;
       case 4:
        // maxRows follows unlockedCount while it is below 8 and is set to 8 once it is 8 or more.
        // With unlockedCount 3, the view can scroll down three times.
        if (maxRows < 8) {
         maxRows = unlockedCount;
        } else {
         maxRows = 8;
        }
        if (scrollOffset < maxRows) {
         scrollOffset++;
         Game.playTone(8);
        } else {
         scrollOffset = maxRows;
        }
        if (scrollOffset == maxRows) {
         if (maxRows == 0) {
          setField(54, 3, 7, 10);
         } else {
          setField(54, 4, 7, 11);
          setField(54, 3, 7, 8);
         }
        } else {
         setField(54, 4, 7, 9);
         setField(54, 3, 7, 8);
        }
        refreshRowIcons();
        break;
       case 6:
       case 7:
       case 8:
        // In the tutorial only element 6 acts, and not at step 37.
        if (Game.tutorialActive && (i != 6 || 37 == Game.getActiveType())) {
         return false;
        }
        selectedRow = slot;
        // A used row is either collected, when its time is 0, or answered with the wait prompt
        // 7433.
        if (rows[selectedRow][1] > -1) {
         if (rows[selectedRow][1] == 0) {
          // Earnings are the unit price times the amount, paid into altCoins, so price 5 and
          // amount 4 add 20. The row is then emptied to {0, -1, 0}.
          int earned = Inventory.itemTable[rows[selectedRow][0]][28] * rows[selectedRow][2];
          if (rows[selectedRow][0] == 45) {
           earned = Inventory.itemTable[42][28] * rows[selectedRow][2];
          }
          Game.altCoins += earned;
          rows[selectedRow][0] = 0;
          rows[selectedRow][1] = -1;
          rows[selectedRow][2] = 0;
          Game.playTone(6);
         } else {
          Game.playTone(17);
          messageKind = 9;
          Game.clearTouch(Game.NO_TARGET);
          Game.showOverlay(25, true);
          messageTitle = Game.getString(7379);
          showPromptId(1, 7433);
         }
         selectedRow = homeRow;
         return true;
        }
        // An open empty row resets the sell controls on screen 53 before the goods list opens.
        // Minus, plus and confirm are disabled and the picked-good element 18 is hidden.
        quantity = 0;
        setField(53, 25, 7, 103);
        setField(53, 26, 7, 102);
        setField(53, 16, 7, 57);
        setField(53, 25, 10, 0);
        setField(53, 26, 10, 0);
        setField(53, 16, 10, 0);
        setField(53, 18, 18, 0);
        setField(53, 16, 18, 1);
        setField(53, 28, 15, 1);
        // If no goods are owned at all, prompt 7410 shows instead of the list.
        if (selectedRow <= unlockedCount) {
         int total = 0;
         for (int k = 0; k < 45; k++) {
          total += Inventory.counts[k];
         }
         if (total > 0) {
          Game.playTone(11);
          resetPages();
          Game.showOverlay(43, true);
          if (Game.tutorialActive && 35 == Game.getActiveType()) {
           Game.closeMenu();
          }
          break;
         }
         Game.playTone(17);
         Game.clearTouch(Game.NO_TARGET);
         Game.showOverlay(25, false);
         messageKind = 5;
         messageTitle = Game.getString(7379);
         showPromptId(1, 7410);
         selectedRow = homeRow;
         break;
        }
        // A row past unlockedCount is bought for rowCost coins, which opens exactly one more row.
        // With too few coins, prompt 7286 shows.
        if (Game.coins < rowCost) {
         Game.playTone(17);
         Game.clearTouch(Game.NO_TARGET);
         Game.showOverlay(25, false);
         messageKind = 5;
         messageTitle = Game.getString(7379);
         showPromptId(1, 7286);
        } else {
         unlockedCount++;
         Game.coins -= rowCost;
         if (scrollOffset < 8) {
          setField(54, 4, 7, 9);
         }
         Game.playTone(16);
        }
        selectedRow = homeRow;
        break;
       default:
        break;
      }
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * Draws the goods list. Element 29 shows the sale total and 27 the quantity, and text elements
  * with field 11 of -1 show the owned count of the good in field 13. Sprites follow their
  * highlight and arrow rules.
  */
 public static void drawItemList(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 24:
     if (i == 29) {
      // The total is unitPrice times quantity, so 6 and 3 give 18.
      String s = new StringBuffer().append("").append(unitPrice * quantity).toString();
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     if (i == 27) {
      String s = new StringBuffer().append("").append(quantity).toString();
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     if (sprites[i][11] == -1) {
      short itemId = sprites[i][13];
      String s = new StringBuffer().append("").append(Inventory.counts[itemId]).toString();
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     break;
    case 27: {
     short[] sprite = sprites[i];
     switch (sprite[5]) {
      case 4:
       switch (sprite[7]) {
        case 59:
         // Frame 59 on field 5 value 4 highlights the slot at cursor for this draw only.
         if (sprite[16] == cursor) {
          sprite[11] = 1;
         }
         drawSprite(gfx, baseIdx, h, offset, sprite);
         sprite[11] = 0;
         continue;
        default:
         drawSprite(gfx, baseIdx, h, offset, sprite);
         continue;
       }
      case 38:
       // page arrows are drawn only when there is a page that way
       switch (sprite[7]) {
        // For a frame 40 or 41 arrow, break leaves the inner switch and reaches the drawSprite
        // after it, while continue skips the draw.
        case 40:
         if (page[0] != 0) {
          break;
         }
         continue;
        case 41:
         if (page[1] != 0) {
          break;
         }
         continue;
        default:
         drawSprite(gfx, baseIdx, h, offset, sprite);
         continue;
       }
       break;
      case 41:
       // Field 5 value 41 highlights the selected element only while the touch is held.
       if (sprite[16] == selectedId && touchHeld) {
        sprite[11] = 1;
       }
       drawSprite(gfx, baseIdx, h, offset, sprite);
       sprite[11] = 0;
       continue;
      default:
       break;
     }
     drawSprite(gfx, baseIdx, h, offset, sprite);
     break;
    }
    default:
     break;
   }
  }
 }

 /**
  * Handles the goods list: element 3 goes back, 4 to 11 pick a good, 16 confirms, 22 and 23 page,
  * and 25 and 26 change the quantity. Every dispatched hit returns true, except a pick blocked in
  * the tutorial.
  */
 public static boolean handleItemListTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  if (sprites == null) {
   return false;
  }
  int lastPos = 0;
  for (int i = sprites.length - 1; i >= 0; i--) {
   switch (sprites[i][0]) {
    case 27:
     if (true == hitTest(baseIdx, h, offset, sprites[i], touchId, true)) {
      if (!dispatch) {
       return true;
      }
      switch (i) {
       case 3:
        // During the tutorial, the back element works only at step 36.
        if (Game.tutorialActive) {
         if (36 != Game.getActiveType()) {
          return true;
         }
         Game.closeMenu();
        }
        Game.playTone(9);
        Game.showOverlay(Game.homeMenu, true);
        break;
       case 4:
       case 5:
       case 6:
       case 7:
       case 8:
       case 9:
       case 10:
       case 11:
        if (Game.tutorialActive && 36 == Game.getActiveType()) {
         return false;
        }
        // The picked slot's field 16 becomes cursor. The good's icon goes to stall element row + 9
        // on screen 54, where row is selectedRow - scrollOffset, and quantity starts at 1.
        cursor = sprites[i][16];
        for (int pass = 0; pass < 4; pass++) {
         if (!dispatch) {
          return true;
         }
         int pos = cursor;
         for (int k = 0; k < 4; k++) {
          available = Inventory.counts[listItems[pos]];
          setField(53, 18, 18, 1);
          setField(53, 25, 10, 1);
          setField(53, 26, 10, 1);
          setField(53, 16, 18, 1);
          setField(53, 28, 15, 1);
          setField(53, 18, 5, 21 + listItems[pos] / 9);
          setField(53, 18, 7, listItems[pos] % 9);
          selectedItem = pos;
          unitPrice = Inventory.itemTable[listItems[pos]][28];
          if (listItems[pos] == 45) {
           unitPrice = Inventory.itemTable[42][28];
          }
         }
         int current = cursor;
         int row = selectedRow - scrollOffset;
         available = Inventory.counts[listItems[current]];
         selectedItem = current;
         unitPrice = Inventory.itemTable[listItems[current]][28];
         if (listItems[current] == 45) {
          unitPrice = Inventory.itemTable[42][28];
         }
         setField(54, row + 9, 5, 21 + listItems[current] / 9);
         setField(54, row + 9, 7, listItems[current] % 9);
         lastPos = cursor;
         quantity = 1;
        }
        // Minus and confirm are enabled on frames 35 and 84 for a quantity of 1 or more. Plus is
        // enabled on frame 83 only if more than one of the good is owned, and shows frame 102
        // otherwise.
        if (quantity < 1) {
         setField(53, 16, 7, 57);
         setField(53, 25, 7, 103);
         setField(53, 16, 10, 0);
         setField(53, 25, 10, 0);
        } else {
         setField(53, 16, 7, 35);
         setField(53, 25, 7, 84);
         setField(53, 16, 10, 1);
         setField(53, 25, 10, 1);
        }
        if (quantity > 0 && Inventory.counts[listItems[lastPos]] > 1) {
         setField(53, 26, 7, 83);
         setField(53, 26, 10, 1);
         break;
        }
        setField(53, 26, 7, 102);
        setField(53, 26, 10, 0);
        break;
       case 16: {
        if (!dispatch) {
         return true;
        }
        // A quantity above the owned count is refused, but the touch is still taken.
        if (quantity > Inventory.counts[listItems[selectedItem]]) {
         return true;
        }
        int pos = selectedItem;
        // The goods leave the inventory and fill the stall row with the amount, the placing time
        // from Inventory.timeOf and the good id. The panel then switches to overlay 47.
        Game.unitCount -= quantity;
        Inventory.counts[listItems[pos]] -= quantity;
        rows[selectedRow][2] = quantity;
        rows[selectedRow][1] = Inventory.timeOf(Game.nowMillis);
        rows[selectedRow][0] = listItems[pos];
        selectedRow -= scrollOffset;
        Game.playTone(11);
        Game.showOverlay(47, true);
        break;
       }
       case 22:
        // The next page needs room in the history, a following page and an owned good after it.
        // With goods 1, 3, 5, 7 and 8 owned, page 0 ends at 7, so fillPage(7) starts at 8 and
        // shows only good 8.
        if (historyIndex < pageHistory.length && page[1] != 0 && !noMoreItemsAfter(page[1])) {
         historyIndex++;
         page = fillPage(pageHistory[historyIndex]);
         pageHistory[historyIndex + 1] = page[1];
         cursor = 0;
         // The picked item was on the page left, so it is dropped: pick again.
         quantity = 0;
         setField(53, 16, 10, 0);
         setField(53, 18, 18, 0);
         setField(baseIdx, 23, 18, 1);
         // If nothing follows the new page, the next arrow is hidden at once.
         if (noMoreItemsAfter(page[1])) {
          setField(baseIdx, 22, 18, 0);
         }
         Game.playTone(8);
         break;
        }
        setField(baseIdx, 22, 18, 0);
        break;
       case 23:
        // The previous page reloads the stored start of the page before. cursor goes to 3, the
        // last slot, and the previous arrow hides on the first page.
        if (historyIndex > 0) {
         page = fillPage(pageHistory[historyIndex - 1]);
         historyIndex--;
         setField(baseIdx, 22, 18, 1);
         cursor = 3;
         quantity = 0;
         setField(53, 16, 10, 0);
         setField(53, 18, 18, 0);
         Game.playTone(8);
        }
        if (page[0] == 0) {
         setField(baseIdx, 23, 18, 0);
        }
        break;
       case 25:
        // Minus works only while a good is picked, which is when element 18 has field 18 set.
        // Reaching 0 disables minus and confirm and sets selectedId to 1, and plus is re-enabled
        // every time.
        if (quantity > 0 && getField(53, 18, 18) != 0) {
         if (--quantity < 1) {
          setField(53, 16, 7, 57);
          setField(53, 25, 7, 103);
          selectedId = 1;
          setField(53, 16, 10, 0);
          setField(53, 25, 10, 0);
         } else {
          setField(53, 16, 7, 35);
          setField(53, 25, 7, 84);
          setField(53, 16, 10, 1);
          setField(53, 25, 10, 1);
         }
         setField(53, 26, 7, 83);
         setField(53, 26, 10, 1);
        }
        break;
       case 26:
        // Plus stops at available. Reaching it disables plus and sets selectedId to 2, and minus
        // and confirm are enabled.
        if (quantity < available && getField(53, 18, 18) != 0) {
         if (++quantity < available) {
          setField(53, 26, 7, 83);
          setField(53, 26, 10, 1);
         } else {
          selectedId = 2;
          setField(53, 26, 7, 102);
          setField(53, 26, 10, 0);
         }
         setField(53, 16, 7, 35);
         setField(53, 25, 7, 84);
         setField(53, 16, 10, 1);
         setField(53, 25, 10, 1);
        }
        break;
       default:
        break;
      }
      return true;
     }
     break;
    default:
     break;
   }
  }
  return false;
 }

 /**
  * True when every good after itemId, up to 44, has a count of 0. With only goods 3 and 8 owned,
  * noMoreItemsAfter(8) is true and noMoreItemsAfter(3) is false.
  */
 private static boolean noMoreItemsAfter(int itemId) {
  itemId++;
  for (; itemId < 45; itemId++) {
   if (Inventory.counts[itemId] != 0) {
    return false;
   }
  }
  return true;
 }

 /**
  * Shows the first page again. pageHistory[0] is never written, so it stays 0 and the list starts
  * from good 0; the next page's start is stored right after.
  */
 private static void resetPages() {
  historyIndex = 0;
  page = fillPage(pageHistory[historyIndex]);
  pageHistory[historyIndex + 1] = page[1];
 }

 /**
  * Opens the goods list from scratch. It loads the first page, enables the paging arrows only when
  * countItemKinds is above 4, resets the stall arrows on screen 54, disables the quantity buttons
  * and refreshes the stall icons.
  */
 public static void openItemList() {
  resetPages();
  if (countItemKinds() > 4) {
   setField(53, 23, 10, 1);
   setField(53, 22, 10, 1);
   setField(53, 22, 18, 1);
  } else {
   setField(53, 23, 10, 0);
   setField(53, 22, 10, 0);
   setField(53, 23, 18, 0);
   setField(53, 22, 18, 0);
  }
  setField(54, 3, 7, 10);
  setField(54, 4, 7, 9);
  setField(53, 25, 9, 1);
  setField(53, 26, 9, 1);
  setField(53, 16, 9, 1);
  setField(53, 25, 10, 0);
  setField(53, 26, 10, 0);
  setField(53, 16, 10, 0);
  setField(53, 18, 18, 0);
  setField(53, 16, 18, 1);
  setField(53, 28, 15, 1);
  refreshRowIcons();
  Game.showOverlay(47, true);
  // the goods list returns to the stalls
  Game.homeMenu = 47;
 }

 /**
  * Copies the good icons of the two visible rows to elements 9 and 10 of screen 54, and empty rows
  * keep the icon they had. Good 13 gives field 5 22 and frame 4.
  */
 private static void refreshRowIcons() {
  for (int i = 0; i < 2; i++) {
   if (rows[i + scrollOffset][1] > -1 && rows[i + scrollOffset][0] > -1) {
    int sheet = rows[i + scrollOffset][0] / 9 + 21;
    int frame = rows[i + scrollOffset][0] % 9;
    setField(54, i + 9, 5, sheet);
    setField(54, i + 9, 7, frame);
   }
  }
 }

 // fills the four list slots with the owned items after start; returns {start, next start or 0}
 private static int[] fillPage(int start) {
  int found = 0;
  int itemId = 0;
  int[] result = new int[2];
  // A start above 0 is the last good of the previous page, so the scan begins one past it; a start
  // of 0 begins at good 0.
  if (start > 0) {
   itemId = start + 1;
  }
  listDirty = true;
  // All four slots are shown first, and the unfilled ones are hidden again after the scan.
  for (int k = 0; k < 4; k++) {
   setField(53, k + 4, 18, 1);
   setField(53, k + 8, 18, 1);
   setField(53, k + 12, 15, 1);
  }
  while (itemId < 45) {
   // Goods 42, 43 and 44 never appear in the list.
   if (itemId == 42 || itemId == 43 || itemId == 44) {
    itemId++;
    continue;
   }
   if (Inventory.counts[itemId] != 0) {
    setField(53, found + 8, 5, 21 + itemId / 9);
    setField(53, found + 8, 7, itemId % 9);
    setField(53, found + 12, 13, itemId);
    listItems[found] = itemId;
    shownIds[found] = itemId;
    found++;
   }
   // Stopping before the increment leaves itemId on the fourth good, which becomes the next page's
   // start. A scan that reaches 45 returns 0 in that place instead.
   if (found == 4) {
    break;
   }
   itemId++;
  }
  for (; found < 4; found++) {
   setField(53, found + 4, 18, 0);
   setField(53, found + 8, 18, 0);
   setField(53, found + 12, 15, 0);
  }
  if (itemId >= 45) {
   result[0] = start;
  } else {
   result[0] = start;
   result[1] = itemId;
  }
  return result;
 }

 /**
  * Draws the upgrade cost screen for Level.current: labels, buy prices for missing parts,
  * owned/needed counts and building names.
  */
 public static void drawUpgradeCosts(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  int kind = Level.current.buildingType % 100;
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 24: {
     short row = sprites[i][13];
     // Kinds 6 to 8 (buildings 406 to 408) use rows 3 to 5.
     if (kind > 5) {
      kind -= 3;
     }
     // A missing part costs 100 per unit, so needing 5 while owning 2 shows 300. Repeating the
     // kind adjustment on each element does not change kind again, because the result is at most
     // 5.
     int price = (Hud.costs[kind][row] - Inventory.counts[Hud.ids[kind][row]]) * 100;
     if (i == 3) {
      String s = Game.getString(5169);
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     if (i != 30 && i != 31 && i != 32 && i != 33 && i != 34) {
      // Element 7 is blank for the first building of each group (400, 403, 406). Element 8 shows +
      // 2.0 % for the second building and + 3.0 % for the third.
      if (i == 7) {
       String s;
       if (Level.current.buildingType != 400 && Level.current.buildingType != 403 && Level.current.buildingType != 406) {
        s = Game.getString(7438);
       } else {
        s = null;
       }
       drawText(gfx, baseIdx, h, offset, sprites[i], s);
       break;
      }
      if (i == 8) {
       String s;
       if (Level.current.buildingType != 401 && Level.current.buildingType != 404 && Level.current.buildingType != 407) {
        if (Level.current.buildingType != 402 && Level.current.buildingType != 405 && Level.current.buildingType != 408) {
         s = null;
        } else {
         s = "+ 3.0 %";
        }
       } else {
        s = "+ 2.0 %";
       }
       drawText(gfx, baseIdx, h, offset, sprites[i], s);
       break;
      }
      // Element 6 fills string 7436 with another building's name while an unlock flag is 0. For
      // 401 that is string 4181 while unlockFlags[4][0] is 0, and 402, 407 and 408 check columns
      // 1, 3 and 4.
      if (i == 6) {
       String s = Game.getString(7436);
       if (Level.current.buildingType == 401 && Game.unlockFlags[4][0] == 0) {
        drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(s, new String[]{Game.getString(4181)}));
        break;
       }
       if (Level.current.buildingType == 402 && Game.unlockFlags[4][1] == 0) {
        drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(s, new String[]{Game.getString(4182)}));
        break;
       }
       if (Level.current.buildingType == 407 && Game.unlockFlags[4][3] == 0) {
        drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(s, new String[]{Game.getString(4187)}));
        break;
       }
       if (Level.current.buildingType == 408 && Game.unlockFlags[4][4] == 0) {
        drawText(gfx, baseIdx, h, offset, sprites[i], Rng.format(s, new String[]{Game.getString(4188)}));
        break;
       }
       drawText(gfx, baseIdx, h, offset, sprites[i], null);
       break;
      }
      drawText(gfx, baseIdx, h, offset, sprites[i], null);
      break;
     }
     String s = new StringBuffer().append("").append(price).toString();
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     break;
    }
    case 25: {
     StringBuffer buffer = new StringBuffer();
     if (kind > 5) {
      kind -= 3;
     }
     short row = sprites[i][13];
     buffer.append(new StringBuffer().append(Inventory.counts[Hud.ids[kind][row]]).append(" / ").append(Hud.costs[kind][row]).toString());
     drawText(gfx, baseIdx, h, offset, sprites[i], buffer.toString());
     break;
    }
    case 27:
     if (i == 37) {
      if (Level.current.buildingType != 400 && Level.current.buildingType != 403 && Level.current.buildingType != 406) {
       drawSprite(gfx, baseIdx, h, offset, sprites[i]);
      }
      break;
     }
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 30: {
     String s;
     // Field 16 of 0 gives the building's first string (4181 to 4189), and other values give its
     // second string (4290 to 4298). Any type outside the listed ones falls to 4189 or 4298.
     if (sprites[i][16] == 0) {
      if (Level.current.buildingType == 400) {
       s = Game.getString(4181);
      } else if (Level.current.buildingType == 403) {
       s = Game.getString(4184);
      } else if (Level.current.buildingType == 406) {
       s = Game.getString(4187);
      } else if (Level.current.buildingType == 401) {
       s = Game.getString(4182);
      } else if (Level.current.buildingType == 404) {
       s = Game.getString(4185);
      } else if (Level.current.buildingType == 407) {
       s = Game.getString(4188);
      } else if (Level.current.buildingType == 402) {
       s = Game.getString(4183);
      } else if (Level.current.buildingType == 405) {
       s = Game.getString(4186);
      } else {
       s = Game.getString(4189);
      }
     } else if (Level.current.buildingType == 400) {
      s = Game.getString(4290);
     } else if (Level.current.buildingType == 403) {
      s = Game.getString(4293);
     } else if (Level.current.buildingType == 406) {
      s = Game.getString(4296);
     } else if (Level.current.buildingType == 401) {
      s = Game.getString(4291);
     } else if (Level.current.buildingType == 404) {
      s = Game.getString(4294);
     } else if (Level.current.buildingType == 407) {
      s = Game.getString(4297);
     } else if (Level.current.buildingType == 402) {
      s = Game.getString(4292);
     } else if (Level.current.buildingType == 405) {
      s = Game.getString(4295);
     } else {
      s = Game.getString(4298);
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], s);
     break;
    }
    default:
     break;
   }
  }
 }

 /**
  * Handles the upgrade cost screen: element 1 closes, 2 pays, 20 to 24 buy missing parts with
  * coins, and 35 opens the parts detail. Other kind 27 elements are tested with hitTestSprite, and
  * the table must not be null.
  */
 public static boolean handleUpgradeTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  for (int i = sprites.length - 1; i >= 0; i--) {
   short[] sprite = sprites[i];
   boolean hit;
   switch (i) {
    case 1:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (dispatch) {
       Game.clearTouch(Game.NO_TARGET);
       Game.showOverlay(25, false);
       // The close tone is skipped while confirmed is set.
       if (!confirmed) {
        Game.playTone(9);
       }
      }
      hit = true;
      break;
     }
     hit = false;
     break;
    case 2:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (dispatch) {
       payForUpgrade();
       Game.playTone(11);
      }
      hit = true;
      break;
     }
     hit = false;
     break;
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (!dispatch) {
       hit = true;
       break;
      }
      // The part is i - 20 of the building's kind, so 401 is kind 1 and 406 becomes kind 3 once 3
      // is taken off.
      int part = i - 20;
      int kind = Level.current.buildingType - 400;
      if (kind > 2 || kind > 2) {
       kind -= 3;
      }
      int itemId = Hud.ids[kind][part];
      // Missing units cost 100 coins each, so missing 3 costs 300. Without enough coins, prompt
      // 7286 shows and hit stays false, so the scan goes on to lower elements.
      int missing = Hud.costs[kind][part] - Inventory.counts[itemId];
      int price = missing * 100;
      if (Game.coins < price) {
       Game.playTone(17);
       Game.clearTouch(Game.NO_TARGET);
       Game.showOverlay(25, false);
       messageKind = 5;
       messageTitle = Game.getString(7379);
       showPromptId(1, 7286);
       hit = false;
       break;
      }
      // The bought units are added to both the good's count and unitCount. The part's buy elements
      // (20 + part, 25 + part and 30 + part) then switch to the paid state.
      Inventory.counts[itemId] += missing;
      Game.unitCount += missing;
      Game.coins -= price;
      setField(baseIdx, part + 20, 18, 1);
      setField(baseIdx, part + 20, 10, 0);
      setField(baseIdx, part + 20, 7, 38);
      setField(baseIdx, part + 25, 18, 0);
      setField(baseIdx, part + 30, 15, 0);
      // Element 2 is enabled on frame 64 for the first building of a group, or for the others once
      // their unlock flag is 1. Otherwise it is disabled without changing its frame.
      if (Level.current.buildingType != 400 && Level.current.buildingType != 403 && Level.current.buildingType != 406) {
       if (Level.current.buildingType == 401 && Game.unlockFlags[4][0] == 1 || Level.current.buildingType == 407 && Game.unlockFlags[4][3] == 1) {
        setField(baseIdx, 2, 10, 1);
        setField(baseIdx, 2, 7, 64);
       } else if (Level.current.buildingType == 402 && Game.unlockFlags[4][1] == 1 || Level.current.buildingType == 408 && Game.unlockFlags[4][4] == 1) {
        setField(baseIdx, 2, 10, 1);
        setField(baseIdx, 2, 7, 64);
       } else {
        setField(baseIdx, 2, 10, 0);
       }
      } else {
       setField(baseIdx, 2, 10, 1);
       setField(baseIdx, 2, 7, 64);
      }
      // The confirm then follows the panel's own rule: every part, the price and the unlock.
      updateRowColors();
      Game.playTone(16);
      hit = true;
      break;
     }
     hit = false;
     break;
    case 35:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (!dispatch) {
       hit = true;
       break;
      }
      // Each building type sets three sheet elements (13 to 15) on screen 59 and the first of its
      // five icons. Types outside 400 to 402 and 406 to 408 leave firstIcon at -1.
      int firstIcon = -1;
      int q;
      if ((q = Level.current.buildingType) == 400) {
       firstIcon = 9;
       setField(59, 13, 18, 1);
       setField(59, 14, 18, 1);
       setField(59, 15, 18, 1);
       setField(59, 13, 5, 45);
       setField(59, 14, 5, 48);
       setField(59, 15, 5, 62);
      } else if (q == 401) {
       firstIcon = 14;
       setField(59, 13, 18, 1);
       setField(59, 13, 5, 50);
       setField(59, 14, 18, 0);
       setField(59, 15, 18, 1);
       setField(59, 15, 5, 66);
      } else if (q == 402) {
       firstIcon = 19;
       setField(59, 13, 18, 1);
       setField(59, 13, 5, 53);
       setField(59, 14, 18, 0);
       setField(59, 15, 18, 1);
       setField(59, 15, 5, 57);
      } else if (q == 406) {
       firstIcon = 24;
       setField(59, 13, 18, 1);
       setField(59, 13, 5, 47);
       setField(59, 14, 18, 0);
       setField(59, 15, 18, 1);
       setField(59, 15, 5, 65);
      } else if (q == 407) {
       firstIcon = 29;
       setField(59, 13, 18, 1);
       setField(59, 13, 5, 49);
       setField(59, 14, 18, 1);
       setField(59, 14, 5, 52);
       setField(59, 15, 18, 1);
       setField(59, 15, 5, 70);
      } else if (q == 408) {
       firstIcon = 34;
       setField(59, 13, 18, 1);
       setField(59, 13, 5, 55);
       setField(59, 14, 18, 1);
       setField(59, 14, 5, 72);
       setField(59, 15, 18, 1);
       setField(59, 15, 5, 61);
      }
      // Every slot is cleared before the three sheets are loaded, so the new screen starts from
      // empty slots.
      for (int k = 0; k < Hud.slots.length; k++) {
       clearSlot(k);
      }
      int[] sheets = new int[3];
      for (int k = 0; k < sheets.length; k++) {
       sheets[k] = getField(59, k + 13, 5);
       loadSheet(sheets[k]);
      }
      // Five icons starting at firstIcon go to elements 8 to 12. firstIcon 14 gives field 5 22
      // with frames 5 to 8 for icons 14 to 17, then 23 with frame 0 for icon 18.
      for (int k = 0; k < 5; k++) {
       int frame = (firstIcon + k) % 9;
       setField(59, k + 8, 5, (firstIcon + k) / 9 + 21);
       setField(59, k + 8, 7, frame);
      }
      // The confirm on screen 59 copies screen 42's confirm. If that one shows frame 64, this one
      // is enabled on 64 and hidden while confirmed; otherwise it shows disabled on frame 65.
      if (getField(42, 2, 7) == 64) {
       if (confirmed) {
        setField(59, 2, 18, 0);
        setField(59, 2, 10, 0);
       } else {
        setField(59, 2, 18, 1);
        setField(59, 2, 10, 1);
       }
       setField(59, 2, 10, 1);
       setField(59, 2, 7, 64);
      } else {
       setField(59, 2, 18, 1);
       setField(59, 2, 10, 0);
       setField(59, 2, 7, 65);
      }
      Game.playTone(10);
      Game.showOverlay(49, true);
      hit = true;
      break;
     }
     hit = false;
     break;
    default:
     hit = sprite[0] == 27 && hitTestSprite(baseIdx, sprite, touchId, true, true);
     break;
   }
   if (hit) {
    return true;
   }
  }
  return false;
 }

 /**
  * Recomputes screen 42 from the current counts: part icons, buy buttons when tokens are held,
  * which part gets focus, and whether the confirm is enabled.
  */
 public static void updateRowColors() {
  int q;
  // price is the value in lookupField column 6, which is compared against altCoins below. kind is
  // type - 400, reduced by 3 above 405, so 406 to 408 share rows 3 to 5 with 403 to 405.
  int price = Level.lookupField(q = Level.current.buildingType, 6);
  int kind = q - 400;
  if (Level.current.buildingType > 405) {
   kind -= 3;
  }
  boolean unlocked = false;
  boolean focusSet = false;
  boolean allReady = false;
  boolean anyMissing = false;
  for (int part = 0; part < Hud.ids[kind].length; part++) {
   int shown = 0;
   // A part with an id of 0 or less gets shown equal to 0, which hides its icon elements 10 + part
   // and 15 + part below.
   if (Hud.ids[kind][part] > 0) {
    shown = 1;
    int sheet = 21 + Hud.ids[kind][part] / 9;
    int frame = Hud.ids[kind][part] % 9;
    setField(42, part + 10, 5, sheet);
    setField(42, part + 10, 7, frame);
   } else {
    setField(42, part + 20, 18, 0);
   }
   // With tokens held, every buy button shows, and a part still short gets its buy elements active
   // on frame 34. The first short part sets focusIndex: part 0 to 1, part 1 to 0 and part 4 to 2,
   // while a first short part 2 or 3 leaves it unchanged.
   if (Game.tokens > 0) {
    setField(42, part + 20, 18, 1);
    if (Inventory.counts[Hud.ids[kind][part]] < Hud.costs[kind][part]) {
     setField(42, part + 25, 18, 1);
     setField(42, part + 30, 15, 1);
     setField(42, part + 20, 10, 1);
     setField(42, part + 20, 7, 34);
     if (!focusSet) {
      switch (part + 20) {
       case 20:
        focusIndex = 1;
        break;
       case 21:
        focusIndex = 0;
        break;
       case 24:
        focusIndex = 2;
        break;
       default:
        break;
      }
      focusSet = true;
     }
    } else {
     setField(42, part + 25, 18, 0);
     setField(42, part + 30, 15, 0);
     setField(42, part + 20, 10, 0);
     setField(42, part + 20, 7, 38);
    }
   } else {
    setField(42, part + 25, 18, 0);
    setField(42, part + 30, 15, 0);
    setField(42, part + 20, 10, 0);
    setField(42, part + 20, 18, 0);
   }
   setField(42, part + 10, 18, shown);
   setField(42, part + 15, 15, shown);
   // allReady ends true only if every part with a cost of 0 or more is covered. Once one part is
   // short, anyMissing keeps allReady false for the rest of the loop.
   if (Hud.costs[kind][part] >= 0) {
    if (Inventory.counts[Hud.ids[kind][part]] >= Hud.costs[kind][part] && !anyMissing) {
     allReady = true;
    } else {
     anyMissing = true;
     allReady = false;
    }
    // Kinds 0 and 3 need no unlock. Kinds 1 and 4 need unlockFlags[4][0] or [4][3], and kinds 2
    // and 5 need [4][1] or [4][4].
    if (kind != 0 && kind != 3) {
     if (kind == 1 && Game.unlockFlags[4][0] == 1 || kind == 4 && Game.unlockFlags[4][3] == 1) {
      unlocked = true;
     } else if (kind == 2 && Game.unlockFlags[4][1] == 1 || kind == 5 && Game.unlockFlags[4][4] == 1) {
      unlocked = true;
     } else {
      unlocked = false;
     }
    } else {
     unlocked = true;
    }
   }
  }
  // The confirm is enabled when all parts are ready, the building is unlocked, and either altCoins
  // reach price or confirmed is set.
  if (allReady && (Game.altCoins >= price || confirmed) && unlocked) {
   setField(42, 2, 7, 64);
   setField(42, 2, 10, 1);
  } else {
   setField(42, 2, 7, 65);
   setField(42, 2, 10, 0);
  }
  // A pending pick hides the close only where the restore can be confirmed.
  if (confirmed && unlocked) {
   setField(42, 1, 18, 0);
   setField(42, 35, 18, 0);
   return;
  }
  setField(42, 1, 18, 1);
  setField(42, 35, 18, 1);
 }

 /**
  * Switches to overlay 25 with tone 9 and always returns true.
  */
 public static boolean confirmAction() {
  Game.clearTouch(Game.NO_TARGET);
  Game.showOverlay(25, false);
  Game.playTone(9);
  return true;
 }

 /**
  * Does nothing unless good 45 is owned. It spends a fixed amount for types 400, 403 and 406,
  * takes each part's cost from the counts and unitCount, marks the tile upgraded in state 2,
  * reloads and redraws it, opens overlay 34 and clears confirmed.
  */
 private static void payForUpgrade() {
  if (Inventory.counts[45] > 0) {
   if (Level.current.buildingType == 400) {
    Inventory.spend(40);
   } else if (Level.current.buildingType == 403) {
    Inventory.spend(115);
   } else if (Level.current.buildingType == 406) {
    Inventory.spend(77);
   }
   // Parts with a negative cost are skipped.
   if (Level.current.buildingType == 400) {
    for (int k = 0; k < Hud.ids[0].length; k++) {
     if (Hud.costs[0][k] >= 0) {
      Inventory.counts[Hud.ids[0][k]] -= Hud.costs[0][k];
      Game.unitCount -= Hud.costs[0][k];
     }
    }
   } else if (Level.current.buildingType == 401) {
    for (int k = 0; k < Hud.ids[1].length; k++) {
     if (Hud.costs[1][k] >= 0) {
      Inventory.counts[Hud.ids[1][k]] -= Hud.costs[1][k];
      Game.unitCount -= Hud.costs[1][k];
     }
    }
   } else if (Level.current.buildingType == 402) {
    for (int k = 0; k < Hud.ids[2].length; k++) {
     if (Hud.costs[2][k] >= 0) {
      Inventory.counts[Hud.ids[2][k]] -= Hud.costs[2][k];
      Game.unitCount -= Hud.costs[2][k];
     }
    }
   } else if (Level.current.buildingType == 406) {
    for (int k = 0; k < Hud.ids[3].length; k++) {
     if (Hud.costs[3][k] >= 0) {
      Inventory.counts[Hud.ids[3][k]] -= Hud.costs[3][k];
      Game.unitCount -= Hud.costs[3][k];
     }
    }
   } else if (Level.current.buildingType == 407) {
    for (int k = 0; k < Hud.ids[4].length; k++) {
     if (Hud.costs[4][k] >= 0) {
      Inventory.counts[Hud.ids[4][k]] -= Hud.costs[4][k];
      Game.unitCount -= Hud.costs[4][k];
     }
    }
   } else if (Level.current.buildingType == 408) {
    for (int k = 0; k < Hud.ids[5].length; k++) {
     if (Hud.costs[5][k] >= 0) {
      Inventory.counts[Hud.ids[5][k]] -= Hud.costs[5][k];
      Game.unitCount -= Hud.costs[5][k];
     }
    }
   }
   Level.current.setTileState(2);
   Level.current.upgraded = true;
   Level.current.loadTile();
   Level.current.redraw();
   Game.clearTouch(Game.NO_TARGET);
   Game.showOverlay(34, true);
   confirmed = false;
   // lastPage records the type, with 406 to 408 mapped to 403 to 405.
   if (Level.current.buildingType > 405) {
    Game.lastPage = Level.current.buildingType - 3;
    return;
   }
   Game.lastPage = Level.current.buildingType;
  }
 }

 /**
  * Element 5 shows the building's name string by type, using 4189 for any type not listed. Other
  * elements are drawn as they are.
  */
 public static void drawTitle(Graphics gfx, int baseIdx, int h, int offset, short[][] sprites) {
  if (sprites == null) {
   return;
  }
  int q = Level.current.buildingType;
  for (int i = 0; i < sprites.length; i++) {
   switch (sprites[i][0]) {
    case 23:
     drawImage(gfx, baseIdx, h, offset, sprites[i]);
     break;
    case 24:
     if (i == 5) {
      String s;
      if (q == 400) {
       s = Game.getString(4181);
      } else if (q == 403) {
       s = Game.getString(4184);
      } else if (q == 406) {
       s = Game.getString(4187);
      } else if (q == 401) {
       s = Game.getString(4182);
      } else if (q == 404) {
       s = Game.getString(4185);
      } else if (q == 407) {
       s = Game.getString(4188);
      } else if (q == 402) {
       s = Game.getString(4183);
      } else if (q == 405) {
       s = Game.getString(4186);
      } else {
       s = Game.getString(4189);
      }
      drawText(gfx, baseIdx, h, offset, sprites[i], s);
      break;
     }
     drawText(gfx, baseIdx, h, offset, sprites[i], null);
     break;
    case 27:
     drawSprite(gfx, baseIdx, h, offset, sprites[i]);
     break;
    default:
     break;
   }
  }
 }

 /**
  * Element 2 pays for the upgrade and element 16 switches to overlay 35. Other kind 27 elements
  * are only hit tested, and the table must not be null.
  */
 public static boolean handleUpgradeConfirmTouch(int baseIdx, int h, int offset, short[][] sprites, int touchId, boolean dispatch) {
  for (int i = sprites.length - 1; i >= 0; i--) {
   short[] sprite = sprites[i];
   boolean hit;
   switch (i) {
    case 2:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (dispatch) {
       payForUpgrade();
       Game.playTone(11);
      }
      hit = true;
      break;
     }
     hit = false;
     break;
    case 16:
     if (true == hitTest(baseIdx, h, offset, sprite, touchId, true)) {
      if (dispatch) {
       Game.showOverlay(35, true);
       Game.playTone(9);
      }
      hit = true;
      break;
     }
     hit = false;
     break;
    default:
     hit = sprite[0] == 27 && hitTestSprite(baseIdx, sprite, touchId, true, true);
     break;
   }
   if (hit) {
    return true;
   }
  }
  return false;
 }
}
