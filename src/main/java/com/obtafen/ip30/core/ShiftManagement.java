package com.obtafen.ip30.core;

/**
 * A shift request and its shift, as the shift server exchanges them. Only the type is needed by
 * the main screen's state machine; the shift files fill in its members.
 */
public class ShiftManagement {
    public static class Shift {
    }
}
