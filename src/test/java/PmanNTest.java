/*
 * Drives the game MIDlet end to end inside a headless emulator, with one JUnit test per behaviour,
 * run in name order. All tests share one running MIDlet through static Sprite fields, so the
 * @Before method first returns the game to the title screen from whatever state the previous test
 * left. Helpers poll game fields until a condition holds, press keys through the canvas, and
 * rearrange sprites and map state directly. Drawing is checked by sampling pixels of the canvas
 * buffer. Positions are fixed point with 8 fraction bits, so x >> 8 is the pixel column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The MIDlet runs in MicroEmulator's display-less host, in real time; keys go in as the emulator
 * sends them. Maze cells are 4 pixels: the player starts at (52,88) in row 23 heading left, so
 * the dot in column 15 is its first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PmanNTest {
    /**
     * Row-major index into a map 32 cells wide: 15 + 23 * 32 = 751; a play test expects it 0 once
     * eaten, and the level-clear test expects it 1 after the refill.
     */
    static final int EATEN_CELL = 15 + 23 * 32;
    PmanN game;
    GameCanvas canvas;

    /**
     * Brings the game back to the title screen (state 6) before each test. The first call starts
     * the emulator on its own thread, with the system class loader and an in-memory record store,
     * and waits for the game object to appear. State 0, reached after a quit, restarts the MIDlet
     * in the same emulator. States 1 to 4 belong to a game in progress, which the left soft key
     * (-6) ends. Any other state is only waited out.
     */
    @Before
    public void titleScreen() throws Exception {
        if (Sprite.pman == null) {
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PmanN"})).start();
            waitFor("the MIDlet", () -> Sprite.pman != null);
        } else if (Sprite.pman.gameState == 0) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else if (Sprite.pman.gameState < 5) {
            Sprite.gC.keyPressed(-6);
        }
        waitFor("the title screen", () -> Sprite.pman.gameState == 6);
        game = Sprite.pman;
        canvas = Sprite.gC;
    }

    /**
     * Polls every 5 ms and fails the test once a minute passes without the condition, so a stuck
     * game fails instead of hanging the run.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Turns a game action into this canvas's key code, so the press goes through the same
     * keyPressed path as a real key.
     */
    void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /**
     * DOWN on the title screen starts a game; this returns once the level start (state 3) has run
     * past its first tick.
     */
    void newGame() throws InterruptedException {
        press(Canvas.DOWN);
        waitFor("the ready label", () -> game.gameState == 3 && game.gameTicker > 1);
    }

    /**
     * Waits for state 1, the running game, which follows the level start without any key.
     */
    void play() throws InterruptedException {
        waitFor("play", () -> game.gameState == 1);
    }

    /** Keeps the ghosts waiting in the pen. */
    void penGhosts() {
        // Places sprites 1 to 4 at (50,53) in state 3, the state a ghost still in the pen shows,
        // with a countdown of 1 << 20 ticks so none leaves during a test.
        for (int i = 1; i < 5; i++) {
            game.sprite[i].moveTo(50, 53);
            game.sprite[i].setDirection(0, 256);
            game.sprite[i].state = 3;
            game.sprite[i].countDown = 1 << 20;
        }
    }

    /**
     * Waits until the game is running with no collision pending (hit == -1), then puts the ghost
     * on the player's exact fixed-point position so the next tick registers the contact.
     */
    void touch(Sprite ghost) throws InterruptedException {
        waitFor("the player alone", () -> game.gameState == 1 && game.pacman.hit == -1);
        ghost.x = game.pacman.x;
        ghost.y = game.pacman.y;
    }

    void stopped() throws InterruptedException {
        waitFor("the player stopped", () -> game.pacman.xSpeed == 0 && game.pacman.ySpeed == 0);
    }

    /**
     * Waits for a stop first, so the player lands at rest on the given pixel.
     */
    void teleport(int x, int y) throws InterruptedException {
        stopped();
        game.pacman.moveTo(x, y);
    }

    /**
     * Reads the w x h block at (x, y) row by row (scan length w) and reports whether any pixel,
     * with alpha masked off, has the given RGB colour.
     */
    boolean shows(Image image, int color, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) == color) return true;
        }
        return false;
    }

    /**
     * The board is 70 x 30 and centred across the width (x = 53 on a 176 pixel screen); both edges
     * must lie inside the canvas clip, with one pixel of slack at the far edges.
     */
    void assertScoreBoardVisible() {
        int x = (canvas.width - 70) / 2;
        assertTrue("score board left of the clip", x >= canvas.gcX && x + 70 <= canvas.gcX + canvas.gcW + 1);
        assertTrue("score board off the clip", canvas.scoreBoardY >= canvas.gcY && canvas.scoreBoardY + 30 <= canvas.gcY + canvas.gcH + 1);
    }

    /**
     * The left soft key on the title screen opens the quit prompt, state 11. White in the 40 x 20
     * corner at (0,200) counts as the YES label, and white in the 176 x 20 band at y 90 counts as
     * the question.
     */
    void quitPrompt() throws InterruptedException {
        canvas.keyPressed(-6);
        waitFor("YES on the quit prompt", () -> game.gameState == 11 && shows(canvas.buffer, 0xFFFFFF, 0, 200, 40, 20));
        assertTrue("no question", shows(canvas.buffer, 0xFFFFFF, 0, 90, 176, 20));
    }

    /**
     * A second left soft key answers yes; the MIDlet has ended once the emulator's current MIDlet
     * is no longer this game.
     */
    void quitYes() throws InterruptedException {
        quitPrompt();
        canvas.keyPressed(-6);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void titleScreenCyclesItsPanels() throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        waitFor("the canvas on the display", () -> display.getCurrent() == canvas);
        assertTrue(display.isFullScreenMode());
        assertEquals(176, canvas.width);
        assertEquals(220, canvas.height);
        assertEquals(1000, game.hiScore);
        // Past tick 181 the high score panel shows, with yellow and cyan inside the 90 x 49 box
        // and the white default score under its label.
        waitFor("the high score panel", () -> game.gameTicker > 181);
        assertTrue(shows(canvas.buffer, 0xFFFF00, 43, 85, 90, 49));
        assertTrue(shows(canvas.buffer, 0x00FFFF, 43, 85, 90, 49));
        assertTrue("no high score under its label", shows(canvas.buffer, 0xFFFFFF, 43, 94, 90, 15));
        // The ticker drops back below 25 when the panels start over.
        waitFor("the first panel again", () -> game.gameTicker < 25);
        // After a pause and resume, exactly one GameLoop thread must be running.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        waitFor("the title screen", () -> game.gameState == 6);
        assertEquals("game loops", 1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PmanN.GameLoop).count());
    }

    @Test
    public void fireStartsAFreshGame() throws Exception {
        // Values from a finished game are set first, so the asserts show FIRE resets score, lives
        // and level instead of finding them already at 0, 3 and 0.
        game.score = 990;
        game.lives = 0;
        game.level = 3;
        press(Canvas.FIRE);
        waitFor("the level start", () -> game.gameState == 3 && game.gameTicker > 1);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertEquals(0, game.level);
        assertTrue(canvas.bItimer > 0);
        play();
    }

    @Test
    public void turnsWhereTheMazeOpensAndEatsDots() throws Exception {
        newGame();
        penGhosts();
        // UP is pressed before play starts, so the turn waits until the leftward run from x 52
        // reaches the opening at x 44, two cells on.
        press(Canvas.UP);
        play();
        waitFor("the turn up", () -> game.pacman.lastDir == 1);
        assertEquals(44, game.pacman.x >> 8);
        stopped();
        assertEquals(44, game.pacman.x >> 8);
        assertEquals(76, game.pacman.y >> 8);
        // A level starts with 242 dots, so 237 means five have been eaten, for 50 points in all.
        assertEquals(0, canvas.workingMap[EATEN_CELL]);
        assertEquals(50, game.score);
        assertEquals(237, canvas.dots);
        // One cell short of a wall two cells ahead, a step that reaches the cell line stops on it.
        Sprite probe = game.sprite[6];
        // Sprite 6 is fed straight to checkMap. At y 84 heading down (lastDir 2) at 512, two
        // pixels a step, nothing blocks it yet, so its position and speed stay.
        probe.moveTo(44, 84);
        probe.lastDir = 2;
        probe.ySpeed = 512;
        canvas.checkMap(probe);
        assertEquals(84 << 8, probe.y);
        assertEquals(512, probe.ySpeed);
        // Adding 768, three pixels, takes it to y 87; checkMap snaps it to the cell line at 88 and
        // zeroes the speed.
        probe.y += 768;
        canvas.checkMap(probe);
        assertEquals(88 << 8, probe.y);
        assertEquals(0, probe.ySpeed);
        // The same check sideways, heading right (lastDir 8) from x 4: 4 + 3 = 7 snaps to 8.
        probe.moveTo(4, 88);
        probe.lastDir = 8;
        probe.xSpeed = 512;
        canvas.checkMap(probe);
        assertEquals(4 << 8, probe.x);
        assertEquals(512, probe.xSpeed);
        probe.x += 768;
        canvas.checkMap(probe);
        assertEquals(8 << 8, probe.x);
        assertEquals(0, probe.xSpeed);
    }

    @Test
    public void ghostsLeaveThePenChaseAndTakeLives() throws Exception {
        newGame();
        // Ghost 1 starts at (50,40) with animation frame 6, the frame it returns to when a power
        // pill ends.
        Sprite first = game.sprite[1];
        assertEquals(50, first.x >> 8);
        assertEquals(40, first.y >> 8);
        assertEquals(6, first.animPos);
        play();
        // Ghost 2 leaves the pen while ghost 3 still waits in state 3.
        waitFor("ghost 2 out of the pen", () -> game.sprite[2].state == 0);
        assertEquals(3, game.sprite[3].state);
        // Once logicIX is past 0, ghost 1 must have moved from where it started.
        waitFor("ghost 1 on to its next preference", () -> first.logicIX > 0);
        assertTrue(first.x >> 8 != 50 || first.y >> 8 != 40);
        touch(first);
        // One touch costs a life (state 4), and resuming play must not raise the dot count.
        waitFor("a life lost", () -> game.gameState == 4 && game.lives == 2);
        int dots = canvas.dots;
        play();
        assertTrue(canvas.dots <= dots);
        game.lives = 1;
        touch(game.sprite[1]);
        // With the last life gone, state 4 slides the score board to mid screen and then shows the
        // title; a score below 1000 leaves the high score unchanged.
        waitFor("the score board", () -> game.gameState == 4 && game.gameTicker > 50 && game.lives == 0 && canvas.scoreBoardY + 15 >= canvas.height / 2);
        assertScoreBoardVisible();
        waitFor("the title screen", () -> game.gameState == 6);
        assertEquals(1000, game.hiScore);
    }

    @Test
    public void powerPillFrightensGhostsWorthDoublingPoints() throws Exception {
        newGame();
        // Ghost x = 4 * column - 12, giving 24, 36, 72 and 84, all on y 112 and all heading left
        // (lastDir 4).
        int[] columns = {9, 12, 21, 24};
        for (int i = 1; i < 5; i++) {
            Sprite ghost = game.sprite[i];
            ghost.moveTo(4 * columns[i - 1] - 12, 112);
            ghost.state = 0;
            ghost.lastDir = 4;
            ghost.setDirection(-256, 0);
        }
        // From (4,88) the player soon eats a power pill, which turns all four ghosts to state 1,
        // reverses them to lastDir 8 and sets a timer above 300.
        game.pacman.moveTo(4, 88);
        play();
        waitFor("the pill", () -> game.sprite[4].state == 1);
        assertTrue(canvas.powerPillTmr > 300);
        for (int i = 1; i < 5; i++) {
            assertEquals(1, game.sprite[i].state);
            assertEquals(8, game.sprite[i].lastDir);
        }
        for (int k = 0; k < 4; k++) {
            // Each ghost eaten in turn doubles the award (200, 400, 800, 1600 points) while
            // nextBonus goes 400, 800, 1600, 3200; an eaten ghost shows state 2.
            int score = game.score, next = 400 << k;
            touch(game.sprite[k + 1]);
            waitFor("ghost eaten", () -> game.nextBonus == next);
            assertEquals(score + (200 << k), game.score);
            assertEquals(2, game.sprite[k + 1].state);
        }
        Sprite first = game.sprite[1];
        waitFor("ghost 1 in the pen", () -> first.state == 5);
        waitFor("ghost 1 out again", () -> first.state == 0);
        // Sent right from (96,88), the player reaches a second pill.
        teleport(96, 88);
        press(Canvas.RIGHT);
        waitFor("ghost 1 frightened by the second pill", () -> first.state == 1);
        // Cutting the timer to 3 ends the fright within a few ticks, and the ghost goes back to
        // state 0 and frame 6.
        canvas.powerPillTmr = 3;
        waitFor("the pill's end", () -> canvas.powerPillTmr == 0);
        assertEquals(0, first.state);
        assertEquals(6, first.animPos);
    }

    @Test
    public void bonusItemComesGoesAndScoresByLevel() throws Exception {
        newGame();
        penGhosts();
        // At 181 dots the bonus item comes on once play resumes; eating it at (52,64) on level 0
        // is worth 200.
        canvas.dots = 181;
        play();
        waitFor("the bonus item", () -> game.bonusSprite.on);
        stopped();
        int score = game.score;
        teleport(52, 64);
        waitFor("the bonus eaten", () -> !game.bonusSprite.on);
        assertEquals(score + 200, game.score);

        game.pacman.moveTo(20, 88);
        // On level 4 with 81 dots a second item appears; left alone, it stays more than 3 s before
        // going.
        game.level = 4;
        canvas.dots = 81;
        press(Canvas.UP);
        waitFor("the second bonus item", () -> game.bonusSprite.on);
        long shown = System.currentTimeMillis();
        waitFor("the bonus gone", () -> !game.bonusSprite.on);
        assertTrue(System.currentTimeMillis() - shown > 3000);

        stopped();
        // At 181 dots again on level 4, the item is worth 1000.
        canvas.dots = 181;
        press(Canvas.RIGHT);
        waitFor("the bonus item", () -> game.bonusSprite.on);
        stopped();
        score = game.score;
        teleport(52, 64);
        waitFor("the bonus eaten", () -> !game.bonusSprite.on);
        assertEquals(score + 1000, game.score);
    }

    @Test
    public void lastDotClearsTheLevel() throws Exception {
        newGame();
        penGhosts();
        // Eating the one dot left clears the level: state 2 brings the score board to mid screen,
        // then level 1 starts with all 242 dots back, the eaten cell refilled and dSpeedIX at 5.
        canvas.dots = 1;
        play();
        waitFor("the score board", () -> game.gameState == 2 && game.gameTicker > 1 && canvas.scoreBoardY + 15 >= canvas.height / 2);
        assertScoreBoardVisible();
        waitFor("the next level", () -> game.gameState == 3 && game.gameTicker > 1);
        assertEquals(1, game.level);
        assertEquals(242, canvas.dots);
        assertEquals(1, canvas.workingMap[EATEN_CELL]);
        assertEquals(5, canvas.dSpeedIX);
    }

    @Test
    public void highScoreIsSavedAndLoaded() throws Exception {
        // Losing the last life with a score 10 above the record makes that score the new high
        // score.
        newGame();
        game.lives = 1;
        game.score = game.hiScore + 10;
        play();
        touch(game.sprite[1]);
        waitFor("the title screen", () -> game.gameState == 6);
        int hiScore = game.hiScore;
        assertEquals(game.score, hiScore);
        assertTrue(hiScore > 1000);
        // Quitting and restarting through titleScreen reloads the high score from the in-memory
        // record store, which outlives the MIDlet.
        quitYes();
        titleScreen();
        assertEquals(hiScore, game.hiScore);
        // Puts back the first high score, which the other tests expect.
        game.hiScore = 1000;
        game.saveHiScore();
    }

    @Test
    public void leftSoftKeyLeavesAGame() throws Exception {
        newGame();
        penGhosts();
        play();
        // During play the left soft key returns to the title and leaves exitPressed false.
        canvas.keyPressed(-6);
        waitFor("the title screen", () -> game.gameState == 6);
        assertFalse(game.exitPressed);
    }

    @Test
    public void quitPromptNoThenYes() throws Exception {
        quitPrompt();
        // The right soft key (-7) answers no and returns to the title; answering yes leaves state
        // 0.
        canvas.keyPressed(-7);
        waitFor("the title screen", () -> game.gameState == 6);
        quitYes();
        assertEquals(0, game.gameState);
    }

    @Test
    public void levelStopsRisingAtFourWithItsSpeedsAndPillTime() throws Exception {
        newGame();
        penGhosts();
        // Clearing level 4 keeps the level at 4 with dSpeedIX 20, and the pill timer at that level
        // falls between 31 and 60.
        game.level = 4;
        canvas.dots = 1;
        play();
        waitFor("the next level", () -> game.gameState == 3 && game.gameTicker > 1);
        assertEquals(4, game.level);
        assertEquals(20, canvas.dSpeedIX);
        penGhosts();
        game.pacman.moveTo(4, 88);
        play();
        waitFor("the pill", () -> canvas.powerPillTmr > 0);
        assertTrue(canvas.powerPillTmr > 30 && canvas.powerPillTmr <= 60);
    }

    @Test
    public void tunnelWrapsAndViewFollowsOnASmallScreen() throws Exception {
        newGame();
        penGhosts();
        play();
        // Heading left from (8,52), the player passes through the tunnel and comes out past x 90.
        teleport(8, 52);
        press(Canvas.LEFT);
        waitFor("the far side of the tunnel", () -> game.pacman.x >> 8 > 90);
        // A screen of 80 x 80 pixels, smaller than the maze.
        canvas.maxX = 30;
        canvas.maxY = 42;
        canvas.deltaX = 36;
        canvas.deltaY = 36;
        canvas.noXscroll = canvas.noYscroll = false;
        try {
            stopped();
            assertEquals(68, game.pacman.x >> 8);
            // The view centres on the player at (68,52): 68 - 36 = 32 is clamped to maxX 30, and
            // 52 - 36 = 16 fits as it is.
            waitFor("the view on the player", () -> canvas.scrollX == 30 && canvas.scrollY == 16);
            // At (0,0) both offsets come out negative and are clamped to 0.
            game.pacman.moveTo(0, 0);
            waitFor("the view at the corner", () -> canvas.scrollX == 0 && canvas.scrollY == 0);
            assertEquals(1, Sprite.xOffset);
        } finally {
            // Restores the settings for the real 176 x 220 screen, where maxX and maxY come out
            // negative and scrolling stays off.
            canvas.maxX = 110 - canvas.width;
            canvas.maxY = 122 - canvas.height;
            canvas.deltaX = canvas.width / 2 - 4;
            canvas.deltaY = canvas.height / 2 - 4;
            canvas.noXscroll = canvas.noYscroll = true;
        }
    }
}
