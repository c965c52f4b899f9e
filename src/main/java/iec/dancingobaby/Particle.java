package iec.dancingobaby;

import java.util.Random;

/**
 * 用于泡泡爆炸效果的粒子类
 */
public class Particle {
	// 粒子的x坐标
	int[] xs;
	// 粒子的y坐标
	int[] ys;
	// 粒子的运动速度x方向
	byte[] vx;
	// 粒子的运动速度y方向
	byte[] vy;
	// 当前记录的粒子编号
	byte frame;

	/**
	 * 用于泡泡爆炸效果的粒子类
	 * 
	 * @param x
	 *            int:爆炸的x坐标
	 * @param y
	 *            int:爆炸的y坐标
	 * @param frame
	 *            int:当前图像的所处的帧
	 */

	public Particle(DanceEffect effect, int x, int y, int frame) {
		// Ten particles, all starting at the burst point.
		xs = new int[10];
		ys = new int[10];
		vx = new byte[10];
		vy = new byte[10];
		Random r = GameView.logic.getRandom();
		// 粒子的最大速度
		int max = (BubbleBoard.cellWidth<<1) / 5;
		// 初始化粒子
		for (int i = 0; i < 10; i++) {
			xs[i] = x;
			ys[i] = y;
			// 粒子向四周扩散运动
			vx[i] = (byte) (r.nextInt(max) - max / 2);
			// Speeds fall in -max/2 to max-1-max/2, e.g. cellWidth 40 gives max 16 and speeds -8
			// to 7. nextInt needs max above zero, so cellWidth must be at least 3.
			vy[i] = (byte) (r.nextInt(max) - max / 2);
			this.frame = 0;
		}
	}

	public Particle() {
	}
}
