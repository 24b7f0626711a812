/*
 * Runs one phone inside this JVM and answers the line protocol that Phone speaks over standard
 * input and output. The MIDlet starts on its own thread under MicroEmulator. The main thread then
 * reads commands, turns each one into key presses, command firings or direct calls on the app's
 * static state, and prints one reply line. Screen contents are read by reflection on private
 * fields of the app's pages, cells, popups and canvases. Key presses wait until the display has
 * handled them before the reply is sent.
 */
package telrinia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import telrinia.popup.PollPopup;
import telrinia.ui.MainScreen;

/**
 * Test code: one phone in this JVM. It starts TelriNiaMIDlet under MicroEmulator (record stores
 * under user.home) and acts as its user on the commands read from standard input, one reply line
 * ("= text" or "! error", new lines written as \n) for each.
 */
public final class PhoneMain {
	/**
	 * Set once the app's instance and display exist, and used for every later display lookup.
	 */
	private static MIDlet midlet;

	public static void main(String[] args) throws Exception {
		// startApp may hold its thread (the expiry waits before it closes the app), so it gets its own.
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--quiet",
						"telrinia.TelriNiaMIDlet" });
			}
		}.start();
		// the app's own Display must exist before this thread asks for it
		while ((midlet = TelriNiaMIDlet.getInstance()) == null || MIDletBridge.getMIDletContext(midlet) == null
				|| MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null) {
			Thread.sleep(20);
		}
		// The first reply, which Phone's constructor reads before sending any command.
		System.out.println("= started");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String reply;
			try {
				// New lines arrive escaped as \n and are restored before the command runs. The
				// reply escapes them again so it stays on one line.
				reply = "= " + run(line.replace("\\n", "\n"));
			} catch (Throwable t) {
				// Any failure, assertions included, becomes a "! " reply, which the Phone side
				// throws as an AssertionError.
				reply = "! " + t;
			}
			System.out.println(reply.replace("\n", "\\n"));
		}
		// Standard input has closed, so the JVM ends.
		System.exit(0);
	}

	private static String run(String line) throws Exception {
		// The verb runs up to the first space and the rest is the argument, so "go  " gives the
		// label " ".
		int space = line.indexOf(' ');
		String verb = space < 0 ? line : line.substring(0, space);
		String arg = space < 0 ? "" : line.substring(space + 1);
		if (verb.equals("keys")) {
			String[] codes = arg.split(" ");
			for (int i = 0; i < codes.length; i++) {
				key(Integer.parseInt(codes[i]));
			}
			return "";
		} else if (verb.equals("go")) {
			return go(arg);
		} else if (verb.equals("choose")) {
			// "choose n" presses key -4 n times and then -5, so choose 0 fires the option already
			// focused.
			for (int i = 0; i < Integer.parseInt(arg); i++) {
				key(-4);
			}
			key(-5);
			return "";
		} else if (verb.equals("type")) {
			// Waits up to about 5 seconds for a text box, fills it and fires its Ok command.
			TextBox box = (TextBox) await(TextBox.class);
			box.setString(arg);
			fire("Ok");
			return "";
		} else if (verb.equals("text")) {
			((TextBox) await(TextBox.class)).setString(arg);
			return "";
		} else if (verb.equals("date")) {
			Form form = (Form) await(Form.class);
			String[] ymd = arg.split("-");
			Calendar c = Calendar.getInstance();
			// Calendar months start at 0, so "2026-12-01" sets year 2026, month 11, day 1, at
			// 12:00:00.
			c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]), 12, 0, 0);
			((DateField) form.get(0)).setDate(c.getTime());
			fire("Ok");
			return "";
		} else if (verb.equals("fire")) {
			fire(arg);
			return "";
		} else if (verb.equals("wait")) {
			// Polls the screen every 100 ms for up to 90 seconds and returns the whole screen
			// text, which callers search further.
			long end = System.currentTimeMillis() + 90000;
			String seen = "";
			while (System.currentTimeMillis() < end) {
				seen = screenText();
				if (seen.indexOf(arg) >= 0) {
					return seen;
				}
				Thread.sleep(100);
			}
			throw new AssertionError("no '" + arg + "' in: " + seen);
		} else if (verb.equals("screen")) {
			return screenText();
		} else if (verb.equals("state")) {
			// A one-line snapshot of the app's static state. Tests match it by prefix, suffix or
			// substring, so the order of its fields matters.
			return "role=" + SettlementState.role + " name=" + SettlementState.keyName + " names="
					+ SettlementState.joinNames(';') + " extras=" + SettlementState.joinAvailableNames(';') + " books="
					+ SettlementState.closedBookCount + " tsl=" + SettlementState.tslCount + " lkd="
					+ SettlementState.lkdCount + " registered=" + SettlementState.isBuyLetHimUse() + " tdl="
					+ SettlementState.compatibilityCode + " entries=" + SettlementCalculator.getInstance().size();
		} else if (verb.equals("history")) {
			return RecordStorage.getInstance().exportHistory();
		} else if (verb.equals("wizard")) {
			// what start shows a new phone once it is past the expiry
			AppUi.showAlert(Resources.welcomeMessage.toCharArray(), PollPopup.nextLabels, 0, 0, 0,
					PageFactory.getInstance().createPage(1), false);
			MainScreen.getInstance().showPage("wizPage");
			return "";
		} else if (verb.equals("record")) {
			// The record number is the part before the first space, so "8 LKD=22" writes "LKD=22"
			// to record 8.
			RecordStorage.getInstance().writeRecord(Integer.parseInt(arg.substring(0, arg.indexOf(' '))),
					arg.substring(arg.indexOf(' ') + 1));
			return "";
		} else if (verb.equals("import")) {
			return "" + RecordStorage.getInstance().importHistory(arg);
		} else if (verb.equals("verbose")) {
			SettlementState.verbose = true;
			return "";
		} else if (verb.equals("register")) {
			SettlementState.markBuyLetHimUse();
			return "";
		} else if (verb.equals("quit")) {
			// Exits without a reply, and Phone.close only waits for the process to end.
			System.exit(0);
		}
		// An unknown verb comes back as a "! " reply.
		throw new IllegalArgumentException(line);
	}

	/** Down until the focused cell of the page shown is the one labelled so, then fire. */
	private static String go(String label) throws Exception {
		// Checks one more time than there are cells, pressing -2 after each miss. Labels must
		// match exactly, and a label that is never reached fails with the page's text.
		Object page = currentPage();
		Vector cells = (Vector) get(page, "cells");
		for (int i = 0; i <= cells.size(); i++) {
			Object cell = cells.elementAt(((Integer) get(page, "focus")).intValue());
			if (new String((char[]) get(cell, "label")).equals(label)) {
				key(-5);
				return "";
			}
			key(-2);
		}
		throw new AssertionError("no cell '" + label + "' on " + pageText());
	}

	/** Screen class, the page (">" focus, "-" disabled, "+" selected), popup and log lines. */
	private static String screenText() throws Exception {
		// Without a MIDlet context, the app has ended.
		if (MIDletBridge.getMIDletContext(midlet) == null) {
			return "destroyed";
		}
		Displayable d;
		try {
			d = Display.getDisplay(midlet).getCurrent();
		} catch (NullPointerException e) {
			return "destroyed"; // it ended since the check above
		}
		// The first line names the displayable's class, or "none".
		StringBuffer sb = new StringBuffer(d == null ? "none" : d.getClass().getSimpleName());
		if (d instanceof MainScreen) {
			sb.append('\n').append(pageText());
			PollPopup popup = ((MainScreen) d).getPopup();
			if (popup != null && popup.isActive()) {
				sb.append("\npopup: ").append((char[]) get(popup, "text"));
			}
		} else if (d instanceof TextBox) {
			sb.append(": ").append(((TextBox) d).getTitle());
		} else if (d != null && d.getClass().getName().endsWith("Canvas")) {
			// LogCanvas keeps its lines in "lines", each with a "body", while other canvases use
			// "logLines", each with a "text".
			boolean sync = d.getClass().getSimpleName().equals("LogCanvas");
			Vector lines = (Vector) get(d, sync ? "lines" : "logLines");
			for (int i = 0; i < lines.size(); i++) {
				sb.append('\n').append(get(lines.elementAt(i), sync ? "body" : "text"));
			}
		}
		return sb.toString();
	}

	private static Object currentPage() throws Exception {
		// The page is reached through the main screen's private screenManager and its public
		// currentPage method.
		Object manager = get(MainScreen.getInstance(), "screenManager");
		return manager.getClass().getMethod("currentPage").invoke(manager);
	}

	private static String pageText() throws Exception {
		Object page = currentPage();
		if (page == null) {
			return "no page";
		}
		StringBuffer sb = new StringBuffer(new String((char[]) get(page, "title")));
		Vector cells = (Vector) get(page, "cells");
		int focus = ((Integer) get(page, "focus")).intValue();
		for (int i = 0; i < cells.size(); i++) {
			Object cell = cells.elementAt(i);
			// Each cell is written as "|", then ">" for focus, "-" when not enabled, "+" when
			// selected, then the label. addEntry parses this form.
			sb.append('|').append(i == focus ? ">" : "").append(Boolean.TRUE.equals(get(cell, "enabled")) ? "" : "-")
					.append(Boolean.TRUE.equals(get(cell, "selected")) ? "+" : "").append((char[]) get(cell, "label"));
		}
		return sb.toString();
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private static Displayable await(Class type) throws InterruptedException {
		// About 5 seconds in all: 100 checks, 50 ms apart.
		for (int i = 0; i < 100; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Fires a command of the screen shown, as its soft key would, then lets the app settle. */
	private static void fire(String label) throws InterruptedException {
		Vector commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				// The command goes to the displayable shown, with no key event involved.
				access().commandAction(c, access().getCurrent());
				Thread.sleep(300);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** A key through the event queue; returns once it was handled. */
	private static void key(int code) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		access().keyPressed(code);
		access().keyReleased(code);
		// callSerially runs after the events queued before it, so the latch opens once both key
		// events have been handled.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Checks every 100 ms and returns if the app ended meanwhile. It gives up after about 20
		// seconds.
		for (int i = 0; !done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
			if (MIDletBridge.getMIDletContext(midlet) == null) {
				return;
			}
			if (i > 200) {
				throw new AssertionError("the phone does not answer its keys");
			}
		}
	}

	private static Object get(Object o, String name) throws Exception {
		// Walks from the object's class up through its superclasses, because a field may be
		// declared in any of them. setAccessible makes private fields readable.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
