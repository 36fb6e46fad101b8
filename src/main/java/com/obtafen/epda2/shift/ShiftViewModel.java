/*
 * Exposes shift, loading and message LiveData from a ShiftRepository to the UI and forwards each
 * user action to one repository call. The LiveData objects are fetched once in the constructor, so
 * the getters always return the repository's same instances and observers stay attached across
 * actions. The message stream comes from the repository's getError.
 */
package com.obtafen.epda2.shift;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.obtafen.ip30.core.ShiftManagement;

public final class ShiftViewModel extends ViewModel {
    private final LiveData<Boolean> loading;
    private final LiveData<ShiftManagement.Shift> shift;
    private final LiveData<String> message;
    private final ShiftRepository shiftRepository;

    public ShiftViewModel(ShiftRepository shiftRepository) {
        super();

        this.shiftRepository = shiftRepository;

        this.shift = shiftRepository.getShift();

        // The returned value is not used.
        shiftRepository.getMessage();

        this.loading = shiftRepository.getLoading();
        this.message = shiftRepository.getError();
    }

    /**
     * A personId of "0" sends no start request: the shift is set to state 1 locally and handed to
     * resetState. Any other personId, null included, goes to startShift with the credentials.
     */
    public final void submitShift(ShiftManagement.Shift shift, String clientId, String password) {
        if (!"0".equals(shift.personId))
            shiftRepository.startShift(shift, clientId, password);
        else {
            shift.state = 1;
            shiftRepository.resetState(shift);
        }
    }

    /**
     * Forwards to the repository's endShift, not to its startShift.
     */
    public final void startShift(ShiftManagement.Shift shift, String clientId, String password) {
        shiftRepository.endShift(shift, clientId, password);
    }

    /**
     * Forwards to the repository's stopShift.
     */
    public final void endShift(ShiftManagement.Shift shift, String clientId, String password) {
        shiftRepository.stopShift(shift, clientId, password);
    }

    public final void initialize(Context context) {
        this.shiftRepository.clearShift(context);
    }

    public final void login(String clientId, String password) {
        this.shiftRepository.checkShift(clientId, password);
    }

    public final void reload() {
        this.shiftRepository.clearError();
    }

    public final void sync(String clientId, String password) {
        this.shiftRepository.resetShift(clientId, password);
    }

    public final LiveData<Boolean> getLoading() {
        return this.loading;
    }

    public final LiveData<String> getMessage() {
        return this.message;
    }

    public final LiveData<ShiftManagement.Shift> getShift() {
        return this.shift;
    }
}
