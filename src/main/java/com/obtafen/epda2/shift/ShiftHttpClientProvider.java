/*
 * Hands out a new ShiftHttpClient on every get or create call, while getInstance returns one
 * provider, created lazily by the holder idiom.
 */
package com.obtafen.epda2.shift;

public final class ShiftHttpClientProvider implements javax.inject.Provider {
  public static ShiftHttpClientProvider getInstance() {
    return ShiftHttpClientProvider.Holder.INSTANCE;
  }

  public static ShiftHttpClient create() {
    return new ShiftHttpClient();
  }

  @Override
  public ShiftHttpClient get() {
    return create();
  }

  private static final class Holder {
    private static final ShiftHttpClientProvider INSTANCE = new ShiftHttpClientProvider();
  }
}
