/*
 * Supplies a new ShiftDataStore on every get or create call; getInstance returns a single
 * provider, created lazily by the holder idiom.
 */
package com.obtafen.epda2.shift;

public final class ShiftResponseProvider implements javax.inject.Provider {
  public static ShiftResponseProvider getInstance() {
    return ShiftResponseProvider.Holder.INSTANCE;
  }

  public static ShiftDataStore create() {
    return new ShiftDataStore();
  }

  @Override
  public ShiftDataStore get() {
    return create();
  }

  private static final class Holder {
    private static final ShiftResponseProvider INSTANCE = new ShiftResponseProvider();
  }
}
