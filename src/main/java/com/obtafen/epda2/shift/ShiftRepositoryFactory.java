/*
 * Supplies ShiftRepository objects for dependency injection by resolving a ShiftHttpClient and a
 * ShiftDataStore from their providers and passing them to the repository constructor.
 */
package com.obtafen.epda2.shift;

/**
 * Creates {@link ShiftRepository} instances from the providers of its dependencies.
 */
public final class ShiftRepositoryFactory implements javax.inject.Provider<ShiftRepository> {
  private final javax.inject.Provider<ShiftHttpClient> httpClientProvider;

  private final javax.inject.Provider<ShiftDataStore> dataStoreProvider;

  public ShiftRepositoryFactory(javax.inject.Provider<ShiftHttpClient> httpClientProvider,
      javax.inject.Provider<ShiftDataStore> dataStoreProvider) {
    this.httpClientProvider = httpClientProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  /**
   * Asks both providers again on each call and builds a new repository every time, so no instance
   * is cached.
   */
  @Override
  public ShiftRepository get() {
    return newInstance(httpClientProvider.get(), dataStoreProvider.get());
  }

  public static ShiftRepositoryFactory create(javax.inject.Provider<ShiftHttpClient> httpClientProvider,
      javax.inject.Provider<ShiftDataStore> dataStoreProvider) {
    return new ShiftRepositoryFactory(httpClientProvider, dataStoreProvider);
  }

  /**
   * Builds a repository directly from dependencies that are already resolved, without going
   * through providers.
   */
  public static ShiftRepository newInstance(ShiftHttpClient httpClient, ShiftDataStore dataStore) {
    return new ShiftRepository(httpClient, dataStore);
  }
}
