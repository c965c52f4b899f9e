/*
 * Plays looping background music from a classpath resource through a MIDP media Player. The
 * constructor picks MIDI or MPEG by GameConfig.midiMusic, realizes and prefetches the player, sets
 * the loop count and fetches its VolumeControl. setVolume is the only control: level 0 stops
 * playback, and any other level starts it if it is not already playing. Player events are received
 * but ignored.
 */
package iec.dancingobaby;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器类
 * 负责播放和控制游戏背景音乐
 */
public final class MusicPlayer implements PlayerListener {
	private Player player;
	private VolumeControl volume;
	
	/**
	 * 构造函数
	 * @param resourcePath 音乐资源路径
	 */
	public MusicPlayer(String resourcePath) {
		// A missing resource is logged here and still passed to createPlayer.
		InputStream is = this.getClass().getResourceAsStream(resourcePath);
		if(is==null){
			System.out.println("Error happens: InputStream not found " + resourcePath);
		}
		try {
			String type;
			// 根据配置选择音频格式
			if(GameConfig.midiMusic) {
				type = "audio/midi";
			}else {
				type = "audio/mpeg";
			}
			// 创建播放器并设置循环播放
			player = Manager.createPlayer(is, type);
			// The player must be realized before its controls can be fetched; prefetching readies
			// it to start.
			player.realize();
			player.addPlayerListener(this);
			player.prefetch();
			// Repeats the track 9999 times.
			player.setLoopCount(9999);
			// 获取音量控制
			volume = (VolumeControl)player.getControl("VolumeControl");
		} catch (Exception e) {
			// On any failure the trace is printed and the fields keep whatever was set before the
			// failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置音量
	 * @param level 音量级别
	 */
	public final void setVolume(int level) {
		// VolumeControl levels run from 0 to 100.
		volume.setLevel(level);
		try {
			// Any exception from stopping or from checking state is swallowed silently.
			if(volume.getLevel()==0) {
				player.stop();
			}else if(volume.getLevel()!=0 && player.getState()!=Player.STARTED) {
				try {
					player.start();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e) {}
	}

	/**
	 * 播放器状态更新回调
	 * @param player 播放器对象
	 * @param event 事件类型
	 * @param eventData 事件数据
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
	}

}
