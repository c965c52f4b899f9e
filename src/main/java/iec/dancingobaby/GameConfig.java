package iec.dancingobaby;

import javax.microedition.lcdui.Font;

/**
 * 游戏常量类
 */
public final class GameConfig 
{
	
	static {
		// 预先取得大号字体
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	/**
	 * 辅助字体
	 */
	static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * 帮助和关于文字每次滚动的距离
	 */
	static int textScrollStep = 8;
	/**
	 * Logo溶解效果的网格列数
	 */
	static int logoGridCols = 19;
	/**
	 * Logo溶解效果的网格行数
	 */
	static int logoGridRows = 15;
	/**
	 * 记录名
	 */
	static String recordName = "dancingObaby_rms";

	/**
	 * 主菜单项目的y坐标
	 */
	static int menuItemY = 280;
	/**
	 * 页边的间距尺寸
	 */
	static int padding = 8;
	
	/**
	 * 暂停菜单中帮助文字的边距
	 */
	static byte pauseHelpPadding = 20;
	/**
	 * 选关界面上下边距的基准值(按240宽度的屏幕计算)
	 */
	static int stageMarginY = 60;
	/**
	 * 选关翻页时附加的偏移量
	 */
	static int stepOffset = 10;
	/**
	 * 选关时，每页选关的列数
	 */
	static byte stageCols =3;
	/**
	 * 选关时，每页选关的行数
	 */
	static byte stageRows =3;
	/**
	 * 游戏棋盘的列数
	 */
	static byte boardCols = 5;
	/**
	 * 游戏棋盘的行数
	 */
	static byte boardRows = 5;
	/**
	 * 游戏棋盘顶边的y坐标
	 */
	static int boardTop = 50;
	/**
	 * 下落和跳动动画每帧的速度变化
	 */
	static byte speedStep = 10;
	/**
	 * 主菜单项目滚动的速度
	 */
	static int menuScrollSpeed = 30;
	/**
	 * 选关翻页滚动的速度
	 */
	static int pageScrollSpeed = 44;
	/**
	 * 背景音乐是否为MIDI格式
	 */
	static boolean midiMusic = true;
	/**
	 * 休眠时每次等待的时间片(单位：毫秒)
	 */
	static int sleepSlice = 10;
}
