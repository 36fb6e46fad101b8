package com.obtafen.epda2.main;

/**
 * Maps enum ordinals to switch case numbers starting at 1. The arrays are sized from
 * values().length, so unlisted constants stay 0 and take the default branch. The entries are
 * filled once, at class initialisation.
 */
public final class FsmStateSwitchMap {
    public static final int[] $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$FinishReason = new int[EPdaFsmViewModel.FinishReason.values().length];
    public static final int[] $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$ShiftCommand;

    static {
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$FinishReason[EPdaFsmViewModel.FinishReason.REASON_FINISHED.ordinal()] = 1;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$FinishReason[EPdaFsmViewModel.FinishReason.REASON_CANCELED.ordinal()] = 2;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$ShiftCommand = new int[EPdaFsmViewModel.ShiftCommand.values().length];
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$ShiftCommand[EPdaFsmViewModel.ShiftCommand.BEGIN.ordinal()] = 1;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$ShiftCommand[EPdaFsmViewModel.ShiftCommand.BREAK.ordinal()] = 2;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$ShiftCommand[EPdaFsmViewModel.ShiftCommand.CANCEL_BREAK.ordinal()] = 3;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$ShiftCommand[EPdaFsmViewModel.ShiftCommand.END.ordinal()] = 4;
    }
}
