/*
 * Printer whose openDevice() always reports failure and whose stopPrint() does nothing.
 */
package com.obtafen.printing;

public class NullPrinter extends BasePrinter {

	@Override
	public boolean openDevice() {
		return false;
	}
	
	@Override
	public void stopPrint() {
	}

}
