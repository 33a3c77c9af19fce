/*
 * Moves one grid actor, either the hero or a map actor, through a turn-based tile level held in
 * the shared GameEngine, and draws it. update() runs each tick. It advances the animation and runs
 * a small state machine on state[10]. For a type 0 actor with a pending move, it finishes the step
 * and reacts to the tile reached. Other actors chase the hero through resolveCollisions,
 * dispatchMove and act, which call canMove, tryMove and step. advanceTurn uses the turnDone and
 * moveCount fields of every entry in world.mapActors to decide when a round ends. saveHistory and
 * undoMove push and pop snapshots on world.history in mirrored order.
 */
package pelbeto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * state layout as the code uses it: 0 and 1 tile column and row, 2 and 3 copies of them, 4 and 5
 * countdowns, 6 frame within the set, 7 frame set (-1 means blank), 8 script index, 9 direction,
 * 10 behaviour state, 11 set by init.
 */
public class Creature {



/* Actor states, kept in state[10]: */
static final byte  STATE_IDLE = 0;
static final byte  STATE_MOVE = 1;
static final byte  STATE_ATTACK = 2;
static final byte  STATE_FLEE = 3;
static final byte  STATE_WAIT = 4;
/**
 * isDone reports a dead actor as finished, and update shows the end menu once its animation wraps.
 */
static final byte  STATE_DEAD = 5;
static final byte  STATE_SLEEP = 6;
/**
 * Entered when the hero lands on an exit tile; update advances the level when the animation wraps.
 */
static final byte  STATE_ITEM = 7;
/**
 * Given to an actor that ends on another actor's tile; resolveCollisions and update skip collision
 * and chase work for it.
 */
static final byte  STATE_EAT = 8;

/* Base states: */
protected byte[] state;  

/* Actor position in pixels; pos[2] counts down to a scripted update: */
protected short[] pos;
            
/* Animation frame sets and an optional overlay sequence: */
protected int[][] frames;
/**
 * When non-null and longer than the current set, its length sets how many frames update counts
 * through; setState clears it.
 */
protected int[] altFrames;

/* Misc state: */
protected int flags;
/**
 * Pixels moved toward the next tile; step adds the speed each call and resets this to 0 once it
 * reaches levelHeader[10].
 */
protected int moveProgress = 0;
/**
 * Last direction act tried; -1 means none yet, and canMove rejects any negative direction.
 */
protected int tryDir;
/**
 * The hero's finished step sets this true on every actor, and each actor clears it when it
 * finishes or fails a step; advanceTurn ends the round when none are left true.
 */
protected boolean turnDone;
/**
 * Set by markTouching when an actor shares the hero's tile; update reads it right after and turns
 * it into STATE_DEAD.
 */
protected boolean caught;
/**
 * While true, act keeps stepping in state[9] instead of choosing a new direction; step clears it
 * on arrival.
 */
protected boolean isMoving;

/**
 * Snapshot entry last popped by undoMove.
 */
protected int[] savedState;
/**
 * Counted turns in the current round; act treats 2 or more as finished for the round.
 */
protected int moveCount;

/**
 * Set by checkTile on tile kind 8; update then switches the hero to STATE_ITEM.
 */
protected boolean atExit;
/**
 * Visibility from the previous updateVisible call, kept so that only changes trigger scripts and
 * repaint.
 */
protected boolean isVisible;

/**
 * Set by checkTile on tile kind 7; update turns it into STATE_DEAD when nothing else took
 * priority.
 */
protected boolean onTrap;
/**
 * Column and row of the gate cell that loadGate rewrites.
 */
protected int[] gateCell;

protected GameEngine world;

/**
 * A size of zero or less falls back to 3 position entries and 12 state bytes. A caller giving
 * stateSize must allow at least 12, because indices up to 11 are written.
 */
public Creature( GameEngine w, int posSize, int stateSize ) {

	// Creation:

	isMoving = false;

	moveCount = 0;
	atExit = false;
	onTrap = false;
	savedState = new int[2];

	gateCell = new int[2];

	tryDir = -1;
	turnDone = false;
	caught = false;

	world = w;

	// Defaults for missing sizes:

	pos = new short[posSize > 0 ? posSize : 3];
	state = new byte[stateSize > 0 ? stateSize : 12];

	// Frame set -1 keeps the actor blank: draw skips it, and isDone reports it finished until
	// setState or a restore assigns a set.
	state[7] = -1;
	moveCount = 0;
}

/**
 * Empty hooks. update calls onTick while state[10] is below STATE_FLEE and passes whether the
 * frame advanced this tick.
 */
void onTick( int tick, boolean animated) {}
void onHit( int damage) {}
void onIdle( int delay) {}

/**
 * Type is bits 4 to 9 of flags, so flags 0x35 gives (0x35 >> 4) & 0x3F = 3.
 */
int getType() {

	return( (flags >> 4) & 0x3F); 
}
/**
 * Keys below 2 sort by pixel y. Other keys sort by row * 100 + 100 - column, so row 2 at column 5
 * gives 295.
 */
int getSortKey( int key) {

	return(key < 2 ? pos[1] : (state[1] * 100) + 100 - state[0]);
}


public int getLevelScore() {

	return(world.level == 0 ? world.previousScore : world.levelScore);
}

/**
 * Places the actor on tile (px, py) and derives its pixel position through computeView. Flags and
 * frames are replaced only when frames is non-null, and only then is state[11] set. The actor
 * stays blank until setState picks a frame set.
 */
void init( int px, int py, int frames[][], int flags, int script, byte oldState[]) {

	state[0] = state[2] = (byte)px;
	state[1] = state[3] = (byte)py;

	isVisible = false;
	altFrames = null;
	world.computeView( state[2], state[3], pos);

	// Script index used by update():

	state[8] = (byte)script;
	state[7] = -1;

	if( frames != null) {

		this.flags = flags; 
		this.frames = frames; 

		state[11] = STATE_ATTACK;
	}

	// No scripted update pending:

	pos[2] = (short)0; 
}

void clearFrame() {

	state[7] = -1;
}

/**
 * True for a blank or dead actor, and also for actors of type 6 or higher when autoClean is set.
 */
boolean isDone( boolean autoClean) {

	// Is this actor no longer active?

	if( state[7] < 0) { return(true);}

	if( state[10] == STATE_DEAD) { return(true);}

	if( autoClean && ((flags >> 4) & 0x3F) >= 6) { return(true);}

	return(false);
}

/**
 * A mode of 0 or more runs a script and returns its result. A negative mode is the per-tick path;
 * it returns false unless the pos[2] countdown fires, in which case it returns the result of
 * script mode 8.
 */
boolean update( int mode, int timer, int ai) {

	int type;

	type = (flags >> 4) & 0x3F; 

	// Script mode:

	if( mode >= 0) {

		// Framed actors of type 0 or below never run scripts.
		if( type <= 0 && frames != null) { return( false);}

		if( state[8] > 0) {

			// A positive script index selects the spawnTable entry, the message and the cell byte
			// passed in. Index 0 or below uses defaultScript with the constant 1 and message 0.
			return(world.runScript( world.spawnTable[state[8]], mode, world.cellByte( -1, state[8], 0, false), world.cellByte( -1, 0, 0, false), world.messages[state[8]], this));
		}
         
		return(world.runScript( defaultScript, mode, 1, world.cellByte( -1, 0, 0, false), world.messages[0], this));
	}

	boolean hasMoved = false;
		
	// Animation loop:

	int frameDiff = 0;
	boolean rollover = false;

	if( state[7] >= 0 && frames != null) {

		// The animation holds still while the low nibble of flags is 2 or more and world.stats[0]
		// is non-zero.
		if( (flags & (0x000F)) >= 2 && world.stats[0] != 0) {
		} else {

			int numFrames = frames[state[7]].length;
			if( altFrames != null && numFrames < altFrames.length)
				numFrames = altFrames.length;

			// Increment frame:

			if( (state[6] + 1) >= numFrames) {

				// Wraps to frame 0 and flags the wrap. With 4 frames and state[6] at 3, the frame
				// becomes 0 and rollover is true.
				state[6] = 0;
				rollover = true;

			} else {

				state[6]++;


				// Marks the two-thirds point of the overlay; a 9-frame overlay marks frame 6.
				if (altFrames != null && state[6] == (altFrames.length * 2 / 3)) {
					frameDiff = 1;
				}
			}
				
			// Update dirty cell:

			world.dirtyFlags |= 0x01;
			hasMoved = true;
		}
	}

	// Cases that leave with "break arrival" skip the end-of-move block below. A plain break falls
	// into it, which only STATE_MOVE, and STATE_IDLE after a wrap when type is 0 or below or after
	// switching to STATE_WAIT, do.
	arrival: {

		switch( state[10]) {

		case STATE_IDLE:

			if( state[4] > 0) { state[4]--;}
			// Types 1 and 2 are forced onto frame set 5 on every idle tick.
			if( type == 1 || type == 2) { state[7] = (5);}

			if( !rollover) { break arrival;}

			// After a full cycle, a positive countdown sends the actor to STATE_WAIT facing the
			// same way.
			if( state[4] > 0) {

				setState( state[9], STATE_WAIT);
				break;
			}
			if( type > 0) { break arrival;}
			break;

		case STATE_MOVE:

			break;

		case STATE_WAIT:

			// Counts state[4] down to zero, then returns the actor to STATE_IDLE.
			if( state[4] > 0) { state[4]--;} else setState( state[9], STATE_IDLE);
			break arrival;

		case STATE_DEAD:

			// Death stops the actors' round: it resets every moveCount and both turn indices so no
			// actor keeps moving.
			world.hero.wasMoving = false;

			for( int count = 0; count < world.mapActors.size(); count++) {

				((Creature)world.mapActors.elementAt(count)).moveCount = 0;
				world.moverIndex = world.turnIndex = 0;
			}

			state[7] = (4);

			if( state[4] > 0) { state[4]--;}
			if( rollover) {

				// Show final message:

				world.canvas.showHint = true;
				// Shows the menu built from texts[1] and acts on the choice, then clears levelOver
				// so play input is accepted again.
				world.canvas.handleMenuSelect( (world.canvas.showMenu( world.canvas.splitLines( world.canvas.texts[1]), 0, -1, -1, true))); 
				world.levelOver = false;
				world.canvas.repaintNow();
			}
			break arrival;

		case STATE_ITEM:

			if( world.canvas.soundOn) { world.playSound( true, 5);}

			world.hero.wasMoving = false;

			state[7] = (5);

			if( state[4] > 0) { state[4]--;}
			// The level advances only after the animation wraps, and the score is taken from
			// getLevelScore() at that moment.
			if( rollover) {

				moveCount = 0;
				atExit = false;

				world.score = getLevelScore();
				world.nextLevel();
			}
			break arrival;

		case STATE_EAT:

			// Counts state[4] down while the animation runs. On the wrap the actor goes blank,
			// which isDone then reports as finished.
			if( !rollover) { state[4]--;} else state[7] = -1; 
			break arrival;

		default:

			break arrival;
		}

		// End of the hero's move cycle: finish the step and react to the tile reached:

		if( type == 0 && hasPending && frames != null) {

			// Stays true while the hero's step is in progress; act clears it when every actor has
			// used up its turns.
			world.levelOver = true;
         
			// step returns true only on the call that completes a whole tile, so the tile checks
			// below run once per tile.
			if( step( type, ai)) {

				// Order sets priority. Being caught by an actor beats reaching the exit, and the
				// exit beats a trap.
				markTouching();

				checkTile( state[9]);
				if( caught) {

					world.hero.setState( state[9], STATE_DEAD);
					caught = false;
				}
				else if( atExit) {

					world.hero.setState( state[9], STATE_ITEM);
				} else if (onTrap) {

					world.hero.setState(state[9], STATE_DEAD);
					onTrap = false;
				} else {

					setState( state[9], STATE_IDLE);
				}
			}
		}
	}

	if( state[10] != STATE_EAT) {

		resolveCollisions( type, ai, timer);
	}

	// Only STATE_IDLE, STATE_MOVE and STATE_ATTACK reach the onTick hook.
	if( state[10] < STATE_FLEE) {

		onTick( timer, hasMoved);
	}

	// pos[2] counts ticks to a scripted update. A value of 3 fires script mode 8 on the third
	// tick, and 0 means none is pending.
	if( pos[2] > 0) {

		if( --pos[2] <= 0) {

			return(update( 8, 0, 0));
		}
	}
   
	return( false);
}


/**
 * Does work only while hero.wasMoving is set, which a finished hero step sets. index must be a
 * valid position in mapActors, because its state is read before the move. A non-zero timer forces
 * a repaint before the actor moves.
 */
public void resolveCollisions( int type, int index, int timer) {

	int count;

	if(state[10] == STATE_EAT) { return;}

	if(world.hero.wasMoving) {

		// Actors being eaten end their turn at once:

		for( count = 0; count < world.mapActors.size(); count++) {

			if( ((Creature)world.mapActors.elementAt(count)).state[10] == STATE_EAT) {
           
				((Creature)world.mapActors.elementAt(count)).moveCount = 2;
				((Creature)world.mapActors.elementAt(count)).turnDone = false;
			}
		}

	 if( type != 0 && ((Creature)world.mapActors.elementAt(index)).state[10] != STATE_EAT) {

		if( timer != 0) { world.canvas.repaintNow();}

		dispatchMove( type, index);	
	 }
	}

	return;
}	

/**
 * Works on this actor's tile offset from the hero, where dx > 0 means a larger column than the
 * hero. Frameless actors never move, type 0 does nothing and types 1 to 4 go to act.
 */
private void dispatchMove( int r, int i) {

	int x, y, dx, dy;

	dx = world.hero.state[0];
	dy = world.hero.state[1];
	x = state[0];
	y = state[1];

	if( frames == null) { return;}

	dx = x - dx;
	dy = y - dy;
	switch( r){

		case 0:
     
   		break;

		case 1:
		case 2:
		case 3:
		case 4:
     
			act(dx, dy, i, r);
			break;
	}
}

/**
 * Types 3 and 4 with moveCount 1 or 2 take no step; they are pushed to moveCount 2, so they finish
 * the round after one counted turn.
 */
private void act(int dx, int dy, int ai, int r) {

	int i;

	if ((r == 3 || r == 4) && (moveCount == 1 || moveCount == 2)) {

		moveCount = 2;
		turnDone = false;

		return;
	}

	// Try the preferred direction first, then the fallback; give up the turn if neither is free:

	if(isMoving) {

		// An unfinished move continues in the current direction, whatever the offset is now.
		tryMove(state[9], ai, r);
	}
	else if( r == 1 || r == 3) {

		// Types 1 and 3 try the direction from the sign of dy first (1 when dy > 0, 0 when dy <
		// 0), then the one from dx (2 when dx > 0, 3 when dx < 0). With dx = 3 and dy = -4 they
		// try 0, then 2. If neither is free, the actor idles facing the last try and clears
		// turnDone.
		if( dx > 0) {
		
			if( dy > 0) {

				tryDir = 1;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 2;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			} else if( dy < 0) {
				
				tryDir = 0;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 2;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			} else {

				tryDir = 2;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
		} else	if(dx < 0) {
		
			if( dy > 0) {

				tryDir = 1;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 3;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			} else	if(dy < 0) {
		
				tryDir = 0;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 3;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			} else {

				tryDir = 3;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
		} else {

			if(dy > 0) {

				tryDir = 1;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
			else if(dy < 0) {

				tryDir = 0;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
			else {

				// Sharing the hero's tile means no step, and also no turn bookkeeping.
				return;
			}
		}
	}

	else	if( r == 2 || r == 4) {

		// Types 2 and 4 reverse the preference: the dx direction first, then the dy one. With dx =
		// 3 and dy = -4 they try 2, then 0.
		if( dx > 0) {
		
			if( dy > 0) {

				tryDir = 2;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 1;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			}
			else	if(dy < 0) {

				tryDir = 2;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 0;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			}
			else {
			
				tryDir = 2;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
		} else if( dx < 0) {
		
			if( dy > 0) {

				tryDir = 3;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 1;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			} else	if(dy < 0) {

				tryDir = 3;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				}
				else {
					tryDir = 0;
					if (canMove(tryDir)) {
						tryMove(tryDir, ai, r);
						isMoving = true;
					} else {

						setState(tryDir, STATE_IDLE);
						turnDone = false;
					}
				}
			} else {

				tryDir = 3;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
		} else {

			if(dy > 0) {

				tryDir = 1;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
			else if(dy < 0) {

				tryDir = 0;
				if (canMove(tryDir)) {
					tryMove(tryDir, ai, r);
					isMoving = true;
				} else {

					setState(tryDir, STATE_IDLE);
					turnDone = false;
				}
			}
			else {

				return;
			}
		}
	}

	// advanceTurn reports a completed round. The round ends only when no actor has moveCount below
	// 2.
	if( advanceTurn()) {

		world.moverIndex = 0;

		while (world.moverIndex < world.mapActors.size() && ((Creature)world.mapActors.elementAt(world.moverIndex)).moveCount >= 2) world.moverIndex++;

		if		(world.moverIndex == world.mapActors.size()) {

			world.levelOver	= false;
			world.hero.wasMoving   = false;

			world.scrollView( world.hero.pos[0], world.hero.pos[1], false, false);

			if (world.level == 0) {

				// The score drops by 10 per full round. On level 0 previousScore drops while
				// positive. Elsewhere levelScore drops until it reaches previousScore, so 130
				// against 100 becomes 120.
				if (world.previousScore > 0) world.previousScore -= 10;
				else world.previousScore = 0;
			} else {
				if (world.levelScore > world.previousScore) world.levelScore -= 10;
				else world.levelScore = world.previousScore;
			}
         
			// Resets every moveCount so the next hero move starts a fresh round.
			for (i = 0; i < world.mapActors.size(); i++) {

				((Creature)world.mapActors.elementAt(i)).moveCount = 0;
				world.moverIndex	= world.turnIndex = 0;
			}
		}
	}

}

/**
 * p1 sets both the direction and the frame set, so direction d plays frames[d] from frame 0.
 * Frameless actors stay blank. Any overlay is dropped.
 */
void setState( int p1, int p2) {

	state[9] = (byte)p1;
	state[10] = (byte)p2;

	altFrames = null;

	if( ( frames) == null) {

		state[7] = -1;
	}
	else {

		state[6] = (0);
		state[7] = (byte)p1;
	}
}

/**
 * Only a delay of zero or less is replaced. It becomes min, plus randomInt(5) - 1 when
 * variance is non-zero, plus variance when that is positive. The byte cast wraps values above 127.
 */
void setDelay( int delay, int variance, int min) {

	// With delay 0, min 3 and variance 2, the result is 3 + (randomInt(5) - 1) + 2. A negative
	// variance adds only the random part.
	state[5] = (byte)delay;

	if( state[5] <= 0) {
	
		state[5] = (byte)min;

		if( variance != 0) { state[5] += (world.randomInt(5) - 1);}
		if( variance >= 1) { state[5] += variance;}
	}
}
/**
 * Sets caught on this object for any non-blank map actor on the hero's tile. It plays sound 3 for
 * types 1 and 2 and sound 2 for others when sound is on.
 */
void markTouching() {

	int count, px, py;

	px = world.hero.state[0];
	py = world.hero.state[1];

	for( count = 0; count < world.mapActors.size(); count++) {
  
		int type;

		if( ((Creature)world.mapActors.elementAt(count)).state[0] == px && ((Creature)world.mapActors.elementAt(count)).state[1] == py && ((Creature)world.mapActors.elementAt(count)).state[7] != -1) { // Avoid blank

			type = (((Creature)world.mapActors.elementAt(count)).flags >> 4) & 0x3F;

			// Play sound:

			if( world.canvas.soundOn)
				if( type == 1 || type == 2) { world.playSound( true, 3);}else world.playSound( true, 2);
			caught = true;
		}
	}

}

/**
 * Uses pixel offsets, with a 12-pixel half width and 24 pixels per unit of range. Shape 1 is a
 * strip ahead of state[9]. Shape 2 is a strip both ways on the vertical for directions 0 and 2,
 * but only toward negative dx for 1 and 3. Shape 4 is a 24-pixel diamond. Shape 5 is a diamond of
 * reach + 12, so range 2 accepts dx 30 and dy 25 (sum 55, under 60). Any other shape is false.
 */
boolean inRange( Creature other, int shape, int range) {

	// Checks whether another actor lies within this actor's reach:

	int dx = other.pos[0] - pos[0];
	int dy = other.pos[1] - pos[1];
	byte dir = state[9];
	int half = 12;
	int reach = range * 24;

	switch( shape) {

		case 1:

			switch( dir) {

				case 0:

					if( dx < -half || dx > half) { return( false);}
					if( dy < 0 || dy > reach + half) { return( false);}
					break;

				case 1:

					if( dy < -half || dy > half) { return( false);}
					if( dx < 0 || dx > reach + half) { return( false);}
					break;

				case 2:

					if( dx < -half || dx > half) { return( false);}
					if( dy > 0 || dy < -reach - half) { return( false);}
					break;

				case 3:

					if( dy < -half || dy > half) { return( false);}
					if( dx > 0 || dx < -reach - half) { return( false);}
					break;
			}
			break;

		case 2:

			switch( dir) {

				case 0:
				case 2:

					if( dx < -half || dx > half) { return( false);}
					if( dy < -reach - half || dy > reach + half) { return( false);}
					break;

				case 1:
				case 3:

					if( dy < -half || dy > half) { return( false);}
					if( dx > 0 || dx < -reach - half) { return( false);}
					break;
			}
			break;

		case 4:

			if( Math.abs(dx) + Math.abs(dy) > half * 2) { return( false);}
			if( Math.abs(dx) > reach + half || Math.abs(dy) > half + half) { return( false);}
			break;

		case 5:

			if( Math.abs(dx) + Math.abs(dy) > reach + half) { return( false);}
			break;

		default:

			return( false);
	}

	return( true);
}

/**
 * Levels 6, 10, 15, 27, 34, 37 and 40 use objects 3, 5, 7, 9, 11, 13 and 15. Other levels keep the
 * previous gateCell. The cell is set to 2 with the switch off and 3 with it on.
 */
void loadGate() {

	// String table 0 is read as a list of int[] entries, each giving a column and row.
	Vector v = new Vector();

	world.canvas.loadStringTable( 0, v);

	switch( world.level) {

		case 6:

			gateCell = ( (int[])v .elementAt( 3));
			break;

		case 10:

			gateCell = ( (int[])v .elementAt( 5));
			break;

		case 15:

			gateCell = ( (int[])v .elementAt( 7));
			break;

		case 27:

			gateCell = ( (int[])v .elementAt( 9));
			break;

		case 34:

			gateCell = ( (int[])v .elementAt( 11));
			break;

		case 37:

			gateCell = ( (int[])v .elementAt( 13));
			break;

		case 40:

			gateCell = ( (int[])v .elementAt( 15));
			break;

	}

	if (world.switchOn == false) {

		world.setCellValue(gateCell[0], gateCell[1], 1, 2);
	} else {

		world.setCellValue(gateCell[0], gateCell[1], 1, 3);
	}
}

void checkSwitch() {

	int iCell;

	// The item layer is the cell shifted right by levelHeader[2] and masked by cellMasks[1]. Zero
	// means empty; any other value n selects tileTable[0][n - 1], whose spriteFlags bits 4 to 9
	// give the tile kind.
	iCell = world.mapCells[state[1]][state[0]] >> world.levelHeader[2] & world.cellMasks[1];

	if( iCell > 0) {

		byte b =  world.tileTable[0][iCell - 1];

		switch( (world.canvas.spriteFlags[b] >> 4) & 0x3F) {

		case 0x000A:
			// Each call on a kind 10 tile flips the switch and rewrites the gate cell to match.
			world.switchOn =! world.switchOn;
			loadGate();
		}
	}
}

public int getLevel() {

	return( world.level);
}

/**
 * Does nothing when the history is empty. Otherwise it restores the newest snapshot, popping the
 * switch flag first, then the actors from last to first, then the hero.
 */
void undoMove() {

	int i;

	if( world.history.size() == 0) {

	} else {

		world.selectedItem++;
		// one snapshot fewer: saveHistory counts the snapshots it keeps in historySize
		world.historySize--;

		// Restore the switch state:

		if( world.level == 6 || world.level == 10 || world.level == 15 || world.level == 27 || world.level == 34 || world.level == 37 || world.level == 40) { 

			// The switch flag is pushed last, so it is popped first on switch levels.
			boolean[] b = (boolean[])world.history.lastElement();
			world.switchOn = b[0];
			loadGate();

			world.history.removeElementAt(world.history.size() - 1);
		} 
		
		// Actor entries were pushed first to last, so they are popped last to first.
		for( i = world.mapActors.size() - 1; i >= 0; i--) {

			savedState = (int[])world.history.lastElement(); 
			Creature run = ((Creature)world.mapActors.elementAt(i));
			
			run.state[0] =(byte)savedState[0];
			run.state[1] =(byte)savedState[1];
			run.state[7] =(byte)savedState[2];
			run.state[9] =(byte)savedState[3];
			run.state[10] =(byte)savedState[4];

			// Pixel position is rebuilt from the restored tile.
			world.computeView( run.state[0], run.state[1], run.pos);

			world.history.removeElementAt(world.history.size() - 1); 
		}
			
		world.hero.savedState = (int[])world.history.lastElement();
		world.hero.state[0] =(byte)(world.hero.state[2] = (byte)savedState[0]);
		world.hero.state[1] =(byte)(world.hero.state[3] = (byte)savedState[1]);
		world.history.removeElementAt(world.history.size() - 1); 

		world.computeView( world.hero.state[2], world.hero.state[3], pos);

   	world.scrollView( world.hero.pos[0], world.hero.pos[1], false, false);
		
   	// Requests repaint with dirty bits 0x01 and 0x02.
   	world.dirtyFlags |= 0x03;

	}
}

/**
 * Probes the pixel point one tile (levelHeader[10]) away in direction i. An exit tile there is
 * always accepted, even before the bounds check. Otherwise the hit box must stay s pixels inside
 * the map: with s 16, 10 columns and tileScale 16, its right edge must be under 144. Then
 * directions 0 and 3 ask isFreeDir and 1 and 2 ask isFreeDirAlt. Any other direction is false.
 */
boolean canMove(int i){

	if(i < 0) {

		return( false);
	}

	byte s = world.levelHeader[10];
	short sx, sy;

	short[] xy = world.computeOffset(pos[0],pos[1],s,i);

	sx = xy[0];
	sy = xy[1];

	int finalCellX;
	int finalCellY;

	// Look-ahead check:

	xy = world.computeTile(sx, sy, null, false);
		
	// The half-sizes are the two upper bytes of flags, so 0x0C080000 gives halfWidth = 8 and
	// halfHeight = 12.
	int halfWidth = (flags >> 16) & (0x000000FF); // Retrieve hit box
	int halfHeight = (flags >> 24) & (0x000000FF); // Retrieve hit box
	
	finalCellX = xy[0] / world.tileScale[0]; // Convert view to map tile coords
	finalCellY = xy[1] / world.tileScale[1];
	
	if( isExitAt(i)) { return(true); }
	
		short[] hitBox = new short[]{ (short)(sx - halfWidth), (short)(sy - halfHeight), (short)(sx + halfWidth), (short)(sy + halfHeight)};
		
	
	if(hitBox[0] < s || hitBox[1] < s || hitBox[2] >= (world.viewport[10] * world.tileScale[0] - s) || hitBox[3] >= (world.viewport[11] * world.tileScale[1] - s)) { // Outside map bounds

		return( false);
	}

	switch( i){

		case 0:

			if( isFreeDir( i)) { return( true);}
			break;

		case 1:

			if(isFreeDirAlt(i)) { return( true);}
			break;

		case 2:
		
			if( isFreeDirAlt(i)) { return( true);}
			break;

		case 3:
		
			if( isFreeDir( i)) { return( true);}
			break;

		}

	return( false);
}
/**
 * Scans for the first actor whose turnDone is still set. When none remain, it sets them all again,
 * adds one to every moveCount and to selectedItem, and returns true. The mapActors list must not
 * be empty at that point, since element 0 is read.
 */
boolean advanceTurn() {

	int count;

	world.turnIndex = 0;

		while (world.mapActors != null && world.turnIndex < world.mapActors.size() && !((Creature)world.mapActors.elementAt(world.turnIndex)).turnDone) world.turnIndex++;

     if (world.turnIndex == world.mapActors.size() && ((Creature)world.mapActors.elementAt(0)).turnDone != true) {

     	for (count = 0; count < world.mapActors.size(); count++) {
    
     		((Creature)world.mapActors.elementAt(count)).turnDone = true;
     		((Creature)world.mapActors.elementAt(count)).moveCount++;
    		}

     	world.selectedItem++;

 		return true;
   }

 	return false;
}
/**
 * Kind 7 sets onTrap and plays sound 4 when sound is on; kind 8 sets atExit. Returns whether
 * either was found.
 */
boolean checkTile( int d) {

	int iCell;
	byte x, y;

	x = state[0];
	y = state[1];

	iCell = world.mapCells[y][x] >> world.levelHeader[2] & world.cellMasks[1];

	if( iCell > 0) {

		byte b =  world.tileTable[0][iCell - 1];

		switch( (world.canvas.spriteFlags[b] >> 4) & 0x3F) {

		case 0x0007:

			onTrap = true;

			if( world.canvas.soundOn) {

			world.playSound(true, 4);
			}

			return( true);
		case 0x0008:

			atExit = true;
			return( true);
		}
	}

	return( false);
} 
/**
 * Reads the cell one tile ahead; an empty item layer is free. Direction 0 is blocked by kinds 2, 3
 * and 5, direction 1 by 2 and 5, and direction 3 by 1 and 3. A non-empty cell in any other
 * direction counts as blocked.
 */
boolean isFreeDir(int i) {

	int iCell;

	byte b;
	short sx, sy;

	byte s = world.levelHeader[10];

	short[] xy = world.computeOffset(pos[0],pos[1],s,i);

sx = xy[0];
sy = xy[1];

// Column divides by levelHeader[10] and row by levelHeader[11].
int mapX = sx / world.levelHeader[10];
int mapY = sy / world.levelHeader[11];

	iCell = world.mapCells[mapY][mapX] >> world.levelHeader[2] & world.cellMasks[1];

	if( iCell > 0) {
   
			b =  world.tileTable[0][iCell - 1];
   
			switch( i) {
   
   			case 0:

   				if( ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 2 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 3 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 5) { return( true);}
   				break;

   			case 1:

   				if( ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 2 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 5) { return( true);}
   				break;
   
        		case 3:

   				if( ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 1 && ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 3) { return( true);}
   				break;
   				}
   
			return( false);
			}

	return( true);
}

/**
 * True only when the cell one tile ahead in direction holds a tile of kind 8.
 */
boolean isExitAt(int direction) {
	
	int sx, sy;
	byte sW = world.levelHeader[10];
	
	int mapX, mapY;
	int cellValue;
	byte b;
	
	short[] xy = world.computeOffset( pos[0], pos[1], sW, direction);
	
	sx = xy[0];
	sy = xy[1];

	mapX = (sx / world.levelHeader[10]);
	mapY = (sy / world.levelHeader[11]);

	cellValue = world.mapCells[mapY][mapX];		
		
	cellValue = (cellValue >> world.levelHeader[2]) & world.cellMasks[1];
	
	if( cellValue > 0) {
		
		b = world.tileTable[0][cellValue - 1];
		
		cellValue = ((world.canvas.spriteFlags[b] >> 4) & 0x3F);

		if( cellValue == 8) { return( true);}
	}
	
	return( false);
}
/**
 * Unlike isFreeDir, this reads the cell the actor currently stands on. Direction 0 is blocked by
 * kinds 2 and 5, direction 1 by 3, 2 and 5, and direction 2 by 3 and 1. An empty cell is free.
 */
boolean isFreeDirAlt(int i) {

	int iCell;

	byte b;

	short[] xy = world.computeTile(pos[0], pos[1], null, true);
	short sx, sy;

	sx = xy[0];
	sy = xy[1];

	iCell = world.mapCells[sy][sx] >> world.levelHeader[2] & world.cellMasks[1];

	if( iCell > 0) {
   
   			b =  world.tileTable[0][iCell - 1];
   
   			switch( i) {
   
   			case 0:
   
   				if( ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 2 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 5) { return( true);}
   				break;
   
   			case 1:
   
   				if( ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 3 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 2 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 5) { return( true);}
   				break;
   
   			case 2:

   				if( ((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 3 &&
   				((world.canvas.spriteFlags[b] >> 4) & 0x3F) != 1) { return( true);}
   				break;
   	}
   
   	return( false);
   }

   return( true);
}
void computeDirs(byte[] dir, int posX, int posY) {

	int dx, dy;
	// Stretches the offset to the target tenfold before converting it to a tile, so the sign of
	// each axis comes from the direction of the target.
	posX = ((posX - pos[0]) * 10) + pos[0];
	posY = ((posY - pos[1]) * 10) + pos[1];
	short[] xy = world.computeTile(posX,posY, null, true);

	dx = xy[0] - state[0];
	dy = xy[1] - state[1];
	
	// Order the four directions by the dominant axis of the offset:

	if(Math.abs(dy) > Math.abs(dx)) {

		if(dy > 0) {

			dir[0] = 0;
			dir[3] = 2;
		} else {

			dir[0] = 2;
			dir[3] = 0;
		}

		if(dx > 0) {

			dir[1] = 1;
			dir[2] = 3;
		} else {

			dir[1] = 3;
			dir[2] = 1;
		}
	} else {

		if(dx > 0) {

			dir[0] = 1;
			dir[3] = 3;
		} else {

			dir[0] = 3;
			dir[3] = 1;
		}

		if(dy > 0) {

			dir[1] = 0;
			dir[2] = 2;
		} else {

			dir[1] = 2;
			dir[2] = 0;
		}
	}
}

boolean step( int r, int i) {

	int speed;

	// Speed is bits 10 to 15 of flags, in pixels per call.
	speed = ((flags >> 10) & 0x0000003F);
   
   // If not enough to a next tile, move by footDelay pixels and quit:

	if( moveProgress < world.levelHeader[10]) {

		// With a 16-pixel tile and speed 4, calls one to four move 4 pixels each (progress 4, 8,
		// 12, 16) and return false. The fifth call completes the tile.
		moveProgress += speed;

		pos[0] += GameEngine.DIRECTIONS[state[9]][0] * speed;

		pos[1] += GameEngine.DIRECTIONS[state[9]][1] * speed;

		// Update tile coordinates and scroll the view:

		short[] xy = world.computeTile(pos[0] - 8, pos[1] + 8, null, true);

		// The tile is taken from the pixel point shifted by (-8, +8), so the tile coordinates
		// change partway through a step.
		state[0] = state[2] = (byte)xy[0];
		state[1] = state[3] = (byte)xy[1];

		// For actors, the view scrolls only while updateVisible() reports them off the clip
		// rectangle. The hero's move (r 0) always recentres on the hero.
		if( r >= 1 && r <= 4 && !updateVisible( world.clipRect)) {

			world.scrollView( pos[0], pos[1], false, false);
		}
		else if( r == 0) {

			world.scrollView( world.hero.pos[0], world.hero.pos[1], false, false);
		}

      // Request repaint:

      world.dirtyFlags |=  0x01;

		// Step sound:

		if( world.canvas.soundOn) {

			// A step sound plays on each partial step when sound is on; otherwise playSound is
			// called with false.
			world.playSound( true, 1);
		}
      else {

			world.playSound( false, 0);
      }

      return( false);
   }
   
   // One tile further. Convert to tile view and finish here:
  	
	short[] xy = world.computeTile(pos[0] - 8, pos[1] + 8, null, true);

	state[0] = state[2] = (byte)xy[0];
	state[1] = state[3] = (byte)xy[1];

	if	( (r) == 0) {

		// A finished hero step starts the actors' round: wasMoving lets resolveCollisions act, and
		// turnDone is set on every actor.
		world.hero.wasMoving = true;

		for( int count = 0; count < world.mapActors.size(); count++) { ((Creature)world.mapActors.elementAt(count)).turnDone = true;}

		world.scrollView( pos[0], pos[1], false, false);
	}
   else {

		// An actor's finished step clears its own mark, which advanceTurn counts toward ending the
		// turn.
		turnDone = false;
   }

	// This level list must match the ones in loadGate, saveHistory and undoMove. Tile kind 10
	// toggles the switch.
	if (world.level == 6 || world.level == 10 || world.level == 15 || world.level == 27 || world.level == 34 || world.level == 37 || world.level == 40) {

		checkSwitch();
	}

	// Stop walking:

	moveProgress = 0;
	// Clearing these lets the next tryMove start a new step, and lets act choose a fresh
	// direction.
	hasPending = false;
	isMoving = false; 

	return( true);
} 

/**
 * True from the first tryMove of a move until step completes it; update steps the hero only while
 * it is set.
 */
protected boolean hasPending = false;

/**
 * x is the direction, y the index in mapActors that is checked after arrival, and z the actor
 * type. The first call sets STATE_MOVE and each call advances one step. On arrival, actor y on the
 * hero's tile kills the hero. Otherwise any other non-blank actor on actor y's tile goes to
 * STATE_EAT: the other one when z is 1 or 2, actor y itself otherwise.
 */
public void tryMove( int x, int y, int z) {

	if( hasPending == false) {

		setState( x, STATE_MOVE);
		hasPending = true;
	}

	if( hasPending) {
  
		if( step( z, y) == true) {

			byte ax, ay, hx, hy, ox, oy;
			int type, ai;

			ax = ((Creature)world.mapActors.elementAt( y)).state[0];
			ay = ((Creature)world.mapActors.elementAt( y)).state[1];
      	
			hx = world.hero.state[0];
			hy = world.hero.state[1];
			
			if( ax == hx && ay == hy && ((Creature)world.mapActors.elementAt( y)).state[7] != -1) {

				type = (((Creature)world.mapActors.elementAt( y)).flags >> 4) & 0x3F;
         
				if( world.canvas.soundOn) { if( type == 1 || type == 2) { world.playSound( true, 3);} else world.playSound( true, 2);}

				world.hero.setState( x, STATE_DEAD);
         } else {

				// Two actors on the same tile: one of them is eaten:

				for(ai = 0; ai < world.mapActors.size(); ai++) {
         
					ox = ((Creature)world.mapActors.elementAt( ai)).state[0];
					oy = ((Creature)world.mapActors.elementAt( ai)).state[1];
         
					if( y != ai && ax == ox && ay == oy && ((Creature)world.mapActors.elementAt( ai)).state[7] != -1) {

						if( z == 1 || z == 2) {

							((Creature)world.mapActors.elementAt( ai)).setState( 4, STATE_EAT);
						} else {

							((Creature)world.mapActors.elementAt( y)).setState( 4, STATE_EAT);
						}
					}
				}
			} 
		}
	}
}

/**
 * A frameless actor is visible when its tile lies within viewport[2] to viewport[5], with one tile
 * of margin. A framed actor is visible when its frame bounds meet clipRect, and a blank one never
 * is. On a change, actors with frame set above 0 run script 5 on appearing or script 12 on
 * leaving, and dirty bit 0x04 is set.
 */
boolean updateVisible( short[] clipRect) {

	// Is the actor on screen?

	boolean isVisible = state[7] >= 0 || frames == null;

	if		( isVisible) {

		if		(frames == null) {

			isVisible = state[0] >= world.viewport[2 ] - 1 && state[0] < world.viewport[4] + 1 && state[1] >= world.viewport[3 ] - 1 && state[1] < world.viewport[5] + 1;
		}
		else {

			short[] frameBounds;
			int[] frameSet;

			frameBounds = new short[]{0, 0, 0, 0};
			frameSet = frames[state[7]];

			world.canvas.computeBounds( pos[0] + world.viewport[6], pos[1] + world.viewport[7], frameSet[Math.min( state[6], frameSet.length - 1)], frameBounds, -1);
			isVisible = Display2.intersectRects( clipRect, frameBounds);
		}
	}
   
   // Flush and request repaint:
   
   if( this.isVisible != isVisible) {

		if( state[7] > 0) {

			if		( isVisible) {

				update( 5, 0, 0);
			}
         else {

				update( 12, 0, 0);
			}
		}

      world.dirtyFlags |= 0x04;
      this.isVisible = isVisible;
	}
	
	return( isVisible);
}
/**
 * The frame index is clamped to the set, so state[6] = 7 on a 4-frame set draws frame 3. This can
 * happen while an overlay sets the frame count.
 */
void draw( Graphics g, short[] clipRect) {
	
	// Blank actor (else draw animation frame):
	
	if		( state[7] < 0) { return;}
	
	// Draw it:
	
	world.canvas.drawObjects( g, frames[state[7]], pos[0] + (world.viewport[6]), pos[1] + (world.viewport[7]), Math.min( (state[6]), frames[state[7]].length - 1), -1, clipRect);
}
/**
 * Draws the overlay at the same position, clamping the shared frame index to the overlay's length.
 */
void drawAlt(Graphics g, short[] clipRect) {

	if(altFrames != null)

     world.canvas.drawObjects( g, altFrames, pos[0] + world.viewport[6], pos[1] + world.viewport[7], Math.min(state[6], altFrames.length - 1), -1, clipRect);

	return;
}

/**
 * Returns the final set in frames, whatever state[7] holds, or null for a frameless actor.
 */
int[] currentFrame() {

	if(frames == null) {

		return( null);
	}
	else {

		return(frames[frames.length - 1]);
	}
}

/**
 * Snapshots are pushed flat onto world.history. Each holds the hero's int[2] tile, then one int[5]
 * per map actor (column, row, frame set, direction, state), then a boolean[1] switch flag on levels
 * 6, 10, 15, 27, 34 and 40 and level 37. undoMove pops them in exactly the reverse order, so the
 * two must change together.
 */
void saveHistory() {

	int i, count;

	// An empty history restarts the count, so a stale count cannot trim snapshots that no longer
	// exist.
	if(world.history.size() == 0) {

		world.historySize = 0;
	}

	// Limit size of history: drop the oldest snapshot:

	if(world.historySize++ > 2) {

		// The oldest snapshot is removed from the front: one hero entry plus one per actor, plus
		// the switch flag on switch levels. With 3 actors that is 4 or 5 elements. The count check
		// keeps at most three snapshots.
		if(world.level != 6 && world.level != 10 && world.level != 15 && world.level != 27 && world.level != 34 && world.level != 37 && world.level != 40) { 

			i = world.mapActors.size() + 1;

			for (int j = 0; j < i; j++) {

				world.history.removeElementAt(0);
			}

		} else {

			for( i = 0; i < world.mapActors.size() + 2; i++) {

				world.history.removeElementAt(0);
			}
		}

		world.historySize--;
   }

	// Save hero and actor positions:

	int[] temp = new int[2];

	// The hero entry comes first so that undoMove reaches it last.
	temp[0] = (int)world.hero.state[0];
	temp[1] = (int)world.hero.state[1];
			
	world.history.addElement(temp);
			
	i = world.mapActors.size();
	for(count = 0; count < i; count++) {
		
		temp = new int[5];
			
		temp[0] = (int)((Creature)world.mapActors.elementAt(count)).state[0];
		temp[1] = (int)((Creature)world.mapActors.elementAt(count)).state[1];
		temp[2] = (int)((Creature)world.mapActors.elementAt(count)).state[7];
		temp[3] = (int)((Creature)world.mapActors.elementAt(count)).state[9];
		temp[4] = (int)((Creature)world.mapActors.elementAt(count)).state[10];
			
		world.history.addElement(temp);
	}

	if(world.level == 6 || world.level == 10 || world.level == 15 || world.level == 27 || world.level == 34 || world.level == 37 || world.level == 40) { 
          
   	boolean[] switchState = new boolean[1];
      
   	switchState[0] = world.switchOn;
         
   	world.history.addElement(switchState);
   }
}

/**
 * Writes the first two position values, then every state byte; load reads them in the same order,
 * so both sides need the same state length.
 */
void save(DataOutputStream dos) throws Exception {

	world.canvas.writeArray( dos, pos, 2);
	dos.write(state);
}
void load(DataInputStream dis) throws Exception {

	pos = (short[])world.canvas.readArray( dis, 0, 2);
	dis.read(state);
}

/**
 * Script run by update when state[8] is 0 or below.
 */
static int defaultScript[] = { 273678753, 689963808, -1991245422 };
}
