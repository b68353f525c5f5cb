/*
 * Runs the playfield of a maze chase game on a Nokia full-screen canvas, where each repaint both
 * draws a frame and, in play, advances the game by one step. The constructor turns the 32-column
 * maze string into per-cell exit bitmasks (1 up, 2 down, 4 left, 8 right). newLevel, restartLevel
 * and resetSprites must run before play so the working map, speeds and sprite positions are set.
 * During play, paint calls checkMap, moves each sprite, then calls checkDirChange and
 * spriteStateLogic, and ghosts pick turns through getNewGhostDir. Positions are 8.8 fixed point
 * and a maze cell is 4 pixels, so x>>10 is a cell column; eaten dots are erased from the
 * off-screen maze buffer that paint blits.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas  extends FullCanvas{
    /**
     * scrollX and scrollY are the maze pixel shown at the screen's top-left. maxX and maxY are 110
     * and 122 minus the screen size; when they are zero or negative the maze fits on that axis,
     * which sets noXscroll or noYscroll.
     */
    int scrollX, scrollY, maxX, maxY, deltaX, deltaY, width, height, bufferWidth, bufferHeight;
    /**
     * init makes the next paint only clear the screen; powerPillFF is the flag that flips while
     * the frightened time runs out.
     */
    boolean init, noXscroll, noYscroll, powerPillFF;
    /**
     * dots counts the dots left to eat; powerPillTmr counts the frightened frames left.
     */
    int powerPillTmr, dots;
    /**
     * Points popup set by setBonusOb: bIx and bIy are its position in maze pixels, bIw its clip
     * width, bIc and bIr the source offsets into gameArt, and bItimer the frames left to show it.
     */
    int bonusTmr, scoreBoardY, bIx, bIy, bIr, bIc, bIw, bItimer;
    /**
     * Clip rectangle restored after sprites are drawn. It covers the 110 by 122 maze plus one
     * pixel, shifted to where the centred maze stands when an axis does not scroll.
     */
    int gcX, gcY, gcW, gcH;
    PmanN pman;
    Display display;
    /**
     * Maze rows of 32 characters: '4' is wall, '1' a dot, '2' a power pill, '0' open path. A
     * sprite at pixel (px, py) lies in column px/4+3 and row py/4+1 of this grid.
     */
    String initialMap = "44444444444444444444444444444444444111111111111441111111111114444441444414444414414444414444144444424444144444144144444144442444444144441444441441444441444414444441111111111111111111111111144444414444144144444444144144441444444144441441444444441441444414444441111114411114411114411111144444444444144444044044444144444444444444441444440440444441444444444444444414400000000004414444444444444444144044444444044144444444444444441440444444440441444444440000000010004444444400010000000044444444144044444444044144444444444444441440444444440441444444444444444414400000000004414444444444444444144044444444044144444444444444441440444444440441444444444441111111111114411111111111144444414444144444144144444144441444444144441444441441444441444414444442114411111111111111114411244444444144144144444444144144144444444441441441444444441441441444444441111114411114411114411111144444414444444444144144444444441444444144444444441441444444444414444441111111111111111111111111144444444444444444444444444444444444";
    /**
     * jMp holds every open neighbour of a path cell as direction bits. jM keeps only cells with
     * two or more exits that are not straight corridors, so ghosts decide only at corners and
     * junctions.
     */
    int[] jM, jMp;
    
    /**
     * Eight direction bits per ghost index; the player's row 0 is unused. getNewGhostDir reads
     * four consecutive entries from the offset given by logicUse, and entries 16 to 19 (1, 2, 4,
     * 8) give the order for the fallback pick.
     */
    int[] logic = {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 8, 1, 2, 4, 8, 1, 2, 4, 8, 1, 2, 8, 4,
                  1, 4, 2, 8, 1, 4, 2, 8, 4, 1, 8, 2, 4, 1, 8, 2};
    
    /**
     * Sixteen entries per ghost index, of which the first 15 are cycled. Values 0 to 4 pick the
     * window start in that ghost's logic row, and 5 selects the first open exit in up, down, left,
     * right order.
     */
    int[] logicUse = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
                      2, 3, 4, 0, 1, 2, 3, 4, 5, 1, 2, 3, 4, 0,
                      0, 2, 4, 1, 3, 5, 4, 0, 2, 4, 1, 3, 5, 2, 0, 0, 0, 5,
                      1, 5, 2, 5, 3, 0, 1, 2, 3, 5, 4, 3, 2, 0, 0, 1, 2,
                      3, 5, 4, 2, 0, 5, 2, 3, 4, 5, 1, 2, 0};
    /**
     * revTable maps a direction bit to its reverse (1 and 2, 4 and 8). gFrameTable maps a
     * direction bit to the sprite frame column for that heading.
     */
    int[] workingMap, revTable ={0, 2, 1, 0, 8, 0, 0, 0, 4},
          gFrameTable ={0, 2, 3, 0, 1, 0, 0, 0, 0};
    Sound s1, s2, s3;
    
    Image gameArt, buffer, scoreBuffer, hiScoreBuffer;
    /**
     * Five speeds per level in 1/256 pixel per frame, first for the player and then for ghosts 1
     * to 4; 256 is one pixel a frame. restartLevel picks the block, so levels past 5 reuse the
     * last one.
     */
    int[] dSpeed = {512, 428, 300, 256, 480, 512, 460, 500, 356, 500, 700, 580,
                    540, 456, 620, 700, 620, 570, 526, 680, 700, 680, 600, 560,
                    700, 740, 700, 640, 600, 720};
    /**
     * Start of the current level's five-entry block in dSpeed.
     */
    int dSpeedIX = 0;
    /**
     * Frightened duration in frames after a power pill, for levels 0 to 5; higher levels use the
     * last entry.
     */
    int[] pPtmr = {340, 240, 180, 100, 60, 30};
    
    Font font, mediumFont, bigFont;
    /**
     * Drawing contexts for buffer, scoreBuffer and hiScoreBuffer.
     */
    Graphics bG, sG, hsG;
    
    /**
     * Builds the fonts, the back buffer, the static frames of the score panels, the art sheet and
     * the exit tables; newLevel must still run before the first game frame.
     */
    GameCanvas(Display display, PmanN pman) {
        this.pman = pman;
        this.display = display;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        width = getWidth();
        height = getHeight();
        scrollY = 0;
        scrollX = 0;
        init = true;
        noYscroll = false;
        noXscroll = false;
        bonusTmr = 0;
        maxX = 110 - width;
        maxY = 122 - height;
        gcW = 110;
        gcH = 122;
        // Subtracts half the screen less 4 pixels, so setScroll keeps a point 4 pixels into the
        // player's sprite near the screen centre.
        deltaX = (width / 2) - 4;
        deltaY = (height / 2) - 4;
        if (maxX <= 0) noXscroll = true;
        if (maxY <= 0) noYscroll = true;
        // The back buffer is at least as large as both the maze and the screen, so blitting it at
        // a centring offset fills the screen.
        bufferWidth =  width < 110 ? 110: width;
        bufferHeight = height < 122 ? 122: height;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bG = buffer.getGraphics();
        // The score panel's border and "Score" label are drawn once here; drawScore later redraws
        // only the number area.
        scoreBuffer = Image.createImage(70, 30);
        sG = scoreBuffer.getGraphics();
        sG.setColor(0x00000044);
        sG.fillRect(0, 0, 70, 30);
        sG.setColor(0x00FFFF00);
        sG.drawRect(0, 0, 69, 29);
        sG.drawRect(2,2,65,25);
        sG.setColor(0x00FFFFFF);
        sG.setFont(font);
        sG.drawString("Score", 35, 4, Graphics.HCENTER | Graphics.TOP);
        sG.setFont(mediumFont);
        hiScoreBuffer = Image.createImage(90, 50);
        hsG = hiScoreBuffer.getGraphics();
        hsG.setColor(0x00000000);
        hsG.fillRect(0, 0, 90, 50);
        hsG.setColor(0x00FFFF00);
        hsG.setFont(font);
        hsG.drawString("HIGH SCORE", 45, 0, Graphics.HCENTER | Graphics.TOP);
        hsG.setColor(0x0000FFFF);
        hsG.drawString("LAST SCORE", 45, 25, Graphics.HCENTER | Graphics.TOP);
        hsG.setFont(bigFont);
        // -50 keeps the panel off screen; state 4 in paint draws it only when it is above that
        // value.
        scoreBoardY = -50;
        try {
            gameArt = Image.createImage("/g.png");
        }catch(IOException e) {
            System.out.println("Unable to load image!!");
        }
        
        int length = initialMap.length();
        jM = new int[length];
        jMp = new int[length];
        workingMap = new int[length];
        int i, k;
        //populate 'used' areas
        for (i = 34; i < length - 34; i++) {
            jM[i] = 0;
            k = 0;
            // Example: a cell with open cells above and to the right gets 1|8 = 9 with k = 2,
            // which stays in jM. A corridor cell with 1|2 = 3 is cleared from jM but kept in jMp.
            if (initialMap.charAt(i) < '4') {
                if (initialMap.charAt(i-32) < '4') {
                    jM[i] = 1;
                    k++;
                }
                if (initialMap.charAt(i+32) < '4') {
                    jM[i] |= 2;
                    k++;
                }
                if (initialMap.charAt(i-1) < '4') {
                    jM[i] |= 4;
                    k++;
                }
                if (initialMap.charAt(i+1) < '4') {
                    jM[i] |= 8;
                    k++;
                }
                jMp[i] = jM[i];
                if (k < 2 || jM[i] == 3 || jM[i] == 12) jM[i] = 0;
            }
        }
        int duration = 10;
        s1 = new Sound(480, duration);
        s2 = new Sound(440, duration);
    }
    /**
     * Clears the whole back buffer; the clip is reset first so no earlier clip limits the fill.
     */
    public void CLS() {
        bG.setClip(0, 0, bufferWidth + 1, bufferHeight + 1);
        bG.setColor(0x00000000);
        bG.fillRect(0, 0, bufferWidth, bufferHeight);
    }
    
    /**
     * Stores y for paint and repaints only the strip inside the panel border before writing the
     * current score.
     */
    public void drawScore(int y) {
        scoreBoardY = y;
        sG.setColor(0x00000044);
        sG.fillRect(3, 13, 62, 14);
        sG.setColor(0x00FFFFFF);
        sG.drawString(pman.score + "", 36, 15, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Clears the two number strips under the labels and writes the high score and the current
     * score.
     */
    public void drawHiScore() {
        hsG.setColor(0x00000000);
        hsG.fillRect(0, 10, 90, 15);
        hsG.fillRect(0, 37, 90, 15);
        hsG.setColor(0x00FFFFFF);
        hsG.drawString(pman.hiScore + "", 45, 9, Graphics.HCENTER | Graphics.TOP);
        hsG.drawString(pman.score + "", 45, 34, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Centres a points popup on the player's pixel position: kind 1 is 67 pixels wide and any
     * other kind 23, kept within the 110-pixel maze width. row selects an 8-pixel strip of
     * gameArt. Example: a player at x 100 with kind 0 gives 100-11+4 = 93, which is pulled back to
     * 87 so 87+23 stays within 110; the clip width then becomes 24.
     */
    public void setBonusOb(int kind, int row, int time) {
        bIw = kind == 1 ? 67 : 23;
        bIx = (pman.pacman.x >> 8) - (bIw >> 1) + 4;
        if (bIx < 0) bIx = 0;
        if (bIx + bIw > 110) bIx = 110 - bIw;
        bIy = (pman.pacman.y >> 8);
        bIc = kind == 1 ? 134 : 110;
        bIr = row << 3;
        bItimer = time;
        bIw += 1;
    }
    
    /**
     * Places the same popup at a given maze pixel. This version clamps only the left edge and
     * reads kind 1 from source column 133.
     */
    public void setBonusOb(int kind, int row, int time, int x, int y) {
        bIw = kind == 1 ? 67 : 23;
        bIx = x - (bIw >> 1) + 4;
        if (bIx < 0) bIx = 0;
        bIy = y;
        bIc = kind == 1 ? 133 : 110;
        bIr = row << 3;
        bItimer = time;
        bIw += 1;
    }
    
    /**
     * Clamps the requested top-left maze pixel to 0..maxX and 0..maxY and then updates the sprite
     * screen offsets. An axis that fits the screen keeps the centring value set by restartLevel.
     */
    public void setScroll( int x, int y ) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= maxX) x = maxX;
        if (y >= maxY) y = maxY;
        if (!noXscroll) {
            scrollX = x;
        }
        if (!noYscroll) {
            scrollY = y;
        }
        Sprite.xOffset = - scrollX + 1;
        Sprite.yOffset = - scrollY + 1;
    }
    
    /**
     * Refills workingMap from initialMap and resets the dot count to 242, which checkDirChange
     * counts down to the end of the level. It then redraws the maze art into the buffer shifted up
     * 32 pixels and sets init, so the next paint clears the screen.
     */
    public void newLevel() {
        init = true;
        dots = 242;
        int i;
        for (i= 0; i < workingMap.length; i++) {
            workingMap[i] = initialMap.charAt(i) - 48;
        }
        bG.drawImage(gameArt, 0, -32, Graphics.LEFT | Graphics.TOP);
        restartLevel();
        System.gc();
    }
    
    public void restartLevel() {
        powerPillTmr = 0;
        bonusTmr = 0;
        // Example: level 2 gives 10, so the player moves at 700 and the ghosts at 580, 540, 456
        // and 620.
        dSpeedIX = (pman.level < 6 ? pman.level : 5) * 5;
        // On a screen larger than the maze, negative scroll centres the maze, and the clip origin
        // is where the maze then stands on the screen.
        scrollX = - ((width - 110) / 2);
        // Example: a 128-pixel-wide screen gives scrollX = -9 and Sprite.xOffset = 10.
        scrollY = - ((height - 122) / 2);
        Sprite.xOffset = - scrollX + 1;
        Sprite.yOffset = - scrollY + 1;
        gcX = 0;
        gcY = 0;
        if (noXscroll) gcX = -scrollX;
        if (noYscroll) gcY = -scrollY;
        resetSprites();
    }
    
    /**
     * Places the player at (52, 88), ghost 1 at (50, 40) just above the pen, and ghosts 2 to 4
     * inside it. Their countdowns of 2, 80 and 200 frames stagger their release from the pen.
     */
    public void resetSprites() {
        // per sprite: frame column, frame row, x, y, countdown
        int[] setup = {1, 0, 52, 88, 1,
                   1, 6, 50, 40, 1,
                   1, 7, 42, 53, 2,
                   3, 8, 50, 53, 80,
                   2, 9, 58, 53, 200};
        int i;
        // All eight sprites are reset first, so those beyond index 4 stay in their reset state.
        for (i=0; i < 8; i++) pman.sprite[i].reset();
        for (i=0; i < setup.length; i += 5) {
            pman.sprite[i / 5].setFrame(setup[i], setup[i + 1]);
            pman.sprite[i/5].moveTo(setup[i + 2], setup[i + 3]);
            pman.sprite[i/5].countDown = setup[i + 4];
            pman.sprite[i/5].on = true;
            pman.sprite[i/5].setSpeed(1);
        }
        pman.pacman.setAnimation(1, 5, true);
        // The player starts moving left at level speed. lastDir 4 makes checkMap test leftward,
        // and nextDir -1 means no turn is buffered.
        pman.pacman.setDirection(-dSpeed[dSpeedIX], 0);
        pman.pacman.lastDir = 4;
        pman.pacman.nextDir = -1;
        
        //init ghost speed, direction and state here
        pman.sprite[1].lastDir = 4;
        // Ghost 1 starts outside the pen, moving left one pixel a frame.
        pman.sprite[1].setDirection(-256, 0);
        
        // Ghosts 2 to 4 use state 3, bouncing vertically in alternating directions until their
        // countdown ends.
        pman.sprite[2].state = 3;
        pman.sprite[2].setDirection(0, 256);
        pman.sprite[3].state = 3;
        pman.sprite[3].setDirection(0, -256);
        pman.sprite[4].state = 3;
        pman.sprite[4].setDirection(0, 256);
        
        // The bonus item waits hidden at (52, 64), with a frame chosen by level, until
        // checkDirChange turns it on.
        pman.bonusSprite.setDirection(0, 0);
        pman.bonusSprite.setFrame(pman.level < 4 ? pman.level : 3, 12);
        pman.bonusSprite.moveTo(52, 64);
        pman.bonusSprite.state = 9;
        pman.bonusSprite.on = false;
    }
    
    /**
     * Each call first recentres the scroll on the player, then draws and, in state 1, advances the
     * game one step.
     */
    protected void paint(Graphics g) {
        setScroll((pman.pacman.x >> 8) - deltaX, (pman.pacman.y >> 8) - deltaY);
        if (init) {
            g.setClip(0,0, bufferWidth + 1, bufferHeight + 1);
            g.setColor(0x00000000);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            init = false;
            return;
        }
        // The maze buffer is blitted at the scroll offset, and sprites are drawn on top using
        // Sprite.xOffset and yOffset.
        g.drawImage(buffer, -scrollX, -scrollY, Graphics.LEFT | Graphics.TOP);
        
        // While the popup shows, state 1 returns here, so movement and the bonus and power timers
        // pause until bItimer reaches zero.
        if (bItimer > 0) {
            bItimer--;
            g.setClip(bIx + Sprite.xOffset, bIy + Sprite.yOffset, bIw, 9);
            g.drawImage(gameArt, Sprite.xOffset + bIx - bIc,
                                 Sprite.yOffset + bIy - bIr,
                                 Graphics.LEFT | Graphics.TOP);
            if (pman.gameState == 1) return;
        }
        // gameState 1 is play, 2 draws the player and the score panel, 3 draws all five sprites
        // without moving them, and 4 draws the sprites that are on in reverse order, plus the
        // panel when it is on screen.
        switch (pman.gameState) {
            case 1:
                // Tunnel wrap: 128*216 is 108 pixels, so a player at pixel -5 reappears at 103 and
                // one at 107 reappears at -1.
                if (pman.pacman.x >> 8 < -4) {
                    pman.pacman.x += 128 * 216;
                } else if (pman.pacman.x >> 8 > 106) {
                    pman.pacman.x -= 128 * 216;
                }
                pman.pacman.checkHit();
                for (int i = 0; i < 5; i++) {
                    Sprite sprite = pman.sprite[i];
                    if (sprite.on) {
                        // checkMap runs before the move, so a sprite heading into a wall is
                        // aligned and stopped instead of entering it. Sprites in the pen states 3
                        // to 5 skip it.
                        if (sprite.state < 3) {
                            checkMap(sprite);
                        }
                        sprite.x += sprite.xSpeed;
                        sprite.y += sprite.ySpeed;
                        sprite.paint(g);                     
                        // Turning after the move lets a buffered or chosen direction take effect
                        // at the cell the sprite has just reached.
                        checkDirChange(sprite);
                        spriteStateLogic(sprite);
                    }
                }
                if (pman.bonusSprite.on) {
                    pman.bonusSprite.paint(g);
                }
                g.setClip(gcX, gcY, gcW+1,gcH+1);
                break;
            case 2:
                pman.pacman.paint(g);
                g.setClip(gcX, gcY, gcW+1,gcH+1);
                g.drawImage(scoreBuffer, (width - 70) / 2, scoreBoardY, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                for (int i = 0; i < 5; i++) {
                    pman.sprite[i].paint(g);
                }
                g.setClip(gcX, gcY, gcW+1,gcH+1);
                break;
            case 4:
                for (int i = 4; i > -1; i--) {
                    if (pman.sprite[i].on) pman.sprite[i].paint(g);
                }
                g.setClip(gcX, gcY, gcW+1,gcH+1);
                if (scoreBoardY > -50) g.drawImage(scoreBuffer, (width - 70) / 2, scoreBoardY, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // The bonus item is hidden when its timer counts down to zero.
        if (bonusTmr > 0) {
            if (--bonusTmr == 0) pman.bonusSprite.on = false;
        }
        if (powerPillTmr > 0) {
            // In the last 49 frames powerPillFF flips every third frame.
            if (powerPillTmr < 50) {
                if ( powerPillTmr % 3 == 0) {
                    powerPillFF = !powerPillFF;
                }
            }
            // On expiry, frightened ghosts (state 1) return to state 0 with their own animation, 5
            // plus the index; eaten ghosts are left alone.
            if (--powerPillTmr == 0) {
                for (int i = 1; i < 5; i++) {
                    if (pman.sprite[i].state == 1) {
                        pman.sprite[i].state = 0;
                        pman.sprite[i].animPos = 5 + i;
                    }
                }
            }
        }
    }
    
    /**
     * Runs after each move for the five sprites. It wraps the tunnel and moves ghosts through the
     * pen states: 3 bouncing inside, 4 walking out, 2 heading back after being eaten, and 5
     * dropping into the pen.
     */
    public void spriteStateLogic(Sprite sprite) {
        if (sprite.x >> 8 < -4) {
            sprite.x += 128 * 216;
        } else if (sprite.x >> 8 > 106) {
            sprite.x -= 128 * 216;
        }
        if (sprite.state == 3) {
            // move from one side to the other in respawn area
            sprite.moveTo(sprite.x >> 8, sprite.y + sprite.ySpeed >> 8);
            // The bounce reverses outside pixel rows 50 to 56 (12800 and 14336 in fixed point).
            if (sprite.y > 14336 || sprite.y < 12800) {
                sprite.ySpeed = -sprite.ySpeed;
            }
            if (sprite.countDown == 0) {
                sprite.setDirection(0,0);
                sprite.state = 4;
            } else {
                sprite.countDown--;
            }
        } else if (sprite.state == 4) {
            // Leaves the pen one pixel a frame: first it lines up on column 50, then rises to row
            // 40, then resumes moving left at its level speed. timeSinceChg 4 delays its first
            // decision.
            if (sprite.x >> 8 < 50) {
                sprite.x += 256;
            } else if (sprite.x >> 8 > 50) {
                sprite.x -= 256;
            } else if (sprite.y >> 8 > 40) {
                sprite.y -= 256;
            } else {
                sprite.state = 0;
                sprite.lastDir = 4;
                sprite.setDirection(-dSpeed[dSpeedIX + sprite.ix],0);
                sprite.timeSinceChg = 4;
            }
        } else if (sprite.state == 2) { //if eaten move to respawn area
            // An eaten ghost is caught anywhere between pixels 48 and 52 on row 40 and snapped to
            // the pen door at (50, 40).
            if (sprite.x >> 8 > 47 && sprite.x >> 8 < 53 && sprite.y >> 8 == 40) {
                sprite.moveTo(50,40);
                sprite.setDirection(0,0);
                sprite.state = 5;
            }
        } else if (sprite.state == 5) {
            // Drops 2 pixels a frame until row 53, then takes back its normal animation and leaves
            // the pen again through state 4.
            if (sprite.y >> 8 < 53) {
                sprite.y += 512;
            } else {
                sprite.animPos = 5 + sprite.ix;
                sprite.state = 4;
            }
        }
    }
    
    //need to be bias towards pacman if not blue, or red, or ate, or eaten
    //and out from respawn area
    public void getNewGhostDir(Sprite sprite, int exits) {
        // The pause before the next decision is 5 minus the ghost's level-0 speed in whole pixels,
        // at least 1. With the shown speeds every ghost gets 4 frames, so it does not decide twice
        // at one junction.
        sprite.timeSinceChg = (5 - (dSpeed[sprite.ix] >> 8)) > 0 ? (5 - (dSpeed[sprite.ix] >> 8)) : 1;
        
        // Removing the reverse bit keeps a ghost from turning back. Example: exits 13 (up, left,
        // right) while moving right (8) gives 13-4 = 9, meaning up or right. A single remaining
        // bit is taken at once.
        int r = exits - revTable[sprite.lastDir];
        // 99 marks that no choice has been made yet.
        sprite.nextDir = 99;
        if (r == 1 || r == 2 || r == 4  || r == 8) { //straight fwd, clear path
            sprite.nextDir = r;
        } else {
            
			int use = logicUse[(sprite.ix << 4) + sprite.logicIX];
			// Every choice steps through the ghost's logicUse row, wrapping after 15 entries.
			sprite.logicIX++;
			if (sprite.logicIX == 15) {
				sprite.logicIX = 0;
			}
			if (use < 5) {
				int i, j;
				for (i=0; i < 4; i++) {
					// Tries the four directions of the window in order and returns on the first
					// open one whose test passes. For a frightened ghost the case value gains 10,
					// which flips each test to move away from the player. For an eaten ghost it
					// gains 20, which steers toward pixel (50, 40).
					j = logic[(sprite.ix << 3) + i + use];
					j += (sprite.state == 1) ? 10 : (sprite.state == 2) ? 20 : 0;
					switch (j) {
						case 1: // ******** up *********
							if ((r & 1) == 1 && pman.pacman.y < sprite.y) sprite.nextDir = 1;
							break;
						case 2: // down **************
							if ((r & 2) == 2 && pman.pacman.y > sprite.y) sprite.nextDir = 2;
							break;
						case 4: // left ********************
							if ((r & 4) == 4 && pman.pacman.x < sprite.x) sprite.nextDir = 4;
							break;
						case 8: // right *******************
							if ((r & 8) == 8 && pman.pacman.x > sprite.x) sprite.nextDir = 8;
							break;
						case 11: // *********** run away **************
							if ((r & 1) == 1 && pman.pacman.y > sprite.y) sprite.nextDir = 1;
							break;
						case 12: // down ********************
							if ((r & 2) == 2 && pman.pacman.y < sprite.y) sprite.nextDir = 2;
							break;
						case 14: // left ********************
							if ((r & 4) == 4 && pman.pacman.x > sprite.x) sprite.nextDir = 4;
							break;
						case 18: // right ********************
							if ((r & 8) == 8 && pman.pacman.x < sprite.x) sprite.nextDir = 8;
							break;
						case 21: // *********** run to respawn **************
							if ((r & 1) == 1 && sprite.y > 40 *256) sprite.nextDir = 1;
							break;
						case 22: // down ********************
							if ((r & 2) == 2 && sprite.y < 40*256) sprite.nextDir = 2;
							break;
						case 24: // left ********************
							if ((r & 4) == 4 && sprite.x > 50 *256) sprite.nextDir = 4;
							break;
						case 28: // right ********************
							if ((r & 8) == 8 && sprite.x < 50*256) sprite.nextDir = 8;
							break;
								
					}
					if (sprite.nextDir != 99) return;
				}
				// When no preference passes, a ghost off the player's pixel row takes left, or
				// else right, if either is open; otherwise it takes up, or else down, whatever its
				// state.
				if ((r & 12) > 0 && (pman.pacman.y >> 8) != (sprite.y >> 8)) {
					if ((r & 4) > 0) {
						sprite.nextDir = 4;
					} else {
						sprite.nextDir = 8;
					}
				} else {
					if ((r & 1) > 0) {
						sprite.nextDir = 1;
					} else {
						sprite.nextDir = 2;
					}
				}
			} else {		
					//random direction pick
					int a;
					// Takes the first open exit in the order held at logic[16..19]: up, down,
					// left, right.
					for (int i=0; i < 4; i++) {
						a = r & logic[(4<<2) + i];
						if (a > 0) {
							sprite.nextDir = a;
							break;
						}
					}
				}
        }
    }
    
    /**
     * Ghosts look up jM, so they choose only at junctions and only after timeSinceChg has run out.
     * The player looks up jMp and eats what its cell holds. The stored nextDir is then applied
     * only if the cell has that exit, so an early keypress waits for a matching opening.
     */
    public void checkDirChange(Sprite sprite) {
        int ix = sprite.ix;
        int exits;
        // Example: the player at pixel (52, 88) gives (16384>>10) + (23552>>10<<5) = 16 + 736 =
        // cell 752.
        int cell = ((sprite.x + 3072 >> 10) + (sprite.y + 1024 >> 10 << 5));
        if (ix > 0) {
            exits = jM[cell];
            if (sprite.timeSinceChg == 0 && exits > 0 && sprite.state < 3) {
                getNewGhostDir(sprite, exits);
            } else if (sprite.timeSinceChg > 0){
                sprite.timeSinceChg--;
            }
        } else {
            exits = jMp[cell];
            if (workingMap[cell] == 1) {
                pman.score += 10;
                // Eating the last dot ends the level by switching to state 2, with gameTicker
                // reset.
                if (--dots == 0) {
                    pman.gameTicker = 0;
                    pman.gameState = 2;
                }
                // With 180 and then 80 dots left, the bonus item appears for 90 frames.
                if (dots == 180 || dots == 80) {
                    bonusTmr = 90;
                    pman.bonusSprite.on = true;
                }
                workingMap[cell] = 0;
                bG.setColor(0);
                // Masking with 0xFFFFFC00 floors the position to its 4-pixel cell; the dot pixel
                // sits 4 pixels right of and below that point.
                bG.fillRect(4 + ((sprite.x & 0xFFFFFC00) >> 8), 4 + ((sprite.y & 0xFFFFFC00) >> 8), 1, 1);
            } else if (workingMap[cell] == 2) {
                // Starts the level's frightened time; the pill is erased from the buffer as a 3 by
                // 3 block.
                powerPillTmr = pPtmr[pman.level< 6 ? pman.level : 5];
                powerPillFF = false;
                pman.nextBonus = 200;
                workingMap[cell] = 0;
                bG.setColor(0);
                bG.fillRect(3 + ((sprite.x & 0xFFFFFC00) >> 8), 3 + ((sprite.y & 0xFFFFFC00) >> 8), 3, 3);
                
                // Chasing ghosts reverse on the spot by negating their speed and mapping lastDir
                // through revTable, then become frightened. Ghosts that are in the pen, already
                // frightened or eaten are unchanged.
                for (int g = 1; g < 5; g++) { //if powerup encountered, set ghosts to 'ate' state
                    if (pman.sprite[g].state == 0) {
                        if (pman.sprite[g].lastDir > -1) {
                            pman.sprite[g].xSpeed = - pman.sprite[g].xSpeed;
                            pman.sprite[g].ySpeed = - pman.sprite[g].ySpeed;
                            pman.sprite[g].lastDir = revTable[pman.sprite[g].lastDir];
                        }
                        pman.sprite[g].state = 1;
                        pman.sprite[g].animPos = 10;
                        
                    }
                }
            }
        }
        // Speed for a turn: 300 when frightened, 768 when eaten, otherwise the level speed for
        // this sprite.
        int s = sprite.state == 1 ? 300 : sprite.state == 2  ? 768 : dSpeed[ix + dSpeedIX];
        
        // A turn sets the new velocity and frame, records lastDir for checkMap and getNewGhostDir,
        // and clears nextDir. It also snaps the coordinate across the new direction to a 4-pixel
        // line, so x 13000 (about 50.8 px) becomes 12288, pixel 48.
        switch(sprite.nextDir) {
            case 1:
                if ((exits & 1) == 1) {
                    sprite.setDirection(0,- s);
                    sprite.frame = ix == 0 ? 2 : gFrameTable[1];
                    sprite.lastDir = sprite.nextDir;
                    sprite.nextDir = -1;
                    sprite.x &= 0xFFFFFC00;
                }
                break;
            case 2:
                if ((exits & 2) == 2) {
                    sprite.setDirection(0,s);
                    sprite.frame = ix == 0 ? 3 : gFrameTable[2];
                    sprite.lastDir = sprite.nextDir;
                    sprite.nextDir = -1;
                    sprite.x &= 0xFFFFFC00;
                }
                break;
            case 4:
                if ((exits & 4) == 4) {
                    sprite.setDirection(-s,0);
                    sprite.frame = ix == 0 ? 1 : gFrameTable[4];
                    sprite.lastDir = sprite.nextDir;
                    sprite.nextDir = -1;
                    sprite.y &= 0xFFFFFC00;
                }
                break;
            case 8:
                if ((exits & 8) == 8) {
                    sprite.setDirection(s,0);
                    sprite.frame = ix == 0 ? 0 : gFrameTable[8];
                    sprite.lastDir = sprite.nextDir;
                    sprite.nextDir = -1;
                    sprite.y &= 0xFFFFFC00;
                }
                break;
            case 16:
               sprite.setDirection(0,0);
               break;
        }
    }
    
    /**
     * Called before each move for the heading in lastDir. It looks up jMp for the cell the sprite
     * is about to enter and, if that cell is closed, aligns the sprite to the cell line and zeroes
     * that speed.
     */
    public void checkMap(Sprite sprite) {
        switch (sprite.lastDir) {
            case 1: //moving up
                if (jMp[((sprite.x + 3328 >> 10) + (sprite.y + sprite.ySpeed + 1024 >> 10 << 5))] == 0) {
                    //next cell blocked: snap to grid and stop
                    sprite.y &= 0xFFFFFC00;
                    sprite.ySpeed = 0;
                }
            break;
            case 2: { //moving down
                // x is aligned to a 4-pixel line during vertical moves, so a + 2 equals px/4 + 3
                // and b equals py/4 + 1, the same mapping as checkDirChange; +32 is the row below.
                int a = (sprite.x >> 8) + 5 >> 2, b = (sprite.y >> 8) + 4 >> 2;
                if (jMp[a + (b << 5) + 2 + 32] == 0) {
                    //next cell blocked: snap to grid and stop
                    sprite.y &= 0xFFFFFC00;
                    sprite.ySpeed = 0;
                } else {
                    //one cell ahead
                    if (jMp[a + (b << 5) + 2 + 64] == 0) {
                        //blocked beyond that: stop if this step would overshoot
                        if (1024 - (sprite.y & 0x3FF) < sprite.ySpeed) {
                            sprite.y += 1024;
                            sprite.y &= 0xFFFFFC00;
                            sprite.ySpeed = 0;
                        }
                    }
                }
            break;
            }
            case 4: //moving left
                if (jMp[((sprite.x + sprite.xSpeed + 3072 >> 10) + (sprite.y + 1024 >> 10 << 5))] == 0) {
                    //next cell blocked: snap to grid and stop
                    sprite.x &= 0xFFFFFC00;
                    sprite.xSpeed = 0;
                }
                break;
            case 8: { //moving right
                // y is aligned during horizontal moves, so b equals py/4 + 1 and a + 3 is column
                // px/4 + 4, the cell to the right.
                int a = (sprite.x >> 8) + 4 >> 2, b = (sprite.y >> 8) + 5 >> 2; 
                if (jMp[a + (b << 5) + 3] == 0) {
                    //next cell blocked: snap to grid and stop
                    sprite.x &= 0xFFFFFC00;
                    sprite.xSpeed = 0;
                } else {
                    if (jMp[a + (b << 5) + 4] == 0) {
                        //blocked beyond that: stop if this step would overshoot
                        if (1024 - (sprite.x & 0x3FF) < sprite.xSpeed) {
                            sprite.x += 1024;
                            sprite.x &= 0xFFFFFC00;
                            sprite.xSpeed = 0;
                        }
                    }
                }
            break;
            }
        }
    }
    
    /**
     * Stores the buffered direction that checkDirChange applies; FIRE also means down. Key codes
     * -6 and -7 only set flags on pman.
     */
    public void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
            case UP:
                pman.pacman.nextDir = 1;
                break;
            case DOWN:
                pman.pacman.nextDir = 2;
                break;
            case LEFT:
                pman.pacman.nextDir = 4;
                break;
            case RIGHT:
                pman.pacman.nextDir = 8;
                break;
            case FIRE:
                pman.pacman.nextDir = 2;
                break;
        }
        if (keyCode == -6) pman.exitPressed = true;
        if (keyCode == -7) pman.optionPressed = true;
    }
}
