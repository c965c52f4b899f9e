/*
 * MIDlet entry point: the constructor stores itself and a single GameView in static fields and
 * shows that view, and pause and start forward to the view's hide and show notifications.
 */
package iec.dancingobaby;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的入口类
 */
public class GameMID extends  MIDlet
{

	static GameMID instance;
	static GameView gameView;
	private Display display;

	public GameMID()
	{
		instance = this;
		// 得到显示类对应本程序应用的MIDlet类
		display = Display.getDisplay(this);

		gameView = new GameView(false);

		display.setCurrent(gameView);
	}

	protected void destroyApp(boolean flag)
	{
	}

	protected void pauseApp()
	{
		gameView.hideNotify();
	}

	protected void startApp()
	{
		gameView.showNotify();
	}
}
