/*
 * MIDlet entry point: the constructor publishes the instance, shows a GameCanvas and starts it on
 * its own thread, startApp shows the same canvas again, and destroyApp only calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static Main instance;
	private static Display display;
	private GameCanvas canvas;
	String status = "0";

	public Main() {
		display=Display.getDisplay(this);
		Main.instance = this;
		canvas=new GameCanvas();
		display.setCurrent(canvas);
		new Thread(canvas).start();
	}
	protected void startApp()
        {
          display.setCurrent(canvas);
        }
	protected void pauseApp() {}
	public void destroyApp(boolean unconditional)
        {
          try
          {
            notifyDestroyed();
          } catch (Exception ex) {
          ex.printStackTrace();
          }
        }
}
