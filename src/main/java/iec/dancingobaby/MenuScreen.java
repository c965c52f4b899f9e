/*
 * Drives the game's front-end menus: two logo reveals, a sound prompt, a horizontally sliding main
 * menu carousel, volume, instructions and about pages, an exit confirmation, and the
 * stage-selection grid. A single integer state picks which branch runs in update, keyPressed,
 * paintBackground and paintMenu. The owner calls update with the held-key bits and then the paint
 * methods each frame, and calls keyPressed on key events. Images are loaded and dropped in
 * numbered groups through loadResources and releaseResources, and the paint code for a state
 * assumes that state's groups are loaded. Stage-select drawing and page easing read and write
 * fields of a StageSelectMenu, and paintSlide runs a separate timed animation of soft-key strips.
 */
package iec.dancingobaby;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds every menu image plus the counters for each screen, and takes the shared background image
 * from the GameView passed to the constructor.
 */
public final class MenuScreen {
    private Image logo1;
    private Image logo2;
    private Image mainBack;
    /**
     * Shared backdrop copied from the canvas's backImage. It is drawn behind dialogs and the sound
     * prompt, and releaseResources never clears it.
     */
    Image background;
    private Image titleImage;
    /**
     * Two images. Index 0 is a strip whose upper half is the empty volume bar and whose lower half
     * is the filled bar. Index 1 is an end icon that is split in halves on either side of the bar.
     */
    private Image[] musicIcons;
    private Image okIcon;
    private Image backIcon;
    private Image nextIcon;
    private Image softStopIcon;
    private Image soundIcon;
    private Image exitIcon;
    /**
     * One font shared by all instances, taken from GameConfig when the class loads and used for
     * the scrolling text pages.
     */
    static Font font;
    /**
     * Current screen: 0 is the main carousel, 2 volume, 3 instructions, 4 about, 5 exit
     * confirmation and 7 stage select. 21 and 22 are the two logo reveals, and 20 is a one-frame
     * step back to 0 after the logos.
     */
    int state;
    private int gridCols;
    private int gridRows;
    /**
     * Per-cell reveal thresholds for the logos, indexed [row][col]. A cell stays covered in white
     * while its value exceeds flashCounter.
     */
    private int[][] grid;
    /**
     * Vertical strip of five labels, each stringHeight tall, for carousel items 1 to 5 in order.
     */
    private Image menuStrings;
    private Image menuItem;
    private Image arrow;
    /**
     * Default arrow size. Loading group 9 replaces it with the real half-width and height of the
     * arrow image.
     */
    private int arrowHalfWidth;
    private int arrowHeight;
    /**
     * Arrow bob counter running 0 to 6. It advances once per main-menu paint, and each arrow moves
     * outward by itemOffset/2 pixels.
     */
    private int itemOffset;
    /**
     * Carousel item from 1 to 5, wrapping at both ends: 1 stage select, 2 volume, 3 instructions,
     * 4 about, 5 exit.
     */
    private int selectedItem;
    /**
     * Horizontal slide of the label strips in pixels. A move sets it to plus or minus itemWidth,
     * and update eases it back to 0.
     */
    private int scrollOffset;
    private int scrollSpeed;
    private int itemY;
    private int stringHeight;
    private int itemWidth;
    /**
     * True while the exit confirmation covers the carousel in state 5.
     */
    private boolean showDialog;
    /**
     * True until a soft key dismisses the sound prompt. While it is set, keyPressed handles
     * nothing else in state 0.
     */
    private boolean showTitle;
    Image dialogFrame;
    int dialogX;
    int dialogY;
    /**
     * Scrolling text for the instructions or about page. It is created when state 3 or 4 opens and
     * cleared on the next main-menu paint.
     */
    ScrollText textBox;
    /**
     * Pixels the text box moves per key press or per frame while a key is held.
     */
    private int moveStep;
    private MusicPlayer music;
    StageSelectMenu stageSelect;
    private GameView canvas;
    private Image slideTop;
    private Image slideTriangle;
    /**
     * Start time of the current timed hold in paintSlide. 0 means the hold has not started yet.
     */
    private long slideTime;
    /**
     * Vertical offset in pixels for the slide animation. What it measures depends on slideState.
     */
    private int slideOffset;
    /**
     * Step of paintSlide's animation, from 1 to 8. Step 5 draws nothing.
     */
    int slideState;
    /**
     * Volume level restored when the volume page is cancelled.
     */
    int savedSelection;
    /**
     * Volume level from 0 to 5. playMusic sets the volume to 20 times this value.
     */
    int selection;
    /**
     * Direction of flashCounter: true counts up, false counts down.
     */
    private boolean rising;
    /**
     * Reveal threshold for the logos, counting up from 1 to 15 and then back down to 0.
     */
    private int flashCounter;
    private Random random;

    static {
        // Copies GameConfig's font once for every instance, so GameConfig.font must be set up
        // before this class is first used.
        MenuScreen.font = GameConfig.font;
    }

    /**
     * Fills the reveal grid with random thresholds. It then loads groups 1, 3, 5, 9 and 10 so the
     * logos, backdrop, dialog frame, main menu images and soft-key images are ready before the
     * first paint.
     */
    MenuScreen(final GameView canvas) {
        this.gridCols = GameConfig.logoGridCols;
        this.gridRows = GameConfig.logoGridRows;
        this.grid = new int[this.gridRows][this.gridCols];
        this.arrowHalfWidth = 16;
        this.arrowHeight = 22;
        this.itemOffset = 0;
        this.selectedItem = 1;
        this.scrollOffset = 0;
        this.scrollSpeed = GameConfig.menuScrollSpeed;
        this.itemY = GameConfig.menuItemY;
        this.showDialog = false;
        this.showTitle = true;
        this.moveStep = GameConfig.textScrollStep;
        this.slideTime = 0L;
        this.slideOffset = 0;
        // The slide animation starts at step 1, a 1.5 s hold with the top strip shown.
        this.slideState = 1;
        this.savedSelection = 2;
        // The default level of 2 gives a volume of 40 once playMusic(true) runs.
        this.selection = 2;
        this.rising = true;
        this.flashCounter = 1;
        this.canvas = canvas;
        // Each cell's threshold is drawn independently from ResourceUtil.randomOffset(0, 15),
        // which gives the logo a scattered reveal pattern.
        for (int i = this.gridCols - 1; i >= 0; --i) {
            for (int j = this.gridRows - 1; j >= 0; --j) {
                this.grid[j][i] = ResourceUtil.randomOffset(0, 15);
            }
        }
        this.loadResources(1);
        this.loadResources(3);
        this.loadResources(5);
        this.loadResources(9);
        this.loadResources(10);
        this.state = 0;
    }

    /**
     * Resets the clip to the full screen, then draws the main backdrop only for the carousel and
     * exit states. Every other state relies on paintMenu to cover the screen.
     */
    final void paintBackground(final Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        switch (this.state) {
            case 0:
            case 5: {
                g.drawImage(this.mainBack, 0, 0, 0);
            }
            case 20: {}
            default: {}
        }
    }

    /**
     * Draws one soft-key icon 3 pixels in from a bottom corner; side 0 is bottom-left and any
     * other side is bottom-right. Icon 0 is OK and 1 is back. On the left any other value draws
     * next; on the right, 2 draws next and any other value draws the stop icon.
     */
    final void paintSoftKeys(final Graphics g, final int side, final int icon) {
        GameView.clipToScreen(g);
        if (side == 0) {
            if (icon == 0) {
                g.drawImage(this.okIcon, 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            else if (icon == 1) {
                g.drawImage(this.backIcon, 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            else {
                g.drawImage(this.nextIcon, 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else if (icon == 0) {
            g.drawImage(this.okIcon, ScreenSize.screenWidth - 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (icon == 1) {
            g.drawImage(this.backIcon, ScreenSize.screenWidth - 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (icon == 2) {
            g.drawImage(this.nextIcon, ScreenSize.screenWidth - 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else {
            g.drawImage(this.softStopIcon, ScreenSize.screenWidth - 3, ScreenSize.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the foreground for the current state. Several branches narrow the clip and reset it
     * with GameView.clipToScreen before later full-screen drawing, so keep those resets when
     * adding steps.
     */
    final void paintMenu(final Graphics g) {
        switch (this.state) {
            case 2: {
                // Shift binds more loosely than subtraction, so each coordinate is (screen size
                // minus image size) divided by 2, which centres the backdrop.
                g.drawImage(this.background, ScreenSize.screenWidth - this.background.getWidth() >> 1, ScreenSize.screenHeight - this.background.getHeight() >> 1, 0);
                g.drawImage(this.dialogFrame, this.dialogX, this.dialogY, 0);
                this.drawTitle(g, 0, 0, ScreenSize.screenWidth, this.dialogY, 1);
                // The bar is centred horizontally inside the dialog frame and placed one third of
                // the frame's height down.
                final int barX = this.dialogX + (this.dialogFrame.getWidth() - this.musicIcons[0].getWidth() >> 1);
                final int barY = this.dialogY + this.dialogFrame.getHeight() / 3;
                final int barWidth = this.musicIcons[0].getWidth();
                // Only half the strip's height shows at a time, so barHeight is half the image.
                final int barHeight = this.musicIcons[0].getHeight() >> 1;
                g.setClip(barX, barY, barWidth, barHeight);
                g.drawImage(this.musicIcons[0], barX, barY, 0);
                // the lower half of the strip is the filled bar, clipped to the volume level
                g.setClip(barX, barY, this.selection * barWidth / 5, barHeight);
                // Drawing the strip one barHeight higher brings its lower, filled half into the
                // clipped area. For example, with a 100-pixel bar and selection 3 the fill is 60
                // pixels wide; selection 0 fills nothing.
                g.drawImage(this.musicIcons[0], barX, barY - barHeight, 0);
                final int iconHalfWidth = this.musicIcons[1].getWidth() >> 1;
                final int iconY = barY + (barHeight - this.musicIcons[1].getHeight() >> 1);
                final int iconHeight = this.musicIcons[1].getHeight();
                // The first clip shows the end icon's left half just left of the bar. The second
                // clip shows its right half just right of the bar.
                g.setClip(barX - iconHalfWidth, iconY, iconHalfWidth, iconHeight);
                g.drawImage(this.musicIcons[1], barX - iconHalfWidth, iconY, 0);
                g.setClip(barX + this.musicIcons[0].getWidth(), iconY, iconHalfWidth, iconHeight);
                g.drawImage(this.musicIcons[1], barX + this.musicIcons[0].getWidth() - iconHalfWidth, iconY, 0);
                GameView.clipToScreen(g);
                // The volume page offers back on the left and OK on the right.
                this.paintSoftKeys(g, 0, 1);
                this.paintSoftKeys(g, 1, 0);
                return;
            }
            // Logo reveal: the screen is filled white and the logo centred, then each grid cell
            // whose threshold exceeds flashCounter is painted over in white. As the counter rises,
            // more of the logo shows.
            case 21: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                final int xo = (ScreenSize.screenWidth - this.logo1.getWidth()) / 2;
                final int yo = (ScreenSize.screenHeight - this.logo1.getHeight()) / 2;
                g.drawImage(this.logo1, xo, yo, 0);
                for (int i = this.gridCols - 1; i >= 0; --i) {
                    for (int j = this.gridRows - 1; j >= 0; --j) {
                        if (this.grid[j][i] > this.flashCounter) {
                            // Each cell is one pixel larger than width/cols to close gaps left by
                            // integer division. For a 101-pixel logo and 10 columns, each cell is
                            // 10 wide plus 1.
                            g.fillRect(xo + i * this.logo1.getWidth() / this.gridCols, yo + j * this.logo1.getHeight() / this.gridRows, this.logo1.getWidth() / this.gridCols + 1, this.logo1.getHeight() / this.gridRows + 1);
                        }
                    }
                }
                return;
            }
            // Same reveal as state 21, using the second logo.
            case 22: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                final int xo = (ScreenSize.screenWidth - this.logo2.getWidth()) / 2;
                final int yo = (ScreenSize.screenHeight - this.logo2.getHeight()) / 2;
                g.drawImage(this.logo2, xo, yo, 0);
                for (int i = this.gridCols - 1; i >= 0; --i) {
                    for (int j = this.gridRows - 1; j >= 0; --j) {
                        if (this.grid[j][i] > this.flashCounter) {
                            g.fillRect(xo + i * this.logo2.getWidth() / this.gridCols, yo + j * this.logo2.getHeight() / this.gridRows, this.logo2.getWidth() / this.gridCols + 1, this.logo2.getHeight() / this.gridRows + 1);
                        }
                    }
                }
                return;
            }
            case 0:
            case 5: {
                final int w = this.itemWidth;
                final int h = this.menuItem.getHeight();
                final int x = ScreenSize.screenWidth - w >> 1;
                final int y = this.itemY;
                g.drawImage(this.menuItem, x, y, 0);
                // Each arrow uses one half of the arrow image. The left half is clipped just left
                // of the item box and the right half just right of it, and both are pushed outward
                // by itemOffset/2 to make them bob.
                g.setClip(x - this.arrowHalfWidth - 3 - this.itemOffset / 2, y + (h - this.arrowHeight >> 1), this.arrowHalfWidth, this.arrowHeight);
                g.drawImage(this.arrow, x - this.arrowHalfWidth - 3 - this.itemOffset / 2, y + (h - this.arrowHeight >> 1), 0);
                g.setClip(x + w + 3 + this.itemOffset / 2, y + (h - this.arrowHeight >> 1), this.arrowHalfWidth, this.arrowHeight);
                // Drawing the image arrowHalfWidth further left puts its right half inside the
                // clip.
                g.drawImage(this.arrow, x + w + 3 + this.itemOffset / 2 - this.arrowHalfWidth, y + (h - this.arrowHeight >> 1), 0);
                GameView.clipToScreen(g);
                // Clips to the item box, so neighbouring labels only show while they slide in.
                g.setClip(x, y, w, h);
                final int offsetX = x + (w - this.menuStrings.getWidth() >> 1);
                final int offsetY = y + (h - this.stringHeight >> 1);
                final int sh = this.stringHeight;
                // Three copies of the label strip are drawn one item-width apart: previous,
                // current and next. Each copy is shifted up so the wanted row lands in the box,
                // because row k sits at offsetY - k*sh.
                if (this.selectedItem - 2 >= 0) {
                    g.drawImage(this.menuStrings, offsetX - w - this.scrollOffset, offsetY - (this.selectedItem - 2) * sh, 0);
                }
                else {
                    // The neighbour before item 1 wraps to row 4, which is item 5.
                    g.drawImage(this.menuStrings, offsetX - w - this.scrollOffset, offsetY - 4 * sh, 0);
                }
                // The current item shows row selectedItem-1, so item 3 shows the strip shifted up
                // by two label heights.
                g.drawImage(this.menuStrings, offsetX - this.scrollOffset, offsetY - (this.selectedItem - 1) * sh, 0);
                if (this.selectedItem < 5) {
                    g.drawImage(this.menuStrings, offsetX + w - this.scrollOffset, offsetY - this.selectedItem * sh, 0);
                }
                else {
                    // The neighbour after item 5 wraps to row 0, which is item 1.
                    g.drawImage(this.menuStrings, offsetX + w - this.scrollOffset, offsetY, 0);
                }
                // The exit confirmation draws the backdrop over the whole carousel, then the
                // frame, the centred exit image, title band 4, and back and OK keys.
                if (this.showDialog) {
                    GameView.clipToScreen(g);
                    g.drawImage(this.background, 0, 0, 0);
                    g.drawImage(this.dialogFrame, this.dialogX, this.dialogY, 0);
                    g.drawImage(this.exitIcon, ScreenSize.screenWidth - this.exitIcon.getWidth() >> 1, ScreenSize.screenHeight - this.exitIcon.getHeight() >> 1, 0);
                    this.drawTitle(g, 0, 0, ScreenSize.screenWidth, this.dialogY, 4);
                    this.paintSoftKeys(g, 0, 1);
                    this.paintSoftKeys(g, 1, 0);
                }
                else if (this.showTitle) {
                    GameView.clipToScreen(g);
                    g.drawImage(this.background, 0, 0, 0);
                    g.drawImage(this.soundIcon, ScreenSize.screenWidth - this.soundIcon.getWidth() >> 1, ScreenSize.screenHeight - this.soundIcon.getHeight() >> 1, 0);
                }
                else if (++this.itemOffset > 6) {
                    this.itemOffset = 0;
                }
                // Text pages return to state 0, so the text box is dropped on the first carousel
                // frame after leaving them.
                if (this.textBox != null) {
                    this.textBox = null;
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                g.drawImage(this.background, ScreenSize.screenWidth - this.background.getWidth() >> 1, ScreenSize.screenHeight - this.background.getHeight() >> 1, 0);
                g.drawImage(this.dialogFrame, this.dialogX, this.dialogY, 0);
                // 139 as an RGB value is 0x00008B, and it is set just before the text box paints.
                g.setColor(139);
                this.textBox.paint(g);
                // The about page uses title band 2 and the instructions page uses band 3.
                if (this.state == 4) {
                    this.drawTitle(g, 0, 0, ScreenSize.screenWidth, this.dialogY, 2);
                }
                else {
                    this.drawTitle(g, 0, 0, ScreenSize.screenWidth, this.dialogY, 3);
                }
                // Text pages offer only a back key on the left.
                this.paintSoftKeys(g, 0, 1);
                break;
            }
            case 7: {
                final StageSelectMenu menu = this.stageSelect;
                g.drawImage(menu.background, 0, 0, 0);
                final int top = menu.marginY;
                GameView.logic.drawTitle(g, 0, 0, ScreenSize.screenWidth, top, 0);
                final int cellWidth = menu.cellWidth;
                final int cellHeight = menu.cellHeight;
                final int tileInsetX = cellWidth - menu.iconWidth >> 1;
                final int left = menu.marginX;
                final int tileTop = top + (cellHeight - menu.iconHalfHeight >> 1);
                // Number of pages is totalStages divided by the cells per page, rounded up. For
                // example, 20 stages on a 3 by 3 page give 2 full pages plus a remainder of 2, so
                // 3 pages.
                int pages = menu.totalStages / (menu.rows * menu.cols);
                if (menu.totalStages % (menu.rows * menu.cols) > 0) {
                    ++pages;
                }
                final int tileWidth = menu.iconWidth;
                final int tileHeight = menu.iconHalfHeight;
                // The width of each tile is split into three slots, one per star.
                final int starSlot = tileWidth / 3;
                final int cursorWidth = menu.selectImage.getWidth();
                final int cursorHeight = menu.selectImage.getHeight();
                // The grid area runs from left to left+pageWidth; every tile, cursor and digit is
                // clipped to it horizontally.
                final int pageWidth = cellWidth * menu.cols;
                // slots 0, 1 and 2 are the previous, current and next page; the side pages show only while scrolling
                for (int slot = 0; slot < 3; ++slot) {
                    // The previous page is drawn only while scrollOffset is negative and the next
                    // page only while it is positive; at rest only the current page is drawn.
                    if ((slot != 0 || menu.scrollOffset < 0) && (slot != 2 || menu.scrollOffset > 0)) {
                        for (int row = 0; row < menu.rows; ++row) {
                            for (int col = 0; col < menu.cols; ++col) {
                                int rowIndex;
                                // Rows are counted across all pages, so page p owns rows p*rows to
                                // (p+1)*rows-1. On the first page the previous slot wraps to the
                                // last page; with 3 pages of 3 rows that is rows 6 to 8.
                                if (menu.pageIndex == 0 && slot == 0) {
                                    rowIndex = row + (pages + slot - 1) * menu.rows;
                                }
                                else if (menu.pageIndex == pages - 1 && slot == 2) {
                                    // On the last page the next slot wraps to page 0, because
                                    // (slot-1-1) is 0 for slot 2.
                                    rowIndex = row + (slot - 1 - 1) * menu.rows;
                                }
                                else {
                                    // Otherwise the slot shows pageIndex-1, pageIndex or
                                    // pageIndex+1; for example, pageIndex 1 and slot 2 start at
                                    // row 2*rows.
                                    rowIndex = row + (menu.pageIndex + slot - 1) * menu.rows;
                                }
                                // Cells holding "w" are skipped entirely, with no tile, cursor or
                                // stars.
                                if (rowIndex >= 0 && !menu.cells[rowIndex][col].equals("w")) {
                                    // Each slot is offset by one full page width, and the scroll
                                    // offset is subtracted from all of them, so the three pages
                                    // slide together.
                                    final int cellX = left + tileInsetX + col * cellWidth - menu.scrollOffset + (slot - 1) * cellWidth * menu.cols;
                                    final int cellY = tileTop + row * cellHeight;
                                    // The selection cursor is drawn first, centred on the tile, so
                                    // the tile is painted over it.
                                    if (menu.selRow == rowIndex && menu.selCol == col) {
                                        final int cursorX = cellX + (tileWidth - cursorWidth >> 1);
                                        final int cursorY = cellY + (tileHeight - cursorHeight >> 1);
                                        // The clip cuts off any part of the cursor outside the
                                        // grid. For example, a 40-pixel cursor starting 10 pixels
                                        // left of left keeps a 30-pixel clip beginning at left.
                                        if (cursorX < left) {
                                            g.setClip(left, cursorY, cursorWidth - (left - cursorX), cursorHeight);
                                        }
                                        else if (cursorX + cursorWidth > left + pageWidth) {
                                            g.setClip(cursorX, cursorY, cursorWidth - (cursorX + cursorWidth - left - pageWidth), cursorHeight);
                                        }
                                        else {
                                            g.setClip(cursorX, cursorY, cursorWidth, cursorHeight);
                                        }
                                        g.drawImage(menu.selectImage, cursorX, cursorY, 0);
                                    }
                                    // The same horizontal clipping is applied to the tile, so
                                    // tiles on sliding pages are cut at the grid edges.
                                    if (cellX < left) {
                                        g.setClip(left, cellY, tileWidth - (left - cellX), tileHeight);
                                    }
                                    else if (cellX + tileWidth > left + pageWidth) {
                                        g.setClip(cellX, cellY, tileWidth - (cellX + tileWidth - left - pageWidth), tileHeight);
                                    }
                                    else {
                                        g.setClip(cellX, cellY, tileWidth, tileHeight);
                                    }
                                    // A cell other than "n" holds the stage label and gets the
                                    // icon, number and stars; "n" gets the else branch.
                                    if (!menu.cells[rowIndex][col].equals("n")) {
                                        g.drawImage(menu.iconImage, cellX, cellY, 0);
                                        // stage number, drawn digit by digit from the digit strip and clipped to the grid
                                        final String label = menu.cells[rowIndex][col];
                                        final int digitWidth = menu.digitWidth;
                                        final int digitHeight = menu.numberHeight;
                                        final Image digits = menu.numberImage;
                                        final int gridHeight = cellHeight * menu.rows;
                                        // The label is centred on the tile. Each digit is cut from
                                        // numberImage, where digit c starts c*digitWidth pixels
                                        // in.
                                        final int textX = cellX + (tileWidth - label.length() * digitWidth >> 1);
                                        final int textY = cellY + (tileHeight - digitHeight >> 1);
                                        for (int d = 0; d < label.length(); ++d) {
                                            // The clip for each digit is the overlap of the digit
                                            // box with the grid area: horizontally left to
                                            // left+pageWidth, vertically tileTop to
                                            // tileTop+gridHeight. Sizes clamp to zero when the two
                                            // do not overlap.
                                            final int clipRight = textX + d * digitWidth + digitWidth < left + pageWidth ? textX + d * digitWidth + digitWidth : left + pageWidth;
                                            final int clipLeft = left > textX + d * digitWidth ? left : textX + d * digitWidth;
                                            final int clipBottom = textY + digitHeight < tileTop + gridHeight ? textY + digitHeight : tileTop + gridHeight;
                                            final int clipTop = tileTop > textY ? tileTop : textY;
                                            int clipWidth = clipRight - clipLeft;
                                            int clipHeight = clipBottom - clipTop;
                                            if (clipWidth < 0) {
                                                clipWidth = 0;
                                            }
                                            if (clipHeight < 0) {
                                                clipHeight = 0;
                                            }
                                            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                                            // Subtracting (char - 48) * digitWidth slides the
                                            // strip so the wanted digit lands in the clip. For
                                            // label "12" with digitWidth 8, the second digit's
                                            // strip is drawn 16 pixels left of its box.
                                            g.drawImage(digits, textX + d * digitWidth - (label.charAt(d) - 48) * digitWidth, textY, 0);
                                        }
                                        // A stage's record is read from levels at the flat index
                                        // rowIndex*cols+col. Element 0 is its star count.
                                        final int[] record = (int[]) menu.levels.elementAt(rowIndex * menu.cols + col);
                                        for (int star = 0; star < 3; ++star) {
                                            // Stars numbered within the count are passed true and
                                            // the rest false, so a count of 2 gives true, true,
                                            // false. Each star is centred in its third of the
                                            // tile, just below it.
                                            if (star + 1 > record[0]) {
                                                menu.drawStar(g, star * starSlot + cellX + (starSlot - menu.starWidth >> 1), cellY + tileHeight, false, left, pageWidth);
                                            }
                                            else {
                                                menu.drawStar(g, star * starSlot + cellX + (starSlot - menu.starWidth >> 1), cellY + tileHeight, true, left, pageWidth);
                                            }
                                        }
                                    }
                                    else {
                                        // locked stage: the lower half of the tile image
                                        g.drawImage(menu.iconImage, cellX, cellY - tileHeight, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // Clip is reset before the soft keys, which are drawn through GameView.logic with
                // back on the left and next on the right.
                GameView.clipToScreen(g);
                GameView.logic.paintSoftKeys(g, 0, 1);
                GameView.logic.paintSoftKeys(g, 1, 2);
                return;
            }
            default: {}
        }
    }

    /**
     * Advances and draws one frame of the soft-key slide animation. Each call moves slideOffset by
     * 1 or 2 pixels, so the speed follows the paint rate. The normal cycle is 1 (hold the top
     * strip 1.5 s), 2 (the strip slides down out of view), 3 (the triangle rises) and 4 (hold 1 s,
     * then the triangle slides down), ending at 5. Entry 8 leads on to 6, where the strip rises,
     * and 7, which holds and returns to 1.
     */
    public final void paintSlide(final Graphics g) {
        switch (this.slideState) {
            case 8: {
                // The triangle drops 2 pixels per frame from its rest position.
                this.slideOffset += 2;
                g.drawImage(this.slideTriangle, 4, ScreenSize.screenHeight - this.slideTriangle.getHeight() + this.slideOffset, 0);
                if (this.slideOffset >= this.slideTriangle.getHeight()) {
                    // The offset resets to the top strip's height so state 6 starts with the strip
                    // just below the screen edge.
                    this.slideOffset = this.slideTop.getHeight();
                    this.slideState = 6;
                    break;
                }
                break;
            }
            case 6: {
                this.slideOffset -= 2;
                g.drawImage(this.slideTop, 4, ScreenSize.screenHeight - this.slideTop.getHeight() + this.slideOffset, 0);
                // The rise stops at -5, leaving the strip 5 pixels above the bottom edge, the rest
                // position used by states 1 and 7.
                if (this.slideOffset <= -5) {
                    this.slideOffset = 0;
                    this.slideState = 7;
                    break;
                }
                break;
            }
            case 7: {
                // The first frame only records the start time; the strip is drawn at rest
                // throughout the hold.
                if (this.slideTime == 0L) {
                    this.slideTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - this.slideTime > 1500L) {
                    // After 1.5 s, step 7 returns to 1, which holds again before the strip slides
                    // out.
                    this.slideState = 1;
                    this.slideTime = 0L;
                    this.slideOffset = 0;
                }
                g.drawImage(this.slideTop, 4, ScreenSize.screenHeight - this.slideTop.getHeight() - 5, 0);
                break;
            }
            case 1: {
                if (this.slideTime == 0L) {
                    this.slideTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - this.slideTime > 1500L) {
                    this.slideState = 2;
                    this.slideTime = 0L;
                    this.slideOffset = 0;
                }
                g.drawImage(this.slideTop, 4, ScreenSize.screenHeight - this.slideTop.getHeight() - 5, 0);
                break;
            }
            case 2: {
                // Slides down 1 pixel per frame from the rest position.
                ++this.slideOffset;
                g.drawImage(this.slideTop, 4, ScreenSize.screenHeight - this.slideTop.getHeight() - 5 + this.slideOffset, 0);
                // Leaves once the strip has moved its own height plus the 5-pixel gap, which puts
                // it fully below the screen.
                if (this.slideOffset >= this.slideTop.getHeight() + 5) {
                    // The triangle starts one triangle height below its rest spot, just off
                    // screen, and rises to offset 0.
                    this.slideOffset = this.slideTriangle.getHeight();
                    this.slideState = 3;
                    break;
                }
                break;
            }
            case 3: {
                --this.slideOffset;
                g.drawImage(this.slideTriangle, 4, ScreenSize.screenHeight - this.slideTriangle.getHeight() + this.slideOffset, 0);
                if (this.slideOffset <= 0) {
                    this.slideOffset = 0;
                    // Clearing slideTime makes step 4 start a fresh 1 s hold.
                    this.slideTime = 0L;
                    this.slideState = 4;
                    break;
                }
                break;
            }
            case 4: {
                if (this.slideTime == 0L) {
                    this.slideTime = System.currentTimeMillis();
                    g.drawImage(this.slideTriangle, 4, ScreenSize.screenHeight - this.slideTriangle.getHeight(), 0);
                    break;
                }
                // After the hold the triangle drops 2 pixels per frame; before it, the triangle
                // stays drawn at rest.
                if (System.currentTimeMillis() - this.slideTime > 1000L) {
                    this.slideOffset += 2;
                    g.drawImage(this.slideTriangle, 4, ScreenSize.screenHeight - this.slideTriangle.getHeight() + this.slideOffset, 0);
                    // Once fully off screen the animation parks in step 5, which draws nothing.
                    if (this.slideOffset >= this.slideTriangle.getHeight()) {
                        this.slideOffset = this.slideTop.getHeight();
                        this.slideState = 5;
                        break;
                    }
                    break;
                }
                else {
                    g.drawImage(this.slideTriangle, 4, ScreenSize.screenHeight - this.slideTriangle.getHeight(), 0);
                    break;
                }
            }
            case 5: {}
        }
    }

    /**
     * Starts the animation at step 8, 7 or 6; any other value leaves it unchanged. Each entry
     * clears slideTime so a hold restarts, and 8 and 6 set the starting offset those steps expect.
     */
    public final void setSlideState(final int state) {
        switch (state) {
            case 8: {
                this.slideState = 8;
                this.slideTime = 0L;
                this.slideOffset = 0;
                break;
            }
            case 7: {
                this.slideState = 7;
                this.slideTime = 0L;
                break;
            }
            case 6: {
                this.slideState = 6;
                this.slideTime = 0L;
                this.slideOffset = this.slideTop.getHeight();
                break;
            }
        }
    }

    /**
     * Draws one of five equal-height bands stacked in titleImage, centred in a box of the given
     * width and height measured from the screen origin. index 0 to 4 picks the band, and the clip
     * hides the others; a 200-pixel-tall image gives 40-pixel bands, so index 2 is drawn 80 pixels
     * up. Needs group 2 loaded and resets the clip afterwards.
     */
    public final void drawTitle(final Graphics gc, final int x, final int y, final int width, final int height, final int index) {
        final int sw = this.titleImage.getWidth();
        final int sh = this.titleImage.getHeight() / 5;
        final int xo = width - sw >> 1;
        final int yo = height - sh >> 1;
        gc.setClip(xo, yo, sw, sh);
        gc.drawImage(this.titleImage, xo, yo - index * sh, 0);
        GameView.clipToScreen(gc);
    }

    /**
     * Per-frame step that receives the bits of the keys currently held. It eases slide offsets,
     * scrolls text while keys are held, and times the logo reveal.
     */
    final void update(final int keyStates) {
        switch (this.state) {
            case 0: {
                // Eases the carousel slide toward 0 and clamps so it never overshoots. With
                // itemWidth 100 and scrollSpeed 30, the offset goes 100, 70, 40, 10, then 0.
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.scrollSpeed;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                        break;
                    }
                    break;
                }
                else if (this.scrollOffset < 0) {
                    this.scrollOffset += this.scrollSpeed;
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3:
            case 4: {
                // Scrolling repeats every frame while a key is held. Holding up and down together
                // cancels out.
                if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                    this.textBox.scroll(-this.moveStep);
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                    this.textBox.scroll(this.moveStep);
                    break;
                }
                break;
            }
            case 7: {
                final StageSelectMenu menu = this.stageSelect;
                // Eases the stage page slide toward 0 by GameConfig.pageScrollSpeed per frame,
                // with the same clamping as the carousel.
                if (menu.scrollOffset > 0) {
                    menu.scrollOffset -= GameConfig.pageScrollSpeed;
                    if (menu.scrollOffset < 0) {
                        menu.scrollOffset = 0;
                    }
                }
                else if (menu.scrollOffset < 0) {
                    menu.scrollOffset += GameConfig.pageScrollSpeed;
                    if (menu.scrollOffset > 0) {
                        menu.scrollOffset = 0;
                    }
                }
                break;
            }
            case 20: {
                // After both logos, the next frame switches to the carousel.
                this.state = 0;
                break;
            }
            case 21:
            case 22: {
                // At the peak of 15, ResourceUtil.sleepMillis is called with 1200 ms and the
                // counter turns to fall. At 0 it turns to rise again.
                if (this.flashCounter == 15) {
                    ResourceUtil.sleepMillis(1200L);
                    this.rising = false;
                }
                else if (this.flashCounter == 0) {
                    this.rising = true;
                }
                if (this.rising) {
                    ++this.flashCounter;
                }
                else {
                    --this.flashCounter;
                }
                // When the counter falls back to 0, logo 1 gives way to logo 2 and logo 2 gives
                // way to state 20, and each finished logo image is dropped. On the next frame the
                // counter is 0, so it rises again for the second logo.
                if (this.flashCounter == 0) {
                    switch (this.state) {
                        case 21: {
                            this.state = 22;
                            this.logo1 = null;
                            break;
                        }
                        case 22: {
                            this.state = 20;
                            this.logo2 = null;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles one key press for the current state: it switches states, loads resources as pages
     * open, and can end the MIDlet. Negative codes are matched alongside the numeric keypad
     * constants.
     */
    final void keyPressed(final int keyCode) {
        // On the sound prompt, -7 sets selection to 0, so a later playMusic(true) uses volume 0;
        // -6 keeps the current level. Any other key leaves the prompt up.
        if (this.state == 0 && this.showTitle) {
            if (keyCode == -7) {
                this.selection = 0;
                this.showTitle = false;
            }
            else if (keyCode == -6) {
                this.showTitle = false;
            }
            return;
        }
        switch (this.state) {
            case 2: {
                switch (keyCode) {
                    // On the volume page, 8, 4, -2 and -3 lower the level, and 6, 2, -4 and -1
                    // raise it; the level is clamped to 0 through 5.
                    case Canvas.KEY_NUM8:
                    case -2:
                    case Canvas.KEY_NUM4:
                    case -3: {
                        --this.selection;
                        if (this.selection < 0) {
                            this.selection = 0;
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM6:
                    case -4:
                    case -1:
                    case Canvas.KEY_NUM2: {
                        ++this.selection;
                        if (this.selection > 5) {
                            this.selection = 5;
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM5:
                    case -5:
                    case -7: {
                        // Confirming keeps the new level. If the running scene has pendingExit
                        // set, the flag is cleared and control goes to stage select with the game
                        // view in state 1; otherwise it returns to the carousel.
                        this.savedSelection = this.selection;
                        if (GameMID.gameView.scene != null && GameMID.gameView.scene.pendingExit) {
                            GameMID.gameView.scene.pendingExit = false;
                            this.state = 7;
                            GameMID.gameView.state = 1;
                            break;
                        }
                        this.state = 0;
                        break;
                    }
                    case -6: {
                        // Cancelling restores the level saved when the page opened, then routes
                        // exactly like confirming.
                        this.selection = this.savedSelection;
                        if (GameMID.gameView.scene != null && GameMID.gameView.scene.pendingExit) {
                            GameMID.gameView.scene.pendingExit = false;
                            this.state = 7;
                            GameMID.gameView.state = 1;
                            break;
                        }
                        this.state = 0;
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4: {
                switch (keyCode) {
                    // Each press moves the text by one moveStep: 8 and -2 scroll down, 2 and -1
                    // scroll up.
                    case Canvas.KEY_NUM8:
                    case -2: {
                        this.textBox.scroll(this.moveStep);
                        break;
                    }
                    case Canvas.KEY_NUM2:
                    case -1: {
                        this.textBox.scroll(-this.moveStep);
                        break;
                    }
                    // Back leaves the text page, using the same pendingExit routing as the volume
                    // page.
                    case -6: {
                        if (GameMID.gameView.scene != null && GameMID.gameView.scene.pendingExit) {
                            GameMID.gameView.scene.pendingExit = false;
                            this.state = 7;
                            GameMID.gameView.state = 1;
                            break;
                        }
                        this.state = 0;
                        break;
                    }
                }
                break;
            }
            case 0: {
                switch (keyCode) {
                    case -7: {
                        switch (this.state) {
                            case 3:
                            case 4:
                            case 5: {
                                this.state = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case -6: {
                        if (this.state == 5) {
                            GameMID.instance.notifyDestroyed();
                        }
                        break;
                    }
                    case Canvas.KEY_NUM8:
                    case -2: {
                        break;
                    }
                    case Canvas.KEY_NUM4:
                    case -3: {
                        // Moving left wraps item 1 to 5 and sets scrollOffset to +itemWidth. The
                        // label shown before the press starts in the box and slides right out as
                        // update eases the offset to 0.
                        --this.selectedItem;
                        if (this.selectedItem == 0) {
                            this.selectedItem = 5;
                        }
                        this.scrollOffset = this.itemWidth;
                        break;
                    }
                    case Canvas.KEY_NUM6:
                    case -4: {
                        // Moving right wraps item 5 to 1 and sets scrollOffset to -itemWidth, so
                        // the old label slides out to the left.
                        ++this.selectedItem;
                        if (this.selectedItem == 6) {
                            this.selectedItem = 1;
                        }
                        this.scrollOffset = -this.itemWidth;
                        break;
                    }
                    case Canvas.KEY_NUM2:
                    case -1: {
                        break;
                    }
                    case Canvas.KEY_NUM5:
                    case -5: {
                        // Every page drawn below uses a title band, so the title strip is loaded
                        // first, along with the backdrop.
                        this.loadResources(2);
                        this.loadResources(3);
                        if (this.selectedItem == 1) {
                            // The stage menu is created once and reused on later visits.
                            if (this.stageSelect == null) {
                                this.stageSelect = new StageSelectMenu();
                            }
                            this.state = 7;
                            break;
                        }
                        if (this.selectedItem == 2) {
                            // The volume images are loaded for the page, and the current level is
                            // saved so cancelling can restore it.
                            this.loadResources(4);
                            this.state = 2;
                            this.savedSelection = this.selection;
                            break;
                        }
                        if (this.selectedItem == 4) {
                            final GameTexts s = new GameTexts();
                            // The about text box fills the dialog frame, inset by half of
                            // GameConfig.padding on each side.
                            this.textBox = new ScrollText(s.aboutText, this.dialogX + (GameConfig.padding >> 1), this.dialogY + (GameConfig.padding >> 1), this.dialogFrame.getWidth() - GameConfig.padding, this.dialogFrame.getHeight() - GameConfig.padding, MenuScreen.font);
                            this.state = 4;
                            break;
                        }
                        if (this.selectedItem == 3) {
                            // Loading group 5 again makes sure the dialog frame and its position
                            // exist before they size the text box.
                            this.loadResources(5);
                            final GameTexts s = new GameTexts();
                            this.textBox = new ScrollText(s.instructions, this.dialogX + (GameConfig.padding >> 1), this.dialogY + (GameConfig.padding >> 1), this.dialogFrame.getWidth() - GameConfig.padding, this.dialogFrame.getHeight() - GameConfig.padding, MenuScreen.font);
                            this.state = 3;
                            break;
                        }
                        if (this.selectedItem == 5) {
                            // Exit raises the confirmation overlay drawn in the state 0/5 branch
                            // of paintMenu.
                            this.showDialog = true;
                            this.state = 5;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                // In the exit confirmation, -7 ends the MIDlet through notifyDestroyed and -6
                // closes the overlay.
                if (keyCode == -7) {
                    GameMID.instance.notifyDestroyed();
                }
                else if (keyCode == -6) {
                    this.state = 0;
                    this.showDialog = false;
                    break;
                }
                break;
            }
            case 7: {
                // All stage-select input, including leaving the grid, is handled by
                // StageSelectMenu.
                this.stageSelect.handleKey(keyCode);
                break;
            }
        }
    }

    /**
     * Loads one numbered image group: 1 logos, 2 title strip, 3 shared backdrop, 4 volume images,
     * 5 dialog frame and its centred position, 9 main menu images, 10 soft-key and slide images.
     * Groups 2, 3 and 5 are skipped when already present; groups 1, 4, 9 and 10 reload on every
     * call.
     */
    final void loadResources(final int resSeq) {
        if (resSeq == 1) {
            this.logo1 = ResourceUtil.loadImage("/logo1.png");
            this.logo2 = ResourceUtil.loadImage("/logo2.png");
            return;
        }
        if (resSeq == 2) {
            if (this.titleImage == null) {
                this.titleImage = ResourceUtil.loadImage("/title.png");
            }
        }
        else if (resSeq == 3) {
            if (this.background == null) {
                // Copies the canvas's reference. If it is still null here, a later call tries
                // again.
                this.background = this.canvas.backImage;
            }
        }
        else if (resSeq == 4) {
            this.musicIcons = new Image[2];
            this.musicIcons[0] = ResourceUtil.loadImage("/music.png");
            this.musicIcons[1] = ResourceUtil.loadImage("/music_icon.png");
        }
        else if (resSeq == 5) {
            if (this.dialogFrame == null) {
                this.dialogFrame = ResourceUtil.loadImage("/kuang.png");
                // As elsewhere, the shift applies after the subtraction, which centres the frame
                // on screen.
                this.dialogX = ScreenSize.screenWidth - this.dialogFrame.getWidth() >> 1;
                this.dialogY = ScreenSize.screenHeight - this.dialogFrame.getHeight() >> 1;
            }
        }
        else if (resSeq == 9) {
            this.mainBack = ResourceUtil.loadImage("/mainback.png");
            this.menuItem = ResourceUtil.loadImage("/mainitem.png");
            this.menuStrings = ResourceUtil.loadImage("/menustr.png");
            // The strip holds five labels, so each label is one fifth of its height.
            this.stringHeight = this.menuStrings.getHeight() / 5;
            this.itemWidth = this.menuItem.getWidth();
            this.arrow = ResourceUtil.loadImage("/arrow.png");
            this.arrowHalfWidth = this.arrow.getWidth() >> 1;
            this.arrowHeight = this.arrow.getHeight();
            this.soundIcon = ResourceUtil.loadImage("/issound.png");
            this.exitIcon = ResourceUtil.loadImage("/exit.png");
        }
        else if (resSeq == 10) {
            Image strip = ResourceUtil.loadImage("/softl.png");
            final int width = strip.getWidth();
            final int height = strip.getHeight() >> 1;
            // The lower half of softl becomes the slide strip, and the left half of its upper half
            // becomes the OK icon.
            this.slideTop = Image.createImage(strip, 0, height, width, height, 0);
            this.okIcon = Image.createImage(strip, 0, 0, width >> 1, height, 0);
            this.slideTriangle = ResourceUtil.loadImage("/menu_triang.png");
            strip = ResourceUtil.loadImage("/softr.png");
            final int width2 = strip.getWidth();
            final int height2 = strip.getHeight() >> 1;
            // The upper half of softr is the next icon and the lower half is the back icon.
            this.nextIcon = Image.createImage(strip, 0, 0, width2, height2, 0);
            this.backIcon = Image.createImage(strip, 0, height2, width2, height2, 0);
            strip = ResourceUtil.loadImage("/stop_menu.png");
            final int width3 = strip.getWidth();
            // Only the top quarter of stop_menu is used, as the stop icon.
            this.softStopIcon = Image.createImage(strip, 0, 0, width3, strip.getHeight() >> 2, 0);
        }
    }

    /**
     * Drops one numbered group so its images can be collected. Groups 2, 3, 10 and any unlisted
     * number keep their images, so the title strip, backdrop and soft keys stay loaded. Paint code
     * for a state must not run after its group is released.
     */
    final void releaseResources(final int resSeq) {
        // Logs the released group number to standard output.
        System.out.println(new StringBuffer().append("\u6e05\u7a7amenu\u7684res").append(resSeq).toString());
        if (resSeq == 1) {
            this.logo1 = null;
            this.logo2 = null;
        }
        else if (resSeq != 2 && resSeq != 3) {
            if (resSeq == 4) {
                this.musicIcons = null;
            }
            else if (resSeq == 5) {
                this.dialogFrame = null;
            }
            else if (resSeq == 9) {
                this.mainBack = null;
                this.menuItem = null;
                this.menuStrings = null;
                this.arrow = null;
                this.soundIcon = null;
                this.exitIcon = null;
            }
        }
    }

    /**
     * Creates one shared Random on first request and returns the same one afterwards.
     */
    public final Random getRandom() {
        if (this.random == null) {
            this.random = new Random();
        }
        return this.random;
    }

    /**
     * Creates the MIDI player on first use, then sets its volume to 20 per level, from 0 to 100
     * for selection 0 to 5. Passing false sets the volume to 0.
     */
    public final void playMusic(final boolean play) {
        if (this.music == null) {
            this.music = new MusicPlayer("/dancingbubbles.mid");
        }
        if (play) {
            this.music.setVolume(20 * this.selection);
        }
        else {
            this.music.setVolume(0);
        }
    }
}
