/*
 * Runs the game as a set of screens chosen by `state`: `run` asks the canvas to repaint on timer
 * ticks, and `paint` hands each frame to the painter for the current screen (loading, splash,
 * fade-in, info, menu, level view, battle, level won or bonus picture). `handleKey` turns key
 * codes into encoded events in a ten-slot ring, and `queueKeys` adds repeat events for held keys.
 * Each painter drains that ring at the start of its frame before drawing. Screens change through
 * `app.goTo`, while the public start, show and open methods set `state`, prepare images and make
 * the canvas current. The painters read the images, pixel arrays, sounds and level tables that
 * `loadResources` fills from resource streams. A battle shows the plain map beside the map with
 * difference tiles; firing near a difference draws a piece into the second map, and the round ends
 * when all are found or `timeLeft` runs out.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields are shared by `run`, `paint`, `handleKey` and the public transition methods; `barSizes`,
 * `iconRects` and `diamondPoints`, used below, come from `GameResources`.
 */
public final class GameTask extends TimerTask implements GameResources {
    /**
     * Level data resources; `loadResources` reads only the first five, into level indices 0 to 4.
     */
    private static final String[] resourcePaths;
    /**
     * Top-left corners of the two 165x103 battle panels; panel 1 starts below the separator lines
     * drawn at y 103 and 104.
     */
    private static final int[][] panelPositions;
    /**
     * Screen positions of the three 20x20 menu buttons, indexed by selection 0 to 2.
     */
    private static final int[][] menuPositions;
    /**
     * For each button slot, the 20-pixel cell of `buttonImage` it shows; its length is also the
     * button count used for wraparound.
     */
    private static final int[] menuOrder;
    /**
     * `buttonImage` cells for the two won-screen slots.
     */
    private static final int[] hintIndexes;
    /**
     * Won-screen slot positions; `toggle` picks which one gets the noise frame.
     */
    private static final int[][] slotPositions;
    /**
     * Repeat events queued since the last press, capped at 255; 0 gives a movement step of 1, 1 a
     * step of 3, more a step of 6.
     */
    private int keyCount;
    /**
     * Set when `run` asks for a repaint and cleared by `paint`, so `run` skips one request while
     * another is still outstanding.
     */
    private boolean repaintPending = false;
    /**
     * Id given to the last `playSound` that started something, or -1 after `stopSound`.
     */
    private int currentSoundId = -1;
    public boolean useSoundPlayer = false;
    /**
     * Count of `advanceLoad` steps; `paintLoading` scales it against 70.
     */
    private int loadProgress;
    /**
     * 0 after num1, 2 after num3 in the level view; 2 reverses the slide offset.
     */
    private int swipeDirection;
    private Graphics paintGraphics;
    private static int randSeed;
    private GameCanvas canvas;
    private Display display;
    private App app;
    private Sound currentSound;
    private Sound[] sounds;
    /**
     * Pieces found in this attempt; the HUD shows at most six hearts.
     */
    public int marksPlaced;
    /**
     * Frames left before the won screen once the last piece is found; -1 while a battle runs with
     * pieces still missing.
     */
    public int resultDelay;
    private int animFrame = 0;
    /**
     * Level-view stage swap: 2 and 1 slide the old picture out, -1 slides the new one in, 0 is at
     * rest.
     */
    private int slideTicks;
    private int flashTimer;
    /**
     * Level-view box animation: 12 down to 0 opens it, -12 up to -1 closes it back to the menu.
     */
    private int transitionTimer;
    /**
     * Battle intro frames left; input and the clock wait until it reaches 0.
     */
    private int introTicks;
    /**
     * The level-view pan arrows are shown while this is between 1 and 7.
     */
    private int blinkTimer;
    /**
     * `slideOffset` as `paintBottomStrip` found it, before its decrement. Fire on the strip needs
     * the two to be equal, so the strip has been drawn for one frame at rest.
     */
    private int lastSlide;
    /**
     * Strip slide, counting 4 down to 0; each unit is a quarter of a 41-pixel cell.
     */
    private int slideOffset;
    /**
     * Won-picture drop, 10 down to 0; the picture is drawn at y = 208*dropTimer/10.
     */
    private int dropTimer;
    /**
     * Cycles 3, 2, 1, 0 and sets the alpha of the won-screen diamond.
     */
    private int bounce;
    /**
     * Time charge still to be taken off `timeLeft` by `paintHud`, a quarter per frame.
     */
    private int penaltyPending;
    /**
     * Frames of cursor visibility: 66 when started, fading over its last seven frames, hidden at
     * 0.
     */
    private int pulseTimer;
    /**
     * Frames of the miss animation that cross-fades the two cursor layers.
     */
    private int shakeTimer;
    /**
     * Frame counter shared by the splash, fade-in and info screens.
     */
    private int fadeTimer;
    private int spawnPending;
    /**
     * Frames of the HUD flash after a second miss; `missPenalty` is charged when it ends.
     */
    private int penaltyFlash;
    /**
     * Menu bar slide, moved one step toward 0 per frame; the sign picks the direction.
     */
    private int scrollSpeed;
    private Image[] coinFrames;
    private Image barImage;
    private Image offscreenImage;
    private GameImage leftLayer;
    private GameImage rightLayer;
    private GameImage midLayer;
    private GameImage cornerLayer;
    private GameImage bonusLayer;
    private GameImage loadingLayer;
    private Image levelImage;
    private GameImage stripLayer;
    private Image stripImage;
    private GameImage infoLayer;
    private short[] arrowPixels;
    private short[][] sparkles;
    private Image wonImage;
    private GameImage wonLayer;
    private short[][] markPixels;
    private GameImage backgroundLayer;
    private Image fieldImage;
    private GameImage iconLayer;
    private Image iconImage;
    private GameImage screenLayer;
    private Image screenImage;
    private Image topImage;
    private Image bottomImage;
    private Image heartImage;
    private Image arrowImage;
    private Image buttonImage;
    private Image[] battleImages;
    private short[] cursorPixelsA;
    private short[] cursorPixelsB;
    private Image tempImage;
    private GameImage introLayer;
    private GameImage fadeInLayer;
    private GameImage[] levelMaps;
    private GameImage[] differenceTiles;
    private long lastTime;
    private int[][] levelStats;
    private int[][][] levelDifferences;
    /**
     * Ring of encoded events. The low 16 bits hold one key bit from `handleKey`; 0x10000 marks a
     * press, 0x20000 a repeat from `queueKeys` and 0x40000 a release. Fire pressed, for example,
     * is 0x10020, which is 65568.
     */
    private int[] eventQueue;
    /**
     * Next slot to write.
     */
    private int queueTail;
    /**
     * Next slot to read; equal to `queueTail` when nothing is waiting.
     */
    private int queueHead;
    /**
     * Battle clock in milliseconds. It equals `levelTime` before a battle starts, lies between 0
     * and `levelTime` while one is part-played, and is 0 once it has run out.
     */
    public int timeLeft;
    /**
     * Screen id that `paint` dispatches on: 0 splash, 1 fade-in, 4 battle, 5 menu, 8 level won, 9
     * info, 11 level view, 12 bonus picture, 16 loading.
     */
    public int state;
    public boolean fullyUnlocked;
    /**
     * -1 when no level is in progress, which changes several menu branches.
     */
    public int currentLevel;
    /**
     * Highest stage the strip lets the player open: -1 for none, 5 after the last level.
     */
    public int unlockedLevel;
    /**
     * Noise seed stored by `openLevel` and put back by `showTransition`.
     */
    private static int savedSeed;
    /**
     * Advanced by every `drawNoise` call.
     */
    private static int seed;
    /**
     * Menu selection that `showTransition` forces once; -1 for none.
     */
    private int pendingSelection;
    /**
     * Button to return to when focus leaves the strip or the corner button.
     */
    private int savedSelection;
    /**
     * Menu focus: 0 to 2 are the buttons, 3 the stage strip, 4 the corner button.
     */
    private int selection;
    private int lastSelection;
    /**
     * Won-screen slot, 0 or 1.
     */
    private int toggle;
    /**
     * Stage centred on the strip; 5 is the bonus picture.
     */
    private int stageIndex;
    /**
     * Value `showTransition` copies into `stageIndex`.
     */
    private int pendingStage;
    /**
     * Stage shown in the level view, changed by num1 and num3.
     */
    private int previewStage;
    /**
     * `stageIndex` before the last menu event; it gives the strip slide direction.
     */
    private int previousStage;
    /**
     * Top-left corners of the current level's 30x30 difference tiles, in map coordinates.
     */
    private int[][] differences;
    /**
     * Full battle time of the current level in milliseconds, kept at 1 or more.
     */
    private int levelTime;
    private int missPenalty;
    /**
     * Cursor position inside panel 1, from 0 to 137 horizontally and 0 to 75 vertically.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Map offset applied to both battle panels.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Pan of the level-view picture inside its 136x192 window.
     */
    private int mapX;
    private int mapY;
    /**
     * Draws into `battleImages[1]`, so tiles and pieces become part of that map.
     */
    private Graphics battleGraphics;
    private DirectGraphics battleDirect;
    /**
     * Bits of the keys held now; `queueKeys` turns each one into a repeat event every frame.
     */
    private int keyState;
    /**
     * Per difference: x, y, draw countdown and piece variant; a negative countdown marks a free
     * slot.
     */
    public int[][] marks;
    /**
     * Per sparkle: x, y and a phase counter.
     */
    private int[][] particles;
    /**
     * True until the first paint finishes; `handleKey` drops keys until then.
     */
    private boolean firstFrame;
    
    /**
     * Only allocates buffers and the canvas; images, sounds and level data come from
     * `loadResources`. The 176x208 offscreen image receives the menu frame that leads into the
     * level view.
     */
    public GameTask(final Display display, final App app) throws Exception {
        this.animFrame = 0;
        this.coinFrames = new Image[6];
        this.offscreenImage = DirectUtils.createImage(176, 208, -1);
        this.sparkles = new short[7][];
        this.markPixels = new short[3][];
        this.battleImages = new Image[2];
        this.levelMaps = new GameImage[5];
        this.differenceTiles = new GameImage[5];
        this.levelStats = new int[5][5];
        this.levelDifferences = new int[5][6][2];
        this.eventQueue = new int[10];
        this.queueTail = 0;
        this.queueHead = 0;
        this.timeLeft = 0;
        this.currentLevel = -1;
        this.unlockedLevel = -1;
        this.pendingSelection = -1;
        this.stageIndex = 0;
        this.pendingStage = 0;
        this.previewStage = 0;
        this.previousStage = 0;
        this.levelTime = 1;
        this.cursorX = 0;
        this.cursorY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.mapX = 0;
        this.mapY = 0;
        this.keyState = 0;
        this.particles = new int[16][4];
        this.firstFrame = true;
        this.display = display;
        this.app = app;
        this.canvas = new GameCanvas(this);
    }
    
    /**
     * Runs on the timer thread. For the listed states it asks for a repaint on one tick. If
     * `paint` has not cleared `repaintPending` by the next tick, it only resets the flag, so
     * requests do not pile up. Loading (16) is left out because `advanceLoad` repaints by itself.
     */
    @Override
    public final void run() {
        switch (this.state) {
            case 12:
            case 11:
            case 9:
            case 8:
            case 5:
            case 4:
            case 1:
            case 0: {
                if (!this.repaintPending) {
                    this.canvas.repaint();
                    this.repaintPending = true;
                    break;
                }
                this.repaintPending = false;
                break;
            }
        }
    }
    
    /**
     * Turns held keys into repeat events once per frame, after the painter has run. Opposite keys
     * held together cancel: left with right (0xA), up with down (0x14), num1 with num3 (0x180).
     * Each of the low 11 bits still set adds one event with 0x20000; right held alone queues
     * 0x20008, which is 131080.
     */
    private void queueKeys() {
        int keyState;
        if (((keyState = this.keyState) & 0xA) == 0xA) {
            keyState &= 0xFFFFFFF5;
        }
        if ((keyState & 0x14) == 0x14) {
            keyState &= 0xFFFFFFEB;
        }
        if ((keyState & 0x180) == 0x180) {
            keyState &= 0xFFFFFE7F;
        }
        // `n` walks through the bits 1, 2, 4 and so on up to 1024.
        int n = 1;
        int n2 = 0;
        while (n2++ < 11) {
            if ((n & keyState) > 0) {
                this.eventQueue[this.queueTail] = ((n & 0xFFFF) | 0x20000);
                this.queueTail = (this.queueTail + 1) % this.eventQueue.length;
                ++this.keyCount;
                if (this.keyCount > 255) {
                    this.keyCount = 255;
                }
            }
            n *= 2;
        }
    }
    
    /**
     * Looks through every queued event before the painter runs, without consuming any except num0,
     * which it handles in every state but loading. Returns true only when the app exits, so that
     * `paint` stops.
     */
    private boolean drainQueue() {
        for (int i = this.queueHead; this.queueTail != i; ++i, i %= this.eventQueue.length) {
            switch (this.eventQueue[i]) {
                // A press with no key bit comes only from '#' in handleKey, so '#' exits in any
                // state.
                case 65536: {
                    this.app.exit();
                    return true;
                }
                // num0 press (0x10200): if music and effects are both off, both turn on; otherwise
                // both turn off. On screens that have music, the loop then restarts.
                case 66048: {
                    if (this.state == 16) {
                        continue;
                    }
                    final boolean soundOn = !this.app.musicOn && !this.app.sfxOn;
                    this.app.musicOn = soundOn;
                    this.app.sfxOn = soundOn;
                    this.stopSound();
                    if (this.state == 11 || this.state == 9 || this.state == 0 || this.state == 1 || this.state == 12) {
                        if (this.app.musicOn) {
                            this.playSound(5);
                        }
                    }
                    // Moving the head past this entry also drops every entry queued before it.
                    this.queueHead = (i + 1) % this.eventQueue.length;
                    continue;
                }
            }
        }
        return false;
    }
    
    /**
     * Order matters here. Global keys are handled first, then the painter for the state consumes
     * its events and draws, and then `queueKeys` makes held keys produce repeats for the next
     * frame. Any `Throwable` from a painter exits the app.
     */
    public final void paint(final Graphics graphics) {
        this.repaintPending = false;
        try {
            this.paintGraphics = graphics;
            if (this.drainQueue()) {
                return;
            }
            // Read before painting, so `firstFrame` is cleared only after a whole paint has run.
            final boolean firstFrame = this.firstFrame;
            switch (this.state) {
                case 0: {
                    this.paintSplash(graphics);
                    break;
                }
                case 4: {
                    this.paintBattle(graphics);
                    break;
                }
                case 12: {
                    this.paintBonusPicture(graphics);
                    break;
                }
                case 11: {
                    this.paintLevelView(graphics);
                    break;
                }
                case 9: {
                    this.paintInfo(graphics);
                    break;
                }
                case 1: {
                    this.paintFadeIn(graphics);
                    break;
                }
                case 8: {
                    this.paintLevelWon(graphics);
                    break;
                }
                case 5: {
                    this.paintGame(graphics);
                    break;
                }
                case 16: {
                    this.paintLoading(graphics);
                    break;
                }
            }
            this.queueKeys();
            if (firstFrame) {
                this.firstFrame = false;
            }
        }
        catch (Throwable t) {
            this.app.exit();
        }
    }
    
    /**
     * Bonus picture: any press stops the music and returns to the menu.
     */
    private void paintBonusPicture(final Graphics graphics) throws Exception {
        // Repeats and releases are dropped one at a time; only an event with the press bit leaves.
        while (this.queueTail != this.queueHead) {
            if ((this.eventQueue[this.queueHead] & 0x10000) > 0) {
                this.stopSound();
                this.app.goTo(5);
                return;
            }
            this.queueHead = ++this.queueHead % this.eventQueue.length;
        }
        graphics.drawImage(this.levelImage, 0, 0, 0);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.clipTo(graphics, 0, 0, 176, 208);
        // `true` selects the coloured sparkle copies.
        this.drawParticles(directGraphics, true);
    }
    
    /**
     * Info screen: any press goes to state 2, and otherwise the screen fades in from white.
     */
    private void paintInfo(final Graphics graphics) throws Exception {
        while (this.queueTail != this.queueHead) {
            if ((this.eventQueue[this.queueHead] & 0x10000) > 0) {
                this.app.goTo(2);
                return;
            }
            this.queueHead = ++this.queueHead % this.eventQueue.length;
        }
        // fadeTimer runs from 22 down to -8 and then holds. Above 0 the intro picture fades in and
        // out under a white veil; from 0 to -8 the veil clears off infoLayer.
        this.fadeTimer = this.fadeTimer - 1;
        if (this.fadeTimer < -8) {
            this.fadeTimer = -8;
        }
        int n = 15;
        this.clipTo(graphics, 0, 0, 176, 208);
        if (this.fadeTimer > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            if (this.introLayer.visible) {
                this.introLayer.drawCentered(graphics, 88, 104);
            }
            // `fadeLevel` ramps over 5 frames at each end of 22; at `fadeTimer` 20 it returns 6,
            // so the veil has level 9.
            n = 15 - fadeLevel(22, this.fadeTimer, 5);
        }
        else {
            if (this.infoLayer.visible) {
                this.infoLayer.drawCentered(graphics, 88, 104);
            }
            // Clears the veil: `fadeTimer` -4 gives 15 - 60/8 = 8.
            n -= 15 * -this.fadeTimer / 8;
        }
        // Multiplying the 0..15 level by 17 gives the alpha byte, with 15 giving 255, over white.
        fillScreen(DirectUtils.getDirectGraphics(graphics), (((n << 4) + n) << 24) | 0xFFFFFF);
    }
    
    /**
     * Won screen: the picture drops in from below, then left or right picks a slot and fire acts
     * on it. While the picture is still dropping, a press only ends the drop.
     */
    private void paintLevelWon(final Graphics graphics) throws Exception {
        while (this.queueTail != this.queueHead) {
            if (this.dropTimer > 0 && (this.eventQueue[this.queueHead] & 0x10000) > 0) {
                this.dropTimer = 0;
                this.queueHead = ++this.queueHead % this.eventQueue.length;
            }
            else {
                switch (this.eventQueue[this.queueHead]) {
                    case 65538:
                    case 65544: {
                        this.playSound(6);
                        // Left and right both just switch between the two slots.
                        this.toggle = ((this.toggle == 0) ? 1 : 0);
                        break;
                    }
                    // Slot 0 returns to the menu with the strip selected; slot 1 plays on, or
                    // after the last level goes to state 2.
                    case 65568: {
                        this.playSound(3);
                        if (this.toggle == 0) {
                            this.playSound(3);
                            this.pendingSelection = 3;
                            this.app.goTo(5);
                            return;
                        }
                        if (this.currentLevel == 4) {
                            this.app.goTo(2);
                            return;
                        }
                        this.playSound(3);
                        this.app.goTo(4);
                        return;
                    }
                }
                this.queueHead = ++this.queueHead % this.eventQueue.length;
            }
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.clipTo(graphics, 0, 0, 176, 208);
        // Computed before the decrement, so 10 draws the picture at 208 (off screen) and 1 draws
        // it at 20.
        final int n = 208 * this.dropTimer / 10;
        this.dropTimer = ((this.dropTimer > 0) ? (this.dropTimer - 1) : 0);
        graphics.drawImage(this.wonImage, 0, n, 0);
        // `bounce` cycles 3, 2, 1, 0; the branches below map these to 3, 7, 3, 0.
        this.bounce += ((this.bounce > 0) ? -1 : 3);
        if (n == 0) {
            int abs = 4 - this.bounce;
            if (abs < 2) {
                abs = 7 * abs / 2;
            }
            else if (this.bounce < 2) {
                abs = 7 * this.bounce / 2;
            }
            else {
                abs = 7;
            }
            // Multiplying the level by 17 gives the alpha byte of a black diamond; 7 gives 119.
            final int n2 = (abs << 4) + abs;
            directGraphics.fillPolygon(GameResources.diamondPoints, 0, GameResources.diamondPoints, 8, 8, (n2 << 24));
            this.drawParticles(directGraphics, true);
            // The noise frame is square, sized by the `buttonImage` height, and starts one pixel
            // outside the slot.
            this.drawNoise(directGraphics, GameTask.slotPositions[this.toggle][0] - 1, GameTask.slotPositions[this.toggle][1] - 1, this.buttonImage.getHeight(), this.buttonImage.getHeight());
        }
    }
    
    /**
     * Draws the 43-pixel stage strip at the bottom of the menu. The current stage sits in the cell
     * at x 67, where the noise frame goes while the strip has focus.
     */
    private void paintBottomStrip(final Graphics graphics) throws Exception {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.clipTo(graphics, 0, 165, 176, 43);
        graphics.setColor(0);
        graphics.fillRect(0, 165, 176, 43);
        // Slides by a quarter cell per unit: `slideOffset` 4 is 41 pixels and 2 is 20; the sign
        // follows the direction of the move.
        int slideOffset = (this.stageIndex < this.previousStage) ? (-this.slideOffset * 41 / 4) : (this.slideOffset * 41 / 4);
        final int n = slideOffset - 3;
        if (this.fullyUnlocked) {
            this.clipTo(graphics, 0, 165, 176, 43);
            // Strip cell s starts at x 70 + 41*s in `stripImage`, so with this x it lands on
            // screen at 67 + 41*(s - stageIndex).
            graphics.drawImage(this.stripImage, n - this.stageIndex * 41, 165, 0);
        }
        else {
            // `n2` is where strip x 275, the start of cell 5, lands on screen. Left of it the
            // strip is drawn as it is; right of it a copy shifted one more cell is drawn, so cell
            // 5 is left out of the row.
            int n2 = n - (this.stageIndex - 5) * 41 + 70;
            if (n2 > 176) {
                n2 = 176;
            }
            this.clipTo(graphics, 0, 165, n2, 43);
            graphics.drawImage(this.stripImage, n - this.stageIndex * 41, 165, 0);
            this.clipTo(graphics, n2, 165, 176 - n2, 43);
            graphics.setColor(0);
            graphics.fillRect(n2, 165, 176 - n2, 43);
            graphics.drawImage(this.stripImage, n - (this.stageIndex + 1) * 41, 165, 0);
        }
        // Recorded before the decrement; see `lastSlide`.
        this.lastSlide = this.slideOffset;
        if (this.slideOffset > 0) {
            --this.slideOffset;
        }
        // The corner button is shown only while the strip or the corner has focus.
        if (this.selection > 2) {
            this.clipTo(graphics, 0, 0, 176, 208);
            this.cornerLayer.draw(graphics, 176 - this.cornerLayer.width() - 1, 208 - this.cornerLayer.height() - 1);
        }
        this.clipTo(graphics, 0, 0, 176, 208);
        if (this.selection == 3) {
            this.drawNoise(directGraphics, 67, 171, 41, 29);
        }
        if (this.selection == 4) {
            this.drawNoise(directGraphics, 176 - this.cornerLayer.width() - 1, 208 - this.cornerLayer.height() - 1, this.cornerLayer.width() - 1, this.cornerLayer.height() - 1);
        }
    }
    
    /**
     * Menu screen. Events are dropped while the strip slides. Fire on an open stage switches the
     * graphics parameter to the offscreen image for the rest of this frame, which `paintLevelView`
     * later shows behind its closing box, and then goes to state 11 after drawing.
     */
    private void paintGame(Graphics offscreenImage) throws Exception {
        int n = 0;
        // The highest stageIndex is 5, which opens the bonus picture, and it is reachable only when
        // fullyUnlocked.
        final int n2 = this.fullyUnlocked ? 5 : 4;
        while (this.queueTail != this.queueHead) {
            if (this.slideOffset > 0) {
                this.queueHead = ++this.queueHead % this.eventQueue.length;
            }
            else {
                final int selection = this.selection;
                this.previousStage = this.stageIndex;
                switch (this.eventQueue[this.queueHead]) {
                    // Star: with a level in progress, it jumps between the buttons and the strip
                    // and remembers the button.
                    case 65537: {
                        if (this.currentLevel < 0) {
                            this.app.goTo(2);
                            return;
                        }
                        this.savedSelection = ((this.selection < 3) ? this.selection : this.savedSelection);
                        this.selection = ((this.selection < 3) ? 3 : this.savedSelection);
                        // From button 1 the selection becomes 3 with `scrollSpeed` -4; coming back
                        // it becomes 1 with `scrollSpeed` 4.
                        this.scrollSpeed = ((this.selection == selection || this.selection >= 3) ? -4 : 4);
                        break;
                    }
                    // A held left moves only along the strip; on the buttons only a press steps.
                    case 131074: {
                        if (this.selection != 3) {
                            break;
                        }
                    }
                    case 65538: {
                        if (this.selection == 3) {
                            this.lastSelection = this.selection;
                            if (this.stageIndex > 0) {
                                --this.stageIndex;
                                this.slideOffset = 4;
                                this.scrollSpeed = 4;
                            }
                            break;
                        }
                        if (this.selection < 3) {
                            // Buttons wrap: left from 0 goes to 2.
                            this.selection = ((this.selection > 0) ? (this.selection - 1) : (GameTask.menuOrder.length - 1));
                            this.scrollSpeed = 4;
                            break;
                        }
                        break;
                    }
                    case 65540: {
                        // Up moves from the corner to the strip and from the strip to the saved
                        // button, or stays on the strip when no level is in progress.
                        this.selection = ((this.selection < 3) ? this.selection : ((this.selection > 3) ? 3 : ((this.currentLevel < 0) ? 3 : this.savedSelection)));
                        this.scrollSpeed = ((this.selection == selection || this.selection >= 3) ? 0 : 4);
                        break;
                    }
                    case 131080: {
                        if (this.selection != 3) {
                            break;
                        }
                    }
                    case 65544: {
                        if (this.selection == 3) {
                            this.lastSelection = this.selection;
                            if (this.stageIndex < n2) {
                                ++this.stageIndex;
                                this.slideOffset = 4;
                                this.scrollSpeed = -4;
                            }
                            break;
                        }
                        if (this.selection < 3) {
                            this.selection = ((this.selection < GameTask.menuOrder.length - 1) ? (this.selection + 1) : 0);
                            this.scrollSpeed = -4;
                            break;
                        }
                        break;
                    }
                    // Down moves from the buttons to the strip, and from the strip or corner to
                    // the corner.
                    case 65552: {
                        this.savedSelection = ((this.selection < 3) ? this.selection : this.savedSelection);
                        this.selection = ((this.selection < 3) ? 3 : 4);
                        this.scrollSpeed = ((this.selection < 4) ? -4 : 0);
                        break;
                    }
                    case 65568: {
                        switch (this.selection) {
                            case 0: {
                                // Time left above 0 but below levelTime marks an unfinished battle,
                                // which resumes in state 6. A full or empty timeLeft goes to state
                                // 4.
                                if (this.timeLeft < this.levelTime && this.timeLeft > 0) {
                                    this.playSound(3);
                                    this.app.goTo(6);
                                    return;
                                }
                                this.playSound(3);
                                this.app.goTo(4);
                                return;
                            }
                            case 1: {
                                this.playSound(3);
                                this.selection = 3;
                                this.savedSelection = 1;
                                break;
                            }
                            case 2: {
                                this.playSound(3);
                                this.app.goTo(2);
                                return;
                            }
                            case 3: {
                                if (this.stageIndex == 5) {
                                    this.playSound(3);
                                    this.app.goTo(12);
                                    return;
                                }
                                // A locked stage does nothing. An open one flushes the queue so
                                // the loop ends, and the rest of this frame is drawn offscreen.
                                if (this.stageIndex <= this.unlockedLevel && this.slideOffset == this.lastSlide) {
                                    this.playSound(3);
                                    offscreenImage = this.offscreenImage.getGraphics();
                                    this.queueHead = this.queueTail;
                                    n = 1;
                                    continue;
                                }
                                break;
                            }
                            case 4: {
                                if (this.currentLevel < 0) {
                                    this.app.goTo(2);
                                    return;
                                }
                                this.selection = this.savedSelection;
                                this.scrollSpeed = 4;
                                break;
                            }
                        }
                        break;
                    }
                    // Key -7: with a level in progress it first moves focus to button 2; pressed
                    // again there, or with no level, it goes to state 2.
                    case 65600: {
                        if (this.currentLevel >= 0 && this.selection != 2) {
                            this.selection = ((this.selection < 3) ? 2 : this.savedSelection);
                            this.scrollSpeed = 4;
                            this.playSound(6);
                            break;
                        }
                        this.app.goTo(2);
                        return;
                    }
                }
                // A click sounds whenever focus moved; `lastSelection` feeds the bar slide.
                if (selection != this.selection) {
                    this.lastSelection = selection;
                    this.playSound(6);
                }
                this.queueHead = ++this.queueHead % this.eventQueue.length;
            }
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(offscreenImage);
        this.clipTo(offscreenImage, 0, 0, 176, 208);
        offscreenImage.drawImage(this.screenImage, 0, 0, 0);
        offscreenImage.setColor(16777215);
        offscreenImage.fillRect(this.screenImage.getWidth(), 0, this.screenImage.getWidth(), 208);
        // The strip or corner shows bar cell 6 for an open stage and 5 for a locked one, through
        // `drawArrowBar`'s n+2.
        int n3 = this.selection;
        int n4 = this.lastSelection;
        if (this.selection == 3 || this.selection == 4) {
            n3 = ((this.stageIndex <= this.unlockedLevel) ? 4 : 3);
        }
        if (this.lastSelection == 3 || this.lastSelection == 4) {
            n4 = ((this.previousStage <= this.unlockedLevel) ? 4 : 3);
        }
        if (this.scrollSpeed != 0) {
            // `scrollSpeed` ±4, 3, 2, 1 gives offsets 8, 6, 4, 2. The new cell and the old one,
            // nine pixels apart, slide through the band together.
            final int n5 = 8 * Math.abs(this.scrollSpeed) / 4;
            if (this.scrollSpeed > 0) {
                this.drawArrowBar(offscreenImage, n3, n5);
                this.drawArrowBar(offscreenImage, n4, n5 - 8 - 1);
            }
            else {
                this.drawArrowBar(offscreenImage, n4, 8 - n5 + 1);
                this.drawArrowBar(offscreenImage, n3, -n5);
            }
            this.scrollSpeed += ((this.scrollSpeed < 0) ? 1 : -1);
        }
        else {
            this.drawArrowBar(offscreenImage, n3, 0);
        }
        if (this.selection < 3) {
            this.clipTo(offscreenImage, 0, 0, 176, 208);
            // Noise frame around the focused button, one pixel outside it.
            this.drawNoise(directGraphics, GameTask.menuPositions[this.selection][0] - 1, GameTask.menuPositions[this.selection][1] - 1, this.buttonImage.getHeight(), this.buttonImage.getHeight());
        }
        this.paintBottomStrip(offscreenImage);
        if (n != 0) {
            this.app.goTo(11);
        }
    }
    
    /**
     * Battle frame. Input is taken only after the intro, and only while no result countdown or
     * penalty flash runs; otherwise the queue is discarded. timeLeft counts milliseconds of wall
     * time and is reduced by the elapsed time every frame.
     */
    private void paintBattle(final Graphics graphics) throws Exception {
        if (this.introTicks <= 0 && this.resultDelay <= 0) {
            if (this.penaltyFlash <= 0) {
                while (this.queueTail != this.queueHead) {
                    switch (this.eventQueue[this.queueHead]) {
                        // Key -7 leaves to the menu; star leaves with the strip selected.
                        // `timeLeft` stays part-used, so button 0 later resumes this battle.
                        case 65600: {
                            this.playSound(3);
                            this.app.goTo(5);
                            return;
                        }
                        case 65537: {
                            this.pendingSelection = 3;
                            this.app.goTo(5);
                            return;
                        }
                        case 65568: {
                            this.placeMark();
                            break;
                        }
                        default: {
                            this.moveCursor(this.eventQueue[this.queueHead]);
                            break;
                        }
                    }
                    this.queueHead = ++this.queueHead % this.eventQueue.length;
                }
            }
            // Whatever is left is discarded, including all input during a penalty flash.
            this.queueHead = this.queueTail;
            // `timeLeft` loses the wall time since the last frame. Only a negative result ends the
            // battle; `timeLeft` is then clamped to 0, which the menu shows as used up.
            final int n = (int)(System.currentTimeMillis() - this.lastTime);
            this.lastTime = System.currentTimeMillis();
            if ((this.timeLeft -= n) < 0) {
                this.timeLeft = 0;
                this.playSound(1);
                this.app.goTo(5);
                return;
            }
        }
        else {
            // During the intro `resultDelay` is -1 and stays there; after the last piece it counts
            // 22 frames down to the won screen.
            this.resultDelay -= ((this.resultDelay > 0) ? 1 : 0);
            if (this.resultDelay == 0) {
                this.app.goTo(8);
                return;
            }
            this.queueHead = this.queueTail;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.clipTo(graphics, 0, 0, 176, 208);
        graphics.setColor(8421504);
        graphics.fillRect(0, 103, 176, 1);
        graphics.setColor(16777215);
        graphics.fillRect(0, 104, 176, 1);
        this.paintHud(graphics);
        this.drawMarks();
        int n2 = 0;
        int n3 = 0;
        if (this.introTicks > 0) {
            --this.introTicks;
            if (this.introTicks == 0) {
                this.playSound(8);
                this.flashTimer = 16;
                this.startPulse();
                // Centres the 28-pixel cursor in the 165x103 panel: 68+14 = 82 and 37+14 = 51.
                this.cursorX = 68;
                this.cursorY = 37;
                this.lastTime = System.currentTimeMillis();
                // Taking one unit off leaves timeLeft below levelTime, which drawArrowBar and
                // paintGame read as a battle in progress.
                --this.timeLeft;
            }
            // Over the last 16 intro ticks both maps slide from fully scrolled to offset 0. A
            // 330-pixel-wide map starts 165 pixels over and is 82 over at tick 8.
            final int n5 = (this.introTicks > 16) ? 16 : this.introTicks;
            n2 = (this.battleImages[0].getWidth() - 165) * n5 / 16;
            n3 = (this.battleImages[0].getHeight() - 103) * n5 / 16;
        }
        // Panel 0 shows the plain map, panel 1 the map with difference tiles and placed pieces. Both
        // scroll together, and the cursor is drawn only over panel 1.
        for (int i = 0; i < 2; ++i) {
            this.clipTo(graphics, GameTask.panelPositions[i][0], GameTask.panelPositions[i][1], 165, 103);
            graphics.drawImage(this.battleImages[i], GameTask.panelPositions[i][0] - this.scrollX - n2, GameTask.panelPositions[i][1] - this.scrollY - n3, 0);
        }
        this.drawCursor(directGraphics, this.cursorX + GameTask.panelPositions[1][0], this.cursorY + GameTask.panelPositions[1][1]);
        // Timers tick after drawing; the start flash restarts the pulse as it ends.
        this.pulseTimer = ((this.pulseTimer > 0) ? (this.pulseTimer - 1) : 0);
        this.shakeTimer = ((this.shakeTimer > 0) ? (this.shakeTimer - 1) : 0);
        this.flashTimer = ((this.flashTimer > 0) ? (this.flashTimer - 1) : 0);
        if (this.flashTimer == 1) {
            this.startPulse();
        }
    }
    
    /**
     * Splash: the intro layer on white under a white veil that clears and returns over 7 frames at
     * each end of 22. Any press goes to state 2; running out goes to the fade-in.
     */
    private void paintSplash(final Graphics graphics) throws Exception {
        while (this.queueTail != this.queueHead) {
            if ((this.eventQueue[this.queueHead] & 0x10000) > 0) {
                this.app.goTo(2);
                return;
            }
            this.queueHead = ++this.queueHead % this.eventQueue.length;
        }
        --this.fadeTimer;
        if (this.fadeTimer < 0) {
            this.app.goTo(1);
            return;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.clipTo(graphics, 0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        if (this.introLayer.visible) {
            this.introLayer.drawCentered(graphics, 88, 104);
        }
        final int alphaForFade = 15 - fadeLevel(22, this.fadeTimer, 7);
        fillScreen(directGraphics, ((alphaForFade << 4) + alphaForFade << 24) | 0xFFFFFF);
    }
    
    /**
     * Fade-in over 66 frames with 8-frame ramps; while the veil is fully clear, the plain sparkles
     * play instead. Unlike the other fades, the timer is checked before input.
     */
    private void paintFadeIn(final Graphics graphics) throws Exception {
        --this.fadeTimer;
        if (this.fadeTimer < 0) {
            this.app.goTo(2);
            return;
        }
        while (this.queueTail != this.queueHead) {
            if ((this.eventQueue[this.queueHead] & 0x10000) > 0) {
                this.app.goTo(2);
                return;
            }
            this.queueHead = ++this.queueHead % this.eventQueue.length;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.clipTo(graphics, 0, 0, 176, 208);
        if (this.fadeInLayer.visible) {
            this.fadeInLayer.draw(graphics, 0, 0);
        }
        final int alphaForFade = 15 - fadeLevel(66, this.fadeTimer, 8);
        if (alphaForFade == 0) {
            this.drawParticles(directGraphics, false);
        }
        else {
            // Same 0..15 to alpha-byte scaling as the other fades.
            final int n = alphaForFade << 4 | alphaForFade;
            fillScreen(directGraphics, n << 24 | 0xFFFFFF);
        }
    }
    
    /**
     * A button selection above 0 uses bar cell n+2. Selection 0 reflects timeLeft: 2 when full,
     * 0 when part-used, 1 when empty. barSizes gives each cell's x in arrowImage and its width.
     * The cell is centred on screenImage and drawn into an 8-pixel band at y 152, shifted up by
     * n2.
     */
    private void drawArrowBar(final Graphics graphics, final int n, final int n2) {
        final int n3 = (n > 0) ? (n + 2) : ((this.timeLeft == this.levelTime) ? 2 : ((this.timeLeft > 0) ? 0 : 1));
        // `(width - size) >> 1`: the shift binds more loosely than the minus, so this halves the
        // difference and centres the cell.
        final int n4 = this.screenImage.getWidth() - GameTask.barSizes[n3][1] >> 1;
        this.clipTo(graphics, n4, 152, GameTask.barSizes[n3][1], 8);
        graphics.drawImage(this.arrowImage, n4 - GameTask.barSizes[n3][0], 152 - n2, 0);
    }
    
    /**
     * Rebuilds the menu and shows it in state 5; n is the state being left. 14 resets the button
     * to 0, a pendingSelection overrides the selection once, and with no level in progress the strip
     * is selected. Coming back from the level view (11) keeps the images built earlier.
     */
    public final void showTransition(final int n) {
        // Leaving state 2 or 12 stops the music.
        if (n == 2 || n == 12) {
            this.stopSound();
        }
        this.selection = ((n == 14) ? 0 : this.selection);
        this.selection = ((this.pendingSelection < 0) ? this.selection : this.pendingSelection);
        this.pendingSelection = -1;
        this.selection = ((this.currentLevel < 0) ? 3 : this.selection);
        // Puts back the noise seed that `openLevel` stored.
        GameTask.seed = GameTask.savedSeed;
        if (n != 11) {
            // Starts from a freshly rendered base picture before drawing the status parts into it.
            this.screenImage = this.screenLayer.render(this.screenImage);
            final Graphics graphics = this.screenImage.getGraphics();
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            if (this.currentLevel >= 0) {
                // The do/while draws rects 1 and 2 when timeLeft is 0, and only rect 0 otherwise.
                int n2 = (this.timeLeft != 0) ? 0 : 1;
                do {
                    // Rect [x, y, w, h] of `fieldImage` is centred horizontally on `screenImage`;
                    // the same `>> 1` precedence applies.
                    final int n3 = this.screenImage.getWidth() - GameTask.iconRects[n2][2] >> 1;
                    this.clipTo(graphics, n3, GameTask.iconRects[n2][1], GameTask.iconRects[n2][2], GameTask.iconRects[n2][3]);
                    graphics.drawImage(this.fieldImage, n3 - GameTask.iconRects[n2][0], GameTask.iconRects[n2][1], 0);
                } while (++n2 == 2);
                this.clipTo(graphics, 110, 4, 5, 8);
                // Shows cell currentLevel+1 of the 5-pixel-wide cells in `iconImage`; level 0 uses
                // x 5.
                graphics.drawImage(this.iconImage, 110 - (this.currentLevel + 1) * 5, 4, 0);
                // Button slot k shows `buttonImage` cell `menuOrder[k]`, at 20 pixels per cell.
                int n4 = GameTask.menuOrder.length;
                while (n4-- > 0) {
                    this.clipTo(graphics, GameTask.menuPositions[n4][0], GameTask.menuPositions[n4][1], 20, 20);
                    graphics.drawImage(this.buttonImage, GameTask.menuPositions[n4][0] - 20 * GameTask.menuOrder[n4], GameTask.menuPositions[n4][1], 0);
                }
                this.scrollSpeed = 0;
            }
            else {
                // With no level, the pixel at (30,3) is sampled and its colour painted over the
                // 116x9 band; then `arrowImage` from x 368 is drawn into a 114x8 area.
                this.clipTo(graphics, 30, 3, 116, 9);
                final int[] array = { 0 };
                directGraphics.getPixels(array, 0, 1, 30, 3, 1, 1, 8888);
                graphics.setColor(array[0]);
                graphics.fillRect(30, 3, 116, 9);
                this.clipTo(graphics, 31, 4, 114, 8);
                graphics.drawImage(this.arrowImage, -337, 4, 0);
            }
            this.stripImage = this.stripLayer.render(this.stripImage);
            final Graphics graphics2 = this.stripImage.getGraphics();
            final DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(graphics2);
            this.clipTo(graphics2, 0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
            if (!this.fullyUnlocked) {
                // x coordinates in 0..3, y coordinates in 4..7: shades the locked stages
                final int[] num = new int[8];
                num[7] = 6;
                num[4] = 6;
                num[6] = 35;
                num[5] = 35;
                num[1] = num[0] = (this.unlockedLevel + 1) * 41 + 70;
                num[2] = 275;
                num[3] = 275;
                // Half-alpha black over strip x from the first locked stage's cell to 275.
                // `unlockedLevel` 1 starts it at 152, and -1 starts it at 70, so every stage is
                // shaded.
                directGraphics2.fillPolygon(num, 0, num, 4, 4, Integer.MIN_VALUE);
            }
        }
        this.slideOffset = 0;
        this.stageIndex = this.pendingStage;
        this.state = 5;
        this.display.setCurrent(this.canvas);
    }
    
    public final void startSplash() throws Exception {
        this.fadeTimer = 22;
        this.state = 0;
        this.display.setCurrent(this.canvas);
        this.playSound(5);
    }
    
    public final void startFadeIn() throws Exception {
        this.initParticles();
        this.fadeTimer = 66;
        this.state = 1;
        this.display.setCurrent(this.canvas);
    }
    
    /**
     * Phases start between 16 and 31, so the sparkles appear staggered after a delay.
     */
    private void initParticles() {
        for (int i = 16; i-- > 0; ) {
            this.particles[i][0] = nextRandom() % 176;
            this.particles[i][1] = nextRandom() % 208;
            this.particles[i][2] = 16 + nextRandom() % 16;
        }
    }
    
    /**
     * Reads a short byte count, then decodes that many bytes as an image.
     */
    public static final Image readImage(final DataInputStream dataInputStream) throws IOException {
        final byte[] array = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(array);
        return Image.createImage(array, 0, array.length);
    }
    
    private short[] readShorts(final DataInputStream dataInputStream) throws IOException {
        final short[] array = new short[dataInputStream.readShort()];
        for (int i = array.length >> 1; i-- > 0; ) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }
    
    /**
     * Takes a key code `n` and an event kind `n2`, tested here as 0x10000 for a press and 0x40000
     * for a release. Every call queues one event: the kind ORed with one key bit. Codes with no
     * mapping get 0x400, or the fire bit when their game action is FIRE. A press also sets the
     * held bit and restarts `keyCount`; a release clears the bit.
     */
    public final void handleKey(final int n, final int n2) {
        if (this.firstFrame) {
            return;
        }
        switch (n) {
            case -1:
            case Canvas.KEY_NUM2: {
                this.eventQueue[this.queueTail] = (n2 | 0x4);
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.eventQueue[this.queueTail] = (n2 | 0x2);
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                this.eventQueue[this.queueTail] = (n2 | 0x10);
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                this.eventQueue[this.queueTail] = (n2 | 0x8);
                break;
            }
            case -6:
            case Canvas.KEY_NUM5: {
                this.eventQueue[this.queueTail] = (n2 | 0x20);
                break;
            }
            case -7: {
                this.eventQueue[this.queueTail] = (n2 | 0x40);
                break;
            }
            case Canvas.KEY_NUM1: {
                this.eventQueue[this.queueTail] = (n2 | 0x80);
                break;
            }
            case Canvas.KEY_NUM3: {
                this.eventQueue[this.queueTail] = (n2 | 0x100);
                break;
            }
            case Canvas.KEY_POUND: {
                this.eventQueue[this.queueTail] = (n2 | 0x0);
                break;
            }
            case Canvas.KEY_STAR: {
                this.eventQueue[this.queueTail] = (n2 | 0x1);
                break;
            }
            case Canvas.KEY_NUM0: {
                this.eventQueue[this.queueTail] = (n2 | 0x200);
                break;
            }
            default: {
                switch (this.canvas.getGameAction(n)) {
                    case Canvas.FIRE: {
                        this.eventQueue[this.queueTail] = (n2 | 0x20);
                        break;
                    }
                    default: {
                        this.eventQueue[this.queueTail] = (n2 | 0x400);
                        break;
                    }
                }
                break;
            }
        }
        if (n2 == 65536) {
            this.keyState |= (this.eventQueue[this.queueTail] & 0xFFFF);
            this.keyCount = 0;
        }
        if (n2 == 262144) {
            this.keyState &= ~(this.eventQueue[this.queueTail] & 0xFFFF);
        }
        this.queueTail = (this.queueTail + 1) % this.eventQueue.length;
    }
    
    private void startPulse() {
        this.pulseTimer = 66;
    }
    
    /**
     * Moves the 28-pixel cursor within panel 1, from 0 to 137 (165-28) horizontally and 0 to 75
     * (103-28) vertically. The part of a step beyond an edge scrolls both maps instead, up to the
     * map size less the panel. For example, `cursorX` 135 with step 6 stops at 137 and scrolls 4.
     */
    private void moveCursor(final int n) {
        final int width = this.battleImages[0].getWidth();
        final int height = this.battleImages[0].getHeight();
        final int n2 = (this.keyCount > 1) ? 6 : ((this.keyCount > 0) ? 3 : 1);
        // A press restarts the cursor pulse; a repeat does not.
        if ((n & 0x10000) > 0) {
            this.startPulse();
        }
        switch (n) {
            case 131076:
            case 65540: {
                if (this.cursorY - n2 >= 0) {
                    this.cursorY -= n2;
                    break;
                }
                final int n3 = n2 - this.cursorY;
                this.cursorY = 0;
                this.scrollY = ((this.scrollY <= n3) ? 0 : (this.scrollY - n3));
                break;
            }
            case 131080:
            case 65544: {
                if (this.cursorX + n2 <= 137) {
                    this.cursorX += n2;
                    break;
                }
                final int n4 = n2 - (137 - this.cursorX);
                this.cursorX = 137;
                this.scrollX = ((this.scrollX + n4 > width - 165) ? (width - 165) : (this.scrollX + n4));
                break;
            }
            case 131074:
            case 65538: {
                if (this.cursorX - n2 >= 0) {
                    this.cursorX -= n2;
                    break;
                }
                final int n5 = n2 - this.cursorX;
                this.cursorX = 0;
                this.scrollX = ((this.scrollX <= n5) ? 0 : (this.scrollX - n5));
                break;
            }
            case 131088:
            case 65552: {
                if (this.cursorY + n2 <= 75) {
                    this.cursorY += n2;
                    break;
                }
                final int n6 = n2 - (75 - this.cursorY);
                this.cursorY = 75;
                this.scrollY = ((this.scrollY + n6 < height - 103) ? (this.scrollY + n6) : (height - 103));
                break;
            }
        }
    }
    
    /**
     * Fire in battle marks the nearest free difference whose 30-pixel tile centre lies within 15
     * pixels of the cursor centre (squared distance under 225). The loop runs downward and needs a
     * strictly smaller distance, so ties keep the higher index.
     */
    private void placeMark() {
        int length = 0;
        // Cursor centre in map coordinates.
        final int n = this.cursorX + 14 + this.scrollX;
        final int n2 = this.cursorY + 14 + this.scrollY;
        int n3 = -1;
        int n4 = 225;
        int i = this.differences.length;
        while (i-- > 0) {
            final int n5 = this.differences[i][0] + 15;
            final int n6 = this.differences[i][1] + 15;
            final int n7;
            if ((n7 = (n5 - n) * (n5 - n) + (n6 - n2) * (n6 - n2)) < n4 && this.marks[i][2] < 0) {
                n4 = n7;
                n3 = i;
            }
            // Counts slots already filled; a slot is free only while marks[i][2] is negative.
            length += ((this.marks[i][2] >= 0) ? 1 : 0);
        }
        if (n3 >= 0) {
            if (this.marks[n3][2] < 0) {
                ++this.marksPlaced;
                // marks[i] holds x, y, a draw countdown starting at 4, and the piece variant.
                this.marks[n3][2] = 4;
                this.marks[n3][3] = nextRandom() % this.markPixels.length;
                // The 32x32 piece goes 2 pixels up and left of the cursor, so it is centred on the
                // 28-pixel cursor.
                this.marks[n3][0] = this.cursorX + this.scrollX - 2;
                this.marks[n3][1] = this.cursorY + this.scrollY - 2;
                ++length;
                this.pulseTimer = 0;
                this.playSound(0);
                // Finding the last free slot starts the 22-frame countdown to the won screen.
                if (length >= this.marks.length) {
                    this.resultDelay = 22;
                }
            }
        }
        else if (this.timeLeft > 0) {
            // A miss first only pulses the cursor. A second miss while it still pulses sets off
            // the HUD flash, after which missPenalty is taken off timeLeft.
            if (this.pulseTimer == 0) {
                this.startPulse();
            }
            else {
                this.playSound(7);
                this.shakeTimer = 16;
                this.penaltyFlash = 16;
            }
        }
    }
    
    /**
     * Reads everything from resource /0 in a fixed order, then the level files. The loading layer
     * comes first so that state 16 can show progress, and each `advanceLoad` repaints at once.
     * There are 70 `advanceLoad` calls in all, matching the divisor in `paintLoading`. An
     * exception stops loading where it happened and is dropped.
     */
    public final void loadResources() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/0"));
            if (this.useSoundPlayer) {
                SoundPlayer.load(dataInputStream);
            }
            else {
                // Without `SoundPlayer`, the music block is skipped using its leading length.
                dataInputStream.skip(dataInputStream.readShort());
            }
            this.loadingLayer = GameImage.read(dataInputStream);
            this.loadingLayer.init();
            this.state = 16;
            this.display.setCurrent(this.canvas);
            this.loadProgress = 0;
            this.topImage = readImage(dataInputStream);
            this.advanceLoad();
            this.bottomImage = readImage(dataInputStream);
            this.advanceLoad();
            this.heartImage = readImage(dataInputStream);
            this.advanceLoad();
            this.arrowImage = readImage(dataInputStream);
            this.advanceLoad();
            this.markPixels[0] = this.readShorts(dataInputStream);
            this.advanceLoad();
            this.markPixels[1] = this.readShorts(dataInputStream);
            this.advanceLoad();
            this.markPixels[2] = this.readShorts(dataInputStream);
            this.advanceLoad();
            this.cursorPixelsA = this.readShorts(dataInputStream);
            this.advanceLoad();
            this.cursorPixelsB = this.readShorts(dataInputStream);
            this.advanceLoad();
            this.buttonImage = readImage(dataInputStream);
            this.advanceLoad();
            this.sparkles[0] = this.readShorts(dataInputStream);
            int length = this.sparkles.length;
            while (length-- > 1) {
                this.advanceLoad();
                this.sparkles[length] = new short[this.sparkles[0].length];
                // each copy keeps the alpha of the first and takes a colour from the index bits
                final int n = (length & 0x1) * 15 + ((length & 0x2) >> 1) * 240 + ((length & 0x4) >> 2) * 3840;
                for (int i = this.sparkles[0].length; i-- > 0; ) {
                    this.sparkles[length][i] = (short)((this.sparkles[0][i] & 0xF000) | n);
                }
            }
            this.advanceLoad();
            this.arrowPixels = this.readShorts(dataInputStream);
            if (this.app.hasSfxChoice) {
                this.sounds = new Sound[9];
            }
            // All nine sound blocks are read to keep the stream in step, but `Sound` objects are
            // made only when `hasSfxChoice` is set.
            int length2 = 9;
            while (length2-- > 0) {
                this.advanceLoad();
                final byte[] array2 = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(array2);
                if (this.app.hasSfxChoice) {
                    this.sounds[length2] = new Sound(array2, 1);
                }
            }
            this.advanceLoad();
            this.introLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.fadeInLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.infoLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.wonLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.screenLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.backgroundLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.iconLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.stripLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.bonusLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.cornerLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.leftLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.midLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.rightLayer = GameImage.read(dataInputStream);
            this.advanceLoad();
            this.barImage = readImage(dataInputStream);
            for (int j = 0; j < this.coinFrames.length; ++j) {
                this.advanceLoad();
                this.coinFrames[j] = readImage(dataInputStream);
            }
            dataInputStream.close();
            // Level files /3 to /7 go to indices 0 to 4, read starting from the last. Layout: map
            // image, a skipped short, start mapX and mapY bytes, levelTime and missPenalty ints, a
            // skipped int, a difference count byte (at most 6, the size of levelDifferences), x,y byte
            // pairs, then the difference tile image.
            for (int k = 5; k-- > 0; ) {
                this.advanceLoad();
                final DataInputStream dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream(GameTask.resourcePaths[k]));
                this.levelMaps[k] = GameImage.read(dataInputStream2);
                dataInputStream2.readShort();
                this.levelStats[k][0] = dataInputStream2.readUnsignedByte();
                this.levelStats[k][1] = dataInputStream2.readUnsignedByte();
                this.levelStats[k][2] = dataInputStream2.readInt();
                this.levelStats[k][3] = dataInputStream2.readInt();
                dataInputStream2.readInt();
                this.levelStats[k][4] = dataInputStream2.readByte();
                for (int l = 0; l < this.levelStats[k][4]; ++l) {
                    this.levelDifferences[k][l][0] = dataInputStream2.readUnsignedByte();
                    this.levelDifferences[k][l][1] = dataInputStream2.readUnsignedByte();
                }
                this.advanceLoad();
                this.differenceTiles[k] = GameImage.read(dataInputStream2);
                dataInputStream2.close();
            }
            this.advanceLoad();
            this.introLayer.init();
            this.advanceLoad();
            this.cornerLayer.init();
            this.advanceLoad();
            this.leftLayer.init();
            this.advanceLoad();
            this.rightLayer.init();
            this.advanceLoad();
            this.midLayer.init();
            this.advanceLoad();
            this.fieldImage = this.backgroundLayer.render();
            this.advanceLoad();
            this.iconImage = this.iconLayer.render();
            this.advanceLoad();
            this.screenLayer.init();
            this.advanceLoad();
            this.stripLayer.init();
            this.advanceLoad();
            this.fadeInLayer.init();
            this.advanceLoad();
            this.screenImage = this.screenLayer.render(this.screenImage);
            this.advanceLoad();
            this.stripImage = this.stripLayer.render(this.stripImage);
            this.advanceLoad();
            this.wonImage = this.wonLayer.render(this.wonImage);
            this.advanceLoad();
        }
        catch (Exception ex) {}
        if (this.app.hasSfxChoice) {
            this.currentSound = this.sounds[5];
        }
    }
    
    /**
     * Draws a two-pixel frame of shifting colours around the `n3` by `n4` rectangle at (n, n2).
     * The right column is two pixels taller, closing the corner. Each call moves the shared seed
     * by 0x111111 within 24 bits, so the colours change every frame; the first call from -1 gives
     * 0xEEEEEE. Each pixel steps 0x80310 from the last, with its low byte forced to 0xFF.
     */
    private void drawNoise(final DirectGraphics directGraphics, final int n, final int n2, final int n3, final int n4) {
        int seed = GameTask.seed;
        GameTask.seed = seed - 1118481 & 0xFFFFFF;
        seed = GameTask.seed;
        short[] array = new short[n3 + n4 + 2];
        int i = array.length;
        while (i-- > 0) {
            seed = (seed - 525072 & 0xFFFFFF | 0xFF);
            array[i] = toColor4444(seed);
        }
        // The top row and left column take colours from the start of the sequence; the right
        // column continues after the top row, and the bottom row after the left column.
        short[] array2 = new short[n3];
        int j = array2.length;
        while (j-- > 0) {
            array2[j] = array[j];
        }
        short[] array3 = new short[n4 + 2];
        int k = array3.length;
        while (k-- > 0) {
            array3[k] = array[k + array2.length];
        }
        short[] array4 = new short[n4];
        int l = array4.length;
        while (l-- > 0) {
            array4[l] = array[l];
        }
        short[] array5 = new short[n3];
        int n5 = array5.length;
        while (n5-- > 0) {
            array5[n5] = array[n5 + array4.length];
        }
        int n6 = 2;
        // Drawn twice, at offset 1 and then 0, for two-pixel thickness.
        while (n6-- > 0) {
            directGraphics.drawPixels(array2, false, 0, array2.length, n, n2 + n6, n3, 1, 0, 4444);
            directGraphics.drawPixels(array3, false, 0, 1, n + n3 + n6, n2, 1, n4 + 2, 0, 4444);
            directGraphics.drawPixels(array4, false, 0, 1, n + n6, n2, 1, n4, 0, 4444);
            directGraphics.drawPixels(array5, false, 0, array5.length, n, n2 + n4 + n6, n3, 1, 0, 4444);
        }
    }
    
    /**
     * HUD column at x 166. The empty part of the bar grows as timeLeft drains: n2 = coin height +
     * (100 - coin height)*(levelTime-timeLeft)/levelTime. With a coin height of 10 and half the
     * time left this gives 55.
     */
    private void paintHud(final Graphics graphics) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final int[] array = { 168, 174, 174, 168, 2, 2, 102, 102 };
        final int n = array.length / 2;
        this.clipTo(graphics, 166, 0, 10, 104);
        graphics.drawImage(this.topImage, 166, 0, 0);
        final int n2 = this.coinFrames[0].getHeight() + (100 - this.coinFrames[0].getHeight()) * (this.levelTime - this.timeLeft) / this.levelTime;
        this.clipTo(graphics, 168, 2, 6, n2);
        graphics.drawImage(this.barImage, 168, 2, 0);
        this.clipTo(graphics, 168, 2, 6, n2 + 2);
        // The coin animates one frame per paint and sits centred on the end of the bar.
        this.animFrame = ++this.animFrame % this.coinFrames.length;
        graphics.drawImage(this.coinFrames[this.animFrame], 168, n2 - this.coinFrames[0].getHeight() / 2, 0);
        // A pending charge comes off a quarter at a time: 4000 takes 1000, then 750, and so on.
        // Once less than 4 remains it is dropped without further charge. Driving timeLeft below
        // 0 clears everything, and the next battle frame then ends the battle.
        if (this.penaltyPending > 0) {
            final int n3 = this.penaltyPending / 4;
            this.timeLeft -= n3;
            this.penaltyPending -= ((this.penaltyPending > 4) ? n3 : this.penaltyPending);
            if (this.timeLeft < 0) {
                this.timeLeft = (this.penaltyFlash = (this.penaltyPending = 0));
            }
        }
        if (this.penaltyFlash > 0) {
            final int n4 = fadeLevel(8, this.penaltyFlash % 8, 0);
            // The level reaches only the blue nibble. Shifted by 22 and tripled, it becomes a
            // black fill whose alpha byte is 12 times the level, 180 at level 15.
            final int n5 = expandColor((short) n4) << 22;
            // Flash height is the charge as a share of the 100-pixel bar (missPenalty 6000 of
            // 60000 gives 10 pixels), cut so it never runs past the bar's bottom.
            final int n6 = 100 * this.missPenalty / this.levelTime;
            final int n7 = (n2 + n6 > 100) ? (100 - n6) : n6;
            if (--this.penaltyFlash == 0) {
                this.penaltyPending = this.missPenalty;
            }
            this.clipTo(graphics, 168, 2 + n2, 6, n7);
            directGraphics.fillPolygon(array, 0, array, n, n, n5 * 3);
        }
        else if (this.spawnPending > 0) {
            final int n8 = fadeLevel(8, this.spawnPending % 8, 0);
            final int n9 = expandColor((short) n8) << 22;
            this.clipTo(graphics, 168, 2 + n2, 6, 100 - n2);
            directGraphics.fillPolygon(array, 0, array, n, n, n9 * 3);
        }
        this.clipTo(graphics, 166, 104, 10, 104);
        graphics.drawImage(this.bottomImage, 166, 104, 0);
        // At most six hearts, stacked upward 17 pixels apart from y 192.
        final int n10 = (this.marksPlaced > 6) ? 6 : this.marksPlaced;
        for (int i = 0; i < n10; ++i) {
            graphics.drawImage(this.heartImage, 168, 192 - i * 17, 0);
        }
    }
    
    /**
     * Draws each piece into panel 1 one 16x16 quarter per frame as marks[i][2] counts from 4 down
     * to 1: top-left, bottom-left, bottom-right, then top-right. At 0 the piece is complete and
     * the pulse restarts. Because it is drawn into the map image, it stays for the rest of the
     * level.
     */
    private void drawMarks() {
        final int[][] array = { { 0, 0, 16, 16 }, { 0, 16, 16, 16 }, { 16, 16, 16, 16 }, { 16, 0, 16, 16 } };
        this.clipTo(this.battleGraphics, 0, 0, this.battleImages[1].getWidth(), this.battleImages[1].getHeight());
        int n = 0;
        int i = this.differences.length;
        while (i-- > 0) {
            if (this.marks[i][2] <= 0) {
                continue;
            }
            final int n2 = this.marks[i][3];
            final int n3 = 4 - this.marks[i][2];
            final int n4 = this.marks[i][0] + array[n3][0];
            final int n5 = this.marks[i][1] + array[n3][1];
            // The piece pixels are 32 wide, so quarter offset (x, y) starts at index x + 32*y.
            this.battleDirect.drawPixels(this.markPixels[n2], true, array[n3][0] + array[n3][1] * 32, 32, n4, n5, array[n3][2], array[n3][3], 0, 4444);
            // The last quarter of the winning piece also plays sound 4.
            if (this.marks[i][2] == 1 && this.resultDelay > 0) {
                this.playSound(4);
            }
            --this.marks[i][2];
            if (this.marks[i][2] == 0) {
                this.startPulse();
            }
        }
    }
    
    /**
     * Draws the cursor as two 28x28 layers, each capped in alpha by `tintPixels`. Layer A follows
     * the flash, pulse or shake; layer B shows only while `shakeTimer` runs. With no timer
     * running, both caps are 0 and the cursor is hidden.
     */
    private void drawCursor(final DirectGraphics directGraphics, final int n, final int n2) {
        int n3 = (this.pulseTimer > 0) ? 15 : 0;
        int n4 = 0;
        if (this.flashTimer > 0) {
            // Blinks with an 8-frame period while the start flash runs.
            n3 = 15 - fadeLevel(8, this.flashTimer % 8, 0);
        }
        else if (this.pulseTimer < 8 && this.pulseTimer > 0) {
            n3 = fadeLevel(8, this.pulseTimer, -1);
        }
        else if (this.shakeTimer > 0) {
            n3 = 15 - fadeLevel(8, this.shakeTimer % 8, 0);
            n4 = fadeLevel(8, this.shakeTimer % 8, 0);
        }
        final int n5 = n3 << 12;
        final int n6 = n4 << 12;
        // Holding the pulse at 66 during a shake keeps layer A visible once the shake ends.
        if (this.shakeTimer > 0) {
            this.startPulse();
        }
        final short[] tintPixels = tintPixels(this.cursorPixelsA, n5);
        final short[] tintPixels2 = tintPixels(this.cursorPixelsB, n6);
        directGraphics.drawPixels(tintPixels, true, 0, 28, n, n2, 28, 28, 0, 4444);
        directGraphics.drawPixels(tintPixels2, true, 0, 28, n, n2, 28, 28, 0, 4444);
    }
    
    /**
     * Enters state 4, either fresh after resetBattle or resuming with the intro skipped. An empty
     * timeLeft goes straight back to the menu. lastTime is reset so time spent outside the battle is
     * not charged.
     */
    public final void startBattle() throws Exception {
        this.spawnPending = (this.shakeTimer = (this.penaltyFlash = (this.penaltyPending = 0)));
        if (this.timeLeft == this.levelTime) {
            this.playSound(2);
        }
        if (this.timeLeft <= 0) {
            this.app.goTo(5);
            return;
        }
        if (this.introTicks <= 0) {
            this.startPulse();
        }
        this.resultDelay = -1;
        this.lastTime = System.currentTimeMillis();
        this.state = 4;
        this.display.setCurrent(this.canvas);
    }
    
    /**
     * Fresh attempt: full time and 24 intro ticks. levelTime is kept at 1 or more because
     * paintHud divides by it.
     */
    public final void resetBattle() {
        this.levelTime = ((this.levelTime <= 0) ? 1 : this.levelTime);
        this.timeLeft = this.levelTime;
        this.marksPlaced = 0;
        this.flashTimer = (this.pulseTimer = 0);
        this.pendingSelection = 0;
        this.introTicks = 24;
    }
    
    /**
     * Builds both battle panels for currentLevel. The difference tile image holds one 30x30 tile per
     * difference side by side, and tile i is drawn at difference i. All slots start free (-1).
     */
    public final void loadLevel() throws Exception {
        this.tempImage = (this.battleImages[0] = null);
        this.cursorX = (this.cursorY = (this.scrollX = (this.scrollY = 0)));
        this.battleImages[1] = this.levelMaps[this.currentLevel].render(this.battleImages[1]);
        this.levelTime = this.levelStats[this.currentLevel][2];
        this.missPenalty = this.levelStats[this.currentLevel][3];
        final int n = this.levelStats[this.currentLevel][4];
        this.differences = new int[n][2];
        this.marks = new int[n][4];
        for (int i = 0; i < n; ++i) {
            this.differences[i][0] = this.levelDifferences[this.currentLevel][i][0];
            this.differences[i][1] = this.levelDifferences[this.currentLevel][i][1];
        }
        this.battleGraphics = null;
        this.battleDirect = null;
        this.battleGraphics = this.battleImages[1].getGraphics();
        this.battleDirect = DirectUtils.getDirectGraphics(this.battleGraphics);
        this.tempImage = this.differenceTiles[this.currentLevel].render();
        int length = this.differences.length;
        while (length-- > 0) {
            this.clipTo(this.battleGraphics, this.differences[length][0], this.differences[length][1], 30, 30);
            // Tile i sits at x 30*i in the tile image, so shifting by length*30 lines it up with
            // its difference.
            this.battleGraphics.drawImage(this.tempImage, this.differences[length][0] - length * 30, this.differences[length][1], 0);
        }
        // Panel 0 gets a fresh render without tiles.
        this.battleImages[0] = this.levelMaps[this.currentLevel].render();
        this.tempImage = null;
        for (int length2 = this.differences.length, j = 0; j < length2; ++j) {
            this.marks[j][3] = 0;
            this.marks[j][2] = -1;
        }
    }
    
    /**
     * After a win, the level just played is unlocked; finishing level 4 sets unlockedLevel to 5
     * and fullyUnlocked. The next level is then prepared. After level 4 it reloads level 4 and
     * leaves currentLevel at -1, meaning no level in progress, while app.selectedLevel keeps 4.
     */
    public final void nextLevel() throws Exception {
        if (this.unlockedLevel < this.currentLevel) {
            // Winning level 2 with `unlockedLevel` 1 opens stage 2; winning level 4 sets 5 and
            // `fullyUnlocked`.
            this.fullyUnlocked = ((this.unlockedLevel = ((this.currentLevel < 4) ? this.currentLevel : 5)) == 5 || this.fullyUnlocked);
        }
        this.state = ((this.currentLevel == 4) ? 2 : 5);
        final int currentLevel = this.currentLevel;
        this.currentLevel += ((this.currentLevel < 4) ? 1 : 0);
        this.loadLevel();
        this.timeLeft = this.levelTime;
        this.marksPlaced = (this.savedSelection = 0);
        this.app.selectedLevel = this.currentLevel;
        this.currentLevel = ((currentLevel >= 4) ? -1 : this.currentLevel);
    }
    
    /**
     * Builds the won picture: the two slot buttons come from `buttonImage` cells 0 and 3, with
     * slot 1 taken from x 40 after the last level, and then the drop starts. `pendingStage` keeps
     * the strip on this level when the menu returns.
     */
    public final void showLevelWon() {
        this.wonImage = this.wonLayer.render(this.wonImage);
        final Graphics graphics = this.wonImage.getGraphics();
        int n = GameTask.hintIndexes.length;
        while (n-- > 0) {
            this.clipTo(graphics, GameTask.slotPositions[n][0], GameTask.slotPositions[n][1], this.buttonImage.getHeight(), this.buttonImage.getHeight());
            graphics.drawImage(this.buttonImage, GameTask.slotPositions[n][0] - this.buttonImage.getHeight() * GameTask.hintIndexes[n], GameTask.slotPositions[n][1], 0);
        }
        if (this.currentLevel == 4) {
            this.clipTo(graphics, GameTask.slotPositions[1][0], GameTask.slotPositions[1][1], this.buttonImage.getHeight(), this.buttonImage.getHeight());
            graphics.drawImage(this.buttonImage, GameTask.slotPositions[1][0] - 40, GameTask.slotPositions[1][1], 0);
        }
        this.bounce = (this.toggle = 0);
        this.dropTimer = 10;
        this.initParticles();
        this.pendingSelection = 0;
        this.pendingStage = this.currentLevel;
        this.state = 8;
        this.display.setCurrent(this.canvas);
    }
    
    public final void releaseResources() {
        this.introLayer.release();
        this.levelImage = null;
        this.loadingLayer.release();
        this.fadeInLayer.release();
        this.infoLayer.release();
    }
    
    /**
     * Advances each sparkle's phase and draws it while the phase is below 16; a phase that was 0
     * restarts at 16 in a new spot. The 7x5 frame is 4*|phase-8|/16, so phases 5 to 11 use frame 0
     * and the rest frame 1. With `b`, each particle takes one of the six coloured copies by its
     * index; otherwise it uses the base sprite.
     */
    private void drawParticles(final DirectGraphics directGraphics, final boolean b) {
        int length = this.particles.length;
        while (length-- > 0) {
            if (this.particles[length][2]-- == 0) {
                this.particles[length][2] = 16;
                this.particles[length][0] = nextRandom() % 176;
                this.particles[length][1] = nextRandom() % 208;
            }
            if (this.particles[length][2] < 16) {
                final int n = 4 * Math.abs(this.particles[length][2] - 8) / 16;
                final int n2 = b ? (length % 6 + 1) : 0;
                directGraphics.drawPixels(this.sparkles[n2], true, n * 7 * 5, 7, this.particles[length][0], this.particles[length][1], 7, 5, 0, 4444);
            }
        }
    }
    
    /**
     * Switches to the info screen and paints one frame at once before preparing both layers. Music
     * then restarts, through `SoundPlayer` at volume*16 capped at 100, or as sound 5.
     */
    public final void showInfo() throws Exception {
        if (this.useSoundPlayer && this.app.musicOn) {
            SoundPlayer.stop();
        }
        this.fadeTimer = 22;
        this.state = 9;
        this.display.setCurrent(this.canvas);
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.introLayer.init();
        this.infoLayer.init();
        if (this.app.musicOn) {
            if (this.useSoundPlayer) {
                SoundPlayer.play(0, true, Math.min(this.app.volume * 16, 100));
            }
            else {
                this.playSound(5);
            }
        }
    }
    
    /**
     * Level view: a 136x192 map window at (19,16) over the level's picture, with pan arrows and
     * the corner button. It opens as a box growing from (88,185) over 12 frames, and closes by
     * shrinking back over the menu frame that `paintGame` drew offscreen.
     */
    private void paintLevelView(Graphics offscreenImage) throws Exception {
        // Two shadow strips along the window's left and top edges; each polygon gives its x
        // coordinates, then its y coordinates.
        final int[] array = { 19, 22, 22, 19, 21, 21, 208, 208, 19, 154, 154, 19, 16, 16, 20, 20 };
        // Highest stage that num1 and num3 cycle through.
        final int n = (this.unlockedLevel == 5) ? 4 : this.unlockedLevel;
        final int n2 = (this.keyCount > 1) ? 6 : ((this.keyCount > 0) ? 3 : 1);
        while (this.queueTail != this.queueHead) {
            // During a transition or slide only presses count: one during closing goes straight to
            // the menu, and one during opening skips the rest of the opening.
            if (this.transitionTimer != 0 || this.slideTicks != 0) {
                if ((this.eventQueue[this.queueHead] & 0x10000) > 0) {
                    if (this.transitionTimer < 0) {
                        this.app.goTo(5);
                        return;
                    }
                    this.transitionTimer = 0;
                }
                this.queueHead = ++this.queueHead % this.eventQueue.length;
            }
            else {
                switch (this.eventQueue[this.queueHead]) {
                    case 131076:
                    case 65540: {
                        // Panning is clamped to keep the 136x192 window on the picture.
                        this.mapY -= ((this.mapY >= n2) ? n2 : this.mapY);
                        break;
                    }
                    case 131080:
                    case 65544: {
                        this.mapX = ((this.mapX + n2 < this.levelImage.getWidth() - 136) ? (this.mapX + n2) : (this.levelImage.getWidth() - 136));
                        break;
                    }
                    case 131088:
                    case 65552: {
                        this.mapY = ((this.mapY + n2 < this.levelImage.getHeight() - 192) ? (this.mapY + n2) : (this.levelImage.getHeight() - 192));
                        break;
                    }
                    case 131074:
                    case 65538: {
                        this.mapX -= ((this.mapX >= n2) ? n2 : this.mapX);
                        break;
                    }
                    case 65664: {
                        // num1 and num3 cycle through the stages with wraparound and start a
                        // two-frame slide when there is more than one stage.
                        this.previewStage = ((this.previewStage > 0) ? (this.previewStage - 1) : n);
                        this.swipeDirection = 0;
                        if (n > 0) {
                            this.slideTicks = 2;
                            break;
                        }
                        break;
                    }
                    case 65792: {
                        this.previewStage = ((this.previewStage < n) ? (this.previewStage + 1) : 0);
                        this.swipeDirection = 2;
                        if (n > 0) {
                            this.slideTicks = 2;
                            break;
                        }
                        break;
                    }
                    case 65568:
                    case 65600: {
                        this.transitionTimer = -12;
                        this.playSound(3);
                        break;
                    }
                }
                this.queueHead = ++this.queueHead % this.eventQueue.length;
            }
        }
        final int n3 = (this.transitionTimer < 0) ? (12 + this.transitionTimer) : this.transitionTimer;
        // Box edges interpolate from a point to the full screen: at `n3` 6 the box spans x 44 to
        // 132 and y 92 to 197.
        final int n4 = 185 * n3 / 12;
        final int n5 = 208 - 23 * n3 / 12;
        final int n6 = 88 * n3 / 12;
        final int n7 = 176 - 88 * n3 / 12;
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(offscreenImage);
        if (this.transitionTimer < 0) {
            this.clipTo(offscreenImage, 0, 0, 176, 208);
            // Closing redraws the saved menu frame each time, before drawing the smaller box.
            offscreenImage.drawImage(this.offscreenImage, 0, 0, 0);
            if (this.transitionTimer == -1) {
                this.pendingSelection = 3;
                this.app.goTo(5);
                return;
            }
        }
        this.clipTo(offscreenImage, n6, n4, n7 - n6, n5 - n4);
        offscreenImage.setColor(0);
        offscreenImage.fillRect(0, 0, 176, 208);
        this.leftLayer.draw(offscreenImage, 0, this.midLayer.height());
        this.rightLayer.draw(offscreenImage, 176 - this.rightLayer.width(), this.midLayer.height());
        this.midLayer.draw(offscreenImage, 0, 0);
        int n8 = 0;
        if (this.levelImage != null) {
            final int n9 = (this.slideTicks > 0) ? ((this.levelImage.getWidth() + 272) * (2 - this.slideTicks + 1) / 2) : ((this.levelImage.getWidth() + 272) * -this.slideTicks / 2);
            // The offset grows with the square of progress. For a 272-wide picture, the old one is
            // 181 and then 725 pixels over, so it leaves the window; the new one comes in at 181
            // and then 0.
            n8 = n9 * n9 / (this.levelImage.getWidth() * 2 - 136);
        }
        if (this.swipeDirection == 2) {
            n8 = -n8;
        }
        if (this.slideTicks > 0) {
            --this.slideTicks;
            if (this.slideTicks == 0) {
                // Dropping the image makes this frame load the stage in `previewStage`, which also
                // resets the pan to that stage's start.
                this.levelImage = null;
                this.slideTicks = -1;
            }
        }
        if (this.slideTicks < 0) {
            ++this.slideTicks;
        }
        if (this.levelImage != null) {
            offscreenImage.clipRect(19, 16, 136, 192);
            offscreenImage.setColor(0);
            offscreenImage.fillRect(19, 16, 136, 192);
            offscreenImage.drawImage(this.levelImage, 19 - this.mapX - n8, 16 - this.mapY, 0);
        }
        else if (this.useSoundPlayer & this.app.musicOn) {
            SoundPlayer.stop();
            this.loadLevelImage(this.previewStage);
            SoundPlayer.play(0, true, Math.min(this.app.volume * 16, 100));
        }
        else {
            this.loadLevelImage(this.previewStage);
        }
        if (this.transitionTimer == 0 && this.slideTicks == 0) {
            this.clipTo(offscreenImage, 0, 0, 176, 208);
            // The arrows blink, shown on frames 7 down to 1 of each cycle, and only toward sides
            // with more picture. The manipulation values flip or rotate the single 7x11 arrow for
            // each side.
            if (this.blinkTimer > 0) {
                if (this.blinkTimer < 8) {
                    if (this.mapX > 0) {
                        directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 6, 98, 7, 11, 8192, 4444);
                    }
                    if (this.mapY > 0) {
                        directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 82, 4, 7, 11, 90, 4444);
                    }
                    if (this.mapX < this.levelImage.getWidth() - 136) {
                        directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 163, 98, 7, 11, 0, 4444);
                    }
                    if (this.mapY < this.levelImage.getHeight() - 192) {
                        directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 82, 197, 7, 11, 270, 4444);
                    }
                }
                --this.blinkTimer;
            }
            else {
                this.blinkTimer = 16;
            }
        }
        this.transitionTimer += ((this.transitionTimer != 0) ? ((this.transitionTimer > 0) ? -1 : 1) : 0);
        directGraphics.fillPolygon(array, 0, array, 4, 4, 1342177280);
        directGraphics.fillPolygon(array, 8, array, 12, 4, 1610612736);
        // During the transition the box gets an outline.
        if (n3 > 0) {
            offscreenImage.setColor(-16742400);
            offscreenImage.drawRect(n6, n4, n7 - n6 - 1, n5 - n4 - 1);
        }
        this.clipTo(offscreenImage, 0, 0, 176, 208);
        this.cornerLayer.draw(offscreenImage, 176 - this.cornerLayer.width() - 1, 208 - this.cornerLayer.height() - 1);
        if (n3 <= 0 && this.slideTicks == 0 && this.levelImage != null) {
            this.drawNoise(directGraphics, 176 - this.cornerLayer.width() - 1, 208 - this.cornerLayer.height() - 1, this.cornerLayer.width() - 1, this.cornerLayer.height() - 1);
        }
    }
    
    /**
     * Enters the level view for the strip's stage, keeping the cached picture when it is already
     * the one previewed. Storing the noise seed lets `showTransition` put it back.
     */
    public final void openLevel() throws Exception {
        GameTask.savedSeed = GameTask.seed;
        this.transitionTimer = 12;
        this.leftLayer.init();
        this.midLayer.init();
        this.rightLayer.init();
        this.pendingStage = this.stageIndex;
        this.blinkTimer = 16;
        if (this.previewStage != this.stageIndex || this.levelImage == null) {
            this.loadLevelImage(this.stageIndex);
        }
        this.previewStage = this.stageIndex;
        this.playSound(5);
        this.state = 11;
        this.display.setCurrent(this.canvas);
    }
    
    /**
     * Also resets the pan to the stage's start values from `levelStats`.
     */
    private void loadLevelImage(final int n) {
        this.levelImage = null;
        this.levelImage = this.levelMaps[n].render();
        this.mapX = this.levelStats[n][0];
        this.mapY = this.levelStats[n][1];
    }
    
    /**
     * Shows the bonus picture with coloured sparkles and music; `pendingStage` keeps the strip on
     * stage 5 for the return.
     */
    public final void openBonusPicture() throws Exception {
        this.pendingStage = this.stageIndex;
        this.levelImage = this.bonusLayer.render();
        this.initParticles();
        this.state = 12;
        this.display.setCurrent(this.canvas);
        this.playSound(5);
    }
    
    // simple multiplicative pseudo-random generator
    public static final int nextRandom() {
        // From the initial seed 1 it returns 124, then 15624.
        return Math.abs(GameTask.randSeed = GameTask.randSeed * 125 % 2796203) - 1;
    }
    
    /**
     * Starts a new game: level 0 in progress, nothing unlocked, and the strip back at stage 0.
     */
    public final void resetProgress() {
        this.fullyUnlocked = false;
        this.pendingStage = 0;
        this.currentLevel = 0;
        this.unlockedLevel = -1;
    }
    
    // packs an ARGB 8888 colour into ARGB 4444
    public static final short toColor4444(final int n) {
        // Dividing a channel by 17 maps 0..255 onto 0..15: 0xFF gives 15 and 0x88 gives 8.
        return (short) ((n & 0xFF) / 17 + (((n & 0xFF00) >> 8) / 17 << 4) + (((n & 0xFF0000) >> 16) / 17 << 8)
                + (((n & ~0xFFFFFF) >> 24) / 17 << 12));
    }
    
    // expands an ARGB 4444 colour to ARGB 8888 (low nibbles left empty)
    public static final int expandColor(final short n) {
        // Each nibble becomes the high nibble of its byte: 0xF00F gives 0xF00000F0.
        return ((n & 0xF000) << 16) + ((n & 0xF00) << 12) + ((n & 0xF0) << 8) + ((n & 0xF) << 4);
    }
    
    public final void stopSound() {
        if (this.useSoundPlayer) {
            SoundPlayer.stop();
        }
        if (this.currentSound != null) {
            this.currentSound.stop();
        }
        this.currentSoundId = -1;
    }
    
    /**
     * Sound 5 is the music: it is gated by `musicOn`, played through `SoundPlayer` when that is in
     * use, and otherwise played with argument 0 rather than 1. Every other id is an effect, gated
     * by `sfxOn` and `hasSfxChoice`. Asking for 5 while 5 is current does nothing, so the music is
     * not restarted. Any other call stops what is playing first, and -1 only stops. Gain comes
     * from volume 0 to 10 on one of two curves; errors are dropped.
     */
    public final void playSound(final int currentSoundId) {
        final int[][] array = { { 0, 32, 64, 80, 96, 128, 160, 192, 224, 240, 255 }, { 0, 21, 32, 48, 64, 80, 128, 160, 224, 240, 255 } };
        try {
            if (this.currentSoundId == 5 && currentSoundId == 5) {
                return;
            }
            this.stopSound();
            if (currentSoundId == -1) {
                return;
            }
            if ((this.app.musicOn && currentSoundId == 5) || (this.app.sfxOn && currentSoundId != 5 && this.app.hasSfxChoice)) {
                if (this.useSoundPlayer && currentSoundId == 5) {
                    SoundPlayer.play(0, true, Math.min(this.app.volume * 16, 100));
                }
                else {
                    this.currentSound = this.sounds[currentSoundId];
                    if (!this.app.isNokia7650) {
                        this.currentSound.setGain(array[this.app.isNokiaNGage ? 1 : 0][this.app.volume]);
                    }
                    this.currentSound.play((currentSoundId == 5) ? 0 : 1);
                }
                this.currentSoundId = currentSoundId;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Fills the whole screen through a polygon, so the alpha of the ARGB colour blends over what
     * is already drawn.
     */
    private void fillScreen(final DirectGraphics directGraphics, final int n) {
        final int[] array = { 0, 176, 176, 0, 0, 0, 208, 208 };
        directGraphics.fillPolygon(array, 0, array, 4, 4, n);
    }
    
    /**
     * Leaves a running battle: to the result screen when the last piece was placed, otherwise to
     * the menu, where the part-used time lets the battle resume.
     */
    public final void checkBattleEnd() {
        try {
            if (this.state == 4) {
                if (this.resultDelay > 0) {
                    try {
                        this.playSound(4);
                        this.app.goTo(8);
                    }
                    catch (Exception ex) {}
                }
                else {
                    this.app.goTo(5);
                }
            }
        }
        catch (Exception ex2) {}
    }
    
    private void clipTo(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3, n4);
        graphics.clipRect(n, n2, n3, n4);
    }
    
    /**
     * Caps each pixel's alpha at `n`, an alpha nibble already shifted to bits 12 to 15; colour
     * bits are kept. With `n` 0x8000 a fully opaque pixel drops to half, and with `n` 0 every
     * visible pixel is hidden.
     */
    public static final short[] tintPixels(final short[] array, final int n) {
        final short[] array2 = new short[array.length];
        int length = array.length;
        while (length-- > 0) {
            array2[length] = ((array[length] & 0xF000) > n) ? ((short)((array[length] & 0xFFF) | n)) : array[length];
        }
        return array2;
    }
    
    /**
     * Loading screen: two one-pixel lines grow to 144 pixels as `loadProgress` reaches 70.
     */
    private void paintLoading(final Graphics graphics) throws Exception {
        this.clipTo(graphics, 0, 0, 176, 208);
        this.loadingLayer.drawCentered(graphics, 88, 104);
        graphics.setColor(16764108);
        graphics.fillRect(16, 125, this.loadProgress * 144 / 70, 1);
        graphics.setColor(16729156);
        graphics.fillRect(16, 126, this.loadProgress * 144 / 70, 1);
    }
    
    /**
     * Trapezoid that rises from 0 to 15 and falls back over `n` frames. `n2` is the position and
     * `n3` the ramp width, where 0 means n/2 and a negative value means n. With n 22 and ramp 5,
     * position 2 gives 6, 11 gives 15 and 20 gives 6.
     */
    public static final int fadeLevel(final int n, final int n2, final int n3) {
        int n4 = (n3 == 0) ? (n / 2) : ((n3 < 0) ? n : n3);
        final int n5 = n - n2;
        if (n2 < n4) {
            return 15 * n2 / n4;
        }
        if (n5 < n4) {
            return 15 * n5 / n4;
        }
        return 15;
    }
    
    /**
     * Whites out the graphics from the last paint once, then forgets it.
     */
    public final void clearGraphics() {
        if (this.paintGraphics != null) {
            this.clipTo(this.paintGraphics, 0, 0, 176, 208);
            this.paintGraphics.setColor(16777215);
            this.paintGraphics.fillRect(0, 0, 176, 208);
            this.paintGraphics = null;
        }
    }
    
    /**
     * `serviceRepaints` makes the progress frame appear before loading goes on.
     */
    private void advanceLoad() {
        ++this.loadProgress;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }
    
    /**
     * Drops queued events and held keys so nothing repeats, and ignores keys until the next paint.
     */
    public final void cancelInput() {
        this.firstFrame = true;
        this.queueHead = this.queueTail;
        final int n = (this.queueHead == 0) ? (this.eventQueue.length - 1) : (this.queueHead - 1);
        this.eventQueue[n] = ((this.eventQueue[this.queueTail] & 0xFF) | 0x40000);
        this.keyState = 0;
    }
    
    static {
        resourcePaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9" };
        panelPositions = new int[][] { { 0, 0 }, { 0, 105 } };
        menuPositions = new int[][] { { 48, 122 }, { 78, 122 }, { 108, 122 } };
        menuOrder = new int[] { 1, 0, 2 };
        hintIndexes = new int[] { 0, 3 };
        slotPositions = new int[][] { { 33, 75 }, { 121, 75 } };
        GameTask.randSeed = 1;
        GameTask.seed = -1;
    }
}
