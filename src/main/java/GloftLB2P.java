/*
 * MIDlet entry point that passes lifecycle events to one Game engine, which it creates on the
 * first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftLB2P extends MIDlet {

	// engine
	private static Game engine;
	public static GloftLB2P instance;
	public static boolean destroyed = false;

	public GloftLB2P() {
		instance = this;
	}

	/*******************************************************************************
	 * Method : startApp
	 *******************************************************************************/
	public void startApp() {
		// startApp runs again after a pause. The engine is built and initialized only once, but
		// onStart runs on every call.
		if(engine == null)
		{
			engine = new Game(this, Display.getDisplay(this));
			engine.initialize();
		}
		engine.onStart();
	}

	/*******************************************************************************
	 * Method : pauseApp
	 *******************************************************************************/
	public void pauseApp() {
		engine.onPause();
	}

	/*******************************************************************************
	 * Method : destroyApp
	 *******************************************************************************/
	public void destroyApp(boolean unconditional) {
		if(engine != null) {
			Rng.log("cMIDlet.destroyApp");
			// The destroyed flag makes Game.handleExit run once, even if destroyApp is called
			// again.
			if(!destroyed) {			
				Game.handleExit(Game.exitParam); 
				destroyed = true;
			}
			Rng.gameState =-1;
		}		
		// notifyDestroyed runs even when no engine was ever created.
		notifyDestroyed();
	}
}

/*******************************************************************************
 * End
 *******************************************************************************/
