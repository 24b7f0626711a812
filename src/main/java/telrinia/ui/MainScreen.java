/*
 * Runs the app's main full-screen menu, where a group records shared expenses, settles and closes
 * account books, and syncs with other mobiles over bluetooth. The constructor loads icons, builds
 * every page and its cells, and hands them to a ScreenManager and a CommandBar. Key presses go to
 * an active popup if there is one, and otherwise to the screen manager and the menu bar. Activated
 * cells come back through handleItemAction with an integer id, which either acts directly or opens
 * an input box or alert whose handler object finishes the job. Static fields hold the profile
 * being set up and the entry being typed, and onChoice writes that entry once the confirmation
 * alert is accepted.
 */
package telrinia.ui;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import telrinia.AppUi;
import telrinia.Platform;
import telrinia.PlayerPool;
import telrinia.RecordStorage;
import telrinia.Resources;
import telrinia.SettlementCalculator;
import telrinia.SettlementState;
import telrinia.TextUtils;
import telrinia.bluetooth.ExportSession;
import telrinia.chat.ChatStarter;
import telrinia.sync.SyncEngine;
import telrinia.popup.PollPopup;
import telrinia.popup.PopupListener;
import telrinia.ui.widget.BookList;
import telrinia.ui.widget.BookListHost;
import telrinia.ui.widget.Cell;
import telrinia.ui.widget.OptionList;
import telrinia.ui.widget.Page;
import telrinia.ui.widget.ScreenManager;
import telrinia.ui.widget.SelectItem;
import telrinia.ui.widget.SyncHost;

/**
 * One shared instance, reached through getInstance, acts as the canvas, the command listener, the
 * host for the book list and sync sessions, and the listener for the add-entry confirmation alert.
 */
public final class MainScreen
extends CommandCanvas
implements Runnable, CommandListener, BookListHost, SyncHost, PopupListener {
    /**
     * Set by case 303 to the current time in milliseconds as a decimal string, then saved with the
     * profile.
     */
    protected static String profileId = "";
    /**
     * Must be non-empty before case 303 will save a profile; it also seeds the Your Name input
     * box.
     */
    protected static String userName = "";
    protected static String otherNamesText = "";
    /**
     * Stays null until the other names are supplied; case 303 rejects both null and empty content.
     */
    protected static StringBuffer otherNames;
    protected static String[] nameList = null;
    /**
     * Gate for case 303: while false, the profile is refused with the eight-letter message.
     */
    protected static boolean shortNamesOk = false;
    /**
     * Case 307 requires more than five characters here; onChoice clears it after each saved entry.
     */
    protected static String entryDate = "";
    /**
     * Passed unchanged to addEntry next to the date text.
     */
    protected static long entryDay = 1L;
    /**
     * Stripped of symbols by TextUtils before it is stored.
     */
    protected static String entryDescription = "";
    /**
     * Holds the amount as text; case 307 requires it to be non-empty and to parse to a positive
     * integer.
     */
    protected static String entryAmount = "";
    /**
     * Recomputed from true on every press of the add-entry OK cell, so an earlier result never
     * carries over.
     */
    private boolean inputValid = false;
    /**
     * Captured only after validation in case 307, so onChoice always writes the person confirmed
     * in the alert.
     */
    private int spentByIndex = -1;
    /**
     * One flag per name from the Shared By list, also captured in case 307 for onChoice.
     */
    private boolean[] sharedFlags = null;
    protected static String pendingNote = "";
    protected static int counter = 0;
    private String bluetoothOffMessage = "Pls switch on bluetooth from the settings of your mobile first!\n";
    protected String errorMessage = "Oops, unexpected error. Pls visit " + SettlementState.combinedName + "\nfor details";
    protected String registrationThanks = "Thanks for registering \nTelriNia !!!\nLicence will be distributed to other mobiles in your group when you sync next time.";
    /**
     * Shared static command; commandAction matches it by identity and passes it to the screen
     * manager as OK.
     */
    private static Command okCommand = new Command(Resources.getLabel(Resources.LABEL_OK), Command.BACK, 1);
    /**
     * Enabled only while the focused cell carries help text in description slot 0.
     */
    private static Command helpCommand = new Command(Resources.getLabel(Resources.LABEL_HELP), Command.ITEM, 1);
    /**
     * Stays null if construction fails before it is created, which is why showPage checks it.
     */
    protected ScreenManager screenManager;
    private Page mainPage;
    private Page setupPage;
    private Page addEntryPage;
    private Page viewEntriesPage;
    private Page bluetoothPage;
    private Page registrationPage;
    private Page aboutPage;
    private Page closedBooksPage;
    private OptionList spentByChoice;
    private OptionList sharedByChoice;
    private OptionList selectNamePage;
    private OptionList syncOptionsPage;
    BookList bookList;
    /**
     * The cells below are kept as fields so their enabled state can be changed after construction.
     */
    private Cell exportItem;
    private Cell registerItem;
    private Cell enterLicenceItem;
    private Cell requestLicenceItem;
    private Image addIcon;
    private Image bookIcon;
    private Image calculateIcon;
    private Image bluetoothIcon;
    private Image registerIcon;
    private Image aboutIcon;
    private Image exitIcon;
    private Image dateIcon;
    private Image personIcon;
    private Image groupIcon;
    private Image descriptionIcon;
    private Image amountIcon;
    private Image blankIcon;
    private Image viewIcon;
    private Image deleteIcon;
    private Image closeBookIcon;
    private Image carryForwardIcon;
    private Image closedBooksIcon;
    private Image syncIcon;
    private Image chatIcon;
    private Image exportIcon;
    private Image requestLicenceIcon;
    private Image licenceKeyIcon;
    private Image freeLicenceIcon;
    private Image importIcon;
    private Image profileIcon;
    private Image appIcon;
    private Image setupIcon;
    private Image systemInfoIcon;
    private Image feedbackIcon;
    private Image helpIcon;
    private CommandBar menuBar;
    private Image splashImage;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MainScreen instance = null;

    public static MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    /**
     * Builds all pages before attaching and starting the screen manager. Every Throwable is
     * swallowed, so a failure leaves the screen partly built rather than stopping the app.
     */
    protected MainScreen() {
        try {
            // A failure while loading icons stops at that icon, leaves it and every later icon
            // null, and lets page building go on with null images.
            try {
                this.splashImage = Resources.getImage(100);
                this.addIcon = Resources.getIcon(1000);
                this.bookIcon = Resources.getIcon(1001);
                this.calculateIcon = Resources.getIcon(1002);
                this.bluetoothIcon = Resources.getIcon(1003);
                this.registerIcon = Resources.getIcon(1004);
                this.aboutIcon = Resources.getIcon(1005);
                this.exitIcon = Resources.getIcon(1006);
                this.viewIcon = Resources.getIcon(1013);
                this.deleteIcon = Resources.getIcon(1014);
                this.closeBookIcon = Resources.getIcon(1015);
                this.carryForwardIcon = Resources.getIcon(1016);
                this.closedBooksIcon = Resources.getIcon(1017);
                this.dateIcon = Resources.getIcon(1007);
                this.personIcon = Resources.getIcon(1008);
                this.groupIcon = Resources.getIcon(1009);
                this.descriptionIcon = Resources.getIcon(1010);
                this.amountIcon = Resources.getIcon(1011);
                this.blankIcon = Resources.getIcon(1012);
                this.syncIcon = Resources.getIcon(1018);
                this.chatIcon = Resources.getIcon(1019);
                this.exportIcon = Resources.getIcon(1020);
                this.requestLicenceIcon = Resources.getIcon(1021);
                this.licenceKeyIcon = Resources.getIcon(1022);
                this.freeLicenceIcon = Resources.getIcon(1023);
                this.importIcon = Resources.getIcon(1024);
                this.profileIcon = Resources.getIcon(1025);
                this.appIcon = Resources.getIcon(1026);
                this.setupIcon = Resources.getIcon(1027);
                Resources.getIcon(1028);
                this.systemInfoIcon = Resources.getIcon(1029);
                this.feedbackIcon = Resources.getIcon(1030);
                this.helpIcon = Resources.getIcon(1031);
            }
            catch (Throwable throwable) {
            }
            // The main page is the root that the screen manager is built around, with a gradient
            // canvas sized to the screen width.
            this.menuBar = new CommandBar();
            this.mainPage = new Page("TelriNia".toCharArray(), this.appIcon);
            this.screenManager = new ScreenManager(this.mainPage, this, new GradientCanvas(this.getWidth()));
            this.setupPage = new Page("Profile setup".toCharArray(), this.setupIcon);
            this.addEntryPage = new Page("Add new entry".toCharArray(), this.addIcon);
            this.viewEntriesPage = new Page("Account Book".toCharArray(), this.bookIcon);
            this.bookList = new BookList("Account Book".toCharArray(), this.viewIcon);
            this.closedBooksPage = new Page("Closed accounts".toCharArray(), this.closedBooksIcon);
            this.bluetoothPage = new Page("Bluetooth".toCharArray(), this.bluetoothIcon);
            this.registrationPage = new Page("Reqistration".toCharArray(), this.registerIcon);
            this.aboutPage = new Page("TelriNia".toCharArray(), this.aboutIcon);
            // Setup is the first page shown, and the main page is the root that navigation returns
            // to.
            this.screenManager.initialPage = this.setupPage;
            this.screenManager.rootPage = this.mainPage;
            // Cells built with a page and no id only carry their destination page. Cells built
            // with this as listener and a final numeric id are the ones whose id handleItemAction
            // switches on.
            Cell cell = new Cell("Add an Entry".toCharArray(), this.addIcon, null, this.addEntryPage);
            cell.setDescription(0, "Add an entry to account book".toCharArray());
            cell.setLayout(2);
            Cell cell2 = new Cell("Account Book".toCharArray(), this.bookIcon, this, this.viewEntriesPage, 309);
            cell2.setDescription(0, "View and Manage your account book".toCharArray());
            cell2.setLayout(2);
            Cell cell3 = new Cell("Bluetooth Sync".toCharArray(), this.syncIcon, this, null, 315);
            cell3.setDescription(0, "Sync TelriNia data with all mobiles in your group".toCharArray());
            cell3.setLayout(2);
            Cell cell4 = new Cell("Bluetooth Chat".toCharArray(), this.chatIcon, this, null, 316);
            cell4.setDescription(0, "Chat with other TelriNia users within bluetooth range".toCharArray());
            cell4.setLayout(2);
            this.exportItem = new Cell("Export Profile".toCharArray(), this.exportIcon, this, null, 317);
            this.exportItem.setDescription(0, "Export your config to another mobile, which will become part of your group".toCharArray());
            this.exportItem.setLayout(2);
            this.registerItem = new Cell("Register".toCharArray(), this.registerIcon, this, null, 321);
            this.registerItem.setDescription(0, "Register your copy, for full use".toCharArray());
            this.registerItem.setLayout(2);
            Cell cell5 = new Cell("About".toCharArray(), this.aboutIcon, null, this.aboutPage);
            cell5.setLayout(2);
            Cell cell6 = new Cell("Bluetooth".toCharArray(), this.bluetoothIcon, null, this.bluetoothPage);
            cell6.setDescription(0, "Bluetooth options\nSync, export and chat".toCharArray());
            cell6.setLayout(2);
            Cell calculateCell = new Cell("Calculate".toCharArray(), this.calculateIcon, this, null, 314);
            calculateCell.setLayout(2);
            Cell cell7 = new Cell("Exit".toCharArray(), this.exitIcon, this, null, 3);
            cell7.setLayout(2);
            this.mainPage.addCell(cell);
            this.mainPage.addCell(cell2);
            this.mainPage.addCell(calculateCell);
            this.mainPage.addCell(cell6);
            // getInstance is called and its result discarded, so whatever set-up it performs
            // happens before the static licence check.
            SettlementState.getInstance();
            // The Register cell is added to the main menu only while the copy is not licensed.
            if (!SettlementState.isBuyLetHimUse()) {
                this.mainPage.addCell(this.registerItem);
            }
            this.mainPage.addCell(cell5);
            this.mainPage.addCell(cell7);
            // Page that collects the first profile, reached only through the Create Profile cell.
            Page page = new Page("A few info needed!".toCharArray(), this.setupIcon);
            // Placeholder lists; showSelectNamePage and showSyncOptions replace them with freshly
            // filled lists each time they run.
            this.selectNamePage = new OptionList("Select your name".toCharArray(), null, true);
            this.syncOptionsPage = new OptionList("Select one option".toCharArray(), null, true);
            Cell cell8 = new Cell("Import via bluetooth".toCharArray(), this.importIcon, this, null, 318);
            cell8.setDescription(0, "Import profile from TelriNia running in anothermobile. That mobile should be config as main mobile".toCharArray());
            cell8.setLayout(2);
            Cell cell9 = new Cell("Create Profile".toCharArray(), this.profileIcon, null, page);
            // append(char[]) adds the characters themselves, so the two parts join into one
            // description.
            cell9.setDescription(0, new StringBuffer().append("Create a profile by entering names of individuals in the group.").append("\n\nYour mobile will become the main mobile in group".toCharArray()).toString().toCharArray());
            cell9.setLayout(2);
            this.setupPage.addCell(cell9);
            this.setupPage.addCell(cell8);
            // Ids 301 to 303 route the name inputs and the setup OK press to handleItemAction.
            Cell cell10 = new Cell("Your Name".toCharArray(), this.personIcon, this, null, 301);
            Cell cell11 = new Cell("Names of others".toCharArray(), this.groupIcon, this, null, 302);
            Cell cell12 = new Cell(" ".toCharArray(), this.blankIcon, this, null, 303);
            cell10.setLayout(2);
            cell11.setLayout(2);
            cell12.setLayout(4);
            cell10.setDescription(0, "your name goes here..".toCharArray());
            cell11.setDescription(0, "Comma seperated names of other individuals in your group".toCharArray());
            cell12.setDescription(0, "Click on [-OK-] when you have finished entering details".toCharArray());
            page.addCell(cell10);
            page.addCell(cell11);
            page.addCell(cell12);
            // Case 307 reads this list with getSelectedIndex and the Shared By list with
            // getSelectedFlags, matching their differing last constructor argument.
            this.spentByChoice = new OptionList("Spent By".toCharArray(), null, true);
            this.sharedByChoice = new OptionList("Shared By".toCharArray(), null, false);
            // The setup cell variables are reused here for the add-entry page, whose cells are
            // created fresh.
            cell10 = new Cell("Date".toCharArray(), this.dateIcon, this, null, 304);
            Cell cell13 = new Cell("Spent By".toCharArray(), this.personIcon, null, this.spentByChoice);
            cell13.setDescription(0, "Select the person who spent the amount".toCharArray());
            cell11 = new Cell("Shared By".toCharArray(), this.groupIcon, null, this.sharedByChoice);
            cell11.setDescription(0, "Select the individuals who share this expense".toCharArray());
            Cell cell14 = new Cell("Description".toCharArray(), this.descriptionIcon, this, null, 305);
            Cell cell15 = new Cell("Amount".toCharArray(), this.amountIcon, this, null, 306);
            // The blank last cell with id 307 acts as the add-entry OK button that validates and
            // confirms the entry.
            cell12 = new Cell(" ".toCharArray(), this.blankIcon, this, null, 307);
            cell10.setLayout(2);
            cell13.setLayout(2);
            cell11.setLayout(2);
            cell14.setLayout(2);
            cell15.setLayout(2);
            cell12.setLayout(4);
            this.addEntryPage.addCell(cell10);
            this.addEntryPage.addCell(cell13);
            this.addEntryPage.addCell(cell11);
            this.addEntryPage.addCell(cell14);
            this.addEntryPage.addCell(cell15);
            this.addEntryPage.addCell(cell12);
            // Has this as listener and the book list as page but no id, so it opens the book list
            // without reaching the switch.
            Cell cell16 = new Cell("View Entries".toCharArray(), this.viewIcon, this, this.bookList);
            cell16.setDescription(0, "Shows your account book, sorted by date".toCharArray());
            Cell cell17 = new Cell("Delete selected".toCharArray(), this.deleteIcon, this, null, 310);
            cell17.setDescription(0, "1st goto view entries,\n select entries to delete,\n come back and \nclick on this button".toCharArray());
            Cell cell18 = new Cell("Close this book".toCharArray(), this.closeBookIcon, this, null, 311);
            cell18.setDescription(0, "Closes the current account, & opens a new book. ".toCharArray());
            Cell cell19 = new Cell("Close & carryFwd".toCharArray(), this.carryForwardIcon, this, null, 312);
            cell19.setDescription(0, "Closes the current account, \n& opens a new book.\n&Carries forward the calculation to the new book".toCharArray());
            // Carries both the closed-books page and id 313, so case 313 can refill that page with
            // one cell per closed book.
            Cell cell20 = new Cell("View closed Accnts".toCharArray(), this.closedBooksIcon, this, this.closedBooksPage, 313);
            cell20.setDescription(0, "Shows old, closed account books, in case you want to refer".toCharArray());
            cell16.setLayout(2);
            cell17.setLayout(2);
            cell18.setLayout(2);
            cell19.setLayout(2);
            cell20.setLayout(2);
            this.viewEntriesPage.addCell(cell16);
            this.viewEntriesPage.addCell(cell17);
            this.viewEntriesPage.addCell(cell18);
            this.viewEntriesPage.addCell(cell19);
            this.viewEntriesPage.addCell(cell20);
            this.bluetoothPage.addCell(cell3);
            this.bluetoothPage.addCell(cell4);
            this.bluetoothPage.addCell(this.exportItem);
            // About-page ids 200 to 204 are handled by the matching cases in handleItemAction.
            Cell cell21 = new Cell("About".toCharArray(), this.aboutIcon, this, null, 200);
            Cell cell22 = new Cell("System Info".toCharArray(), this.systemInfoIcon, this, null, 201);
            Cell cell23 = new Cell("FeedBack".toCharArray(), this.feedbackIcon, this, null, 202);
            Cell cell24 = new Cell("Donate".toCharArray(), this.feedbackIcon, this, null, 204);
            Cell cell25 = new Cell("Help".toCharArray(), this.helpIcon, this, null, 203);
            cell21.setLayout(2);
            cell22.setLayout(2);
            cell23.setLayout(2);
            cell24.setLayout(2);
            cell25.setLayout(2);
            this.aboutPage.addCell(cell21);
            this.aboutPage.addCell(cell22);
            this.aboutPage.addCell(cell23);
            this.aboutPage.addCell(cell24);
            this.aboutPage.addCell(cell25);
            this.requestLicenceItem = new Cell("Request Licence".toCharArray(), this.requestLicenceIcon, this, null, 322);
            this.enterLicenceItem = new Cell("Enter Licence key".toCharArray(), this.licenceKeyIcon, this, null, 323);
            // The licence-key description names the public site held in combinedName.
            this.enterLicenceItem.setDescription(0, new StringBuffer().append("Enter the licence key that you receive from ").append(SettlementState.combinedName).append("/free").toString().toCharArray());
            Cell cell26 = new Cell("Get Free licence".toCharArray(), this.freeLicenceIcon, this, null, 324);
            this.enterLicenceItem.setLayout(2);
            cell26.setLayout(2);
            this.registrationPage.addCell(cell26);
            this.registrationPage.addCell(this.enterLicenceItem);
            // Full-screen mode hides the system command area, so the CommandBar draws and handles
            // OK and Help itself.
            this.setFullScreenMode(true);
            this.menuBar.setCommands(this, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), okCommand, helpCommand);
            this.menuBar.setCommandListener(this);
            // Help starts disabled until a focused cell with help text enables it.
            this.menuBar.setEnabled(helpCommand, false);
            this.screenManager.setMargins(0, 16);
            // The page area is 32 pixels shorter than the canvas to leave room for the bars, e.g.
            // a 320-pixel-tall canvas gives 288.
            this.screenManager.setSize(this.getWidth(), this.getHeight() - 32);
            this.screenManager.setTimer(10, 20L);
            // Attaching and starting come last, after every page and cell exists.
            this.screenManager.attach(this);
            this.screenManager.start();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Sub mobiles have Export Profile disabled. The donation message appears when the count is
     * positive and divisible by 11 or 17, e.g. 22, 33, 34 or 51; a count divisible by both, such
     * as 187, still shows it once.
     */
    public final void onResume() {
        if (!SettlementState.isServer()) {
            this.exportItem.setEnabled(false);
        }
        int count;
        if ((count = SettlementState.getLkdCount()) > 0 && (count % 11 == 0 || count % 17 == 0)) {
            AppUi.showMessage(new StringBuffer().append(Resources.donationRequestMessage).append(Resources.donationDetailsMessage).toString());
        }
    }

    /**
     * Disables the three licence cells; each is null-checked because construction may have stopped
     * before creating it.
     */
    public final void updateLicenceItems() {
        if (this.requestLicenceItem != null) {
            this.requestLicenceItem.setEnabled(false);
        }
        if (this.enterLicenceItem != null) {
            this.enterLicenceItem.setEnabled(false);
        }
        if (this.registerItem != null) {
            this.registerItem.setEnabled(false);
        }
    }

    /**
     * Each name gets two separate SelectItems because a cell belongs to one list. Images 109 and
     * 110 give the selected and unselected looks.
     */
    public final void populateNameChoices(Vector vector) {
        Image onImage = Resources.getImage(109);
        Image offImage = Resources.getImage(110);
        for (int i = 0; i < vector.size(); ++i) {
            SelectItem selectItem = new SelectItem(((String)vector.elementAt(i)).toCharArray(), onImage, offImage);
            SelectItem selectItem2 = new SelectItem(((String)vector.elementAt(i)).toCharArray(), onImage, offImage);
            this.spentByChoice.addCell(selectItem);
            this.sharedByChoice.addCell(selectItem2);
        }
        // A trailing blank cell with id 308 in each list lets the user confirm the choice, through
        // case 308 and handleOk.
        Cell cell = new Cell(" ".toCharArray(), this.blankIcon, this, null, 308);
        Cell cell2 = new Cell(" ".toCharArray(), this.blankIcon, this, null, 308);
        cell.setLayout(4);
        cell2.setLayout(4);
        this.spentByChoice.addCell(cell);
        this.sharedByChoice.addCell(cell2);
    }

    public final void refreshScreen() {
        this.screenManager.refreshView();
    }

    /**
     * Same rule as onItemFocused, applied to whichever cell currently has focus.
     */
    public final void updateHelpCommand() {
        Cell cell;
        if ((cell = this.screenManager.focusedCell()) != null) {
            Object help = cell.getValue(0);
            this.menuBar.setEnabled(helpCommand, help != null);
        }
    }

    /**
     * Painting order matters: background fill and centered splash, then the pages, then the
     * command bar, and the popup last so it overlays everything.
     */
    protected final void paint(Graphics graphics) {
        graphics.setColor(3342438);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.screenManager.paint(graphics);
        this.menuBar.paintCommands(graphics);
        if (this.getPopup() != null && this.getPopup().isActive()) {
            this.getPopup().draw(graphics);
        }
    }

    /**
     * An active popup is modal: it gets the key as a game action and nothing else sees it.
     * Otherwise both the screen manager and the menu bar receive every key.
     */
    protected final void keyPressed(int keyCode) {
        if (this.getPopup() != null && this.getPopup().isActive()) {
            this.getPopup().handleKey(this.getGameAction(keyCode));
            this.repaint();
            return;
        }
        this.screenManager.handleKey(keyCode);
        this.menuBar.handleKey(keyCode);
    }

    /**
     * Listener for the add-entry confirmation from case 307. Choice 1 is the rejecting answer and
     * keeps all input for correction; timedOut is ignored.
     */
    public final void onChoice(byte choice, boolean timedOut) {
        if (choice == 1) {
            AppUi.showMessage("You can correct it now..");
            return;
        }
        SettlementCalculator settlementCalculator = SettlementCalculator.getInstance();
        // Event ids follow the stored history count, e.g. seven stored records give the new entry
        // id 8.
        int eventId = RecordStorage.getInstance().getHistoryCount() + 1;
        int writerIndex = SettlementState.getInstance().indexOfCurrent();
        settlementCalculator.addEntry(eventId, writerIndex, entryDate, TextUtils.stripSymbols(entryDescription), this.spentByIndex, this.sharedFlags, entryAmount, entryDay);
        // Date, description and amount are cleared, but the Spent By and Shared By selections
        // stay. The next entry must therefore get a new date and amount before case 307 accepts
        // it.
        entryDate = "";
        entryDescription = "";
        entryAmount = "";
        SettlementState.getInstance();
        // Counters are incremented after every saved entry, and then the threshold decides between
        // the trial message and the success message.
        SettlementState.incrementCounters();
        SettlementState.getInstance();
        if (SettlementState.isDaysThresholdReached()) {
            AppUi.showMessage(Resources.trialContinueMessage);
        } else {
            AppUi.showMessage("Entry successfully added.");
        }
    }

    /**
     * OK is passed to the screen manager. Help shows the focused cell's slot 0 text, read as a
     * char array, in an OK-only alert with no listener.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            this.screenManager.handleOk();
        } else {
            Cell cell;
            if (command == helpCommand && (cell = this.screenManager.focusedCell()) != null) {
                char[] help = (char[])cell.getValue(0);
                if (help != null) {
                    AppUi.showAlert(help, PollPopup.okLabels, 0, 0, 0, null, false);
                }
            }
        }
    }

    public final void handleItemAction(Page page, Cell cell) {
        int id;
        // Ids from 5000 on stand for the closed account books
        if ((id = cell.getId()) >= 5000 && id < 5500) {
            AppUi.showFatalMessage(RecordStorage.getInstance().buildHistoryText(id - 5000));
            return;
        }
        switch (id) {
            case 3: {
                AppUi.exitApp();
                break;
            }
            case 100: {
                PlayerPool.stopPlayer(0);
                break;
            }
            case 101: {
                Platform.vibrate(100, 100, 3);
                break;
            }
            // Unlicensed copies get a trial notice appended to the about text.
            case 200: {
                String text = Resources.aboutMessage;
                SettlementState.getInstance();
                if (!SettlementState.isBuyLetHimUse()) {
                    text = new StringBuffer().append(text).append("\n*** Your copy of TelriNia(TM) is Trial Version\n").toString();
                }
                AppUi.showMessage(text);
                break;
            }
            case 201: {
                AppUi.showFatalMessage(RecordStorage.getSystemInfo());
                break;
            }
            case 202: {
                // Sending is left to FeedbackHandler, which receives the yes or no answer.
                AppUi.showAlert("Your feedback will be sent as SMS to our server mobile\n\nLocal(Karnataka State)/National SMS charge may apply.\n\nSend now?\n\n".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new FeedbackHandler(this), true);
                break;
            }
            case 203: {
                AppUi.showMessage("Press on Help key at the bottom right corner of screen whenever you need help.\n\nContext help is provided for every screen item");
                break;
            }
            case 204: {
                AppUi.showMessage(new StringBuffer().append(Resources.developmentEffortMessage).append(Resources.donationDetailsMessage).toString());
                break;
            }
            case 300: {
                AppUi.showInputBox("Profile Name", "profile1".toCharArray(), 14, 0, new TitleLoader(this));
                break;
            }
            case 301: {
                // The 8 passed here matches the eight-letter-per-name limit that case 303 reports.
                AppUi.showInputBox("Your Name", userName.toCharArray(), 8, 0, new ValueLoader(this));
                break;
            }
            case 302: {
                // The example alert comes first; its OtherNamesPrompt handler takes over once the
                // user dismisses it.
                AppUi.showAlert("Example\n\nBob, Cindy, David, Elton\n\n(Comma seperated names..)".toCharArray(), PollPopup.okLabels, 0, 0, 0, new OtherNamesPrompt(this), true);
                break;
            }
            case 303: {
                // Both names must be present and short before anything is saved; each failure
                // returns and leaves the user on the setup page.
                if (userName == null || userName.equals("") || otherNames == null || otherNames.toString().equals("")) {
                    AppUi.showMessage("Pls enter all the details");
                    return;
                }
                if (!shortNamesOk) {
                    AppUi.showMessage("Pls use only 8 letters per name..");
                    return;
                }
                Date date = new Date();
                profileId = new StringBuffer().append("").append(date.getTime()).toString();
                // Saves the profile with the user's name placed first in a semicolon-joined list,
                // e.g. "Ann;Bob, Cindy", which makes this mobile the main one.
                RecordStorage.getInstance().saveState(profileId, userName, new StringBuffer().append(userName).append(";").append(otherNames.toString()).toString(), true);
                AppUi.showMessage("Setup complete!\n\nThis mobile becomes the 'Main' mobile.\nIn other mobiles (sub mobiles) pls select to import profile. \n\nie other mobiles in your group should import profile from this mobile via bluetooth");
                // The licence is checked after saving and before switching to the main page.
                AppUi.checkLicense();
                this.showPage("mainPage");
                this.screenManager.refreshView();
                break;
            }
            case 304: {
                AppUi.showDateInput(new DateStamp(this));
                break;
            }
            case 305: {
                AppUi.showInputBox("Description", "".toCharArray(), 15, 0, new DebugUnlocker(this));
                break;
            }
            case 306: {
                AppUi.showInputBox("Amount", "".toCharArray(), 4, 2, new CodeLoader(this));
                break;
            }
            // The reminder check runs before validation. The main mobile is offered registration
            // through RegisterHandler, and other mobiles are told to use the main device.
            case 307: {
                if (SettlementState.getInstance().needsReminder()) {
                    SettlementState.getInstance();
                    if (SettlementState.isServer()) {
                        AppUi.showAlert(Resources.addEntryRegisterMessage.toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new RegisterHandler(this), false);
                        return;
                    }
                    AppUi.showMessage(Resources.addEntryMainDeviceMessage);
                    return;
                }
                this.inputValid = true;
                // The checks chain, so one failure keeps the result false, e.g. a five-character
                // date already fails the length test.
                this.inputValid = this.inputValid && entryDate.length() > 5;
                this.inputValid = this.inputValid && this.spentByChoice.hasSelection();
                this.inputValid = this.inputValid && this.sharedByChoice.hasSelection();
                this.inputValid = this.inputValid && !entryAmount.equals("");
                // The length guard keeps parseInt from seeing an empty amount.
                if (entryAmount.length() > 0) {
                    this.inputValid = this.inputValid && Integer.parseInt(entryAmount) > 0;
                }
                if (!this.inputValid) {
                    AppUi.showFatalMessage("Incomplete input.\nPls verify these:\n------\nDate\nSpent by \nShared by\nand Amount");
                    return;
                }
                this.spentByIndex = this.spentByChoice.getSelectedIndex();
                this.sharedFlags = this.sharedByChoice.getSelectedFlags();
                StringBuffer stringBuffer;
                (stringBuffer = new StringBuffer(100)).append("Is this correct?\n");
                StringBuffer stringBuffer2 = new StringBuffer().append("\nSpent by = ");
                stringBuffer.append(stringBuffer2.append(SettlementState.getName(this.spentByIndex)).toString());
                stringBuffer2 = new StringBuffer().append("\nShared by = ");
                stringBuffer.append(stringBuffer2.append(SettlementState.joinSelected(this.sharedFlags, ',')).toString());
                stringBuffer.append(new StringBuffer().append("\nAmount = ").append(entryAmount).toString());
                // Passing this makes onChoice receive the answer.
                AppUi.showAlert(stringBuffer.toString().toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, this, true);
                break;
            }
            case 308: {
                // Reached from the blank last cell of the name lists; OK is passed to the screen
                // manager to leave the list.
                this.screenManager.handleOk();
                break;
            }
            case 309: {
                // The book list is reloaded before it is shown, so it reflects entries added or
                // deleted since it was last opened.
                this.bookList.reload();
                this.bookList.show();
                break;
            }
            case 310: {
                // Selection flags come back null when the selection includes entries written by
                // someone else, which the second message reports.
                int count = this.bookList.getSelectedCount();
                boolean[] flags = this.bookList.getSelectionFlags();
                if (count == 0) {
                    AppUi.showMessage("Pls select entries to delete.\n\nYou can select entries from the 'View Entries' menu");
                    return;
                }
                if (flags == null) {
                    AppUi.showMessage("You can delete entries written by you only.\n\nPls refine your selection..");
                    return;
                }
                // The flags and the count go to DeleteEntriesHandler, which acts only after the
                // user answers yes.
                AppUi.showAlert(new StringBuffer().append("Are you sure to delete ").append(count).append(" entries?\n\nThere is no 'Undo' for this action.").toString().toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new DeleteEntriesHandler(this, flags, count), false);
                break;
            }
            case 311: {
                if (!SettlementState.isServer()) {
                    AppUi.showMessage("This can be initiated only by the 'main' mobile");
                    return;
                }
                // The book counts as empty only when no carried-forward pool is in use and there
                // are no entries.
                if (!SettlementState.isPoolInUse() && SettlementCalculator.getInstance().size() <= 0) {
                    AppUi.showMessage("Account book is empty, nothing to close");
                    return;
                }
                // When hasNoSubMobile is true the book closes on this mobile directly; otherwise
                // the close must go through a sync with all sub-mobiles present.
                if (SettlementState.hasNoSubMobile()) {
                    AppUi.showAlert("This will close current account book, and open a new one.\nMake sure you have noted down the settlement from Main menu->calculate\n\nAre you sure to close?".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new AccountCloseHandler(this), true);
                    return;
                }
                // With sub mobiles present, closing is offered only as part of a sync started by
                // ClearHandler.
                AppUi.showAlert("This operation can be done only during SYNC.\n\n\nAll sub mobiles should be present.\n\nStart SYNC now?".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new ClearHandler(this), true);
                break;
            }
            case 312: {
                if (!SettlementState.isServer()) {
                    AppUi.showMessage("This can be initiated only by the 'main' mobile");
                    return;
                }
                // Unlike plain close, a carried-forward pool alone is not enough; carrying forward
                // needs at least one entry.
                if (SettlementCalculator.getInstance().size() <= 0) {
                    AppUi.showMessage("No entries in account book!\nCan't do requested action.");
                    return;
                }
                if (SettlementState.hasNoSubMobile()) {
                    AppUi.showAlert("This will \n1. close current account book \n2. open a new one\n3. Carry Fwd current results alone to new book\n\nAre you sure?".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new CarryOverHandler(this), true);
                    return;
                }
                AppUi.showAlert("This operation can be done only during SYNC.\n\n\nAll sub mobiles should be present.\n\nStart SYNC now?".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new ClearHandler(this), true);
                break;
            }
            case 313: {
                // The page is cleared before refilling so repeated visits do not stack duplicate
                // cells. The closed-book count is read again on every loop pass.
                this.closedBooksPage.clearCells();
                int book = 0;
                while (true) {
                    if (book >= SettlementState.getClosedBookCount()) break;
                    String label = new StringBuffer().append("Book# ").append(book + 1).toString();
                    // Closed-book cells get ids from 5000 upward so handleItemAction can route
                    // them ahead of the switch; book b maps to id b + 5000.
                    Cell bookCell = new Cell(label.toCharArray(), null, this, null, book + 5000);
                    // For example, three closed books give cells labelled Book# 1 to Book# 3 with
                    // ids 5000 to 5002.
                    bookCell.setDescription(0, new StringBuffer().append("shows closed account in Book#").append(book + 1).toString().toCharArray());
                    this.closedBooksPage.addCell(bookCell);
                    ++book;
                }
                break;
            }
            case 314: {
                // The settlement is built with an empty string argument and shown as a long
                // message.
                AppUi.showFatalMessage(SettlementCalculator.getInstance().buildSettlement(""));
                break;
            }
            case 315: {
                if (!SettlementState.getInstance().isShareEnabled()) {
                    AppUi.showMessage(Resources.noBluetoothSyncMessage);
                    return;
                }
                // The main mobile starts sync at once; a sub mobile first confirms that the main
                // one is waiting, through ResetHandler.
                if (SettlementState.isServer()) {
                    this.startSync();
                    break;
                }
                AppUi.showAlert("Pls ensure that main mobile has started SYNC first.\n\nAnd one mobile should show \n'*Connect a/next subMobile*'\nmessage.\n\nReady?".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new ResetHandler(this), false);
                break;
            }
            case 316: {
                // While another bluetooth session holds the busy flag, the chat press does
                // nothing.
                if (SettlementState.bluetoothBusy) break;
                new ChatStarter(Platform.getDisplay(), this);
                break;
            }
            case 317: {
                if (!SettlementState.getInstance().isShareEnabled()) {
                    AppUi.showMessage(Resources.noBluetoothSyncMessage);
                    return;
                }
                if (SettlementState.bluetoothBusy) {
                    return;
                }
                // An empty list of available names means every group member already has the
                // profile.
                if (SettlementState.joinAvailableNames(';').length() <= 0) {
                    AppUi.showMessage("Allready you have exported to all members in your group!!!");
                    return;
                }
                if (SettlementState.isPoolInUse()) {
                    AppUi.showFatalMessage("Current account book contains a carry forwarded settlement from prev account.\n\nSo, inorder to export profile, you have to close the current account book.\n\nClose the current account book and try exporting.");
                    return;
                }
                // The busy flag is set before the session is created, so presses made during it
                // are ignored by this and the other bluetooth cases.
                SettlementState.bluetoothBusy = true;
                new ExportSession(ExportSession.MODE_EXPORT, Platform.getDisplay(), this);
                break;
            }
            case 318: {
                if (!SettlementState.getInstance().isShareEnabled()) {
                    AppUi.showMessage(Resources.noBluetoothSyncMessage);
                    return;
                }
                if (SettlementState.bluetoothBusy) {
                    return;
                }
                // Import waits for the user to confirm that the main mobile is exporting;
                // BackupHandler starts it after a yes.
                AppUi.showAlert("Pls ensure that main mobile is in Export mode\n\n\ni.e., In main mobile, bluetooth->Export Profile should be clicked first.\n\nReady?".toCharArray(), PollPopup.yesNoLabels, 0, 0, 0, new BackupHandler(this), true);
                break;
            }
            case 319: {
                int index;
                // With nothing selected the index is -1 and the user stays on the list.
                if ((index = this.selectNamePage.getSelectedIndex()) == -1) {
                    return;
                }
                // The selected position indexes the list that showSelectNamePage built from the
                // export session's selection list.
                ExportSession.getInstance().selectItem(index);
                break;
            }
            case 320: {
                int option;
                if ((option = this.syncOptionsPage.getSelectedIndex()) == -1) {
                    return;
                }
                // The option is the position in the list built by showSyncOptions: 0 just
                // finishes, 1 closes, 2 closes and carries forward.
                SyncEngine.getInstance().runAction(option);
                break;
            }
            case 321: {
                SettlementState.getInstance();
                // Only the main mobile shows the free-licence text with its code suffix and then
                // opens the registration page; sub mobiles are told to register on the main
                // mobile.
                if (SettlementState.isServer()) {
                    StringBuffer stringBuffer = new StringBuffer().append(Resources.freeLicenceMessage);
                    SettlementState.getInstance();
                    AppUi.showFatalMessage(stringBuffer.append(SettlementState.getCodeSuffix()).toString());
                    this.showPage("regPage");
                    return;
                }
                AppUi.showFatalMessage("Pls register using main mobile.\n\nLicence will be distributed to sub-mobiles when you SYNC after this");
                break;
            }
            case 322: {
                break;
            }
            case 323: {
                AppUi.showInputBox("Licence Key", "".toCharArray(), 6, 0, new KeyVerifier(this));
                break;
            }
            case 324: {
                // Same message as on the main mobile in case 321, without changing page; the
                // missing break is harmless because this is the last case.
                StringBuffer stringBuffer = new StringBuffer().append(Resources.freeLicenceMessage);
                SettlementState.getInstance();
                AppUi.showFatalMessage(stringBuffer.append(SettlementState.getCodeSuffix()).toString());
            }
        }
    }

    /**
     * A busy bluetooth session makes this a no-op. Otherwise the busy flag is set before the
     * engine starts, and the engine runs in server or client mode according to this mobile's role.
     */
    private void startSync() {
        if (SettlementState.bluetoothBusy) {
            return;
        }
        // Sub-mobiles are the people count minus the available names minus this mobile, e.g. 5
        // people with 2 available names leave 2 sub-mobiles; zero or less means there is nobody
        // to sync with.
        if (SettlementState.getPeopleCount() - SettlementState.getAvailableNameCount() - 1 <= 0) {
            AppUi.showMessage("Cannot sync as No submobile is configured!\n");
            return;
        }
        SettlementState.bluetoothBusy = true;
        if (SettlementState.isServer()) {
            new SyncEngine(SyncEngine.serverMode, Platform.getDisplay(), this);
        } else {
            new SyncEngine(SyncEngine.clientMode, Platform.getDisplay(), this);
        }
    }

    public final void refreshBookList() {
        this.bookList.reload();
    }

    /**
     * Sync sessions get a fresh RegisterHandler as their popup listener.
     */
    public final PopupListener createSyncListener() {
        return new RegisterHandler(this);
    }

    public final void showScreen() {
        AppUi.showCanvas(this);
        this.repaint();
    }

    /**
     * Names match without regard to case, and unknown names leave the page unchanged. chatPage and
     * licPage set a null page.
     */
    public final void showPage(String name) {
        if (this.screenManager == null) {
            return;
        }
        if (name.equalsIgnoreCase("wizPage")) {
            this.screenManager.setPage(this.setupPage);
        } else if (name.equalsIgnoreCase("mainPage")) {
            this.screenManager.setPage(this.mainPage);
        } else if (name.equalsIgnoreCase("addPage")) {
            this.screenManager.setPage(this.addEntryPage);
        } else if (name.equalsIgnoreCase("viewPage")) {
            this.screenManager.setPage(this.viewEntriesPage);
        } else if (name.equalsIgnoreCase("bluePage")) {
            this.screenManager.setPage(this.bluetoothPage);
        } else if (name.equalsIgnoreCase("chatPage")) {
            this.screenManager.setPage(null);
        } else if (name.equalsIgnoreCase("licPage")) {
            this.screenManager.setPage(null);
        } else if (name.equalsIgnoreCase("regPage")) {
            this.screenManager.setPage(this.registrationPage);
        } else if (name.equalsIgnoreCase("selectName")) {
            this.screenManager.setPage(this.selectNamePage);
        } else if (name.equalsIgnoreCase("syncOptionsPage")) {
            this.screenManager.setPage(this.syncOptionsPage);
        }
    }

    /**
     * OK is disabled when the new page is the manager's current page or the setup page, and
     * enabled otherwise.
     */
    public final void onPageChanged(Page oldPage, Page newPage) {
        boolean okEnabled = newPage != this.screenManager.currentPage() && newPage != this.setupPage;
        this.menuBar.setEnabled(okCommand, okEnabled);
    }

    /**
     * Help follows focus: it is enabled only when the newly focused cell has a slot 0 description.
     */
    public final void onItemFocused(Cell cell) {
        if (cell != null) {
            Object help = cell.getValue(0);
            this.menuBar.setEnabled(helpCommand, help != null);
        }
    }

    public final void run() {
    }

    /**
     * The name page is rebuilt on every call from the export session's comma-separated list, e.g.
     * "Bob,Cindy" gives two items followed by an OK cell with id 319.
     */
    public final void showSelectNamePage() {
        this.showScreen();
        AppUi.showMessage("Please Select your name from the list..");
        String list = ExportSession.getInstance().getSelectionList();
        String[] names = TextUtils.splitOn(list, ',');
        Image onImage = Resources.getImage(109);
        Image offImage = Resources.getImage(110);
        this.selectNamePage = new OptionList("Select your name".toCharArray(), null, true);
        for (int i = 0; i < names.length; ++i) {
            SelectItem selectItem = new SelectItem(names[i].toCharArray(), onImage, offImage);
            this.selectNamePage.addCell(selectItem);
        }
        Cell cell = new Cell("[-OK-]".toCharArray(), null, this, null, 319);
        this.selectNamePage.addCell(cell);
        this.showPage("selectName");
        this.screenManager.refreshView();
    }

    /**
     * The options are rebuilt each time. Close Account is disabled under the same empty-book test
     * as case 311, and Close&CarryFwd under the no-entries test of case 312.
     */
    public final void showSyncOptions() {
        this.showScreen();
        AppUi.showMessage("Please Select one option..\n\nThis is your chance to \nClose OR \nClose&CarryForward\nthe account book\n\nThe option you select will get executed in all sub-mobiles also");
        String[] labels = new String[]{"Just Finish Sync", "Close Account", "Close&CarryFwd"};
        String[] descriptions = new String[]{"Simply Finish SYNC", "This options lets you close current account book, and open a new one.", "This options lets you \n1. close current account book, \n2. open a new one \n3. CarryFwd current settlement alone to the new account book"};
        Image onImage = Resources.getImage(109);
        Image offImage = Resources.getImage(110);
        this.syncOptionsPage = new OptionList("Select one option".toCharArray(), null, true);
        for (int i = 0; i < labels.length; ++i) {
            SelectItem selectItem = new SelectItem(labels[i].toCharArray(), onImage, offImage);
            selectItem.setDescription(0, descriptions[i].toCharArray());
            this.syncOptionsPage.addCell(selectItem);
            if (i == 1) {
                if (!SettlementState.isPoolInUse() && SettlementCalculator.getInstance().size() <= 0) {
                    selectItem.setEnabled(false);
                }
            }
            // For the third option only, an empty book disables it; every other option skips past
            // this check.
            if (i != 2 || SettlementCalculator.getInstance().size() > 0) continue;
            selectItem.setEnabled(false);
        }
        Cell cell = new Cell("[-OK-]".toCharArray(), null, this, null, 320);
        this.syncOptionsPage.addCell(cell);
        this.showPage("syncOptionsPage");
        this.screenManager.refreshView();
    }

    /**
     * On a sub mobile the licence is checked before the main page is shown with the confirmation.
     */
    public final void showSubSetupComplete() {
        AppUi.checkLicense();
        this.showScreen();
        this.showPage("mainPage");
        this.screenManager.refreshView();
        AppUi.showMessage("Setup complete!\n\nThis mobile becomes a 'Sub' mobile.\n");
    }

    public final void showExportDone() {
        this.showScreen();
        this.showPage("mainPage");
        this.screenManager.refreshView();
        AppUi.showMessage("Exported to one mobile successfully!!!\n\nyou can follow the same procedure to export to another mobile");
    }

    /**
     * A result longer than one character is shown in full after the success line; an empty or
     * single-character result gets the short message.
     */
    public final void showSyncFinished(String result) {
        this.showScreen();
        this.showPage("mainPage");
        this.screenManager.refreshView();
        if (result.length() > 1) {
            AppUi.showFatalMessage(new StringBuffer().append("Sync Finished successfully!!!\n").append(result).toString());
        } else {
            AppUi.showMessage("Sync Finished \nsuccessfully!!!");
        }
    }

    /**
     * The screen is brought back first so the error appears over it.
     */
    public final void showSyncError(String message) {
        this.showScreen();
        AppUi.showFatalMessage(message);
    }

    /**
     * Gives other classes in this package static access to the private startSync, with its busy
     * and sub-mobile checks.
     */
    static void triggerSync(MainScreen mainScreen) {
        mainScreen.startSync();
    }
}
