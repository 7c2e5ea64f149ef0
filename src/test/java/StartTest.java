import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLoadingSoundQuestionTitleThenMainMenu() throws Exception {
		GameCanvas game = Phone.boot();
		Phone.frames(25);
		assertEquals(69, Phone.state());
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(56, Phone.state());
		assertEquals(1, GameCanvas.gameSound);
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.state());
	}
}
