package telrinia;

import java.util.Date;

import javax.microedition.rms.RecordStore;

import telrinia.ui.MainScreen;

/**
 * Handles storage of persistent data in the device, using the RMS system.
 * This class is also used to store irreversible transactions, which form history.
 * History is stored in a different store for each closed book/account.
 *
 */
public final class RecordStorage {
	/**
	 * A single shared instance holds the open store handles, so every caller sees the same
	 * mainStore and historyStore.
	 */
	private static RecordStorage instance=null;
	/** The app's current settlement state*/
	private SettlementState session;
	private static String version = "1.0";
	private static String mainStoreName="TelriNiaMD";
	private static String historyStorePrefix="TelriNiaDB";
	private int recordCount;
	private int firstIndex;
    private int nextRecordId;
    private int historyCount;
    private int historyFirstIndex;
    private int historyNextId;
	private RecordStore mainStore=null;
	private RecordStore historyStore=null;
	private byte[] recordBytes;

	private static String errorSuffix=("\nPls restart TelriNia and give feedback (Menu->About->Feedback)\n\nVisit "+SettlementState.combinedName+" for further details on this error.");

	/**
	 * Returns the singleton instance
	 * The instance is instantiated if it doesn't exist
	 * @return the RecordStorage instance
	 */
	public static RecordStorage getInstance() {
		if (instance==null) {
			instance=new RecordStorage();
		}
		return instance;
	}
	/**
	 * Instantiates the singleton instance of RecordStorage if it is not yet instantiated
	 */
	public static void ensureInstance() {
	    if (instance==null) instance = new RecordStorage();
	}

	public static String getSystemInfo() {
		Runtime rt;
		StringBuffer sb=new StringBuffer(200);
		sb.append("System Info\n");
		try{
			if ((rt=Runtime.getRuntime())!=null) {
				sb.append("\nFree mem="+rt.freeMemory()+" Bytes\n");
				sb.append("Total mem="+rt.totalMemory()+" Bytes\n");
			} else {
			    sb.append("\nCould not get memory info.");
			}
			sb.append("Conf="+System.getProperty("microedition.configuration")+"\n");
			sb.append("Profile="+System.getProperty("microedition.profiles")+"\n");
			sb.append("Platform="+System.getProperty("microedition.platform")+"\n");
			sb.append("Encoding="+System.getProperty("microedition.encoding")+"\n");

			sb.append("Max Bluetooth connections="+System.getProperty("bluetooth.connected.devices.max")+"\n");
			sb.append("BT packet maxsize="+System.getProperty("bluetooth.receive.mtumax")+"\n");
			sb.append("l2cap MTUmax="+System.getProperty("bluetooth.l2cap.receiveMTU.max")+"\n");

			boolean bluetoothCapable=true, smsCapable=true;
		    try {
		    	// try to load a class common in BT capable devices
				Class.forName("javax.bluetooth.LocalDevice");
		    } catch (Throwable e) {
		    	bluetoothCapable=false;
		    }
		    try {
		    	// try to load a class common in SMS capable devices
				Class.forName("javax.wireless.messaging.MessageConnection");
		    } catch (Throwable e) {
		    	smsCapable=false;
		    }

			sb.append("\nBluetooth capable="+bluetoothCapable);
			sb.append("\nJava SMS capable="+smsCapable);
		} catch(Throwable t) {
			sb.append("\nCould not get some system info.");
		}
		return sb.toString();
	}

	public final SettlementState loadState() {
	    session=SettlementState.getInstance();
		try{
			if (mainStore==null) {
				// open the main storage
				mainStore=RecordStore.openRecordStore(mainStoreName,false);
			}
		} catch (Throwable e) {
			AppUi.showMessage("Oops.. Can't open saved info.\n"+errorSuffix+e.toString());
			return null;
		}
		try {
			// get no of records in the storage
			this.recordCount=mainStore.getNumRecords();
			nextRecordId=mainStore.getNextRecordID();
			// This assumes ids are contiguous, with no record ever deleted. For example, 16
			// records with next id 17 give a first id of 1. The shown code only adds or overwrites
			// main-store records.
			firstIndex=nextRecordId-recordCount;
			for (int i=firstIndex; i<firstIndex+recordCount; i++) {
				// do for each record in the storage
				recordBytes=mainStore.getRecord(i);
				String s=new String(recordBytes);
				String key=TextUtils.getKey(s);
				String value=TextUtils.getValue(s);
				if (key.equals("Version")) {
				    // ignored
				} else if (key.equals("L")) {
					SettlementState.lastAction=value;
				} else if (key.equals("LT")) {
					SettlementState.role=value;
				} else if (key.equals("TrialSmsSent")) {
					// the flag is checked but its result is not used
					value.equals("Y");
				} else if (key.equals("SmsSent")) {
					// the flag is checked but its result is not used
					value.equals("Y");
				} else if (key.equals("TDL")) {
					SettlementState.compatibilityCode=Integer.parseInt(value);
				} else if (key.equals("TSL")) {
					SettlementState.tslCount=Integer.parseInt(value);
				} else if (key.equals("LKD")) {
					SettlementState.lkdCount=Integer.parseInt(value);
				} else if (key.equals("PplCount")) {
					SettlementState.peopleCount=Integer.parseInt(value);
				} else if (key.equals("MyName")) {
					SettlementState.keyName=value;
				} else if (key.equals("Names")) {
					SettlementState.names=TextUtils.split(value,';');
				} else if (key.equals("ClosedAccntCount")) {
				    // look out for the History store to set while loading
					SettlementState.closedBookCount=Integer.parseInt(value);
				} else if (key.equals("Profile")) {
				    SettlementState.currentName=value;
				} else if (key.equals("PoolInUse")) {
				    SettlementState.poolInUse=value.equals("Y");
				} else if (key.equals("Pool")) {
				    SettlementState.parsePool(value);
				} else if (key.equals("AvailNames")) {
				    SettlementState.availableNames=TextUtils.split(value,';');
				}
			}
			// Decryption waits until after the loop because L and LT (ids 2 and 3) are read before
			// MyName (id 10), which supplies the key.
			SettlementState.lastAction=TextUtils.decrypt(SettlementState.lastAction,SettlementState.keyName);
			SettlementState.role=TextUtils.decrypt(SettlementState.role,SettlementState.keyName);
		} catch (Throwable e) {
			AppUi.showMessage("Oops.. Can't read saved info.\n"+errorSuffix+e.toString());
		}
	    return session;
	}

    public final boolean saveState(String accountName,String name,String others,boolean clientOrServer) {
        Date now=new Date();
	    try {
	        if (mainStore==null) mainStore=RecordStore.openRecordStore(mainStoreName,true);
			// open the first history store
			historyStore=RecordStore.openRecordStore(historyStorePrefix+"0",true);
		} catch (Throwable e) {
			AppUi.showMessage("Oops, an error occured in saving."+errorSuffix);
			return false;
		}

	    int k=0;
		// Sixteen lines are written, so 20 slots leave room for a few more keys.
		String[] lines=new String[20];
		lines[k++]="Version="+version;
		// L and LT are encrypted with the user's name, which is also stored in clear as MyName, so
		// loadState can decrypt them.
		lines[k++]="L="+TextUtils.encrypt("tryLetHimTry", name);
		// set the client or server role
		if (clientOrServer) // true for server, false for client
			lines[k++]="LT="+TextUtils.encrypt("server", name);
		else
		    lines[k++]="LT="+TextUtils.encrypt("client", name);

		lines[k++]="TrialSmsSent=N"; // sms not yet sent
		lines[k++]="SmsSent=N"; // for now, assume sms never sent

		// TDL is 1 only when Platform.compatibilityResult is "YES", compared without regard to case.
		if (Platform.compatibilityResult.equalsIgnoreCase("YES"))
    		lines[k++]="TDL=1";
		else lines[k++]="TDL=0";
		lines[k++]="TSL=0";
		lines[k++]="LKD=0";

		// The ';' count equals the number of people only when every name ends with ';'. For
		// example, "Ann;Bob;" gives 2.
		lines[k++]="PplCount="+TextUtils.countChar(others,';'); // num of people sharing bills
		lines[k++]="MyName="+name; // name of the user
		lines[k++]="Names="+others; // names of the people sharing bills
		lines[k++]="ClosedAccntCount=0";
		lines[k++]="Profile="+accountName; // the current account name
		lines[k++]="PoolInUse=N";
		lines[k++]="Pool=0.0,0.0,0.0,0.0,";
		if (clientOrServer)
		    // white out the name of the current user
        	lines[k++]="AvailNames="+TextUtils.removeEntry(others,';',name);
		else lines[k++]="AvailNames=NA,notUsed,inClient,";

		try {
			for (int i=0;i<k;i++) {
				// The order of these lines fixes each key's record id: Version=1, L=2, ...
				// ClosedAccntCount=12, Profile=13, PoolInUse=14, Pool=15, AvailNames=16.
				// rotateHistoryStore, savePool and saveAvailNames write to those ids directly.
				mainStore.addRecord(lines[i].getBytes(),0,lines[i].getBytes().length);
			}
			return true;
		} catch (Throwable e) {
			AppUi.showMessage("Oops, an error occured in saving."+errorSuffix);
		}
		return false;
	}

    public final boolean hasNoRecords() {
        boolean empty=false;
        try{
        	// Opening with create=true means a missing store is created empty and reported as
        	// having no records.
        	if (mainStore==null) mainStore=RecordStore.openRecordStore(mainStoreName,true);
            empty=mainStore.getNumRecords()<=0; // no saved records
        } catch (Throwable e) {
            // if the system can't access the records, then return true also
            empty=true;
        }
        return empty;
    }

    /**
     * Returns an int indicating the number of records in the appropriate history store
     * @return an int indicating the number of records in the appropriate history store
     */
    public final int getHistoryCount() {
        // 9999 is a sentinel, returned when the store can't be opened or counted.
        int hc=9999; // set the count to 9999 if there is a problem
        try {// open the record store corresponding to the current closedBookCount
	        if (historyStore==null) {
	            historyStore=RecordStore.openRecordStore(historyStorePrefix
	                    +SettlementState.closedBookCount,false);
	        }
	        hc=historyStore.getNumRecords();
        } catch (Throwable e) {
        }
        return hc;
    }

    /**
     * Append a transaction record to appropriate history store of the last writter
     *
     * @param eventId The identity number of the event in the history D/S
     * @param date The date of the transaction
     * @param title A brief description of the transaction
     * @param payerIndex The index of payer in names[] D/S
     * @param participantIndices The indices of participants in names[] D/S
     * @param amount The amount of the transaction
     * @param discarded Is this record the result of a discarded/invalid event
     * @param writerIndex The index of the participant who wrote the info into history D/S
     * @param creationTime The time the event was logged
     */
	public final void appendHistory(long eventId,String date,String title,
	        int payerIndex,boolean[] participantIndices,String amount,
	        boolean discarded,int writerIndex,long creationTime) {
		try {
		    // open the record store corresponding to the current closedBookCount
		    String storeName=historyStorePrefix+SettlementState.closedBookCount;
	        if (historyStore==null) historyStore=RecordStore.openRecordStore(storeName,false);
			StringBuffer sb=new StringBuffer(100);
			String del="N";
			if (discarded) del="Y";
			sb.append(""+eventId); // append the event id to the event record
			sb.append(","+writerIndex); // append the writer index to the event record
			sb.append(","+payerIndex); // append the payer index to the event record
			sb.append(","+SettlementState.getInstance().joinSelectedIndices(participantIndices,';')); // append the included people
			sb.append(","+amount); // append the event (transaction) amount
			sb.append(","+del); // append the event discarded flag
			sb.append(","+date); // append the event date string
			sb.append(","+title); // append the event description
			sb.append(","+creationTime); // append the event log time
			sb.append(',');
			// The field order is the contract for replayHistory, importHistory and
			// buildHistoryText: id, writer, payer, participants, amount, Y/N, date, title,
			// creation time. Participants are joined with ';' so they stay in one ','-split field.
			// A date or title containing ',' would shift every later field. exportHistory also
			// joins records with '|'.
			String entry=sb.toString();
			historyStore.addRecord(entry.getBytes(),0,entry.getBytes().length);
		} catch (Throwable e) {
			AppUi.showMessage("Oops, an error occured in saving."+errorSuffix);
		}
	}

    /**
     * Append a transaction record to appropriate history store of the last writter
     * For details of parameter usage, see the descriptions in appendHistory()
     */
	public final void appendHistoryFloat(long eventId,String date,String title,
	        int payerIndex,boolean[] participantIndices,float amount,
	        boolean discarded,int writerIndex,long creationTime) {
	    // just convert to a string amount and use appendHistory
	    appendHistory(eventId,date,title,payerIndex,participantIndices,
	            ""+amount,discarded,
	            writerIndex,creationTime);
	}

	public final void rotateHistoryStore() {
	    // The index is advanced before anything can fail, so an exception below leaves
	    // closedBookCount pointing at the new store.
	    SettlementState.closedBookCount++; // increment the history store index
	    String storeName=historyStorePrefix+SettlementState.closedBookCount;
	    try{
	        // historyStore must already be open. A null store throws here, and the catch reports
	        // it.
	        historyStore.closeRecordStore();
	        historyStore=RecordStore.openRecordStore(storeName,true);
			// open the new history store

			// update the next history D/S to be used, and
			// reset the pool settings
			String countData="ClosedAccntCount="+SettlementState.closedBookCount;
			String poolCmd="PoolInUse=N";
			String poolData="Pool=0.0,0.0,";
			// Record ids 12, 14 and 15 hold ClosedAccntCount, PoolInUse and Pool only because
			// saveState added its sixteen lines, in order, to an empty store whose ids start at 1.
			// Adding, removing or reordering lines in saveState moves these ids.
			mainStore.setRecord(12,countData.getBytes(),0,countData.length());
			mainStore.setRecord(14,poolCmd.getBytes(),0,poolCmd.length());
			mainStore.setRecord(15,poolData.getBytes(),0,poolData.length());
			SettlementState.poolInUse=false;
		} catch (Throwable e) {
			AppUi.showMessage("Oops.. An error occured.\n"+errorSuffix);
		}
	}
	/**Save the pool weights to the main store and apply them*/
	public final void savePool(float[] weights) {
	    String poolCmd="PoolInUse=Y";
		String poolData="Pool=";
		try {
		    for (int i=0;i<weights.length;i++) {
		        // Each weight is followed by a comma, so {1.0,2.0} becomes "Pool=1.0,2.0,".
		        poolData=poolData+weights[i]+",";
		    }
			// update the PoolInUse flag to Y and the corresponding weights
			mainStore.setRecord(14,poolCmd.getBytes(),0,poolCmd.length());
			mainStore.setRecord(15,poolData.getBytes(),0,poolData.length());
			SettlementState.poolInUse=true;
			SettlementState.getInstance().setPool(weights);
		} catch (Throwable e) {
			AppUi.showMessage("Oops.. An error occured.\n"+errorSuffix);
		}
	}

	/**
	 * Clear the current store, thus deleting the history. Close it for a while, and reopen
	 * @return True if the operation was successful, false otherwise
	 */
	public final boolean clearHistory() {
	    String storeName=historyStorePrefix+SettlementState.closedBookCount;
		try {
		    // delete the current store
			historyStore.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
		} catch (Throwable e) {
			AppUi.showMessage("Oops.. Can't delete saved info.\n"+errorSuffix);
			return false;
		}
		try {// open the new store
		    // A store recreated under the same name restarts its record ids at 1. That keeps the
		    // next-id minus count arithmetic valid.
		    historyStore=RecordStore.openRecordStore(storeName,true);
			return true;
		} catch (Throwable e) {
			AppUi.showMessage("Oops.. An error occured.\n"+errorSuffix);
		}
		return false;
	}

	/**Generate back soft events from event D/S*/
	public final boolean replayHistory() {
	    SettlementCalculator sc=SettlementCalculator.getInstance();
	    // The calculator is cleared first, so a failed open or read leaves it empty rather than
	    // holding stale entries.
	    SettlementCalculator.getInstance().clear();
	    try {
	        // open the record store to get events from
	        if (historyStore==null) {
		        String storeName=historyStorePrefix+SettlementState.closedBookCount;
	            historyStore=RecordStore.openRecordStore(storeName,false);
		    }
	    } catch (Throwable e) {
	        AppUi.showMessage("Oops.. Can't open saved info.\n"+
	                errorSuffix+e.toString());
            return false;
	    }
	    try {
	        // get no of records in the history D/S
	        this.historyCount=historyStore.getNumRecords();
	        this.historyNextId=historyStore.getNextRecordID();
			// History ids are contiguous because records are only appended, and clearHistory
			// recreates the whole store.
			this.historyFirstIndex=historyNextId-historyCount;

	        int i=historyFirstIndex;
	        while (i<historyFirstIndex+historyCount) {
				recordBytes=historyStore.getRecord(i);
				String s=new String(recordBytes);
				String[] details=TextUtils.split(s,',');
				long eventId=Long.parseLong(details[0]);
				int writerIndex=Integer.parseInt(details[1]);
	            int payerIndex=Integer.parseInt(details[2]);
				boolean[] participantIndices=
				    SettlementState.getInstance().parseSelectedIndices(details[3]);
	            String amount=details[4];
				String discard=details[5];
				String date=details[6];
				String title=details[7];
				long creationTime=Long.parseLong(details[8]);

				// create a record for this migration, only if it is not discarded
				if (discard.equals("N")) sc.restoreEntry(eventId,writerIndex,date,title,
			        payerIndex,participantIndices,amount,creationTime);
				i++;
	        }
	    } catch (Throwable e) {
	        AppUi.showMessage("Oops.. Can't read saved info.\n"+errorSuffix+e.toString());
	        return false;
	    }
		return true;
	}

	/**
	 * Returns a string representing all the event records in the current event store
	 * @return A string representing all the event records in the current event store
	 */
	public final String exportHistory() {
        try {
            // open the record store to get events from
	        String storeName=historyStorePrefix+SettlementState.closedBookCount;
            if (historyStore==null) {
                historyStore=RecordStore.openRecordStore(storeName,false);
            }
        } catch (Throwable e) {
            AppUi.showMessage("Oops.. Can't open saved info.\n"+
                    errorSuffix+e.toString());
            return "";
        }
		StringBuffer sb=new StringBuffer(500);
        try {
            // get no of records in the history D/S
            historyCount=historyStore.getNumRecords();
            historyNextId=historyStore.getNextRecordID();
			historyFirstIndex=historyNextId-historyCount;

            int i=historyFirstIndex;
            while (i<historyFirstIndex+historyCount) {
	            recordBytes=historyStore.getRecord(i);
	            String s=new String(recordBytes);
	            // Records are joined with '|', which importHistory splits on, so no record may
	            // contain '|'.
	            sb.append(s+"|");
	            i++;
            }
        } catch (Throwable e) {
            AppUi.showMessage("Oops.. Can't read saved info.\n"+errorSuffix+e.toString());
            return ""; // return empty string if there is an error
        }
		return sb.toString();
	}

	/**
	 * Imports a string representing saved event history. The string is from exportHistory() above.
	 * @return True if the operation was successful, false otherwise
	 */
	public final boolean importHistory(String s) {
	    SettlementCalculator sc=SettlementCalculator.getInstance();
	    SettlementCalculator.getInstance().clear();
	    // clear the current store, if there are any old event records in there
	    if (!clearHistory()) {
	        return false;
	    }
	    // This check runs after clearHistory, so a string shorter than 7 characters still wipes
	    // the current history before returning false.
	    if (s.length()<7) return false; // empty history string
	    try{
	        String[] records=TextUtils.split(s,'|');
			for(int i=0;i<records.length;i++) {
				String s2=records[i];
				String[] details=TextUtils.split(s2,',');
				long eventId=Long.parseLong(details[0]);
				int writerIndex=Integer.parseInt(details[1]);
		        int payerIndex=Integer.parseInt(details[2]);
				boolean[] participantIndices=
				    SettlementState.getInstance().parseSelectedIndices(details[3]);
		        String amount=details[4];
				String discard=details[5];
				String date=details[6];
				String title=details[7];
				long creationTime=Long.parseLong(details[8]);

				// create a record for this migration, only if it is not discarded
				if (discard.equals("N")) {
				    sc.restoreEntry(eventId,writerIndex,date,title,
				            payerIndex,participantIndices,amount,creationTime);
				    // write the record to the store
				    appendHistory(eventId,date,title,payerIndex,
				            participantIndices,amount,false,writerIndex,creationTime);
				}
			}
	    } catch (Throwable e) {
			AppUi.showMessage("Oops.. An error occured.\n"+errorSuffix);
			return false;
	    }
        MainScreen.getInstance().refreshBookList(); // refresh all screens
		return true;
	}

	/**
	 * A separate store handle is used, so any account's history can be shown without changing
	 * historyStore or closedBookCount.
	 */
	public final String buildHistoryText(int accountIndex) {
	    StringBuffer sb=new StringBuffer(500);
	    boolean empty=true;
	    RecordStore rs;
	    try{
        	// open the history store of the given account index
        	String storeName=historyStorePrefix+accountIndex;
        	rs=RecordStore.openRecordStore(storeName,false);
	    } catch (Throwable e) {
			AppUi.showMessage("Oops.. Can't open saved info.\n"+errorSuffix+e.toString());
			return "";
	    }
	    try {
	        // get no of records in the history D/S
	        int count=rs.getNumRecords();
	        int nextId=rs.getNextRecordID();
			int firstIndex=nextId-count;
	        for (int i=firstIndex; i<firstIndex+count; i++) {
	            recordBytes=rs.getRecord(i);
	            String s=new String(recordBytes);
				String[] details=TextUtils.split(s,',');
				long eventId=Long.parseLong(details[0]);
				int writerIndex=Integer.parseInt(details[1]);
		        int payerIndex=Integer.parseInt(details[2]);
				boolean[] participantIndices=SettlementState.getInstance().parseSelectedIndices(details[3]);
		        String amount=details[4];
				String discard=details[5];
				String date=details[6];
				String title=details[7];
	            // only if entry was not discarded, print it out
	            if (discard.equals("N")) {
	                empty=false;
	                if (!date.equals("")) sb.append("\nDate: "+date);
	                sb.append("\nWrote by: "+SettlementState.getInstance().getName(writerIndex));
	                sb.append("\nSpent by: "+SettlementState.getInstance().getName(payerIndex));
	        		sb.append("\nShared by: "+SettlementState.getInstance().joinSelected(participantIndices,','));
	                sb.append("\nAmount: "+amount);
	                if (!title.equals(""))sb.append("\n> "+title);
	                sb.append("\n-------------\n");
	            }
	        }
	    } catch (Throwable e) {
	        AppUi.showMessage("Oops.. Can't read saved info.\n"+errorSuffix+e.toString());
	        return "\n--An error Occured--\n";
	    } finally {
	        try { rs.closeRecordStore(); } catch (Throwable e) {}
	    }
		// An empty result means the store had no records or only discarded ones.
		if (empty) sb.append("\n--EMPTY--\n");
		return sb.toString();
	}

    public final void saveAvailNames(String s) {
        writeRecord(16,"AvailNames="+s);
    }

    /**
     * recordId must be one of the fixed ids laid out by saveState. On a freshly opened store, an
     * unknown id throws and shows the error message.
     */
    public final void writeRecord(int recordId,String s) {
	    try {
	        if (mainStore==null) {
	            mainStore=RecordStore.openRecordStore(mainStoreName,false);
	        }
	        mainStore.setRecord(recordId,s.getBytes(),0,s.getBytes().length);
	    } catch (Throwable e) {
			AppUi.showMessage("Oops.. An error occured.\n"+errorSuffix);
	    }
	}
}
