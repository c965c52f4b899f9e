package iec.dancingobaby;

/**
 * 屏幕尺寸类,用于将该参数作为静态属性
 */
public final class ScreenSize
{
	/**
	 * 整个屏幕的宽度
	 */
	static int screenWidth = 240;
	/**
	 * 整个屏幕的高度
	 */
	static int screenHeight = 320;

}
