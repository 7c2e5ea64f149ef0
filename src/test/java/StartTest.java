import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	/** Job 1: splash and loading, the sound question, the title, the main menu and its labels. */
	@Test
	public void splashLoadingSoundQuestionTitleThenMainMenu() throws Exception {
		Phone.boot();
		// After two frames the game is still in state 0; 23 more finish loading and reach the
		// sound question.
		Phone.frames(2);
		assertEquals(0, Phone.state());
		Phone.frames(23);
		assertEquals(100, GameCanvas.loadProgress);
		assertEquals(69, Phone.state());
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(56, Phone.state());
		assertEquals(1, GameCanvas.gameSound);
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.state());
		// the lines still slide in from past the right edge, and the frame is drawn to its end
		int[] pixel = new int[1];
		// Row 147 is near the bottom of the 160-pixel screen, so it is drawn only if the frame was
		// painted to its end.
		Phone.screen.getRGB(pixel, 0, 1, 0, 147, 1, 1);
		assertEquals(0xb7cbcb, pixel[0] & 0xffffff);
		String[] labels = {"QUICK RACE", "CAREER", "OPTIONS", "EXIT"};
		java.lang.reflect.Method label = GameCanvas.class.getDeclaredMethod("getMenuLabel", int.class);
		label.setAccessible(true);
		for (int i = 0; i < 4; i++) {
			// Label ids 20 to 23 belong to the four main menu entries.
			assertEquals(labels[i], label.invoke(Phone.game, 20 + i));
		}
	}
}
