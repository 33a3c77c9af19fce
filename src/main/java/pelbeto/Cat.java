package pelbeto;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Cat extends Creature
{
	protected boolean wasMoving; 

	public boolean lookingAround; 

	private Display2 canvas;  

	public int pending;
	
	public int direction;
	
	public Cat(GameEngine engine) {
		super(engine, 0, 0);
		this.wasMoving = false;
		this.lookingAround = false;
		this.canvas = engine.canvas;
	}
	
	void onPointerMove(int x, int y) {
	}
	
	void onPointerPress(int y) {
	}
	
	boolean isPassable(int x, int y, boolean flag) {
		return true;
	}
	
	boolean isNearby(int index) {
		short herox = world.hero.pos[0];
		short heroy = world.hero.pos[1];
		Creature actor = (Creature)world.mapActors.elementAt(index);
		short actorX = actor.pos[0];
		short actorY = actor.pos[1];
		int diffx = actorX - herox;
		int diffy = actorY - heroy;
		
		// The offset signs pick which directions are tested, and a zero dy falls into the else
		// branch. Actor at (5,3), hero at (2,3): dx is 3 and dy is 0, so directions 2 or 0 are
		// checked.
		if (diffx > 0) {
			if (diffy > 0) {
				if (actor.canMove(2) || actor.canMove(1)) {
					return true;
				}
			} else {
				if (actor.canMove(2) || actor.canMove(0)) {
					return true;
				}
			}	
		} else if (diffx < 0) {
			if (diffy > 0) {
				if (actor.canMove(3) || actor.canMove(1)) {
					return true;
				}
			} else {
				if (actor.canMove(3) || actor.canMove(0)) {
					return true;
				}
			}		
		} else {
			if (diffy > 0) {
				if (actor.canMove(1)) {
					return true;
				}
			} else {
				if (actor.canMove(0)) {
					return true;
				}
			}
		}
		return false;
	}
	
	void clearFrame() {
	}
	
	private void tryMove(int step, int ori, Vector path) {
		// cursorSprite takes the path even when the move is refused.
		world.cursorSprite = path;
		world.cursorX = (short)(GameEngine.DIRECTIONS[ori][0] * step);
		world.cursorY = (short)(GameEngine.DIRECTIONS[ori][1] * step);
		// The summed position must stay strictly between 6 and the screen size minus 6 on both axes;
		// with screenWidth 128, x must land in 7 to 121.
		if ((world.lookX + world.hero.pos[0] + world.viewport[6] + world.cursorX) > 6) {
			if ((world.lookX + world.cursorX + world.hero.pos[0] + world.viewport[6]) < (world.canvas.screenWidth - 6)) {
				if ((world.lookY + world.cursorY + world.hero.pos[1] + world.viewport[7]) > 6) {
					if ((world.lookY + world.cursorY + world.hero.pos[1] + world.viewport[7]) < (world.canvas.screenHeight - 6)) {
						world.lookX += world.cursorX;
						world.lookY += world.cursorY;
						return;
					}
				}
			}
		}
		// the move would leave the map border, take the offset back
		world.cursorX = (short)(world.cursorX - (short)(GameEngine.DIRECTIONS[ori][0] * step));
		world.cursorY = (short)(world.cursorY - (short)(GameEngine.DIRECTIONS[ori][1] * step));
	}
	
	void onDrag(int diffX, int diffY) {
	}
	
	/**
	 * handle the key input, including:<br>
	 * 1. arrow keys and 2/4/6/8 for movement <br>
	 * 2. key 1 for undo <br>
	 * 3. key 3 to toggle the hint mode <br>
	 * 4. key # for the next level.
	 * 
	 * @param key key code
	 */
	void onTick(int key, boolean animated) {
		// Scales the direction vector in tryMove, so each look-around press moves the cursor by this
		// amount.
		int step = 6;
		if (world.levelOver) {
			// keys are ignored once the level is over
			key = 0;
		}
		// While state[10] is 4, every key is ignored.
		if (key != 0 && (state[10] != 4)) {
			this.direction = -1;
			switch (key) {
			case -2:
			case 56: // '8'
				world.skipReady = false;
				world.starCount = 0;
				this.direction = 0;
				if (world.lookingAround) {
					this.tryMove(step, direction, world.canvas.downCursor);
				}
				break;

			case -1:
			case 50: // '2'
				world.skipReady = false;
				world.starCount = 0;
				this.direction = 1;
				if (world.lookingAround) {
					this.tryMove(step, direction, world.canvas.upCursor);
				}
				break;

			case -3:
			case 52: // '4'
				world.skipReady = false;
				world.starCount = 0;
				this.direction = 2;
				if (world.lookingAround) {
					this.tryMove(step, direction, world.canvas.leftCursor);
				}
				break;

			case -4:
			case 54: // '6'
				world.skipReady = false;
				world.starCount = 0;
				this.direction = 3;
				if (world.lookingAround) {
					this.tryMove(step, direction, world.canvas.rightCursor);
				}
				break;

			case 49: // '1', undo
				world.skipReady = false;
				world.starCount = 0;
				if (!world.lookingAround) {
					this.undoMove();
				}
				break;
			case 57: // '9'
				world.showScore = !world.showScore;
				world.skipReady = false;
				world.starCount = 0;
				break;
			case 42: // '*'
				world.starPressed = true;
				world.starCount++;
				break;
			case 35: // '#', go to next level
				if (world.skipReady) {
					this.moveCount = 0;
					this.atExit = false;
					world.hero.wasMoving = false;
					world.nextLevel();
				}
				break;
			case 51: // '3'
				world.skipReady = false;
				world.starCount = 0;
				if (!world.showMenu) {
					world.lookingAround = !world.lookingAround;
				}
				// The hero's flag follows the world's even when showMenu kept the toggle from happening.
				this.lookingAround = world.lookingAround;
				if (world.lookingAround) {
					world.canvas.showTextDialog(world.canvas.getLineAt(world.canvas.texts[9],0), null);
				} else {
					world.scrollView(world.hero.pos[0], world.hero.pos[1], false, false);
					world.cursorX = world.lookX = 0;
					world.cursorY = world.lookY = 0;
				}
				break;
			case 55:
				if (!world.lookingAround) {
					world.skipReady = false;
					world.starCount = 0;
					world.hero.wasMoving = true;
					for (int i = 0; i < world.mapActors.size(); i++) {
						((Creature)world.mapActors.elementAt(i)).turnDone = true;
					}
					this.saveHistory();
				}
				break;
			}
			if (key == 55){
				world.skipReady = false;
				// The first nearby actor sets paused and ends the search; with no actors it keeps
				// its old value.
				for (int tmp = 0; tmp < world.mapActors.size(); tmp++) {
					if (this.isNearby(tmp)){
						world.paused = true;
						break;
					} else {
						world.paused = false;
					}
				}
			}
			
			// History is saved before setState, so undo returns to the position before this move.
			if (direction >= 0 && direction <= 3) {
				if (!world.lookingAround && (this.canMove(direction) || world.paused)) {
					this.saveHistory();
				}
			}
			if (!this.lookingAround) {
				if (direction >= 0 && state[10] != 1) {
					// hasPending blocks queueing another move while one is already set.
					if (!this.hasPending && this.canMove(direction)) {
						this.setState(direction, 1);
						this.hasPending = true;
					}
					state[6] = 1;
					world.dirtyFlags |= 1;
				}
				return;
			}
		}
	} // onTick()
	
	void paintCat(Graphics g) {
		if (frames == null) {
			return;
		}
	} // paintCat()
	
	void restart() {
		setDelay(1, 0, 0);
	} // restart()
}
