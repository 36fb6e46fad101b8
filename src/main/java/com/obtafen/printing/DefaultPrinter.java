package com.obtafen.printing;

/**
 * The printer for every printer name that no other class takes (the default PORTI-SC30, WSP-R240):
 * the Woosim printers, printed on as BluetoothPrinter does, on the paired device named WOOSIM.
 */
public class DefaultPrinter extends BluetoothPrinter {
}
