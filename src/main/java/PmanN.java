/*
 * Runs the game on a fixed-rate thread that drives a numbered state machine stored in gameState: 1
 * is play, 2 and 3 end and start a level, 4 is a lost life, 5 to 7 are the title screen and a new
 * game, 11 asks to quit, and 0 ends the loop and the MIDlet. The MIDlet owns the shared score,
 * lives, level and the sprite array, and the loop thread reads and writes them directly.
 * gameCanvas does the drawing; each state changes fields and then asks it to repaint. The high
 * score is kept in a record store and is loaded when the app starts and saved when a game ends
 * with a new best.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PmanN extends MIDlet {

	/**
	 * Target length of one loop tick in milliseconds: 20000 / 400 = 50, so about 20 ticks per
	 * second.
	 */
	private final int DELAY = 20 * 1000 / 400;
	int level;
	int score;
	/**
	 * Default kept when the record store is empty or cannot be read.
	 */
	int hiScore = 1000;
	int lives;
	/**
	 * Points for the next state-1 sprite eaten; it doubles after each one (200, 400, 800, 1600).
	 */
	int nextBonus;
	int gameState;
	/**
	 * Counts ticks within the current state; each state sets it to 0 or 1 when it is entered and
	 * times its steps from it.
	 */
	int gameTicker;
	int lastGameState;
	boolean exitPressed = false;
	boolean optionPressed;
	private GameLoop gameLoop;
	private Display display;
	public GameCanvas gameCanvas;
	Sprite pacman;
	Sprite s;
	Sprite bonusSprite;
	/**
	 * Only slots 0 to 7 are filled by the constructor, and Sprite.checkHit looks only at slots 0
	 * to 5.
	 */
	Sprite[] sprite = new Sprite[16];
	/**
	 * Indexed by level clamped to 3; bonus holds the points and bonusIX the matching image index
	 * passed to setBonusOb.
	 */
	private int[] bonus = { 200, 500, 700, 1000 };
	private int[] bonusIX = { 0, 2, 3, 5 };
	
	public static class GameLoop extends Thread {
		private final PmanN game;

		public GameLoop(PmanN game) {
			this.game = game;
		}

		public void run() {
			long startTime;
			long waitTime;

			// Any state above 0 keeps looping; state 0 is set only from the quit prompt, and it
			// falls through to exit().
			while (game.gameState > 0) {
				startTime = System.currentTimeMillis();
				switch (game.gameState) {
				case 1:
					// Check collision
					if (game.pacman.hit > -1) {
						// pacman.hit is the index found by Sprite.checkHit, or -1; the touched
						// sprite's state decides the outcome.
						if (game.sprite[game.pacman.hit].state == 1) {
							game.sprite[game.pacman.hit].state=2;
							game.sprite[game.pacman.hit].animPos=11;
							game.score += game.nextBonus;
							int j=0;
							// Chooses the points image for the current value; any value other than
							// 200, 400 or 800 shows index 6.
							if (game.nextBonus==200){ j=0;}
							else if (game.nextBonus==400){ j=1;}
							else if (game.nextBonus==800){ j=4;}
							else {j=6;}
							game.gameCanvas.setBonusOb(0, j, 10);
							game.nextBonus <<= 1;
						} else if (game.sprite[game.pacman.hit].state == 9) {
							game.gameCanvas.bonusTmr=0;
							// Levels 4 and up use the last table entry; for example level 2 adds
							// 700 points and shows image 3.
							game.score += game.bonus[game.level < 4 ? game.level : 3];
							game.bonusSprite.on=false;
							game.pacman.hit = -1;
							game.gameCanvas.setBonusOb(0, game.bonusIX[game.level < 4 ? game.level : 3], 10);
						} else if (game.sprite[game.pacman.hit].state == 0) {
							// Touching a state-0 sprite costs a life; state 4 plays the loss
							// sequence.
							game.gameTicker=0;
							game.gameState=4;
						}
					}
					if (game.exitPressed) {
						game.gameState=5;
						game.gameTicker=0;
					}
					
					game.gameCanvas.repaint();

					
					break;
				case 2:
					// The post-increment makes the first pass run the setup once and leaves the
					// ticker at 1.
					if (game.gameTicker++ == 0) {
						for (int a=1; a<6; a++) {
							game.sprite[a].on = false;
						}
						// Puts the text 8 pixels above pacman when its pixel row is over 61,
						// otherwise 8 below; y is fixed point, so >> 8 gives pixels, e.g. row 70
						// gives 62.
						game.gameCanvas.setBonusOb(1, 1, 40, 50, game.pacman.y >> 8 > 61 ? (game.pacman.y >> 8) -8 : (game.pacman.y >> 8)+8);
						game.gameCanvas.drawScore(-50);
					} else if (game.gameTicker < 40) {
						// Until tick 40 the scoreboard slides down 5 pixels per tick and stops
						// near mid-screen; after that it slides off the bottom.
						if (game.gameCanvas.scoreBoardY+15 < game.gameCanvas.height/2) {
							game.gameCanvas.scoreBoardY += 5;
						}
					} else {
						if (game.gameCanvas.scoreBoardY < game.gameCanvas.height) {
							game.gameCanvas.scoreBoardY += 5;
						} else {
							// Level stops rising at 4, which also keeps the bonus table index at
							// 3.
							game.level+=game.level<4 ? 1 : 0;
							game.gameTicker=0;
							game.gameState=3;
						}
					}
					game.gameCanvas.repaint();
					break;
				case 3:
					game.gameCanvas.repaint();
					// The first tick builds the level; the next 49 ticks just repaint, then play
					// resumes at tick 50.
					if (game.gameTicker++ == 0) {
						game.gameCanvas.setBonusOb(1, 0, 50, 50, 64);
						game.gameCanvas.newLevel();
					} else {
						if (game.gameTicker == 50) {
							game.gameTicker=0;
							game.gameState=1;
						}
					}
					break;
				case 4:
					// Stopping the animation speed lets the loss sequence set pacman's frames
					// itself.
					if (game.gameTicker++==0) {
						game.pacman.animSpd = 0;
						game.gameCanvas.drawScore(-50);
					}
					game.gameCanvas.repaint();
					if (game.gameTicker<20) {
						// Ticks 1 to 19 cycle four frames, one per tick.
						if (game.gameTicker % 4 == 0) {
							game.pacman.setFrame(1, 3);
						} else if (game.gameTicker % 4 == 1) {
							game.pacman.setFrame(2);
						} else if (game.gameTicker % 4 == 2) {
							game.pacman.setFrame(0);
						} else if (game.gameTicker % 4 == 3) {
							game.pacman.setFrame(3);
						}
						// The message image index is 4 - lives, and it shows for 35 ticks if lives
						// remain, otherwise 50.
						if (game.gameTicker==15) {
							game.lives--;
							game.gameCanvas.setBonusOb(1, 4-game.lives, game.lives>0 ? 35 : 50, 50, game.pacman.y >> 8 > 61 ? (game.pacman.y >> 8) -8 : (game.pacman.y >> 8)+8);
						}
					} else if (game.gameTicker<28) {
						// Ticks 20 to 27 step frames 0 to 3 in row 5, each lasting two ticks:
						// (20>>1)-10 = 0, (27>>1)-10 = 3.
						game.pacman.setFrame((game.gameTicker>>1)-10, 5);
					} else if (game.gameTicker==28) {
						game.pacman.on=false;
					} else if (game.gameTicker==50) {
						// With lives left, play restarts at tick 50; with none, the scoreboard
						// sequence below runs instead.
						if (game.lives>0) {
							game.gameCanvas.restartLevel();
							game.gameTicker = 0;
							game.gameState = 1;
						}
					} else {
						// Ticks 51 to 99 bring the scoreboard to mid-screen; after tick 100 it
						// slides off the bottom, and only then is the high score saved and the
						// title shown.
						if (game.gameTicker > 50 && game.gameTicker < 100) {
							if (game.gameCanvas.scoreBoardY+15 < game.gameCanvas.height/2) {
								game.gameCanvas.scoreBoardY += 5;
							}
						} else if (game.gameTicker > 100 && game.gameCanvas.scoreBoardY < game.gameCanvas.height) {
							game.gameCanvas.scoreBoardY += 5;
						} else {
							if (game.gameTicker > 100) {
								if (game.score>game.hiScore) {
									game.hiScore=game.score;
									game.saveHiScore();
								}
								game.gameTicker = 0;
								game.gameState = 5;
							}
						}
					}
					break;
				case 5:
					// Runs for one tick and clears input, scroll and pacman's queued direction so
					// that the title screen does not act on old key presses.
					game.exitPressed = false;
					game.gameCanvas.scrollX = 0;
					game.gameCanvas.scrollY = 0;
					game.pacman.moveTo(-10, 0);
					game.pacman.nextDir = -1;
					game.gameCanvas.CLS();
					game.gameCanvas.drawHiScore();
					game.gameState = 6;
					game.gameTicker = 1;
					game.gameCanvas.repaint();
					break;
				case 6: 
					// Centers a 90 by 49 box on the canvas.
					int x = (game.gameCanvas.width - 90) / 2;
					int y = (game.gameCanvas.height - 49) / 2;
					game.gameCanvas.bG.setColor(0xFFFFFF);
					// Ticks 1 to 25: the clip grows 2 pixels per tick from the box's center row
					// until it is 50 tall at tick 25, with white lines marking the top and bottom
					// edges.
					if (game.gameTicker++ < 25) {
						game.gameCanvas.bG.setClip(x, y + (25 - game.gameTicker), 92, game.gameTicker << 1);
						game.gameCanvas.bG.drawImage(game.gameCanvas.gameArt, x - 110, y - 56,Graphics.LEFT | Graphics.TOP);
						if (game.gameTicker < 25) {
							game.gameCanvas.bG.drawLine(x, y + 25 - game.gameTicker, x + 89, y + 25 - game.gameTicker);
							game.gameCanvas.bG.drawLine(x, y + 23 + game.gameTicker, x + 89, y + 23 + game.gameTicker);
						}
					} else if (game.gameTicker > 49 && game.gameTicker < 95) {
						// Ticks 50 to 94: a horizontal reveal from the center; the shift binds
						// looser than the minus, so the width is (t - 48) * 2 + 1, e.g. 5 at tick
						// 50.
						game.gameCanvas.bG.setClip(x + (94 - game.gameTicker), y, (game.gameTicker - 48<<1)+1, 49);
						game.gameCanvas.bG.drawImage(game.gameCanvas.gameArt, x - 110, y - 105, Graphics.LEFT | Graphics.TOP);
						if (game.gameTicker < 93) {
							game.gameCanvas.bG.drawLine(x + (94 - game.gameTicker), y, x + (94 - game.gameTicker), y + 48);
							game.gameCanvas.bG.drawLine(x + 47 + (game.gameTicker - 50), y, x + 47 + (game.gameTicker - 50), y + 48);
						}
					} else if (game.gameTicker > 135 && game.gameTicker < 181) {
						// Ticks 136 to 180 reveal the prepared high score image the same way; the
						// gaps between phases leave each picture on screen.
						game.gameCanvas.bG.setClip(x + (180 - game.gameTicker), y, game.gameTicker - 134<<1, 49);
						game.gameCanvas.bG.drawImage(game.gameCanvas.hiScoreBuffer, x, y, Graphics.LEFT | Graphics.TOP);
						if (game.gameTicker < 180) {
							game.gameCanvas.bG.drawLine(x + (180 - game.gameTicker), y, x + (180 - game.gameTicker), y + 48);
							game.gameCanvas.bG.drawLine(x + 45 + (game.gameTicker - 136), y, x + 45 + (game.gameTicker - 136), y + 48);
						}
					} else if (game.gameTicker > 220) {
						// Restarts the three-phase cycle after tick 220.
						game.gameTicker=1;
					}
					// Direction 2 starts a game, and exit opens the quit prompt.
					if (game.pacman.nextDir==2) { game.gameState=7; game.gameTicker=0; }
					if (game.exitPressed) { game.gameState=11; game.gameTicker=0; }
					game.gameCanvas.repaint();
					break;
				case 7:
					// Resets the game, then hands off to state 3, whose first tick calls newLevel.
					game.score=0;
					game.lives=3;
					game.level=0;
					game.gameCanvas.init = true;
					game.gameTicker=0;
					game.gameState=3;
					game.gameCanvas.CLS();
					game.gameCanvas.bG.setClip(0, 0, 110, 122);
					game.gameCanvas.repaint();
					break;
				case 11: 
					// The prompt is drawn once into the buffer; later ticks only wait for a key.
					if (game.gameTicker++==0) {
						game.exitPressed = false;
						game.optionPressed = false;
						game.gameCanvas.scrollX = 0;
						game.gameCanvas.scrollY = 0;
						game.gameCanvas.CLS();
						game.gameCanvas.bG.setColor(0xFFFFFF);
						game.gameCanvas.bG.setFont(game.gameCanvas.font);
						game.gameCanvas.bG.drawString("Quit, really?", game.gameCanvas.width>>1, game.gameCanvas.height>>1, Graphics.BOTTOM | Graphics.HCENTER);
						game.gameCanvas.bG.drawString("YES", 2, game.gameCanvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
						game.gameCanvas.bG.drawString("NO", game.gameCanvas.width-2, game.gameCanvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
					}
					// exitPressed answers YES and ends the loop; optionPressed answers NO and goes
					// back to the title.
					if (game.exitPressed) { game.gameState=0; }
					else if (game.optionPressed) { game.gameState=5; game.gameTicker=0; }
					game.gameCanvas.repaint();
					break;

				}
				// Elapsed work time; the thread sleeps only for what is left of the 50 ms, so a
				// slow tick is not made up later.
				waitTime = System.currentTimeMillis() - startTime;
				try {
					if (waitTime<game.DELAY) {
						Thread.sleep(game.DELAY - waitTime);
					}
				} catch (Exception exception) { }
			}
			// Reached only after state 0, on the loop thread.
			game.exit();
		}
	}


	public PmanN() {
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(display, this);
		// The Sprite statics must be set before any Sprite is built, and the count is reset so
		// that the eight sprites get ix 0 to 7, matching their array slots.
		Sprite.pman = this;
		Sprite.totalSprites = 0;
		Sprite.gC = gameCanvas;
		for (int i = 0; i < 8; i++)
			sprite[i] = new Sprite(8, 8);
		pacman = sprite[0];
		bonusSprite = sprite[5];
	}


	public void startApp() {
		// Every call, including a resume, sends the loop to the title setup.
		gameState = 5;

		loadHiScore();
		
		display.setCurrent(gameCanvas);
		// startApp runs again when the app resumes from a pause; the loop started first keeps
		// running.
		if (gameLoop == null) {
			gameLoop = new GameLoop(this);
			gameLoop.start();
		}
	}

	private void loadHiScore() {
		RecordStore recordStore = null;
		try {
			// Get score from record store
			recordStore = RecordStore.openRecordStore("pmanHiScore", true);
			// A next ID of 1 means no record was ever added, so the default high score stays.
			if (recordStore.getNextRecordID() == 1)
				return;
			byte[] b = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			hiScore = dis.readInt();
			dis.close();
		} catch (Exception exception) {
		} finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (Exception exception) {}
		}
	}


	public void saveHiScore() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("pmanHiScore", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(hiScore);
			dos.close();
			byte[] b = baos.toByteArray();
			// Record IDs start at 1, so the first save adds record 1 and later saves overwrite it.
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(b, 0, b.length);
			} else {
				recordStore.setRecord(1, b, 0, b.length);
			}
		} catch (Exception exception) {
		} finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (Exception exception) {}
		}
	}


	public void pauseApp() {
	}


	public void destroyApp(boolean unconditional) {
	}


	public void exit() {
		destroyApp(false);
		// Tells the platform the MIDlet has ended; destroyApp does nothing here.
		notifyDestroyed();
	}
}
