// Stand-in for the FeliCa library's FelicaException (com.felicanetworks.mfc is not served). The ID and TYPE numbers
// are those MobileFelicaClient names; only the ones the stand-in chip throws are defined.
package com.felicanetworks.mfc;

public class FelicaException extends Exception {
	public static final int ID_ILLEGAL_STATE_ERROR = 2;
	public static final int ID_IO_ERROR = 3;
	public static final int ID_READ_ERROR = 5;
	public static final int ID_OPEN_ERROR = 8;

	public static final int TYPE_NOT_OPENED = 1;
	public static final int TYPE_NOT_SELECTED = 3;
	public static final int TYPE_SELECT_FAILED = 9;
	public static final int TYPE_SERVICE_NOT_FOUND = 11;
	public static final int TYPE_BLOCK_NOT_FOUND = 12;
	public static final int TYPE_NOT_CLOSED = 37;
	public static final int TYPE_GET_RFS_STATE_FAILED = 51;

	private final int id;
	private final int type;

	public FelicaException(int id, int type) {
		super("FelicaException(id=" + id + ", type=" + type + ")");
		this.id = id;
		this.type = type;
	}

	public int getID() {
		return id;
	}

	public int getType() {
		return type;
	}

	/** The stand-in card reports no status flags. */
	public int getStatusFlag1() {
		return 0;
	}

	public int getStatusFlag2() {
		return 0;
	}
}
