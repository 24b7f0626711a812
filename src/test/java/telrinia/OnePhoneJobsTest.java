/*
 * Exercises one phone's menus through PhoneMain's commands: the profile wizard, entries, trial
 * limits, the account book, settlement, registration, the About pages and SMS feedback. mainPhone
 * and addEntry are also used by the Bluetooth and chat tests, and each helper ends on the main
 * page so the next step starts from there. Several tests write record-store values with the record
 * command and then restart, because a running phone keeps the state it loaded at its start.
 */
package telrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The jobs on one phone, as its user does them. */
public class OnePhoneJobsTest {

	/**
	 * Ann, set up as the main phone for Ann, Bob and Cindy. Choosing option 1 at the registration
	 * prompt leaves her unregistered, as the later state checks expect.
	 */
	static Phone mainPhone() throws Exception {
		Phone phone = Phone.setUp("Ann", "Ann;Bob;Cindy;", true);
		phone.waitFor("Would you like to register now?");
		phone.cmd("choose 1");
		return phone;
	}

	/** From the main page: a whole new entry, confirmed; back on the main page after. */
	static void addEntry(Phone phone, String date, String spender, String description, String amount,
			String... sharers) throws Exception {
		addEntryWithNotice(phone, "Entry successfully added.", date, spender, description, amount, sharers);
	}

	/**
	 * Like addEntry, but waits for the given notice, which the trial limit replaces. The first "Is
	 * this correct?" is answered with option 1 so that every entry also passes once through the
	 * correction path.
	 */
	static void addEntryWithNotice(Phone phone, String notice, String date, String spender, String description, String amount,
			String... sharers) throws Exception {
		phone.cmd("go Add an Entry");
		phone.cmd("go Date");
		phone.cmd("date " + date);
		phone.cmd("go Spent By");
		phone.cmd("go " + spender);
		// The cell labelled " " (sent as "go  ") closes the spender choice.
		phone.cmd("go  ");
		phone.cmd("go Shared By");
		// The second screen line is the page: its title, then one cell per "|". The loop skips the
		// title and the last cell.
		String[] cells = phone.cmd("screen").split("\n")[1].split("\\|");
		for (int i = 1; i < cells.length - 1; i++) {
			// Focus, disabled and selected marks come before the label, so ">+Ann" gives Ann.
			String name = cells[i].replaceAll("^[>+-]+", "");
			// A cell is fired only where its mark differs from the wanted set. For example,
			// ">+Ann" is cleared when Ann is not a sharer, and an unmarked Bob is selected when
			// Bob is one.
			if (cells[i].contains("+") != Arrays.asList(sharers).contains(name)) {
				phone.cmd("go " + name);
			}
		}
		phone.cmd("go  ");
		phone.cmd("go Description");
		phone.cmd("type " + description);
		phone.cmd("go Amount");
		phone.cmd("type " + amount);
		phone.cmd("go  ");
		phone.waitFor("Is this correct?");
		phone.cmd("choose 1");
		phone.waitFor("You can correct it now..");
		phone.cmd("choose 0");
		phone.cmd("go  ");
		String confirm = phone.waitFor("Is this correct?");
		// Sharers must be passed in the order the confirmation lists them, because they are joined
		// with commas for this check.
		assertTrue(confirm, confirm.contains("Spent by = " + spender + "\nShared by = " + String.join(",", sharers)));
		phone.cmd("choose 0");
		phone.waitFor(notice);
		phone.cmd("choose 0");
		// Key -6 leaves the entry page for the main page.
		phone.cmd("keys -6");
	}

	@Test
	public void createProfile() throws Exception {
		try (Phone phone = mainPhone()) {
			// Shows the first-run steps on a phone that is already set up.
			phone.cmd("wizard");
			for (String step : new String[] { "Welcome", "Step 1 of 3", "Step 2 of 3", "Great !!!" }) {
				phone.waitFor(step);
				phone.cmd("choose 0");
			}
			phone.cmd("go Create Profile");
			phone.cmd("go  ");
			phone.waitFor("Pls enter all the details");
			phone.cmd("choose 0");
			phone.cmd("go Your Name");
			phone.cmd("type Dave");
			phone.cmd("go Names of others");
			phone.waitFor("Comma seperated names");
			phone.cmd("choose 0");
			// Frederick1 has ten letters, over the limit of eight.
			phone.cmd("type Eve, Frederick1");
			phone.waitFor("Pls use only 8 letters per name");
			phone.cmd("choose 0");
			phone.cmd("go  ");
			// The too-long name still stands, so confirming the page is refused as well.
			phone.waitFor("Pls use only 8 letters per name..");
			phone.cmd("choose 0");
			phone.cmd("go Names of others");
			phone.cmd("choose 0");
			phone.cmd("type Zo\u00eb, Fred");
			phone.waitFor("Entered names are\n\n1. Zo\u00eb\n2. Fred\n");
			phone.cmd("choose 0");
			phone.cmd("go  ");
			// on this phone, set up before, the trial notice follows "Setup complete!" at once
			phone.waitFor("TelriNia|>Add an Entry");
			// this run keeps the state it loaded at its start; the saved profile shows on the next
			try (Phone again = phone.restart()) {
				again.waitFor("register now?");
				String state = again.cmd("state");
				// The extras hold every name except the phone's own, Dave.
				assertTrue(state, state.startsWith("role=server name=Dave names=Dave;Zo\u00eb;Fred; extras=Zo\u00eb;Fred;"));
			}
		}
	}

	@Test
	public void resumeReplaysHistoryAndRemindsOfTheTrial() throws Exception {
		try (Phone phone = mainPhone()) {
			// a letter of more than one byte in the description
			addEntry(phone, "2026-12-01", "Bob", "D\u00eener", "90", "Ann", "Bob", "Cindy");
			try (Phone again = phone.restart()) {
				again.waitFor("Would you like to register now?");
				// After one added entry, tsl reads 1 once the phone restarts.
				assertTrue(again.cmd("state").endsWith("tsl=1 lkd=1 registered=false tdl=1 entries=1"));
				again.cmd("register");
				// After registering and rewriting record 8, the third start asks for a donation.
				again.cmd("record 8 LKD=22");
				try (Phone third = again.restart()) {
					third.waitFor("would you donate some money");
				}
			}
		}
		try (Phone sub = Phone.setUp("Bob", "Ann;Bob;Cindy;", false)) {
			// On a sub phone the trial notice comes as a popup on the main screen.
			assertTrue(sub.waitFor("You can continue evaluating").contains("popup"));
		}
	}

	@Test
	public void addEntryConfirmsCorrectsAndRefusesIncompleteInput() throws Exception {
		try (Phone phone = mainPhone()) {
			phone.cmd("go Add an Entry");
			// Confirming an entry with no fields filled is refused.
			phone.cmd("go  ");
			phone.waitFor("Incomplete input.");
			phone.cmd("choose 0");
			phone.cmd("keys -6");
			addEntry(phone, "2026-12-02", "Bob", "Taxi", "30", "Ann", "Bob");
			// The stored history of that one entry, compared exactly.
			assertEquals("1,0,1,0;1;,30,N,Wed Dec 02 ,Taxi,20789,|", phone.cmd("history"));
			assertTrue(phone.cmd("state").endsWith("tsl=1 lkd=1 registered=false tdl=1 entries=1"));
		}
	}

	@Test
	public void trialLimitAsksToRegister() throws Exception {
		try (Phone phone = mainPhone()) {
			// Record 7 is set one below the 30 used for the sub phone further down. One more entry
			// is still accepted, with the evaluation notice in place of the success notice.
			phone.cmd("record 7 TSL=29");
			try (Phone again = phone.restart()) {
				again.waitFor("register now?");
				again.cmd("choose 1");
				addEntryWithNotice(again, "You can continue evaluating", "2026-12-03", "Ann", "Tea", "10", "Bob");
				again.cmd("go Add an Entry");
				again.cmd("go  ");
				// The entry after that is refused, and the registration page follows.
				again.waitFor("In order to add more entries please register");
				again.cmd("choose 0");
				assertTrue(again.cmd("screen").contains("Reqistration|>Get Free licence|Enter Licence key"));
			}
		}
		try (Phone sub = Phone.setUp("Bob", "Ann;Bob;Cindy;", false)) {
			sub.cmd("record 7 TSL=30");
			try (Phone again = sub.restart()) {
				again.waitFor("You can continue evaluating");
				again.cmd("choose 0");
				again.cmd("go Add an Entry");
				again.cmd("go  ");
				// A sub phone at TSL=30 is refused at once and sent to the main phone.
				again.waitFor("You can register using the main mobile in your group.");
			}
		}
	}

	/** Bob's dinner for all three, then Ann's taxi for Ann and Cindy, as a sync writes them. */
	static final String TWO_ENTRIES = "1,1,1,0;1;2;,90,N,Tue Dec 01 ,Dinner,20788,|1,0,0,0;2;,40,N,Mon Nov 30 ,Taxi,20787,|";

	@Test
	public void accountBookListsByDateAndDeletesOwnEntriesOnly() throws Exception {
		try (Phone phone = mainPhone()) {
			// import loads both entries straight into the history, as a sync would.
			phone.cmd("import " + TWO_ENTRIES);
			phone.cmd("go Account Book");
			phone.cmd("go Delete selected");
			// Nothing is selected yet, so there is nothing to delete.
			phone.waitFor("Pls select entries to delete.");
			phone.cmd("choose 0");
			phone.cmd("go View Entries");
			// Entries are listed by date, so the Nov 30 Taxi comes before the Dec 01 Dinner, the
			// reverse of their import order.
			assertTrue(phone.cmd("screen").contains("Account Book|>Mon Nov 30  40.0 Ann|Tue Dec 01  90.0 Bob"));
			// Moves down to Bob's Dinner, selects it with -5 and backs out with -6. Ann did not
			// write that entry, so the delete is refused.
			phone.cmd("keys -2 -5 -6");
			phone.cmd("go Delete selected");
			phone.waitFor("You can delete entries written by you only.");
			phone.cmd("choose 0");
			phone.cmd("go View Entries");
			phone.cmd("keys -5 -1 -5 -6");
			phone.cmd("go Delete selected");
			phone.waitFor("Are you sure to delete 1 entries?");
			phone.cmd("choose 0");
			phone.waitFor("Those 1 Selected Entries were deleted.");
			// The deleted Taxi stays in the history with its N turned to Y, and the amounts now
			// read 90.0 and 40.0.
			assertEquals("1,1,1,0;1;2;,90.0,N,Tue Dec 01 ,Dinner,20788,|1,0,0,0;2;,40.0,Y,Mon Nov 30 ,Taxi,20787,|",
					phone.cmd("history"));
			try (Phone again = phone.restart()) {
				again.waitFor("register now?");
				// After a restart, only the entry that was not deleted counts.
				assertTrue(again.cmd("state").endsWith("entries=1"));
			}
		}
	}

	@Test
	public void calculateCloseAndCarryForward() throws Exception {
		// Dinner 90 by Bob for three is 30 each, and Taxi 40 by Ann for Ann and Cindy is 20 each.
		// Ann paid 40 and owes 50, giving -10. Bob paid 90 and owes 30, giving +60. Cindy owes 50,
		// giving -50.
		String balances = "Ann = -10.00\nBob = 60.00\nCindy = -50.00\n\nSettlement\nCindy pays Bob 50.00\nAnn pays Bob 10.00\n";
		try (Phone phone = mainPhone()) {
			phone.cmd("import " + TWO_ENTRIES);
			phone.cmd("go Calculate");
			phone.waitFor(balances);
			phone.cmd("choose 0");
			phone.cmd("go Account Book");
			phone.cmd("go Close & carryFwd");
			phone.waitFor("Carry Fwd current results alone to new book");
			phone.cmd("choose 0");
			phone.waitFor("Current results have been carried Fwd to new book");
			phone.cmd("choose 0");
			// The carry forward counts one closed book and resets tsl to 0.
			assertTrue(phone.cmd("state").contains("books=1 tsl=0"));
			try (Phone again = phone.restart()) {
				again.waitFor("register now?");
				again.cmd("choose 1");
				assertTrue(again.cmd("state").endsWith("entries=0"));
				again.cmd("go Calculate");
				// The entries are gone, yet the balances match, because they were carried into the
				// new book.
				again.waitFor(balances);
				again.cmd("choose 0");
				again.cmd("go Account Book");
				again.cmd("go Close & carryFwd");
				// With no entries, a carry forward is refused, but a plain close is still accepted
				// once.
				again.waitFor("No entries in account book!");
				again.cmd("choose 0");
				again.cmd("go Close this book");
				again.waitFor("Are you sure to close?");
				again.cmd("choose 0");
				again.waitFor("Account is closed now.");
				again.cmd("choose 0");
				again.cmd("go Close this book");
				again.waitFor("Account book is empty, nothing to close");
				again.cmd("choose 0");
				again.cmd("go View closed Accnts");
				// Two closed books: the one carried forward and the one just closed.
				assertTrue(again.cmd("screen").contains("Closed accounts|>Book# 1|Book# 2"));
				again.cmd("go Book# 1");
				again.waitFor("Wrote by: Bob\nSpent by: Bob\nShared by: Ann,Bob,Cindy,\nAmount: 90\n> Dinner");
				again.cmd("choose 0");
				again.cmd("keys -6 -6");
				again.cmd("go Calculate");
				// The new book starts with nothing to settle.
				again.waitFor("Nobody owes anything");
			}
		}
	}

	@Test
	public void onlyTheMainPhoneClosesOrRegisters() throws Exception {
		try (Phone sub = Phone.setUp("Bob", "Ann;Bob;Cindy;", false)) {
			sub.waitFor("You can continue evaluating");
			sub.cmd("choose 0");
			sub.cmd("go Account Book");
			// Both ways of closing are refused on a sub phone.
			for (String close : new String[] { "Close this book", "Close & carryFwd" }) {
				sub.cmd("go " + close);
				sub.waitFor("This can be initiated only by the 'main' mobile");
				sub.cmd("choose 0");
			}
			sub.cmd("keys -6");
			sub.cmd("go Register");
			sub.waitFor("Pls register using main mobile.");
		}
	}

	@Test
	public void registerShowsTheCodeAndNoKeyPasses() throws Exception {
		try (Phone phone = mainPhone()) {
			phone.cmd("go Register");
			String code = phone.waitFor("and enter this code there:");
			// The code is the last line, made of exactly fifteen letters or digits.
			assertTrue(code, code.matches("(?s).*there:\n[a-zA-Z0-9]{15}$"));
			phone.cmd("choose 0");
			phone.cmd("go Enter Licence key");
			phone.cmd("type K3Y4ME");
			// This key is not accepted, and the phone stays unregistered.
			phone.waitFor("Oops, unexpected error.");
			assertTrue(phone.cmd("state").contains("registered=false"));
		}
	}

	@Test
	public void aboutSystemInfoDonateHelpAndExit() throws Exception {
		try (Phone phone = mainPhone()) {
			phone.cmd("go Bluetooth");
			// Key -6 backs out to the main page, and key -7 brings up the help of the focused
			// Bluetooth cell.
			phone.cmd("keys -6 -7");
			phone.waitFor("Bluetooth options\nSync, export and chat");
			phone.cmd("choose 0");
			phone.cmd("go About");
			// Each About cell is paired with a text its screen shows.
			String[][] cells = { { "About", "*** Your copy of TelriNia(TM) is Trial Version" },
					{ "System Info", "System Info\n\nFree mem=" }, { "Donate", "It took 200+ human days" },
					{ "Help", "Press on Help key at the bottom right corner" } };
			for (String[] cell : cells) {
				phone.cmd("go " + cell[0]);
				phone.waitFor(cell[1]);
				phone.cmd("choose 0");
			}
			phone.cmd("keys -6");
			phone.cmd("go Exit");
			// Exit ends the MIDlet, which the screen reports as destroyed.
			phone.waitFor("destroyed");
		}
	}

	@Test
	public void feedbackGoesOutBySms() throws Exception {
		try (Phone phone = mainPhone()) {
			phone.cmd("go About");
			phone.cmd("go FeedBack");
			phone.waitFor("Your feedback will be sent as SMS");
			phone.cmd("choose 0");
			phone.cmd("type Nice app");
			// the group's own number is hidden in the source, so there is nobody to send it to
			phone.waitFor("Sending Failed.");
			phone.cmd("choose 0");
			phone.cmd("keys -6");
			// the debug mode's passphrase cannot be typed (the box takes 15 letters), so test code sets it
			phone.cmd("verbose");
			phone.cmd("go About");
			phone.cmd("go FeedBack");
			phone.cmd("choose 0");
			// In debug mode the first typed line is taken as the destination. The outbox file,
			// whose path the phone receives as telrinia.sms.outbox, records the address and the
			// message with its new line written as \n.
			phone.cmd("type +15550100:5000\nNice app");
			phone.waitFor("Thanks\nfor the feedback !!!");
			assertEquals("sms://+15550100:5000\tfeedbk=+15550100:5000\\nNice app",
					new String(Files.readAllBytes(new File(phone.home, "outbox.txt").toPath()), "UTF-8").trim());
		}
	}
}
