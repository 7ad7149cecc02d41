// Stand-in for the FeliCa library's Felica service (com.felicanetworks.mfc is not served): a device with a permit check.
// Activation needs valid permits; the stand-in holds no issuer's key, so it can verify none and refuses every
// activateFelica with error 4 ("valid permits not found"). Open, select, read and push work on a stand-in card that
// whoever plays the device (a test) fills in through the public fields below; pushed segments are kept in order.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Felica extends Service {
	/** errorOccurred id: no valid permit among those given. */
	static final int ERROR_PERMIT_NOT_FOUND = 4;

	/** The stand-in card: the IDm of each system code on it. */
	public final Map<Integer, byte[]> systems = new HashMap<>();
	/** The stand-in card: the 16-byte blocks of each service code on it. */
	public final Map<Integer, byte[][]> services = new HashMap<>();
	/** Segments pushed to the facing device, oldest first. */
	public final List<PushSegment> pushed = new ArrayList<>();

	private boolean opened;
	private Integer selected;

	public class LocalBinder extends Binder {
		public Felica getInstance() {
			return Felica.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/** The stand-in is no MFC release, so it has no version to tell. */
	public static String getMFCVersion(Context context) {
		return null;
	}

	/** The outcome arrives later on the main looper, through the listener. */
	public void activateFelica(String[] permits, final FelicaEventListener listener) throws FelicaException {
		if (permits == null || listener == null) {
			throw new IllegalArgumentException("permits and listener are required");
		}
		new Handler(Looper.getMainLooper()).post(() -> listener.errorOccurred(ERROR_PERMIT_NOT_FOUND, null, null));
	}

	public void inactivateFelica() throws FelicaException {
	}

	public void open() throws FelicaException {
		if (opened) {
			throw new FelicaException(FelicaException.ID_OPEN_ERROR, FelicaException.TYPE_NOT_CLOSED);
		}
		opened = true;
	}

	public void close() throws FelicaException {
		opened = false;
		selected = null;
	}

	public void select(int interfaceIndex, int systemCode) throws FelicaException {
		checkOpened();
		if (!systems.containsKey(systemCode)) {
			throw new FelicaException(FelicaException.ID_IO_ERROR, FelicaException.TYPE_SELECT_FAILED);
		}
		selected = systemCode;
	}

	public byte[] getIDm() throws FelicaException {
		checkSelected();
		return systems.get(selected).clone();
	}

	public Data[] read(BlockList blockList) throws FelicaException {
		checkSelected();
		Data[] data = new Data[blockList.size()];
		for (int i = 0; i < data.length; i++) {
			Block block = blockList.get(i);
			byte[][] blocks = services.get(block.getServiceCode());
			if (blocks == null) {
				throw new FelicaException(FelicaException.ID_READ_ERROR, FelicaException.TYPE_SERVICE_NOT_FOUND);
			}
			if (block.getBlockNo() < 0 || block.getBlockNo() >= blocks.length) {
				throw new FelicaException(FelicaException.ID_READ_ERROR, FelicaException.TYPE_BLOCK_NOT_FOUND);
			}
			data[i] = new RandomData(blocks[block.getBlockNo()].clone());
		}
		return data;
	}

	public void push(PushSegment segment) throws FelicaException {
		checkOpened();
		pushed.add(segment);
	}

	/** The stand-in chip has no RF switch whose state it could report. */
	public int getRFSState() throws FelicaException {
		throw new FelicaException(FelicaException.ID_IO_ERROR, FelicaException.TYPE_GET_RFS_STATE_FAILED);
	}

	private void checkOpened() throws FelicaException {
		if (!opened) {
			throw new FelicaException(FelicaException.ID_ILLEGAL_STATE_ERROR, FelicaException.TYPE_NOT_OPENED);
		}
	}

	private void checkSelected() throws FelicaException {
		checkOpened();
		if (selected == null) {
			throw new FelicaException(FelicaException.ID_ILLEGAL_STATE_ERROR, FelicaException.TYPE_NOT_SELECTED);
		}
	}
}
