/*
 * Runs the app's screens from one static hub. start must be called first: it creates the single
 * AppUi instance, hands the MIDlet and Display to Platform, loads saved state, shows the main
 * canvas and builds the shared text box and date form. showInputBox and showDateInput switch to
 * those native screens and store a callback. commandAction, fired by their OK or Cancel command,
 * passes confirmed input to a new worker thread and then returns to the last canvas. showAlert
 * draws a reused PollPopup over that canvas with this instance as its listener, and onChoice
 * forwards each choice to the listener the caller gave.
 */
package telrinia;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import telrinia.popup.PollPopup;
import telrinia.popup.PopupListener;
import telrinia.ui.CommandCanvas;
import telrinia.ui.InputCallback;
import telrinia.ui.MainScreen;

public final class AppUi implements CommandListener, PopupListener {
	
	/**
	 * Last canvas given to showCanvas. Popups are drawn on it and the input screens return to it,
	 * and showAlert shows nothing while it is null.
	 */
	private static CommandCanvas canvas;
	private static PopupListener listener;
	/**
	 * getAlertInstance creates this popup on first need and keeps returning it afterwards; exitApp
	 * clears it.
	 */
	private static PollPopup pendingAlert;
	/**
	 * The text box, date field and form are built only in start, so the input methods need start
	 * to have run.
	 */
	private static TextBox inputBox;
	private static DateField dateField;
	private static Form dateForm;
	

	/**
	 * Set by the last showInputBox or showDateInput call; commandAction starts a worker only while
	 * it is non-null.
	 */
	protected static InputCallback callback;

	private static AppUi instance;

	public static synchronized void showMainView() {
		MainScreen.getInstance().updateHelpCommand();
		showCanvas(MainScreen.getInstance());
	}

	public static synchronized void exitApp() {
		PlayerPool.releaseAll();
		if (pendingAlert != null) {
			pendingAlert.dismiss();
			pendingAlert = null;
		}
		instance = null;
		System.gc();
		Platform.getMidlet().notifyDestroyed();
	}

	public static void showInputBox(final String prompt, char[] charsDefault,
			final int maxLength, int constraints, final InputCallback handler) {
		
		// Clearing first keeps text from the previous prompt out of this one; the size limit is
		// set before any default text goes in.
		inputBox.setString("");
		inputBox.setMaxSize(maxLength);
		inputBox.setTitle(prompt);
		if (charsDefault != null) {
			try {
				inputBox.insert(charsDefault, 0, charsDefault.length, 0);
				inputBox.setConstraints(constraints);//the sequence of statements is important.
				//some devices complaint about entering values after changing constraints.
			} catch (Throwable t) {
				// If inserting the default text or applying constraints fails, the box is emptied
				// and only the constraints are applied, so the prompt still opens blank. A second
				// failure is ignored.
				try {
					inputBox.setChars(null, 0, 0);
					inputBox.setConstraints(constraints);
				} catch (Throwable t1) {
					
				}
			}
		} else {
			inputBox.setConstraints(constraints);
		}
		Platform.getDisplay().setCurrent(inputBox);

		callback = handler;
	}
	
	public static void showDateInput(
			final InputCallback handler) {
		Platform.getDisplay().setCurrent(dateForm);

		callback = handler;
	}
	
	public static
	synchronized
	void showCanvas(CommandCanvas canvas) {
		try {
			AppUi.canvas = canvas;
			Platform.getDisplay().setCurrent(canvas);
			canvas.repaint();
		} catch (Throwable t) {
		}
	}
	
	private static
	synchronized
	CommandCanvas getCanvas() {
		return canvas;
	}
	
	/**
	 * The popup calls this because showAlert registers this instance as its listener. The choice
	 * goes to the caller's listener, then the canvas repaints to show the change.
	 */
	public final void onChoice(byte choice, boolean fdismiss) {
		if (listener != null) {
			listener.onChoice(choice, fdismiss);
		}
		if (getCanvas() != null) {
			getCanvas().repaint();
		}
	}
	
	public static void showMessage(String text) {
		showAlert(text.toCharArray(), PollPopup.okLabels, 0, 0,0,null, false);
	}
	
	public static void showFatalMessage(String text) {
		showAlert(text.toCharArray(), PollPopup.okLabels, 0, 0,0,null, true);
	}

	public static
	synchronized
	PollPopup showAlert(char[] message,
					char[][] options,
					int vibrate,
					int backlight,
					int audio,
					PopupListener listener,
					boolean leftAligned) {
		if (getCanvas() == null)
			return null;
		try {
			// Only one popup is shown at a time. An active one is first reported as dismissed
			// (fdismiss true) while the listener field still holds its owner, and its object is
			// then reused for the new message.
			if (getCanvas().getPopup() != null && getCanvas().getPopup().isActive()) {
				//dismiss the currently showing alert.
				PollPopup currentAlert = getCanvas().getPopup();
				getListener().onChoice(currentAlert.getPopupId(), true);
				currentAlert.dismiss();
				pendingAlert = currentAlert;//reuse the alert.
			}

			PollPopup alert = getAlertInstance();
			alert.show(message, options, (byte)vibrate, (byte)0, (byte)0, getListener(), getCanvas().getWidth(), getCanvas().getHeight(), leftAligned);
			AppUi.listener = listener;
			getCanvas().setPopup(alert);
			getCanvas().repaint();
			return alert;
		} catch (Throwable t) {}
		return null;
	}
	
	private static synchronized PollPopup getAlertInstance() {
		if (pendingAlert == null) {
			pendingAlert = new PollPopup();
		}
		return pendingAlert;
	}
	
	private static synchronized PopupListener getListener() {
		return instance;
	}
	
	private static synchronized CommandListener getCommandListener() {
		return instance;
	}

	/**
	 * Set only on the first-run path of start, so checkLicense shows no trial notice on that
	 * launch.
	 */
	private static boolean started = false;
	
	public static synchronized void start(TelriNiaMIDlet midlet, Display display) {
		//instantiate the singleton application instance
		if (instance == null) {
			instance = new AppUi();
		}

		Platform.init(midlet, display);

		RecordStorage.ensureInstance();

		// No stored records marks a first run. In that case the state is not loaded and the
		// welcome wizard runs instead of checkLicense.
		boolean noRecords = RecordStorage.getInstance().hasNoRecords();
		
		if (!noRecords) {
			RecordStorage.getInstance().loadState();
			// The state was just loaded, and this flag stops checkLicense from loading it a second
			// time.
			needsRegistration = true;
		}

		MainScreen.getInstance().updateHelpCommand();
		AppUi.showCanvas(MainScreen.getInstance());

		inputBox = new TextBox(null, null, 1, TextField.ANY);
		inputBox.addCommand(okCommand);
		inputBox.addCommand(cancelCommand);
		inputBox.setCommandListener(getCommandListener());
		
		dateField = new DateField("Date of spending", DateField.DATE);
		dateForm = new Form("Date");
		dateForm.append(dateField);
		dateForm.addCommand(okCommand);
		dateForm.addCommand(cancelCommand);
		dateForm.setCommandListener(getCommandListener());
		
		if (noRecords) {
			started = true;
			if (!Platform.hasBluetooth()) {
				AppUi.showAlert(Resources.incompatibleHandsetMessage.toCharArray(), null, 5, 0, 0, null, false);
				TextUtils.sleep(6 * 1000);
				AppUi.exitApp();
			}
			// On a first run, a week number outside 1 to 26 also shows a message, waits seven
			// seconds and exits.
			if (TextUtils.currentWeekNumber() <= 0 || TextUtils.currentWeekNumber() > 26) {
				AppUi.showAlert((
						"This version of TelriNia is obsolete now.\n" +
						"Please download latest version from\n" + SettlementState.combinedName + "\n\n" +
						"Thanks").toCharArray(), null, 6 ,0, 0, null, false);
				TextUtils.sleep(7 * 1000);
				 AppUi.exitApp();
			}
			// The welcome popup's choice goes to the page PageFactory builds for id 1, while the
			// main screen switches to the wizard page.
			AppUi.showAlert(Resources.welcomeMessage.toCharArray(), PollPopup.nextLabels, 0, 0, 0, PageFactory.getInstance().createPage(1), false);
			MainScreen.getInstance().showPage("wizPage");
			MainScreen.getInstance().refreshScreen();
		}
		else {
			checkLicense();
		}

	}
	
	private static boolean needsRegistration = false;
	
	public static void checkLicense() {
		// Loads the state unless start already did.
		if (!needsRegistration) {
			RecordStorage.getInstance().loadState();
		}

		MainScreen.getInstance().populateNameChoices(SettlementState.getInstance().toVector());
		RecordStorage.getInstance().replayHistory();
		MainScreen.getInstance().onResume();
		// Trial notices need the purchase flag to be off. A server gets a yes/no registration
		// prompt wired to the main screen's sync listener, and any other device gets a plain
		// notice.
		if (!started && !SettlementState.getInstance().isBuyLetHimUse()  && SettlementState.getInstance().isServer()) {
			AppUi.showAlert(Resources.trialRegisterMessage.toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, MainScreen.getInstance().createSyncListener(), false);
		}
		else if (!started && !SettlementState.getInstance().isBuyLetHimUse()) {
			AppUi.showMessage(Resources.trialContinueMessage);
		}
	}
	
	/**
	 * LABEL_OK is 23, the "Ok" entry of labelChars. LABEL_CANCEL is 24, "Cancel".
	 */
	private static Command okCommand = new Command(Resources.getLabel(Resources.LABEL_OK), Command.OK , 1);
	/**
	 * Both commands are shared by the text box and the date form. commandAction compares by
	 * identity with cancelCommand, so any other command counts as OK.
	 */
	private static Command cancelCommand = new Command(Resources.getLabel(Resources.LABEL_CANCEL), Command.CANCEL , 1);
	
	protected Date spendingDate;
	
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == inputBox) {
			synchronized (inputBox) {
				if (command != cancelCommand) {
					// Empty text starts no worker, even on OK, but the screen still returns to the
					// canvas.
					if (inputBox.getString().length() > 0) {
						if (callback != null) {
							String inputString = inputBox.getString();
							// The work runs on its own thread so this callback returns at once and
							// the display can switch back.
							new Thread(
									new SendTextTask(this, inputString),
									"InputHandler").start();
						}
					}
				}
				AppUi.showCanvas(getCanvas());
			}
		}
		if (displayable == dateForm) {
			synchronized (inputBox) {
				if (command != cancelCommand) {
							if (callback != null) {
								// A null date leaves spendingDate at its earlier value.
								if (dateField.getDate() != null) {
									spendingDate = dateField.getDate();
								}
								new Thread(
										new SendDataTask(this),
										"InputHandler1").start();
							}
				}
				AppUi.showCanvas(getCanvas());
			}
		}
	}

	private AppUi() {
	}
}
