/*
 * Runs a tile-based puzzle game on a MIDP canvas. A single gameState integer selects both what
 * tick() advances and what paint() draws: the logo, loading bar, title walk, menus, play, pause,
 * level end, score lists, text pages and help. Level maps are read from resources into a 16×16
 * byte grid, and the player moves 16 pixels per tile while activateTile applies each tile's effect
 * halfway through the move. The visible map is drawn from a ring-buffer image of cached tiles that
 * is redrawn only where tiles or the camera change. Progress, per-level bests, a top-ten table and
 * the sound option live in RMS record stores as fixed-size big-endian byte records, and input
 * arrives as flags set by keyPressed, keyReleased and commandAction that the per-state handlers
 * read and often clear.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * gameState values as used by tick() and paint(): 0 logo, 1 loading bar, 2 title with the
 * wandering player, 3 main menu, 4 playing, 5 paused playfield, 6 pause menu, 7 level end, 8
 * per-level best list, 9 top-ten name entry, 10 top-ten list, 11 mode choice, 12 end image, 13
 * scrolling text, 14 help pages. Methods set gameState directly and then request a repaint when
 * the screen must change at once.
 */
public final class GameCanvas
extends Canvas
implements CommandListener {
    /**
     * Owning midlet; this class uses its display for the error alert and its exit() for the quit
     * menu item.
     */
    private Bobby midlet;

    /**
     * titleImage, endImage and the playfield ring buffer are the large images; createTitleImage,
     * createEndImage and switchToPlayfield null out others and run System.gc() before loading
     * their own, to keep memory use low.
     */
    private Image logoImage, titleImage, endImage, tilesetImage, finishImage, blendImage, clearedImage;
    /**
     * Sprite strips indexed directly by bobbyDir: 0 left, 1 right, 2 up, 3 down, 4 idle, 5 death,
     * 6 fade. Frames sit side by side 18 pixels apart (22 for the death strip), and drawBobby
     * clips out the one selected by animFrame.
     */
    private Image[] bobbyFrames = null;
    /**
     * Animated conveyor strips indexed by tile id minus 40, each holding four 16-pixel frames
     * chosen by the shared tileFrame in drawTile.
     */
    private Image[] conveyorImages;

    /**
     * Tile ids by [row][col], loaded per level and rewritten during play as carrots are taken,
     * keys and locks used, switches toggled and carousel stones turned; canMoveTo treats every id
     * below 18 as a wall.
     */
    private byte[][] levelMap;

    /**
     * savedState remembers whether the pause menu was opened from play (4) or from the paused
     * screen (5), so back and resume return to the right place.
     */
    private int screenHeight, screenWidth, gameState, savedState;

    public final void startGame() {
    }

    // Misc
    private Random random;

    // Sounds
    private boolean soundOn;
    /**
     * midiPlayer holds the current music and is set to null when stopMidi stops it; the two effect
     * players are realized once in initResources and reused, and stay null if creation failed.
     */
    private Player midiPlayer = null, carrotSound, lockSound;

    // Keys
    private boolean keyUp, keyDown, keyLeft, keyRight, keyFire, okPressed, backPressed;
    /**
     * Every soft command except deleteCommand removes itself when chosen (see commandAction), so
     * each screen adds back the commands it still wants to offer.
     */
    private Command menuCommand, selectCommand, nextCommand, backCommand, deleteCommand;

    // Saved games and high scores
    private int savedNormalLevel, savedEggLevel;
    /**
     * Resume totals read from the save store: total time in raw milliseconds and total steps, kept
     * separately for the carrot and egg modes.
     */
    private int savedNormalTime, savedEggTime;
    private int savedNormalSteps, savedEggSteps;
    /**
     * Per-level records of the mode loaded last: packed times (see packTime) where 0 means no
     * record yet, step counts and six-character names; sized 30 so either mode fits.
     */
    private int[] levelBestTimes, levelBestSteps;
    private char[][] levelBestNames;
    /**
     * Top-ten table: levels completed (0 marks an empty slot), packed total times, total steps and
     * names, kept best-first by checkHighScore and updateNameEntry.
     */
    private byte[] topLevels;
    private int[] topTimes, topSteps;
    private char[][] topNames;

    // Level
    private int maxCameraX, maxCameraY;
    /**
     * cameraX/cameraY are the map pixel shown at the view's top left, kept within 0..maxCameraX
     * and 0..maxCameraY.
     */
    private int cameraX, cameraY, bobbyDir, savedDir;
    /**
     * bobbyCol/bobbyRow jump to the target tile as soon as a move starts, while bobbyX/bobbyY
     * (tile centre, col × 16 + 8) follow two pixels per tick; moveSteps is the distance still to
     * cover in pixels and stepCount counts direction changes, not tiles.
     */
    private int bobbyCol, bobbyRow, bobbyX, bobbyY, moveSteps, totalSteps, stepCount;
    /**
     * Key counts rise on key tiles and fall on lock tiles; idleTimer counts ticks standing still
     * before the idle animation starts.
     */
    private int grayKeys, yellowKeys, redKeys, idleTimer;
    /**
     * While deathTimer is above zero updatePlaying only animates tiles; when it reaches 0,
     * afterDeathState picks what follows: 0 restarts the level, 1 runs checkHighScore, -1 does
     * nothing.
     */
    private int deathTimer, afterDeathState;
    /**
     * Position of a tile whose effect waits until the player has left it (nest, trap or carousel
     * stone); a column of -1 means nothing is pending.
     */
    private int nestCol, nestRow, carouselCol, carouselRow, eggCol, eggRow;
    /**
     * turnPending is true while a conveyor is carrying the player; autoMoveHeld marks a move whose
     * halfway point must call activateTile.
     */
    private boolean turnPending, autoMoveHeld;

    /**
     * carrotsLeft counts uncollected carrots, or unfilled nests in egg mode; the finish tile only
     * ends the level, and only animates, when it is 0.
     */
    private int currentLevel, carrotsLeft;
    /**
     * levelJustCleared is set when a level is finished and reset when play is started or resumed
     * from the menu; checkHighScore requires it before offering a top-ten entry.
     */
    private boolean levelCleared, mapMode, eggMode, inGame, showLevelTitle, levelJustCleared;
    /**
     * Frame index into the current sprite strip; its range depends on bobbyDir (0-7 walking, 0-2
     * idle, 0-7 death, -1 to 9 fade).
     */
    private int animFrame;
    /**
     * animReverse picks the direction of the idle ping-pong and of the fade (true fades out, false
     * fades in).
     */
    private boolean animReverse, animFlag;
    /**
     * Shared conveyor frame 0-3, advanced by updateTileFrames every second tick.
     */
    private int tileFrame;
    /**
     * Flips each tick so updateTileFrames only advances tile animation on every other call.
     */
    private boolean toggleFlag;
    /**
     * Finish-tile frame 0-3, advanced only after the last carrot or nest is done.
     */
    private int finishFrame;

    // In-game timer
    private long levelStartTime, accumulatedTime;
    /**
     * lastLevelTime and totalTimePacked hold packTime values for display and comparison; totalTime
     * is raw milliseconds summed over cleared levels.
     */
    private int lastLevelTime, totalTime, totalTimePacked;

    private Image numbersImage, hudImage;
    /**
     * Shared scratch buffer for building display strings; every user clears it before appending.
     */
    private StringBuffer textBuffer;

    private final int initialMapRows = 16;
    private final int initialMapCols = 16;
    private final int initialCacheRows = 4;
    private final int initialCacheCols = 4;

    /**
     * Map size in tiles; levelMap and the camera limits assume 16 by 16.
     */
    private int mapCols = initialMapCols, mapRows = initialMapRows;
    /**
     * Pixel size of the view and the number of tiles it spans, rounded up.
     */
    private int viewWidth, viewHeight;
    private int viewTilesX, viewTilesY;
    /**
     * Size of the tile ring buffer in pixels and in tiles; it exceeds the view by one tile per
     * axis when centered and three otherwise, so a camera between tile boundaries still finds
     * every visible tile cached.
     */
    private int cacheWidth, cacheHeight;
    private int cacheCols, cacheRows;
    /**
     * Tile id last drawn into each ring-buffer cell, -1 for none, so redrawTile can skip cells
     * that already show the right tile.
     */
    private byte[][] tileCache;
    /**
     * Off-screen image holding the ring buffer and its Graphics; null outside play, which
     * drawPlayfieldAt checks before drawing.
     */
    private Image playfieldImage;
    private Graphics playfieldGraphics;
    /**
     * When false, refreshCache and ensureCacheTiles add a one-tile margin on every side of the
     * view.
     */
    private boolean centered;

    // Loading
    private int lastProgress, loadProgress, loadFrame;
    /**
     * Toggled each loading tick so the running sprite advances at half the tick rate.
     */
    private boolean blinkFlag = true;
    /**
     * walkTimer counts down the title-screen pause, with -1 meaning the player has just arrived;
     * walkTarget is the next x position to walk to.
     */
    private int walkTimer, walkTarget;

    // Menu
    private Font font;
    /**
     * menuRows is how many text lines fit on screen; menuScroll is the first visible item;
     * listItemCount is the number of display rows in a score list, two per entry.
     */
    private int menuCursor, menuScroll, menuItemCount, menuRows, listItemCount;
    private String[] menuItems;
    private Image arrowDown, arrowUp, arrowLeft, arrowRight;

    // Level end
    private int levelEndState, nameCursor, blinkCounter;
    /**
     * Name being edited, six characters; stored as record 1 of the high-score store and reloaded
     * as the starting text for the next entry.
     */
    private char[] nameChars;

    //  Highscore
    private int listScroll, listTimer, newScoreIndex, menuMode;

    // Help & credits
    private String instructionsText, creditsText, textBody;
    /**
     * Text wrapped into lines by wrapText: lineBreaks holds each line's end index into textBody,
     * and wrappedChars the characters that drawText renders.
     */
    private char[] wrappedChars;
    private Vector lineBreaks;
    /**
     * textScroll is the first visible line and textLineCount the number of wrapped lines.
     */
    private int textScroll, textLineCount;

    private boolean returnToMenu, musicPlaying = false;
    /**
     * helpPage 0-9 indexes helpTexts and helpTileIds; helpIconCount is the number of tile icons
     * before the -1 padding.
     */
    private int helpPage, helpIconCount;
    private byte[][] helpTileIds;
    private String[] helpTexts;

    /**
     * Puts a fixed-text error alert on the display with no timeout; once dismissed, the display
     * returns to this canvas.
     */
    public final void showError(String message) {
        Alert alert = new Alert("Programmfehler", "Ein Programmfehler ist aufgetreten. Bitte schließen und starten sie Bobby Carrot erneut.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        midlet.display.setCurrent(alert, this);
    }

    /**
     * Builds everything after the logo: font, commands, sound players, help and credit texts,
     * arrays, images, view geometry and options, advancing loadProgress from 0 to 100 for the
     * loading bar painted in state 1, and ends on the title screen.
     */
    public final void initResources() {
        // Fonts & UI
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // loadProgress is a percentage that drawLoading turns into bar width.
        loadProgress = 4;
        // Commands are created here but added per screen; commandAction only turns them into the
        // okPressed and backPressed flags.
        menuCommand = new Command("Menü", Command.SCREEN, 0);
        selectCommand = new Command("Wählen", Command.SCREEN, 0);
        nextCommand = new Command("Weiter", Command.SCREEN, 0);
        backCommand = new Command("Zurück", Command.SCREEN, 1);
        deleteCommand = new Command("Löschen", Command.SCREEN, 1);
        setCommandListener(this);
        // Audio
        soundOn = true;
        // Effect players are prepared once here; a failed load leaves null, which playSfx checks
        // for.
        carrotSound = createSfxPlayer("/carrot.wav");
        lockSound = createSfxPlayer("/lock.wav");
        random = new Random();
        loadProgress = 8;
        textBuffer = new StringBuffer(128);

        // In-game help & credits
        textBuffer.append("Schlüpfen sie in die Rolle des schlauen Bobby Carrot, dem Helden der Superhasen! Diese Mission ist nichts für Weicheier. In 50 spannenden Levels müssen sie entweder alle Karotten ernten, oder an speziellen Positionen Ostereier hinterlassen. Dies wird ihnen natürlich nicht leicht gemacht. Zahlreiche Hindernisse und Fallen behindern sie bei ihrer Aufgabe! Finden sie heraus, wie sie an alle Felder herankommen. Jeder Level kann beliebig oft neu gestartet werden. Das Spiel wird automatisch gespeichert.\nViel Spaß!\n\n");
        // Key names come from the device via getKeyName(getKeyCode(...)), so the control text
        // names the keys actually mapped to each game action.
        textBuffer.append("Steuerung:\nBobby kann nach oben, untern, links und rechts mit den Tasten ");
        textBuffer.append(getKeyName(getKeyCode(UP)));
        textBuffer.append(", ");
        textBuffer.append(getKeyName(getKeyCode(DOWN)));
        textBuffer.append(", ");
        textBuffer.append(getKeyName(getKeyCode(LEFT)));
        textBuffer.append(" und ");
        textBuffer.append(getKeyName(getKeyCode(RIGHT)));
        textBuffer.append(".\n");
        textBuffer.append("Drücken sie ");
        textBuffer.append(getKeyName(getKeyCode(FIRE)));
        textBuffer.append(" um sich im Level umschauen zu können, ohne Bobby zu bewegen.\nWenn ihr Mobiltelefon einen Joystick besitzt, können Sie sowohl die numerischen Tasten (üblicherweise 2, 8, 4, 6 und 5) als auch den Joystick verwenden.");

        instructionsText = textBuffer.toString();
        creditsText = "Bobby Carrot (c) XYZ\n\nGrafik: Max Muster\nMusik & SFX: Erika Beispiel\nProgrammierung: Hans Probe";

        // Rows of text that fit with a 20-pixel margin; a 208-pixel screen and a 14-pixel font
        // give (208 - 20) / 16 = 11 rows. Menus, text pages and score lists all scroll by this
        // count.
        menuRows = (screenHeight - 20) / (font.getHeight() + 2);
        loadProgress = 12;
        // Allocate runtime data structures
        menuItems = new String[12];
        bobbyFrames = new Image[7];
        conveyorImages = new Image[4];
        levelMap = new byte[mapRows][mapCols];
        nameChars = new char[6];
        // Allocate high score storage arrays
        levelBestTimes = new int[Math.max(30, 20)];
        levelBestSteps = new int[Math.max(30, 20)];
        levelBestNames = new char[Math.max(30, 20)][6];
        topLevels = new byte[10];
        topSteps = new int[10];
        topTimes = new int[10];
        topNames = new char[10][6];
        // Tile ids shown as icons on each help page, padded with -1; helpTexts holds the matching
        // page text at the same index.
        helpTileIds = new byte[][]{new byte[]{19, 20, -1, -1}, new byte[]{46, 45, -1, -1}, new byte[]{44, -1, -1, -1}, new byte[]{34, 35, -1, -1}, new byte[]{30, 31, -1, -1}, new byte[]{40, 41, 42, 43}, new byte[]{38, 39, -1, -1}, new byte[]{24, 25, 26, 27}, new byte[]{28, 29, -1, -1}, new byte[]{22, 23, -1, -1}};
        helpTexts = new String[]{"Karotte:\nIn den Karotten Levels müssen alle Karotten durch einfaches darüberlaufen geerntet werden, erst dann kann der Level durch das Zielfeld verlassen werden.", "Osterei:\nIn den Ostereier Levels müssen alle Nester durch einfaches darüberlaufen mit Eiern bestückt werden, erst dann kann der Level durch das Zielfeld verlassen werden.\nAber Vorsicht: ein Feld das mit einem Ei bestückt ist kann nicht mehr betreten werden!", "Zielfeld:\nNachdem alle Karotten geerntet bzw. Eier gelegt wurden, kann der Level über dieses Feld verlassen werden.", "Schlüssel und Schloß:\nBobby kann ein Schloß nur dann passieren wenn er zuvor den passenden Schlüssel aufgesammelt hat. Es gibt 3 verschiedene Schlüssel und Schlösser (grau, gelb und rot).", "Falle:\nNachdem Bobby über eine Falle gelaufen ist, wird sie scharf gestellt und kann danach nicht mehr passiert werden.", "Förderband:\nFörderbänder können nur in der richtigen Richtung betreten werden, und befördern Bobby automatisch in die jeweilige Richtung. Bobby kann auch von einem laufenden Band wieder abspringen.", "Förderschalter:\nDie gelben Schalter wechseln die Richtung aller Förderbänder im Level, und auch die Stellung anderer Förderschalter. Läuft Bobby über einen bereits eingedrückten Schalter, passiert nichts.", "Karussellstein:\nDiese Steine können nur aus bestimmten Richtungen betreten und verlassen werden. Nach dem Verlassen drehen sie sich um 90 Grad im Uhrzeigersinn.", "Karussellstein:\nDiese Steine können nur aus bestimmten Richtungen betreten und verlassen werden. Nach dem Verlassen drehen sie sich um 90 Grad im Uhrzeigersinn.", "Karussellschalter:\nDie roten Schalter drehen alle Karussellsteine im Level um einen Schritt weiter, auch die Stellung anderer Karussellschalter wird geändert. Läuft Bobby über einen bereits eingedrückten Schalter, passiert nichts."};
        loadProgress = 16;
        // Images
        try {
            // The right-facing strip loads first, so drawLoading can show the running sprite as
            // soon as it is non-null.
            this.bobbyFrames[1] = Image.createImage("/bobby_right.png");
            loadProgress = 20;
            this.bobbyFrames[0] = Image.createImage("/bobby_left.png");
            loadProgress = 24;
            this.bobbyFrames[2] = Image.createImage("/bobby_up.png");
            loadProgress = 28;
            this.bobbyFrames[3] = Image.createImage("/bobby_down.png");
            loadProgress = 32;
            this.blendImage = Image.createImage("/blend.png");
            loadProgress = 36;
            this.bobbyFrames[4] = Image.createImage("/bobby_idle.png");
            loadProgress = 40;
            this.bobbyFrames[5] = Image.createImage("/bobby_death.png");
            loadProgress = 44;
            this.bobbyFrames[6] = Image.createImage("/bobby_fade.png");
            loadProgress = 48;
            this.conveyorImages[0] = Image.createImage("/tile_conveyor_left.png");
            loadProgress = 52;
            this.conveyorImages[1] = Image.createImage("/tile_conveyor_right.png");
            loadProgress = 56;
            this.conveyorImages[2] = Image.createImage("/tile_conveyor_up.png");
            loadProgress = 60;
            this.conveyorImages[3] = Image.createImage("/tile_conveyor_down.png");
            loadProgress = 64;
            this.finishImage = Image.createImage("/tile_finish.png");
            loadProgress = 68;
            this.arrowDown = Image.createImage("/arrow_d.png");
            this.arrowUp = Image.createImage("/arrow_u.png");
            this.arrowLeft = Image.createImage("/arrow_l.png");
            this.arrowRight = Image.createImage("/arrow_r.png");
            this.numbersImage = Image.createImage("/numbers.png");
            loadProgress = 72;
            this.hudImage = Image.createImage("/hud.png");
            loadProgress = 76;
            this.tilesetImage = Image.createImage("/tileset.png");
            this.clearedImage = Image.createImage("/cleared.png");
            loadProgress = 80;
        }
        catch (Exception e) {
            // A failed image ends the loads left in this block, but setup continues with the view
            // and options below.
            e.printStackTrace();
            showError("initResources(): " + e);
        }
        // The view covers the whole screen with centered set, so the cache gets one spare tile per
        // axis.
        this.setViewSize(screenWidth, screenHeight, true);
        // Largest camera offset that keeps the view inside the map: 16 tiles × 16 px = 256, so a
        // 176-pixel-wide view gives 80.
        this.maxCameraX = (this.mapCols << 4) - this.viewWidth;
        this.maxCameraY = (this.mapRows << 4) - this.viewHeight;
        this.loadProgress = 84;
        // Sound setting: read it if the store exists, otherwise create the store holding the
        // default soundOn = true.
        if (this.hasRecordStore("BobbyOptions")) {
            this.loadOptions();
        } else {
            this.createOptions();
        }
        this.loadProgress = 88;
        System.gc();
        this.loadProgress = 92;
        this.createTitleImage();
        this.loadProgress = 96;
        this.loadProgress = 100;
        // Ends in the title state with the title image loaded and title music started if sound is
        // on.
        this.showTitle(true);
    }

    /**
     * Records the screen size and loads only the logo; everything else waits for initResources.
     */
    public GameCanvas(Bobby midlet) {
        this.midlet = midlet;
        this.loadProgress = 0;
        this.loadFrame = 0;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        try {
            this.logoImage = Image.createImage("/logo.png");
        }
        catch (Exception e) {
            this.showError("GameCanvas(): " + e);
        }
        // State 0 shows the logo; tick() moves on to loading after two seconds.
        this.gameState = 0;
    }

    /**
     * Switches to title graphics: drops the playfield, end and title images, collects garbage,
     * then loads title.png. Returns early when the title image is loaded and no playfield exists,
     * so repeated calls do not reload.
     */
    private final void createTitleImage() {
        if (this.playfieldImage == null && this.titleImage != null) {
            return;  // already in title screen
        }
        // Clear existing images
        this.playfieldImage = null;
        this.playfieldGraphics = null;
        this.endImage = null;
        this.titleImage = null;
        // Collect before loading so the memory of the dropped images can serve the new one.
        System.gc();
        try {
            this.titleImage = Image.createImage("/title.png");
        }
        catch (Exception e) {
            this.showError("createTitleImage(): " + e);
        }
    }

    /**
     * Same swap as createTitleImage, for the end image shown after a mode's last level.
     */
    private final void createEndImage() {
        if (this.playfieldImage == null && this.endImage != null) {
            return; // already in end screen
        }
        this.playfieldImage = null;
        this.playfieldGraphics = null;
        this.endImage = null;
        this.titleImage = null;
        System.gc();
        try {
            this.endImage = Image.createImage("/end.png");
        }
        catch (Exception e) {
            this.showError("createEndImage(): " + e);
        }
    }

    /**
     * Replaces the title image with the playfield ring buffer; endImage is not touched here. Does
     * nothing when a playfield already exists and no title image is loaded.
     */
    private final void switchToPlayfield() {
        if (this.titleImage == null && this.playfieldImage != null) {
            return; // already in playfield screen
        }
        this.titleImage = null;
        System.gc();
        try {
            this.createPlayfield();
        }
        catch (Exception e) {
            this.showError("switchToPlayfield(): " + e);
        }
    }

    /**
     * Maps soft commands onto the flags the state handlers poll: menu, select and next become
     * okPressed; back and delete become backPressed. All but delete remove themselves, so a
     * handler must add a command again to offer it again; delete stays so several characters can
     * be erased in a row during name entry.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.menuCommand) {
            this.removeCommand(this.menuCommand);
            this.okPressed = true;
        } else if (command == this.selectCommand) {
            this.removeCommand(this.selectCommand);
            this.okPressed = true;
        } else if (command == this.nextCommand) {
            this.removeCommand(this.nextCommand);
            this.okPressed = true;
        } else if (command == this.backCommand) {
            this.removeCommand(this.backCommand);
            this.backPressed = true;
        } else if (command == this.deleteCommand) {
            // Delete is left in place; updateNameEntry and handleLevelEnd remove it when the name
            // is confirmed.
            this.backPressed = true;
        }
    }

    /**
     * Turns key presses into held flags by game action; movement reads them for as long as they
     * are held, while menus, text scrolling and cursor moves clear them after one use.
     */
    public final void keyPressed(int keyCode) {
        // A key code of 0 is dropped before getGameAction is asked about it.
        if (keyCode == 0) {
            return;
        }
        int action = this.getGameAction(keyCode);
        if (action == UP) {
            this.keyUp = true;
        } else if (action == DOWN) {
            this.keyDown = true;
        } else if (action == LEFT) {
            this.keyLeft = true;
        } else if (action == RIGHT) {
            this.keyRight = true;
        } else if (action == FIRE) {
            this.keyFire = true;
        }
    }

    /**
     * Clears the flag of the released key, ending held movement.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        int action = this.getGameAction(keyCode);
        if (action == UP) {
            this.keyUp = false;
        } else if (action == DOWN) {
            this.keyDown = false;
        } else if (action == LEFT) {
            this.keyLeft = false;
        } else if (action == RIGHT) {
            this.keyRight = false;
        } else if (action == FIRE) {
            this.keyFire = false;
        }
    }

    /**
     * Draws the screen for gameState. Menu states paint a backdrop first (the title or the
     * playfield with blendImage tiled over it) and the menu on top.
     */
    public final void paint(Graphics graphics) {
        switch (this.gameState) {
            case 0: {
                if (this.logoImage == null) break;
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the white screen.
                graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                break;
            }
            case 1: {
                this.drawLoading(graphics);
                break;
            }
            case 2: {
                this.drawTitle(graphics, true);
                break;
            }
            case 3: {
                this.drawTitle(graphics, false);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawMenu(graphics, false);
                break;
            }
            // Play and the paused screen draw the same scene; paintPlayfieldView adds the paused
            // label when gameState is 5.
            case 4: 
            case 5: {
                this.paintPlayfieldView(graphics, true);
                break;
            }
            case 6: {
                this.paintPlayfieldView(graphics, false);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawMenu(graphics, false);
                break;
            }
            case 7: {
                this.drawLevelEnd(graphics);
                break;
            }
            case 8: {
                this.drawLevelTimes(graphics);
                break;
            }
            case 9: {
                this.drawNewHighScore(graphics);
                break;
            }
            case 10: {
                this.drawHighScores(graphics);
                break;
            }
            case 11: {
                this.drawTitle(graphics, false);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawMenu(graphics, false);
                break;
            }
            case 12: {
                this.drawEndImage(graphics);
                break;
            }
            case 13: {
                this.drawTextScreen(graphics);
                break;
            }
            case 14: {
                this.drawHelp(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Copies the ring buffer at the camera position. With fullRedraw it adds the player, the HUD
     * (hidden once the level is cleared) and either the paused label or the level title; without
     * it, blendImage is tiled over the playfield as the pause-menu backdrop.
     */
    private final void paintPlayfieldView(Graphics graphics, boolean fullRedraw) {
        this.drawPlayfieldAt(graphics, this.cameraX, this.cameraY);
        if (fullRedraw) {
            this.drawBobby(graphics, this.cameraX, this.cameraY);
            // drawBobby and drawHud leave narrow clips behind, so the full-screen clip is restored
            // before each following drawing.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (!this.levelCleared) {
                this.drawHud(graphics);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            if (this.gameState == 5) {
                this.drawPaused(graphics);
            } else if (this.showLevelTitle) {
                this.drawLevelTitle(graphics);
                // The level title disappears 2.5 s after levelStartTime; pausing before then
                // restarts the count, since resuming resets that time.
                if (System.currentTimeMillis() - this.levelStartTime > 2500L) {
                    this.showLevelTitle = false;
                }
            }
        } else {
            this.drawBackground(graphics);
        }
    }

    /**
     * Reads the current mode's level resource into levelMap: 4 header bytes are skipped, then 16
     * rows of 16 tile bytes are read. Returns false and shows the error alert if anything fails.
     */
    private final boolean loadLevelMap() {
        try {
            // The level number is zero-padded to two digits, e.g. level 7 in carrot mode opens
            // /normal07.blm and level 12 in egg mode /egg12.blm.
            InputStream is = this.getClass().getResourceAsStream((this.eggMode ? "/egg" : "/normal") + (this.currentLevel < 10 ? "0" : "") + this.currentLevel + ".blm");
            DataInputStream dis = new DataInputStream(is);
            dis.skip(4L);
            for (int i = 0; i < this.mapRows; ++i) {
                dis.readFully(this.levelMap[i]);
            }
            is.close();
            return true;  // Level successfully loaded.
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("loadLevelMap(): " + e);
        }
        return false;  // Level failed to load.
    }

    /**
     * Scans the fresh map: the start tile 21 sets the player's tile and pixel centre, and
     * carrotsLeft counts tiles 19 in carrot mode or tiles 45 in egg mode. carrotsLeft must be
     * zeroed beforehand, which startLevel does.
     */
    private final void countCarrots() {
        for (int j = 0; j < this.mapRows; ++j) {
            for (int i = 0; i < this.mapCols; ++i) {
                byte tile = this.levelMap[j][i];
                if (tile == 21) {
                    this.bobbyCol = i;
                    this.bobbyRow = j;
                    // Pixel centre of a tile: column 3 gives 3 × 16 + 8 = 56.
                    this.bobbyX = (this.bobbyCol << 4) + 8;
                    this.bobbyY = (this.bobbyRow << 4) + 8;
                    continue;
                }
                if (!this.eggMode && tile == 19) {
                    ++this.carrotsLeft;
                    continue;
                }
                if (!this.eggMode || tile != 45) continue;
                ++this.carrotsLeft;
            }
        }
    }

    /**
     * True when a record store with exactly this name exists; listRecordStores returns null when
     * the suite has no stores at all.
     */
    private final boolean hasRecordStore(String storeName) {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        for (int i = 0; i < stores.length; ++i) {
            if (!stores[i].equals(storeName)) continue;
            return true;
        }
        return false;
    }

    /**
     * Stores value big-endian at offset..offset+3; e.g. 123456 (0x0001E240) becomes the bytes 00
     * 01 E2 40.
     */
    private final void writeInt(byte[] buffer, int offset, int value) {
        int shift = 24;
        for (int i = 0; i < 4; ++i) {
            buffer[offset + i] = (byte)(0xFF & value >>> shift);
            shift -= 8;
        }
    }

    /**
     * Reassembles a big-endian int written by writeInt.
     */
    private final int readInt(byte[] buffer, int offset) {
        int shift = 24;
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            // A byte is sign-extended when promoted, so the 0xFF << shift mask keeps only its
            // eight bits at their position; without it a byte such as 0xE2 would set every higher
            // bit.
            value |= 0xFF << shift & buffer[offset + i] << shift;
            shift -= 8;
        }
        return value;
    }

    /**
     * Writes the current mode's resume point: level currentLevel + levelDelta, total milliseconds
     * and total steps as three ints in a 12-byte record. Record 1 belongs to carrot mode, record 2
     * to egg mode.
     */
    private final void saveGame(int levelDelta) {
        try {
            byte[] data = new byte[12];
            RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
            this.writeInt(data, 0, this.currentLevel + levelDelta);
            this.writeInt(data, 4, this.totalTime);
            this.writeInt(data, 8, this.totalSteps);
            // In a new store both records are added in order so they get ids 1 and 2; the other
            // mode receives a zeroed record, whose level 0 means no saved game.
            if (rs.getNumRecords() == 0) {
                byte[] emptyData = new byte[12];
                if (!this.eggMode) {
                    rs.addRecord(data, 0, data.length);
                    rs.addRecord(emptyData, 0, emptyData.length);
                } else {
                    rs.addRecord(emptyData, 0, emptyData.length);
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                int recordId = this.eggMode ? 2 : 1;
                rs.setRecord(recordId, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            this.showError("saveGame(): " + e);
        }
    }

    /**
     * Zeroes the current mode's record, so its level reads 0 and showMainMenu no longer offers to
     * continue it unless the other mode has a save.
     */
    private final void deleteSaveGame() {
        try {
            byte[] data = new byte[12];
            RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
            int recordId = this.eggMode ? 2 : 1;
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            this.showError("deleteSaveGame(): " + e);
        }
    }

    /**
     * Reads both save records into the savedNormal and savedEgg fields; it expects records 1 and
     * 2, which saveGame creates together.
     */
    private final void loadGame() {
        try {
            byte[] data = new byte[12];
            RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
            rs.getRecord(1, data, 0);
            this.savedNormalLevel = this.readInt(data, 0);
            this.savedNormalTime = this.readInt(data, 4);
            this.savedNormalSteps = this.readInt(data, 8);
            rs.getRecord(2, data, 0);
            this.savedEggLevel = this.readInt(data, 0);
            this.savedEggTime = this.readInt(data, 4);
            this.savedEggSteps = this.readInt(data, 8);
            rs.closeRecordStore();
            // Packs whatever totalTime holds at this moment; activateTile recomputes it when a
            // level is cleared.
            this.totalTimePacked = this.packTime(this.totalTime);
        }
        catch (Exception e) {
            this.showError("loadGame(): " + e);
        }
    }

    /**
     * Loads the last entered name and the current mode's level records and top ten, creating the
     * store with defaults first if it is missing. Record layout: 1 name, 2 and 3 per-level records
     * for carrot and egg mode, 4 and 5 top ten for carrot and egg mode.
     */
    private final void loadHighScores() {
        try {
            int sets;
            int i;
            byte[] data;
            int recordId;
            int topRecordId;
            if (!this.hasRecordStore("BobbyHighScore")) {
                this.createHighScores();
            }
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", true);
            data = new byte[6];
            rs.getRecord(1, data, 0);
            for (i = 0; i < 6; ++i) {
                // Names are stored one byte per character, which holds every character editName
                // can produce.
                this.nameChars[i] = (char)data[i];
            }
            int offset = 0;
            if (!this.eggMode) {
                recordId = 2;
                topRecordId = 4;
                sets = 30;
            } else {
                recordId = 3;
                topRecordId = 5;
                sets = 20;
            }
            // 14 bytes per level: time (4), steps (4), name (6); 30 levels in carrot mode, 20 in
            // egg mode.
            data = new byte[14 * sets];
            rs.getRecord(recordId, data, 0);
            for (i = 0; i < sets; ++i) {
                this.levelBestTimes[i] = this.readInt(data, offset);
                this.levelBestSteps[i] = this.readInt(data, offset + 4);
                for (int j = 0; j < 6; ++j) {
                    this.levelBestNames[i][j] = (char)data[offset + 4 + 4 + j];
                }
                offset += 14;
            }
            offset = 0;
            // Ten entries of 15 bytes: level (1), time (4), steps (4), name (6).
            data = new byte[150];
            rs.getRecord(topRecordId, data, 0);
            for (i = 0; i < 10; ++i) {
                this.topLevels[i] = data[offset];
                this.topTimes[i] = this.readInt(data, offset + 1);
                this.topSteps[i] = this.readInt(data, offset + 1 + 4);
                for (int j = 0; j < 6; ++j) {
                    this.topNames[i][j] = (char)data[offset + 1 + 4 + 4 + j];
                }
                offset += 15;
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("loadHighScores(): " + e);
        }
    }

    /**
     * Writes the current name, the current mode's level records and its top ten back in the layout
     * loadHighScores reads; the store is opened without create, so it must already exist.
     */
    private final void saveHighScores() {
        try {
            int sets;
            int i;
            byte[] buffer;
            int offset;
            int recordId;
            int topRecordId;
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", false);
            buffer = new byte[6];
            for (i = 0; i < 6; ++i) {
                buffer[i] = (byte)this.nameChars[i];
            }
            rs.setRecord(1, buffer, 0, 6);
            offset = 0;
            if (!this.eggMode) {
                topRecordId = 4;
                recordId = 2;
                sets = 30;
            } else {
                topRecordId = 5;
                recordId = 3;
                sets = 20;
            }
            buffer = new byte[14 * sets];
            for (i = 0; i < sets; ++i) {
                this.writeInt(buffer, offset, this.levelBestTimes[i]);
                this.writeInt(buffer, offset + 4, this.levelBestSteps[i]);
                for (int j = 0; j < 6; ++j) {
                    buffer[offset + 4 + 4 + j] = (byte)this.levelBestNames[i][j];
                }
                offset += 14;
            }
            rs.setRecord(recordId, buffer, 0, buffer.length);
            offset = 0;
            buffer = new byte[150];
            for (i = 0; i < 10; ++i) {
                buffer[offset] = this.topLevels[i];
                this.writeInt(buffer, offset + 1, this.topTimes[i]);
                this.writeInt(buffer, offset + 1 + 4, this.topSteps[i]);
                for (int j = 0; j < 6; ++j) {
                    buffer[offset + 1 + 4 + 4 + j] = (byte)this.topNames[i][j];
                }
                offset += 15;
            }
            rs.setRecord(topRecordId, buffer, 0, buffer.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("saveHighScores(): " + e);
        }
    }

    /**
     * Creates the five records in id order: the default name, carrot and egg level records, carrot
     * and egg top tens, all with zero times and steps and the default name.
     */
    private final void createHighScores() {
        try {
            int i;
            int count;
            byte[] buffer;
            int offset;
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", true);
            // Six bytes of 65, ASCII 'A', as the starting name.
            byte[] defaultName = new byte[]{65, 65, 65, 65, 65, 65};
            rs.addRecord(defaultName, 0, 6);
            offset = 0;
            count = Math.max(30, 20);
            buffer = new byte[14 * count];
            for (i = 0; i < count; ++i) {
                this.writeInt(buffer, offset, 0);
                this.writeInt(buffer, offset + 4, 0);
                System.arraycopy(defaultName, 0, buffer, offset + 4 + 4, 6);
                offset += 14;
            }
            rs.addRecord(buffer, 0, 300);
            rs.addRecord(buffer, 0, 200);
            offset = 0;
            buffer = new byte[150];
            for (i = 0; i < 10; ++i) {
                buffer[offset] = 0;
                this.writeInt(buffer, offset + 1, 0);
                this.writeInt(buffer, offset + 5, 0);
                System.arraycopy(defaultName, 0, buffer, offset + 1 + 4 + 4, 6);
                offset += 15;
            }
            rs.addRecord(buffer, 0, buffer.length);
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            this.showError("createHighScores(): " + e);
        }
    }

    /**
     * Creates the options store holding one byte: 1 for sound on, 0 for off.
     */
    private final void createOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", true);
            byte[] data = new byte[1];
            if (this.soundOn) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }
            rs.addRecord(data, 0, 1);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            this.showError("createOptions(): " + e);
        }
    }

    /**
     * Rewrites the one-byte sound setting; both menus call it whenever they toggle sound.
     */
    private final void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", false);
            byte[] data = new byte[1];
            if (this.soundOn) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }
            rs.setRecord(1, data, 0, 1);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            this.showError("saveOptions(): " + e);
        }
    }

    /**
     * Any stored value other than 1 turns sound off.
     */
    private final void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", false);
            byte[] data = new byte[1];
            rs.getRecord(1, data, 0);
            if (data[0] == 1) {
                this.soundOn = true;
            } else {
                this.soundOn = false;
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            this.showError("loadOptions(): " + e);
        }
    }

    /**
     * A new run starts at level 1 with zeroed totals.
     */
    private final void startNewGame() {
        this.currentLevel = 1;
        this.totalTime = 0;
        this.totalSteps = 0;
        this.startLevel();
    }

    /**
     * Resets all per-level state and loads currentLevel; used for new games, resumed games,
     * restarts and each next level. Order matters: the map must be loaded before counting, and the
     * start position found by countCarrots is needed by clampCamera and then refreshCache.
     */
    private final void startLevel() {
        this.stepCount = 0;
        this.carrotsLeft = 0;
        this.levelCleared = false;
        this.mapMode = false;
        this.loadLevelMap();
        this.countCarrots();
        this.clampCamera();
        System.gc();
        // Bobby movement / animation
        this.bobbyDir = 6;
        this.animReverse = false;
        this.animFlag = false;
        this.animFrame = 9;
        this.moveSteps = 0;
        this.turnPending = false;
        this.autoMoveHeld = false;
        this.idleTimer = 0;
        // The first 16 ticks of every level are frozen; afterDeathState -1 makes the end of that
        // wait do nothing.
        this.deathTimer = 16;
        this.afterDeathState = -1;
        // Keys
        this.grayKeys = 0;
        this.yellowKeys = 0;
        this.redKeys = 0;
        // Level specials
        this.nestCol = -1;
        this.carouselCol = -1;
        this.eggCol = -1;
        // Tile animation
        this.tileFrame = 3;
        this.finishFrame = 0;
        this.toggleFlag = false;
        // Forget what the ring buffer shows so the whole view is drawn from the new map, even
        // where tile ids happen to match the old level.
        this.clearTileCache();
        this.refreshCache(this.cameraX, this.cameraY);
        // Timer
        this.accumulatedTime = 0L;
        this.levelStartTime = System.currentTimeMillis();
        // Shows the menu command, and inGame lets okPressed open the pause menu.
        this.addCommand(this.menuCommand);
        this.inGame = true;
        this.showLevelTitle = true;
    }

    /**
     * One play tick: waits out deathTimer, opens the pause menu on OK, starts a new move when
     * standing still, advances the sprite and pixel position, handles map view, animates tiles,
     * and refreshes cache borders if the camera moved.
     */
    private final void updatePlaying() {
        if (this.deathTimer > 0) {
            this.updateTileFrames();
            --this.deathTimer;
            if (this.deathTimer == 0) {
                // Runs once, on the tick the timer reaches 0.
                switch (this.afterDeathState) {
                    case 0: {
                        this.startLevel();
                        break;
                    }
                    case 1: {
                        this.checkHighScore();
                        break;
                    }
                }
            }
            return;
        }
        // Camera before this tick, compared at the end to decide whether border tiles need
        // refreshing.
        int oldCamX = this.cameraX;
        int oldCamY = this.cameraY;
        // inGame is false during the death and finish animations, so the menu cannot open then.
        if (this.inGame && this.okPressed) {
            this.okPressed = false;
            this.showPauseMenu();
            return;
        }
        // Only directions 0-4 (walking or idle) may start a move; death (5) and fade (6) cannot.
        if (this.bobbyDir <= 4 && this.moveSteps == 0 && this.tryAutoMove()) {
            this.autoMoveHeld = true;
            this.animFrame = 3;
        }
        this.updateBobbyFrame();
        if (this.moveSteps != 0) {
            // A move starts at 16 and loses 2 per tick, so moveSteps is 8 on the fifth tick, with
            // the player halfway into the new tile; that is when activateTile applies it.
            if (this.autoMoveHeld && this.moveSteps == 8) {
                this.autoMoveHeld = false;
                this.activateTile();
            }
            this.idleTimer = 0;
            this.stepBobby(true);
            this.clampCamera();
        } else if (this.bobbyDir < 4 && ++this.idleTimer >= 160) {
            this.bobbyDir = 4;
            this.animFrame = 0;
            this.animReverse = true;
        }
        this.handleMapInput();
        this.updateTileFrames();
        // After a camera move only the border rows and columns of the view need checking; 999 is a
        // budget larger than any border.
        if (this.cameraX != oldCamX || this.cameraY != oldCamY) {
            this.ensureCacheTiles(this.cameraX, this.cameraY, 999);
        }
    }

    /**
     * Centres the camera on the player and clamps it to the map; bobbyX 40 with a 176-pixel view
     * gives 40 - 88 = -48, clamped to 0. In map mode the free-look camera is left where it is.
     */
    private final void clampCamera() {
        if (this.mapMode) {
            return;
        }
        this.cameraX = this.bobbyX - (this.viewWidth >> 1);
        this.cameraY = this.bobbyY - (this.viewHeight >> 1);
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.maxCameraY) {
            this.cameraY = this.maxCameraY;
        }
    }

    /**
     * Draws value right-aligned as zero-padded digits 6 px apart, clipping a 5×8 glyph from
     * numbersImage where digit d sits at x = 5d. For 42 with two digits the right slot shows 42 %
     * 10 / 1 = 2 and the left one 42 % 100 / 10 = 4.
     */
    private final void drawNumber(Graphics g, int x, int y, int value, int digits) {
        int power = 10;
        int prevPower = 1;
        x += 6 * (digits - 1);
        for (int i = 0; i < digits; ++i) {
            g.setClip(x, y, 5, 8);
            g.drawImage(this.numbersImage, x - value % power / prevPower * 5, y, 20);
            x -= 6;
            prevPower = power;
            power *= 10;
        }
    }

    private final void drawHud(Graphics g) {
        int y = 2;
        int slotHeight = 22;
        // While playing, the running segment since levelStartTime is added; in any other state
        // only accumulatedTime counts, so the displayed clock stands still.
        long elapsed = this.gameState == 4 ? System.currentTimeMillis() - this.levelStartTime + this.accumulatedTime : this.accumulatedTime;
        // Left side: mm:ss timer
        int minutes = (int)elapsed / 60000;
        elapsed %= 60000L;
        this.drawNumber(g, 2, 2, minutes, 2);
        int seconds = (int)elapsed / 1000;
        this.drawNumber(g, 20, 2, seconds, 2);
        // The colon is glyph 10 (the clip at 14 with the strip at -36 shows x 50 = 10 × 5); it
        // blinks off on odd seconds while playing and stays on otherwise.
        if (this.gameState != 4 || seconds % 2 == 0) {
            g.setClip(14, 2, 5, 8);
            g.drawImage(this.numbersImage, -36, 2, 20);
        }
        // Right side: carrot/egg count
        int counterX;
        // hudImage packs a 23-px carrot icon, a 17-px egg icon, a 21-px map-mode icon and three
        // 11-px key icons left to right; each draw shifts the strip left by the widths before the
        // wanted icon. On a 176-pixel screen the carrot icon starts at 176 - 25 = 151.
        if (!this.eggMode) {
            counterX = this.screenWidth - 23 - 2;
            g.setClip(counterX, y, 23, slotHeight);
            g.drawImage(this.hudImage, counterX, y, 20);
        } else {
            counterX = this.screenWidth - 17 - 2;
            g.setClip(counterX, y, 17, slotHeight);
            g.drawImage(this.hudImage, counterX - 23, y, 20);
        }
        // The two-digit counter sits 14 px left of the icon's start, e.g. at 137 in the carrot
        // case above.
        counterX -= 14;
        this.drawNumber(g, counterX, y + 8, this.carrotsLeft, 2);

        // Map mode indicator
        if (this.mapMode) {
            // Map-mode icon centred horizontally: (176 - 21) >> 1 = 77.
            int indicatorX = this.screenWidth - 21 >> 1;
            g.setClip(indicatorX, y, 21, 19);
            g.drawImage(this.hudImage, indicatorX - 23 - 17, y, 20);
        }
        // Keys
        int keyX = this.screenWidth - 11 - 2;
        y += 24;
        if (this.grayKeys > 0) {
            g.setClip(keyX, y, 11, 18);
            g.drawImage(this.hudImage, keyX - 23 - 17 - 21, y, 20);
            keyX -= 13;
        }
        if (this.yellowKeys > 0) {
            g.setClip(keyX, y, 11, 18);
            g.drawImage(this.hudImage, keyX - 23 - 17 - 21 - 11, y, 20);
            keyX -= 13;
        }
        if (this.redKeys > 0) {
            g.setClip(keyX, y, 11, 18);
            g.drawImage(this.hudImage, keyX - 23 - 17 - 21 - 11 - 11, y, 20);
            keyX -= 13;
        }
    }

    /**
     * Packs milliseconds as minutes << 16 | seconds << 8 | centiseconds, which orders like the raw
     * time because seconds below 60 and centiseconds below 100 fit their bytes. For 125,430 ms: 2
     * minutes, 5 seconds, 43 centiseconds, giving 0x2052B.
     */
    private final int packTime(int timeMs) {
        int minutes = timeMs / 60000;
        timeMs %= 60000;
        int seconds = timeMs / 1000 << 8;
        timeMs %= 1000;
        int centiseconds = timeMs / 10;
        return minutes << 16 | seconds | centiseconds;
    }

    /**
     * Draws the current frame with the sprite's feet at the player's pixel position: ordinary
     * strips are 18×25 with frame n at x 18n; the death strip (direction 5) is 22×27 with frame n
     * at 22n (16n + 8n - 2n).
     */
    private final void drawBobby(Graphics g, int camX, int camY) {
        int xx;
        int yy;
        if (this.bobbyDir != 5) {
            xx = this.bobbyX - 9 - camX;
            yy = this.bobbyY - 17 - camY;
            g.setClip(xx, yy, 18, 25);
            g.drawImage(this.bobbyFrames[this.bobbyDir], xx - ((this.animFrame << 4) + (this.animFrame << 1)), yy, 20);
        } else {
            xx = this.bobbyX - 11 - camX;
            yy = this.bobbyY - 19 - camY;
            g.setClip(xx, yy, 22, 27);
            g.drawImage(this.bobbyFrames[this.bobbyDir], xx - ((this.animFrame << 4) + (this.animFrame << 3) - (this.animFrame << 1)), yy, 20);
        }
    }

    /**
     * Applies tile effects once the player is halfway into a tile. It first completes the pending
     * effect of the tile just left (nest filled, trap armed or stone turned), then handles the new
     * tile: switches, keys and locks, carrots, recording a new pending effect, death on an armed
     * trap, or clearing the level on the finish tile once nothing is left.
     */
    private final void activateTile() {
        byte tile = this.levelMap[this.bobbyRow][this.bobbyCol];
        // At most one of eggCol, nestCol and carouselCol is set, since each is set on entering a
        // tile and cleared here on the next activation.
        if (this.eggCol != -1) {
            if (this.soundOn) {
                this.stopSfx(this.lockSound);
                this.playSfx(this.carrotSound);
            }
            --this.carrotsLeft;
            // Leaving a nest fills it with id 46, which canMoveTo refuses, so the player cannot
            // step back onto it.
            this.levelMap[this.eggRow][this.eggCol] = 46;
            this.refreshCache(this.cameraX, this.cameraY);
            this.eggCol = -1;
        } else if (this.nestCol != -1) {
            // Leaving tile 30 turns it into 31, which kills the player on the next entry.
            this.levelMap[this.nestRow][this.nestCol] = 31;
            this.refreshCache(this.cameraX, this.cameraY);
            this.nestCol = -1;
        } else if (this.carouselCol != -1) {
            // Leaving a carousel stone turns only that stone one step.
            this.levelMap[this.carouselRow][this.carouselCol] = this.rotateTile(this.levelMap[this.carouselRow][this.carouselCol]);
            this.refreshCache(this.cameraX, this.cameraY);
            this.carouselCol = -1;
        }
        // Only the unpressed switch ids 22 and 38 act; their swapped ids 23 and 39 do nothing when
        // stepped on.
        if (tile == 22) {
            this.rotateCarousels();
        } else if (tile == 38) {
            this.toggleConveyorSwitches();
        } else if (tile >= 32 && tile <= 37) {
            this.applyKeyOrLock(tile);
        } else if (tile == 19) {
            // Carrot
            if (this.soundOn) {
                this.stopSfx(this.lockSound);
                this.playSfx(this.carrotSound);
            }
            --this.carrotsLeft;
            // The harvested carrot becomes 20 so it is not counted again.
            this.levelMap[this.bobbyRow][this.bobbyCol] = 20;
            this.refreshCache(this.cameraX, this.cameraY);
        } else if (tile == 45) {
            this.eggCol = this.bobbyCol;
            this.eggRow = this.bobbyRow;
        } else if (tile == 30) {
            this.nestCol = this.bobbyCol;
            this.nestRow = this.bobbyRow;
        } else if (tile >= 24 && tile <= 29) {
            this.carouselCol = this.bobbyCol;
            this.carouselRow = this.bobbyRow;
        } else if (tile == 31) {
            // Death
            this.removeCommand(this.menuCommand);
            this.inGame = false;
            this.moveSteps = 0;
            this.bobbyDir = 5;
            this.afterDeathState = 0;
            this.animFrame = -1;
            if (this.soundOn) {
                this.playMidi("/death.mid", false);
            }
        } else if (this.carrotsLeft == 0 && tile == 44) {
            // Level finished
            this.removeCommand(this.menuCommand);
            this.inGame = false;
            // Level time is the running segment plus any banked segments; it is packed for display
            // and comparison, while totalTime keeps raw milliseconds.
            int elapsed = (int)(System.currentTimeMillis() - this.levelStartTime + this.accumulatedTime);
            this.lastLevelTime = this.packTime(elapsed);
            this.totalTime += elapsed;
            this.totalTimePacked = this.packTime(this.totalTime);
            this.totalSteps += this.stepCount;
            this.levelJustCleared = true;
            this.levelCleared = true;
            // savedDir keeps the walking direction so stepBobby can cover the remaining 8 px while
            // direction 6 plays the fade-out; reaching frame 9 calls finishLevel.
            this.savedDir = this.bobbyDir;
            this.bobbyDir = 6;
            this.animFrame = -1;
            this.animReverse = true;
            if (this.soundOn) {
                this.playMidi("/cleared.mid", false);
            }
        }
    }

    /**
     * A carousel switch turns every carousel stone and flips every carousel switch on the map,
     * relying on rotateTile leaving all other ids unchanged.
     */
    private final void rotateCarousels() {
        for (int row = 0; row < this.mapRows; ++row) {
            for (int col = 0; col < this.mapCols; ++col) {
                this.levelMap[row][col] = this.rotateTile(this.levelMap[row][col]);
            }
        }
        this.refreshCache(this.cameraX, this.cameraY);
    }

    /**
     * One rotation step: switches 22/23 and straight stones 28/29 swap, corner stones cycle 24 to
     * 25 to 26 to 27 and back to 24. With canMoveTo's rules their openings go right+bottom,
     * left+bottom, left+top, right+top, a quarter turn clockwise each time.
     */
    private final byte rotateTile(byte tile) {
        if (tile == 23) {
            return 22;
        }
        if (tile == 22) {
            return 23;
        }
        if (tile == 28) {
            return 29;
        }
        if (tile == 29) {
            return 28;
        }
        if (tile >= 24 && tile <= 27) {
            ++tile;
            if (tile > 27) {
                tile = 24;
            }
            return tile;
        }
        return tile;
    }

    /**
     * A conveyor switch flips every conveyor switch (38/39) and reverses every conveyor: 40 and 41
     * swap left and right, 42 and 43 swap up and down.
     */
    private final void toggleConveyorSwitches() {
        for (int j = 0; j < this.mapRows; ++j) {
            for (int i = 0; i < this.mapCols; ++i) {
                byte tile = this.levelMap[j][i];
                if (tile == 39) {
                    this.levelMap[j][i] = 38;
                    continue;
                }
                if (tile == 38) {
                    this.levelMap[j][i] = 39;
                    continue;
                }
                if (tile == 40) {
                    this.levelMap[j][i] = 41;
                    continue;
                }
                if (tile == 41) {
                    this.levelMap[j][i] = 40;
                    continue;
                }
                if (tile == 42) {
                    this.levelMap[j][i] = 43;
                    continue;
                }
                if (tile != 43) continue;
                this.levelMap[j][i] = 42;
            }
        }
        this.refreshCache(this.cameraX, this.cameraY);
    }

    /**
     * Keys (32, 34, 36) add one to their colour's count; locks (33, 35, 37) use one up and play
     * the lock sound. Either way the tile becomes 18, so each key or lock acts only once.
     */
    private final void applyKeyOrLock(byte tile) {
        boolean isLock = false;
        if (tile == 32) {
            ++this.grayKeys;
        } else if (tile == 34) {
            ++this.yellowKeys;
        } else if (tile == 36) {
            ++this.redKeys;
        } else if (tile == 33) {
            --this.grayKeys;
            isLock = true;
        } else if (tile == 35) {
            --this.yellowKeys;
            isLock = true;
        } else if (tile == 37) {
            --this.redKeys;
            isLock = true;
        }
        if (isLock) {
            if (this.soundOn) {
                this.stopSfx(this.carrotSound);
                this.playSfx(this.lockSound);
            }
        }
        this.levelMap[this.bobbyRow][this.bobbyCol] = 18;
        this.refreshCache(this.cameraX, this.cameraY);
    }

    /**
     * Decides whether the player may step by (dx, dy): the target must not be a wall (id below
     * 18), a target carousel stone must accept entry from that side, a current stone must allow
     * leaving that way, a conveyor must not be entered against its direction, a lock needs a
     * matching key, and a filled nest (46) is refused.
     */
    private final boolean canMoveTo(int dx, int dy) {
        boolean ok = true;
        byte destTile = this.levelMap[this.bobbyRow + dy][this.bobbyCol + dx];
        if (destTile >= 18) {
            byte currentTile = this.levelMap[this.bobbyRow][this.bobbyCol];
            // Entry rules by direction of travel: 28 horizontal only, 29 vertical only; 24, for
            // example, accepts moving left or up, i.e. arriving from its right or bottom side.
            if (destTile == 28) {
                ok = dx != 0;
            } else if (destTile == 29) {
                ok = dy != 0;
            } else if (destTile == 24) {
                ok = dx == -1 || dy == -1;
            } else if (destTile == 25) {
                ok = dx == 1 || dy == -1;
            } else if (destTile == 26) {
                ok = dx == 1 || dy == 1;
            } else if (destTile == 27) {
                ok = dx == -1 || dy == 1;
            }
            if (!ok) {
                return false;
            }
            // Exit rules mirror the entry ones: a stone can be left only through the sides it can
            // be entered by, e.g. from 24 only moving right or down.
            if (currentTile == 28) {
                ok = dx != 0;
            } else if (currentTile == 29) {
                ok = dy != 0;
            } else if (currentTile == 24) {
                ok = dx == 1 || dy == 1;
            } else if (currentTile == 25) {
                ok = dx == -1 || dy == 1;
            } else if (currentTile == 26) {
                ok = dx == -1 || dy == -1;
            } else if (currentTile == 27) {
                ok = dx == 1 || dy == -1;
            }
            if (!ok) {
                return false;
            }
            // Conveyor 40 carries to the left, so it cannot be entered moving right; 41, 42 and 43
            // likewise refuse travel against their direction.
            if (destTile == 40) {
                ok = dx != 1;
            } else if (destTile == 41) {
                ok = dx != -1;
            } else if (destTile == 42) {
                ok = dy != 1;
            } else if (destTile == 43) {
                ok = dy != -1;
            }
            if (!ok) {
                return false;
            }
            if (destTile == 33) {
                ok = this.grayKeys > 0;
            } else if (destTile == 35) {
                ok = this.yellowKeys > 0;
            }
            if (destTile == 37) {
                ok = this.redKeys > 0;
            }
            if (!ok) {
                return false;
            }
            if (destTile == 46) {
                ok = false;
            }
            return ok;
        }
        return false;
    }

    /**
     * In map mode the arrow keys scroll the camera 8 px per tick on one axis at a time, clamped to
     * the map. FIRE toggles map mode; leaving it recentres the camera on the player and redraws
     * the view.
     */
    private final void handleMapInput() {
        if (this.mapMode) {
            int oldX = this.cameraX;
            int oldY = this.cameraY;
            int scrollStep = 8;
            if (this.keyLeft) {
                this.cameraX -= scrollStep;
            } else if (this.keyRight) {
                this.cameraX += scrollStep;
            } else if (this.keyUp) {
                this.cameraY -= scrollStep;
            } else if (this.keyDown) {
                this.cameraY += scrollStep;
            }
            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX > this.maxCameraX) {
                this.cameraX = this.maxCameraX;
            }
            if (this.cameraY < 0) {
                this.cameraY = 0;
            } else if (this.cameraY > this.maxCameraY) {
                this.cameraY = this.maxCameraY;
            }
            // A map-mode scroll refreshes the whole view rather than only its border.
            if (oldX != this.cameraX || oldY != this.cameraY) {
                this.refreshCache(this.cameraX, this.cameraY);
            }
        }
        // keyFire is cleared here, so holding the key toggles only once.
        if (this.keyFire) {
            this.keyFire = false;
            this.mapMode = !this.mapMode;
            if (!this.mapMode) {
                this.clampCamera();
                this.refreshCache(this.cameraX, this.cameraY);
            }
        }
    }

    /**
     * Starts a move if possible and returns true when it did. A conveyor under the player carries
     * it one tile in its direction; otherwise, outside map mode, the first held key among left,
     * right, up and down starts a manual move. Both kinds set bobbyCol/bobbyRow to the target and
     * moveSteps to 16.
     */
    private final boolean tryAutoMove() {
        byte tile = this.levelMap[this.bobbyRow][this.bobbyCol];
        // continueTurn is true only if the previous call was also a conveyor carry. So after
        // stepping onto a belt the player is carried at least one tile; only after that can a
        // perpendicular key, if that way is open, clear turnPending and hand over to the manual
        // keys below.
        boolean continueTurn = this.turnPending;
        this.turnPending = true;
        if (tile == 40 && this.canMoveTo(-1, 0)) {
            if (continueTurn && this.keyUp && this.canMoveTo(0, -1)) {
                this.turnPending = false;
            } else if (continueTurn && this.keyDown && this.canMoveTo(0, 1)) {
                this.turnPending = false;
            } else {
                --this.bobbyCol;
                this.bobbyDir = 0;
            }
        } else if (tile == 41 && this.canMoveTo(1, 0)) {
            if (continueTurn && this.keyUp && this.canMoveTo(0, -1)) {
                this.turnPending = false;
            } else if (continueTurn && this.keyDown && this.canMoveTo(0, 1)) {
                this.turnPending = false;
            } else {
                ++this.bobbyCol;
                this.bobbyDir = 1;
            }
        } else if (tile == 42 && this.canMoveTo(0, -1)) {
            if (continueTurn && this.keyLeft && this.canMoveTo(-1, 0)) {
                this.turnPending = false;
            } else if (continueTurn && this.keyRight && this.canMoveTo(1, 0)) {
                this.turnPending = false;
            } else {
                --this.bobbyRow;
                this.bobbyDir = 2;
            }
        } else if (tile == 43 && this.canMoveTo(0, 1)) {
            if (continueTurn && this.keyLeft && this.canMoveTo(-1, 0)) {
                this.turnPending = false;
            } else if (continueTurn && this.keyRight && this.canMoveTo(1, 0)) {
                this.turnPending = false;
            } else {
                ++this.bobbyRow;
                this.bobbyDir = 3;
            }
        } else {
            this.turnPending = false;
        }
        // A conveyor carry covers 16 px like a manual move but never touches stepCount.
        if (this.turnPending) {
            this.moveSteps = 16;
            return true;
        }
        // In map mode the direction keys move the camera instead, though conveyors still carry the
        // player.
        if (!this.mapMode) {
            if (this.keyLeft) {
                if (this.canMoveTo(-1, 0)) {
                    // stepCount rises only when the direction changes, so walking straight on
                    // costs nothing extra. After the fade-in the player faces down (3), so an
                    // opening move down is free, while after idling (4) any move counts.
                    if (this.bobbyDir != 0) {
                        ++this.stepCount;
                    }
                    --this.bobbyCol;
                    this.bobbyDir = 0;
                    this.moveSteps = 16;
                    return true;
                }
            } else if (this.keyRight) {
                if (this.canMoveTo(1, 0)) {
                    if (this.bobbyDir != 1) {
                        ++this.stepCount;
                    }
                    ++this.bobbyCol;
                    this.bobbyDir = 1;
                    this.moveSteps = 16;
                    return true;
                }
            } else if (this.keyUp) {
                if (this.canMoveTo(0, -1)) {
                    if (this.bobbyDir != 2) {
                        ++this.stepCount;
                    }
                    --this.bobbyRow;
                    this.bobbyDir = 2;
                    this.moveSteps = 16;
                    return true;
                }
            } else if (this.keyDown && this.canMoveTo(0, 1)) {
                if (this.bobbyDir != 3) {
                    ++this.stepCount;
                }
                ++this.bobbyRow;
                this.bobbyDir = 3;
                this.moveSteps = 16;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the pixel position by 2 per tick in play or 1 on the title screen towards the current
     * direction, and lowers moveSteps by the same amount.
     */
    private final void stepBobby(boolean fullSpeed) {
        int dir = this.bobbyDir;
        int speed = fullSpeed ? 2 : 1;
        this.moveSteps -= speed;
        // During the finish fade (direction 6) the walk carries on in savedDir.
        if (this.bobbyDir == 6) {
            dir = this.savedDir;
        }
        switch (dir) {
            case 0: {
                this.bobbyX -= speed;
                break;
            }
            case 1: {
                this.bobbyX += speed;
                break;
            }
            case 2: {
                this.bobbyY -= speed;
                break;
            }
            case 3: {
                this.bobbyY += speed;
                break;
            }
        }
    }

    /**
     * Advances animFrame according to bobbyDir; it also starts deathTimer after the death strip
     * and calls finishLevel after the fade-out.
     */
    private final void updateBobbyFrame() {
        switch (this.bobbyDir) {
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                // The eight-frame walk cycle advances only while walking, not while a conveyor
                // carries the player.
                if (this.moveSteps != 0 && !this.turnPending) {
                    this.animFrame = this.animFrame + 1 & 7;
                }
                break;
            }
            // Idle ping-pong: from frame 0 with animReverse true the frames run 1, 2, 1, 0, 1, 2,
            // 1, 0 and so on.
            case 4: {
                if (this.animReverse) {
                    ++this.animFrame;
                    if (this.animFrame >= 3) {
                        this.animFrame = 1;
                        this.animReverse = false;
                    }
                    break;
                }
                --this.animFrame;
                if (this.animFrame >= 0) break;
                this.animFrame = 1;
                this.animReverse = true;
                break;
            }
            // The death strip runs frames 0-7 starting from -1, then holds frame 7 and starts a
            // 32-tick wait.
            case 5: {
                ++this.animFrame;
                if (this.animFrame < 8) break;
                this.animFrame = 7;
                this.deathTimer = 32;
                break;
            }
            // Fade: counting up from -1 to 9 ends the level through finishLevel; counting down
            // from 9 to -1 ends with the player facing down on frame 3.
            case 6: {
                if (this.animReverse) {
                    ++this.animFrame;
                    if (this.animFrame < 9) break;
                    this.finishLevel();
                    break;
                }
                --this.animFrame;
                if (this.animFrame >= 0) break;
                this.bobbyDir = 3;
                this.animFrame = 3;
            }
        }
    }

    /**
     * Every second call advances the shared conveyor frame and redraws conveyor cells already in
     * the ring buffer; the finish tile animates only once carrotsLeft is 0.
     */
    private final void updateTileFrames() {
        if (!this.toggleFlag) {
            this.tileFrame = this.tileFrame + 1 & 3;
            this.redrawTilesOfType((byte)42);
            this.redrawTilesOfType((byte)43);
            this.redrawTilesOfType((byte)41);
            this.redrawTilesOfType((byte)40);
            if (this.carrotsLeft == 0) {
                this.finishFrame = this.finishFrame + 1 & 3;
                this.redrawTilesOfType((byte)44);
            }
            this.toggleFlag = true;
        } else {
            this.toggleFlag = false;
        }
    }

    /**
     * Draws one tile into the ring buffer at cache pixel (screenX, screenY), clipped to 16×16: the
     * finish tile uses finishImage once unlocked, conveyors their animated strip, and every other
     * id the tileset strip at x = tile × 16.
     */
    private final void drawTile(byte tile, int screenX, int screenY) {
        this.playfieldGraphics.setClip(screenX, screenY, 16, 16);
        if (tile == 44 && this.carrotsLeft == 0) {
            int x = screenX - (this.finishFrame << 4);
            this.playfieldGraphics.drawImage(this.finishImage, x, screenY, 20);
        } else if (tile >= 40 && tile <= 43) {
            int x = screenX - (this.tileFrame << 4);
            this.playfieldGraphics.drawImage(this.conveyorImages[tile - 40], x, screenY, 20);
        } else {
            int x = screenX - (tile << 4);
            this.playfieldGraphics.drawImage(this.tilesetImage, x, screenY, 20);
        }
    }

    /**
     * Derives tile counts and ring-buffer size from the view; a 176×208 screen with centered set
     * gives an 11×13-tile view and a 12×14-tile cache of 192×224 pixels.
     */
    private final void setViewSize(int width, int height, boolean centered) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.centered = centered;
        this.viewTilesX = (width + 16 - 1) / 16;
        this.viewTilesY = (height + 16 - 1) / 16;
        int extraTiles = centered ? 1 : 3;
        this.cacheCols = this.viewTilesX + extraTiles;
        this.cacheRows = this.viewTilesY + extraTiles;
        this.cacheWidth = this.cacheCols << 4;
        this.cacheHeight = this.cacheRows << 4;
    }

    /**
     * Allocates the ring-buffer image and its cell table, marking every cell -1 so the first
     * refresh draws all tiles; setViewSize must have run first.
     */
    private final void createPlayfield() {
        this.playfieldImage = Image.createImage(this.cacheWidth, this.cacheHeight);
        this.playfieldGraphics = this.playfieldImage.getGraphics();
        this.tileCache = new byte[this.cacheRows][this.cacheCols];
        for (int y = 0; y < this.cacheRows; ++y) {
            for (int x = 0; x < this.cacheCols; ++x) {
                this.tileCache[y][x] = -1;
            }
        }
    }

    /**
     * Marks every ring-buffer cell as unknown so the next refresh redraws it.
     */
    private final void clearTileCache() {
        for (int y = 0; y < this.cacheRows; ++y) {
            for (int x = 0; x < this.cacheCols; ++x) {
                this.tileCache[y][x] = -1;
            }
        }
    }

    /**
     * Redraws each map tile covered by the view at (camX, camY) into its ring-buffer cell, where
     * tile (x, y) lives at (x % cacheCols, y % cacheRows); redrawTile skips unchanged cells. With
     * a 12-column cache and camX 100, tiles 6..17 are wanted, clamped to 6..15, and land in
     * columns 6..11, then wrap to 0..3.
     */
    private final void refreshCache(int camX, int camY) {
        int padding = this.centered ? 0 : 1;
        int startTileX = (camX >> 4) - padding;
        int startTileY = (camY >> 4) - padding;
        int endTileX = startTileX + this.viewTilesX + padding;
        int endTileY = startTileY + this.viewTilesY + padding;
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (endTileX >= this.mapCols) {
            endTileX = this.mapCols - 1;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileY >= this.mapRows) {
            endTileY = this.mapRows - 1;
        }
        // Starting cells in the ring; the loops wrap back to 0 at the cache edge.
        int firstCacheCol = startTileX % this.cacheCols;
        int cacheRow = startTileY % this.cacheRows;
        for (int tileY = startTileY; tileY <= endTileY; ++tileY) {
            int cacheCol = firstCacheCol;
            for (int tileX = startTileX; tileX <= endTileX; ++tileX) {
                this.redrawTile(tileX, tileY, cacheCol, cacheRow);
                if (++cacheCol < this.cacheCols) continue;
                cacheCol = 0;
            }
            if (++cacheRow < this.cacheRows) continue;
            cacheRow = 0;
        }
    }

    // Redraws only the border rows and columns of the view, stopping after maxUpdates changed tiles.
    private final void ensureCacheTiles(int camX, int camY, int maxUpdates) {
        // Rows or columns that fall off the map are skipped rather than clamped, unlike
        // refreshCache, and updatesDone counts only tiles that were actually redrawn.
        int padding = this.centered ? 0 : 1;
        int startTileX = (camX >> 4) - padding;
        int startTileY = (camY >> 4) - padding;
        int endTileX = startTileX + this.viewTilesX + padding;
        int endTileY = startTileY + this.viewTilesY + padding;
        int firstTileX = startTileX >= 0 ? startTileX : 0;
        int lastTileX = endTileX < this.mapCols ? endTileX : this.mapCols - 1;
        int topCacheRow = startTileY % this.cacheRows;
        int bottomCacheRow = endTileY % this.cacheRows;
        int cacheCol = firstTileX % this.cacheCols;
        int updatesDone = 0;
        for (int x = firstTileX; x <= lastTileX; ++x) {
            if (startTileY >= 0) {
                updatesDone += this.redrawTile(x, startTileY, cacheCol, topCacheRow);
            }
            if (updatesDone >= maxUpdates) break;
            if (endTileY < this.mapRows) {
                updatesDone += this.redrawTile(x, endTileY, cacheCol, bottomCacheRow);
            }
            if (updatesDone >= maxUpdates) break;
            if (++cacheCol < this.cacheCols) continue;
            cacheCol = 0;
        }
        if (updatesDone >= maxUpdates) {
            return;
        }
        int firstTileY = startTileY >= 0 ? startTileY : 0;
        int lastTileY = endTileY < this.mapRows ? endTileY : this.mapRows - 1;
        int leftCacheCol = startTileX % this.cacheCols;
        int rightCacheCol = endTileX % this.cacheCols;
        int cacheRow = firstTileY % this.cacheRows;
        for (int y = firstTileY; y <= lastTileY; ++y) {
            if (startTileX >= 0) {
                updatesDone += this.redrawTile(startTileX, y, leftCacheCol, cacheRow);
            }
            if (updatesDone >= maxUpdates) {
                return;
            }
            if (endTileX < this.mapCols) {
                updatesDone += this.redrawTile(endTileX, y, rightCacheCol, cacheRow);
            }
            if (updatesDone >= maxUpdates) {
                return;
            }
            if (++cacheRow < this.cacheRows) continue;
            cacheRow = 0;
        }
    }

    /**
     * Redraws every ring-buffer cell currently showing this tile id, to animate it; works on cache
     * cells, not map positions.
     */
    private final void redrawTilesOfType(byte type) {
        for (int y = 0; y < this.cacheRows; ++y) {
            for (int x = 0; x < this.cacheCols; ++x) {
                if (this.tileCache[y][x] != type) continue;
                this.drawTile(type, x << 4, y << 4);
            }
        }
    }

    /**
     * Makes one ring-buffer cell show map tile (tileX, tileY); returns 1 if it had to draw and 0
     * if the cell already showed that id, which ensureCacheTiles sums against its budget.
     */
    private final int redrawTile(int tileX, int tileY, int cacheX, int cacheY) {
        byte mapTile = this.levelMap[tileY][tileX];
        if (this.tileCache[cacheY][cacheX] == mapTile) {
            return 0;
        }
        this.tileCache[cacheY][cacheX] = mapTile;
        this.drawTile(mapTile, cacheX << 4, cacheY << 4);
        return 1;
    }

    /**
     * Blits the ring buffer so map pixel (camX, camY) lands at the screen's top left. The offset
     * into the buffer is the camera modulo its size, and where the view crosses the buffer's right
     * or bottom edge, extra copies fill in the wrapped part. With a 192-pixel buffer, camX 100 and
     * a 176-pixel view: offset 100, and 276 > 192, so a second copy goes at x 92.
     */
    private final void drawPlayfieldAt(Graphics g, int camX, int camY) {
        if (this.playfieldImage == null) {
            return;
        }
        boolean horizontalSeam = false;
        boolean verticalSeam = false;
        int offsetX = camX % this.cacheWidth;
        int offsetY = camY % this.cacheHeight;
        if (offsetX + this.viewWidth > this.cacheWidth) {
            horizontalSeam = true;
        }
        if (offsetY + this.viewHeight > this.cacheHeight) {
            verticalSeam = true;
        }
        g.drawImage(this.playfieldImage, - offsetX, - offsetY, 20);
        if (horizontalSeam) {
            g.drawImage(this.playfieldImage, this.cacheWidth - offsetX, -offsetY, 20);
        }
        if (verticalSeam) {
            g.drawImage(this.playfieldImage, - offsetX, this.cacheHeight - offsetY, 20);
        }
        if (horizontalSeam && verticalSeam) {
            g.drawImage(this.playfieldImage, this.cacheWidth - offsetX, this.cacheHeight - offsetY, 20);
        }
    }

    /**
     * Advances the current state by one step; returns true for states 0, 2, 4, 7 and 9 and false
     * for the others or when an exception is caught and reported.
     */
    public final boolean tick() {
        try {
            switch (this.gameState) {
                case 0: {
                    // Logo state: paint at once, hold two seconds, then switch to loading, drop
                    // the logo and start a RenderThread with this canvas.
                    this.repaint();
                    this.serviceRepaints();
                    try {
                        Thread.sleep(2000L);
                    }
                    catch (Exception e) {
                        this.showError("tick() sleep(): " + e);
                    }
                    this.gameState = 1;
                    this.logoImage = null;
                    System.gc();
                    new RenderThread(this).start();
                    return true;
                }
                case 1: {
                    this.updateLoading();
                    break;
                }
                case 2: {
                    this.updateIntro();
                    return true;
                }
                case 3: {
                    this.handleMainMenu();
                    break;
                }
                case 4: {
                    this.updatePlaying();
                    return true;
                }
                case 5: {
                    this.handlePauseRequest();
                    break;
                }
                case 6: {
                    this.handlePauseMenu();
                    break;
                }
                case 7: {
                    this.handleLevelEnd();
                    return true;
                }
                case 8: {
                    this.handleLevelTimes();
                    break;
                }
                case 9: {
                    this.updateNameEntry();
                    return true;
                }
                case 10: {
                    this.handleHighScores();
                    break;
                }
                case 11: {
                    this.handleModeSelect();
                    break;
                }
                case 12: {
                    this.handleEndScreen();
                    break;
                }
                case 13: {
                    this.handleText();
                    break;
                }
                case 14: {
                    this.handleHelp();
                    break;
                }
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("tick(): " + e);
        }
        return false;
    }

    /**
     * Top-ten name entry: OK inserts the run at newScoreIndex, shifting lower entries down and
     * dropping the last, saves, and shows the list with back leading to the title. Otherwise name
     * edits happen on one tick in four.
     */
    private final void updateNameEntry() {
        if (this.okPressed) {
            this.removeCommand(this.deleteCommand);
            this.okPressed = false;
            // With newScoreIndex 3, entries 3..8 move to 4..9 and the old tenth entry is lost.
            for (int i = 9; i > this.newScoreIndex; --i) {
                this.topLevels[i] = this.topLevels[i - 1];
                this.topTimes[i] = this.topTimes[i - 1];
                this.topSteps[i] = this.topSteps[i - 1];
                System.arraycopy(this.topNames[i - 1], 0, this.topNames[i], 0, 6);
            }
            // The stored level is currentLevel - 1, the number of levels completed.
            this.topLevels[this.newScoreIndex] = (byte)(this.currentLevel - 1);
            this.topTimes[this.newScoreIndex] = this.totalTimePacked;
            this.topSteps[this.newScoreIndex] = this.totalSteps;
            System.arraycopy(this.nameChars, 0, this.topNames[this.newScoreIndex], 0, 6);
            this.saveHighScores();
            this.showHighScores(false);
        } else if (this.blinkCounter == 0) {
            this.editName();
        }
        if (++this.blinkCounter >= 4) {
            this.blinkCounter = 0;
        }
    }

    /**
     * Loading tick: on every other tick the sprite frame advances and the screen is repainted; on
     * the ticks between, it repaints only if loadProgress changed.
     */
    private final void updateLoading() {
        if (!this.blinkFlag) {
            this.loadFrame = this.loadFrame + 1 & 7;
        }
        if (!this.blinkFlag || this.loadProgress != this.lastProgress) {
            this.lastProgress = this.loadProgress;
            this.repaint();
            this.serviceRepaints();
        }
        this.blinkFlag = !this.blinkFlag;
    }

    /**
     * Title screen: OK opens the main menu. Otherwise the player walks 1 px per tick to a random
     * x, then faces down and waits a random number of ticks, switching to the idle strip after 64
     * ticks of waiting.
     */
    private final void updateIntro() {
        if (this.okPressed) {
            this.okPressed = false;
            this.showMainMenu();
            return;
        }
        this.updateBobbyFrame();
        if (this.bobbyDir <= 4) {
            if (this.moveSteps != 0) {
                this.stepBobby(false);
            } else if (this.walkTimer <= 0) {
                if (this.walkTimer == -1) {
                    // Wait = (nextInt() % 6 + 1) × 32, made positive: nextInt() % 6 lies in -5..5,
                    // so the wait is a multiple of 32 up to 192 ticks, possibly 0.
                    this.walkTimer = (this.random.nextInt() % 6 + 1 << 5);
                    if (this.walkTimer < 0) {
                        this.walkTimer = - this.walkTimer;
                    }
                    this.animFrame = 3;
                    this.bobbyDir = 3;
                } else {
                    // The target is an even x from (nextInt() % ((screenWidth - 20) / 2)) × 2 +
                    // 10, made positive; on a 176-pixel screen a remainder of 30 gives 70.
                    this.walkTarget = (this.random.nextInt() % (this.screenWidth - 20 >> 1) << 1) + 10;
                    if (this.walkTarget < 0) {
                        this.walkTarget = - this.walkTarget;
                    }
                    if (this.bobbyX < this.walkTarget) {
                        this.bobbyDir = 1;
                        this.moveSteps = this.walkTarget - this.bobbyX;
                    } else {
                        this.bobbyDir = 0;
                        this.moveSteps = this.bobbyX - this.walkTarget;
                    }
                    this.animFrame = 3;
                    this.walkTimer = -1;
                    this.idleTimer = 0;
                }
            } else {
                --this.walkTimer;
                if (this.bobbyDir != 4 && ++this.idleTimer >= 64) {
                    this.bobbyDir = 4;
                    this.animFrame = 0;
                    this.animReverse = true;
                }
            }
        }
    }

    /**
     * Opens the two-item mode choice; type (0 new game, 1 top ten, 2 level times, 3 continue) is
     * kept in menuMode for handleModeSelect.
     */
    private final void openModeSelect(int type) {
        this.menuMode = type;
        this.addCommand(this.selectCommand);
        this.addCommand(this.backCommand);
        this.menuItems[0] = "Karotten ernten";
        this.menuItems[1] = "Ostereier legen";
        this.menuScroll = 0;
        this.menuCursor = 0;
        this.menuItemCount = 2;
        this.gameState = 11;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Back returns to the main menu; a choice sets eggMode from the chosen label and then carries
     * out menuMode. Starting play stops the music, switches to the playfield, loads the mode's
     * records and starts a level.
     */
    private final void handleModeSelect() {
        int choice = this.pollMenu();
        if (choice == -1) {
            this.showMainMenu();
        } else if (choice >= 0) {
            if (this.menuItems[choice].equals("Karotten ernten")) {
                this.eggMode = false;
            } else {
                this.eggMode = true;
            }
            switch (this.menuMode) {
                case 0: {
                    this.addCommand(this.menuCommand);
                    this.stopMidi();
                    this.musicPlaying = false;
                    this.levelJustCleared = false;
                    this.switchToPlayfield();
                    this.loadHighScores();
                    this.startNewGame();
                    this.gameState = 4;
                    break;
                }
                case 1: {
                    this.showHighScores(true);
                    break;
                }
                case 2: {
                    this.showLevelTimes();
                    break;
                }
                case 3: {
                    // Continue takes the chosen mode's saved level and totals.
                    if (!this.eggMode) {
                        this.currentLevel = this.savedNormalLevel;
                        this.totalTime = this.savedNormalTime;
                        this.totalSteps = this.savedNormalSteps;
                    } else {
                        this.currentLevel = this.savedEggLevel;
                        this.totalTime = this.savedEggTime;
                        this.totalSteps = this.savedEggSteps;
                    }
                    this.addCommand(this.menuCommand);
                    this.stopMidi();
                    this.musicPlaying = false;
                    this.levelJustCleared = false;
                    this.switchToPlayfield();
                    this.loadHighScores();
                    this.startLevel();
                    this.gameState = 4;
                }
            }
        }
    }

    /**
     * Builds the main menu, putting Weiterspielen first when either mode has a saved level. offset
     * is bumped once more mid-list, so without a save the items fill indices 0-6 (7 items) and
     * with one 0-7 (8 items).
     */
    private final void showMainMenu() {
        int offset = 0;
        this.addCommand(this.selectCommand);
        this.addCommand(this.backCommand);
        if (this.hasRecordStore("BobbySaveGame")) {
            this.loadGame();
            if (this.savedNormalLevel != 0 || this.savedEggLevel != 0) {
                this.menuItems[0 + offset++] = "Weiterspielen";
            }
        }
        this.menuItems[0 + offset] = "Neues Spiel";
        this.menuItems[1 + offset] = "Top 10 Highscore";
        this.menuItems[2 + offset] = "Top Level Zeiten";
        this.menuItems[3 + offset] = this.soundOn ? "Sound aus" : "Sound ein";
        this.menuItems[3 + ++offset] = "Anleitung";
        this.menuItems[4 + offset] = "Credits";
        this.menuItems[5 + offset] = "Spiel beenden";
        this.menuScroll = 0;
        this.menuCursor = 0;
        this.menuItemCount = 6 + offset;
        this.gameState = 3;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Dispatches on the chosen label; back returns to the title state without reloading the image.
     * Weiterspielen resumes directly when only one mode has a save and asks for the mode when both
     * do.
     */
    private final void handleMainMenu() {
        int choice = this.pollMenu();
        if (choice == -1) {
            this.showTitle(false);
        } else if (choice >= 0) {
            if (this.menuItems[choice].equals("Weiterspielen")) {
                if (this.savedNormalLevel == 0 || this.savedEggLevel == 0) {
                    if (this.savedNormalLevel != 0) {
                        this.eggMode = false;
                        this.currentLevel = this.savedNormalLevel;
                        this.totalTime = this.savedNormalTime;
                        this.totalSteps = this.savedNormalSteps;
                    } else {
                        this.eggMode = true;
                        this.currentLevel = this.savedEggLevel;
                        this.totalTime = this.savedEggTime;
                        this.totalSteps = this.savedEggSteps;
                    }
                    this.addCommand(this.menuCommand);
                    this.stopMidi();
                    this.musicPlaying = false;
                    this.levelJustCleared = false;
                    this.switchToPlayfield();
                    this.loadHighScores();
                    this.startLevel();
                    this.gameState = 4;
                } else {
                    this.openModeSelect(3);
                }
            } else if (this.menuItems[choice].equals("Neues Spiel")) {
                this.openModeSelect(0);
            } else if (this.menuItems[choice].equals("Top 10 Highscore")) {
                this.openModeSelect(1);
            } else if (this.menuItems[choice].equals("Top Level Zeiten")) {
                this.openModeSelect(2);
            } else if (this.menuItems[choice].startsWith("Sound")) {
                // Toggling sound also starts or stops the title music and saves the option; the
                // menu stays open, so the select and back commands that pollMenu removed are added
                // again.
                this.soundOn = !this.soundOn;
                if (!this.soundOn) {
                    this.stopMidi();
                    this.musicPlaying = false;
                } else {
                    this.playMidi("/title.mid", true);
                    this.musicPlaying = true;
                }
                this.saveOptions();
                this.addCommand(this.selectCommand);
                this.addCommand(this.backCommand);
                this.menuItems[choice] = this.soundOn ? "Sound aus" : "Sound ein";
                this.repaint();
                this.serviceRepaints();
            } else if (this.menuItems[choice].equals("Anleitung")) {
                this.showText(this.instructionsText);
            } else if (this.menuItems[choice].equals("Credits")) {
                this.showText(this.creditsText);
            } else if (this.menuItems[choice].equals("Spiel beenden")) {
                this.midlet.exit();
            }
        }
    }

    /**
     * Polls one menu step. Up and down move the cursor with wrap-around and keep it inside the
     * menuRows-tall scroll window; OK, FIRE or back ends the menu. Returns the item index on OK or
     * FIRE, -1 on back and -2 while nothing was chosen; ending removes the select and back
     * commands.
     */
    private final int pollMenu() {
        int oldCursor = this.menuCursor;
        if (this.keyUp) {
            if (this.menuCursor > 0) {
                --this.menuCursor;
            } else {
                this.menuCursor = this.menuItemCount - 1;
            }
            this.keyUp = false;
        } else if (this.keyDown) {
            if (this.menuCursor < this.menuItemCount - 1) {
                ++this.menuCursor;
            } else {
                this.menuCursor = 0;
            }
            this.keyDown = false;
        } else if (this.okPressed || this.backPressed || this.keyFire) {
            // FIRE counts as OK.
            if (this.keyFire) {
                this.keyFire = false;
                this.okPressed = true;
            }
            this.removeCommand(this.selectCommand);
            this.removeCommand(this.backCommand);
            if (this.okPressed) {
                this.okPressed = false;
                return this.menuCursor;
            }
            this.backPressed = false;
            return -1;
        }
        // Keeps the cursor visible: with 5 rows, a cursor of 7 sets menuScroll to 7 - 5 + 1 = 3.
        if (this.menuCursor < this.menuScroll) {
            this.menuScroll = this.menuCursor;
        } else if (this.menuCursor >= this.menuScroll + this.menuRows) {
            this.menuScroll = this.menuCursor - this.menuRows + 1;
        }
        if (this.menuCursor != oldCursor) {
            this.repaint();
            this.serviceRepaints();
        }
        return -2;
    }

    /**
     * Opens the in-game menu from play (4) or the paused screen (5). From play the running time is
     * banked into accumulatedTime so the clock stops; the first item reads Pause from play and
     * Fortsetzen from the paused screen, and the menu has five items.
     */
    private final void showPauseMenu() {
        int offset = 0;
        if (this.gameState == 4) {
            this.accumulatedTime += System.currentTimeMillis() - this.levelStartTime;
        }
        this.removeCommand(this.menuCommand);
        this.addCommand(this.selectCommand);
        this.addCommand(this.backCommand);
        this.inGame = false;
        if (this.gameState == 4) {
            this.menuItems[0] = "Pause";
        } else {
            this.menuItems[0] = "Fortsetzen";
        }
        this.menuItems[1] = "Level neu starten";
        this.menuItems[2] = "Hilfe";
        this.menuItems[3] = this.soundOn ? "Sound aus" : "Sound ein";
        this.menuItems[3 + ++offset] = "Spiel beenden";
        this.menuScroll = 0;
        this.menuCursor = 0;
        this.menuItemCount = 4 + offset;
        this.savedState = this.gameState;
        this.gameState = 6;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Back returns to the saved state, restarting the time segment if that was play. Pause goes to
     * the paused screen; Fortsetzen resumes play. Restart and quit both reuse the death animation,
     * with afterDeathState 0 to restart the level or 1 to go on to checkHighScore.
     */
    private final void handlePauseMenu() {
        int choice = this.pollMenu();
        if (choice == -1) {
            this.addCommand(this.menuCommand);
            this.inGame = true;
            if (this.savedState == 4) {
                this.levelStartTime = System.currentTimeMillis();
            }
            this.gameState = this.savedState;
            this.repaint();
            this.serviceRepaints();
        } else if (choice >= 0) {
            if (this.menuItems[choice].equals("Pause") || this.menuItems[choice].equals("Fortsetzen")) {
                this.addCommand(this.menuCommand);
                this.inGame = true;
                if (this.savedState == 4) {
                    this.gameState = 5;
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    this.levelStartTime = System.currentTimeMillis();
                    this.gameState = 4;
                }
            } else if (this.menuItems[choice].equals("Level neu starten")) {
                // Direction 5 from frame -1 plays the death strip; when deathTimer then runs out,
                // updatePlaying restarts the level.
                this.bobbyDir = 5;
                this.animFrame = -1;
                this.moveSteps = 0;
                this.afterDeathState = 0;
                if (this.savedState == 4) {
                    this.levelStartTime = System.currentTimeMillis();
                }
                if (this.soundOn) {
                    this.playMidi("/death.mid", false);
                }
                this.gameState = 4;
            } else if (this.menuItems[choice].equals("Hilfe")) {
                this.showHelp();
            } else if (this.menuItems[choice].startsWith("Sound")) {
                this.soundOn = !this.soundOn;
                this.saveOptions();
                this.addCommand(this.selectCommand);
                this.addCommand(this.backCommand);
                this.menuItems[choice] = this.soundOn ? "Sound aus" : "Sound ein";
                this.repaint();
                this.serviceRepaints();
            } else if (this.menuItems[choice].equals("Spiel beenden")) {
                this.bobbyDir = 5;
                this.animFrame = -1;
                this.moveSteps = 0;
                this.afterDeathState = 1;
                if (this.savedState == 4) {
                    this.levelStartTime = System.currentTimeMillis();
                }
                if (this.soundOn) {
                    this.playMidi("/death.mid", false);
                }
                this.gameState = 4;
            }
        }
    }

    /**
     * Paused screen: OK reopens the menu; nothing else runs, so play and clock stay frozen.
     */
    private final void handlePauseRequest() {
        if (this.okPressed) {
            this.okPressed = false;
            this.showPauseMenu();
        }
    }

    /**
     * Level-end screen. State 0 waits for OK, then moves to the next level (or the end screen
     * after the last) or, on a new best, switches to state 1 for name entry. State 1 edits the
     * name every fourth tick and on OK stores the record and moves on the same way.
     */
    private final void handleLevelEnd() {
        switch (this.levelEndState) {
            case 0: {
                // A new best means no record yet (0), a lower packed time, or the same time with
                // fewer steps; anything else skips name entry. A record of 01:05:20 (0x10514) is
                // beaten by 01:04:90 (0x1045A).
                if (this.okPressed) {
                    this.okPressed = false;
                    // No new best time for this level: go on to the next one
                    if (this.levelBestTimes[this.currentLevel - 1] != 0 && this.levelBestTimes[this.currentLevel - 1] <= this.lastLevelTime && (this.levelBestTimes[this.currentLevel - 1] != this.lastLevelTime || this.levelBestSteps[this.currentLevel - 1] <= this.stepCount)) {
                        ++this.currentLevel;
                        int maxLevels = this.eggMode ? 20 : 30;
                        if (this.currentLevel > maxLevels) {
                            this.showEndScreen();
                        } else {
                            this.startLevel();
                            this.gameState = 4;
                        }
                    } else {
                        this.addCommand(this.nextCommand);
                        this.addCommand(this.deleteCommand);
                        this.levelEndState = 1;
                        this.blinkCounter = 0;
                        this.nameCursor = 0;
                    }
                }
                break;
            }
            case 1: {
                if (this.okPressed) {
                    this.removeCommand(this.deleteCommand);
                    this.okPressed = false;
                    // Index currentLevel - 1 because levels are numbered from 1.
                    this.levelBestTimes[this.currentLevel - 1] = this.lastLevelTime;
                    this.levelBestSteps[this.currentLevel - 1] = this.stepCount;
                    System.arraycopy(this.nameChars, 0, this.levelBestNames[this.currentLevel - 1], 0, 6);
                    this.saveHighScores();
                    ++this.currentLevel;
                    int maxLevels = this.eggMode ? 20 : 30;
                    if (this.currentLevel > maxLevels) {
                        this.showEndScreen();
                    } else {
                        this.startLevel();
                        this.gameState = 4;
                    }
                } else if (this.blinkCounter == 0) {
                    this.editName();
                }
                if (++this.blinkCounter >= 4) {
                    this.blinkCounter = 0;
                }
            }
        }
    }

    /**
     * Edits nameChars at nameCursor. Left and right move the cursor within 0-5, once per press. Up
     * steps through A-Z, 0-9, a-z, space and back to A; down goes the other way. Those flags are
     * left set, so the character keeps cycling while the key is held. Delete (backPressed) removes
     * the character under the cursor and pads the end with a space.
     */
    private final void editName() {
        char ch;
        char ch2;
        if (this.keyLeft) {
            if (this.nameCursor > 0) {
                --this.nameCursor;
            }
            this.keyLeft = false;
        } else if (this.keyRight) {
            if (this.nameCursor < 5) {
                ++this.nameCursor;
            }
            this.keyRight = false;
        } else if (this.keyDown) {
            ch = this.nameChars[this.nameCursor];
            if (ch == ' ') {
                ch2 = 'z';
            } else if (ch == 'a') {
                ch2 = '9';
            } else if (ch == '0') {
                ch2 = 'Z';
            } else if (ch == 'A') {
                ch2 = ' ';
            } else {
                ch2 = (char)(ch - 1);
            }
            this.nameChars[this.nameCursor] = ch2;
        } else if (this.keyUp) {
            ch = this.nameChars[this.nameCursor];
            if (ch == 'Z') {
                ch2 = '0';
            } else if (ch == '9') {
                ch2 = 'a';
            } else if (ch == 'z') {
                ch2 = ' ';
            } else if (ch == ' ') {
                ch2 = 'A';
            } else {
                ch2 = (char)(ch + 1);
            }
            this.nameChars[this.nameCursor] = ch2;
        } else if (this.backPressed) {
            this.backPressed = false;
            // With the cursor at 2, ABCDEF becomes ABDEF followed by a space.
            for (int i = this.nameCursor; i < 5; ++i) {
                this.nameChars[i] = this.nameChars[i + 1];
            }
            this.nameChars[5] = ' ';
        }
    }

    /**
     * Shown after a mode's last level: loads the end image, plays the end music and offers the
     * next command.
     */
    private final void showEndScreen() {
        this.createEndImage();
        this.addCommand(this.nextCommand);
        if (this.soundOn) {
            this.playMidi("/end.mid", false);
        }
        this.gameState = 12;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * OK goes on to the top-ten check.
     */
    private void handleEndScreen() {
        if (this.okPressed) {
            this.okPressed = false;
            this.checkHighScore();
        }
    }

    /**
     * Wraps text into lines and shows it scrollably in state 13 with a back command.
     */
    private final void showText(String text) {
        this.textBody = text;
        this.wrapText();
        this.addCommand(this.backCommand);
        this.gameState = 13;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Back drops the wrapped text and returns to the main menu; scrolling is still polled on this
     * tick.
     */
    private final void handleText() {
        if (this.backPressed) {
            this.removeCommand(this.backCommand);
            this.backPressed = false;
            this.wrappedChars = null;
            this.lineBreaks = null;
            this.showMainMenu();
        }
        this.scrollText();
    }

    /**
     * Up and down scroll one line per press, stopping once the last line sits at the bottom of
     * menuRows rows.
     */
    private final void scrollText() {
        int oldScroll = this.textScroll;
        if (this.keyUp) {
            this.keyUp = false;
            if (this.textScroll > 0) {
                --this.textScroll;
            }
        } else if (this.keyDown) {
            this.keyDown = false;
            if (this.textScroll < this.textLineCount - this.menuRows) {
                ++this.textScroll;
            }
        }
        if (this.textScroll != oldScroll) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Text screen: frame, text from y 16, and arrows where lines lie above or below; anchors 17
     * (TOP|HCENTER) and 33 (BOTTOM|HCENTER) place them against the top and bottom edges.
     */
    private final void drawTextScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        this.drawText(graphics, 16, this.menuRows);
        if (this.textScroll > 0) {
            graphics.drawImage(this.arrowUp, this.screenWidth >> 1, 6, 17);
        }
        if (this.textScroll < this.textLineCount - this.menuRows) {
            graphics.drawImage(this.arrowDown, this.screenWidth >> 1, this.screenHeight - 7, 33);
        }
    }

    /**
     * Splits textBody into lines no wider than screenWidth - 24 pixels, storing each line's end
     * index in lineBreaks. Each pass skips leading spaces and finds the next space or newline; if
     * that first word alone is too wide it is cut character by character, otherwise words are
     * added while the width stays below the limit and the line then backs off to the last break
     * that fit. Reaching a newline ends the line.
     */
    private final void wrapText() {
        // The Vector is reused between texts; garbage collection runs before the first allocation.
        if (this.lineBreaks == null) {
            System.gc();
            this.lineBreaks = new Vector(100, 50);
        } else {
            this.lineBreaks.removeAllElements();
        }
        this.wrappedChars = this.textBody.toCharArray();
        this.textLineCount = 0;
        this.textScroll = 0;
        int startIndex = 0;
        boolean morePages = true;
        int spaceIndex = 0;
        int lw = 0;
        int maxWidth = this.screenWidth - 24;
        if (this.textBody.length() <= 0) {
            this.textLineCount = this.lineBreaks.size();
            return;
        }
        while (morePages) {
            boolean suspended = false;
            while (startIndex < this.textBody.length() && this.textBody.charAt(startIndex) == ' ') {
                ++startIndex;
            }
            if (startIndex >= this.textBody.length()) break;
            spaceIndex = this.textBody.indexOf(" ", startIndex);
            int newlineIndex = this.textBody.indexOf("\n", startIndex);
            // indexOf gives -1 when a character is absent, so min would pick -1; the fallback
            // takes the max to use whichever one was found.
            spaceIndex = Math.min(spaceIndex, newlineIndex);
            if (spaceIndex < 0) {
                spaceIndex = Math.max(this.textBody.indexOf(" ", startIndex), newlineIndex);
            }
            if (spaceIndex < 0) {
                spaceIndex = this.textBody.length();
            }
            lw = this.font.substringWidth(this.textBody, startIndex, spaceIndex - startIndex);
            if (lw > maxWidth) {
                // Word is wider than a line: break it inside
                suspended = true;
                // suspended marks a cut inside a word: the next line must start at the cut
                // character instead of skipping one as after a space or newline.
                --spaceIndex;
                while (this.font.substringWidth(this.textBody, startIndex, spaceIndex - startIndex) > maxWidth) {
                    --spaceIndex;
                }
            } else if (spaceIndex < this.textBody.length() && this.textBody.charAt(spaceIndex) != '\n') {
                int lastGoodIndex = spaceIndex;
                while (this.font.substringWidth(this.textBody, startIndex, spaceIndex - startIndex) < maxWidth && spaceIndex < this.textBody.length() && this.textBody.charAt(spaceIndex) != '\n') {
                    lastGoodIndex = spaceIndex;
                    int nextSpace = this.textBody.indexOf(" ", spaceIndex + 1);
                    int nextNewline = this.textBody.indexOf("\n", spaceIndex + 1);
                    spaceIndex = Math.min(nextSpace, nextNewline);
                    if (spaceIndex < 0) {
                        spaceIndex = Math.max(nextSpace, nextNewline);
                    }
                    if (spaceIndex >= 0) continue;
                    spaceIndex = this.textBody.length();
                }
                // The extension stops at the first break that no longer fits; the line then ends
                // at the last break that did.
                if (this.font.substringWidth(this.textBody, startIndex, spaceIndex - startIndex) > maxWidth) {
                    spaceIndex = lastGoodIndex;
                }
            }
            this.lineBreaks.addElement(new Integer(spaceIndex));
            if (!suspended) {
                // Skip the space or newline at the break so the next line starts after it.
                ++spaceIndex;
            }
            startIndex = spaceIndex;
            if (spaceIndex < this.textBody.length()) continue;
            morePages = false;
        }
        this.textLineCount = this.lineBreaks.size();
    }

    /**
     * Draws up to visibleRows lines starting at textScroll, each from the previous break to its
     * own, skipping one leading space or newline; rows are font height + 2 apart from startY at x
     * 6.
     */
    private final void drawText(Graphics g, int startY, int visibleRows) {
        int lineCount = 0;
        int i = this.textScroll;
        int xPos = 6;
        int yPos = startY;
        int h = this.font.getHeight();
        int startPos = 0;
        if (i >= this.textLineCount) {
            return;
        }
        if (i > 0) {
            startPos = (Integer)this.lineBreaks.elementAt(i - 1);
        }
        g.setColor(0xFFFFFF);
        g.setFont(this.font);
        while (i < this.textLineCount && lineCount < visibleRows) {
            int endPos = (Integer)this.lineBreaks.elementAt(i);
            char ch = this.textBody.charAt(startPos);
            if (ch == '\n' || ch == ' ') {
                ++startPos;
            }
            if (endPos > startPos) {
                g.drawChars(this.wrappedChars, startPos, endPos - startPos, xPos, yPos, 20);
            }
            yPos += h + 2;
            ++lineCount;
            startPos = endPos;
            ++i;
        }
    }

    /**
     * Per-level best list for the chosen mode, two display rows per level (60 rows for carrots, 40
     * for eggs).
     */
    private final void showLevelTimes() {
        this.loadHighScores();
        this.addCommand(this.backCommand);
        this.listScroll = 0;
        this.listItemCount = this.eggMode ? 20 : 30;
        this.listItemCount <<= 1;
        this.listTimer = 0;
        this.gameState = 8;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Back returns to the main menu; the list is scrolled on the same tick.
     */
    private final void handleLevelTimes() {
        if (this.backPressed) {
            this.removeCommand(this.backCommand);
            this.backPressed = false;
            this.showMainMenu();
        }
        this.scrollList();
    }

    /**
     * Scrolls by at most one row every fourth tick and leaves the key flags set, so holding a key
     * scrolls at a steady pace.
     */
    private final void scrollList() {
        if (this.listTimer == 0) {
            int oldScroll = this.listScroll;
            if (this.keyUp) {
                if (this.listScroll > 0) {
                    --this.listScroll;
                }
            } else if (this.keyDown && this.listScroll < this.listItemCount - this.menuRows) {
                ++this.listScroll;
            }
            if (this.listScroll != oldScroll) {
                this.repaint();
                this.serviceRepaints();
            }
        }
        if (++this.listTimer >= 4) {
            this.listTimer = 0;
        }
    }

    /**
     * Top-ten list with 20 display rows for 10 entries; returnToMenu decides where back leads: the
     * main menu, or the title after a name entry.
     */
    private final void showHighScores(boolean returnToMenu) {
        this.returnToMenu = returnToMenu;
        this.loadHighScores();
        this.addCommand(this.backCommand);
        this.listScroll = 0;
        this.listItemCount = 20;
        this.listTimer = 0;
        this.gameState = 10;
        this.repaint();
        this.serviceRepaints();
    }

    private final void handleHighScores() {
        if (this.backPressed) {
            this.removeCommand(this.backCommand);
            this.backPressed = false;
            if (this.returnToMenu) {
                this.showMainMenu();
            } else {
                this.showTitle(true);
            }
        }
        this.scrollList();
    }

    /**
     * Appends a packTime value as mm:ss and, when includeCentiseconds is false, :cc as well;
     * 0x2052B gives 02:05:43. The calls in this class all pass false.
     */
    private final void appendTime(int packedTime, boolean includeCentiseconds) {
        int minutes = packedTime >> 16;
        if (minutes < 10) {
            this.textBuffer.append('0');
        }
        this.textBuffer.append(minutes);
        this.textBuffer.append(":");
        int seconds = (packedTime & 65535) >> 8;
        if (seconds < 10) {
            this.textBuffer.append('0');
        }
        this.textBuffer.append(seconds);
        if (!includeCentiseconds) {
            this.textBuffer.append(":");
            int centiseconds = packedTime & 255;
            if (centiseconds < 10) {
                this.textBuffer.append('0');
            }
            this.textBuffer.append(centiseconds);
        }
    }

    /**
     * Enters the title state with the menu command. With initPlayfield it loads the title image,
     * resets the camera, and sets the player to fade in at half the screen width rounded to even
     * (176 gives 88) near the bottom; title music starts unless it is already playing.
     */
    private final void showTitle(boolean initPlayfield) {
        this.addCommand(this.menuCommand);
        if (initPlayfield) {
            this.createTitleImage();
            this.cameraY = 0;
            this.cameraX = 0;
            this.walkTarget = this.bobbyX = this.screenWidth >> 2 << 1;
            this.bobbyY = this.screenHeight - 10;
            this.walkTimer = -1;
            this.bobbyDir = 6;
            this.animReverse = false;
            this.animFlag = false;
            this.animFrame = 9;
            this.moveSteps = 0;
            this.idleTimer = 0;
            if (this.soundOn && !this.musicPlaying) {
                this.playMidi("/title.mid", true);
                this.musicPlaying = true;
            }
        }
        this.gameState = 2;
    }

    /**
     * Opens help at page 0 (reached from the pause menu), counting the page's icons up to the
     * first -1.
     */
    private final void showHelp() {
        this.helpPage = 0;
        this.addCommand(this.backCommand);
        this.textBody = this.helpTexts[this.helpPage];
        this.wrapText();
        this.helpIconCount = 0;
        while (this.helpIconCount < 4 && this.helpTileIds[this.helpPage][this.helpIconCount] != -1) {
            ++this.helpIconCount;
        }
        this.gameState = 14;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Up and down scroll the page text, left and right change page within 0-9, back returns to the
     * pause menu. Only menuRows - 1 text rows are visible here because the icons take the top.
     */
    private final void handleHelp() {
        int oldPage = this.helpPage;
        int oldScroll = this.textScroll;
        if (this.keyDown) {
            this.keyDown = false;
            if (this.textScroll < this.textLineCount - (this.menuRows - 1)) {
                ++this.textScroll;
            }
        } else if (this.keyUp) {
            this.keyUp = false;
            if (this.textScroll > 0) {
                --this.textScroll;
            }
        } else if (this.keyRight) {
            this.keyRight = false;
            if (this.helpPage < 9) {
                ++this.helpPage;
            }
        } else if (this.keyLeft) {
            this.keyLeft = false;
            if (this.helpPage > 0) {
                --this.helpPage;
            }
        } else if (this.backPressed) {
            this.backPressed = false;
            this.addCommand(this.selectCommand);
            this.addCommand(this.backCommand);
            this.gameState = 6;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if (oldPage != this.helpPage) {
            this.textBody = this.helpTexts[this.helpPage];
            this.wrapText();
            this.helpIconCount = 0;
            while (this.helpIconCount < 4 && this.helpTileIds[this.helpPage][this.helpIconCount] != -1) {
                ++this.helpIconCount;
            }
            this.repaint();
            this.serviceRepaints();
        } else if (oldScroll != this.textScroll) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Draws the page's tile icons centred at y 7, 18 px apart, then the text from y 33 and the
     * scroll and page arrows; two icons take 36 px and start at (176 - 36) / 2 = 70.
     */
    private final void drawHelp(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
        int iconsWidth = (this.helpIconCount << 4) + (this.helpIconCount << 1);
        int xPos = this.screenWidth - iconsWidth >> 1;
        int iconY = 7;
        for (int i = 0; i < this.helpIconCount; ++i) {
            byte tile = this.helpTileIds[this.helpPage][i];
            graphics.setClip(xPos, iconY, 16, 16);
            graphics.drawImage(this.tilesetImage, xPos - (tile << 4), iconY, 20);
            xPos += 18;
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawText(graphics, 30 + 3, this.menuRows - 1);
        if (this.textScroll > 0) {
            graphics.drawImage(this.arrowUp, this.screenWidth >> 1, 24, 17);
        }
        if (this.textScroll < this.textLineCount - (this.menuRows - 1)) {
            graphics.drawImage(this.arrowDown, this.screenWidth >> 1, this.screenHeight - 7, 33);
        }
        if (this.helpPage > 0) {
            // Anchors 6 (VCENTER|LEFT) and 10 (VCENTER|RIGHT) put the page arrows against the left
            // and right edges.
            graphics.drawImage(this.arrowLeft, 6, 15, 6);
        }
        if (this.helpPage < 9) {
            graphics.drawImage(this.arrowRight, this.screenWidth - 7, 15, 10);
        }
    }

    /**
     * Runs when the fade-out ends: saves the next level as the resume point, or clears the save
     * after the mode's last level, then shows the level-end screen in its first state.
     */
    private final void finishLevel() {
        this.levelEndState = 0;
        int maxLevels = this.eggMode ? 20 : 30;
        if (this.currentLevel < maxLevels) {
            this.saveGame(1);
        } else {
            this.deleteSaveGame();
        }
        this.addCommand(this.nextCommand);
        this.gameState = 7;
    }

    /**
     * Finds where the current run ranks in the top ten and either starts name entry there or
     * returns to the title. A run is placed before the first entry it strictly beats: more levels,
     * the same levels in less time, or the same time in fewer steps, so ties go after existing
     * entries. Entry is offered only if levelJustCleared is set and the total time is non-zero.
     */
    private final void checkHighScore() {
        int i = 0;
        // Skip all entries that are at least as good as the current result
        while (i < 10) {
            // With levels [30, 12, 5, 0, ...] and a run of 12 levels faster than the second entry,
            // i stops at 1.
            if (this.currentLevel - 1 <= this.topLevels[i] && (this.currentLevel - 1 != this.topLevels[i] || this.totalTimePacked >= this.topTimes[i]) && (this.currentLevel - 1 != this.topLevels[i] || this.totalTimePacked != this.topTimes[i] || this.totalSteps >= this.topSteps[i])) {
                ++i;
                continue;
            }
            break;
        }
        if (this.levelJustCleared && this.totalTime != 0 && i < 10) {
            this.newScoreIndex = i;
            this.nameCursor = 0;
            this.blinkCounter = 0;
            this.addCommand(this.nextCommand);
            this.addCommand(this.deleteCommand);
            this.gameState = 9;
        } else {
            this.showTitle(true);
        }
    }

    /**
     * The frame is drawn after the list so it covers the list's edges.
     */
    private final void drawHighScores(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawScoreList(graphics, false);
        this.drawFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
    }

    /**
     * Draws the visible rows of a list with two rows per entry: even rows show level number, time
     * and name, odd rows the steps. When the full line is wider than the screen minus 12 px, the
     * name moves to the steps row. Used for both the top ten and the per-level bests.
     */
    private final void drawScoreList(Graphics g, boolean showBestTimes) {
        // Once an empty entry is met, all following rows are drawn as empty
        boolean unsetLabel = false;
        int narrowMode = 0;
        g.setFont(this.font);
        int height = this.font.getHeight();
        int lineWidth = this.font.stringWidth("88 88:88:88 XXXXXX");
        if (lineWidth > this.screenWidth - 12) {
            narrowMode = 1;
            lineWidth = this.font.stringWidth("88 88:88:88 XXX");
        }
        // Second rows are indented by the width of the level column so they line up under the
        // time.
        int timeWidth = this.font.stringWidth("88 ");
        int xPos = (this.screenWidth - lineWidth) / 2;
        if (xPos < 6) {
            xPos = 6;
        }
        // Lists shorter than the screen are centred vertically.
        int visibleItems = this.menuRows > this.listItemCount ? this.listItemCount : this.menuRows;
        int yPos = this.screenHeight - visibleItems * (height + 2) >> 1;
        g.setColor(0xFE8900);
        for (int i = 0; i < visibleItems; ++i) {
            // Each entry spans two rows, so display row r belongs to entry r / 2 and is its first
            // row when r is even.
            int dataIndex = this.listScroll + i >> 1;
            this.textBuffer.delete(0, this.textBuffer.length());
            if ((this.listScroll + i & 1) == 0) {
                if (showBestTimes) {
                    if (this.levelBestTimes[dataIndex] == 0) {
                        unsetLabel = true;
                    }
                    if (dataIndex + 1 < 10) {
                        this.textBuffer.append('0');
                    }
                    this.textBuffer.append(dataIndex + 1);
                } else if (this.topLevels[dataIndex] > 0) {
                    if (this.topLevels[dataIndex] < 10) {
                        this.textBuffer.append('0');
                    }
                    this.textBuffer.append(this.topLevels[dataIndex]);
                } else {
                    unsetLabel = true;
                    this.textBuffer.append("00");
                }
                this.textBuffer.append(" ");
                if (!unsetLabel) {
                    this.appendTime(showBestTimes ? this.levelBestTimes[dataIndex] : this.topTimes[dataIndex], false);
                } else {
                    this.textBuffer.append("00:00:00");
                }
                this.textBuffer.append(" ");
                if (!unsetLabel) {
                    if (narrowMode == 0) {
                        char[] sourceName = showBestTimes ? this.levelBestNames[dataIndex] : this.topNames[dataIndex];
                        this.textBuffer.append(sourceName);
                    }
                } else if (narrowMode == 0) {
                    this.textBuffer.append("XYZ   ");
                }
                g.drawString(this.textBuffer.toString(), xPos, yPos + 1, 20);
            } else {
                if (showBestTimes) {
                    if (this.levelBestTimes[dataIndex] == 0) {
                        unsetLabel = true;
                    }
                } else if (this.topLevels[dataIndex] == 0) {
                    unsetLabel = true;
                }
                if (!unsetLabel) {
                    if (narrowMode == 0) {
                        this.textBuffer.append("Schritte: ");
                        this.textBuffer.append(showBestTimes ? this.levelBestSteps[dataIndex] : this.topSteps[dataIndex]);
                    } else {
                        this.textBuffer.append("S:");
                        this.textBuffer.append(showBestTimes ? this.levelBestSteps[dataIndex] : this.topSteps[dataIndex]);
                        this.textBuffer.append(' ');
                        char[] sourceName = showBestTimes ? this.levelBestNames[dataIndex] : this.topNames[dataIndex];
                        this.textBuffer.append(sourceName);
                    }
                } else if (narrowMode == 0) {
                    this.textBuffer.append("Schritte: 0");
                } else {
                    this.textBuffer.append("S:0 XYZ   ");
                }
                g.drawString(this.textBuffer.toString(), xPos + timeWidth, yPos + 1, 20);
            }
            yPos += height + 2;
        }
        if (this.listScroll > 0) {
            g.drawImage(this.arrowUp, this.screenWidth >> 1, 6, 17);
        }
        if (this.listScroll + visibleItems < this.listItemCount) {
            g.drawImage(this.arrowDown, this.screenWidth >> 1, this.screenHeight - 7, 33);
        }
    }

    /**
     * Draws five nested 1-px rectangles shrinking inward, fading from the inner colour to the
     * outer one and back. With outer (255,128,0) and inner (64,32,0) the step is (95,48,0) and the
     * rings are (64,32,0), (159,80,0), (254,128,0), (159,80,0), (64,32,0).
     */
    private final void drawFrame(int left, int top, int right, int bottom, int outerR, int outerG, int outerB, int innerR, int innerG, int innerB, Graphics g) {
        int i;
        int r = innerR;
        int rStep = (outerR - innerR) / 2;
        int gr = innerG;
        int gStep = (outerG - innerG) / 2;
        int b = innerB;
        int bStep = (outerB - innerB) / 2;
        for (i = 0; i < 5; ++i) {
            g.setColor(r, gr, b);
            g.drawRect(left, top, right - left, bottom - top);
            if (i < 2) {
                r += rStep;
                gr += gStep;
                b += bStep;
            } else {
                r -= rStep;
                gr -= gStep;
                b -= bStep;
            }
            ++left;
            ++top;
            --right;
            --bottom;
        }
    }

    /**
     * As drawHighScores, but listing the per-level bests; the frame goes on last so it covers the
     * list's edges.
     */
    private final void drawLevelTimes(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawScoreList(graphics, true);
        this.drawFrame(0, 0, this.screenWidth - 1, this.screenHeight - 1, 255, 128, 0, 64, 32, 0, graphics);
    }

    /**
     * State 0 shows the frozen playfield with the cleared image, level time and steps, each line
     * with a 1-px black shadow; state 1 shows the name editor for a new level best.
     */
    private final void drawLevelEnd(Graphics graphics) {
        int height = this.font.getHeight();
        graphics.setFont(this.font);
        switch (this.levelEndState) {
            case 0: {
                this.drawPlayfieldAt(graphics, this.cameraX, this.cameraY);
                // Centres a block of four line heights plus padding; anchor 33 puts the cleared
                // image's bottom on top, and anchor 65 (BASELINE|HCENTER) centres the text lines.
                int top = this.screenHeight - (height + 4 << 2) >> 1;
                graphics.drawImage(this.clearedImage, this.screenWidth >> 1, top, 33);
                int timeY = top + (height + 4 << 1);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("Zeit: ");
                this.appendTime(this.lastLevelTime, false);
                graphics.setColor(0);
                graphics.drawString(this.textBuffer.toString(), (this.screenWidth >> 1) + 1, timeY + 1, 65);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(this.textBuffer.toString(), this.screenWidth >> 1, timeY, 65);
                int stepsY = timeY + (height + 4);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("Schritte: ");
                this.textBuffer.append(this.stepCount);
                graphics.setColor(0);
                graphics.drawString(this.textBuffer.toString(), (this.screenWidth >> 1) + 1, stepsY + 1, 65);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(this.textBuffer.toString(), this.screenWidth >> 1, stepsY, 65);
                break;
            }
            case 1: {
                int top = (this.screenHeight >> 1) - height - (height >> 1);
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(0xFE8900);
                graphics.drawString("Neue Best-Zeit!", this.screenWidth >> 1, top, 17);
                int nameY = (this.screenHeight >> 1) + height - (height >> 1);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("Name: ");
                this.textBuffer.append(this.nameChars);
                String nameText = this.textBuffer.toString();
                int nameX = this.screenWidth - this.font.stringWidth(nameText) >> 1;
                // The prefix Name: with its space is six characters, so the edited character is at
                // 6 + nameCursor: text before it is orange, the cursor character blinks between
                // white and dark with blinkCounter and is underlined, and the rest is orange.
                int cursorX = nameX + this.font.substringWidth(nameText, 0, 6 + this.nameCursor);
                graphics.drawSubstring(nameText, 0, 6 + this.nameCursor, nameX, nameY, 20);
                if (this.blinkCounter < 2) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xB76300);
                }
                graphics.drawSubstring(nameText, 6 + this.nameCursor, 1, cursorX, nameY, 20);
                graphics.drawLine(cursorX, nameY + height, cursorX + this.font.charWidth(this.nameChars[this.nameCursor]) - 1, nameY + height);
                if (this.nameCursor < 5) {
                    int nextX = cursorX + this.font.charWidth(this.nameChars[this.nameCursor]);
                    graphics.setColor(0xFE8900);
                    graphics.drawSubstring(nameText, 7 + this.nameCursor, 5 - this.nameCursor, nextX, nameY, 20);
                }
                break;
            }
        }
    }

    /**
     * Shadowed Pausiert label at the screen centre.
     */
    private final void drawPaused(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.drawString("Pausiert", (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) + 1, 65);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Pausiert", this.screenWidth >> 1, this.screenHeight >> 1, 65);
    }

    /**
     * Shadowed level number at the screen centre, shown for the first 2.5 s of a level.
     */
    private final void drawLevelTitle(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.drawString("Level " + this.currentLevel, (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) + 1, 65);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Level " + this.currentLevel, this.screenWidth >> 1, this.screenHeight >> 1, 65);
    }

    /**
     * clearScreen true blanks the screen first; false draws the menu over whatever backdrop was
     * painted.
     */
    private final void drawMenu(Graphics g, boolean clearScreen) {
        if (clearScreen) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        this.drawMenuItems(g, this.menuItems);
    }

    /**
     * Draws the visible slice of the menu from menuScroll, centred vertically; the selected row
     * gets an orange bar with light top and left edges and dark bottom and right edges, others get
     * a black shadow under white text. Arrows appear when items lie above or below.
     */
    private final void drawMenuItems(Graphics g, String[] menu) {
        int n;
        g.setFont(this.font);
        int h = this.font.getHeight();
        int visibleItems = this.menuRows > this.menuItemCount ? this.menuItemCount : this.menuRows;
        int yPos = this.screenHeight - visibleItems * (h + 2) >> 1;
        int index = this.menuScroll;
        for (n = 0; n < visibleItems; ++n) {
            if (this.menuCursor == index) {
                g.setColor(0xFE8900);
                g.fillRect(1, yPos - 1, this.screenWidth - 2, h + 2);
                g.setColor(0xFFB864);
                g.drawLine(1, yPos - 1, this.screenWidth - 2, yPos - 1);
                g.drawLine(1, yPos - 1, 1, yPos + h + 1);
                g.setColor(0xB76300);
                g.drawLine(2, yPos + h + 1, this.screenWidth - 2, yPos + h + 1);
                g.drawLine(this.screenWidth - 2, yPos, this.screenWidth - 2, yPos + h + 1);
                g.setColor(0);
            } else {
                g.setColor(0);
                g.drawString(menu[index], (this.screenWidth >> 1) + 1, yPos + 2, 17);
                g.setColor(0xFFFFFF);
            }
            g.drawString(menu[index], this.screenWidth >> 1, yPos + 1, 17);
            ++index;
            yPos += h + 2;
        }
        if (this.menuScroll > 0) {
            g.drawImage(this.arrowUp, this.screenWidth >> 1, 1, 17);
        }
        if (index < this.menuItemCount) {
            g.drawImage(this.arrowDown, this.screenWidth >> 1, this.screenHeight - 2, 33);
        }
    }

    /**
     * Centres the end image on black; draws nothing more if it failed to load.
     */
    private final void drawEndImage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.endImage != null) {
            graphics.drawImage(this.endImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
    }

    /**
     * fullDraw adds the wandering player; otherwise blendImage is tiled over the title as the menu
     * backdrop.
     */
    private final void drawTitle(Graphics graphics, boolean fullDraw) {
        if (this.titleImage != null) {
            graphics.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
        if (fullDraw) {
            this.drawBobby(graphics, this.cameraX, this.cameraY);
        } else {
            this.drawBackground(graphics);
        }
    }

    /**
     * Tiles blendImage every 32 pixels across the whole screen.
     */
    private final void drawBackground(Graphics g) {
        for (int y = 0; y < this.screenHeight; y += 32) {
            for (int x = 0; x < this.screenWidth; x += 32) {
                g.drawImage(this.blendImage, x, y, 20);
            }
        }
    }

    /**
     * Loading bar of width (screenWidth - 18) × loadProgress / 100, e.g. 79 px at 50 % on a
     * 176-pixel screen, with highlight and shadow lines, and the running sprite drawn just past
     * its end once that image has loaded.
     */
    private final void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int barWidth = (this.screenWidth - 18) * this.loadProgress / 100;
        int top = this.screenHeight - 25 >> 1;
        graphics.setColor(0xFFB864);
        graphics.drawLine(0, top + 17, barWidth - 1, top + 17);
        graphics.setColor(0xFE8900);
        graphics.fillRect(0, top + 18, barWidth, 6);
        if (this.font != null) {
            graphics.setFont(this.font);
            graphics.drawString("Lade Spiel...", this.screenWidth >> 1, top - 5, 65);
        }
        graphics.setColor(0xB76300);
        graphics.drawLine(0, top + 24, barWidth - 1, top + 24);
        if (this.bobbyFrames != null && this.bobbyFrames[1] != null) {
            graphics.setClip(barWidth, top, 18, 25);
            graphics.drawImage(this.bobbyFrames[1], barWidth - ((this.loadFrame << 4) + (this.loadFrame << 1)), top, 20);
        }
    }

    /**
     * Top-ten entry screen: headline, total time and steps, then the name editor laid out as in
     * drawLevelEnd's second state.
     */
    private final void drawNewHighScore(Graphics graphics) {
        int height = this.font.getHeight();
        graphics.setFont(this.font);
        int top = this.screenHeight - (height + 4) * 5 >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0xFE8900);
        graphics.drawString("Neuer Highscore!", this.screenWidth >> 1, top, 17);
        int timeY = top + (height + 4);
        this.textBuffer.delete(0, this.textBuffer.length());
        this.textBuffer.append("Zeit: ");
        this.appendTime(this.totalTimePacked, false);
        graphics.drawString(this.textBuffer.toString(), this.screenWidth >> 1, timeY, 17);
        int stepsY = timeY + (height + 4);
        this.textBuffer.delete(0, this.textBuffer.length());
        this.textBuffer.append("Schritte: ");
        this.textBuffer.append(this.totalSteps);
        graphics.drawString(this.textBuffer.toString(), this.screenWidth >> 1, stepsY, 17);
        int nameY = stepsY + (height + 4 << 1);
        this.textBuffer.delete(0, this.textBuffer.length());
        this.textBuffer.append("Name: ");
        this.textBuffer.append(this.nameChars);
        String nameText = this.textBuffer.toString();
        int nameX = this.screenWidth - this.font.stringWidth(nameText) >> 1;
        int cursorX = nameX + this.font.substringWidth(nameText, 0, 6 + this.nameCursor);
        graphics.drawSubstring(nameText, 0, 6 + this.nameCursor, nameX, nameY, 20);
        if (this.blinkCounter < 2) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0xB76300);
        }
        graphics.drawSubstring(nameText, 6 + this.nameCursor, 1, cursorX, nameY, 20);
        graphics.drawLine(cursorX, nameY + height, cursorX + this.font.charWidth(this.nameChars[this.nameCursor]) - 1, nameY + height);
        if (this.nameCursor < 5) {
            int nextX = cursorX + this.font.charWidth(this.nameChars[this.nameCursor]);
            graphics.setColor(0xFE8900);
            graphics.drawSubstring(nameText, 7 + this.nameCursor, 5 - this.nameCursor, nextX, nameY, 20);
        }
    }

    /**
     * Replaces any current music with the given MIDI resource: realize, set the loop count (-1
     * repeats indefinitely, 1 plays once), prefetch, start.
     */
    private final void playMidi(String resource, boolean loop) {
        this.stopMidi();
        try {
            this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
            this.midiPlayer.realize();
            this.midiPlayer.setLoopCount(loop ? -1 : 1);
            this.midiPlayer.prefetch();
            this.midiPlayer.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("playMidi(): " + e);
        }
    }

    /**
     * Stops, deallocates and closes the music player, then drops the reference so playMidi builds
     * a fresh one.
     */
    private final void stopMidi() {
        // MicroEmulator closes a player that has played to its end; stopping it then would throw.
        if (this.midiPlayer != null && this.midiPlayer.getState() != Player.CLOSED) {
            try {
                this.midiPlayer.stop();
                this.midiPlayer.deallocate();
                this.midiPlayer.close();
            }
            catch (Exception e) {
                this.showError("stopMidi(): " + e);
            }
            this.midiPlayer = null;
        }
    }

    /**
     * Creates a WAV player once, realized and set to play once per start; returns null if any step
     * fails.
     */
    private final Player createSfxPlayer(String resource) {
        Player p = null;
        try {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/x-wav");
            p.realize();
            p.setLoopCount(1);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("createSfxPlayer(): " + e);
            p = null;
        }
        return p;
    }

    /**
     * Stops the player and deallocates it before it is started again.
     */
    private final void stopSfx(Player player) {
        try {
            player.stop();
            player.deallocate();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("stopSfx(): " + e);
        }
    }

    /**
     * Restarts an effect by stopping it and starting it again; null players are ignored.
     */
    private final void playSfx(Player player) {
        if (player == null) {
            return;
        }
        try {
            this.stopSfx(player);
            player.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showError("playSfx(): " + e);
        }
    }
}
