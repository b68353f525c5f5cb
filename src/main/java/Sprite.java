/*
 * Holds the state of one moving, animated 8 by 8 tile drawn from the shared gameArt sheet.
 * Positions are fixed point with 8 fractional bits, so 256 units equal one pixel. Static fields
 * link every sprite to the MIDlet's sprite array and to the canvas, and PmanN sets them before it
 * creates any sprite. checkHit compares this sprite with sprites 0 to 5, and paint advances the
 * animation, then draws the matching sheet cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Sprite extends Canvas {
    /**
     * Screen shift added to every sprite's pixel position in paint.
     */
    public static int xOffset = 0;
    public static int yOffset = 0;
    public static GameCanvas gC;
    public static PmanN pman;
    public static int totalSprites = 0;
    int ix, width, height;
    int timeSinceChg = 0;
    int countDown = 1;
    int nextDir = -1;
    int lastDir = -1;
    int state = 0;
    /**
     * Index of the sprite touched on the last checkHit, or -1.
     */
    int hit;
    int logicIX = 0;
    int x = 0;
    int y = 0;
    int xDir = 0;
    int yDir = 0;
    int xSpeed = 0;
    int ySpeed = 0;
    int speed = 0;
    int frame = 0;
    int animPos = 0;
    int animDir = 0;
    int animSpd = 0;
    int animChg = 0;
    int animLimit = 0;
    boolean on = false;
    boolean animBounce;
    boolean scared;

    Sprite(int w, int h) {
        ix = totalSprites++;
        width = w;
        height = h;
    }

    public void setFrame(int f, int pos) {
        frame = f;
        animPos = pos;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public void setAnimation(int spd, int limit, boolean bounce) {
        animSpd = spd;
        animChg = animSpd;
        animLimit = limit;
        animDir = 1;
        animBounce = bounce;
    }

    public void reset() {
        on = false;
        countDown = 0;
        state = 0;
        // The minus applies before the shift: an 8-pixel sprite starts at -2048, 8 pixels left of
        // the origin.
        x = -width << 8;
        lastDir = -1;
        nextDir = -1;
        logicIX = 0;
        y = 0;
        hit = -1;
        timeSinceChg = 0;

        setFrame(0, 0);
        setSpeed(0);
        setDirection(0, 0);
        setAnimation(0,0,false);
    }

    public void moveTo(int _x, int _y) {
        x = _x << 8;
        y = _y << 8;
    }

    /**
     * Both setters recompute xSpeed and ySpeed, so they give the same result in either order.
     */
    public void setDirection(int _xdir, int _ydir) {
        xDir = _xdir;
        yDir = _ydir;
        xSpeed = speed * xDir;
        ySpeed = speed * yDir;
    }

    public void setSpeed(int spd) {
        speed = spd;
        xSpeed = speed * xDir;
        ySpeed = speed * yDir;
    }

    public void checkHit() {
        hit = -1;
        for (int i = 0; i < 6; i++) {
            Sprite s = pman.sprite[i];
            // Touching means the sprite is on, is not this sprite, and is less than 1024 units (4
            // pixels) away on both axes; the lowest such index wins.
            if ((Math.abs(s.x - this.x) < 1024) & (Math.abs(s.y - this.y) < 1024) & i != ix & s.on) {
                hit = i;
                break;
            }
        }
        return;
    }

    protected void paint(Graphics g) {
        // The frame steps once every animSpd paints. With limit 4, the positions run 0,1,2,3,0
        // without bounce (the -1 is then raised to 0) and 0,1,2,3,2,1,0,1 with bounce.
        if (animSpd > 0) {
            animChg--;
            if (animChg == 0) {
                animChg = animSpd;
                if (animPos + animDir == animLimit) {
                    if (animBounce) {
                        animDir = -1;
                    } else {
                        animPos = -1;
                    }
                } else {
                    if (animPos + animDir == -1) {
                        animDir = 1;
                    }
                }
                animPos += animDir;
            }
        }
        int _x = (x>>8) + xOffset;
        int _y = (y>>8) + yOffset;
        // Skips sprites wholly off the canvas, allowing 8 pixels of overlap at the left and top.
        if (_x >= -8 && _x <= gC.width && _y >= -8 && _y <= gC.height) {
            // A state-1 sprite is hidden while the canvas's powerPillFF flag is true.
            if (!(state == 1) || !gC.powerPillFF) {
                g.setClip(_x, _y, 9, 9);
                // Offsets the sheet so the cell at column animPos and row frame, 8 pixels each,
                // falls inside the 9 by 9 clip.
                g.drawImage(gC.gameArt, _x - (animPos << 3), _y - (frame << 3), Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
