package com.obtafen.printing;

/**
 * Base of the receipt printers. A printer is a PrinterBase that prints its receipt when opened:
 * startPrint() starts the print, or openDevice() where a printer overrides that instead. Status reaches
 * the observers as StatusEvents: 1 started, 2 printer ready, 3 done (arg 0 ok, 1 error).
 */
public abstract class BasePrinter extends PrinterBase {

	public Receipt receipt = new Receipt();
	/** The copy flag: CopyOnly lines print when set, OriginalOnly lines when not. */
	public boolean debugMode = false;

	public static class StatusEvent extends PrinterBase.StatusEvent {
		public int arg = 0;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setReceipt(Receipt receipt) {
		this.receipt = receipt;
	}

	@Override
	public boolean open() {
		return startPrint();
	}

	public boolean startPrint() {
		return openDevice();
	}

	public boolean openDevice() {
		return false;
	}

	public abstract void stopPrint();

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void close() {
		stopPrint();
	}

	protected void notifyState(int code, String message) {
		notifyResult(code, message, "");
	}

	protected void notifyStatus(int code, int arg) {
		StatusEvent event = new StatusEvent();
		event.code = code;
		event.arg = arg;
		setChanged();
		notifyObservers(event);
	}

	protected void notifyResult(int code, String message, String detail) {
		StatusEvent event = new StatusEvent();
		event.code = code;
		event.message = message;
		event.detail = detail;
		setChanged();
		notifyObservers(event);
	}
}
