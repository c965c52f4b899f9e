/*
 * Drives the main menu of one running game through its items by key presses and reads the menu's
 * fields by reflection through GameHost. The game starts once for the whole class and the tests
 * run in name order, so each test begins where the last one left the game: at the main menu, with
 * the item it last opened still selected. The last test ends the MIDlet, so it has to stay last in
 * that order.
 */
package iec.dancingobaby;

import static iec.dancingobaby.GameHost.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in the order a player meets them; each leaves the game at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void a_logosThenMenuWithSoundPromptAnsweredOff() throws Exception {
		waitMenu(21);
		waitMenu(22);
		waitMenu(0);
		assertEquals(Boolean.TRUE, get(menu(), "showTitle"));
		// Right soft answers the sound prompt with off, which clears showTitle and leaves the
		// sound level at 0.
		press(SOFT_RIGHT);
		assertEquals(Boolean.FALSE, get(menu(), "showTitle"));
		assertEquals("sound off", 0, num(menu(), "selection"));
	}

	@Test
	public void b_leftAndRightTurnTheItemsAndWrap() throws Exception {
		assertEquals(1, num(menu(), "selectedItem"));
		// Items run 1 to 5 in a ring, so left from 1 lands on 5; the turn scrolls, and eight
		// frames, 400 ms, let scrollOffset settle back to 0.
		press(LEFT);
		assertEquals("5 before 1", 5, num(menu(), "selectedItem"));
		assertTrue("the items scroll", num(menu(), "scrollOffset") > 0);
		frames(8);
		assertEquals(0, num(menu(), "scrollOffset"));
		// The digit keys turn like the arrows: '6' like right takes 5 round to 1, and right
		// followed by '4' comes back to 1.
		press('6');
		assertEquals("1 after 5", 1, num(menu(), "selectedItem"));
		press(RIGHT);
		press('4');
		assertEquals(1, num(menu(), "selectedItem"));
		press(FIRE);
		waitMenu(7);
		press(SOFT_LEFT);
		waitMenu(0);
	}

	/** turns the main menu to an item as a player would, and opens it */
	private static void open(int item) throws Exception {
		while (num(menu(), "selectedItem") != item) {
			press(RIGHT);
		}
		// Six frames, 300 ms, let the turn's scroll finish before fire is pressed.
		frames(6);
		press(FIRE);
	}

	@Test
	public void c_soundLevelStaysWithin0To5FireKeepsItLeftSoftRestoresIt() throws Exception {
		open(2);
		assertEquals(2, num(menu(), "state"));
		// Down at level 0 stays at 0; the six presses that follow each raise the level, but it
		// stops at 5.
		press(DOWN);
		assertEquals(0, num(menu(), "selection"));
		for (int i = 0; i < 6; i++) {
			press(i % 2 == 0 ? RIGHT : UP);
		}
		assertEquals(5, num(menu(), "selection"));
		press(FIRE);
		assertEquals(0, num(menu(), "state"));
		// Fire reopens item 2, still selected; left and '4' lower 5 to 3, and left soft drops that
		// change.
		press(FIRE);
		press(LEFT);
		press('4');
		assertEquals(3, num(menu(), "selection"));
		press(SOFT_LEFT);
		assertEquals(0, num(menu(), "state"));
		assertEquals("the level from before", 5, num(menu(), "selection"));
	}

	@Test
	public void d_helpIsWrappedToTheDialogAndScrollsWithinItsLines() throws Exception {
		open(3);
		assertEquals(3, num(menu(), "state"));
		final Object text = get(menu(), "textBox");
		java.util.Vector<?> lines = (java.util.Vector<?>) get(text, "lines");
		assertTrue(lines.size() > 20);
		Object font = get(text, "font");
		// The font's class comes from the host's class loader, so its stringWidth is called by
		// reflection to check that each wrapped line fits the box.
		java.lang.reflect.Method width = font.getClass().getMethod("stringWidth", String.class);
		for (Object line : lines) {
			assertTrue(line.toString(), (Integer) width.invoke(font, line) <= num(text, "width"));
		}
		final int last = num(text, "maxScroll");
		assertTrue(last > 0);
		hold(DOWN, new Check() {
			public boolean ok() throws Exception {
				return num(text, "scrollOffset") == last;
			}
		});
		hold(UP, new Check() {
			public boolean ok() throws Exception {
				return num(text, "scrollOffset") == 0;
			}
		});
		press(SOFT_LEFT);
		assertEquals(0, num(menu(), "state"));
	}

	/** holds a key until the check holds, then a few frames more */
	private static void hold(int key, Check check) throws Exception {
		// Presses without releasing so the game sees a held key, then checks again after four more
		// frames, 200 ms, so an offset that moves past its target fails.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		waitFor("the held key's result", 15000, check);
		frames(4);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		assertTrue(check.ok());
	}

	@Test
	public void e_aboutNamesTheMidletAndItsVersion() throws Exception {
		open(4);
		assertEquals(4, num(menu(), "state"));
		assertTrue(get(get(menu(), "textBox"), "text").toString().startsWith("Dancing Obaby v1.0.0\n"));
		press(SOFT_LEFT);
		assertEquals(0, num(menu(), "state"));
	}

	@Test
	public void f_stageSelectOpensStageOneOnlyMovesWithinThePageAndTurnsPages() throws Exception {
		open(1);
		assertEquals(7, num(menu(), "state"));
		Object board = get(menu(), "stageSelect");
		String[][] cells = (String[][]) get(board, "cells");
		assertEquals("1", cells[0][0]);
		// Only stage 1 is open: '1' marks it, 'n' marks a locked cell, and row 5 lies on the
		// second page.
		assertEquals("n", cells[0][1]);
		assertEquals("n", cells[5][2]);
		press(RIGHT);
		press(FIRE);
		assertEquals("a locked stage does not start", 0, num(view(), "state"));
		// Up from row 0 wraps to row 2 and down wraps back to 0, so the cursor stays within a page
		// of three rows; right past the last column turns to page 1 at row 3, column 0.
		press(UP);
		assertEquals(2, num(board, "selRow"));
		press(DOWN);
		assertEquals(0, num(board, "selRow"));
		press(RIGHT);
		press(RIGHT);
		assertEquals("right past the last column", 1, num(board, "pageIndex"));
		assertEquals(3, num(board, "selRow"));
		assertEquals(0, num(board, "selCol"));
		int[] keys = { '3', '*', '#', SOFT_RIGHT, '1', LEFT };
		int[] pages = { 0, 1, 0, 1, 0, 1 };
		// Each key flips the page, so pages alternate 0 and 1; eight frames first let the last
		// flip's scroll end.
		for (int i = 0; i < keys.length; i++) {
			frames(8);
			assertEquals(0, num(board, "scrollOffset"));
			press(keys[i]);
			assertEquals(pages[i], num(board, "pageIndex"));
		}
		press(SOFT_LEFT);
		assertEquals(0, num(menu(), "state"));
		assertEquals(0, num(view(), "state"));
	}

	@Test
	public void g_exitAsksLeftSoftCancelsRightSoftEndsTheMidlet() throws Exception {
		open(5);
		assertEquals(5, num(menu(), "state"));
		assertEquals(Boolean.TRUE, get(menu(), "showDialog"));
		press(SOFT_LEFT);
		assertEquals(0, num(menu(), "state"));
		assertEquals(Boolean.FALSE, get(menu(), "showDialog"));
		// Fire reopens exit, still selected, and right soft ends the MIDlet, so midlet() turns
		// null.
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("the MIDlet to end", 5000, new Check() {
			public boolean ok() {
				return midlet() == null;
			}
		});
	}
}
