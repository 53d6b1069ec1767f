/*
 * Entry point that loads texts and menu images, opens the score store, then builds, starts and
 * shows the game screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet 
{	
	public Display display;
	public GameScreen screen;

	public Game() 
	{			
		// A load failure is swallowed so the screen is still created.
		try 
		{			
			GameAssets.loadTexts();
			GameAssets.loadMenuImages();
		} 
		catch (Exception e) 
		{
		}
		
		display = Display.getDisplay(this);
		GameAssets.openScores("tsbase", (byte) 4);
		screen = new GameScreen(this);
		screen.start();		
	}
	
	public void startApp() 
	{
		display.setCurrent(screen);
	}
	
	public void pauseApp() 
	{
		
	}

	public void destroyApp(boolean unconditional) 
	{
		GameAssets.stopAll();
	}
	
	public void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}	
}
