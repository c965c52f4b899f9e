/*
 * Static helpers: a value from 0 to 15 from a time-seeded generator, a wait that sleeps in small
 * slices until a total time has passed, and an image loader that reads a resource and reverses its
 * bytes before decoding.
 */
package iec.dancingobaby;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 资源类，包含静态资源的加载方法以及等待方法和随机数方法
 */
public final class ResourceUtil
{
	
	/**
	 * 用于创建随机数种子的步长
	 */
	private static int seed = 0;

	// 返回[0~15]之间的一个随机整数，参数未被使用
	public static int randomOffset(int start, int end)
	{
		seed += 2;
		Random r = new Random(System.currentTimeMillis() +( seed << 1));
		int tmpR = r.nextInt();
		tmpR %= 16;
		// Java's % keeps the dividend's sign, so -7 % 16 is -7; flipping the sign gives 7, which
		// keeps the result in 0..15.
		tmpR = tmpR < 0 ? -tmpR : tmpR;
		seed ++;
		return tmpR;
	}

	// 休眠总时间total(毫秒)
	public static void sleepMillis(long total)
	{
		try
		{
			long current = System.currentTimeMillis();
			while (true)
			{
				// Elapsed wall time is checked before each slice, so a total of 0 or less returns
				// at once, the wait can run a slice or more past total, and an interrupt ends it
				// early.
				if (System.currentTimeMillis() - current >= total)
					break;
					Thread.sleep(GameConfig.sleepSlice);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	// 加载图像的静态方法，实际读取去掉最后4个字符后的文件名，文件内容为倒序存放的图片数据
	public static Image loadImage(String filename)
	{
		// Drops the four-character extension, so "/stage_num.png" is read from "/stage_num".
		String temp = filename.substring(0, filename.length() - 4);
		Image img = null;
			InputStream is;
			try
			{
				is = new DataInputStream(new Object().getClass().getResourceAsStream(temp));
				// The whole resource is taken with one available() and one read(), then copied end
				// to front so the last stored byte becomes the first.
				byte[] tmpBuffer = new byte[is.available()];
				is.read(tmpBuffer);
				// 反转所有数组中数据
				byte[] sBuffer = new byte[tmpBuffer.length];
				for (int i = 0; i < tmpBuffer.length; i++)
				{
					sBuffer[i] = tmpBuffer[tmpBuffer.length - 1 - i];
				}
				img = Image.createImage(new ByteArrayInputStream(sBuffer));
				is.close();
			}
			catch (IOException e)
			{
				// On an I/O failure the method returns null.
				e.printStackTrace();
			}
		
		return img;
	}

}
