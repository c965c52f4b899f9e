package iec.dancingobaby;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameMID in MicroEmulator's headless host and plays it through keys.
 * The game's classes come from the host's own class loader, so they are read by reflection.
 */
final class GameHost {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start(String... extra) throws Exception {
		String[] base = { "--device", "org/microemu/device/large/device.xml" };
		String[] tail = { "--propertiesjad", "src/main/jad/DancingObaby.jad", "--appclasspath", "target/classes",
				"iec.dancingobaby.GameMID" };
		final String[] args = new String[base.length + extra.length + tail.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		System.arraycopy(tail, 0, args, base.length + extra.length, tail.length);
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(args);
			}
		});
		t.setDaemon(true);
		t.start();
		waitFor("the GameMID to start", 20000, new Check() {
			public boolean ok() {
				return midlet() != null;
			}
		});
	}

	static MIDlet midlet() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m.getClass().getName().equals("iec.dancingobaby.GameMID") ? m : null;
	}

	/** a field of the object, or a static field where the object is a class name of the game */
	static Object get(Object target, String path) throws Exception {
		for (String name : path.split("\\.")) {
			Class<?> c = target instanceof String ? midlet().getClass().getClassLoader().loadClass("iec.dancingobaby." + target)
					: target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			target = f.get(target instanceof String ? null : target);
		}
		return target;
	}

	static int num(Object target, String path) throws Exception {
		return ((Number) get(target, path)).intValue();
	}

	static Object view() throws Exception {
		return get("GameMID", "gameView");
	}

	static Object menu() throws Exception {
		return get("GameView", "logic");
	}

	static Object board() throws Exception {
		return get(view(), "scene");
	}

	static void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(60);
	}

	static void frames(int n) throws InterruptedException {
		Thread.sleep(50L * n);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** waits for the menu to reach a state */
	static void waitMenu(final int state) throws Exception {
		waitFor("menu state " + state, 15000, new Check() {
			public boolean ok() throws Exception {
				return num(menu(), "state") == state;
			}
		});
	}
}
