/*
 * Lookup tables from EPdaFsmViewModel.FinishReason and BreakAction ordinals to small case numbers,
 * so switch statements can branch on an int. Each table is sized by its enum's values().length.
 * REASON_FINISHED and REASON_CANCELED map to 1 and 2, BEGIN through END map to 1 to 4, and any
 * constant not set here maps to 0.
 */
package com.obtafen.epda2.main;

public final class FsmStateSwitchMap {
    public static final int[] $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$FinishReason = new int[EPdaFsmViewModel.FinishReason.values().length];
    public static final int[] $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$BreakAction;

    static {
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$FinishReason[EPdaFsmViewModel.FinishReason.REASON_FINISHED.ordinal()] = 1;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$FinishReason[EPdaFsmViewModel.FinishReason.REASON_CANCELED.ordinal()] = 2;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$BreakAction = new int[EPdaFsmViewModel.BreakAction.values().length];
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$BreakAction[EPdaFsmViewModel.BreakAction.BEGIN.ordinal()] = 1;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$BreakAction[EPdaFsmViewModel.BreakAction.BREAK.ordinal()] = 2;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$BreakAction[EPdaFsmViewModel.BreakAction.CANCEL_BREAK.ordinal()] = 3;
        $SwitchMap$com$payco$epda2$main$EPdaFsmViewModel$BreakAction[EPdaFsmViewModel.BreakAction.END.ordinal()] = 4;
    }
}
