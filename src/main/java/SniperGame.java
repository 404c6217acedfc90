/*
 * Runs a whole J2ME sniper game from one Canvas: the screen-state machine, the frame loop, input,
 * drawing of every screen, level layouts, saved high scores and music. The constructor starts a
 * thread whose run method loads splash art, records and sound data. It then repeats handleInput
 * and updateState (both skipped while paused), a repaint, and a sleep that pads each frame to 50
 * ms while charging mission time. keyPressed, on the event thread, acts on menu screens itself and
 * leaves play keys in lastKeyCode for handleInput to consume. Within this class only setState
 * writes GameState.screen, loading or dropping images per screen, and loadLevel rebuilds the grid,
 * towers and walkers that the map and aiming views read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas and game loop in one class. GameState.screen holds the current screen as a single
 * bit: 2 map view, 4 aiming view, 8 message box, 16 mission text, 32 title menu, 64 splash, 128
 * loading, 256 help, 512 scores, 1024 credits, 2048 pause menu, 4096 sound menu. keyPressed runs
 * on the event thread; handleInput and updateState run on the loop thread.
 */
public class SniperGame extends Canvas implements Runnable {
    /**
     * When true, shots do not use up bulletCount.
     */
    static boolean unlimitedAmmo = false;
    static boolean scoped = false;
    public static final int PAD = 15;
    public static final int DEFAULT_SHOTS = 5;
    /**
     * Occupancy grid shared with Cell through Cell.setGrid. The constructor makes it 32×32, and
     * loadLevel nulls every slot before a new layout is built.
     */
    private Cell[][] grid;
    private int gridWidth;
    private int gridHeight;
    /**
     * Cell size handed to Cell together with the grid; the constructor passes 15 and 5.
     */
    private int cellW;
    private int cellH;
    /**
     * Map camera in isometric pixels. centerOnSprite sets it directly. The scroll keys move it 20
     * px at a time, and only while viewX is inside ±450 and viewY is above -120 or below 220, so a
     * value set by centerOnSprite can sit outside those limits.
     */
    private int viewX = 0;
    private int viewY = 0;
    /**
     * Toggled by key 49. When true, paintSprites draws each live enemy's grid view over the holes
     * and under the buildings; loadLevel turns it off.
     */
    private boolean showEnemyView = false;
    /**
     * One-shot animation started by startAnimation. Null means none is playing, and paintAnimation
     * sets it back to null after the last frame.
     */
    private Image[] animFrames;
    private int animX;
    private int animY;
    private int animIndex;
    private int animCount;
    private int animPeriod;
    private int animAnchor;
    /**
     * Half of 176×208.
     */
    private int screenCenterX = 88;
    private int screenCenterY = 104;
    /**
     * Buildings followed by enemies[1..], re-sorted back to front on every map-state update so
     * that overlapping sprites paint in the right order.
     */
    private Cell[] allSprites = null;
    private Tower[] buildings = null;
    /**
     * Flat ground sprites painted before everything else; the loaders for levels 7 to 9 set this
     * to null.
     */
    private Tower[] holes = null;
    /**
     * Tower the player stands in. The map draws the player marker above it, the objectives compare
     * it with buildings[goalIndex], and map modes 2 and 3 step from it.
     */
    private Tower player = null;
    /**
     * Tower highlighted in map mode 2; selectPending moves the player into it. It is cleared,
     * together with its highlight, when the map mode changes.
     */
    private Tower pendingTarget = null;
    /**
     * Slot 0 is never filled by the level loaders, so every loop over enemies starts at index 1
     * and allSprites copies from index 1.
     */
    private Walker[] enemies = null;
    /**
     * Enemy chosen in map mode 3. The aiming view reads and changes its sniper fields, health and
     * alive flag, so it must be non-null while the screen is 4.
     */
    private Walker selectedEnemy = null;
    /**
     * Title art, loaded by setState(32) and set to null by setState(16) to free memory before the
     * game images load.
     */
    static Image[] titleImages, titleSelImages, boxImages;
    static Image titleFirstImage;
    static Image goalImage = null;
    static Image altImage = null;
    static Image fenceImage = null;
    static Image smokeImage = null;
    static Image titleImage = null;
    static Image tileLight = null;
    static Image tileDark = null;
    static Image treeImage = null;
    static Image carImage = null;
    static Image hole1Image = null;
    static Image hole2Image = null;
    static Image wallImage = null;
    static Image sideImage = null;
    static Image cornerImage = null;
    static Image pillarImage = null;
    static Image doorImage = null;
    static Image windowImage = null;
    static Image ditchImage = null;
    static Image flagImage = null;
    static Image enemySheetA = null;
    static Image enemySheetB = null;
    static Image bulletTripleImage = null;
    static Image ataracticIcon = null;
    static Image firstAidIcon = null;
    static Image bulletImage = null;
    static Image ataracticImage = null;
    static Image spareImageA = null;
    static Image spareImageB = null;
    static Image playerMarker = null;
    static Image spareImageC = null;
    static Image modeFreeImage = null;
    static Image modeBuildingImage = null;
    static Image modeEnemyImage = null;
    static Image[] hitEffectFrames = null;
    static Image spareImageD = null;
    static Image cargoImage = null;
    static Image smallBuilding = null;
    static Image crateImage = null;
    static Image barrelImage = null;
    static Image mediumBuilding = null;
    static Image bigTower = null;
    static Image largeBuilding = null;
    static Image hugeBuilding = null;
    static Image enemyTexture = null;
    static Image shooterTexture = null;
    static Image shieldImage = null;
    static Image spareImageE = null;
    static Image meshImage, gridImage, cursor0Image, cursor1Image, alertImage, disableImage, bgBoxImage, firstAidKitImage;

    /**
     * Side view of the selected enemy, rebuilt by setupTargetSprite on each entry into the aiming
     * view from a sheet of 36×80 frames.
     */
    Sprite targetSprite = null;
    /**
     * When true, paint first resets the clip to the whole 176×208 screen.
     */
    boolean clipEnabled = true;
    boolean frozen = false;
    /**
     * Scratch list used to build ring arrays. addPending does not check bounds, so at most 50
     * towers may be added between clearPending calls.
     */
    private Tower[] pendingList = new Tower[50];
    private int pendingCount = 0;
    /**
     * 50 ms per frame, about 20 frames a second; the shield timer also counts down in these steps.
     */
    private int targetFrameMillis = 50;
    private static Runtime runtime = Runtime.getRuntime();
    long frameStartTime;
    long frameEndTime;
    long frameDuration;
    long sleepTime;
    /**
     * Stops handleInput, updateState and the mission clock in run. The pause menu, the mission
     * screen and loadLevel set it; setState clears it on entering a play state (2 or 4).
     */
    public boolean paused = false;
    /**
     * Set while the canvas is hidden, so setState(32) then skips starting the title music.
     */
    private boolean isHidden = false;
    /**
     * Set by hideNotify so that the next message paint blacks out the whole screen once before
     * drawing its box.
     */
    private boolean clearMessageBg = false;
    /**
     * Current level, 1 to 9. After a win on level 9 it becomes 10, which loadLevel treats as the
     * end of the game.
     */
    private int levelNumber = 1;
    /**
     * Map sub-mode: 1 free scrolling, 2 choosing a building to move to, 3 choosing an enemy. Key
     * 22 cycles 1, 2, 3, 1, and loadLevel resets it to 1.
     */
    private int mapMode = 1;
    /**
     * Last key code from keyPressed, 0 when none. Each direction arrives as a small code or a
     * digit: 1/50 up, 2/52 left, 5/54 right, 6/56 down. Codes 20/53 confirm, and 21 and 22 are the
     * soft keys.
     */
    private int lastKeyCode = 0;
    private long lastKeyTime = 0L;
    /**
     * For this long after a press, a key already used once is not acted on again, except aiming
     * moves. After that, a held key repeats every frame.
     */
    private long keyRepeatDelay = 500L;
    /**
     * Handshake with handleInput. keyDown marks a press not yet used and keyUp a release seen
     * since the press, so a quick tap released before the loop reads it still acts once.
     */
    private boolean keyDown = false;
    private boolean keyUp = false;
    /**
     * Screen the message box's confirm leads to: 32 (title) after a failure or at the end of the
     * game, 16 (mission text) after a level win.
     */
    private int messageReturnState = 1;
    /**
     * Screen to go back to from help; setState(256) records the screen that help was opened from.
     */
    private int helpReturnState = 32;
    /**
     * Aim point as an offset from the screen centre, in the target sprite's coordinates. Painting
     * shifts the world by minus this value, so the target moves while the cross lines stay still.
     */
    private int crosshairX = 0;
    private int crosshairY = 0;
    static Image groundTileA;
    static Image groundTileB;
    static Image spareTile;
    /**
     * Size of groundTileA and groundTileB; paintTiles lays 11 by 26 of them.
     */
    private int groundTileW = 16;
    private int groundTileH = 16;
    /**
     * Horizontal phase of the scrolling ground, 0 to 175, written by paintBackground.
     */
    private int bgOffset = 0;
    /**
     * Muzzle flash frames drawn while the aimed enemy is firing, indexed by its fireTimer.
     */
    static Image[] sparkImages;
    /**
     * Offset at which Walker.shadowImage is drawn from an alerted target's position.
     */
    private int shadowOffsetX = 10;
    private int shadowOffsetY = 3;
    /**
     * Hit-test buffer the size of one target frame; tryShot redraws the target into it for each
     * shot.
     */
    private Image offscreenImage = Image.createImage(36, 80);
    /**
     * Time in ms at which the sedative effect ends; 0 means none has been used yet.
     */
    private long sedativeUntil = 0L;
    /**
     * Result of updateHitZone: 1 head, 2 body, 4 legs, 8 outside all three boxes.
     */
    private int hitZone = 0;
    /**
     * Length of one sway window in ms, counted from each placeCrosshair call.
     */
    private long swayTimeout = 10000L;
    /**
     * Used in swayCrosshair as the step period swayRange - i + 2.
     */
    private int swayRange = 5;
    /**
     * End of the current sway window; swayCrosshair derives the sway amplitude from the time left
     * until it.
     */
    private long swayEndTime = 0L;
    /**
     * Centre of the sway, set to the crosshair position by placeCrosshair.
     */
    private int swayBaseX = 0;
    private int swayBaseY = 0;
    /**
     * Next position the crosshair jumps to; swayCrosshair moves the crosshair here and then picks
     * the following one.
     */
    private int swayTargetX = 0;
    private int swayTargetY = 0;
    /**
     * Ticks between sway steps, recomputed from the amplitude on each call.
     */
    private int swayPeriod = 0;
    /**
     * 40 marks of 2 px each fill the 80 px health bar exactly.
     */
    public static final int HIT_MARK_COUNT = 40;
    /**
     * Per-frame flags shown as white slices of the health bar. updateState clears them before
     * anything else runs, so a mark set during an update shows only in that frame's paint.
     */
    public static boolean[] hitMarks = new boolean[HIT_MARK_COUNT];
    /**
     * Player health, set to 100 by resetHealth. A failure is declared once it is 0 or less, and
     * paintHealth clamps a negative value to 0.
     */
    public static int playerHealth = 0;
    public static boolean shieldActive = false;
    /**
     * Remaining shield time in ms. It is counted down by 50 on each play-state update, whatever
     * the real frame time.
     */
    private int shieldTimeLeft = 0;
    /**
     * Item counters shown in the HUD; each level loader sets them and collectItem adds to them.
     */
    private int bulletCount = 0;
    private int sedativeCount = 0;
    private int firstAidCount = 0;
    /**
     * Text for the message box. splitText cuts it at backticks and keeps only the parts that end
     * with one, so each line must end with a backtick.
     */
    private String messageText = null;
    /**
     * Bonus per whole second of mission time left when a level is won.
     */
    private int scorePerSecond = 100;
    /**
     * Score for the whole run, not one level. It grows with each win's time bonus and is written
     * to the high scores on a failure or at the end of the game, then reset.
     */
    private int levelScore = 0;
    /**
     * Counted enemies not yet killed. tryShot lowers it once per kill, and the objectives for
     * levels 1–4 and 6–8 wait for 0.
     */
    private int enemiesLeft = 0;
    /**
     * Index into buildings of the tower the player must reach on levels 1–4, 7 and 8.
     */
    private int goalIndex = 0;
    /**
     * Enemy whose death wins level 9.
     */
    private int targetEnemyIndex = 0;
    private int targetEnemyA = 0;
    private int targetEnemyB = 0;
    /**
     * Fixed 176×208 layout; all drawing uses these fields instead of getWidth and getHeight.
     */
    private int screenWidth = 176;
    private int screenHeight = 208;
    private Image monternetImage = null;
    private Image sloganImage = null;
    private Image backgroundImage = null;
    private Image raymobileImage = null;
    /**
     * Splash frames shown so far. The splash ends once it passes splashTickMax, after 21 updates,
     * and the pair also sets how much of the slogan is revealed.
     */
    private int splashTick = 0;
    private int splashTickMax = 20;
    /**
     * Loads and unloads the game images and reports progress for the loading bar.
     */
    private ImageLoader loader = null;
    /**
     * Number of pause-menu items, used to wrap menuIndex.
     */
    private int menuSize = 5;
    private int menuIndex = 0;
    /**
     * Play state (2 or 4) that was showing when the pause menu or hideNotify took over; resume
     * returns to it.
     */
    private int pausedState = 1;
    private int helpPageIndex = 0;
    private int helpPageCount = 0;
    /**
     * Ten best scores in descending order, mirrored in records 1 to 10 of the record store.
     */
    private int[] highScores = new int[10];
    /**
     * Four-byte buffer for one score record. It is still all zeros when openRecords seeds a new
     * store, so the seeded scores read back as 0.
     */
    private byte[] recordBuffer = new byte[4];
    /**
     * True until the first key on the title screen, which only dismisses the intro picture.
     */
    boolean titleFirstShown = true;
    private int titleTick = 0;
    private int titleOffset = 60;
    private int titleSelection = 0;
    /**
     * Six title entries, in order: start, sound, scores, help, credits, exit.
     */
    private int titleMenuSize = 6;
    boolean spareFlag = true;
    int unusedTimer = 200;
    /**
     * Mission text split into 8-character lines by setMissionText and drawn by paintMission.
     */
    private String[] missionLines = null;
    /**
     * Screen the mission text returns to. It is set to 2 when a level starts or is won, and to the
     * current play state when key 57 opens the text.
     */
    private int returnState = 0;
    /**
     * Cleared by exitGame to end the loop in run.
     */
    private boolean running = true;
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font savedFont = smallFont;
    /**
     * Height of the soft-key bar that paintSoftKeys draws at the bottom.
     */
    private int softKeyBarHeight = 25;
    /**
     * Help text in paragraphs. buildHelpPages cuts each one into lines of helpCharsPerLine
     * characters, so a paragraph always starts on a new line.
     */
    private String[] helpTexts = {
        "1键－显示敌人视野",
        "5键－确认键、开火",
        "右软键－用于模式切换，游戏共有3种模式，地图观察模式、房屋选择模式、攻击敌人模式",
        "0键－在攻击敌人模式中按该键打开瞄准镜，关闭瞄准镜需要再按一次该键",
        "2键－在对应模式中的上方向键",
        "8键－在对应模式中的下方向键",
        "4键－在对应模式中的左方向键",
        "6键－在对应模式中的右方向键",
        "9键－察看任务提示",
        "7键－用于躲避敌人的攻击",
        "*键－使用镇静剂减轻瞄准镜的晃动",
        "#键－使用急救包补血",
        " ",
        "在游戏中，白色小人代表玩家，敌人拥有自己的视野范围，在敌人的判断范围内攻击会引起敌人的警觉，进入警戒状态的敌人会攻击玩家。在房屋选择模式中，只有消灭建筑物前的敌人才能进入对应的建筑物。移动至建筑物，攻击敌人，观察地图分别需要切换到相应的模式，玩家只能移动至一定距离内的建筑物，攻击一定范围内的敌人。进入攻击模式中，只有击中敌人头部才能一枪致命。别的部位需要攻击两枪或者更多。游戏中，狙击敌人时瞄准镜会产生晃动，玩家可以通过使用镇静剂来达到稳定瞄准镜的效果。",
        "敌人攻击玩家时，“攻击进度条”会显示敌人开火的时机，当“攻击进度”达到进度条末尾时，玩家就会被敌人击中。",
        "当玩家顺利过关时，任务时间每剩余1秒给予玩家100分的奖励。"
    };
    /**
     * Holds display lines. A page is helpLinesPerPage consecutive entries, and the array is built
     * on first use.
     */
    private String[] helpPages = null;
    private int helpCharsPerLine = 10;
    private int helpLinesPerPage = 7;
    /**
     * Length prefix of one entry in snd.dat.
     */
    private byte[] lengthBuffer = new byte[4];
    /**
     * Nine MIDI entries read from snd.dat in file order. setMusic picks one by index: 3 for a
     * shot, 7 for the title.
     */
    private ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[9];
    private int musicIndex = -1;
    private int lastMusicIndex = -1;
    private boolean musicLoop = false;
    private Player musicPlayer = null;
    private boolean soundOn = true;
    /**
     * Full-screen red flash over the next paints, ended by paint as flashFrames counts down.
     */
    static boolean flashRed = false;
    static byte flashFrames = 5;
    /**
     * Lowest playerHealth seen by updateMinHealth, starting from 100.
     */
    private int minHealth = 100;

    /**
     * Must run before Cell.setGrid, which receives the new array and sizes.
     */
    private void setupGrid(int gridWidth, int gridHeight, int cellW, int cellH) {
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        grid = new Cell[gridWidth][gridHeight];
        this.cellW = cellW;
        this.cellH = cellH;
    }

    // Draw order of two isometric sprites: overlapping columns compare rows, otherwise columns.
    private int compareSpritePosition(Cell first, Cell second) {
        int col = first.col;
        int col2 = second.col;
        int row = first.row;
        int row2 = second.row;
        int spanX = first.spanX;
        int spanX2 = second.spanX;
        int spanY = first.spanY;
        int spanY2 = second.spanY;
        int result;
        // Columns overlap when either sprite's column falls inside the other's span, taken as the
        // spanX columns ending at its col. Example: col 10 with spanX 3 covers 8–10, so a second
        // sprite at col 9 overlaps and the two are ordered by row.
        if (col - spanX < col2 && col2 <= col || col2 - spanX2 < col && col <= col2) {
            result = row - row2;
        }
        else if (row - spanY < row2 && row2 <= row || row2 - spanY2 < row && row <= row2) {
            result = col - col2;
        }
        else {
            result = col - col2;
        }
        return result;
    }

    /**
     * Bubble sort, ascending by compareSpritePosition, so sprites further back come first and are
     * painted under later ones. It runs on every map-state update and is O(n²) on up to 56
     * sprites, on level 6.
     */
    private void sortSprites(Cell[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            for (int j = 1; j < sprites.length - i; j++) {
                Cell left = sprites[j - 1];
                Cell right = sprites[j];
                if (compareSpritePosition(left, right) > 0) {
                    sprites[j] = left;
                    sprites[j - 1] = right;
                }
            }
        }
    }

    /**
     * holes are painted first, under everything else; they are null on levels 7–9. The sprite
     * array must already be sorted back to front.
     */
    private void paintSprites(Graphics graphics, Cell[] sprites) {
        if (holes != null) {
            for (int i = 0; i < holes.length; i++) {
                holes[i].paint(graphics);
            }
        }
        // Drawn before the sorted sprites, so buildings cover the view cells.
        if (showEnemyView) {
            paintEnemies(graphics, enemies);
        }
        // Array order is paint order.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].paint(graphics);
        }
    }

    /**
     * Index 0 of the enemy array is empty, and dead enemies show no view.
     */
    private void paintEnemies(Graphics graphics, Walker[] walkers) {
        for (int i = 1; i < walkers.length; i++) {
            if (walkers[i].alive) {
                walkers[i].paintGrid(graphics);
            }
        }
    }

    /**
     * Both arrays must be loaded. updateState calls this only in play states, after loadLevel has
     * filled them.
     */
    private void updateAllSprites() {
        for (int i = 1; i < enemies.length; i++) {
            enemies[i].update();
        }
        for (int i = 0; i < buildings.length; i++) {
            buildings[i].update();
        }
    }

    /**
     * Moves the origin so that map point (x, y) lands at the horizontal centre of the screen, on
     * its top edge. translateFromView undoes this using viewX and viewY, so it must be called with
     * those two fields and the view must not change in between.
     */
    private void translateToView(Graphics graphics, int x, int y) {
        graphics.translate(-x + screenCenterX, -y);
    }

    private void translateFromView(Graphics graphics) {
        graphics.translate(viewX - screenCenterX, viewY);
    }

    private void centerOnSprite(Cell target) {
        if (target != null) {
            System.out.println(new StringBuffer().append("u.x = ").append(target.col).toString());
            System.out.println(new StringBuffer().append("u.y = ").append(target.row).toString());
            // Uses the sprite's far corner cell: a tower at col 11, row 6 with spans 4 and 2 is
            // centred on cell (14, 7).
            int x = target.col + target.spanX - 1;
            int y = target.row + target.spanY - 1;
            int screenX = Cell.isoX(x, y);
            int screenY = Cell.isoY(x, y);
            System.out.println(new StringBuffer().append("x = ").append(x).toString());
            System.out.println(new StringBuffer().append("y = ").append(y).toString());
            System.out.println(new StringBuffer().append("ax = ").append(screenX).toString());
            System.out.println(new StringBuffer().append("ay = ").append(screenY).toString());
            viewX = screenX;
            // Puts the target 156 px (104 × 3 / 2) below the top of the view, in the lower part of
            // the 208 px screen and horizontally centred. A null target leaves the view as it is.
            viewY = screenY - screenCenterY * 3 / 2;
        }
    }

    /**
     * period is the number of ticks between frames; a period of 1 steps on every tick.
     */
    private void startAnimation(Image[] frames, int x, int y, int period, int anchor) {
        animFrames = frames;
        animX = x;
        animY = y;
        animPeriod = period;
        animAnchor = anchor;
        animIndex = 0;
        animCount = animFrames.length;
    }

    private void paintAnimation(Graphics graphics) {
        // Same shift as the target paints, so an effect started at the crosshair position is drawn
        // at the screen centre.
        graphics.translate(-crosshairX + screenCenterX, -crosshairY + screenCenterY);
        // Draws only on ticks that are multiples of animPeriod, so with a longer period the frames
        // appear on some paints and not others. The call after the last frame clears the
        // animation.
        if (animFrames != null && GameState.tick % animPeriod == 0) {
            if (animIndex < animCount) {
                graphics.drawImage(animFrames[animIndex], animX, animY, animAnchor);
                animIndex++;
            }
            else {
                animFrames = null;
            }
        }
        graphics.translate(crosshairX - screenCenterX, crosshairY - screenCenterY);
    }

    /**
     * Full-screen mode is set and the grid handed to Cell before the loop thread starts, so run
     * begins with both in place.
     */
    public SniperGame() {
        setFullScreenMode(true);
        setupGrid(32, 32, 15, 5);
        Cell.setGrid(grid, gridWidth, gridHeight, cellW, cellH);
        new Thread(this).start();
    }

    /**
     * Returns an image three times as wide, with the source repeated left to right. A 16 px image
     * gives 48 px.
     */
    static Image tripleImage(Image image) {
        int count = 3;
        int width = image.getWidth();
        Image result = Image.createImage(width * count, image.getHeight());
        Graphics graphics = result.getGraphics();
        for (int i = 0; i < count; i++) {
            graphics.drawImage(image, i * width, 0, Graphics.TOP | Graphics.LEFT);
        }
        return result;
    }

    /**
     * Starts a new ring list; old references stay in pendingList but are ignored.
     */
    private void clearPending() {
        pendingCount = 0;
    }

    private void addPending(Tower tower) {
        pendingList[pendingCount] = tower;
        pendingCount++;
    }

    /**
     * Copies the current list, so later clearPending and addPending calls cannot change the array
     * given to setRing.
     */
    private Tower[] takePending() {
        Tower[] result = new Tower[pendingCount];
        System.arraycopy(pendingList, 0, result, 0, pendingCount);
        return result;
    }
    /**
     * Draws only the current screen. The pause menu draws the paused play view first with its box
     * on top, and the red flash goes over whatever was drawn.
     */
    protected void paint(Graphics graphics) {
        if (clipEnabled) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        switch (GameState.screen) {
        case 2:
            paintMap(graphics);
            break;
        case 4:
            paintSniperView(graphics);
            break;
        case 8:
            paintMessage(graphics);
            break;
        case 16:
            paintMission(graphics);
            break;
        case 32:
            paintTitle(graphics);
            break;
        case 64:
            paintSplash(graphics);
            break;
        case 128:
            paintLoading(graphics);
            break;
        case 256:
            paintHelp(graphics);
            break;
        case 512:
            paintScores(graphics);
            break;
        case 1024:
            paintCredits(graphics);
            break;
        case 2048:
            if (pausedState == 2) {
                paintMap(graphics);
            }
            else if (pausedState == 4) {
                paintSniperView(graphics);
            }
            paintPauseMenu(graphics);
            break;
        case 4096:
            paintSoundMenu(graphics);
            break;
        }
        // Starting from flashFrames 5, the red fill covers four paints (5 to 4, 3, 2, 1) before
        // flashRed is cleared at 1.
        if (flashRed) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            flashFrames--;
            if (flashFrames < 2) {
                flashRed = false;
            }
            graphics.setColor(0);
        }
    }

    /**
     * Back to front: ground, target, black bars and cross lines, hit effect, then the HUD.
     */
    private void paintSniperView(Graphics graphics) {
        paintBackground(graphics);
        paintTarget(graphics);
        paintCrosshair(graphics);
        paintAnimation(graphics);
        paintHud(graphics);
    }

    /**
     * Fills the background, then draws tiles, holes, sprites and the player marker in map
     * coordinates before returning to screen coordinates for the HUD.
     */
    private void paintMap(Graphics graphics) {
        graphics.setColor(6381921);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        translateToView(graphics, viewX, viewY);
        paintTileGrid(graphics);
        paintSprites(graphics, allSprites);
        // The marker stands centred on the top of the player's building image.
        graphics.drawImage(playerMarker, player.screenX + player.image.getWidth() / 2, player.screenY - player.image.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        translateFromView(graphics);
        paintHud(graphics);
    }

    /**
     * Lays large ground tiles in a diamond, 8 by 8 (32 cells in steps of 4). Within a column each
     * tile sits 60 px left of and 20 px below the last, and column k starts at (60k, 20k). Levels
     * 3 and 4 use the dark tile.
     */
    private void paintTileGrid(Graphics graphics) {
        int x = 0;
        int y = 0;
        int stepX = 60;
        int stepY = 20;
        int offsetX = 58;
        int colStep = 4;
        int rowStep = 4;
        for (int col = 0; col < gridWidth; col += colStep) {
            for (int row = 0; row < gridHeight; row += rowStep) {
                if (levelNumber != 3 && levelNumber != 4) {
                    graphics.drawImage(tileLight, x - offsetX, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(tileDark, x - offsetX, y, Graphics.TOP | Graphics.LEFT);
                }
                x -= stepX;
                y += stepY;
            }
            // After the first column this gives (60, 20), the start of the second column.
            x = stepX * (col + colStep) / colStep;
            y = stepY * (col + colStep) / colStep;
        }
    }

    /**
     * Bytes of heap in use, from the Runtime totals.
     */
    public static long usedMemory() {
        return runtime.totalMemory() - runtime.freeMemory();
    }
    /**
     * Loop thread: loads splash art, records and sounds, then runs until exitGame clears running.
     * GameState.tick advances every frame even while paused, so tick-timed drawing keeps moving.
     */
    public void run() {
        loader = new ImageLoader();
        try {
            monternetImage = Image.createImage("/monternet.png");
            sloganImage = Image.createImage("/slogan.png");
            backgroundImage = Image.createImage("/bbox.png");
            raymobileImage = Image.createImage("/raymobile.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // openRecords must come first, because it creates the score and sound records that
        // loadScores and loadSound then read by id.
        openRecords();
        loadScores();
        loadSound();
        loadSounds();
        setState(64);
        while (running) {
            try {
                frameStartTime = System.currentTimeMillis();
                GameState.tick++;
                if (!paused) {
                    handleInput();
                }
                if (!paused) {
                    updateState();
                }
                repaint();
                serviceRepaints();
                // Collects garbage every frame; the time this takes counts toward frameDuration
                // and so against the mission clock.
                System.gc();
                frameEndTime = System.currentTimeMillis();
                frameDuration = frameEndTime - frameStartTime;
                sleepTime = targetFrameMillis - frameDuration;
                if (!paused) {
                    // GameState.timeLeft is the remaining mission time in ms. It loses the work
                    // time here and the sleep time below, so each unpaused frame costs max(50,
                    // actual frame time). A 20 ms frame sleeps 30 ms and still removes 50; a 70 ms
                    // frame removes 70 and does not sleep.
                    GameState.timeLeft -= frameDuration;
                }
                // Sleeps only when the frame finished early; a slow frame starts the next one at
                // once.
                if (sleepTime > 0L) {
                    if (!paused) {
                        GameState.timeLeft -= sleepTime;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(new StringBuffer().append("frame: ").append(GameState.tick).toString());
            }
        }
    }

    /**
     * Called when the canvas is hidden. The key is forgotten and the music stopped, and a play
     * state is paused into the pause menu so play does not continue while unseen.
     */
    protected void hideNotify() {
        lastKeyCode = 0;
        isHidden = true;
        clearMessageBg = true;
        if (musicPlayer != null) {
            stopMusic();
        }
        // Bits 2 and 4 are the map and aiming views.
        if ((GameState.screen & 6) != 0) {
            paused = true;
            pausedState = GameState.screen;
            setState(2048);
        }
    }

    protected void showNotify() {
        isHidden = false;
    }

    /**
     * Per-frame game logic on the loop thread. Play states run the shield, health, win and loss
     * checks and sprite updates, then each screen does its own work.
     */
    private void updateState() {
        // Cleared before the updates, so only marks set in this frame are painted.
        clearHitMarks();
        if ((GameState.screen & 6) != 0) {
            updateShieldTimer();
            updateMinHealth();
            // checkLevelEnd may change the screen or load a new level, yet updateAllSprites still
            // runs this frame on whichever arrays are loaded by then.
            checkLevelEnd();
            updateAllSprites();
        }
        switch (GameState.screen) {
        case 2:
            sortSprites(allSprites);
            break;
        case 4:
            // While a small direction code (1, 2, 5 or 6) is held, the crosshair stays still; the
            // digit keys 50–56 do not stop the sway.
            switch (lastKeyCode) {
            case 1:
            case 2:
            case 5:
            case 6:
                break;
            default:
                swayCrosshair();
                break;
            }
            updateTargetAnimation();
            break;
        // The splash lasts until splashTick reaches 21, then the loading screen shows; that state
        // moves to the title on the next update.
        case 64:
            splashTick++;
            if (splashTick > splashTickMax) {
                setState(128);
            }
            break;
        case 128:
            setState(32);
            break;
        }
    }

    /**
     * Event-thread key handling. Play states only react to the pause key here and leave the rest
     * to handleInput, while menu screens act at once.
     */
    protected void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        lastKeyTime = System.currentTimeMillis();
        keyDown = true;
        keyUp = false;
        switch (GameState.screen) {
        case 2:
        case 4:
            switch (keyCode) {
            // The left soft key pauses and remembers which play state to resume.
            case 21:
                pausedState = GameState.screen;
                setState(2048);
                paused = true;
                break;
            }
            break;
        case 8:
            handleMessageKey(lastKeyCode);
            break;
        case 16:
            handleMissionKey(lastKeyCode);
            // Cleared so the confirming key is not read again by handleInput on the map.
            lastKeyCode = 0;
            break;
        case 32:
            handleTitleKey(lastKeyCode);
            break;
        case 64:
            handleSplashKey(lastKeyCode);
            break;
        case 256:
            handleHelpKey(lastKeyCode);
            break;
        case 512:
            handleScoresKey(lastKeyCode);
            break;
        case 1024:
            handleCreditsKey(lastKeyCode);
            break;
        case 2048:
            handlePauseKey(lastKeyCode);
            lastKeyCode = 0;
            break;
        case 4096:
            handleSoundKey(lastKeyCode);
            break;
        }
    }

    /**
     * Any release clears the held key, even if another key is still down. A key the loop has not
     * read yet is left for handleInput, which clears it after its one use.
     */
    protected void keyReleased(int keyCode) {
        keyUp = true;
        if (!keyDown) {
            lastKeyCode = 0;
        }
    }

    /**
     * Acts on lastKeyCode once per frame on the loop thread, for the map and aiming views only.
     */
    private void handleInput() {
        // Gate for a key that was already used: within keyRepeatDelay of the press it is ignored,
        // except direction keys in the aiming view, which move the crosshair every frame. Example:
        // a key held for 800 ms acts on the first frame, rests for about 500 ms, then repeats on
        // each frame until it is released.
        if (System.currentTimeMillis() - lastKeyTime < keyRepeatDelay && !keyDown) {
            switch (GameState.screen) {
            case 4:
                if (lastKeyCode != 1 && lastKeyCode != 50 && lastKeyCode != 6 && lastKeyCode != 56 && lastKeyCode != 2 && lastKeyCode != 52 && lastKeyCode != 5 && lastKeyCode != 54) {
                    return;
                }
                break;
            default:
                return;
            }
        }
        switch (GameState.screen) {
        case 2:
            // Mode 1 scrolls the map. Mode 2 steps pendingTarget with player.next and previous,
            // and mode 3 steps selectedEnemy with nextUnit and previousUnit, each recentring the
            // view.
            switch (mapMode) {
            case 1:
                switch (lastKeyCode) {
                case 1:
                case 50:
                    if (viewY > -120) {
                        viewY -= 20;
                    }
                    break;
                case 2:
                case 52:
                    if (viewX > -450) {
                        viewX -= 20;
                    }
                    break;
                case 5:
                case 54:
                    if (viewX < 450) {
                        viewX += 20;
                    }
                    break;
                case 6:
                case 56:
                    if (viewY < 220) {
                        viewY += 20;
                    }
                    break;
                // Confirm in free mode recentres the map on the player's tower.
                case 20:
                case 53:
                    centerOnSprite(player);
                    break;
                }
                break;
            case 2:
                switch (lastKeyCode) {
                case 2:
                case 52:
                    pendingTarget = player.next();
                    centerOnSprite(pendingTarget);
                    break;
                case 5:
                case 54:
                    pendingTarget = player.previous();
                    centerOnSprite(pendingTarget);
                    break;
                case 20:
                case 53:
                    // Confirm moves the player into the highlighted tower if its guard is gone.
                    selectPending();
                    break;
                }
                break;
            case 3:
                switch (lastKeyCode) {
                case 2:
                case 52:
                    selectedEnemy = player.nextUnit();
                    centerOnSprite(selectedEnemy);
                    break;
                case 5:
                case 54:
                    selectedEnemy = player.previousUnit();
                    centerOnSprite(selectedEnemy);
                    break;
                // Key 48 opens the aiming view only once an enemy is selected.
                case 48:
                    if (selectedEnemy != null) {
                        enterSniperView();
                    }
                    break;
                }
                break;
            }
            // Keys that work in every map mode.
            switch (lastKeyCode) {
            // Changing mode drops both highlights, so no stale selection carries into the next
            // mode.
            case 22:
                if (pendingTarget != null) {
                    pendingTarget.unhighlight();
                    pendingTarget = null;
                }
                if (selectedEnemy != null) {
                    selectedEnemy.unhighlight();
                    selectedEnemy = null;
                }
                mapMode++;
                if (mapMode > 3) {
                    mapMode = 1;
                }
                break;
            case 49:
                showEnemyView = !showEnemyView;
                break;
            }
            break;
        case 4:
            switch (lastKeyCode) {
            case 1:
            case 50:
                // The crosshair moves 4 px per frame. Vertical moves happen only while it is
                // inside ±104, half the screen height; horizontal moves are unbounded.
                if (crosshairY > -screenCenterY) {
                    placeCrosshair(crosshairX, crosshairY - 4);
                }
                break;
            case 2:
            case 52:
                placeCrosshair(crosshairX - 4, crosshairY);
                break;
            case 5:
            case 54:
                placeCrosshair(crosshairX + 4, crosshairY);
                break;
            case 6:
            case 56:
                if (crosshairY < screenCenterY) {
                    placeCrosshair(crosshairX, crosshairY + 4);
                }
                break;
            case 20:
            case 53:
                // Fire; tryShot checks the bullet count itself.
                tryShot();
                break;
            case 48:
                // Key 48 returns to the map, the same key that opened the aiming view.
                setState(2);
                break;
            }
            break;
        }
        if ((GameState.screen & 6) != 0) {
            // These keys work in both play states. '#' (35) trades one first-aid kit for health.
            // '*' (42) opens the sedative window. '7' (55) toggles the shield, first switching to
            // the map if aiming. '9' (57) shows the mission text and then returns to the current
            // play state.
            switch (lastKeyCode) {
            case 35:
                useFirstAid();
                break;
            case 42:
                useSedative();
                break;
            case 55:
                if (GameState.screen == 4) {
                    setState(2);
                }
                if (!shieldActive) {
                    startShield();
                }
                else {
                    stopShield();
                }
                break;
            case 57:
                returnState = GameState.screen;
                setState(16);
                paused = true;
                break;
            }
        }
        // A press is used once. If the key was already released, the code is dropped so the next
        // frame does nothing.
        if (keyDown) {
            keyDown = false;
            if (keyUp) {
                lastKeyCode = 0;
            }
        }
    }
    /**
     * A building can be entered only when its unit is null or dead; a dead unit is hidden and
     * detached first. Items at the building are collected and the shield is turned off.
     */
    private void selectPending() {
        if (pendingTarget != null && (pendingTarget.unit == null || !pendingTarget.unit.alive)) {
            if (pendingTarget.unit != null && !pendingTarget.unit.alive) {
                hideWalker(pendingTarget.unit);
                pendingTarget.unit = null;
            }
            player = pendingTarget;
            collectItem(player);
            pendingTarget.unhighlight();
            pendingTarget = null;
            stopShield();
        }
    }
    private void hideWalker(Walker walker) {
        walker.visible = false;
        int row = walker.row;
        int rowEnd = walker.row - walker.spanY;
        for (; row > 0 && row > rowEnd; row--) {
            int col = walker.col;
            int colEnd = walker.col - walker.spanX;
            for (; col > 0 && col > colEnd; col--) {
                ;
            }
        }
    }
    /**
     * itemKind picks the counter and itemAmount is the amount added: 1 adds to firstAidCount, 2 to
     * sedativeCount, 3 to bulletCount. Both are then cleared, so an item is collected only once.
     */
    private void collectItem(Tower tower) {
        switch (tower.itemKind) {
        case 1:
            firstAidCount += tower.itemAmount;
            break;
        case 2:
            sedativeCount += tower.itemAmount;
            break;
        case 3:
            bulletCount += tower.itemAmount;
            break;
        }
        tower.itemKind = 0;
        tower.itemAmount = 0;
        tower.itemImage = null;
    }
    /**
     * Order matters: setupTargetSprite creates targetSprite and sets sniperX, and placeCrosshair
     * then reads both. The crosshair starts 18 px (half of 36) right of the enemy's x, at y 0.
     */
    private void enterSniperView() {
        animFrames = null;
        setupTargetSprite(selectedEnemy.sniperType);
        placeCrosshair(targetSprite.getWidth() / 2 + selectedEnemy.sniperX, 0);
        setState(4);
    }
    /**
     * Switches the screen state. GameState.screen is written last, so the cases below still see
     * the old state; 256 takes that old state as the state to return to.
     */
    private void setState(int state) {
        switch (state) {
        // Entering the aiming view always turns the shield off.
        case 4:
            stopShield();
            break;
        // Entering the mission text frees the title art and loads the game images if either enemy
        // image is missing. paused stays set until the player confirms.
        case 16:
            raymobileImage = null;
            titleImage = null;
            titleImages = null;
            titleSelImages = null;
            boxImages = null;
            System.gc();
            if (enemySheetA == null || enemyTexture == null) {
                loader.loadImages();
            }
            unusedTimer = 0;
            paused = true;
            break;
        // Entering the title loads the menu art, frees the loading-screen art and starts the title
        // music once. A load failure is printed, and the images after the failing one stay unset.
        case 32:
            try {
                boxImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    boxImages[i] = Image.createImage(new StringBuffer().append("/b").append(i + 1).append(".png").toString());
                }
                titleImage = Image.createImage("/title.png");
                titleImages = new Image[6];
                titleSelImages = new Image[6];
                for (int i = 0; i < 6; i++) {
                    titleImages[i] = Image.createImage(new StringBuffer().append("/title").append(i).append(".png").toString());
                }
                for (int i = 0; i < 6; i++) {
                    titleSelImages[i] = Image.createImage(new StringBuffer().append("/titled").append(i).append(".png").toString());
                }
                titleFirstImage = Image.createImage("/titlefirst.png");
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("load menuimage Error").append(ex).toString());
            }
            backgroundImage = null;
            raymobileImage = null;
            System.gc();
            setMusic(7, false);
            if (!isHidden) {
                playMusic();
            }
            break;
        // On the loading screen the splash images are no longer needed.
        case 128:
            monternetImage = null;
            sloganImage = null;
            System.gc();
            break;
        case 256:
            buildHelpPages();
            helpPageIndex = 0;
            helpReturnState = GameState.screen;
            break;
        case 2048:
            paused = true;
            break;
        }
        // Entering either play state always unpauses, whatever the cases above set.
        if ((state & 6) != 0) {
            paused = false;
        }
        GameState.screen = state;
    }
    /**
     * 11 columns (176 / 16) by 26 rows (416 / 16). The upper 13 rows use groundTileA and the lower
     * 13 use groundTileB; each tile is centred on its point.
     */
    private void paintTiles(Graphics graphics, int x, int y) {
        int cols = screenWidth / groundTileW;
        int rows = 416 / groundTileH / 2;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                graphics.drawImage(groundTileA, col * groundTileW + x, row * groundTileH + y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int row2 = 416 / groundTileH / 2;
        int col2 = screenWidth / groundTileW;
        int rowEnd = 416 / groundTileH;
        for (; row2 < rowEnd; row2++) {
            for (int col = 0; col < col2; col++) {
                graphics.drawImage(groundTileB, col * groundTileW + x, row2 * groundTileH + y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    /**
     * type is the enemy's sniperType. Every sheet uses 36×80 frames, matching offscreenImage.
     * sniperY of -40 puts the sprite's vertical middle on y 0.
     */
    private void setupTargetSprite(int type) {
        switch (type) {
        case 0:
            targetSprite = new Sprite(enemySheetA, 36, 80);
            targetSprite.setFrameSequence(Walker.sniperSequences[0]);
            // Random.nextInt() can be negative, so the start x lies anywhere from -527 to 527.
            // walkTarget moves a negative start back up toward 0.
            selectedEnemy.sniperX = GameState.random.nextInt() % 528;
            selectedEnemy.sniperY = -targetSprite.getHeight() / 2;
            // Picks a walking direction with equal odds.
            selectedEnemy.walkDirection = GameState.random.nextInt() % 2 == 0 ? 64 : 128;
            break;
        case 1:
            targetSprite = new Sprite(enemySheetA, 36, 80);
            targetSprite.setFrameSequence(Walker.sniperSequences[0]);
            targetSprite.setFrame(8);
            selectedEnemy.sniperX = 0;
            selectedEnemy.sniperY = -targetSprite.getHeight() / 2;
            break;
        case 2:
            targetSprite = new Sprite(enemySheetA, 36, 80);
            targetSprite.setFrameSequence(Walker.sniperSequences[0]);
            targetSprite.setFrame(8);
            selectedEnemy.sniperX = 0;
            selectedEnemy.sniperY = -targetSprite.getHeight() / 2;
            break;
        case 3:
            targetSprite = new Sprite(enemySheetB, 36, 80);
            targetSprite.setFrameSequence(Walker.sniperSequences[0]);
            targetSprite.setFrame(8);
            selectedEnemy.sniperX = 0;
            selectedEnemy.sniperY = -targetSprite.getHeight() / 2;
            break;
        }
    }
    /**
     * bgOffset wraps crosshairX into 0..176, so two strips 176 px apart always cover the view.
     * Java's % keeps the sign: crosshairX 200 gives 176 - 24 = 152, and crosshairX -30 gives 30.
     */
    private void paintBackground(Graphics graphics) {
        graphics.translate(screenCenterX, screenCenterY);
        if (crosshairX < 0) {
            bgOffset = -(crosshairX % screenWidth);
        }
        else if (crosshairX > 0) {
            bgOffset = screenWidth - crosshairX % screenWidth;
        }
        else {
            bgOffset = 0;
        }
        // The 416 px ground strip starts 208 px above the centre and moves opposite to crosshairY.
        paintTiles(graphics, bgOffset - screenCenterX, -crosshairY - screenHeight);
        if (bgOffset != 0) {
            paintTiles(graphics, bgOffset - screenWidth - screenCenterX, -crosshairY - screenHeight);
        }
        graphics.translate(-screenCenterX, -screenCenterY);
    }

    /**
     * Draws the scope mask: black bars at top and bottom and a cross through the screen centre,
     * which is the aim point because the target is shifted by the crosshair.
     */
    private void paintCrosshair(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 30);
        graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
        graphics.drawLine(0, screenCenterY, screenWidth, screenCenterY);
        graphics.drawLine(screenCenterX, 0, screenCenterX, screenHeight);
    }

    /**
     * Dead enemies lie down and alerted ones face the player; only sniperType 0 walks.
     */
    private void updateTargetAnimation() {
        if (!selectedEnemy.alive) {
            showTargetDead();
            return;
        }
        if (selectedEnemy.alerted) {
            showTargetAlerted();
            return;
        }
        switch (selectedEnemy.sniperType) {
        case 0:
            walkTarget();
            break;
        }
    }

    private void showTargetDead() {
        // Mirrored and turned 90°, the 36×80 frame lies as 80×36.
        targetSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
        targetSprite.setFrameSequence(Walker.deadSequence);
        targetSprite.setFrame(0);
    }

    /**
     * Faces the player unmirrored. While the enemy is not firing, its fireTimer is kept at 0.
     */
    private void showTargetAlerted() {
        targetSprite.setTransform(Sprite.TRANS_NONE);
        targetSprite.setFrameSequence(Walker.alertedSequence);
        targetSprite.setFrame(0);
        if (!selectedEnemy.firing) {
            selectedEnemy.fireTimer = 0;
        }
    }
    /**
     * walkDirection 128 walks right (mirrored), 64 walks left. The enemy moves 2 px per frame
     * between x 0 and 528, about 264 frames or 13 s per leg at 50 ms. The frame advances every 5
     * ticks and wraps at Walker.sniperFrameCounts[sniperType]. Walker.sniperFrame is static, so
     * every walker shares this frame counter.
     */
    private void walkTarget() {
        if (selectedEnemy.walkDirection == 128) {
            targetSprite.setTransform(Sprite.TRANS_MIRROR);
            if (selectedEnemy.sniperX >= 528) {
                selectedEnemy.walkDirection = 64;
            }
            else {
                selectedEnemy.sniperX += 2;
                if (GameState.tick % 5 == 0) {
                    // Pre-increment, then wrap: with 4 frames, frame 3 becomes 0.
                    Walker.sniperFrame = ++Walker.sniperFrame % Walker.sniperFrameCounts[selectedEnemy.sniperType];
                }
            }
        }
        else if (selectedEnemy.walkDirection == 64) {
            targetSprite.setTransform(Sprite.TRANS_NONE);
            if (selectedEnemy.sniperX <= 0) {
                selectedEnemy.walkDirection = 128;
            }
            else {
                selectedEnemy.sniperX -= 2;
                if (GameState.tick % 5 == 0) {
                    // Steps the frame backwards while walking left, wrapping from 0 to the last
                    // frame.
                    Walker.sniperFrame--;
                    if (Walker.sniperFrame < 0) {
                        Walker.sniperFrame += Walker.sniperFrameCounts[selectedEnemy.sniperType];
                    }
                }
            }
        }
        targetSprite.setFrame(Walker.sniperFrame);
    }

    /**
     * Chooses how to draw in the same order as updateTargetAnimation: dead, then alerted, then by
     * sniperType.
     */
    private void paintTarget(Graphics graphics) {
        if (!selectedEnemy.alive) {
            paintTargetDead(graphics);
            return;
        }
        if (selectedEnemy.alerted) {
            paintTargetAlerted(graphics);
            return;
        }
        switch (selectedEnemy.sniperType) {
        case 0:
            paintTargetWalking(graphics);
            break;
        case 1:
            paintTargetStanding(graphics);
            break;
        case 2:
        case 3:
            paintTargetStanding(graphics);
            break;
        }
    }
    private void paintTargetDead(Graphics graphics) {
        graphics.translate(-crosshairX + screenCenterX, -crosshairY + screenCenterY);
        targetSprite.setPosition(selectedEnemy.sniperX - targetSprite.getHeight() / 2, selectedEnemy.sniperY + targetSprite.getHeight());
        targetSprite.paint(graphics);
        graphics.translate(crosshairX - screenCenterX, crosshairY - screenCenterY);
    }
    /**
     * An alerted target gets a shadow when showShadow is set, and while firing a muzzle flash 10
     * px right of and 16 px below the sprite corner.
     */
    private void paintTargetAlerted(Graphics graphics) {
        graphics.translate(-crosshairX + screenCenterX, -crosshairY + screenCenterY);
        targetSprite.setPosition(selectedEnemy.sniperX, selectedEnemy.sniperY);
        targetSprite.paint(graphics);
        if (selectedEnemy.showShadow) {
            graphics.drawImage(Walker.shadowImage, selectedEnemy.sniperX + shadowOffsetX, selectedEnemy.sniperY + shadowOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (selectedEnemy.firing) {
            int x = selectedEnemy.sniperX + 10;
            int y = selectedEnemy.sniperY + 16;
            // fireTimer must stay a valid index into sparkImages.
            graphics.drawImage(sparkImages[selectedEnemy.fireTimer], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.translate(crosshairX - screenCenterX, crosshairY - screenCenterY);
    }

    private void paintTargetWalking(Graphics graphics) {
        graphics.translate(-crosshairX + screenCenterX, -crosshairY + screenCenterY);
        targetSprite.setPosition(selectedEnemy.sniperX, selectedEnemy.sniperY);
        targetSprite.paint(graphics);
        graphics.translate(crosshairX - screenCenterX, crosshairY - screenCenterY);
    }

    /**
     * Types 1–3 stand still at sniperX 0.
     */
    private void paintTargetStanding(Graphics graphics) {
        graphics.translate(-crosshairX + screenCenterX, -crosshairY + screenCenterY);
        targetSprite.setPosition(selectedEnemy.sniperX, selectedEnemy.sniperY);
        targetSprite.paint(graphics);
        graphics.translate(crosshairX - screenCenterX, crosshairY - screenCenterY);
    }

    // Hit test: the enemy sprite is drawn on a white buffer and the pixel under the crosshair is checked.
    private void tryShot() {
        int hitX = 0;
        // Offset of the aim point from the sprite's top-left corner, the coordinates that both the
        // hit zones and the buffer use.
        int dx = crosshairX - selectedEnemy.sniperX;
        int dy = crosshairY - selectedEnemy.sniperY;
        int[] pixel = new int[1];
        // A shot needs one unit of bulletCount, the first HUD counter. With none left, fire does
        // nothing and the enemy is not alerted.
        if (bulletCount > 0) {
            setMusic(3, false);
            playMusic();
            if (!unlimitedAmmo) {
                bulletCount--;
            }
            // Repaints the target at (0, 0) on white, so dx and dy address the buffer directly.
            Graphics graphics = offscreenImage.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, offscreenImage.getWidth(), getHeight());
            graphics.setColor(0);
            // This moves the live sprite, but every paint sets its position again before drawing.
            targetSprite.setPosition(0, 0);
            targetSprite.paint(graphics);
            updateHitZone();
            // A miss zone skips the pixel read. Every other zone lies inside 36×80, so the read
            // stays within the buffer.
            if (hitZone != 8) {
                offscreenImage.getRGB(pixel, 0, 1, dx, dy, 1, 1);
                // Only the colour bits are compared, and a non-white pixel means the figure was
                // hit. Transparent parts of the frame inside a zone therefore still miss.
                if ((pixel[0] & 0xffffff) != 16777215) {
                    hitX = 1;
                    // The hit effect plays at the aim point, one frame per tick.
                    startAnimation(hitEffectFrames, crosshairX, crosshairY, 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            if (hitX != 0) {
                System.out.println(new StringBuffer().append("Location: ").append(hitZone).toString());
                System.out.println(new StringBuffer().append("X: ").append(dx).toString());
                System.out.println(new StringBuffer().append("Y: ").append(dy).toString());
                // Damage by zone: head 100, body 50, legs 40. enemiesLeft counts the enemies
                // still to kill and is lowered once per enemy, guarded by alive.
                switch (hitZone) {
                case 1:
                    selectedEnemy.health -= 100;
                    break;
                case 2:
                    selectedEnemy.health -= 50;
                    break;
                case 4:
                    selectedEnemy.health -= 40;
                    break;
                }
                if (selectedEnemy.alive && selectedEnemy.health <= 0) {
                    selectedEnemy.alive = false;
                    enemiesLeft--;
                }
            }
            // Every shot, hit or miss, alerts the enemy and kicks the crosshair 20 px up, held at
            // -104. Going through placeCrosshair also restarts the sway.
            selectedEnemy.alerted = true;
            placeCrosshair(crosshairX, (crosshairY -= 20) < -screenCenterY ? -screenCenterY : crosshairY);
        }
    }

    /**
     * A sedative opens a 10 s window during which swayCrosshair uses a smaller sway.
     */
    private void useSedative() {
        if (sedativeCount > 0) {
            sedativeCount--;
            sedativeUntil = System.currentTimeMillis() + 10000L;
        }
    }

    /**
     * Spends one first-aid kit for +60 health, capped at 100, so 70 becomes 100.
     */
    private void useFirstAid() {
        if (firstAidCount > 0) {
            firstAidCount--;
            playerHealth += 60;
            if (playerHealth > 100) {
                playerHealth = 100;
            }
        }
    }

    // Maps the crosshair offset on the enemy sprite to head (1), body (2), legs (4) or a miss (8).
    private void updateHitZone() {
        int dx = crosshairX - selectedEnemy.sniperX;
        int dy = crosshairY - selectedEnemy.sniperY;
        int headMaxX = 24;
        int headMinY = 0;
        int headMaxY = 12;
        int bodyMinX = 0;
        int bodyMaxX = 36;
        int bodyMinY = 13;
        int bodyMaxY = 43;
        int legMinX = 0;
        int legMaxX = 36;
        int legMinY = 44;
        int legMaxY = 80;
        // Boxes in px from the sprite's top-left, tested in this order: head x 12–24, y 0–12; body
        // x 0–35, y 13–43; legs x 0–35, y 44–79. Example: a crosshair 18 right of and 5 below the
        // sprite origin is a head hit.
        if (dx >= 12 && dx <= headMaxX && dy >= headMinY && dy <= headMaxY) {
            hitZone = 1;
            return;
        }
        if (dx >= bodyMinX && dx < bodyMaxX && dy >= bodyMinY && dy <= bodyMaxY) {
            hitZone = 2;
            return;
        }
        if (dx >= legMinX && dx < legMaxX && dy >= legMinY && dy < legMaxY) {
            hitZone = 4;
            return;
        }
        hitZone = 8;
    }

    // Sways the crosshair around its base point; the sway shrinks over time and pauses while a sedative is active.
    private void swayCrosshair() {
        long now = System.currentTimeMillis();
        // Sway amplitude in px is the remaining ms of the 10 s placement window divided by 2000.
        // That gives 5 right after placeCrosshair, 4 after 2 s, and so on down to 0. The int cast
        // applies to the difference before the division.
        int i = (int)(swayEndTime - now) / 2000;
        // While the sedative window (sedativeUntil) is open, --i lowers the amplitude by one step,
        // and sway stops once that would reach 0, which is the last 4 s of the placement window.
        // Outside the sedative window, short-circuiting skips the decrement and i is held at no
        // less than 1.
        if (now >= sedativeUntil || --i > 0) {
            if (i <= 0) {
                i = 1;
            }
            // A larger amplitude means faster sway: i of 5 gives a step every 2 ticks, i of 1
            // every 6 ticks.
            swayPeriod = swayRange - i + 2;
            if (GameState.tick % swayPeriod == 0) {
                // Limits: x within base ± i and y from base to base + i, so the sway never rises
                // above the base point.
                int minX = swayBaseX - i;
                int maxX = swayBaseX + i;
                int baseY = swayBaseY;
                int maxY = swayBaseY + i;
                int dx = swayTargetX - crosshairX;
                int dy = swayTargetY - crosshairY;
                // The crosshair jumps to the planned point, then the next one is planned: back
                // inside by i when past a limit, otherwise on in the same direction. Example with
                // base 0 and i 3, starting at 0 with target 3: x runs 3, 6, 0, -3, -6, 0,
                // overshooting to ±2i.
                crosshairX = swayTargetX;
                crosshairY = swayTargetY;
                if (crosshairX < minX) {
                    swayTargetX = minX + i;
                }
                else if (crosshairX > maxX) {
                    swayTargetX = maxX - i;
                }
                else {
                    swayTargetX += dx > 0 ? i : -i;
                }
                if (crosshairY > maxY) {
                    swayTargetY = maxY - i;
                }
                else if (crosshairY < baseY) {
                    swayTargetY = baseY + i;
                }
                else {
                    swayTargetY += dy > 0 ? i : -i;
                }
            }
        }
    }

    /**
     * Moves the crosshair and restarts its sway. The new position becomes the base point and
     * swayEndTime moves 10 s ahead, so every move or shot brings back the largest sway.
     */
    private void placeCrosshair(int x, int y) {
        crosshairX = x;
        crosshairY = y;
        swayBaseX = x;
        swayBaseY = y;
        // Java's % keeps the sign, so step is -3 to 3 and the random sign may flip it again. The
        // same step is used on both axes.
        int step = GameState.random.nextInt() % 4;
        int sign = GameState.random.nextInt() % 2 == 0 ? -1 : 1;
        swayTargetX = swayBaseX + step * sign;
        int signY = GameState.random.nextInt() % 2 == 0 ? -1 : 1;
        swayTargetY = swayBaseY + step * signY;
        swayEndTime = System.currentTimeMillis() + swayTimeout;
    }

    /**
     * Runs on every update before any code can set a mark.
     */
    private void clearHitMarks() {
        for (int i = 0; i < hitMarks.length; i++) {
            hitMarks[i] = false;
        }
    }
    /**
     * Black bands at the top and bottom, then the counters, shield icon, health bar, health, time
     * and mode icon drawn over them.
     */
    private void paintHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 25);
        graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
        paintItemCounts(graphics);
        paintShieldIcon(graphics);
        paintHealthBar(graphics);
        paintHealth(graphics);
        paintTime(graphics);
        paintModeIcon(graphics);
    }
    /**
     * The shield icon shows at the bottom left only while shieldActive is set.
     */
    private void paintShieldIcon(Graphics graphics) {
        int x = 4;
        int y = 5;
        if (shieldActive) {
            graphics.drawImage(shieldImage, x, screenHeight - y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Dark 80×8 bar at x 94. Each set mark i paints a white 2 px slice at 94 + 2i, so mark 39 ends
     * at the bar's right edge.
     */
    private void paintHealthBar(Graphics graphics) {
        int markW = 2;
        int barY = 6;
        int barInset = 2;
        graphics.setColor(1669936);
        graphics.fillRect(96 - barInset, barY, 80, 8);
        graphics.setColor(16777215);
        for (int i = 0; i < hitMarks.length; i++) {
            if (hitMarks[i]) {
                graphics.fillRect(96 - barInset + i * markW, barY, markW, 8);
            }
        }
        graphics.setColor(0);
    }

    /**
     * Three icon/count pairs: bulletCount, sedativeCount, firstAidCount. Each pair starts 20 px
     * after the previous count's x.
     */
    private void paintItemCounts(Graphics graphics) {
        int w1 = bulletTripleImage.getWidth() + 2;
        int startX = 2;
        graphics.drawImage(bulletTripleImage, startX, 18, Graphics.BOTTOM | Graphics.LEFT);
        int textX = startX + w1;
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("x").append(bulletCount).toString(), textX, 18, Graphics.BASELINE | Graphics.LEFT);
        int iconX = textX + 20;
        int w2 = ataracticIcon.getWidth() + 2;
        graphics.drawImage(ataracticIcon, iconX, 18, Graphics.BOTTOM | Graphics.LEFT);
        int textX2 = iconX + w2;
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("x").append(sedativeCount).toString(), textX2, 18, Graphics.BASELINE | Graphics.LEFT);
        int iconX2 = textX2 + 20;
        int w3 = firstAidIcon.getWidth() + 2;
        graphics.drawImage(firstAidIcon, iconX2, 18, Graphics.BOTTOM | Graphics.LEFT);
        int textX3 = iconX2 + w3;
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("x").append(firstAidCount).toString(), textX3, 18, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * Whole seconds left, truncated toward zero: 12,999 ms shows 12.
     */
    private void paintTime(Graphics graphics) {
        int seconds = (int)(GameState.timeLeft / 1000L);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("时间:").append(seconds).toString(), screenCenterX + 10, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Clamps a negative health to 0 during paint, which also changes the stored value.
     */
    private void paintHealth(Graphics graphics) {
        int y = 2;
        int x = 10;
        if (playerHealth < 0) {
            playerHealth = 0;
        }
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("生命:").append(playerHealth).toString(), screenCenterX - x, screenHeight - y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void paintModeIcon(Graphics graphics) {
        int margin = 5;
        int right = 2;
        Image image = null;
        // mapMode must be 1–3; any other value leaves image null.
        switch (mapMode) {
        case 1:
            image = modeFreeImage;
            break;
        case 2:
            image = modeBuildingImage;
            break;
        case 3:
            image = modeEnemyImage;
            break;
        }
        graphics.drawImage(image, screenWidth - right, screenHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * At 50 per update, the 30000 ms shield lasts 600 play-state updates, and the update that
     * finds 0 or less turns it off. Only unpaused play-state frames count, so time in menus does
     * not use it up.
     */
    private void updateShieldTimer() {
        if (shieldTimeLeft > 0) {
            shieldTimeLeft -= targetFrameMillis;
        }
        else {
            shieldActive = false;
        }
    }

    private void startShield() {
        // Starting the shield while it is already active does not refresh its time.
        if (!shieldActive) {
            shieldActive = true;
            shieldTimeLeft = 30000;
        }
    }

    /**
     * Turning the shield off also zeroes its remaining time.
     */
    private void stopShield() {
        if (shieldActive) {
            shieldActive = false;
            shieldTimeLeft = 0;
        }
    }

    /**
     * Called by loadLevel, so each level starts at 100 health with no shield.
     */
    private void resetHealth() {
        playerHealth = 100;
        shieldActive = false;
    }

    /**
     * Centred 100×80 rounded box with one line per backtick-ended part of messageText, 18 px
     * apart. With 3 lines they start at y 86 (104 − 1 × 18).
     */
    private void paintMessage(Graphics graphics) {
        int centerX = screenCenterX;
        int centerY = screenCenterY;
        int boxW = 100;
        int boxH = 80;
        if (clearMessageBg) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            clearMessageBg = false;
        }
        int lineH = 18;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        String[] lines = splitText(messageText, '`');
        int startY = centerY - lines.length / 2 * lineH;
        graphics.setColor(8421504);
        graphics.fillRoundRect(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH, 20, 20);
        graphics.setColor(0);
        graphics.drawRoundRect(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH, 20, 20);
        graphics.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], centerX, startY + lineH * i, anchor);
        }
        paintSoftKeys(graphics, null, null, "确认");
        // When the box leads back to the title, the game images are unloaded while it shows.
        if (messageReturnState == 32 && enemySheetA != null) {
            loader.unloadImages();
            System.gc();
        }
    }
    private void handleMessageKey(int keyCode) {
        // Confirm (20 or 22) moves to the state stored in messageReturnState.
        if (keyCode == 22 || keyCode == 20) {
            setState(messageReturnState);
        }
    }
    // Splits the text at each separator; text after the last separator is dropped.
    private String[] splitText(String text, char separator) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int next = 0;
        // Example: "A` `B`" gives "A", " " and "B"; a text with no backtick gives an empty array.
        for (int i = 0; i < parts.length; i++) {
            int found = text.indexOf(separator, next);
            next = found + 1;
            parts[i] = text.substring(start, next - 1);
            start = found + 1;
        }
        return parts;
    }
    /**
     * Runs on every play-state update. Failure is checked first, and running out of time is
     * reported before death.
     */
    private void checkLevelEnd() {
        if (checkFail()) {
            if (GameState.timeLeft < 0L) {
                messageReturnState = 32;
                messageText = "时间到` `任务失败`";
                setState(8);
                return;
            }
            System.out.println(new StringBuffer().append("playerHP").append(playerHealth).toString());
            if (playerHealth <= 0) {
                messageReturnState = 32;
                messageText = "主角死亡` `任务失败`";
                setState(8);
                return;
            }
        }
        // A win shows a message that leads to the next level's mission text, and that level is
        // loaded at once. After level 9, loadLevel(10) replaces this message with the final one,
        // which leads to the title.
        if (checkObjective()) {
            messageText = "恭喜过关`";
            messageReturnState = 16;
            returnState = 2;
            setState(8);
            levelNumber++;
            loadLevel(levelNumber);
        }
    }
    /**
     * Win rules. Levels 1–4, 7 and 8: every counted enemy dead and the player inside
     * buildings[goalIndex]. Level 5: two given enemies dead. Level 6: all dead. Level 9: one
     * given enemy dead.
     */
    private boolean checkObjective() {
        boolean done = false;
        switch (levelNumber) {
        case 1:
        case 2:
        case 3:
        case 4:
            if (player == buildings[goalIndex] && enemiesLeft == 0) {
                done = true;
            }
            break;
        case 5:
            if (!enemies[targetEnemyA].alive && !enemies[targetEnemyB].alive) {
                done = true;
            }
            break;
        case 6:
            if (enemiesLeft == 0) {
                done = true;
            }
            break;
        case 7:
        case 8:
            if (player == buildings[goalIndex] && enemiesLeft == 0) {
                done = true;
            }
            break;
        case 9:
            if (!enemies[targetEnemyIndex].alive) {
                done = true;
            }
            break;
        }
        if (done) {
            // The bonus is 100 per whole second left: 123,456 ms left adds 12,300.
            levelScore += scorePerSecond * (GameState.timeLeft / 1000L);
        }
        return done;
    }
    /**
     * Levels 1–9 share one rule: health at 0 or below, or time below 0. On failure, the run score
     * goes into the table, is saved and reset before checkLevelEnd shows the message.
     */
    private boolean checkFail() {
        boolean failed = false;
        switch (levelNumber) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            if (playerHealth <= 0 || GameState.timeLeft < 0L) {
                failed = true;
            }
            break;
        }
        if (failed) {
            insertScore(levelScore);
            saveScores();
            levelScore = 0;
        }
        return failed;
    }

    /**
     * Clears every cell of the grid, not only enemy cells.
     */
    private void clearEnemyGrid() {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = null;
            }
        }
    }

    /**
     * Clears the old level before building the new one, so the grid and arrays never mix two
     * levels. Level 10 is the end of the game: it saves the score, which already holds level 9's
     * time bonus, and shows the final message, which leads to the title. Any other unknown level
     * returns with nothing built.
     */
    private void loadLevel(int level) {
        resetHealth();
        mapMode = 1;
        enemies = null;
        buildings = null;
        player = null;
        selectedEnemy = null;
        clearEnemyGrid();
        System.gc();
        paused = true;
        switch (level) {
        case 1:
            loadLevel1();
            break;
        case 2:
            loadLevel2();
            break;
        case 3:
            loadLevel3();
            break;
        case 4:
            loadLevel4();
            break;
        case 5:
            loadLevel5();
            break;
        case 6:
            loadLevel6();
            break;
        case 7:
            loadLevel7();
            break;
        case 8:
            loadLevel8();
            break;
        case 9:
            loadLevel9();
            break;
        case 10:
            loadLevel9();
            insertScore(levelScore);
            saveScores();
            levelScore = 0;
            messageText = "恭喜通关`";
            messageReturnState = 32;
            setState(8);
            return;
        default:
            System.out.println("Main.initLevel");
            return;
        }
        // allSprites gets all buildings and enemies 1..n. Level 1 has 11 buildings and 2 enemy
        // slots, which gives 12 sprites.
        centerOnSprite(player);
        allSprites = new Cell[buildings.length + enemies.length - 1];
        System.arraycopy(buildings, 0, allSprites, 0, buildings.length);
        System.arraycopy(enemies, 1, allSprites, buildings.length, enemies.length - 1);
        sortSprites(allSprites);
        showEnemyView = false;
    }
    /**
     * Level layout. Each ring built with the pending list goes to setRing, and enemies are tied to
     * buildings with setUnit. enemiesLeft must equal the number of enemies that count toward the
     * objective, since each kill lowers it.
     */
    private void loadLevel1() {
        setMissionText("消灭所有敌人并移动到最上方的白色仓库中。");
        buildings = new Tower[11];
        holes = new Tower[4];
        enemies = new Walker[2];
        buildings[0] = new Tower(hugeBuilding, 4, 2, 50, 11, 6);
        buildings[1] = new Tower(largeBuilding, 3, 3, 30, 11, 14);
        buildings[2] = new Tower(smallBuilding, 1, 1, 16, 18, 10);
        buildings[3] = new Tower(mediumBuilding, 2, 2, 20, 21, 19);
        buildings[4] = new Tower(treeImage, 2, 4, 20, 10, 15);
        buildings[5] = new Tower(treeImage, 2, 4, 20, 11, 15);
        buildings[6] = new Tower(carImage, 2, 4, 20, 8, 8);
        buildings[7] = new Tower(treeImage, 2, 4, 20, 20, 19);
        buildings[8] = new Tower(treeImage, 2, 4, 20, 16, 10);
        buildings[9] = new Tower(treeImage, 2, 4, 20, 12, 5);
        buildings[10] = new Tower(treeImage, 2, 4, 20, 12, 4);
        holes[0] = new Tower(hole1Image, 2, 4, 20, 14, 13);
        holes[1] = new Tower(hole1Image, 2, 4, 20, 19, 19);
        holes[2] = new Tower(hole1Image, 2, 4, 20, 17, 10);
        holes[3] = new Tower(hole1Image, 2, 4, 20, 5, 3);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 19, 10, 8, new int[][]{ { 19, 10 } }, 0, 1);
        // Each block below is one ring: clear the list, add the neighbours, hand the copy to
        // setRing. Props such as trees and cars get no ring and no unit.
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[3]);
        buildings[1].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[1]);
        addPending(buildings[3]);
        buildings[2].setRing(takePending());
        // Enemy 1 guards building 2, so building 2 can be entered only after that enemy dies.
        buildings[2].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        buildings[3].setRing(takePending());
        // The player starts in building 3; the goal is building 0.
        player = buildings[3];
        bulletCount = 5;
        sedativeCount = 1;
        firstAidCount = 1;
        GameState.timeLeft = 500000L;
        // One counted enemy, the only one created.
        enemiesLeft = 1;
        goalIndex = 0;
    }
    private void loadLevel2() {
        setMissionText("消灭所有敌人并移动到旁边放有红桶的深色仓库中。");
        buildings = new Tower[20];
        holes = new Tower[4];
        enemies = new Walker[7];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 26, 19);
        buildings[1] = new Tower(smallBuilding, 1, 1, 16, 19, 20);
        buildings[2] = new Tower(mediumBuilding, 2, 2, 20, 12, 13);
        buildings[3] = new Tower(largeBuilding, 3, 3, 30, 12, 7);
        buildings[4] = new Tower(hugeBuilding, 4, 2, 50, 21, 6);
        buildings[5] = new Tower(cargoImage, 1, 1, 16, 19, 12);
        buildings[6] = new Tower(mediumBuilding, 2, 2, 20, 27, 8);
        buildings[7] = new Tower(mediumBuilding, 2, 2, 20, 26, 21);
        buildings[8] = new Tower(bigTower, 3, 1, 39, 10, 7);
        buildings[9] = new Tower(bigTower, 3, 1, 39, 24, 6);
        buildings[10] = new Tower(barrelImage, 1, 1, 6, 11, 8);
        buildings[11] = new Tower(treeImage, 1, 1, 6, 23, 5);
        buildings[12] = new Tower(treeImage, 1, 1, 6, 12, 4);
        buildings[13] = new Tower(carImage, 1, 1, 6, 10, 10);
        buildings[14] = new Tower(treeImage, 1, 1, 6, 10, 12);
        buildings[15] = new Tower(treeImage, 1, 1, 6, 17, 12);
        buildings[16] = new Tower(treeImage, 1, 1, 6, 17, 20);
        buildings[17] = new Tower(treeImage, 1, 1, 6, 24, 20);
        buildings[18] = new Tower(treeImage, 1, 1, 6, 24, 19);
        buildings[19] = new Tower(treeImage, 1, 1, 6, 24, 18);
        holes[0] = new Tower(hole1Image, 1, 1, 6, 23, 10);
        holes[1] = new Tower(hole1Image, 1, 1, 6, 14, 7);
        holes[2] = new Tower(hole1Image, 1, 1, 6, 8, 12);
        holes[3] = new Tower(hole1Image, 1, 1, 6, 17, 15);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 19, 19, 1, new int[][]{ { 19, 19 } }, 0, 1);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 13, 12, 8, new int[][]{ { 13, 12 } }, 0, 1);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 13, 6, 8, new int[][]{ { 13, 6 } }, 0, 1);
        enemies[4] = new Walker(shooterTexture, 14, 14, 7, 20, 7, 2, new int[][]{ { 20, 7 } }, 0, 3, 7);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 20, 12, 8, new int[][]{ { 20, 12 } }, 0, 1);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 27, 9, 2, new int[][]{ { 27, 9 } }, 0, 1);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[5]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[5]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[3]);
        addPending(buildings[5]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[5]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[5]);
        addPending(buildings[6]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[1]);
        addPending(buildings[2]);
        addPending(buildings[3]);
        addPending(buildings[4]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        clearPending();
        addPending(buildings[4]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        player = buildings[0];
        bulletCount = 15;
        sedativeCount = 1;
        firstAidCount = 1;
        GameState.timeLeft = 500000L;
        // Six enemies, all counted; the goal is building 3.
        enemiesLeft = 6;
        goalIndex = 3;
    }
    private void loadLevel3() {
        setMissionText("消灭所有敌人并移动到旁边放有红桶的深色仓库中。");
        buildings = new Tower[16];
        holes = new Tower[4];
        enemies = new Walker[7];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 26, 19);
        buildings[1] = new Tower(smallBuilding, 1, 1, 16, 19, 20);
        buildings[2] = new Tower(mediumBuilding, 2, 2, 20, 12, 13);
        buildings[3] = new Tower(largeBuilding, 3, 3, 30, 12, 7);
        buildings[4] = new Tower(hugeBuilding, 4, 2, 50, 21, 6);
        buildings[5] = new Tower(cargoImage, 1, 1, 16, 19, 12);
        buildings[6] = new Tower(mediumBuilding, 2, 2, 20, 27, 8);
        buildings[7] = new Tower(mediumBuilding, 2, 2, 20, 26, 21);
        buildings[8] = new Tower(bigTower, 3, 1, 39, 10, 7);
        buildings[9] = new Tower(bigTower, 3, 1, 39, 24, 6);
        buildings[10] = new Tower(barrelImage, 1, 1, 6, 11, 8);
        buildings[11] = new Tower(crateImage, 1, 1, 6, 25, 8);
        buildings[12] = new Tower(crateImage, 1, 1, 6, 24, 8);
        buildings[13] = new Tower(crateImage, 1, 1, 6, 23, 8);
        buildings[14] = new Tower(carImage, 1, 1, 6, 10, 10);
        buildings[15] = new Tower(crateImage, 1, 1, 6, 18, 21);
        holes[0] = new Tower(hole2Image, 1, 1, 6, 22, 21);
        holes[1] = new Tower(hole2Image, 1, 1, 6, 26, 18);
        holes[2] = new Tower(hole2Image, 1, 1, 6, 18, 12);
        holes[3] = new Tower(hole2Image, 1, 1, 6, 13, 15);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 19, 19, 1, new int[][]{ { 19, 19 } }, 0, 1);
        enemies[2] = new Walker(shooterTexture, 14, 14, 7, 13, 12, 8, new int[][]{ { 13, 12 } }, 0, 3, 7);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 13, 6, 8, new int[][]{ { 13, 6 }, { 13, 11 } }, 0, 0);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 20, 7, 2, new int[][]{ { 20, 7 } }, 0, 0);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 20, 12, 8, new int[][]{ { 20, 12 }, { 20, 19 } }, 0, 0);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 27, 9, 2, new int[][]{ { 27, 9 } }, 0, 1);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[5]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[5]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[3]);
        addPending(buildings[5]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[5]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[5]);
        addPending(buildings[6]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[1]);
        addPending(buildings[2]);
        addPending(buildings[3]);
        addPending(buildings[4]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        clearPending();
        addPending(buildings[4]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        player = buildings[0];
        bulletCount = 15;
        sedativeCount = 1;
        firstAidCount = 1;
        GameState.timeLeft = 500000L;
        // Same towers, rings and guard assignments as level 2, with different props, holes, patrol
        // paths and shooter.
        enemiesLeft = 6;
        goalIndex = 3;
    }

    private void loadLevel4() {
        setMissionText("消灭所有敌人并移动到旁边放有木箱的白色仓库中。");
        buildings = new Tower[15];
        holes = new Tower[6];
        enemies = new Walker[8];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 23, 19);
        buildings[1] = new Tower(mediumBuilding, 2, 2, 20, 16, 18);
        buildings[2] = new Tower(mediumBuilding, 2, 2, 20, 24, 13);
        buildings[3] = new Tower(smallBuilding, 1, 1, 16, 19, 12);
        buildings[4] = new Tower(smallBuilding, 1, 1, 16, 13, 12);
        buildings[5] = new Tower(largeBuilding, 3, 3, 30, 7, 12);
        buildings[6] = new Tower(hugeBuilding, 4, 2, 50, 13, 6);
        buildings[7] = new Tower(hugeBuilding, 4, 2, 50, 20, 6);
        buildings[8] = new Tower(barrelImage, 1, 1, 6, 8, 6);
        buildings[9] = new Tower(bigTower, 3, 1, 39, 16, 6);
        buildings[10] = new Tower(crateImage, 1, 1, 12, 21, 6);
        buildings[11] = new Tower(crateImage, 1, 1, 12, 12, 12);
        buildings[12] = new Tower(crateImage, 3, 3, 12, 17, 12);
        buildings[13] = new Tower(crateImage, 3, 3, 12, 18, 12);
        buildings[14] = new Tower(carImage, 3, 3, 12, 6, 5);
        holes[0] = new Tower(hole2Image, 1, 1, 12, 26, 18);
        holes[1] = new Tower(hole2Image, 1, 1, 12, 23, 7);
        holes[2] = new Tower(hole2Image, 1, 1, 12, 18, 12);
        holes[3] = new Tower(hole2Image, 1, 1, 12, 11, 12);
        holes[4] = new Tower(hole2Image, 1, 1, 12, 4, 13);
        holes[5] = new Tower(hole2Image, 1, 1, 12, 28, 13);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 17, 18, 8, new int[][]{ { 17, 18 } }, 0, 1);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 25, 13, 8, new int[][]{ { 25, 13 } }, 0, 1);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 19, 13, 2, new int[][]{ { 19, 13 }, { 19, 14 }, { 25, 14 } }, 0, 0);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 13, 13, 2, new int[][]{ { 13, 13 }, { 9, 13 }, { 18, 13 } }, 0, 0);
        enemies[5] = new Walker(shooterTexture, 14, 14, 7, 8, 12, 8, new int[][]{ { 8, 12 } }, 0, 3, 8);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 11, 7, 2, new int[][]{ { 11, 7 }, { 17, 7 } }, 0, 0);
        enemies[7] = new Walker(enemyTexture, 14, 14, 7, 18, 7, 2, new int[][]{ { 18, 7 }, { 12, 7 } }, 0, 0);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[4]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[3]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[7]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[3]);
        addPending(buildings[5]);
        addPending(buildings[6]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[4]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        // Collecting here adds 5 to bulletCount (item kind 3).
        buildings[5].setItem(3, 5, bulletImage);
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[7]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[6]);
        buildings[7].setRing(takePending());
        buildings[7].setUnit(enemies[7]);
        player = buildings[0];
        bulletCount = 10;
        sedativeCount = 1;
        firstAidCount = 1;
        GameState.timeLeft = 500000L;
        // Seven counted enemies: the array length minus the empty slot 0.
        enemiesLeft = enemies.length - 1;
        goalIndex = 7;
    }
    private void loadLevel5() {
        setMissionText("消灭两个守卫白色仓库的敌人。");
        buildings = new Tower[29];
        holes = new Tower[5];
        enemies = new Walker[10];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 27, 28);
        buildings[1] = new Tower(mediumBuilding, 2, 2, 20, 27, 20);
        buildings[2] = new Tower(mediumBuilding, 2, 2, 20, 27, 13);
        buildings[3] = new Tower(cargoImage, 1, 1, 16, 19, 20);
        buildings[4] = new Tower(smallBuilding, 1, 1, 16, 18, 13);
        buildings[5] = new Tower(largeBuilding, 3, 3, 30, 11, 27);
        buildings[6] = new Tower(largeBuilding, 3, 3, 30, 11, 20);
        buildings[7] = new Tower(largeBuilding, 3, 3, 30, 11, 13);
        buildings[8] = new Tower(hugeBuilding, 4, 2, 50, 18, 6);
        buildings[9] = new Tower(hugeBuilding, 4, 2, 50, 27, 6);
        buildings[10] = new Tower(barrelImage, 1, 1, 6, 11, 28);
        buildings[11] = new Tower(bigTower, 3, 1, 39, 10, 6);
        buildings[12] = new Tower(bigTower, 3, 1, 39, 14, 6);
        buildings[13] = new Tower(bigTower, 3, 1, 39, 22, 6);
        buildings[14] = new Tower(crateImage, 1, 1, 12, 28, 6);
        buildings[15] = new Tower(treeImage, 1, 1, 6, 11, 24);
        buildings[16] = new Tower(treeImage, 1, 1, 6, 11, 6);
        buildings[17] = new Tower(treeImage, 1, 1, 6, 23, 6);
        buildings[18] = new Tower(treeImage, 1, 1, 6, 11, 11);
        buildings[19] = new Tower(treeImage, 1, 1, 6, 18, 27);
        buildings[20] = new Tower(treeImage, 1, 1, 6, 18, 28);
        buildings[21] = new Tower(treeImage, 1, 1, 6, 18, 20);
        buildings[22] = new Tower(treeImage, 1, 1, 6, 16, 14);
        buildings[23] = new Tower(treeImage, 1, 1, 6, 17, 14);
        buildings[24] = new Tower(treeImage, 1, 1, 6, 16, 14);
        buildings[25] = new Tower(treeImage, 1, 1, 6, 25, 13);
        buildings[26] = new Tower(treeImage, 1, 1, 6, 25, 26);
        buildings[27] = new Tower(treeImage, 1, 1, 6, 25, 27);
        buildings[28] = new Tower(carImage, 1, 1, 6, 11, 15);
        holes[0] = new Tower(hole1Image, 1, 1, 6, 13, 14);
        holes[1] = new Tower(hole1Image, 1, 1, 6, 26, 9);
        holes[2] = new Tower(hole1Image, 1, 1, 6, 22, 15);
        holes[3] = new Tower(hole1Image, 1, 1, 6, 12, 22);
        holes[4] = new Tower(hole1Image, 1, 1, 6, 25, 26);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 28, 20, 8, new int[][]{ { 28, 20 } }, 0, 1);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 28, 13, 8, new int[][]{ { 28, 13 } }, 0, 1);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 20, 20, 8, new int[][]{ { 20, 20 }, { 20, 14 } }, 0, 0);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 19, 13, 8, new int[][]{ { 19, 13 }, { 19, 19 } }, 0, 0);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 12, 26, 8, new int[][]{ { 12, 26 } }, 0, 1);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 12, 19, 8, new int[][]{ { 12, 19 } }, 0, 1);
        enemies[7] = new Walker(shooterTexture, 14, 14, 7, 12, 12, 8, new int[][]{ { 12, 12 } }, 0, 3, 8);
        enemies[8] = new Walker(enemyTexture, 14, 14, 7, 16, 7, 2, new int[][]{ { 16, 7 }, { 24, 7 } }, 0, 0);
        enemies[9] = new Walker(enemyTexture, 14, 14, 7, 25, 7, 2, new int[][]{ { 25, 7 }, { 17, 7 } }, 0, 0);
        clearPending();
        addPending(buildings[1]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[3]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[4]);
        addPending(buildings[9]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[4]);
        addPending(buildings[6]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[6]);
        addPending(buildings[7]);
        addPending(buildings[8]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[6]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        // Item kind 3 with an amount of 10 bullets.
        buildings[5].setItem(3, 10, bulletImage);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[5]);
        addPending(buildings[7]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[6]);
        buildings[7].setRing(takePending());
        buildings[7].setUnit(enemies[7]);
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[9]);
        buildings[8].setRing(takePending());
        buildings[8].setUnit(enemies[8]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[8]);
        buildings[9].setRing(takePending());
        buildings[9].setUnit(enemies[9]);
        player = buildings[0];
        bulletCount = 6;
        sedativeCount = 1;
        firstAidCount = 1;
        GameState.timeLeft = 500000L;
        // This level is won by killing enemies 8 and 9; its objective does not read enemiesLeft
        // or goalIndex.
        targetEnemyA = 8;
        targetEnemyB = 9;
    }
    private void loadLevel6() {
        setMissionText("消灭所有敌人。");
        buildings = new Tower[42];
        holes = new Tower[3];
        enemies = new Walker[15];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 23, 26);
        buildings[1] = new Tower(mediumBuilding, 2, 2, 20, 24, 21);
        buildings[2] = new Tower(mediumBuilding, 2, 2, 20, 25, 17);
        buildings[3] = new Tower(mediumBuilding, 2, 2, 20, 24, 12);
        buildings[4] = new Tower(mediumBuilding, 2, 2, 20, 21, 6);
        buildings[5] = new Tower(mediumBuilding, 2, 2, 20, 15, 6);
        buildings[6] = new Tower(mediumBuilding, 2, 2, 20, 19, 10);
        buildings[7] = new Tower(mediumBuilding, 2, 2, 20, 20, 16);
        buildings[8] = new Tower(mediumBuilding, 2, 2, 20, 19, 21);
        buildings[9] = new Tower(mediumBuilding, 2, 2, 20, 15, 22);
        buildings[10] = new Tower(mediumBuilding, 2, 2, 20, 14, 17);
        buildings[11] = new Tower(mediumBuilding, 2, 2, 20, 15, 13);
        buildings[12] = new Tower(mediumBuilding, 2, 2, 20, 11, 8);
        buildings[13] = new Tower(mediumBuilding, 2, 2, 20, 9, 13);
        buildings[14] = new Tower(mediumBuilding, 2, 2, 20, 10, 18);
        buildings[15] = new Tower(crateImage, 1, 1, 12, 24, 22);
        buildings[16] = new Tower(crateImage, 1, 1, 12, 25, 18);
        buildings[17] = new Tower(barrelImage, 1, 1, 6, 24, 13);
        buildings[18] = new Tower(crateImage, 1, 1, 12, 21, 7);
        buildings[19] = new Tower(barrelImage, 1, 1, 6, 15, 7);
        buildings[20] = new Tower(barrelImage, 1, 1, 6, 19, 11);
        buildings[21] = new Tower(barrelImage, 1, 1, 6, 20, 17);
        buildings[22] = new Tower(crateImage, 1, 1, 12, 19, 22);
        buildings[23] = new Tower(barrelImage, 1, 1, 6, 15, 23);
        buildings[24] = new Tower(crateImage, 1, 1, 12, 14, 18);
        buildings[25] = new Tower(barrelImage, 1, 1, 6, 15, 14);
        buildings[26] = new Tower(crateImage, 1, 1, 12, 11, 11);
        buildings[27] = new Tower(barrelImage, 1, 1, 6, 9, 14);
        buildings[28] = new Tower(crateImage, 1, 1, 12, 10, 19);
        buildings[29] = new Tower(treeImage, 1, 1, 12, 10, 20);
        buildings[30] = new Tower(treeImage, 1, 1, 12, 17, 25);
        buildings[31] = new Tower(treeImage, 1, 1, 12, 17, 24);
        buildings[32] = new Tower(treeImage, 1, 1, 12, 24, 23);
        buildings[33] = new Tower(treeImage, 1, 1, 12, 24, 24);
        buildings[34] = new Tower(treeImage, 1, 1, 12, 24, 25);
        buildings[35] = new Tower(treeImage, 1, 1, 12, 15, 15);
        buildings[36] = new Tower(treeImage, 1, 1, 12, 16, 15);
        buildings[37] = new Tower(treeImage, 1, 1, 12, 24, 10);
        buildings[38] = new Tower(treeImage, 1, 1, 12, 21, 4);
        buildings[39] = new Tower(treeImage, 1, 1, 12, 11, 6);
        buildings[40] = new Tower(treeImage, 1, 1, 12, 10, 9);
        buildings[41] = new Tower(carImage, 1, 1, 12, 10, 16);
        holes[0] = new Tower(hole1Image, 1, 1, 12, 12, 21);
        holes[1] = new Tower(hole1Image, 1, 1, 12, 21, 14);
        holes[2] = new Tower(hole1Image, 1, 1, 12, 15, 10);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 25, 21, 8, new int[][]{ { 25, 21 } }, 0, 1);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 26, 17, 8, new int[][]{ { 26, 17 } }, 0, 1);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 25, 12, 8, new int[][]{ { 25, 12 } }, 0, 1);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 22, 6, 8, new int[][]{ { 22, 6 } }, 0, 1);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 16, 6, 8, new int[][]{ { 16, 6 } }, 0, 1);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 20, 10, 8, new int[][]{ { 20, 10 } }, 0, 1);
        enemies[7] = new Walker(enemyTexture, 14, 14, 7, 21, 16, 8, new int[][]{ { 21, 16 } }, 0, 1);
        enemies[8] = new Walker(enemyTexture, 14, 14, 7, 20, 21, 8, new int[][]{ { 20, 21 } }, 0, 1);
        enemies[9] = new Walker(enemyTexture, 14, 14, 7, 16, 22, 8, new int[][]{ { 16, 22 } }, 0, 1);
        enemies[10] = new Walker(enemyTexture, 14, 14, 7, 15, 17, 8, new int[][]{ { 15, 17 } }, 0, 1);
        enemies[11] = new Walker(enemyTexture, 14, 14, 7, 16, 13, 8, new int[][]{ { 16, 13 } }, 0, 1);
        enemies[12] = new Walker(enemyTexture, 14, 14, 7, 12, 9, 8, new int[][]{ { 12, 9 } }, 0, 1);
        enemies[13] = new Walker(shooterTexture, 14, 14, 7, 10, 13, 8, new int[][]{ { 10, 13 } }, 0, 3, 8);
        enemies[14] = new Walker(enemyTexture, 14, 14, 7, 11, 18, 8, new int[][]{ { 11, 18 } }, 0, 1);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[8]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[7]);
        addPending(buildings[8]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[3]);
        addPending(buildings[7]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[6]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[5]);
        addPending(buildings[6]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[6]);
        addPending(buildings[11]);
        addPending(buildings[12]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[4]);
        addPending(buildings[5]);
        addPending(buildings[11]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        addPending(buildings[6]);
        addPending(buildings[8]);
        addPending(buildings[10]);
        addPending(buildings[11]);
        buildings[7].setRing(takePending());
        buildings[7].setUnit(enemies[7]);
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[1]);
        addPending(buildings[7]);
        addPending(buildings[9]);
        addPending(buildings[10]);
        buildings[8].setRing(takePending());
        buildings[8].setUnit(enemies[8]);
        clearPending();
        addPending(buildings[8]);
        addPending(buildings[10]);
        addPending(buildings[14]);
        buildings[9].setRing(takePending());
        buildings[9].setUnit(enemies[9]);
        clearPending();
        addPending(buildings[8]);
        addPending(buildings[9]);
        addPending(buildings[11]);
        addPending(buildings[13]);
        addPending(buildings[14]);
        buildings[10].setRing(takePending());
        buildings[10].setUnit(enemies[10]);
        clearPending();
        addPending(buildings[5]);
        addPending(buildings[6]);
        addPending(buildings[7]);
        addPending(buildings[10]);
        addPending(buildings[12]);
        addPending(buildings[13]);
        buildings[11].setRing(takePending());
        buildings[11].setUnit(enemies[11]);
        clearPending();
        addPending(buildings[5]);
        addPending(buildings[11]);
        addPending(buildings[13]);
        buildings[12].setRing(takePending());
        buildings[12].setUnit(enemies[12]);
        clearPending();
        addPending(buildings[10]);
        addPending(buildings[12]);
        addPending(buildings[14]);
        buildings[13].setRing(takePending());
        buildings[13].setUnit(enemies[13]);
        clearPending();
        addPending(buildings[9]);
        addPending(buildings[10]);
        addPending(buildings[13]);
        buildings[14].setRing(takePending());
        buildings[14].setUnit(enemies[14]);
        player = buildings[0];
        bulletCount = 30;
        sedativeCount = 3;
        firstAidCount = 1;
        GameState.timeLeft = 700000L;
        // 14 counted enemies; this level has no goal building.
        enemiesLeft = enemies.length - 1;
    }
    private void loadLevel7() {
        setMissionText("消灭所有敌人，并且移动到旁边放有木箱的小屋中。");
        buildings = new Tower[26];
        // No holes on this level, so paintSprites skips them.
        holes = null;
        enemies = new Walker[10];
        buildings[0] = new Tower(largeBuilding, 3, 3, 30, 29, 25);
        buildings[1] = new Tower(largeBuilding, 3, 3, 30, 21, 26);
        buildings[2] = new Tower(smallBuilding, 1, 1, 16, 21, 19);
        buildings[3] = new Tower(hugeBuilding, 4, 2, 50, 23, 12);
        buildings[4] = new Tower(mediumBuilding, 2, 2, 20, 25, 6);
        buildings[5] = new Tower(smallBuilding, 1, 1, 16, 14, 3);
        buildings[6] = new Tower(hugeBuilding, 4, 2, 50, 12, 8);
        buildings[7] = new Tower(mediumBuilding, 2, 2, 20, 7, 11);
        buildings[8] = new Tower(largeBuilding, 3, 3, 30, 12, 19);
        buildings[9] = new Tower(smallBuilding, 1, 1, 16, 7, 22);
        buildings[10] = new Tower(bigTower, 3, 1, 39, 19, 26);
        buildings[11] = new Tower(cargoImage, 1, 1, 16, 21, 18);
        buildings[12] = new Tower(crateImage, 1, 1, 12, 25, 7);
        buildings[13] = new Tower(cargoImage, 1, 1, 16, 15, 3);
        buildings[14] = new Tower(mediumBuilding, 2, 2, 20, 7, 9);
        buildings[15] = new Tower(mediumBuilding, 2, 2, 20, 7, 13);
        buildings[16] = new Tower(cargoImage, 1, 1, 16, 6, 22);
        buildings[17] = new Tower(mediumBuilding, 2, 2, 20, 12, 21);
        buildings[18] = new Tower(treeImage, 2, 2, 20, 12, 22);
        buildings[19] = new Tower(treeImage, 2, 2, 20, 18, 24);
        buildings[20] = new Tower(treeImage, 2, 2, 20, 28, 25);
        buildings[21] = new Tower(treeImage, 2, 2, 20, 29, 25);
        buildings[22] = new Tower(treeImage, 2, 2, 20, 23, 18);
        buildings[23] = new Tower(carImage, 2, 2, 20, 10, 10);
        buildings[24] = new Tower(treeImage, 2, 2, 20, 23, 19);
        buildings[25] = new Tower(treeImage, 2, 2, 20, 25, 11);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 22, 25, 8, new int[][]{ { 22, 25 }, { 22, 21 } }, 0, 0);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 21, 20, 8, new int[][]{ { 21, 20 }, { 21, 23 } }, 0, 0);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 22, 13, 8, new int[][]{ { 22, 13 }, { 25, 13 } }, 0, 0);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 26, 6, 8, new int[][]{ { 26, 4 }, { 18, 13 } }, 0, 0);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 14, 4, 8, new int[][]{ { 14, 4 }, { 14, 9 } }, 0, 0);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 11, 9, 8, new int[][]{ { 11, 9 }, { 12, 9 }, { 12, 17 } }, 0, 0);
        enemies[7] = new Walker(shooterTexture, 14, 14, 7, 8, 11, 8, new int[][]{ { 8, 11 }, { 8, 21 } }, 0, 3, 8);
        enemies[8] = new Walker(enemyTexture, 14, 14, 7, 13, 18, 8, new int[][]{ { 13, 18 }, { 13, 9 } }, 0, 0);
        enemies[9] = new Walker(enemyTexture, 14, 14, 7, 8, 22, 8, new int[][]{ { 8, 22 }, { 8, 12 } }, 0, 0);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[8]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[1]);
        addPending(buildings[3]);
        addPending(buildings[8]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[5]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[5]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[4]);
        addPending(buildings[6]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        clearPending();
        addPending(buildings[5]);
        addPending(buildings[7]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        clearPending();
        addPending(buildings[6]);
        addPending(buildings[8]);
        buildings[7].setRing(takePending());
        buildings[7].setUnit(enemies[7]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        addPending(buildings[7]);
        addPending(buildings[9]);
        buildings[8].setRing(takePending());
        buildings[8].setUnit(enemies[8]);
        clearPending();
        addPending(buildings[8]);
        buildings[9].setRing(takePending());
        buildings[9].setUnit(enemies[9]);
        player = buildings[0];
        bulletCount = 15;
        sedativeCount = 2;
        firstAidCount = 1;
        GameState.timeLeft = 500000L;
        enemiesLeft = enemies.length - 1;
        // The goal is building 4.
        goalIndex = 4;
    }
    private void loadLevel8() {
        setMissionText("消灭所有敌人，并且移动到旁边放有木箱的深色仓库中。");
        holes = null;
        buildings = new Tower[29];
        enemies = new Walker[13];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 30, 21);
        buildings[1] = new Tower(smallBuilding, 1, 1, 16, 26, 24);
        buildings[2] = new Tower(largeBuilding, 3, 3, 30, 24, 17);
        buildings[3] = new Tower(hugeBuilding, 4, 2, 50, 26, 10);
        buildings[4] = new Tower(hugeBuilding, 4, 2, 50, 18, 5);
        buildings[5] = new Tower(hugeBuilding, 4, 2, 50, 11, 8);
        buildings[6] = new Tower(cargoImage, 1, 1, 16, 17, 11);
        buildings[7] = new Tower(mediumBuilding, 2, 2, 20, 15, 15);
        buildings[8] = new Tower(mediumBuilding, 2, 2, 20, 9, 15);
        buildings[9] = new Tower(mediumBuilding, 2, 2, 20, 19, 21);
        buildings[10] = new Tower(largeBuilding, 3, 3, 30, 23, 29);
        buildings[11] = new Tower(largeBuilding, 3, 3, 30, 14, 23);
        buildings[12] = new Tower(mediumBuilding, 2, 2, 20, 6, 18);
        buildings[13] = new Tower(bigTower, 3, 1, 39, 20, 29);
        buildings[14] = new Tower(crateImage, 1, 1, 12, 24, 18);
        buildings[15] = new Tower(bigTower, 3, 1, 39, 29, 10);
        buildings[16] = new Tower(bigTower, 3, 1, 39, 7, 8);
        buildings[17] = new Tower(barrelImage, 1, 1, 6, 6, 19);
        buildings[18] = new Tower(crateImage, 1, 1, 12, 27, 9);
        buildings[19] = new Tower(carImage, 1, 1, 12, 13, 8);
        buildings[20] = new Tower(treeImage, 1, 1, 12, 6, 9);
        buildings[21] = new Tower(treeImage, 1, 1, 12, 6, 10);
        buildings[22] = new Tower(treeImage, 1, 1, 12, 6, 11);
        buildings[23] = new Tower(treeImage, 1, 1, 12, 15, 16);
        buildings[24] = new Tower(treeImage, 1, 1, 12, 14, 24);
        buildings[25] = new Tower(treeImage, 1, 1, 12, 14, 25);
        buildings[26] = new Tower(treeImage, 1, 1, 12, 14, 26);
        buildings[27] = new Tower(carImage, 1, 1, 12, 19, 28);
        buildings[28] = new Tower(treeImage, 1, 1, 12, 28, 20);
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 27, 24, 8, new int[][]{ { 27, 24 }, { 27, 29 }, { 24, 29 } }, 0, 0);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 25, 16, 8, new int[][]{ { 25, 16 }, { 25, 12 } }, 0, 0);
        enemies[3] = new Walker(enemyTexture, 14, 14, 7, 25, 11, 8, new int[][]{ { 25, 11 }, { 25, 15 } }, 0, 0);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 17, 6, 8, new int[][]{ { 17, 6 }, { 17, 10 } }, 0, 0);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 10, 9, 8, new int[][]{ { 10, 9 }, { 10, 14 } }, 0, 0);
        enemies[6] = new Walker(enemyTexture, 14, 14, 7, 18, 11, 8, new int[][]{ { 18, 11 }, { 18, 6 } }, 0, 0);
        enemies[7] = new Walker(enemyTexture, 14, 14, 7, 16, 15, 8, new int[][]{ { 16, 15 } }, 0, 0);
        enemies[8] = new Walker(shooterTexture, 14, 14, 7, 10, 15, 8, new int[][]{ { 10, 15 } }, 0, 3, 8);
        enemies[9] = new Walker(enemyTexture, 14, 14, 7, 20, 21, 8, new int[][]{ { 20, 21 }, { 20, 16 }, { 16, 16 } }, 0, 0);
        enemies[10] = new Walker(enemyTexture, 14, 14, 7, 24, 29, 8, new int[][]{ { 24, 29 }, { 26, 29 }, { 26, 25 } }, 0, 0);
        enemies[11] = new Walker(enemyTexture, 14, 14, 7, 15, 23, 8, new int[][]{ { 15, 23 }, { 15, 19 }, { 7, 19 } }, 0, 0);
        enemies[12] = new Walker(enemyTexture, 14, 14, 7, 7, 18, 8, new int[][]{ { 7, 18 }, { 14, 18 }, { 14, 20 } }, 0, 0);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[9]);
        addPending(buildings[10]);
        buildings[1].setRing(takePending());
        buildings[1].setUnit(enemies[1]);
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[1]);
        addPending(buildings[3]);
        addPending(buildings[6]);
        addPending(buildings[7]);
        addPending(buildings[9]);
        buildings[2].setRing(takePending());
        buildings[2].setUnit(enemies[2]);
        // Item kind 2 adds 2 to sedativeCount.
        buildings[2].setItem(2, 2, ataracticImage);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[6]);
        buildings[3].setRing(takePending());
        buildings[3].setUnit(enemies[3]);
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[5]);
        addPending(buildings[6]);
        buildings[4].setRing(takePending());
        buildings[4].setUnit(enemies[4]);
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[6]);
        addPending(buildings[7]);
        addPending(buildings[8]);
        buildings[5].setRing(takePending());
        buildings[5].setUnit(enemies[5]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[3]);
        addPending(buildings[4]);
        addPending(buildings[5]);
        addPending(buildings[7]);
        buildings[6].setRing(takePending());
        buildings[6].setUnit(enemies[6]);
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[6]);
        addPending(buildings[8]);
        addPending(buildings[9]);
        buildings[7].setRing(takePending());
        buildings[7].setUnit(enemies[7]);
        clearPending();
        addPending(buildings[5]);
        addPending(buildings[7]);
        addPending(buildings[11]);
        addPending(buildings[12]);
        buildings[8].setRing(takePending());
        buildings[8].setUnit(enemies[8]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[2]);
        addPending(buildings[7]);
        addPending(buildings[10]);
        addPending(buildings[11]);
        buildings[9].setRing(takePending());
        buildings[9].setUnit(enemies[9]);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[9]);
        addPending(buildings[11]);
        buildings[10].setRing(takePending());
        buildings[10].setUnit(enemies[10]);
        clearPending();
        addPending(buildings[7]);
        addPending(buildings[8]);
        addPending(buildings[9]);
        addPending(buildings[10]);
        addPending(buildings[12]);
        buildings[11].setRing(takePending());
        buildings[11].setUnit(enemies[11]);
        clearPending();
        addPending(buildings[8]);
        addPending(buildings[11]);
        buildings[12].setRing(takePending());
        buildings[12].setUnit(enemies[12]);
        // Item kind 3 with an amount of 15 bullets.
        buildings[12].setItem(3, 15, bulletImage);
        player = buildings[0];
        bulletCount = 15;
        sedativeCount = 1;
        firstAidCount = 1;
        GameState.timeLeft = 700000L;
        enemiesLeft = enemies.length - 1;
        // The goal is building 2.
        goalIndex = 2;
    }
    private void loadLevel9() {
        setMissionText("消灭恐怖分子的头目“利齿”。");
        holes = null;
        buildings = new Tower[30];
        enemies = new Walker[10];
        buildings[0] = new Tower(mediumBuilding, 2, 2, 20, 17, 17);
        buildings[1] = new Tower(mediumBuilding, 2, 2, 20, 4, 9);
        buildings[2] = new Tower(hugeBuilding, 4, 2, 50, 11, 5);
        buildings[3] = new Tower(largeBuilding, 3, 3, 30, 8, 21);
        buildings[4] = new Tower(cargoImage, 1, 1, 16, 11, 13);
        buildings[5] = new Tower(mediumBuilding, 2, 2, 20, 16, 5);
        buildings[6] = new Tower(smallBuilding, 1, 1, 16, 15, 24);
        buildings[7] = new Tower(mediumBuilding, 2, 2, 20, 22, 11);
        buildings[8] = new Tower(mediumBuilding, 2, 2, 20, 14, 29);
        buildings[9] = new Tower(smallBuilding, 1, 1, 16, 26, 27);
        buildings[10] = new Tower(hugeBuilding, 4, 2, 50, 31, 18);
        buildings[11] = new Tower(mediumBuilding, 2, 2, 20, 16, 7);
        buildings[12] = new Tower(hugeBuilding, 4, 2, 50, 7, 5);
        buildings[13] = new Tower(mediumBuilding, 2, 2, 20, 4, 11);
        buildings[14] = new Tower(barrelImage, 1, 1, 6, 16, 3);
        buildings[15] = new Tower(bigTower, 3, 1, 39, 5, 21);
        buildings[16] = new Tower(smallBuilding, 1, 1, 16, 22, 9);
        buildings[17] = new Tower(bigTower, 3, 1, 39, 27, 18);
        buildings[18] = new Tower(barrelImage, 1, 1, 6, 31, 19);
        buildings[19] = new Tower(cargoImage, 1, 1, 16, 27, 27);
        buildings[20] = new Tower(cargoImage, 1, 1, 16, 16, 24);
        buildings[21] = new Tower(bigTower, 3, 1, 39, 19, 3);
        buildings[22] = new Tower(bigTower, 3, 1, 39, 11, 29);
        buildings[23] = new Tower(crateImage, 1, 1, 12, 12, 29);
        buildings[24] = new Tower(smallBuilding, 1, 1, 16, 10, 13);
        buildings[25] = new Tower(smallBuilding, 1, 1, 16, 12, 12);
        buildings[26] = new Tower(barrelImage, 1, 1, 6, 16, 18);
        buildings[27] = new Tower(barrelImage, 1, 1, 6, 17, 18);
        buildings[28] = new Tower(treeImage, 1, 1, 6, 4, 7);
        buildings[29] = new Tower(treeImage, 1, 1, 6, 5, 20);
        // Here the rings are set before the enemies exist; the setUnit calls follow once the
        // enemies are made.
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[6]);
        addPending(buildings[7]);
        addPending(buildings[10]);
        addPending(buildings[24]);
        buildings[0].setRing(takePending());
        clearPending();
        addPending(buildings[4]);
        addPending(buildings[3]);
        addPending(buildings[1]);
        addPending(buildings[2]);
        addPending(buildings[0]);
        buildings[24].setRing(takePending());
        clearPending();
        addPending(buildings[2]);
        addPending(buildings[3]);
        buildings[1].setRing(takePending());
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[4]);
        addPending(buildings[5]);
        addPending(buildings[13]);
        buildings[2].setRing(takePending());
        // Item kind 2 with an amount of one sedative.
        buildings[2].setItem(2, 1, ataracticImage);
        clearPending();
        addPending(buildings[1]);
        addPending(buildings[4]);
        addPending(buildings[6]);
        addPending(buildings[8]);
        buildings[3].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[3]);
        addPending(buildings[5]);
        buildings[4].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[2]);
        addPending(buildings[4]);
        addPending(buildings[7]);
        buildings[5].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[3]);
        addPending(buildings[8]);
        addPending(buildings[9]);
        buildings[6].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[10]);
        addPending(buildings[5]);
        buildings[7].setRing(takePending());
        clearPending();
        addPending(buildings[3]);
        addPending(buildings[6]);
        buildings[8].setRing(takePending());
        clearPending();
        addPending(buildings[6]);
        addPending(buildings[10]);
        buildings[9].setRing(takePending());
        clearPending();
        addPending(buildings[0]);
        addPending(buildings[7]);
        addPending(buildings[9]);
        buildings[10].setRing(takePending());
        enemies[1] = new Walker(enemyTexture, 14, 14, 7, 12, 13, 8, new int[][]{ { 12, 13 } }, 0, 1);
        enemies[2] = new Walker(enemyTexture, 14, 14, 7, 11, 14, 2, new int[][]{ { 11, 14 } }, 0, 1);
        enemies[3] = new Walker(shooterTexture, 14, 14, 7, 9, 20, 8, new int[][]{ { 9, 23 }, { 9, 17 } }, 0, 3, 8);
        enemies[4] = new Walker(enemyTexture, 14, 14, 7, 17, 25, 8, new int[][]{ { 17, 25 }, { 23, 25 } }, 0, 0);
        enemies[5] = new Walker(enemyTexture, 14, 14, 7, 5, 9, 8, new int[][]{ { 5, 9 } }, 0, 1);
        enemies[6] = new Walker(shooterTexture, 14, 14, 7, 28, 27, 8, new int[][]{ { 28, 27 }, { 28, 20 } }, 0, 0);
        enemies[7] = new Walker(enemyTexture, 14, 14, 7, 29, 19, 2, new int[][]{ { 29, 19 } }, 0, 1);
        enemies[8] = new Walker(enemyTexture, 14, 14, 7, 22, 12, 8, new int[][]{ { 22, 12 }, { 22, 16 }, { 26, 16 } }, 0, 0);
        enemies[9] = new Walker(shooterTexture, 14, 14, 7, 17, 8, 8, new int[][]{ { 17, 8 }, { 14, 8 }, { 14, 14 } }, 0, 3, 8);
        player = buildings[0];
        buildings[24].setUnit(enemies[1]);
        buildings[4].setUnit(enemies[2]);
        buildings[3].setUnit(enemies[3]);
        buildings[6].setUnit(enemies[4]);
        buildings[1].setUnit(enemies[5]);
        buildings[9].setUnit(enemies[6]);
        buildings[10].setUnit(enemies[7]);
        buildings[7].setUnit(enemies[8]);
        buildings[13].setUnit(enemies[9]);
        player = buildings[0];
        bulletCount = 10;
        sedativeCount = 1;
        firstAidCount = 0;
        GameState.timeLeft = 500000L;
        // The win needs only enemy 5 dead, the guard of building 1. enemiesLeft and goalIndex are
        // not read on this level.
        targetEnemyIndex = 5;
    }

    /**
     * Reloads the two splash images if they were freed, then reveals the slogan from left to right
     * as splashTick grows.
     */
    private void paintSplash(Graphics graphics) {
        try {
            if (monternetImage == null) {
                monternetImage = Image.createImage("/monternet.png");
            }
            if (sloganImage == null) {
                sloganImage = Image.createImage("/slogan.png");
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        int width = monternetImage.getWidth();
        int height = monternetImage.getHeight();
        int sloganWidth = sloganImage.getWidth();
        int sloganHeight = sloganImage.getHeight();
        int anchor = Graphics.TOP | Graphics.LEFT;
        int logoX = screenWidth / 2 - width / 2;
        int logoY = screenHeight / 2 - (height + sloganHeight) / 2;
        int sloganAnchor = Graphics.TOP | Graphics.LEFT;
        int sloganX = screenWidth / 2 - sloganWidth / 2;
        int sloganY = logoY + height;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(monternetImage, logoX, logoY, anchor);
        // Integer division comes first: a 150 px slogan grows by 7 px per tick, to 70 px at tick
        // 10 and 140 px at tick 20.
        graphics.setClip(sloganX, sloganY, sloganWidth / splashTickMax * splashTick, sloganHeight);
        graphics.drawImage(sloganImage, sloganX, sloganY, sloganAnchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
    }
    private void handleSplashKey(int keyCode) {
    }
    /**
     * The bar width is rounded down to a multiple of loader.totalResources, which must be above 0.
     * Half of 176 is 88, so 10 resources give an 80 px bar at 8 px per loaded resource.
     */
    private void paintLoading(Graphics graphics) {
        int centerX = screenWidth / 2;
        int textY = screenHeight / 2 + 22;
        int halfW = screenWidth / 2;
        int barW = halfW - halfW % loader.totalResources;
        int barX = centerX - barW / 2;
        int barY = textY + 8;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(raymobileImage, centerX, textY - 22, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0);
        graphics.drawString("载入中，请稍候...", centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawRect(barX, barY, barW, 8);
        graphics.setColor(16711680);
        // The fill is 1 px narrower than the loaded part so it stays inside the border.
        graphics.fillRect(barX + 1, barY + 1, barW / loader.totalResources * loader.loadedCount - 1, 8 - 1);
        graphics.setColor(0);
    }

    /**
     * Five items 20 px apart in an 80×120 box; the selected item is marked by its outline colour.
     */
    private void paintPauseMenu(Graphics graphics) {
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        int boxX = centerX - 80 / 2;
        int boxY = centerY - 120 / 2;
        int textX = centerX;
        int firstY = boxY + 6;
        int normalColor = 17578;
        int selectedColor = 16777215;
        int highlight = 15662882;
        int lineH = 20;
        graphics.setColor(8421504);
        graphics.fillRoundRect(boxX, boxY, 80, 120, 20, 20);
        graphics.setColor(0);
        graphics.drawRoundRect(boxX, boxY, 80, 120, 20, 20);
        paintOutlinedText(graphics, "返回游戏", textX, firstY + 0 * lineH, normalColor, menuIndex == 0 ? highlight : selectedColor, Graphics.TOP | Graphics.HCENTER);
        paintOutlinedText(graphics, "帮助", textX, firstY + 1 * lineH, normalColor, menuIndex == 1 ? highlight : selectedColor, Graphics.TOP | Graphics.HCENTER);
        int colorSound = menuIndex == 2 ? highlight : selectedColor;
        String soundLabel;
        if (soundOn) {
            soundLabel = "声音 [开]";
        }
        else {
            soundLabel = "声音 [关]";
        }
        paintOutlinedText(graphics, soundLabel, textX, firstY + 2 * lineH, normalColor, colorSound, Graphics.TOP | Graphics.HCENTER);
        paintOutlinedText(graphics, "主菜单", textX, firstY + 3 * lineH, normalColor, menuIndex == 3 ? highlight : selectedColor, Graphics.TOP | Graphics.HCENTER);
        paintOutlinedText(graphics, "退出游戏", textX, firstY + 4 * lineH, normalColor, menuIndex == 4 ? highlight : selectedColor, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0);
    }
    /**
     * Up and down wrap around the five items, confirm acts on the selection, and the left soft key
     * resumes.
     */
    private void handlePauseKey(int keyCode) {
        switch (keyCode) {
        case 1:
        case 50:
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex += menuSize;
            }
            break;
        case 6:
        case 56:
            menuIndex++;
            menuIndex %= menuSize;
            break;
        case 20:
        case 22:
        case 53:
            switch (menuIndex) {
            case 0:
                setState(pausedState);
                paused = false;
                break;
            case 1:
                helpReturnState = 2048;
                setState(256);
                break;
            case 2:
                toggleSound();
                break;
            case 3:
                // Returning to the title unloads the game images; the run score is not saved on
                // this path.
                loader.unloadImages();
                setState(32);
                break;
            case 4:
                exitGame();
                break;
            }
            break;
        case 21:
            setState(pausedState);
            paused = false;
            break;
        }
    }

    /**
     * Shows one page of seven lines starting at helpPageIndex × 7, with arrows when a previous or
     * next page exists.
     */
    private void paintHelp(Graphics graphics) {
        int lineH = 20;
        int lineX = 8;
        int centerX = screenWidth / 2;
        int normalColor = 17578;
        int selectedColor = 16777215;
        int anchor = Graphics.TOP | Graphics.LEFT;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        paintOutlinedText(graphics, "帮助", centerX, 10, normalColor, 15662882, Graphics.TOP | Graphics.HCENTER);
        int y = 10 + 20;
        int start = helpPageIndex * helpLinesPerPage;
        int end = start + helpLinesPerPage;
        if (end > helpPages.length) {
            end = helpPages.length;
        }
        int line = start;
        while (line < end) {
            paintOutlinedText(graphics, helpPages[line], lineX, y, normalColor, selectedColor, anchor);
            line++;
            y += lineH;
        }
        paintSoftKeys(graphics, "返回", null, null);
        if (helpPageIndex < helpPageCount - 1) {
            graphics.drawString("->", screenCenterX + 10, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (helpPageIndex > 0) {
            graphics.drawString("<-", screenCenterX - 10, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Left and right turn pages, held between 0 and helpPageCount − 1.
     */
    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
        case 2:
        case 52:
            helpPageIndex--;
            if (helpPageIndex < 0) {
                helpPageIndex = 0;
            }
            break;
        case 5:
        case 54:
            helpPageIndex++;
            if (helpPageIndex >= helpPageCount) {
                helpPageIndex = helpPageCount - 1;
            }
            break;
        case 21:
            setState(helpReturnState);
            break;
        }
    }

    /**
     * Only a score above the current lowest is taken. It replaces the last entry and repeated
     * passes bubble it up, keeping the table descending; a score equal to the lowest is not added.
     */
    private void insertScore(int score) {
        if (highScores[highScores.length - 1] < score) {
            highScores[highScores.length - 1] = score;
            for (int i = 0; i < highScores.length; i++) {
                for (int j = highScores.length - 1; j > 0; j--) {
                    if (highScores[j] > highScores[j - 1]) {
                        int tmp = highScores[j];
                        highScores[j] = highScores[j - 1];
                        highScores[j - 1] = tmp;
                    }
                }
            }
        }
    }
    /**
     * Big-endian: 258 becomes 0, 0, 1, 2.
     */
    public static void writeInt(int value, byte[] buffer) {
        buffer[0] = (byte)(value >> 24 & 0xff);
        buffer[1] = (byte)(value >> 16 & 0xff);
        buffer[2] = (byte)(value >> 8 & 0xff);
        buffer[3] = (byte)(value & 0xff);
    }
    /**
     * Inverse of writeInt. Masking each byte avoids sign extension, so bytes 0, 0, 1, 2 give 258.
     */
    public static int readInt(byte[] buffer) {
        return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
    }
    // Record layout: one 4-byte record per high score, then a 1-byte sound flag.
    private void openRecords() {
        try {
            // Opens the store, creating it if missing; a new store gets 10 zero scores and a sound
            // flag of 1, which means on.
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < highScores.length; i++) {
                    store.addRecord(recordBuffer, 0, recordBuffer.length);
                }
                store.addRecord(new byte[] { 1 }, 0, 1);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Record ids start at 1, so the scores are ids 1–10 and the sound flag is id 11.
     */
    private void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", true);
            for (int i = 1; i <= highScores.length; i++) {
                store.getRecord(i, recordBuffer, 0);
                highScores[i - 1] = readInt(recordBuffer);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reseeds an empty store with the same layout as openRecords, so setRecord finds ids 1–10.
     */
    private void saveScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < highScores.length; i++) {
                    store.addRecord(recordBuffer, 0, recordBuffer.length);
                }
                store.addRecord(new byte[] { 1 }, 0, 1);
            }
            for (int i = 1; i <= highScores.length; i++) {
                writeInt(highScores[i - 1], recordBuffer);
                store.setRecord(i, recordBuffer, 0, recordBuffer.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the sound flag to record 11. The store is opened without creation, so it must already
     * exist.
     */
    private void saveSound() {
        try {
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", false);
            byte[] flag = new byte[1];
            if (soundOn) {
                flag[0] = 1;
            }
            else {
                flag[0] = 0;
            }
            store.setRecord(highScores.length + 1, flag, 0, 1);
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any flag value other than 1 means sound off.
     */
    private void loadSound() {
        try {
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", false);
            byte[] flag = new byte[1];
            store.getRecord(highScores.length + 1, flag, 0);
            if (flag[0] == 1) {
                soundOn = true;
            }
            else {
                soundOn = false;
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows ranks 1–8; the last two of the ten saved scores are not listed.
     */
    private void paintScores(Graphics graphics) {
        int leftX = screenWidth / 4;
        int leftAnchor = Graphics.TOP | Graphics.HCENTER;
        int rightX = screenWidth * 3 / 4;
        int rightAnchor = Graphics.TOP | Graphics.HCENTER;
        int rowH = 18;
        int rows = 8;
        int normalColor = 17578;
        int selectedColor = 16777215;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        paintOutlinedText(graphics, "名次", leftX, 10, normalColor, 15662882, Graphics.TOP | Graphics.HCENTER);
        paintOutlinedText(graphics, "分数", rightX, 10, normalColor, 15662882, Graphics.TOP | Graphics.HCENTER);
        int startY = 10 + (rowH + 10);
        for (int i = 0; i < rows; i++) {
            paintOutlinedText(graphics, String.valueOf(i + 1), leftX, startY + i * rowH, normalColor, selectedColor, leftAnchor);
            paintOutlinedText(graphics, String.valueOf(highScores[i]), rightX, startY + i * rowH, normalColor, selectedColor, rightAnchor);
        }
        paintSoftKeys(graphics, "返回", null, null);
    }

    /**
     * Only the left soft key acts, returning to the title.
     */
    private void handleScoresKey(int keyCode) {
        switch (keyCode) {
        case 21:
            setState(32);
            break;
        }
    }

    private void paintSoundMenu(Graphics graphics) {
        int normalColor = 17578;
        int selectedColor = 16777215;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        paintOutlinedText(graphics, "声音：", screenCenterX, 40, normalColor, selectedColor, Graphics.TOP | Graphics.HCENTER);
        if (soundOn) {
            paintOutlinedText(graphics, "开", screenCenterX, 80, normalColor, selectedColor, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            paintOutlinedText(graphics, "关", screenCenterX, 80, normalColor, selectedColor, Graphics.TOP | Graphics.HCENTER);
        }
        paintSoftKeys(graphics, "返回", null, "改变");
    }

    /**
     * The left soft key returns to the title; the right soft key toggles the sound setting and
     * saves it.
     */
    private void handleSoundKey(int keyCode) {
        switch (keyCode) {
        case 21:
            setState(32);
            break;
        case 22:
            toggleSound();
            break;
        }
    }

    /**
     * Until the first key, only the intro picture is drawn. After that come six menu images 20 px
     * apart from y 78, the selected one redrawn in its highlighted form, and a marker box that
     * alternates between two images and bobs by 1 px on each paint.
     */
    private void paintTitle(Graphics graphics) {
        if (titleFirstShown) {
            graphics.drawImage(titleFirstImage, 0, 0, 0);
            return;
        }
        if (titleOffset > -500) {
            titleOffset -= 30;
        }
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleImages[0], 50, 78, 0);
        graphics.drawImage(titleImages[1], 50, 98, 0);
        graphics.drawImage(titleImages[2], 50, 118, 0);
        graphics.drawImage(titleImages[3], 50, 138, 0);
        graphics.drawImage(titleImages[4], 50, 158, 0);
        graphics.drawImage(titleImages[5], 50, 178, 0);
        graphics.drawImage(boxImages[titleTick % 2], 100, 78 + 20 * titleSelection + titleTick % 2, 0);
        titleTick++;
        if (titleTick > 100) {
            titleTick = 0;
        }
        graphics.drawImage(titleSelImages[titleSelection], 50, 78 + 20 * titleSelection, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString("选择", 136, 188, 0);
    }

    /**
     * The first key on the title only dismisses the intro picture.
     */
    private void handleTitleKey(int keyCode) {
        if (!titleFirstShown) {
            switch (keyCode) {
            case 1:
            case 50:
                titleSelection--;
                if (titleSelection < 0) {
                    titleSelection += titleMenuSize;
                }
                break;
            case 6:
            case 56:
                titleSelection++;
                titleSelection %= titleMenuSize;
                break;
            case 20:
            case 22:
            case 53:
                switch (titleSelection) {
                case 0:
                    // setState(16) runs before loadLevel, so loader.loadImages has filled the
                    // static images that the level loader builds its towers from.
                    setState(16);
                    levelNumber = 1;
                    levelScore = 0;
                    loadLevel(levelNumber);
                    returnState = 2;
                    break;
                case 1:
                    setState(4096);
                    break;
                case 2:
                    setState(512);
                    break;
                case 3:
                    setState(256);
                    break;
                case 4:
                    setState(1024);
                    break;
                case 5:
                    exitGame();
                    break;
                }
                break;
            }
            return;
        }
        titleFirstShown = false;
    }

    /**
     * Fills the area through drawRGB with alpha processing, so the colour's top byte sets the
     * transparency. Each call allocates width × height ints, and an empty size draws nothing.
     */
    public static final void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
        if (width > 0 && height > 0) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = color;
            }
            graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
    }
    private void paintCredits(Graphics graphics) {
        int centerX = screenCenterX;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        paintOutlinedText(graphics, "示例工作室", centerX, 10, 17578, 16777215, Graphics.TOP | Graphics.HCENTER);
        int y = 10 + 2 * 20;
        paintOutlinedText(graphics, "客服电话", centerX, y, 17578, 15662882, Graphics.TOP | Graphics.HCENTER);
        int y1 = y + 20;
        paintOutlinedText(graphics, "000-00000000", centerX, y1, 17578, 15662882, Graphics.TOP | Graphics.HCENTER);
        int y2 = y1 + 20;
        paintOutlinedText(graphics, "电子邮件", centerX, y2, 17578, 15662882, Graphics.TOP | Graphics.HCENTER);
        int y3 = y2 + 20;
        paintOutlinedText(graphics, "support@studio.example", centerX, y3, 17578, 15662882, Graphics.TOP | Graphics.HCENTER);
        int y4 = y3 + 20;
        paintOutlinedText(graphics, "公司主页", centerX, y4, 17578, 15662882, Graphics.TOP | Graphics.HCENTER);
        paintOutlinedText(graphics, "www.studio.example", centerX, y4 + 20, 17578, 15662882, Graphics.TOP | Graphics.HCENTER);
        paintSoftKeys(graphics, "返回", null, null);
    }
    private void handleCreditsKey(int keyCode) {
        if (keyCode == 21) {
            setState(32);
        }
    }

    // Breaks the mission text into lines of eight characters.
    private void setMissionText(String text) {
        int lineLen = 8;
        int length = text.length();
        // Example: a 22-character text gives three lines of 8, 8 and 6 characters.
        int count = length / lineLen;
        if (length % lineLen != 0) {
            count++;
        }
        missionLines = new String[count];
        int start = 0;
        int line = 0;
        while (start < length) {
            int end = start + lineLen;
            if (end > length) {
                end = length;
            }
            missionLines[line] = text.substring(start, end);
            start += lineLen;
            line++;
        }
    }
    /**
     * Shows the level number and the lines from setMissionText, 20 px apart, starting at y 80.
     */
    private void paintMission(Graphics graphics) {
        int centerX = screenCenterX;
        int lineH = 20;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        int y = 40 + 20;
        graphics.drawString(new StringBuffer().append("第").append(levelNumber).append("关").toString(), centerX, y, Graphics.TOP | Graphics.HCENTER);
        int x = 25;
        for (int i = 0; i < missionLines.length; i++) {
            y += lineH;
            graphics.drawString(missionLines[i], x, y, 0);
        }
        paintSoftKeys(graphics, null, null, "确认");
    }
    /**
     * Confirm goes back to returnState. loadLevel had paused play, and setState clears that flag
     * when the state is 2 or 4.
     */
    private void handleMissionKey(int keyCode) {
        switch (keyCode) {
        case 20:
        case 22:
        case 53:
            setState(returnState);
            break;
        }
    }
    /**
     * Draws the text four times, offset by 1 px, in outlineColor, then once in fillColor on top;
     * the colour is left at black.
     */
    private void paintOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(0);
    }

    /**
     * Closes the music player, stops the loop and asks the MIDlet to be destroyed.
     */
    private void exitGame() {
        if (musicPlayer != null) {
            musicPlayer.close();
        }
        running = false;
        Midlet.instance.notifyDestroyed();
    }

    /**
     * Font and color are restored, so callers keep their drawing state.
     */
    private void paintSoftKeys(Graphics graphics, String left, String middle, String right) {
        savedFont = graphics.getFont();
        int color = graphics.getColor();
        graphics.setFont(smallFont);
        graphics.setColor(5265588);
        graphics.fillRect(0, screenHeight - softKeyBarHeight, screenWidth, softKeyBarHeight);
        graphics.setColor(16776960);
        if (left != null) {
            graphics.drawString(left, 4, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (middle != null) {
            graphics.drawString(middle, screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (right != null) {
            graphics.drawString(right, screenWidth - 4, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        graphics.setFont(savedFont);
        graphics.setColor(color);
    }
    /**
     * Cuts each help paragraph into lines of 10 characters and counts pages of 7 lines, only on
     * first use. A 25-character paragraph gives 3 lines, and 40 lines give 6 pages.
     */
    private void buildHelpPages() {
        if (helpPages == null) {
            int count = 0;
            for (int i = 0; i < helpTexts.length; i++) {
                String text = helpTexts[i];
                count += text.length() / helpCharsPerLine;
                if (text.length() % helpCharsPerLine != 0) {
                    count++;
                }
            }
            helpPages = new String[count];
            int pageIndex = 0;
            for (int i = 0; i < helpTexts.length; i++) {
                String text = helpTexts[i];
                int length = text.length();
                for (int start = 0; start < length; start += helpCharsPerLine) {
                    int end = start + helpCharsPerLine;
                    if (end > length) {
                        end = length;
                    }
                    helpPages[pageIndex] = text.substring(start, end);
                    pageIndex++;
                }
            }
            helpPageCount = count / helpLinesPerPage;
            if (count % helpLinesPerPage != 0) {
                helpPageCount++;
            }
        }
    }
    // Each sound entry is a 4-byte big-endian length followed by the data.
    private byte[] readSoundData(InputStream stream) throws IOException {
        // At the end of the stream it returns null; a short entry makes readFully throw.
        if (stream.read(lengthBuffer) != -1) {
            byte[] data = new byte[readInt(lengthBuffer)];
            new DataInputStream(stream).readFully(data);
            return data;
        }
        return null;
    }
    /**
     * Reads nine entries in file order. Any exception is printed and ends the loading, leaving the
     * later entries null.
     */
    public void loadSounds() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/snd.dat");
            for (int i = 0; i < soundStreams.length; i++) {
                byte[] data = readSoundData(resourceAsStream);
                soundStreams[i] = new ByteArrayInputStream(data);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggling plays or stops the current music and saves the new setting.
     */
    private void toggleSound() {
        soundOn = !soundOn;
        if (soundOn) {
            playMusic();
        }
        else {
            stopMusic();
        }
        saveSound();
    }
    /**
     * Only records the choice; playMusic starts it.
     */
    private void setMusic(int index, boolean loop) {
        musicIndex = index;
        musicLoop = loop;
    }
    /**
     * When sound is on, closes the previous player and plays the chosen entry as MIDI.
     */
    private void playMusic() {
        if (soundOn) {
            try {
                if (musicIndex != lastMusicIndex) {
                    if (musicPlayer != null) {
                        musicPlayer.close();
                    }
                    ByteArrayInputStream stream = soundStreams[musicIndex];
                    musicPlayer = Manager.createPlayer(stream, "audio/midi");
                    // Rewinds the shared stream to its start, so a later player made from the same
                    // entry reads it from the beginning.
                    stream.reset();
                    if (musicLoop) {
                        // A loop count of -1 repeats forever; 1 plays once.
                        musicPlayer.setLoopCount(-1);
                    }
                    else {
                        musicPlayer.setLoopCount(1);
                    }
                    musicPlayer.start();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Frees the player's resources without closing it; playMusic closes it before making the next
     * one.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.deallocate();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tracks the lowest health seen during play-state updates.
     */
    private void updateMinHealth() {
        if (playerHealth < minHealth) {
            minHealth = playerHealth;
        }
    }
}
