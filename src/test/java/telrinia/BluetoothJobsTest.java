/*
 * Drives two or three phone processes over the one emulated radio, through Phone's text commands,
 * to check profile export and import, the chained sync, and closing a book during a sync.
 * importProfile turns a wizard phone into a sub phone of the main one and restarts it, and
 * joinSync brings each sub into the sync in turn. The main test builds its state across two syncs:
 * entries, a deletion, a registration and then the close, so its steps must keep their order.
 */
package telrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wizard, export and import, and the sync between phones on the emulated radio, with its close. */
public class BluetoothJobsTest {

	/** A new phone imports the main phone's profile and takes the given name. */
	private static Phone importProfile(Phone main, String name) throws Exception {
		// The wizard stops at the compatibility step, and choose 0 moves past it to the profile
		// choices.
		Phone sub = Phone.wizard();
		sub.waitFor("Your mobile is fully compatible.");
		sub.cmd("choose 0");
		main.cmd("go Bluetooth");
		main.cmd("go Export Profile");
		// Export is started on the main phone before the sub imports, so the sub has a phone to
		// find.
		sub.cmd("go Import via bluetooth");
		sub.cmd("choose 0");
		sub.waitFor("Please Select your name from the list..");
		sub.cmd("choose 0");
		sub.cmd("go " + name);
		sub.cmd("go [-OK-]");
		sub.waitFor("This mobile becomes a 'Sub' mobile.");
		main.waitFor("Exported to one mobile successfully!!!");
		main.cmd("choose 0");
		main.cmd("keys -6");
		// The imported profile shows only after a restart, when the new process loads it.
		Phone started = sub.restart();
		started.waitFor("You can continue evaluating");
		started.cmd("choose 0");
		// The names keep the main phone's order, whichever name the sub took.
		assertTrue(started.cmd("state").startsWith("role=client name=" + name + " names=Ann;Bob;Cindy;"));
		return started;
	}

	/** The sub phones join the sync one after the other, each to the last one in the chain. */
	private static void joinSync(Phone main, Phone... subs) throws Exception {
		Phone last = main;
		for (Phone sub : subs) {
			// The main phone asks for a first sub, and a sub that has already joined asks for the
			// next one.
			last.waitFor(last == main ? "*Connect a subMobile*" : "*Connect next subMobile*");
			sub.cmd("go Bluetooth");
			sub.cmd("go Bluetooth Sync");
			sub.waitFor("Pls ensure that main mobile has started SYNC first.");
			sub.cmd("choose 0");
			last.waitFor("Sync in Progress..");
			last = sub;
		}
		// The end-of-sync options appear only after the last sub has joined.
		main.waitFor("Please Select one option..");
		main.cmd("choose 0");
	}

	@Test
	public void exportImportAndSyncAcrossTwoAndThreePhones() throws Exception {
		try (Phone ann = OnePhoneJobsTest.mainPhone(); Phone cindy = importProfile(ann, "Cindy")) {
			// Cindy's name has been taken by the import, so Bob is the only name left to export.
			assertTrue(ann.cmd("state").contains("extras=Bob;"));
			OnePhoneJobsTest.addEntry(ann, "2026-12-01", "Bob", "Dinner", "90", "Ann", "Bob", "Cindy");
			OnePhoneJobsTest.addEntry(cindy, "2026-11-30", "Cindy", "Taxi", "40", "Ann", "Cindy");
			ann.cmd("go Bluetooth");
			ann.cmd("go Bluetooth Sync");
			joinSync(ann, cindy);
			ann.cmd("go Just Finish Sync");
			ann.cmd("go [-OK-]");
			ann.waitFor("Sync Finished");
			cindy.waitFor("Sync Finished");
			String history = ann.cmd("history");
			assertEquals(history, cindy.cmd("history"));
			assertTrue(history.contains(",Taxi,") && history.contains(",Dinner,"));
			// the main phone is unregistered: "NO CANT GIVE"
			assertTrue(cindy.cmd("state").contains("registered=false"));
			cindy.cmd("choose 0");
			ann.cmd("choose 0");
			ann.cmd("keys -6");

			try (Phone bob = importProfile(ann, "Bob")) {
				OnePhoneJobsTest.addEntry(bob, "2026-12-02", "Bob", "Tea", "30", "Bob", "Cindy");
				cindy.cmd("go Account Book");
				cindy.cmd("go View Entries");
				cindy.cmd("keys -5 -6");
				cindy.cmd("go Delete selected");
				cindy.cmd("choose 0");
				cindy.waitFor("Selected Entries were deleted.");
				cindy.cmd("choose 0");
				cindy.cmd("keys -6");
				// Registering the main phone now lets every phone end the sync with
				// registered=true.
				ann.cmd("register");
				ann.cmd("go Account Book");
				ann.cmd("go Close & carryFwd");
				// Once sub phones exist, the main phone refuses this close outside a sync.
				ann.waitFor("This operation can be done only during SYNC.");
				ann.cmd("choose 0");
				// Bob connects to Ann, and Cindy connects to Bob.
				joinSync(ann, bob, cindy);
				ann.cmd("go Close&CarryFwd");
				ann.cmd("go [-OK-]");
				for (Phone phone : new Phone[] { ann, bob, cindy }) {
					phone.waitFor("Account has been closed and carried fwd.");
					phone.cmd("choose 0");
					String state = phone.cmd("state");
					assertTrue(state, state.endsWith("books=1 tsl=0 lkd=1 registered=true tdl=1 entries=0"));
					phone.cmd("go Calculate");
					// Cindy deleted her Taxi entry, so only Dinner 90 by Bob for three (30 each)
					// and Tea 30 by Bob for Bob and Cindy (15 each) count. Ann is -30, Bob paid
					// 120 less a 45 share, giving 75, and Cindy is -30-15 = -45.
					phone.waitFor("Ann = -30.00\nBob = 75.00\nCindy = -45.00");
				}
			}
		}
	}

	@Test
	public void wizardWithoutRadioClosesTheApp() throws Exception {
		// This setting comes after the shared radio's port on the phone's command line, so the
		// phone looks for the radio on port 1, where none is served.
		try (Phone phone = Phone.wizard("-Dbluecove.emu.rmiRegistryPort=1")) {
			phone.waitFor("Bluetooth is found to be OFF.");
			phone.waitFor("destroyed");
		}
	}

	@Test
	public void syncNeedsTheOtherPhones() throws Exception {
		try (Phone ann = OnePhoneJobsTest.mainPhone()) {
			ann.cmd("go Bluetooth");
			ann.cmd("go Bluetooth Sync");
			ann.waitFor("Cannot sync as No submobile is configured!");
		}
		// A client phone set up on its own finds no main phone on the radio.
		try (Phone bob = Phone.setUp("Bob", "Ann;Bob;", false)) {
			bob.waitFor("You can continue evaluating");
			bob.cmd("choose 0");
			bob.cmd("go Bluetooth");
			bob.cmd("go Bluetooth Sync");
			bob.cmd("choose 0");
			bob.waitFor("No mobile found.");
		}
	}

	@Test
	public void exportWithNobodyToTakeItTimesOut() throws Exception {
		try (Phone ann = OnePhoneJobsTest.mainPhone()) {
			ann.cmd("go Bluetooth");
			ann.cmd("go Export Profile");
			ann.waitFor("Could not find a mobile to export to");
		}
	}
}
