package telrinia;

import org.junit.Test;

/** Job 11: the Bluetooth chat between the main phone and a sub phone. */
public class ChatTest {

	@Test
	public void linesAppearOnBothPhonesUntilTheyLeave() throws Exception {
		try (Phone ann = OnePhoneJobsTest.mainPhone(); Phone bob = Phone.setUp("Bob", "Ann;Bob;", false)) {
			bob.waitFor("You can continue evaluating");
			bob.cmd("choose 0");
			ann.cmd("go Bluetooth");
			ann.cmd("go Bluetooth Chat");
			ann.waitFor("Chat: waiting for others to join");
			bob.cmd("go Bluetooth");
			bob.cmd("go Bluetooth Chat");
			ann.waitFor("A mobile joined the chat");
			ann.cmd("fire Write");
			ann.cmd("text hi Bob");
			ann.cmd("fire Send");
			bob.waitFor("Ann: hi Bob");
			bob.cmd("fire Write");
			bob.cmd("text hi Ann");
			bob.cmd("fire Send");
			ann.waitFor("Bob: hi Ann");
			ann.waitFor("Ann: hi Bob");
			bob.cmd("fire Exit");
			ann.waitFor("A mobile left the chat");
			bob.waitFor("Bluetooth|Bluetooth Sync|>Bluetooth Chat");
			// the radio is free again: a sync can start
			bob.cmd("go Bluetooth Sync");
			bob.cmd("choose 0");
			bob.waitFor("SYNC in progress..");
		}
	}
}
