/*
 * Runs a chat over a BluetoothManager and shows it on a StatusCanvas. The constructor marks
 * Bluetooth busy, wires both screens' commands, then starts the manager, and only a sub mobile
 * also searches for the main one. Peer events come in through onMessage. Typed lines go out
 * through sendToAll and are added locally. Exit stops the manager, clears the busy flag and
 * returns to the main screen.
 */
package telrinia.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import telrinia.SettlementState;
import telrinia.bluetooth.BluetoothManager;
import telrinia.bluetooth.Message;
import telrinia.bluetooth.StatusCanvas;
import telrinia.messaging.MessageListener;
import telrinia.ui.MainScreen;

/**
 * The Bluetooth chat: the main mobile serves and the others connect to it. Every line, typed
 * here or received, is shown with its sender's name until the user leaves.
 */
public final class ChatStarter implements CommandListener, MessageListener {
	private final Display display;
	private final MainScreen screen;
	private final BluetoothManager manager = new BluetoothManager();
	private final StatusCanvas canvas = new StatusCanvas();
	/**
	 * Holds at most 100 characters of any kind.
	 */
	private final TextBox input = new TextBox("Chat", "", 100, TextField.ANY);
	private final Command writeCommand = new Command("Write", Command.SCREEN, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private final Command sendCommand = new Command("Send", Command.OK, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);

	public ChatStarter(Display display, MainScreen screen) {
		this.display = display;
		this.screen = screen;
		// No sync or export may start while the chat holds the radio.
		SettlementState.bluetoothBusy = true;
		canvas.addCommand(writeCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		input.addCommand(sendCommand);
		input.addCommand(backCommand);
		input.setCommandListener(this);
		display.setCurrent(canvas);
		boolean server = SettlementState.isServer();
		canvas.addLine(server ? "Chat: waiting for others to join" : "Chat: looking for the main mobile");
		manager.init(SettlementState.getKeyName(), this, server);
		// The main mobile only waits after init; a sub mobile must search for it.
		if (!server) {
			manager.startInquiry();
		}
	}

	public final void onMessage(String id, Object from, Object payload) {
		if (id.equals("received")) {
			Message message = (Message) payload;
			// Only a received frame carries a Message; join and leave are shown without the peer's
			// name.
			canvas.addLine(message.sender + ": " + message.text);
		} else if (id.equals("join")) {
			canvas.addLine("A mobile joined the chat");
		} else if (id.equals("leave")) {
			canvas.addLine("A mobile left the chat");
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == writeCommand) {
			input.setString("");
			display.setCurrent(input);
		} else if (command == sendCommand) {
			String text = input.getString();
			// An empty text sends nothing but still returns to the chat.
			if (text.length() > 0) {
				manager.sendToAll(text);
				// The own line is shown in the same "name: text" form as a received one.
				canvas.addLine(SettlementState.getKeyName() + ": " + text);
			}
			display.setCurrent(canvas);
		} else if (command == backCommand) {
			display.setCurrent(canvas);
		} else if (command == exitCommand) {
			// The flag is cleared only after the manager stops, so no sync or export starts while
			// the radio is still held.
			manager.stop();
			SettlementState.bluetoothBusy = false;
			screen.showScreen();
		}
	}
}
