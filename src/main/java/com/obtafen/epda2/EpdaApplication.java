/*
 * Builds the app-wide ScreenVisitor component at startup, registers this application with it, then
 * sets the payment SDK to euro currency, this application context and German language.
 * getAppComponent returns the stored component to callers, throwing an uninitialized-property
 * exception if onCreate has not assigned it yet.
 */
package com.obtafen.epda2;

import android.app.Application;

import com.fenlalio.slavesdk.PaymentSdk;
import com.fenlalio.slavesdk.CurrencyCode;
import com.fenlalio.slavesdk.Language;
import com.obtafen.epda2.destinations.DestinationDaoProvider;

import kotlin.jvm.internal.Intrinsics;

public final class EpdaApplication extends Application {
    public ScreenVisitor appComponent;

    public final ScreenVisitor getAppComponent() {
        ScreenVisitor component = this.appComponent;
        if (component != null) {
            return component;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("appComponent");
            // Never reached, because the call above always throws; it only lets the method end
            // without a return value.
            throw null;
        }
    }

    @Override
    public void onCreate() {
        // The component is built and visitApplication runs before super.onCreate and the PaymentSdk calls,
        // so wiring is in place before those steps run.
        DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
        // The destinations DAO provider is given this application as its context.
        builder.destinationsComponent(new DestinationDaoProvider(this));
        ScreenVisitor component = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(component, "DaggerApplicationCompone\u2026onDbModule(this)).build()");
        this.appComponent = component;
        if (this.appComponent != null) {
            this.appComponent.visitApplication(this);
            super.onCreate();
            PaymentSdk.setCurrency(CurrencyCode.EUR);
            PaymentSdk.setContext(this);
            PaymentSdk.setLanguage(Language.GERMAN);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("appComponent");
            throw null;
        }
    }
}
