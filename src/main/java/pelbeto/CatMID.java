package pelbeto;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class for the game. 
*/
public class CatMID extends MIDlet 
{
	/** The canvas used by the game*/
	private Display2 gameCanvas = new Display2(this);
		 
	/** The instance of the CatMID class. Used in exitGame() to set reference null*/
	private static CatMID instance; 
 
   	public CatMID() {
		instance = this;
   	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	public void pauseApp() { 	
	}

   	/**
   	 * Static so game code can quit without a MIDlet reference; it acts on the instance the
   	 * constructor stored.
   	 */
   	public static void exitGame() {
   		instance.destroyApp(true);
   		instance.notifyDestroyed();
   		instance=null;
   	}

	public void startApp(){
		// startApp may run again after a pause, so the existing canvas is kept and rebuilt only
		// when null.
		if (gameCanvas == null){
			gameCanvas = new Display2(this);
		}	
		Display.getDisplay(this).setCurrent(gameCanvas);
   	}
}
