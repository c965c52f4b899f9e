/*
 * Starts the game on a 320 by 240 resizable screen, wider than tall, and checks that it shows its
 * landscape notice and that neither four seconds of frames nor the soft, fire and arrow keys start
 * the logos or the main menu.
 */
package iec.dancingobaby;

import static iec.dancingobaby.GameHost.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LandscapeTest {

	@Test
	public void aLandscapeScreenShowsTheNoticeAndKeysDoNothing() throws Exception {
		start("--resizableDevice", "320", "240");
		waitFor("the notice", 5000, new Check() {
			public boolean ok() throws Exception {
				return Boolean.TRUE.equals(get(view(), "landscapeNotice"));
			}
		});
		frames(80);
		int[] keys = { SOFT_LEFT, SOFT_RIGHT, FIRE, RIGHT };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
		assertEquals("the logos never run", 21, num(menu(), "state"));
		assertEquals(0, num(view(), "state"));
		assertEquals(Boolean.TRUE, get(menu(), "showTitle"));
	}
}
