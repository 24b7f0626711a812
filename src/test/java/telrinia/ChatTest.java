package telrinia;

import org.junit.Test;

/** The Bluetooth chat between the main phone and a sub phone. */
public class ChatTest {

	/** Bob, a set-up sub phone started with these settings, opens the chat. */
	private static Phone openChat(String... props) throws Exception {
		Phone bob = Phone.setUp("Bob", "Ann;Bob;", false, props);
		bob.waitFor("You can continue evaluating");
		bob.cmd("choose 0");
		bob.cmd("go Bluetooth");
		bob.cmd("go Bluetooth Chat");
		return bob;
	}

	/** Ann serves the chat and Bob joins it. */
	private static Phone join(Phone ann) throws Exception {
		ann.cmd("go Bluetooth");
		ann.cmd("go Bluetooth Chat");
		ann.waitFor("Chat: waiting for others to join");
		Phone bob = openChat();
		ann.waitFor("A mobile joined the chat");
		return bob;
	}

	@Test
	public void linesAppearOnBothPhonesUntilTheyLeave() throws Exception {
		try (Phone ann = OnePhoneJobsTest.mainPhone(); Phone bob = join(ann)) {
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

	@Test
	public void aPhoneWhoseLinkDropsLeavesTheChat() throws Exception {
		try (Phone ann = OnePhoneJobsTest.mainPhone()) {
			join(ann).close();
			ann.waitFor("A mobile left the chat");
		}
	}

	@Test
	public void withTheRadioOffTheChatCanBeLeft() throws Exception {
		try (Phone bob = openChat("-Dbluecove.emu.rmiRegistryPort=1")) {
			bob.waitFor("Chat: looking for the main mobile");
			bob.cmd("fire Exit");
			bob.waitFor("Bluetooth|Bluetooth Sync|>Bluetooth Chat");
		}
	}
}
