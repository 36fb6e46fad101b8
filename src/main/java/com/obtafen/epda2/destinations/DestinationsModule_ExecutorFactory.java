/*
 * Supplies an Executor for injection by calling DestinationsModule.provideExecutor on each get();
 * the static provideExecutor throws NullPointerException with the given message if the module
 * returns null.
 */
package com.obtafen.epda2.destinations;

import java.util.concurrent.Executor;

import dagger.internal.Preconditions;

public final class DestinationsModule_ExecutorFactory implements javax.inject.Provider {
    public static DestinationsModule_ExecutorFactory create(DestinationsModule module) {
        return new DestinationsModule_ExecutorFactory(module);
    }

    public static Executor provideExecutor(DestinationsModule instance) {
        Executor executor = instance.provideExecutor();
        Preconditions.checkNotNull(executor, "Cannot return null from a non-@Nullable @Provides method");
        return executor;
    }

    public DestinationsModule_ExecutorFactory(DestinationsModule module) {
        this.module = module;
    }

    @Override
    public Executor get() {
        return provideExecutor(module);
    }

    private final DestinationsModule module;
}
