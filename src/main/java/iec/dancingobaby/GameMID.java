package iec.dancingobaby;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的入口类
 */
public class GameMID extends  MIDlet
{

	static GameMID instance;
	static GameView view;
	private Display display;

	public GameMID()
	{
		instance = this;
		// 得到显示类对应本程序应用的MIDlet类
		display = Display.getDisplay(this);

		view = new GameView(false);

		display.setCurrent(view);
	}

	protected void destroyApp(boolean flag)
	{
	}

	protected void pauseApp()
	{
		view.hideNotify();
	}

	protected void startApp()
	{
		view.showNotify();
	}
}
