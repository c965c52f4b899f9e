/*
 * Plays stage 1 and stage 2 of one running game by keys, with GameHost finding and catching wanted
 * bubbles as a player would, and reads the board, view and menu fields by reflection. The tests
 * run in name order on one game started once, each beginning where the last one stopped. The
 * static saved array carries stage 1's stars and best score from the tally test into the last two
 * tests. Those tests start the MIDlet anew in the same host and check that opened stages and best
 * scores carry over.
 */
package iec.dancingobaby;

import static iec.dancingobaby.GameHost.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The play jobs, from stage 1 through its results into stage 2, its pause menu and back; then a new start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

	/** stage 1's stars and best score, as its results saved them */
	private static int[] saved;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		waitMenu(0);
		// Left soft answers the sound prompt, and fire opens the first item, stage select, with
		// its cursor on stage 1.
		press(SOFT_LEFT);
		press(FIRE);
		waitMenu(7);
	}

	@Test
	public void a_fireOnStageOneLoadsItsImagesAndStartsThePlay() throws Exception {
		press(FIRE);
		assertEquals("loading", 12, num(view(), "state"));
		assertEquals(2, num(view(), "subState"));
		waitFor("the stage's images", 10000, new Check() {
			public boolean ok() throws Exception {
				return num(view(), "state") == 1;
			}
		});
		for (String image : new String[] { "backdrop", "tileSheet", "popupFont", "listSprite", "flashSprite", "levelUpSign", "lightning2" }) {
			assertNotNull(image, get(board(), image));
		}
		assertEquals(40, num("BubbleBoard", "cellWidth"));
		assertNull("the menu's images are let go", get(menu(), "musicIcons"));
		assertNull(get(menu(), "stageSelect.iconImage"));
		assertEquals("the level banner, then ready", 1, num(board(), "state"));
		waitPlay();
	}

	@Test
	public void b_playCreatesTheMusicPlayerFromItsMidi() throws Exception {
		javax.microedition.media.Player player = (javax.microedition.media.Player) get(menu(), "music.player");
		assertEquals("audio/midi", player.getContentType());
		assertNotNull(javax.sound.midi.MidiSystem.getSequence(midlet().getClass().getResourceAsStream("/dancingbubbles.mid")));
	}

	@Test
	public void c_catchesScoreAndRefillWrongTriesLose200BombsClearTheirNeighbours() throws Exception {
		int round = num(board(), "roundCount");
		int points = num(board(), "matchPoints");
		int[] cell = catchWanted();
		assertTrue(num(board(), "matchPoints") > points);
		// A 0 in the caught cell means the bubble left the grid; three frames, 150 ms, give the
		// game time to refill the emptied queue.
		assertEquals("caught from the grid", 0, cell[2]);
		frames(3);
		assertEquals("the emptied queue is refilled", round + 1, num(board(), "roundCount"));
		assertEquals(1, ((Vector<?>) get(board(), "queue")).size());

		while (num(board(), "penalty") == 0) {
			// Fires at the nearest bubble of a kind not wanted now until a penalty appears; with
			// no such kind on the grid it waits two frames for the bubbles to change.
			List<Object> unwanted = allKinds();
			unwanted.removeAll(wanted());
			int[] wrong = find(unwanted, 0);
			if (wrong == null) {
				frames(2);
				continue;
			}
			moveTo(wrong[0], wrong[1]);
			press(FIRE);
		}
		assertEquals(200, num(board(), "penalty"));

		boolean bombed = false;
		// Sets off one bomb, a cell holding its kind plus 100, and otherwise catches wanted
		// bubbles until the combo reaches 3.
		while (!bombed || Integer.parseInt((String) get(board(), "comboText")) < 3) {
			int[] bomb = bombed ? null : find(allKinds(), 100);
			if (bomb == null) {
				catchWanted();
				continue;
			}
			moveTo(bomb[0], bomb[1]);
			// The grid is copied mid-blast, once blastFrame passes 0, so that refilled cells
			// cannot hide what the blast cleared.
			int[][] g = fire(new Check() {
				public boolean ok() throws Exception {
					return Boolean.TRUE.equals(get(board(), "exploding")) && num(board(), "blastFrame") > 0;
				}
			});
			// A fire that set off no blast is tried again; the 3 by 3 check is clipped at the
			// edges, so a bomb at 0,4 checks rows 0 to 1 and columns 3 to 4.
			if (Boolean.TRUE.equals(get(board(), "exploding"))) {
				for (int r = Math.max(0, bomb[0] - 1); r <= Math.min(4, bomb[0] + 1); r++) {
					for (int c = Math.max(0, bomb[1] - 1); c <= Math.min(4, bomb[1] + 1); c++) {
						assertTrue(Arrays.deepToString(g) + " bomb at " + bomb[0] + "," + bomb[1], g[r][c] <= 0);
					}
				}
				bombed = true;
			}
			// Fails if 19 or more are cleared, since play has to go on into the next test.
			assertTrue("the level goes on", num(board(), "clearedCount") < 19);
		}
		assertTrue("the third catch in a row earns a bonus", num(board(), "comboPoints") > 0);
	}

	/** catches until the target count, then waits for the tally; returns the total it must come to */
	private static int playToTheTally() throws Exception {
		while (num(board(), "state") == 0) {
			catchWanted();
		}
		assertEquals("the bubbles fall away", 4, num(board(), "state"));
		waitFor("the tally", 15000, new Check() {
			public boolean ok() throws Exception {
				return num(board(), "state") == 5;
			}
		});
		// Example: 12000 match points plus 600 combo, less a 200 penalty, plus a 3000 time bonus
		// gives 15400; a negative sum gives 0.
		return Math.max(0, num(board(), "matchPoints") + num(board(), "comboPoints") - num(board(), "penalty")
				+ num(board(), "timeBonus"));
	}

	@Test
	public void d_theTallyCountsUpAKeySkipsItStarsAreSavedAndRightSoftPlaysStageTwo() throws Exception {
		int total = playToTheTally();
		// Waits until the count has begun, so that the fire skips a running count and the total
		// must then read final at once.
		waitFor("the count", 10000, new Check() {
			public boolean ok() throws Exception {
				return Integer.parseInt((String) get(board(), "totalText")) > 0;
			}
		});
		press(FIRE);
		frames(2);
		assertEquals(String.valueOf(total), get(board(), "totalText"));
		// With the 15400 example, this gives 1 star; 20000 gives 2 and 35000 or more gives 3.
		final int stars = total >= 35000 ? 3 : total >= 20000 ? 2 : total >= 10000 ? 1 : 0;
		waitFor("the stars", 5000, new Check() {
			public boolean ok() throws Exception {
				return num(board(), "starCount") == stars;
			}
		});
		Object select = get(menu(), "stageSelect");
		saved = new int[] { stars, total };
		assertArrayEquals(saved, (int[]) ((Vector<?>) get(select, "levels")).elementAt(0));
		assertEquals("2", ((String[][]) get(select, "cells"))[0][1]);
		// Right soft at the results starts stage 2 directly, with a target of 30 and nothing
		// cleared.
		press(SOFT_RIGHT);
		assertEquals("2", get(board(), "levelText"));
		assertEquals(30, num(board(), "targetCount"));
		assertEquals(0, num(board(), "clearedCount"));
		waitPlay();
	}

	@Test
	public void e_theHostPausingTheMidletPausesThePlayAndItStaysPaused() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(3, num(board(), "state"));
		// The host's start does not resume the play; only left soft does.
		MIDletBridge.getMIDletAccess().startApp();
		frames(3);
		assertEquals(3, num(board(), "state"));
		press(SOFT_LEFT);
		assertEquals("resumed", 0, num(board(), "state"));
	}

	/** left soft in play: while the soft-key label is hidden, the first press slides it in */
	private static void pause() throws Exception {
		while (num(board(), "state") != 3) {
			press(SOFT_LEFT);
		}
	}

	@Test
	public void f_pauseMenuResumesRestartsVisitsSoundAndHelpAndExitsToStageSelect() throws Exception {
		waitFor("the soft-key label to hide", 10000, new Check() {
			public boolean ok() throws Exception {
				return num(menu(), "slideState") == 5;
			}
		});
		press(SOFT_LEFT);
		assertEquals("the label slides in", 6, num(menu(), "slideState"));
		assertEquals(0, num(board(), "state"));
		press(SOFT_LEFT);
		assertEquals(3, num(board(), "state"));

		press(DOWN);
		press(FIRE);
		assertEquals("sound settings", 2, num(menu(), "state"));
		frames(3);
		// Exactly one GameView.run frame must be on a live stack, so painting the sound screen
		// over the paused play did not end the game loop.
		assertEquals("the game loop paints them", 1, loops());
		press(FIRE);
		assertEquals(1, num(view(), "state"));
		press(DOWN);
		press(FIRE);
		assertEquals("help", 3, num(menu(), "state"));
		press(SOFT_LEFT);
		assertEquals(1, num(view(), "state"));
		assertEquals("back to the paused game", 3, num(board(), "state"));
		press(SOFT_LEFT);
		assertEquals(0, num(board(), "state"));

		// One catch first, so the restart's reset of clearedCount and matchPoints shows; two ups
		// in the pause menu pick restart and one up picks exit.
		catchWanted();
		pause();
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals("restarted", 0, num(board(), "clearedCount"));
		assertEquals(0, num(board(), "matchPoints"));
		assertEquals(1, num(board(), "state"));
		waitPlay();

		pause();
		press(UP);
		press(FIRE);
		assertEquals(12, num(view(), "state"));
		waitFor("the play to be let go", 5000, new Check() {
			public boolean ok() throws Exception {
				return board() == null;
			}
		});
		int level = num(menu(), "selection");
		// A host pause and start during the loading must keep the sound level.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals("the sound level comes back", level, num(menu(), "selection"));
		waitFor("stage select", 10000, new Check() {
			public boolean ok() throws Exception {
				return num(view(), "state") == 0;
			}
		});
		assertEquals(7, num(menu(), "state"));
		assertNotNull(get(menu(), "stageSelect.iconImage"));
		press(SOFT_LEFT);
		press(RIGHT);
		press(FIRE);
		assertEquals(2, num(menu(), "state"));
		frames(3);
		assertEquals("the main menu and its sound screen paint", 1, loops());
		press(SOFT_LEFT);
	}

	@Test
	public void g_aNewStartShowsTheStagesOpenedAndStarredBefore() throws Exception {
		// From item 2, two lefts wrap to exit, item 5; after the MIDlet ends, initMIDlet(true)
		// starts a fresh one in the same host.
		press(LEFT);
		press(LEFT);
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("the MIDlet to end", 5000, new Check() {
			public boolean ok() {
				return midlet() == null;
			}
		});
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitMenu(0);
		press(SOFT_RIGHT);
		press(FIRE);
		waitMenu(7);
		Object select = get(menu(), "stageSelect");
		// The fresh MIDlet shows two stages open, stage 1 with the saved stars and score, stage 3
		// locked, and the cursor on stage 2.
		assertEquals(2, num(select, "levelCount"));
		assertArrayEquals(saved, (int[]) ((Vector<?>) get(select, "levels")).elementAt(0));
		assertEquals("2", ((String[][]) get(select, "cells"))[0][1]);
		assertEquals("n", ((String[][]) get(select, "cells"))[0][2]);
		assertEquals("the cursor on the newest stage", 1, num(select, "selCol"));
	}

	@Test
	public void h_aReplayedStageKeepsItsBestScoreAndLeftSoftAtTheResultsReturnsToStageSelect() throws Exception {
		press(LEFT);
		press(FIRE);
		waitPlay();
		int total = playToTheTally();
		press(FIRE);
		waitFor("the skipped count", 10000, new Check() {
			public boolean ok() throws Exception {
				return Boolean.FALSE.equals(get(board(), "skipTally"));
			}
		});
		press(SOFT_LEFT);
		waitFor("stage select", 10000, new Check() {
			public boolean ok() throws Exception {
				return num(view(), "state") == 0 && num(menu(), "state") == 7;
			}
		});
		Object select = get(menu(), "stageSelect");
		// The stored best is the larger total: a saved 15400 and a new 12000 keep 15400.
		assertEquals(Math.max(saved[1], total), ((int[]) ((Vector<?>) get(select, "levels")).elementAt(0))[1]);
		assertEquals("no stage opens twice", 2, num(select, "levelCount"));
		assertEquals("n", ((String[][]) get(select, "cells"))[0][2]);
	}
}
