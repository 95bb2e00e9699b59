/*
 * Ties the MIDlet lifecycle to one Main object: startApp starts it, and destroyApp halts it,
 * clears its flag and thread, then signals exit.
 */
import javax.microedition.midlet.MIDlet;

public class Tanuki extends MIDlet{
    Main main = new Main(this);
    //-------------メイン------------------------------
    public void destroyApp(boolean unconditional) {
    	main.stop();
        main.isRun=false;
    	main.thread=null;
		notifyDestroyed();
    }
    
    public void pauseApp() {
        
    }
    public void startApp() {
        main.start();
    }
}
