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
	 * 字体的四边间距
	 */
	static int smallGap = 8;
	/**
	 * 菜单的项目高度.选关菜单时用于道具的一些偏移量
	 */
	static int itemHeight = 19;
	/**
	 * 菜单项的间隔
	 */
	static int lineSpacing = 15;
	/**
	 * 记录名
	 */
	static String recordName = "dancingObaby_rms";

	/**
	 * 游戏区域尺寸
	 */
	static int playHeight = 280;
	/**
	 * 页边的间距尺寸
	 */
	static int padding = 8;
	
	/**
	 * 对方泡泡最大显示时间(单位：秒)
	 */
	static byte maxLifetime = 20;
	/**
	 * 选关界面上下边距的基准值(按240宽度的屏幕计算)
	 */
	static int timeLimit = 60;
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
	 * 记录保存时关卡显示的列数(每行显示的关卡数)
	 */
	static byte levelCols = 5;
	/**
	 * 记录保存时关卡显示的行数
	 */
	static byte levelRows = 5;
	/**
	 * 选关界面最多显示的得分记录数量，超过了不显示
	 */
	static int scoreLimit = 50;
	/**
	 * 记录保存时关卡滚动的速度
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
	 * 是否播放音效
	 */
	static boolean soundOn = true;
	/**
	 * 休眠时每次等待的时间片(单位：毫秒)
	 */
	static int sleepSlice = 10;
}
