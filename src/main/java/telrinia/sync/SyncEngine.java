/*
 * Runs a step-by-step sync of one account book between a server mobile (chain id 0) and its client
 * mobiles, which are linked in a line through SyncManager, with one engine per mobile. Messages
 * are '#'-separated strings made by buildMessage and tested by matches. onEvent first relays each
 * received packet further along the line, then handles it. The server counts each step's replies
 * until every client has answered before it starts the next step, while a client answers each
 * server step once, guarded by a flag. The steps are chain id and join, ready, licence, records
 * one client at a time, merged records, end-of-sync action, and finished; run watches for
 * timeouts, and the abort, error and finished paths clear SettlementState.bluetoothBusy and shut
 * the channel down.
 */
package telrinia.sync;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import telrinia.SettlementCalculator;
import telrinia.RecordStorage;
import telrinia.SettlementState;
import telrinia.TextUtils;
import telrinia.ui.MainScreen;

/**
 * Runs the bluetooth sync between the main (server) mobile and its client mobiles.
 * Each step of the protocol is tracked by a flag or a counter below.
 */
public final class SyncEngine extends Worker implements Runnable, EventListener {
    /**
     * Singleton instance, set by the constructor.
     */
    private static SyncEngine instance = null;
    private MainScreen accountBook;
    /**
     * Static, so it holds the display handed to the most recent constructor; runAction uses it to
     * bring the sync screen back.
     */
    private static Display display;
    private LogCanvas syncCanvas;
    /**
     * Compared with mode; with any other value the constructor starts no channel and run applies
     * neither timeout.
     */
    public static int serverMode = 3;
    public static int clientMode = 4;
    private static int actionNone = 0;
    private static int actionClose = 1;
    private static int actionCloseFwd = 2;
    private int mode = -1;
    /**
     * Client step flags: each is set after its reply is sent, so a relayed or repeated copy of the
     * same server message is ignored.
     */
    private boolean chainIdSet = false;
    private boolean readyReceived = false;
    private boolean licenceReplyReceived = false;
    private boolean recordsRequested = false;
    private boolean finalRecordsReceived = false;
    private boolean actionDone = false;
    private boolean syncFinishedReceived = false;
    /**
     * Used only on clients, where TAKE CHAINID replaces it with chainId * 100 to stagger their
     * replies.
     */
    private long delayMillis = 100;
    // server related
    private Vector peers; // vector <NameHolder>
    /**
     * Raw bodies of TAKE MY RECORDS messages, in arrival order; mergeRecords reads them.
     */
    private Vector recordLines; // vector <String>
    /**
     * Stays -1 on clients. On the server every counter below is compared with it to decide when
     * all clients have answered a step.
     */
    private int subMobileCount = -1; // number of client mobiles
    private int joinedCount = -1; // clients that have joined
    private boolean licenceAvailable = false; // whether this mobile may hand its licence on
    // both
    private int chainId = 999; // position in the chain, server is 0
    private int totalChains = -1; // number of mobiles in the chain
    private boolean readyAnnounced = false; // server has announced: "ready to sync".
    private boolean licenceDone = false; // all clients have asked for the licence
    private boolean recordsStartSent = false; // first records request sent
    private boolean recordsFinalSent = false; // merged records sent to all clients
    private boolean actionSent = false; // end-of-sync action sent to all clients
    private boolean syncFinishedSent = false; // sync finished announced
    /**
     * Server counters. Each counts arriving messages of one type, not distinct senders.
     */
    private int licenceCount = 0;
    private int syncStartCount = 0;
    private int recordCount = 0;
    /**
     * Clients that have written the merged records.
     */
    private int writtenCount = 0;
    private int doneCount = 0;
    /**
     * Index into peers of the next client to ask for its records; peers are asked in the order
     * their licence requests arrived.
     */
    private int nextPeerIndex = 0;
    private String localAddress; // address used in the FROM field
    private String localId; // book name every message must carry
    private String accountSnapshot = ""; // last settlement of the closed book
    /**
     * 0=none, 1=close, 2=close and carry forward
     */
    private int action = -1;
    /**
     * Shown on server and clients when the sync is aborted.
     */
    private String abortMessage = "Sync failed as all mobiles were not present.\n\n" +
            "Pls try again afresh(recommended: restart TelriNia)\n\n" +
            "Pls Note: Main mobile should initiate Sync FISRT. \n" +
            "menu-->Bluetooth-->Bluetooth Sync\n\n" +
            "Then follow the instructions\n\n\n" + "Also switch on bluetooth on all mobiles\n" +
            "Visit " + SettlementState.combinedName +
            " if you need further help\n";
    /**
     * Bluetooth channel to the neighbouring mobiles.
     */
    private SyncManager channel;

    /**
     * Constructor. Shows the sync screen and starts the sync.
     *
     * @param syncMode serverMode or clientMode
     * @param display  Screen Display contoller to configure screen
     * @param book     the a/c book main object
     */
    public SyncEngine(int syncMode, Display display, MainScreen book) {
        this.mode = syncMode;
        SyncEngine.instance = this;
        this.accountBook = book;
        SyncEngine.display = display;
        this.syncCanvas = new LogCanvas();
        this.channel = new SyncManager();
        // set local, specific to my mobile, sync id.
        Date date = new Date();
        // Keeps the last five digits of the clock in milliseconds; values below 10000 are raised,
        // e.g. 4321 becomes 14321, so the suffix is always five digits.
        long seed = date.getTime() % 100000;
        if (seed < 10000) // always a 5 digit number
        {
            seed += 10000;
        }
        // Same text as a client's localAddress below; the channel gets it through start.
        String uniqueKey = SettlementState.getInstance().getKeyName() + seed;
        SyncEngine.display.setCurrent(this.syncCanvas);
        this.syncCanvas.repaint();
        // below is sync animation screen
        Thread animationThread = new Thread(this, "animBT_Image");
        animationThread.start();
        this.localAddress = SettlementState.getInstance().getKeyName() + seed + "";
        this.localId = SettlementState.getInstance().getCurrentName();
        if (syncMode == SyncEngine.serverMode) // this is the server.
        {
            // Mobiles in the sync are the people count minus the available names; one of them is
            // this server, so e.g. 3 gives 2 clients and totalChains 3.
            int totalMobiles = SettlementState.getInstance().getPeopleCount() - SettlementState.getInstance().getAvailableNameCount();
            // if total 3 then 2 are clients.
            this.subMobileCount = totalMobiles - 1;
            this.joinedCount = 0;
            this.chainId = 0;
            this.totalChains = this.subMobileCount + 1;
            // other initializions.
            this.licenceAvailable = SettlementState.getInstance().isBuyLetHimUse();
            this.peers = new Vector();
            this.recordLines = new Vector();
            // Clients only accept server messages whose FROM field is exactly FROM=SERVER, so this
            // literal has to match theirs.
            this.localAddress = "SERVER"; // hardcoded as server so other clones know.
            LogCanvas.instance.addLine("   SYNC initialising..");
        } else if (syncMode == SyncEngine.clientMode) {
            LogCanvas.instance.addLine("   SYNC in progress..");
        }
        LogCanvas.instance.addLine("Say YES to bluetooth permission");
        LogCanvas.instance.addLine("pop-ups from your device.");
        LogCanvas.instance.addLine("Pls don't close TelriNia");
        LogCanvas.instance.addLine("or move out of bluetooth range");
        LogCanvas.instance.addLine("till this completes!");
        if (syncMode == SyncEngine.serverMode) {
            // Both modes pass this engine as the listener, so received packets and errors come
            // back through onEvent and onMessage; the server starts at chain id 0, a client at
            // 999.
            this.channel.start(this.chainId, uniqueKey, this, true, false);
            return;
        }
        if (syncMode == SyncEngine.clientMode) {
            this.channel.start(this.chainId, uniqueKey, this, false, true);
            return;
        }
    }

    public static SyncEngine getInstance() {
        return SyncEngine.instance;
    }

    /**
     * Performs the chosen end-of-sync action (0 none, 1 close, 2 close and carry forward)
     * and tells all clients to do the same.
     */
    public final void runAction(int code) {
        SyncEngine.display.setCurrent(this.syncCanvas);
        this.syncCanvas.repaint();
        // Valid codes are 0 to 2, the indexes of codes below.
        if (code > 2) {
            String errorMsg = "Fatal error..";
            try {
                LogCanvas.instance.addLine(this.localAddress + ":>" + errorMsg);
            } catch (Throwable t) {
            }
        }
        String[] codes = new String[]{"NONE", "CLOSE", "CLOSEnFWD"};
        if (code == 0) {
        } else if (code == 1) {
            // The settlement text is taken before closeAccount clears the calculator, because
            // after the clear there would be nothing left to show in buildCloseMessage.
            this.accountSnapshot = SettlementCalculator.getInstance().buildSettlement("");
            closeAccount();
        } else if (code == 2) {
            closeAndForward();
        }
        String reply = this.buildMessage("ALL", "DO THIS ACTION", codes[code]);
        // Sent only to the right: the server is chain 0, so every client lies that way and the
        // relays pass it on. Setting actionSent stops further I HAVE WRITTEN counting.
        this.channel.sendRight(reply);
        this.action = code;
        this.actionSent = true;
    }

    /**
     * Logs the message given as a parameter
     *
     * @param msg
     */
    private void log(String msg) {
        try {
            // Logs only in verbose mode; any failure while logging is ignored so it cannot break
            // the sync step that called it.
            if (SettlementState.verbose) {
                LogCanvas.instance.addLine(this.localAddress + ":>" + msg);
            }
        } catch (Throwable t) {
        }
        return;
    }

    /**
     * close account book and open new book
     */
    private static void closeAccount() {
        // Clears the in-memory book first, then rotates the stored history and resets the day
        // count, and finally refreshes the book list so the screen shows the new empty book.
        SettlementCalculator calc = SettlementCalculator.getInstance();
        calc.clear();
        RecordStorage.getInstance().rotateHistoryStore();
        SettlementState state = SettlementState.getInstance();
        state.resetDays();
        MainScreen mainScreen = MainScreen.getInstance();
        mainScreen.refreshBookList();
    }

    private static void closeAndForward() {
        SettlementCalculator calculator = SettlementCalculator.getInstance();
        // Balances must be read before clear() below, since they are what savePool stores for the
        // new book.
        float[] balances = calculator.computeBalances();
        RecordStorage.getInstance().rotateHistoryStore();
        SettlementState.getInstance().resetDays();
        RecordStorage.getInstance().savePool(balances);
        calculator = SettlementCalculator.getInstance();
        calculator.clear();
        MainScreen mainScreen = MainScreen.getInstance();
        mainScreen.refreshBookList();
    }

    /**
     * Server gets msg from the clients. Client gets msg from server.
     *
     * @param action
     * @param params
     * @param data
     */
    public final void onEvent(String action, Object params, Object data) {
        try {
            // A neighbour has connected to this mobile. Any engine (server or a client that is not
            // last) hands it the next chain id.
            if (action.equals("join")) {
                PeerConnection peerClone = (PeerConnection) params;
                this.log(peerClone.remoteName +
                        " -----connected as client to the server socket I published");
                // pass the next chain id and the chain length to the new neighbour
                String message = this.chainId + 1 + "," + this.totalChains + "," + "";
                String reply = this.buildMessage("ANY", "TAKE CHAINID", message);
                // Sent to the right, to the new neighbour; it is addressed TO=ANY because that
                // mobile has no known address yet.
                this.channel.sendRight(reply);
                return;
            }
            if (action.equals("sent")) {
                return;
            } else {
                if (action.equals("received")) {
                    int fromChainId = ((Integer) params).intValue();
                    Packet pkt = (Packet) data;
                    // relay the packet on along the chain
                    if (fromChainId > this.chainId) {
                        this.channel.sendLeft(pkt.body);
                    } else if (fromChainId < this.chainId)
                    {
                        this.channel.sendRight(pkt.body);
                    }
                    if (this.mode == SyncEngine.serverMode) { // that is server prog part from here.
                        String msg = pkt.body;
                        // Fields after split: [0] book name, [1] TO=..., [2] FROM=..., [3] message
                        // type, [4] body; a body containing '#' would shift these fields.
                        String[] parts = TextUtils.split(msg, '#');
                        // Taken from the FROM field and later used as the TO of replies; a client
                        // accepts them only when it equals its own localAddress.
                        String senderChainId = TextUtils.getValue(parts[2]);
                        this.log("Ser Got> " + msg);
                        if (this.matches(parts, "ALL", "", "ABORT SYNC", "")) {
                            // true makes the server send ABORT SYNC on to both neighbours as well.
                            this.abortSync(true);
                            return;
                        }
                        if (!this.readyAnnounced && this.matches(parts, "SERVER", "", "I JOIN", "")) {
                            this.joinedCount++;
                            this.log("joinedCount=" + this.joinedCount + " subMobileCount=" +
                                    this.subMobileCount);
                            // With 2 clients the second I JOIN makes joinedCount 2 and triggers
                            // the broadcast; readyAnnounced then ignores later joins.
                            if (this.joinedCount >= this.subMobileCount) {
                                String replyx = this.buildMessage("ALL", "SERVER IS READY TO SYNC", "");
                                this.channel.sendBoth(replyx);
                                this.readyAnnounced = true;
                                return;
                            }
                            return;
                        }
                        if (!this.licenceDone && this.matches(parts, "SERVER", "", "CAN YOU GIVE LICENCE?", "")) {
                            // Records requesters in arrival order; the records step walks this
                            // same list.
                            this.peers.addElement(new NameHolder(senderChainId));
                            this.licenceCount++;
                            String reply = null;
                            if (this.licenceAvailable) {
                                reply = this.buildMessage(senderChainId, "LICENCE REPLY", "YES GIVEN");
                            } else {
                                reply = this.buildMessage(senderChainId, "LICENCE REPLY", "NO CANT GIVE");
                            }
                            // The reply is addressed to one client but sent both ways, and the
                            // relays carry it to that client.
                            this.channel.sendBoth(reply);
                            if (this.licenceCount >= this.subMobileCount) {
                                this.licenceDone = true;
                                return;
                            } else {
                                return;
                            }
                        }
                        if (!this.recordsStartSent && this.matches(parts, "SERVER", "", "LETS START SYNC", "")) {
                            this.syncStartCount++;
                            // Records are asked for one client at a time: only the first peer is
                            // asked here, and each TAKE MY RECORDS reply triggers the next
                            // request.
                            if (this.syncStartCount >= this.subMobileCount) {
                                NameHolder peer = (NameHolder) this.peers.elementAt(this.nextPeerIndex);
                                String reply = this.buildMessage(peer.name, "GIVE YOUR RECORDS", "");
                                this.channel.sendBoth(reply);
                                this.nextPeerIndex++;
                                this.recordsStartSent = true;
                                return;
                            }
                            return;
                        }
                        if (!this.recordsFinalSent && this.matches(parts, "SERVER", "", "TAKE MY RECORDS", "")) {
                            this.recordCount++;
                            // After the first request nextPeerIndex is 1, so with 2 peers the
                            // first reply asks peer 1 and the second reply asks no one.
                            if (this.nextPeerIndex < this.peers.size()) {
                                // ask the next client for its records
                                NameHolder peer = (NameHolder) this.peers.elementAt(this.nextPeerIndex);
                                String reply = this.buildMessage(peer.name, "GIVE YOUR RECORDS", "");
                                this.channel.sendBoth(reply);
                                this.nextPeerIndex++;
                            }
                            this.recordLines.addElement(parts[4]);
                            if (this.recordCount >= this.subMobileCount) {
                                // The server writes the merged history locally before sending the
                                // same text to every client, so all mobiles end up with identical
                                // records.
                                String mergedRecord = this.mergeRecords();
                                RecordStorage.getInstance().importHistory(mergedRecord);
                                String replyx = this.buildMessage("ALL", "TAKE FINAL RECORDS", mergedRecord);
                                this.channel.sendBoth(replyx);
                                this.recordsFinalSent = true;
                                return;
                            }
                            return;
                        }
                        if (!this.actionSent && this.matches(parts, "SERVER", "", "I HAVE WRITTEN", "")) {
                            this.writtenCount++;
                            if (this.writtenCount >= this.subMobileCount)
                            {
                                // let the user choose the end-of-sync action
                                this.accountBook.showSyncOptions();
                                return;
                            }
                            return;
                        }
                        if (!this.syncFinishedSent && this.matches(parts, "SERVER", "", "I HAVE DONE THAT ACTION", "")) {
                            this.doneCount++;
                            if (this.doneCount >= this.subMobileCount) {
                                String replyx = this.buildMessage("ALL", "SYNC FINISHED", "");
                                this.channel.sendBoth(replyx);
                                this.syncFinishedSent = true;
                                try {
                                    // The pause gives SYNC FINISHED time to travel along the chain
                                    // before shutDown closes the channel.
                                    Thread.sleep(4000L); // give the clients time to receive it
                                } catch (Throwable t) {
                                }
                                // Clearing this ends the run loop and its timeouts.
                                SettlementState.bluetoothBusy = false;
                                String closeMsg = this.buildCloseMessage();
                                this.accountBook.showSyncFinished(closeMsg);
                                this.shutDown();
                            }
                            return;
                        }
                        return;
                    } else {
                        // Any mode other than client ignores the packet after relaying it.
                        if (this.mode != SyncEngine.clientMode) {
                            return;
                        }
                        String message = pkt.body;
                        String[] parts = TextUtils.split(message, '#');
                        this.log("Cli got" + message);
                        if (this.matches(parts, "ALL", "", "ABORT SYNC", "")) {
                            // false: the relay above has already passed the abort on, so the
                            // client does not send it again.
                            this.abortSync(false);
                            return;
                        }
                        if (!this.chainIdSet && this.matches(parts, "ANY", "", "TAKE CHAINID", "")) {
                            String info = parts[4];
                            String[] infoParts = TextUtils.split(info, ',');
                            // Body "1,3," gives chainId 1 and totalChains 3; the channel gets the
                            // id before anything else is sent.
                            chainId = Integer.parseInt(infoParts[0]);
                            totalChains = Integer.parseInt(infoParts[1]);
                            log("myChainID=" + chainId);
                            channel.setChainId(chainId);
                            // not the last mobile: accept the next one in the chain
                            if (chainId < totalChains - 1) {
                                channel.stopped = true;
                                Thread relayThread = new Thread(channel);
                                relayThread.start();
                            }
                            // make layer depending delay
                            delayMillis = chainId * 100L;
                            String reply = buildMessage("SERVER", "I JOIN", "");
                            // Sent left, toward the server, which is the only mobile that handles
                            // I JOIN.
                            channel.sendLeft(reply);
                            chainIdSet = true;
                            return;
                        }
                        if (!this.readyReceived && this.matches(parts, "ALL", "SERVER", "SERVER IS READY TO SYNC", "")) {
                            String reply = this.buildMessage("SERVER", "CAN YOU GIVE LICENCE?", "");
                            TextUtils.sleep(this.delayMillis);
                            this.channel.sendBoth(reply);
                            this.readyReceived = true;
                            return;
                        }
                        if (!this.licenceReplyReceived && this.matches(parts, this.localAddress, "SERVER", "LICENCE REPLY", "")) {
                            // A YES GIVEN reply only changes anything when this mobile is not
                            // already licensed; it then marks the licence and updates the menu
                            // items.
                            if (!SettlementState.getInstance().isBuyLetHimUse() && "YES GIVEN".equals(parts[4])) {
                                SettlementState.getInstance().markBuyLetHimUse();
                                MainScreen.getInstance().updateLicenceItems();
                            }
                            // The server ignores this body, since its matches call checks no
                            // block.
                            String reply = this.buildMessage("SERVER", "LETS START SYNC", "3jan2009 newLogic");
                            TextUtils.sleep(this.delayMillis);
                            this.channel.sendBoth(reply);
                            this.licenceReplyReceived = true;
                            return;
                        }
                        if (!this.recordsRequested && this.matches(parts, this.localAddress, "SERVER", "GIVE YOUR RECORDS", "")) {
                            TextUtils.sleep(this.delayMillis);
                            // The whole local history goes in one message body, which
                            // SenderThread's writeUTF limits to 65535 encoded bytes.
                            String myRecords = RecordStorage.getInstance().exportHistory();
                            String reply = this.buildMessage("SERVER", "TAKE MY RECORDS", myRecords);
                            this.channel.sendBoth(reply);
                            this.recordsRequested = true;
                            return;
                        }
                        if (!this.finalRecordsReceived && this.matches(parts, "ALL", "SERVER", "TAKE FINAL RECORDS", "")) {
                            String mergedRecord = parts[4];
                            RecordStorage.getInstance().importHistory(mergedRecord);
                            String replyx = this.buildMessage("SERVER", "I HAVE WRITTEN", "");
                            TextUtils.sleep(this.delayMillis);
                            this.channel.sendBoth(replyx);
                            this.finalRecordsReceived = true;
                            return;
                        }
                        if (!this.actionDone && this.matches(parts, "ALL", "SERVER", "DO THIS ACTION", "")) {
                            // Any code other than CLOSE or CLOSEnFWD leaves action at 0, so NONE
                            // closes nothing.
                            this.action = 0;
                            String actionCode = parts[4];
                            if ("CLOSE".equals(actionCode)) {
                                // As in runAction, the settlement is taken before closeAccount
                                // clears it.
                                this.accountSnapshot = SettlementCalculator.getInstance().buildSettlement("");
                                closeAccount();
                                this.action = SyncEngine.actionClose;
                            } else if ("CLOSEnFWD".equals(actionCode)) {
                                closeAndForward();
                                this.action = SyncEngine.actionCloseFwd;
                            }
                            String reply = this.buildMessage("SERVER", "I HAVE DONE THAT ACTION", "");
                            TextUtils.sleep(this.delayMillis);
                            this.channel.sendBoth(reply);
                            this.actionDone = true;
                            return;
                        }
                        if (!this.syncFinishedReceived && this.matches(parts, "ALL", "SERVER", "SYNC FINISHED", "")) {
                            this.syncFinishedReceived = true;
                            try {
                                // Same four-second pause as on the server before the channel is
                                // shut down.
                                Thread.sleep(4000L);
                            } catch (Throwable t) {
                            }
                            SettlementState.bluetoothBusy = false;
                            String closeMsg = this.buildCloseMessage();
                            this.accountBook.showSyncFinished(closeMsg);
                            this.shutDown();
                            return;
                        }
                        return;
                    }
                }
            }
            if (action.equals("leave")) {
                return;
            }
            return;
        } catch (Throwable e) {
            // Any error in handling a packet is only logged (in verbose mode), and the step's flag
            // stays unset, so a later copy of that message can still be handled.
            this.log(e.toString());
            return;
        }
    }

    private String buildCloseMessage() {
        String closeMsg = "";
        // Only actions 1 and 2 produce text; 0 and -1 give an empty message.
        if (this.action == 0) {
            closeMsg = "";
        } else if (this.action == SyncEngine.actionClose) {
            closeMsg = "Account has been closed.\n" +
                    "A new account book is opened.\n" +
                    "Last settlement for ref:-\n" +
                    this.accountSnapshot;
        } else if (this.action == SyncEngine.actionCloseFwd) {
            closeMsg = "Account has been closed and carried fwd.";
        }
        return closeMsg;
    }

    /**
     * Merges the local history with the records received from the clients.
     * Lines are keyed by their first two fields; a line marked removed anywhere stays removed.
     * The result is sorted by the time field and joined with '|'.
     */
    private String mergeRecords() {
        this.log("--------------in merge()");
        Vector oldFile = null;
        String storage = RecordStorage.getInstance().exportHistory();
        int pipeAt = -1;
        // The local history is split only when it contains '|'; otherwise, including null, it
        // counts as empty.
        if (storage != null) {
            pipeAt = storage.indexOf('|');
        }
        if (pipeAt >= 0) {
            oldFile = TextUtils.splitVector(storage, '|');
        } else {
            oldFile = new Vector(256);
        }
        Hashtable master = new Hashtable(500);
        for (int i = 0; i < oldFile.size(); i++) {
            String line = (String) oldFile.elementAt(i);
            // The key is everything before the second comma, i.e. the first two fields, so
            // "a,b,c,..." has key "a,b".
            int atComma = line.indexOf(',');
            atComma = line.indexOf(',', atComma + 1);
            String desc = line.substring(0, atComma);
            String[] colSplit = TextUtils.split(line, ',');
            // Field 5 equal to Y (any case) marks a deleted line; it is stored as REMOVED so the
            // key stays known and the line is left out of the output.
            boolean isRemovd = colSplit[5].equalsIgnoreCase("Y");
            if (isRemovd) {
                line = "REMOVED";
            }
            master.put(desc, line);
        }
        for (int i = 0; i < this.recordLines.size(); i++) {
            String eachRecordLine = (String) this.recordLines.elementAt(i);
            // Bodies shorter than four characters are skipped as holding no records.
            if (eachRecordLine.length() < 4) {
                continue;
            }
            String[] records = TextUtils.split(eachRecordLine, '|');
            for (int k = 0; k < records.length; k++) {
                boolean isRemovd = false;
                int commaIdx1 = records[k].indexOf(',');
                int commaIdx2 = records[k].indexOf(',', commaIdx1 + 1);
                String desc = records[k].substring(0, commaIdx2);
                if (master.get(desc) != null) {
                    isRemovd = true;
                }
                String[] fields = TextUtils.split(records[k], ',');
                String M = fields[5];
                boolean isRemovd2 = M.equalsIgnoreCase("Y");
                // A key already known keeps its first line unless this copy is marked removed, so
                // a removal on any mobile wins over the same line elsewhere.
                if (isRemovd) {
                    // already known: only a removal changes it
                    if (isRemovd2) {
                        master.remove(desc);
                        master.put(desc, "REMOVED");
                    }
                } else {
                    if (isRemovd2) {
                        master.put(desc, "REMOVED");
                    } else {
                        master.put(desc, records[k]);
                    }
                }
            }
        }
        // to enum in date order we use a arrayhack
        StringBuffer buffer = new StringBuffer(master.size() * 40);
        // The first pass only counts surviving lines so the array below can be made at the right
        // size.
        int count = 0;
        Enumeration enumeration = master.elements();
        while (enumeration.hasMoreElements()) {
            String line = (String) enumeration.nextElement();
            if (!line.equals("REMOVED")) {
                count++;
            }
        }
        Object[][] specialArrayHack = new Object[count][2]; // time, line
        Enumeration arrayEnum = master.elements();
        int index = -1;
        while (arrayEnum.hasMoreElements()) {
            String line = (String) arrayEnum.nextElement();
            if (!line.equals("REMOVED")) {
                index++;
                String[] fields = TextUtils.split(line, ',');
                // Field 8 is the time used for ordering; every surviving line needs at least nine
                // fields with a numeric field 8, otherwise the exception reaches onEvent's catch
                // and no final records are sent.
                String timeStr = fields[8];
                long time = Long.parseLong(timeStr);
                specialArrayHack[index][0] = new Long(time);
                specialArrayHack[index][1] = line;
            }
        }
        // Hashtable order is arbitrary, so lines are sorted by time here; the result ends with a
        // trailing '|', e.g. times 300 and 100 give "line100|line300|".
        Object[][] recordArray = this.mergeSort(specialArrayHack);
        for (int k = 0; k < count; k++) {
            buffer.append((String) recordArray[k][1] + "|");
        }
        return buffer.toString();
    }

    private void shutDown() {
        String mode = "Server >";
        if (this.mode == SyncEngine.clientMode) {
            mode = "client >";
        }
        this.log(mode + "---------Sync engine ka shutDown()");
        // Used by both modes once the sync ends or is aborted.
        this.channel.shutDown();
    }

    private String buildMessage(String to, String type, String message) {
        // Format: book#TO=to#FROM=localAddress#type#body#, e.g. "Book#TO=SERVER#FROM=K14321#I
        // JOIN##".
        StringBuffer sb = new StringBuffer();
        sb.append(SettlementState.getInstance().getCurrentName());
        sb.append("#");
        sb.append("TO=" + to);
        sb.append("#");
        sb.append("FROM=");
        sb.append(this.localAddress);
        sb.append("#");
        sb.append(type);
        sb.append("#");
        sb.append(message);
        sb.append("#");
        return sb.toString();
    }

    /**
     * An empty to, from, type or block matches anything; the book name in parts[0] is always
     * checked, so messages for another book never match.
     */
    private boolean matches(String[] parts, String to, String from, String type, String block) {
        if (!to.equals("")) {
            to = "TO=" + to;
        }
        if (!from.equals("")) {
            from = "FROM=" + from;
        }
        boolean matches = true;
        if (!this.localId.equals(parts[0])) {
            matches = false;
        }
        if (!to.equals("")) {
            if (!to.equals(parts[1])) {
                matches = false;
            }
        }
        if (!from.equals("")) {
            if (!from.equals(parts[2])) {
                matches = false;
            }
        }
        if (!type.equals("")) {
            if (!type.equals(parts[3])) {
                matches = false;
            }
        }
        if (!block.equals("")) {
            if (!block.equals(parts[4])) {
                matches = false;
            }
        }
        return matches;
    }

    public final void run() {
        boolean isServer = this.mode == SyncEngine.serverMode;
        boolean isClient = this.mode == SyncEngine.clientMode;
        long elapsed = 0;
        // Runs only while bluetoothBusy is set; if it is already clear the loop ends at once. Each
        // pass repaints and adds 200 ms.
        while (SettlementState.bluetoothBusy) {
            try {
                this.syncCanvas.repaint();
                Thread.sleep(200);
                elapsed = elapsed + 200;
                // A client that gets no chain id within two minutes aborts and tells the others.
                if (isClient && elapsed > 2 * 60 * 1000 && !this.chainIdSet) { // no chain id after 2 minutes
                    this.abortSync(true);
                    return;
                }
                // The server waits up to ten minutes for all clients to join before aborting.
                if (isServer && elapsed > 10 * 60 * 1000 && !this.readyAnnounced) { // not all joined after 10 minutes
                    this.abortSync(true);
                    return;
                }
            } catch (Throwable t) {
                // Any error, including an interrupted sleep, just starts the next pass.
                continue;
            }
        }
    }

    private void abortSync(boolean tellOthers) {
        if (tellOthers) {
            this.channel.sendBoth(this.buildMessage("ALL", "ABORT SYNC", ""));
            // The four-second pause lets the abort message go out before the channel is shut.
            TextUtils.sleep(4000L);
        }
        this.accountBook.showSyncError(this.abortMessage);
        SettlementState.bluetoothBusy = false;
        // Goes through the singleton, which is the most recently constructed engine.
        SyncEngine.getInstance().shutDown();
    }

    /**
     * Error text from the channel ends the sync the same way as abortSync, but without telling the
     * other mobiles.
     */
    public final void onMessage(String msg) {
        this.accountBook.showSyncError(msg);
        SettlementState.bluetoothBusy = false;
        SyncEngine.getInstance().shutDown();
    }

    /**
     * Sort input matrix in ascending order so that least timstamp is first
     *
     * @param inputArray
     * @return Sorted array based on time format
     */
    private Object[][] mergeSort(Object[][] inputArray) {
        // before using check lenght
        if (inputArray.length > 1) {
            // Splits into halves of floor and ceiling size, e.g. 5 rows give 2 and 3.
            Object[][] array1 = new Object[inputArray.length / 2][2];
            Object[][] array2 = new Object[array1.length][2];
            if (inputArray.length % 2 == 1) {
                array2 = new Object[array1.length + 1][2];
            }
            // to divide into smaller arrays
            for (int i = 0; i < array1.length; i++) {
                array1[i] = inputArray[i];
            }
            for (int i = array1.length; i < array1.length + array2.length; i++) {
                array2[i - array1.length] = inputArray[i];
            }
            // to start sorting of smaller arrays
            array1 = mergeSort(array1);
            array2 = mergeSort(array2);
            int out = 0;
            int left = 0;
            int right = 0;
            // to repeatedly merge smaller arrays
            while (array1.length != left && array2.length != right) {
                // input array is specified so time column matches
                if (((Long) array1[left][0]).longValue() < ((Long) array2[right][0]).longValue()) {
                    inputArray[out] = array1[left];
                    out++;
                    left++;
                } else {
                    inputArray[out] = array2[right];
                    out++;
                    right++;
                }
            }
            while (array1.length != left) {
                inputArray[out] = array1[left];
                out++;
                left++;
            }
            while (array2.length != right) {
                inputArray[out] = array2[right];
                out++;
                right++;
            }
        }
        // The merged rows are written back into inputArray and it is returned; arrays of length 0
        // or 1 come back unchanged.
        return inputArray;
    }
}
