/*
 * Checks start-up two ways: a phone on an empty temporary directory shows the obsolete notice and
 * is then destroyed, while a phone seeded as server "Ann" reaches the register prompt with its
 * main menu and saved state.
 */
package telrinia;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** The start: a new phone meets the expiry; a set-up phone starts into its main page. */
public class StartTest {

	@Test
	public void newPhoneIsObsoleteAndCloses() throws Exception {
		try (Phone phone = new Phone(Files.createTempDirectory("phone").toFile())) {
			assertTrue(phone.waitFor("This version of TelriNia is obsolete now").contains("MainScreen"));
			phone.waitFor("destroyed");
		}
	}

	@Test
	public void setUpPhoneStartsIntoItsMainPage() throws Exception {
		try (Phone phone = Phone.setUp("Ann", "Ann;Bob;Cindy;", true)) {
			String screen = phone.waitFor("Would you like to register now?");
			assertTrue(screen, screen.contains("TelriNia|>Add an Entry|Account Book|Calculate|Bluetooth|Register|About|Exit"));
			// Expected extras are the names without Ann; startsWith leaves any later fields
			// unchecked.
			assertTrue(phone.cmd("state").startsWith("role=server name=Ann names=Ann;Bob;Cindy; extras=Bob;Cindy; books=0 tsl=0 lkd=0 registered=false tdl=1"));
		}
	}
}
