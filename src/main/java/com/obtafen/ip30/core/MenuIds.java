/*
 * Re-exports menu resource ids from the generated R class as int constants, set either inline or
 * in static initializers.
 */
package com.obtafen.ip30.core;

public final class MenuIds {
    public final static int controller_menu;

    static {
        controller_menu = R.menu.controller_menu;
    }

    public final static int main_menu = R.menu.main_menu;

    public final static int menu_message;

    static {
        menu_message = R.menu.menu_message;
    }



}
