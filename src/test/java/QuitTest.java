import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class QuitTest {
	/** Job 11: exit asks; back says no; the confirm key ends the frame loop and destroys the MIDlet. */
	@Test
	public void exitAsksThenConfirmClosesTheGame() throws Exception {
		// Exits from the main menu. A first SOFT_LEFT answers no, and a second try opens the
		// question with its cursor on 0. FIRE sets loopState 0, and once released the frame thread
		// ends.
		Phone.start();
		Phone.choose(3);
		assertEquals(23, Phone.state());
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(1, Phone.state());
		Phone.choose(3);
		assertEquals(23, Phone.state());
		assertEquals(0, ((Short) Phone.field("cursor")).intValue());
		Phone.tap(Phone.FIRE);
		assertEquals(0, ((Byte) Phone.field("loopState")).intValue());
		Phone.letGo();
		Phone.frameThread.join(2000);
		assertFalse(Phone.frameThread.isAlive());
		// MIDlet keeps destroyed private, so reflection reads it after the thread has stopped.
		java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(Asphalt3D.instance));
	}
}
