/*
 * Plays one shared game through its map modes, aiming view, items, guards, scoring and level
 * endings. It drives the game with key presses on the host's event thread and reads or sets the
 * game's private fields. Each test first returns to the title and starts a fresh game or level,
 * because the game object and the record store persist from test to test. Some tests skip slow
 * play by calling game methods directly on the event thread, such as placing the crosshair and
 * firing, or loading a level while the game is paused.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The jobs of a game in progress, one JVM with one game, each test starting from the title. */
public class PlayTest extends GameDriver {
    @Before
    public void startGame() throws Exception {
        start();
    }

    /**
     * The briefing's confirm key is held for three frames, as a person's press is, so the test can
     * check that the still-held key is not then read as a map mode change.
     */
    private static void confirmHeld() throws Exception {
        pressFrames(SOFT2, 3);
    }

    @Test
    public void newGameShowsBriefingThenMapWithLevelOneSupplies() throws Exception {
        toTitle(0);
        press(SELECT);
        assertEquals(16, GameState.screen);
        assertEquals(1, getInt("levelNumber"));
        assertArrayEquals(new String[] {"消灭所有敌人并移", "动到最上方的白色", "仓库中。"}, (String[]) get("missionLines"));
        confirmHeld();
        assertEquals(2, GameState.screen);
        assertEquals("the confirming key is not read again as a mode change", 1, getInt("mapMode"));
        assertEquals(100, SniperGame.playerHealth);
        // The clock starts at 500000 and may already have counted down a little by the time it is
        // read.
        assertTrue(GameState.timeLeft > 490000 && GameState.timeLeft <= 500000);
        assertEquals(5, getInt("bulletCount"));
        assertEquals(1, getInt("sedativeCount"));
        assertEquals(1, getInt("firstAidCount"));
    }

    @Test
    public void freeModePansWithinLimitsRecentresAndTogglesSight() throws Exception {
        newGame();
        int x = getInt("viewX");
        int y = getInt("viewY");
        pressInPlay(RIGHT);
        // Each pan step moves the view by 20: RIGHT raises viewX and '2' lowers viewY.
        assertEquals(x + 20, getInt("viewX"));
        pressInPlay('2');
        assertEquals(y - 20, getInt("viewY"));
        // Thirty LEFT presses would move 600, but the view ends between -469 and -450, so panning
        // stops at a limit.
        for (int i = 0; i < 30; i++) {
            pressInPlay(LEFT);
        }
        assertTrue(getInt("viewX") <= -450 && getInt("viewX") > -470);
        // SELECT in free mode puts the view back where play began.
        pressInPlay(SELECT);
        assertEquals(x, getInt("viewX"));
        assertEquals(y, getInt("viewY"));
        pressInPlay('1');
        assertTrue((Boolean) get("showEnemyView"));
        pressInPlay('1');
        assertFalse((Boolean) get("showEnemyView"));
    }

    @Test
    public void buildingModeWalksRingBothWaysAndEntersOnlyUnguardedBuildings() throws Exception {
        newGame();
        Tower[] b = buildings();
        mode(2);
        // The player starts in b[3], and LEFT from there targets b[2]; b[2] has a living guard, so
        // SELECT leaves the player in b[3].
        pressInPlay(LEFT);
        assertSame(b[2], get("pendingTarget"));
        assertTrue(b[2].isHighlighted());
        pressInPlay(SELECT);
        assertSame("a living guard keeps the player out", b[3], get("player"));
        pressInPlay(LEFT);
        assertSame(b[1], get("pendingTarget"));
        assertFalse(b[2].isHighlighted());
        pressInPlay(SELECT);
        assertSame(b[1], get("player"));
        // A completed move clears the pending target.
        assertNull(get("pendingTarget"));
        // From b[1], RIGHT cycles through b[3], b[2] and b[0] and wraps back to b[3]; LEFT then
        // steps back the other way to b[0].
        Tower[] expected = {b[3], b[2], b[0], b[3]};
        for (Tower tower : expected) {
            pressInPlay(RIGHT);
            assertSame(tower, get("pendingTarget"));
        }
        pressInPlay(LEFT);
        assertSame(b[0], get("pendingTarget"));
    }

    @Test
    public void enteringBuildingCollectsItsItem() throws Exception {
        // Level 9 is loaded through the pause menu, and its guard 1 is killed first so the walk
        // can go ahead.
        playLevel(9);
        Tower[] b = buildings();
        Walker guard = enemies()[1];
        aimAt(guard);
        killSelected();
        pressInPlay('0');
        walkTo(b[24]);
        assertSame(b[24], get("player"));
        // Once the player is in b[24], the dead guard is no longer visible.
        assertFalse(guard.visible);
        int sedatives = getInt("sedativeCount");
        walkTo(b[2]);
        assertSame(b[2], get("player"));
        // Entering b[2] adds one sedative and sets its itemKind to 0, so the item can be collected
        // only once.
        assertEquals(sedatives + 1, getInt("sedativeCount"));
        assertEquals(0, b[2].itemKind);
    }

    @Test
    public void enemyModeWalksLivingGuardsAndOpensAimingView() throws Exception {
        newGame();
        Walker guard = enemies()[1];
        // RIGHT after LEFT lands on the same guard, so here the ring holds just that one living
        // guard.
        mode(3);
        pressInPlay(LEFT);
        assertSame(guard, get("selectedEnemy"));
        assertTrue(guard.isHighlighted());
        pressInPlay(RIGHT);
        assertSame(guard, get("selectedEnemy"));
        pressInPlay('0');
        assertEquals(4, GameState.screen);
        killSelected();
        // '0' switches between the aiming view and the map.
        pressInPlay('0');
        assertEquals(2, GameState.screen);
        pressInPlay(LEFT);
        assertNull("a dead guard is not selected", get("selectedEnemy"));
        pressInPlay('0');
        assertEquals(2, GameState.screen);
    }

    @Test
    public void aimingViewMovesSwaysAndFires() throws Exception {
        newGame();
        Walker guard = enemies()[1];
        aimAt(guard);
        // The sway centre starts 18 to the right of the guard's sniper position.
        assertEquals(guard.sniperX + 18, getInt("swayBaseX"));
        hold(UP);
        // Holding UP moves the sway centre until it stops at its upper limit, between -107 and
        // -104, and it stays there while the key is held.
        waitFor(() -> getInt("swayBaseY") <= -104);
        int top = getInt("swayBaseY");
        Thread.sleep(200);
        assertEquals("held at the top", top, getInt("swayBaseY"));
        assertTrue(top > -108);
        // A held direction moves 4 px every frame, so the loop may take more than one step.
        hold(DOWN);
        int down = getInt("swayBaseY") - top;
        assertTrue(down > 0 && down % 4 == 0);
        int x = getInt("swayBaseX");
        hold(LEFT);
        int left = x - getInt("swayBaseX");
        assertTrue(left > 0 && left % 4 == 0);
        release();
        // After release the crosshair drifts away from the sway centre, by at most 10
        // horizontally.
        waitFor(() -> getInt("crosshairX") != getInt("swayBaseX")
                || getInt("crosshairY") != getInt("swayBaseY"));
        assertTrue(Math.abs(getInt("crosshairX") - getInt("swayBaseX")) <= 10);

        Object playerBefore = get("musicPlayer");
        shootBody();
        int base = getInt("swayBaseY");
        assertEquals(4, getInt("bulletCount"));
        assertEquals(3, getInt("musicIndex"));
        assertNotSame(playerBefore, get("musicPlayer"));
        assertTrue(guard.alerted);
        // The guard starts at 100 health, so a body shot takes 40 or 50.
        assertTrue(guard.health == 50 || guard.health == 60);
        // shootBody leaves the sway centre 18 to 22 below the guard's sniper Y; the kick of 20
        // brings that to about -2 to 2, inside the asserted -5 to 12.
        assertTrue("kicked up by 20", base - guard.sniperY >= -5 && base - guard.sniperY <= 12);
        pressInPlay('0');
        assertEquals(2, GameState.screen);
    }

    private static void fireAt(int x, int y) throws Exception {
        // Both calls run in one event-thread task, so no key event is handled between placing the
        // crosshair and firing.
        onEventThread(() -> {
            call("placeCrosshair", x, y);
            call("tryShot");
        });
    }

    @Test
    public void shotsHitByZoneKillOnceAndStopWhenNoneLeft() throws Exception {
        newGame();
        Walker guard = enemies()[1];
        aimAt(guard);
        // '9' pauses the game, so the guard stays where it is while shots are placed by
        // coordinates.
        pressInPlay('9');
        assertTrue((Boolean) get("paused"));
        // These are offsets from the guard's sniper position. The first misses, (18,60) takes 40,
        // (18,30) takes 50, and each (18,5) takes 100. The guard dies on the fourth shot; the
        // fifth still lowers health to -190, but enemiesLeft drops only once.
        int[][] shots = {{40, 30}, {18, 60}, {18, 30}, {18, 5}, {18, 5}};
        int[] health = {100, 60, 10, -90, -190};
        for (int i = 0; i < shots.length; i++) {
            fireAt(guard.sniperX + shots[i][0], guard.sniperY + shots[i][1]);
            assertEquals(health[i], guard.health);
            assertEquals(i < 3 ? 1 : 0, getInt("enemiesLeft"));
        }
        assertFalse(guard.alive);
        assertEquals(0, getInt("bulletCount"));
        // With bulletCount at 0, a further shot changes nothing: health stays the same and the
        // sway centre stays at the placed point, with no kick.
        fireAt(guard.sniperX + 18, guard.sniperY + 5);
        assertEquals(-190, guard.health);
        assertEquals("no kick without a shot", guard.sniperY + 5, getInt("swayBaseY"));
        assertEquals(0, getInt("bulletCount"));
    }

    @Test
    public void guardsNearAnAlertedGuardAlertAndEveryFortiethUpdateHits() throws Exception {
        playLevel(9);
        Walker[] guards = enemies();
        aimAt(guards[1]);
        // Shooting guard 1 alerts it, and guard 2 nearby then becomes alerted. The first hit on
        // the player comes at least 39 ticks after the shot, and each hit takes 20 health.
        int tick = GameState.tick;
        shootBody();
        assertTrue(guards[1].alerted);
        waitFor(() -> guards[2].alerted);
        waitFor(() -> SniperGame.flashRed);
        assertTrue(GameState.tick - tick >= 39);
        assertTrue(SniperGame.playerHealth <= 80 && SniperGame.playerHealth % 20 == 0);
        assertFalse("a guard far away stays calm", guards[4].alerted);
    }

    @Test
    public void shieldFirstAidAndSedative() throws Exception {
        newGame();
        aimAt(enemies()[1]);
        shootBody();
        // '7' goes back to the map with the shield on and more than 29000 left on its timer.
        pressInPlay('7');
        assertEquals(2, GameState.screen);
        assertTrue(SniperGame.shieldActive);
        assertTrue(getInt("shieldTimeLeft") > 29000);
        int tick = GameState.tick;
        // 45 ticks pass, more than the 40 between guard hits, yet health stays at 100 while the
        // shield is on.
        waitFor(() -> GameState.tick > tick + 45);
        assertEquals("the shield blocks the guard's hit", 100, SniperGame.playerHealth);
        // '0' drops the shield, and the alerted guard's next hit then takes 20.
        pressInPlay('0');
        assertFalse(SniperGame.shieldActive);
        waitFor(() -> SniperGame.playerHealth == 80);
        // '#' uses the one first-aid kit to bring health back to 100. '*' uses the one sedative
        // and sets sedativeUntil more than 9000 past the current clock.
        pressInPlay('#');
        assertEquals(100, SniperGame.playerHealth);
        assertEquals(0, getInt("firstAidCount"));
        pressInPlay('*');
        assertEquals(0, getInt("sedativeCount"));
        assertTrue((Long) get("sedativeUntil") > System.currentTimeMillis() + 9000);
    }

    @Test
    public void missionTextShowsAndReturnsToSameView() throws Exception {
        newGame();
        // Mission text opened from building mode returns to building mode once it is confirmed.
        mode(2);
        pressInPlay('9');
        assertEquals(16, GameState.screen);
        assertTrue((Boolean) get("paused"));
        confirmHeld();
        assertEquals(2, GameState.screen);
        assertEquals(2, getInt("mapMode"));
    }

    @Test
    public void patrollingGuardWalksCellByCellBackAndForth() throws Exception {
        playLevel(9);
        // Guard 3 of level 9 patrols column 9 between rows 17 and 19. stepsByOneCell always
        // returns false, so waitFor keeps polling until the row condition holds, and it fails as
        // soon as any poll sees a jump of more than one cell.
        Walker guard = enemies()[3];
        int[] last = {guard.col, guard.row};
        Condition stepsByOneCell = () -> {
            assertTrue(Math.abs(guard.col - last[0]) + Math.abs(guard.row - last[1]) <= 1);
            last[0] = guard.col;
            last[1] = guard.row;
            return false;
        };
        waitFor(() -> stepsByOneCell.holds() || guard.row == 17);
        waitFor(() -> stepsByOneCell.holds() || guard.row == 19);
        assertEquals(9, guard.col);
    }

    @Test
    public void wonLevelAddsTimeBonusAndLeadsToNextLevel() throws Exception {
        newGame();
        long score = (Integer) get("levelScore");
        aimAt(enemies()[1]);
        killSelected();
        pressInPlay('0');
        // A short wait lets the game loop process the kill; with no guards left, the level is
        // still not won until the goal building is reached.
        Thread.sleep(200);
        assertEquals(0, getInt("enemiesLeft"));
        assertEquals("the goal building is still to reach", 2, GameState.screen);
        winLevelOne();
        assertEquals("恭喜过关`", get("messageText"));
        long bonus = getInt("levelScore") - score;
        // The win adds a time bonus in steps of 100 that is at least 40000.
        assertTrue(bonus % 100 == 0 && bonus >= 100 * 400);
        press(SELECT);
        assertEquals(16, GameState.screen);
        assertEquals(2, getInt("levelNumber"));
        press(SELECT);
        assertEquals(2, GameState.screen);
        assertEquals(20, buildings().length);
        newGame();
        assertEquals("a game left through the pause menu leaves no score behind", 0, getInt("levelScore"));
    }

    /**
     * The finished game's score must be among the stored scores, and the stored list must equal
     * highScores; SELECT then leaves the message for the title.
     */
    private static void assertScoreSavedThenConfirmToTitle(int score) throws Exception {
        assertTrue(Arrays.stream(storedScores()).anyMatch(s -> s == score));
        assertArrayEquals((int[]) get("highScores"), storedScores());
        press(SELECT);
        assertEquals(32, GameState.screen);
    }

    @Test
    public void gameCompletedSavesScoreAndReturnsToTitle() throws Exception {
        newGame();
        // The pause menu is opened first, so the kills below happen while the game is paused.
        press(SOFT1);
        assertFalse(killAndCheckObjective(9, 4));
        // Level 9 counts as won only after guard 5 falls; timeLeft is set just before that kill.
        GameState.timeLeft = 123000;
        assertTrue(killAndCheckObjective(9, 5));
        int score = getInt("levelScore");
        // Loading level 10, past the last playable level, shows the game-completed message on
        // screen 8.
        callOnEventThread("loadLevel", 10);
        assertEquals(8, GameState.screen);
        assertEquals("恭喜通关`", get("messageText"));
        assertScoreSavedThenConfirmToTitle(score);
    }

    @Test
    public void timeUpFailsLevelAndSavesScore() throws Exception {
        newGame();
        winLevelOne();
        int score = getInt("levelScore");
        // SELECT on the win message opens the level 2 briefing, and the clock is set to 1000
        // before that briefing is confirmed, so time runs out soon after play starts.
        press(SELECT);
        GameState.timeLeft = 1000;
        press(SELECT);
        waitFor(() -> GameState.screen == 8);
        assertEquals("时间到` `任务失败`", get("messageText"));
        // Failing clears levelScore, but the score earned before the failure is the one that was
        // saved.
        assertEquals(0, getInt("levelScore"));
        assertScoreSavedThenConfirmToTitle(score);
    }

    @Test
    public void deathFailsLevelAndTimeUpWinsOverDeath() throws Exception {
        newGame();
        aimAt(enemies()[1]);
        // One shot alerts the guard, and with no shield its hits bring health to zero or below,
        // which fails the level.
        shootBody();
        waitFor(() -> GameState.screen == 8);
        assertEquals("主角死亡` `任务失败`", get("messageText"));
        assertTrue(SniperGame.playerHealth <= 0);
        // With the player already dead, a negative clock makes checkLevelEnd replace the death
        // message with the time-up message, so time-up takes precedence.
        onEventThread(() -> {
            GameState.timeLeft = -1;
            call("checkLevelEnd");
        });
        assertEquals("时间到` `任务失败`", get("messageText"));
    }

    @Test
    public void pauseMenuWrapsAndOffersHelpSoundMainMenu() throws Exception {
        newGame();
        press(SOFT1);
        assertEquals(2048, GameState.screen);
        assertTrue((Boolean) get("paused"));
        // The pause menu has five items and wraps: UP from 0 gives 4, and DOWN from 4 gives 0.
        while (getInt("menuIndex") != 0) {
            press(DOWN);
        }
        press(UP);
        assertEquals(4, getInt("menuIndex"));
        press(DOWN);
        assertEquals(0, getInt("menuIndex"));
        // Item 1 opens help, whose back key returns to the pause menu; item 2 toggles sound and
        // leaves the menu open.
        press(DOWN);
        press(SELECT);
        assertEquals(256, GameState.screen);
        press(SOFT1);
        assertEquals(2048, GameState.screen);
        press(DOWN);
        boolean sound = (Boolean) get("soundOn");
        press(SELECT);
        assertEquals(!sound, get("soundOn"));
        // A second SELECT toggles sound back before resuming.
        press(SELECT);
        resume();
        assertEquals(2, GameState.screen);
        assertFalse((Boolean) get("paused"));
        // hideNotify, the call the host makes when it hides the canvas, pauses the game and opens
        // the pause menu.
        onEventThread(() -> game().hideNotify());
        assertEquals(2048, GameState.screen);
        assertTrue((Boolean) get("paused"));
        while (getInt("menuIndex") != 3) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(32, GameState.screen);
    }
    /** Loads a level while paused and kills the given guards with head shots through tryShot. */
    private static boolean killAndCheckObjective(int level, int... guards) throws Exception {
        boolean[] done = {false};
        onEventThread(() -> {
            // The level is reloaded only when it changes, so repeated calls for the same level
            // keep the earlier kills.
            if (level != getInt("levelNumber")) {
                set("levelNumber", level);
                call("loadLevel", level);
            }
            for (int index : guards) {
                Walker guard = enemies()[index];
                set("selectedEnemy", guard);
                call("setupTargetSprite", guard.sniperType);
                call("placeCrosshair", guard.sniperX + 18, guard.sniperY + 5);
                call("tryShot");
                assertFalse(guard.alive);
            }
            // checkObjective is read in the same task, right after the kills.
            done[0] = (Boolean) call("checkObjective");
        });
        return done[0];
    }

    @Test
    public void levelsFiveSixAndNineHaveTheirOwnObjectives() throws Exception {
        newGame();
        press(SOFT1);
        // Level 5 needs guards 8 and 9, level 6 needs all of guards 1 to 14, and level 9 needs
        // guard 5 alone; level 9 with only guard 4 dead is not won.
        assertFalse("level 5 needs both given guards", killAndCheckObjective(5, 8));
        assertTrue(killAndCheckObjective(5, 9));
        assertFalse("level 6 needs every guard", killAndCheckObjective(6, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13));
        assertTrue(killAndCheckObjective(6, 14));
        assertFalse(killAndCheckObjective(9, 4));
        assertTrue("level 9 needs only its given guard", killAndCheckObjective(9, 5));
    }

    @Test
    public void everyLevelLoadsAndRuns() throws Exception {
        for (int level = 1; level <= 9; level++) {
            playLevel(level);
            assertEquals(level, getInt("levelNumber"));
            // allSprites has one fewer entry than the buildings and enemies together.
            assertEquals(buildings().length + enemies().length - 1, ((Cell[]) get("allSprites")).length);
            int tick = GameState.tick;
            // Twenty ticks of play with the screen still at 2 show that each level runs without
            // ending.
            waitFor(() -> GameState.tick > tick + 20);
            assertEquals(2, GameState.screen);
        }
    }
}
