package iec.dancingobaby;

/**
 * 游戏的倒计时类
 */
public final class Countdown
{
	// 倒计时开始时间
	long startTime;
	// 倒计时总持续时间
	int duration;
	// 倒计时经过的时间
	int elapsed;

	// 以5秒为倒计时长度
	/**
	 * 创建一个新的倒计时构造函数
	 * @param duration 倒计时时长(未被使用)
	 */
	public Countdown(int duration )
	{
		this.startTime = System.currentTimeMillis();
		// The duration argument is ignored, so every countdown runs 5000 ms from construction.
		this.duration = 5000;// 共5秒
		this.elapsed = 0;
	}

}
