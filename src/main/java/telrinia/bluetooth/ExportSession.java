/*
 * Runs one Bluetooth profile transfer, with this device either as the exporting server or the
 * importing client, and turns a text protocol of '#'-separated fields (to, message, parameters)
 * into state changes and screen callbacks. The constructor shows a StatusCanvas, starts the
 * animation and timeout thread, and initialises a BluetoothManager that sends "join" and
 * "received" events back to onMessage. The exchange runs: server broadcasts READY on the first
 * join, client asks GIVE ME PROFILE with its request id, server answers TAKE THE PROFILE, the
 * user's pick comes back as MY SELECTION IS, and the server ends with EXPORT FINISHED. Boolean
 * flags let each step happen once and in order, and clearing SettlementState.bluetoothBusy ends
 * the animation thread.
 */
package telrinia.bluetooth;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import telrinia.RecordStorage;
import telrinia.SettlementState;
import telrinia.TextUtils;
import telrinia.messaging.MessageListener;
import telrinia.ui.MainScreen;

public final class ExportSession implements Runnable, CommandListener,
    MessageListener {

  /**
   * Set by the constructor, so it refers to the most recently created session.
   */
  public static ExportSession instance = null;

  public static ExportSession getInstance() { return instance; }

  /**
   * MODE_EXPORT makes this device the server; MODE_IMPORT makes it the client that searches for
   * one.
   */
  public static int MODE_EXPORT = 3;
  public static int MODE_IMPORT = 4;

  private int mode = -1;

  private static Display display;

  private StatusCanvas canvas;

  private MainScreen callback;

  private BluetoothManager manager;

  /////////// PART THAT GETS SET ON FIRST IMPORT REQUEST FROM CLIENT ///////////

  private boolean profileRequested = false;
  private boolean selectionSent = false;
  private boolean exportDone = false;
  /**
   * Client-side id; server replies are accepted only when their first field is "TO=" plus this id.
   */
  private String requestId = "";
  /**
   * Comma-separated names offered by the server, taken from the second ';' field of TAKE THE
   * PROFILE; empty until then.
   */
  private String selectionList = "";
  private String groupNames = "";

  private String profileId = "";

  private String selectedItem = "";

  public final String getSelectionList() { return selectionList;

  }

  // Called with the index of the name chosen by the user
  public final void selectItem(int index) {
    // Fill a name into selectedItem
    selectedItem = TextUtils.splitOn(selectionList, ',')[index];

    // Send the selection, so that the last guf is done at server side
    String lastMess = "TO=" + "SERVER" + "#" + "MY SELECTION IS" + "#"
        + selectedItem + "#";
    // For example, selectionList "a,b,c" and index 1 pick "b" and send "TO=SERVER#MY SELECTION
    // IS#b#"; an index outside the list throws before anything is sent.
    manager.sendToAll(lastMess);

    // Stops a later TAKE THE PROFILE from opening the selection page again.
    selectionSent = true;
  }

  public ExportSession(int mode, Display d, MainScreen callback) {
    this.mode = mode;
    // Must come before the StatusCanvas is created, because its constructor registers
    // ExportSession.instance as its command listener.
    this.instance = this;
    this.callback = callback;
    Date d2 = new Date();
    display = d;

    canvas = new StatusCanvas();
    manager = new BluetoothManager();

    // Get a unique id
    long m = d2.getTime();
    // The millisecond time modulo 100000 is raised to at least 10000, so the name is always five
    // digits; for example, a remainder of 3456 becomes 13456.
    m = m % 100000;
    if (m < 10000) {
      m = m + 10000;
    }
    final String localName = "" + m;

    display.setCurrent(canvas);

    canvas.repaint();

    // The animation thread runs until SettlementState.bluetoothBusy is false. It also enforces the 60
    // second timeouts.
    new Thread(this, "animBT_Image").start();

    if (mode == MODE_EXPORT) {
      StatusCanvas.instance.addLine("Bluetooth Export in progress");
    } else if (mode == MODE_IMPORT) {
      StatusCanvas.instance.addLine("Bluetooth Import in progress");
    }

    StatusCanvas.instance.addLine("Pls don't close the application");
    StatusCanvas.instance.addLine("or move out of bluetooth range");
    StatusCanvas.instance.addLine("till this completes");

    // Must run before startInquiry, which uses the discovery agent that init sets up.
    manager.init(localName, this, mode == MODE_EXPORT);

    // Only the client searches; the server instead waits for connections on the thread that init
    // starts.
    if (mode == MODE_IMPORT) {
      manager.startInquiry();
    }
  }

  /**
   * Any error is swallowed, such as when no StatusCanvas has been created yet.
   */
  private static void logMessage(String str) {
    try {
      if (SettlementState.verbose) {
        StatusCanvas.instance.addLine(str);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * The READY broadcast goes out on the first join only, even if more clients join later.
   */
  private boolean readySent = false;

  ///////// SERVER STUFF

  private boolean profileSent = false;
  private boolean exportFinished = false;

  /**
   * Request id taken from the client's GIVE ME PROFILE; the server addresses its replies to it.
   */
  private String peerId = "";

  /**
   * Only "join" and "received" are acted on. Any exception, including a message with too few '#'
   * fields, is caught and its text shown on the canvas.
   */
  public final void onMessage(String id, Object from, Object payload) {
    try {
      if (id.equals("join")) {
        PeerConnection c = (PeerConnection) from;

        logMessage(c.remoteName + " -----connected as client.  <server says this");

        // mode is export, when WE are the server.
        if (mode == MODE_EXPORT) {
          if (!readySent) {

            manager.sendToAll("TO=ALL#SERVER IS READY TO EXPORT#NO MSG BODY :)#");

            readySent = true;
          }
        }

      } else if (id.equals("sent")) {
      } else if (id.equals("received")) {
        // For "received" events the payload is a Message built by InputReader.
        Message msg = (Message) payload;

        // ////// <<<<<< VERY IMPORTANT GUF >>>>>>> ///////
        String strarr[] = TextUtils.split(msg.text, '#');
        // <to><mesg><parameters>

        // mode is export, when WE are the SERVER.
        if (mode == MODE_EXPORT) {
          logMessage("Server got> " + msg.text);

          // For example, "TO=SERVER#GIVE ME PROFILE#4821#" splits into "TO=SERVER", "GIVE ME
          // PROFILE" and "4821".
          if (!profileSent
              && ("TO=" + "SERVER").equals(strarr[0])
              && "GIVE ME PROFILE".equals(strarr[1])) {

            peerId = strarr[2];

            ////////////// IMPORTANT GUF /////////////
            SettlementState s = SettlementState.getInstance();
            String profile = s.getCurrentName();
            String names = s.joinNames(',');
            String availNames = s.joinAvailableNames(',');

            // The body holds three ';'-separated parts (all names, available names, current
            // profile), where the first two are comma-joined; the client splits them in that
            // order.
            String mesg = "TO=" + this.peerId + "#" + "TAKE THE PROFILE" + "#"
                + names + ";" + availNames + ";" + profile + ";" + "#";

            manager.sendToAll(mesg);


            profileSent = true;
          }

            else if (!exportFinished) {

              // Once the profile has been sent, anything except a TO=SERVER selection is dropped.
              if (!("TO=" + "SERVER").equals(strarr[0])) {
                return;
              }
              if (!"MY SELECTION IS".equals(strarr[1])) {
                return;
              }

              String selection = strarr[2];

              // Remove the selection from the list of available names

              SettlementState s = SettlementState.getInstance();
              // The list is joined with ';' so that the same separator is used for removing the
              // entry, splitting it back and saving it.
              String list = s.joinAvailableNames(';');
              String newList = TextUtils.removeEntry(list, ';', selection);
              s.setAvailableNames(TextUtils.splitOn(newList, ';'));
              RecordStorage rs = RecordStorage.getInstance();
              rs.saveAvailNames(newList);

              String mesg = "TO=" + this.peerId + "#" + "EXPORT FINISHED" + "#"
                  + "haha" + " exported" + "#";
              manager.sendToAll(mesg);

              exportFinished = true;

              // hog some time, then shutdown
              TextUtils.sleep(2000);
              // Clearing bluetoothBusy also ends the animation loop in run().
              SettlementState.bluetoothBusy = false;
              // bluetoothBusy is cleared first, so the animation thread neither raises a timeout
              // nor keeps looping after shutdown.
              this.shutDown();

              callback.showExportDone();

            }

        }

        // mode is import, when WE are the CLIENT.
        else if (mode == MODE_IMPORT) {
          logMessage("client got> " + msg.text);
          if (!profileRequested
              && ("TO=" + "ALL").equals(strarr[0])
              && "SERVER IS READY TO EXPORT".equals(strarr[1])) {

            Date d = new Date();
            // The millisecond time modulo 10000 gives 0 to 9999 with no padding, for example 4821
            // or 42.
            this.requestId = "" + (d.getTime() % 10000);

            String mesg = "TO=" + "SERVER" + "#" + "GIVE ME PROFILE" + "#"
                + this.requestId + "#";
            manager.sendToAll(mesg);

            profileRequested = true;
          }

            else if (!selectionSent
                && ("TO=" + this.requestId).equals(strarr[0])
                && "TAKE THE PROFILE".equals(strarr[1])) {

              //////// <<<<<<<<<<<< VERY IMPORTANT STUFF   >>>>>>>>>>>>> //////////////

              String[] params = TextUtils.split(strarr[2], ';');

              // Fields of "names;availNames;profile;": all names, the names still available, and
              // the profile id.
              groupNames = params[0];

              selectionList = params[1];

              profileId = params[2];

              // The page the user picks on is expected to call selectItem, which sends the choice.
              callback.showSelectNamePage();

              }

            else if (!exportDone
                && ("TO=" + this.requestId).equals(strarr[0])
                && "EXPORT FINISHED".equals(strarr[1])) {

              // no params in this incoming message

              groupNames = TextUtils.join(TextUtils.split(groupNames, ','), ';');
              // groupNames has already been rewritten from comma-separated to ';'-separated, so
              // "a,b" is saved as "a;b".
              RecordStorage rst = RecordStorage.getInstance();
              // selectedItem is the value stored by selectItem; it stays empty if no selection was
              // made.
              rst.saveState(profileId, selectedItem, groupNames, false);

              // nothing more to do ....

              exportDone = true;
              SettlementState.bluetoothBusy = false;
              this.shutDown();
              callback.showSubSetupComplete();

            }

        }

      } else if (id.equals("leave")) {
      }

    } catch (Throwable t) {
      // A Throwable's toString is shown, as logging may itself fail here.
      String x = t.toString();
      try {
        StatusCanvas.instance.addLine(x);
      } catch (Throwable u) {
        // ignore
      }
    }
  }

  /**
   * The prefix only marks which side logged; stop closes the notifier and sends "end" to every
   * peer.
   */
  private void shutDown() {
    String cl = "Server >";
    if (this.mode == MODE_IMPORT) {
      cl = "client >";
    }
    logMessage(cl + "---------Eximengine ka shutDown()");
    manager.stop();
  }

  /**
   * The canvas's "Pls Wait" command is given no action.
   */
  public final void commandAction(Command c, Displayable d) {

  }

  /**
   * Repaints about every 200 ms while bluetoothBusy holds, and ends the session with an error
   * screen if its first step has not happened within a minute.
   */
  public final void run() {
    // Animation Thread

    boolean server = false;
    boolean client = false;
    if (this.mode == MODE_EXPORT) {
      server = true;
    } else if (this.mode == MODE_IMPORT) {
      client = true;
    }

    long timeCount = 0;
    while (SettlementState.bluetoothBusy) {
      try {
        canvas.repaint();

        Thread.sleep(200);
        // Only sleep time is counted, so 60000 is reached after about 300 iterations; time spent
        // painting is not included.
        timeCount = timeCount + 200;

        // The client side times out if no READY arrived to trigger its profile request.
        if(client && (timeCount > 60000) && (!ExportSession.instance.profileRequested)) {
          // No profile requested from a server within a minute
          SettlementState.bluetoothBusy = false;
          callback.showSyncError("Could not connect to TelriNia of Main mobile." +
                  "\n\n" +
                  "In main mobile TelriNia, goto Main menu --> Bluetooth --> Export Profile" +
                  "\n\n"+
                  "Then retry to import from this mobile." +
                  "\n\n" +
                  "Visit " + SettlementState.combinedName + " if you need further help" + "\n" );
          instance.shutDown();
          break;
        }

          else if(server && (timeCount > 60000) && (!ExportSession.instance.profileSent)) {
            // No profile sent to a client within a minute
            SettlementState.bluetoothBusy = false;
            callback.showSyncError("Could not find a mobile to export to" +
                    "\n\n" +
                    "Pls check the bluetooth settings of the other mobile" +
                    "\n\n"+
                    "Also ensure that it is in bluetooth range." +
                    "\n\n" +
                    "Visit " + SettlementState.combinedName + " if you need further help" + "\n" );
            instance.shutDown();
            break;
          }



      } catch(Throwable q) {
        // ignore
      }
    }



  }

}
