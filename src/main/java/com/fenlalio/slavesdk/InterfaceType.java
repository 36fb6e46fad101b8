/*
 * Two interface kinds, each constant declared with two string arguments.
 */
package com.fenlalio.slavesdk;

public enum InterfaceType {
    BLUETOOTH("1", "USB"),
    USB("2", "BLUETOOTH");

    InterfaceType(String value, String label) {

    }
}
