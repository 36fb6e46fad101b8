/*
 * Builds a provider chain once, in initialize. Destination DAO feeds a local source; the module's
 * web service feeds a remote source; both sources plus the module's executor feed one destination
 * repository. Shift singletons feed one shift repository. Each inject call then wraps the matching
 * repository in a fresh view model. It hands that to the screen's injector or binder.
 */
package com.obtafen.epda2;

import com.obtafen.epda2.database.DestinationDao;
import com.obtafen.epda2.destinations.DestinationDaoFactory;
import com.obtafen.epda2.destinations.DestinationDaoProvider;
import com.obtafen.epda2.destinations.DestinationLocalDataSource;
import com.obtafen.epda2.destinations.DestinationLocalDataSourceFactory;
import com.obtafen.epda2.destinations.DestinationRemoteDataSource;
import com.obtafen.epda2.destinations.DestinationRemoteDataSourceFactory;
import com.obtafen.epda2.destinations.DestinationRepository;
import com.obtafen.epda2.destinations.DestinationRepositoryFactory;
import com.obtafen.epda2.destinations.DestinationWebService;
import com.obtafen.epda2.destinations.DestinationsActivity;
import com.obtafen.epda2.destinations.DestinationsActivityInjector;
import com.obtafen.epda2.destinations.DestinationsFragment;
import com.obtafen.epda2.destinations.DestinationsFragmentInjector;
import com.obtafen.epda2.destinations.DestinationsModule;
import com.obtafen.epda2.destinations.DestinationsModule_ExecutorFactory;
import com.obtafen.epda2.destinations.DestinationsModule_WebServiceFactory;
import com.obtafen.epda2.destinations.DestinationsViewModel;
import com.obtafen.epda2.main.FragmentFsmBinder;
import com.obtafen.epda2.main.FsmRetainedFragment;
import com.obtafen.epda2.shift.ShiftActivity;
import com.obtafen.epda2.shift.ShiftActivityBinder;
import com.obtafen.epda2.shift.ShiftHttpClientProvider;
import com.obtafen.epda2.shift.ShiftRepository;
import com.obtafen.epda2.shift.ShiftRepositoryFactory;
import com.obtafen.epda2.shift.ShiftResponseProvider;
import com.obtafen.epda2.shift.ShiftShortInfoFragment;
import com.obtafen.epda2.shift.ShiftShortInfoFragmentInjector;
import com.obtafen.epda2.shift.ShiftViewModel;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

/**
 * Hand-written wiring for the destination and shift screens; each visit or inject method fills in
 * one screen's view model.
 */
public final class DaggerAppComponent implements ScreenVisitor {
    /**
     * Yields the single destination repository, because initialize wraps its factory in
     * DoubleCheck.
     */
    private Provider<DestinationRepository> destinationsUseCaseProvider;

    /**
     * The type argument, not the field name, says what each provider yields.
     */
    private Provider<DestinationDao> databaseProvider;

    /**
     * The same single shift repository that visitApplication gives the application context to.
     */
    private Provider<ShiftRepository> shiftUseCaseProvider;

    /**
     * Built on databaseProvider, the DAO provider.
     */
    private Provider<DestinationLocalDataSource> destinationsRepositoryProvider;

    private Provider<DestinationWebService> destinationsPresenterProvider;

    /**
     * Built on the web service provider above it.
     */
    private Provider<DestinationRemoteDataSource> destinationsSourceProvider;

    private Provider<Executor> executorProvider;

    /**
     * Private, so instances come only from Builder.build, after the DAO provider has been checked.
     */
    private DaggerAppComponent(
            DestinationsModule destinationsModuleParam, DestinationDaoProvider destinationsComponentParam) {

        initialize(destinationsModuleParam, destinationsComponentParam);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each injection gets a new view model; its repository comes from destinationsUseCaseProvider.
     */
    private DestinationsViewModel newDestinationsPresenter() {
        return
                new DestinationsViewModel(destinationsUseCaseProvider.get());
    }

    /**
     * Each shift screen gets its own view model, but all of them share the one shift repository.
     */
    private ShiftViewModel newShiftPresenter() {
        return new ShiftViewModel(shiftUseCaseProvider.get());
    }

    /**
     * Order matters: each factory reads fields assigned above it. Moving an assignment later would
     * hand a null provider to the factory that uses it.
     */
    private void initialize(final DestinationsModule destinationsModuleParam,
                            final DestinationDaoProvider destinationsComponentParam) {
        // The DAO provider comes first, because the local data source on the next assignment is
        // built from it.
        this.databaseProvider = DestinationDaoFactory.create(destinationsComponentParam);

        this.destinationsRepositoryProvider = DestinationLocalDataSourceFactory.create(databaseProvider);

        this.destinationsPresenterProvider = DestinationsModule_WebServiceFactory
                .create(destinationsModuleParam);

        this.destinationsSourceProvider =
                DestinationRemoteDataSourceFactory.create(destinationsPresenterProvider);

        // The executor comes from the same module instance as the web service.
        this.executorProvider = DestinationsModule_ExecutorFactory.create(destinationsModuleParam);

        // The two repository providers pass through DoubleCheck, so each repository is made once;
        // the data-source and executor providers are used directly.
        this.destinationsUseCaseProvider =
                DoubleCheck.provider(
                        DestinationRepositoryFactory.create(
                                destinationsRepositoryProvider, destinationsSourceProvider, executorProvider));

        // Takes no module input; built only from the ShiftHttpClientProvider and
        // ShiftResponseProvider instances.
        this.shiftUseCaseProvider = DoubleCheck.provider(
                ShiftRepositoryFactory.create(
                        ShiftHttpClientProvider.getInstance(),
                        ShiftResponseProvider.getInstance()
                )
        );
    }

    private DestinationsActivity injectDestinationsActivity(DestinationsActivity instance) {
        DestinationsActivityInjector.injectViewModel(instance, newDestinationsPresenter());
        return instance;
    }

    private DestinationsFragment injectDestinationsFragment(DestinationsFragment instance) {
        DestinationsFragmentInjector.injectViewModel(instance, newDestinationsPresenter());
        return instance;
    }

    /**
     * This fragment is filled in through FragmentFsmBinder.bindFsm rather than an injector class;
     * it still gets a new shift view model.
     */
    private FsmRetainedFragment injectFsmRetainedFragment(FsmRetainedFragment instance) {
        FragmentFsmBinder.bindFsm(instance, newShiftPresenter());
        return instance;
    }

    private ShiftActivity injectShiftActivityMembers(ShiftActivity instance) {
        ShiftActivityBinder.bind(instance, newShiftPresenter());
        return instance;
    }

    private ShiftShortInfoFragment injectShiftInfoMembers(ShiftShortInfoFragment instance) {
        ShiftShortInfoFragmentInjector.injectViewModel(instance, newShiftPresenter());
        return instance;
    }

    /**
     * The only way to obtain the component; destinationsComponent must be called before build.
     */
    public static final class Builder {
        private DestinationsModule destinationsModule;

        private DestinationDaoProvider destinationsComponent;

        private Builder() {
        }

        /**
         * No setter assigns destinationsModule, so build always creates a new DestinationsModule.
         * destinationsComponent has no default and must be given through destinationsComponent()
         * first.
         */
        public ScreenVisitor build() {
            if (destinationsModule == null) {
                this.destinationsModule = new DestinationsModule();
            }
            // Dagger's checkBuilderRequirement throws IllegalStateException when the DAO provider
            // was never set.
            Preconditions.checkBuilderRequirement(destinationsComponent, DestinationDaoProvider.class);
            return new DaggerAppComponent(destinationsModule, destinationsComponent);
        }

        public Builder destinationsComponent(DestinationDaoProvider destinationsComponent) {
            // A null argument throws here, at the call that gave it, rather than later inside
            // build.
            this.destinationsComponent = Preconditions.checkNotNull(destinationsComponent);
            return this;
        }
    }

    /**
     * The shift repository keeps each answer in the application's ShiftCp.
     */
    @Override
    public void visitApplication(EpdaApplication application) {
        // Calling get here creates the shift repository if no shift screen has done so yet. The
        // context is set on the same instance those screens receive.
        shiftUseCaseProvider.get().setContext(application);
    }

    @Override
    public void inject(ShiftActivity activityRetainedFragment) {
        this.injectShiftActivityMembers(activityRetainedFragment);
    }

    @Override
    public void inject(FsmRetainedFragment fsmRetainedFragment) {
        this.injectFsmRetainedFragment(fsmRetainedFragment);
    }

    @Override
    public void inject(ShiftShortInfoFragment shiftShortInfoFragment) {
        this.injectShiftInfoMembers(shiftShortInfoFragment);
    }

    @Override
    public void visitDestinationsActivity(DestinationsActivity destinationsActivity) {
        // Named differently from the inject overloads, but it follows the same path through
        // injectDestinationsActivity.
        this.injectDestinationsActivity(destinationsActivity);
    }

    @Override
    public void inject(DestinationsFragment destinationsFragment) {
        this.injectDestinationsFragment(destinationsFragment);
    }
}
