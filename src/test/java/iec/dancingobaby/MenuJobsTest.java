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
	public void job01_logosThenMenuWithSoundPrompt() throws Exception {
		waitMenu(21);
		waitMenu(22);
		waitMenu(0);
		assertEquals(Boolean.TRUE, get(menu(), "showTitle"));
		press(SOFT_RIGHT);
		assertEquals(Boolean.FALSE, get(menu(), "showTitle"));
		assertEquals("sound off", 0, num(menu(), "selection"));
	}

	@Test
	public void job02_leftAndRightTurnTheItemsAndWrap() throws Exception {
		assertEquals(1, num(menu(), "selectedItem"));
		press(LEFT);
		assertEquals("5 before 1", 5, num(menu(), "selectedItem"));
		assertTrue("the items scroll", num(menu(), "scrollOffset") > 0);
		frames(8);
		assertEquals(0, num(menu(), "scrollOffset"));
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
}
