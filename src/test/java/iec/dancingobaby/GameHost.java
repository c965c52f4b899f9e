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
	/**
	 * Negative codes are the device's arrow, fire and soft keys; the tests send digit and star
	 * keys as their characters, as in '4' or '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The extra options go between the device and the tail, so the MIDlet's class name stays the
	 * last argument.
	 */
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
		// The host runs on a daemon thread, so it never keeps the JVM alive once the tests end.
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
		// Null before the game starts, after it ends, or while another MIDlet is current; the exit
		// tests wait on that null.
		return m != null && m.getClass().getName().equals("iec.dancingobaby.GameMID") ? m : null;
	}

	/** a field of the object, or a static field where the object is a class name of the game */
	static Object get(Object target, String path) throws Exception {
		for (String name : path.split("\\.")) {
			// A class name is loaded through the running MIDlet's own loader, so the game must
			// have started before a static field is read.
			Class<?> c = target instanceof String ? midlet().getClass().getClassLoader().loadClass("iec.dancingobaby." + target)
					: target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// A null receiver reads the static field.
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

	/**
	 * Each pause outlasts a 50 ms frame, so the game's loop sees the press and the release apart.
	 */
	static void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(60);
	}

	/**
	 * Assumes 50 ms per frame: frames(8) sleeps 400 ms.
	 */
	static void frames(int n) throws InterruptedException {
		Thread.sleep(50L * n);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * The check is tried once more after the deadline before the wait fails; it is polled every 20
	 * ms.
	 */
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

	static int[][] grid() throws Exception {
		return (int[][]) get(board(), "tileGrid");
	}

	/** the kinds that a fire may catch now: the queue's head where the rule wants order, else any */
	static java.util.List<Object> wanted() throws Exception {
		// The queue is copied, so the game changing its Vector later cannot alter the returned
		// list.
		java.util.List<Object> queue = new java.util.ArrayList<Object>((java.util.Vector<?>) get(board(), "queue"));
		int type = num(board(), "matchType");
		// The && binds first: nothing is wanted while type 6 shows a countdown other than "0", or
		// when the queue is empty.
		if (type == 6 && !"0".equals(get(board(), "countdownText")) || queue.isEmpty()) {
			return new java.util.ArrayList<Object>();
		}
		return type == 2 || type == 4 || type == 6 ? queue.subList(0, 1) : queue;
	}

	/** the ten bubble kinds */
	static java.util.List<Object> allKinds() {
		java.util.List<Object> kinds = new java.util.ArrayList<Object>();
		// The kinds are boxed Integers, so contains() matches the boxed grid values that find()
		// tests.
		for (int k = 1; k <= 10; k++) {
			kinds.add(k);
		}
		return kinds;
	}

	/** moves the cursor to a cell by the arrow keys, the shorter way round */
	static void moveTo(int row, int col) throws Exception {
		while (num(board(), "cursorRow") != row) {
			// The 5 by 5 grid wraps: from row 4 to row 1, (1 - 4 + 5) % 5 = 2, so two DOWN presses
			// through the edge.
			press((row - num(board(), "cursorRow") + 5) % 5 <= 2 ? DOWN : UP);
		}
		while (num(board(), "cursorCol") != col) {
			press((col - num(board(), "cursorCol") + 5) % 5 <= 2 ? RIGHT : LEFT);
		}
	}

	/** a cell holding one of the values (a bomb is its kind + 100), nearest the cursor, or null */
	static int[] find(java.util.List<Object> values, int add) throws Exception {
		int[][] g = grid();
		int[] best = null;
		int bestDistance = 99;
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 5; c++) {
				// The wrapped distance on each axis is at most 2, so a sum never reaches the
				// starting 99.
				int d = Math.min((r - num(board(), "cursorRow") + 5) % 5, (num(board(), "cursorRow") - r + 5) % 5)
						+ Math.min((c - num(board(), "cursorCol") + 5) % 5, (num(board(), "cursorCol") - c + 5) % 5);
				// A strict < keeps the first cell in row order on a tie; add 100 lets the same
				// kinds find bombs.
				if (values.contains(g[r][c] - add) && d < bestDistance) {
					best = new int[] { r, c };
					bestDistance = d;
				}
			}
		}
		return best;
	}

	/** presses fire and returns a copy of the grid taken as soon as the check holds, before later frames change it */
	static int[][] fire(Check check) throws Exception {
		// The key stays down while the check is polled. If the check never holds within 2 s, the
		// grid is copied anyway and no error is raised.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		long end = System.currentTimeMillis() + 2000;
		while (!check.ok() && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		int[][] copy = new int[5][];
		for (int r = 0; r < 5; r++) {
			copy[r] = grid()[r].clone();
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
		Thread.sleep(60);
		return copy;
	}

	/** plays one catch as a player would: finds a wanted bubble, moves there and fires; returns its cell and what it holds after */
	static int[] catchWanted() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int[] cell = num(board(), "state") == 0 ? find(wanted(), 0) : null;
			if (cell != null) {
				moveTo(cell[0], cell[1]);
				// The cell is checked again after the moves, since the board may have changed it
				// meanwhile.
				if (wanted().contains(grid()[cell[0]][cell[1]])) {
					final int cleared = num(board(), "clearedCount");
					int[][] after = fire(new Check() {
						public boolean ok() throws Exception {
							return num(board(), "clearedCount") != cleared;
						}
					});
					// Only a single catch counts; a fire that cleared none or several tries again.
					if (num(board(), "clearedCount") == cleared + 1) {
						return new int[] { cell[0], cell[1], after[cell[0]][cell[1]] };
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no wanted bubble came to catch");
	}

	/** how many game loops run: the loop dies with an uncaught exception in its frame */
	static int loops() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Counts the threads that have a GameView.run frame on their stacks.
				if (frame.getClassName().equals("iec.dancingobaby.GameView") && frame.getMethodName().equals("run")) {
					n++;
				}
			}
		}
		return n;
	}

	/** from the main menu's first item to the start of play of the stage under the stage-select cursor */
	static void waitPlay() throws Exception {
		waitFor("the play", 20000, new Check() {
			public boolean ok() throws Exception {
				return num(view(), "state") == 1 && num(board(), "state") == 0;
			}
		});
	}
}
