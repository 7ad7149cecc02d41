/*
 * Wraps one Felica handle, installed on the shared instance through setFelica, in methods that
 * mostly report failure by return value and log output rather than by throwing; open and
 * readRandom are the exceptions. Each wrapper first checks that a handle has been set, then calls
 * the Felica method. A FelicaException goes to handleFelicaException and any other exception to
 * handleUnexpectedException; either may close and inactivate the chip before logging. Activation
 * is asynchronous: activateFelica passes this object as listener, and the outcome arrives later
 * through errorOccurred or finished, which forward it to the optional callback. Activation permits
 * come from native methods in the library loaded at class initialisation.
 */
package jp.valdefen.libs.felica;

import android.content.Intent;
import android.util.Log;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PushIntentSegment;
import com.felicanetworks.mfc.PushStartBrowserSegment;
import com.felicanetworks.mfc.PushStartMailerSegment;
import com.felicanetworks.mfc.RandomData;

import java.util.Map;
import java.util.WeakHashMap;

import jp.valdefen.util.Util;

public class MobileFelicaClient implements FelicaEventListener {
	/**
	 * Return codes of activateFelica; ACTIVATE_OK only means the request was accepted, since the
	 * final result arrives through the listener methods.
	 */
	public static final int ACTIVATE_OK = 0;
	public static final int ACTIVATE_ALREADY = 1;
	public static final int ACTIVATE_ERROR = -1;

	private static final String TAG = "MobileFelicaClient";
	private static final int SYSTEM_CODE = 0xfe00;
	/**
	 * Created in the static initialiser, so getInstance returns the same non-null object once the
	 * class is initialised.
	 */
	private static MobileFelicaClient instance;
	/**
	 * Stays null until setFelica is called; every wrapper except readRandom checks it before use.
	 */
	private Felica felica = null;
	private MobileFelicaClientCallback callback = null;

	static {
		// load library
		System.loadLibrary("mobfelica");
		// getPermits relies on native methods, so the library is loaded before the instance
		// becomes reachable; a load failure aborts class initialisation.
		instance = new MobileFelicaClient();
	}

	/**
	 * Used only to turn exception IDs into readable log text; an ID without an entry shows as
	 * "null" in the message.
	 */
	private static final Map<Integer, String> FELICA_EXCEPTION_ID_CONVERSION_MAP = new WeakHashMap<Integer, String>() {{
		put(1, "ID_UNKNOWN_ERROR");
		put(2, "ID_ILLEGAL_STATE_ERROR");
		put(3, "ID_IO_ERROR");
		put(4, "ID_GET_KEY_VERSION_ERROR");
		put(5, "ID_READ_ERROR");
		put(6, "ID_WRITE_ERROR");
		put(7, "ID_SET_NODECODESIZE_ERROR");
		put(8, "ID_OPEN_ERROR");
		put(9, "ID_GET_NODE_INFORMATION_ERROR");
		put(10, "ID_GET_PRIVACY_NODE_INFORMATION_ERROR");
		put(11, "ID_SET_PRIVACY_ERROR");
		put(12, "ID_PERMISSION_ERROR");
		put(13, "ID_GET_BLOCK_COUNT_INFORMATION_ERROR");
	}};

	/**
	 * Same for exception types; the keys have gaps (4, 22, 23 and others), and such types also log
	 * as "null".
	 */
	private static final Map<Integer, String> FELICA_EXCEPTION_TYPE_CONVERSION_MAP = new WeakHashMap<Integer, String>() {{
		put(1, "TYPE_NOT_OPENED");
		put(2, "TYPE_CURRENTLY_ONLINE");
		put(3, "TYPE_NOT_SELECTED");
		put(5, "TYPE_NOT_ACTIVATED");
		put(6, "TYPE_INVALID_RESPONSE");
		put(7, "TYPE_TIMEOUT_OCCURRED");
		put(8, "TYPE_OPEN_FAILED");
		put(9, "TYPE_SELECT_FAILED");
		put(10, "TYPE_GET_KEY_VERSION_FAILED");
		put(11, "TYPE_SERVICE_NOT_FOUND");
		put(12, "TYPE_BLOCK_NOT_FOUND");
		put(13, "TYPE_PIN_NOT_CHECKED");
		put(14, "TYPE_READ_FAILED");
		put(15, "TYPE_PURSE_FAILED");
		put(16, "TYPE_CASH_BACK_FAILED");
		put(17, "TYPE_INVALID_PIN");
		put(18, "TYPE_CHECK_PIN_LIMIT");
		put(19, "TYPE_CHECK_PIN_OVERRUN");
		put(20, "TYPE_WRITE_FAILED");
		put(21, "TYPE_ENABLE_PIN_FAILED");
		put(24, "TYPE_FELICA_NOT_SET");
		put(25, "TYPE_DEVICELIST_NOT_SET");
		put(26, "TYPE_LISTENER_NOT_SET");
		put(27, "TYPE_COMMUNICATION_START_FAILED");
		put(28, "TYPE_SET_NODECODESIZE_FAILED");
		put(29, "TYPE_GET_CONTAINER_ISSUE_INFORMATION_FAILED");
		put(31, "TYPE_NOT_IC_CHIP_FORMATTING");
		put(32, "TYPE_ILLEGAL_NODECODE");
		put(34, "TYPE_GET_NODE_INFORMATION_FAILED");
		put(35, "TYPE_GET_PRIVACY_NODE_INFORMATION_FAILED");
		put(36, "TYPE_SET_PRIVACY_FAILED");
		put(37, "TYPE_NOT_CLOSED");
		put(38, "TYPE_ILLEGAL_METHOD_CALL");
		put(40, "TYPE_PUSH_FAILED");
		put(42, "TYPE_ALREADY_ACTIVATED");
		put(43, "TYPE_GET_BLOCK_COUNT_INFORMATION_FAILED");
		put(44, "TYPE_RESET_FAILED");
		put(45, "TYPE_GET_SYSTEM_CODE_LIST_FAILED");
		put(46, "TYPE_GET_CONTAINER_ID_FAILED");
		put(47, "TYPE_REMOTE_ACCESS_FAILED");
		put(49, "TYPE_CURRENTLY_ACTIVATING");
		put(50, "TYPE_ILLEGAL_SYSTEMCODE");
		put(51, "TYPE_GET_RFS_STATE_FAILED");
		put(54, "TYPE_INVALID_SELECTED_INTERFACE");
		put(55, "TYPE_FELICA_NOT_AVAILABLE");
	}};

	private MobileFelicaClient() {
	}

	public static MobileFelicaClient getInstance() {
		return instance;
	}

	public void setFelica(Felica felica) {
		this.felica = felica;
	}

	public void setCallback(MobileFelicaClientCallback callback) {
		this.callback = callback;
	}

	/**
	 * Selects the system at index 0 before reading the IDm; any exception is logged and null
	 * returned, so null means either no handle or a failed read.
	 */
	public byte[] getIDm() {
		if (checkFelica() == false) {
			printErrorLog("Felica#getIDm() failed.");
			return null;
		}
		byte[] ret = null;
		try {
			felica.select(0, SYSTEM_CODE);
			ret = felica.getIDm();
		} catch (Exception e) {
			printErrorLog("Felica#getIDm() exception = " + e.toString());
		}
		return ret;
	}

	/**
	 * Reads blocks start through end inclusive of one service, e.g. start 0, end 2 requests blocks
	 * 0, 1 and 2, while start greater than end gives an empty list. Unlike the other methods it
	 * neither checks the handle nor catches, so exceptions from read or from the cast below reach
	 * the caller.
	 */
	public String[] readRandom(int serviceCode, int start, int end) throws Exception {
		BlockList blockList = new BlockList();
		for (int i = start; i <= end; i++) {
			blockList.add(new Block(serviceCode, i));
		}
		Data[] dataList = felica.read(blockList);
		RandomData[] randomDataList = new RandomData[dataList.length];
		for (int i = 0; i < dataList.length; i++) {
			randomDataList[i] = (RandomData) dataList[i];
		}

		String[] retRandomData = new String[randomDataList.length];
		for (int i = 0; i < randomDataList.length; i++) {
			// Each block's bytes become one string through Util.getDump, in the order the blocks
			// were requested.
			retRandomData[i] = Util.getDump(randomDataList[i].getBytes());
		}
		return retRandomData;
	}

	public int activateFelica() {
		if (checkFelica() == false) {
			printErrorLog("Felica#activateFelica() failed.");
			return ACTIVATE_ERROR;
		}
		try {
			// Passing this object as the FelicaEventListener means errorOccurred or finished is
			// called later with the outcome.
			felica.activateFelica(getPermits(), this);
			printDebugLog("Felica#activateFelica() succeeded. waiting...");
			return ACTIVATE_OK;
		} catch (IllegalArgumentException e) {
			printErrorLog(e.getMessage());
			return ACTIVATE_ERROR;
		} catch (FelicaException e) {
			// Logs and, depending on the ID, may close and inactivate the chip before the type
			// decides the return code.
			handleFelicaException(e);
			// 42: TYPE_ALREADY_ACTIVATED
			if (e.getType() == 42) {
				return ACTIVATE_ALREADY;
			} else {
				return ACTIVATE_ERROR;
			}
		} catch (Exception e) {
			handleUnexpectedException(e);
			return ACTIVATE_ERROR;
		}
	}

	public boolean inactivateFelica() {
		if (checkFelica() == false) {
			printErrorLog("Felica#inactivateFelica() failed");
			return false;
		}
		try {
			felica.inactivateFelica();
			printDebugLog("Felica#inactivateFelica() succeeded!");
			return true;
		} catch (FelicaException e) {
			handleFelicaException(e);
			return false;
		} catch (Exception e) {
			handleUnexpectedException(e);
			return false;
		}
	}

	/**
	 * Failures are thrown here: a missing handle raises a plain Exception, and a FelicaException
	 * from open passes through unhandled.
	 */
	public void open() throws Exception {
		if (checkFelica() == false) {
			printErrorLog("Felica#open() failed.");
			throw new Exception("checkFelica failed");
		}
		felica.open();
		printDebugLog("Felica#open() succeeded!");
	}

	public boolean close() {
		if (checkFelica() == false) {
			printErrorLog("Felica#close() failed.");
			return false;
		}
		try {
			felica.close();
			printDebugLog("Felica#close() succeeded!");
			return true;
		} catch (FelicaException e) {
			handleFelicaException(e);
			return false;
		} catch (Exception e) {
			handleUnexpectedException(e);
			return false;
		}
	}

	public boolean pushToStartBrowser(String title, String url) {
		if (checkFelica() == false) {
			printErrorLog("Felica#push() (start browser) failed.");
			return false;
		}
		try {
			PushStartBrowserSegment seg = new PushStartBrowserSegment(title, url);
			felica.push(seg);
			printDebugLog("Felica#push() (start browser) succeeded!");
			return true;
		} catch (IllegalArgumentException e) {
			printErrorLog(e.getMessage());
			return false;
		} catch (FelicaException e) {
			handleFelicaException(e);
			return false;
		} catch (Exception e) {
			handleUnexpectedException(e);
			return false;
		}
	}

	public boolean pushToStartMailer(String[] to, String[] cc, String subject, String body) {
		if (checkFelica() == false) {
			printErrorLog("Felica#push() (start mailer) failed.");
			return false;
		}
		try {
			PushStartMailerSegment seg = new PushStartMailerSegment(to, cc, subject, body, null);
			felica.push(seg);
			printDebugLog("Felica#push() (start mailer) succeeded!");
			return true;
		} catch (IllegalArgumentException e) {
			printErrorLog(e.getMessage());
			return false;
		} catch (FelicaException e) {
			handleFelicaException(e);
			return false;
		} catch (Exception e) {
			handleUnexpectedException(e);
			return false;
		}
	}

	public boolean pushToSendIntent(Intent intent) {
		if (checkFelica() == false) {
			printErrorLog("Felica#push() (send Intent) failed.");
			return false;
		}
		try {
			PushIntentSegment seg = new PushIntentSegment(intent);
			felica.push(seg);
			printDebugLog("Felica#push() (send Intent) succeeded!");
			return true;
		} catch (IllegalArgumentException e) {
			printDebugLog(e.getMessage());
			return false;
		} catch (FelicaException e) {
			handleFelicaException(e);
			return false;
		} catch (Exception e) {
			handleUnexpectedException(e);
			return false;
		}
	}

	/**
	 * Returns true when the state could be read; the state itself only goes to the debug log.
	 */
	public boolean getRFSState() {
		if (checkFelica() == false) {
			printErrorLog("Felica#getRFSState() failed.");
			return false;
		}
		try {
			printDebugLog("Felica#getRFSState() result:" + felica.getRFSState());
			return true;
		} catch (FelicaException e) {
			handleFelicaException(e);
			return false;
		} catch (Exception e) {
			handleUnexpectedException(e);
			return false;
		}
	}

	// method for implements FelicaEventListener
	@Override
	public void errorOccurred(int errorID, String detailMessage, AppInfo owner) {
		// Builds the log text from errorID; case 7 replaces it to include the owner's PID, so
		// owner must be non-null for that ID.
		String message = "Felica#activateFelica() failed\nError:";
		switch (errorID) {
			case 1:
				message += "unknown error";
				break;
			case 3:
				message += "HTTP error";
				break;
			case 4:
				message += "valid permits not found";
				break;
			case 7:
				message = "Felica#activateFelica() failed\nError:FeliCa Chip is used by other application(PID:" + owner.getPid() + ")";
				break;
			case 8:
				message += "MFC version is too old";
				break;
			case 9:
				message += "MFC utility version is too old";
				break;
			default:
				message += "nexpected error";
		}
		if (detailMessage != null) {
			message += "\nerror detail:" + detailMessage;
		}
		printErrorLog(message);
		// The callback is optional and receives the raw errorID and detail rather than the built
		// message; without one the failure is only logged.
		if (callback != null) {
			callback.failActivateFelica(errorID, detailMessage, owner);
		}
	}

	@Override
	public void finished() {
		printDebugLog("Felica#activateFelica() succeeded!");
		if (callback != null) {
			callback.successActivateFelica();
		}
	}

	// private method
	private boolean checkFelica() {
		return (felica != null);
	}

	private void handleFelicaException(FelicaException e) {
		// These lookups only feed the log message; the cleanup below switches on the raw ID.
		String exceptionID = FELICA_EXCEPTION_ID_CONVERSION_MAP.get(e.getID());
		String exceptionType = FELICA_EXCEPTION_TYPE_CONVERSION_MAP.get(e.getType());

		// not a recovery, just shuts the chip down
		switch (e.getID()) {
			case 1:
				try {
					felica.close();
					felica.inactivateFelica();
				} catch (FelicaException ex) {
					// ignored
				}
				break;
			case 8:
				// open error with TYPE_NOT_IC_CHIP_FORMATTING
				if (e.getType() == 31) {
					try {
						felica.inactivateFelica();
					} catch (FelicaException ex) {
						// ignored
					}
				}
				break;
		}

		String message = "caught FelicaException\n(ID, TYPE)=(" + exceptionID + ", " + exceptionType + ")";
		String additionalMessage = null;
		// ID 1 gets a marker; IDs 5, 6, 9, 10, 11 and 13 add both status flags; other IDs log only
		// the ID and type names.
		switch (e.getID()) {
			case 1:
				additionalMessage = "(Non-recoverable error)";
				break;
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			case 13:
				additionalMessage = "Status Flag1:" + e.getStatusFlag1() + ", StatusFlag2:" + e.getStatusFlag2();
				break;
		}
		if (additionalMessage != null) {
			message += "\n";
			message += additionalMessage;
		}

		printErrorLog(message);
	}

	/**
	 * Reached only after callers have checked the handle, so felica is non-null here; it uses the
	 * same close-then-inactivate cleanup as ID 1, and FelicaExceptions from it are dropped.
	 */
	private void handleUnexpectedException(Exception e) {
		try {
			felica.close();
			felica.inactivateFelica();
		} catch (FelicaException ex) {
			// ignored
		}
		printErrorLog(e.getMessage());
	}

	private void printDebugLog(String msg) {
		Log.d(TAG, msg);
	}

	private void printErrorLog(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Builds a new array of the three native permit strings on each call, in the order 1, 2, 3.
	 */
	public static final String[] getPermits() {
		return new String[] { getPermit1(), getPermit2(), getPermit3()};
	}

	public static native String getPermit1();
	public static native String getPermit2();
	public static native String getPermit3();

}
