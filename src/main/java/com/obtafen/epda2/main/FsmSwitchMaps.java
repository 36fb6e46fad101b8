/*
 * Holds public static int arrays that turn an enum constant's ordinal into a switch case number,
 * so a switch can read a table entry instead of switching on the enum directly. The class is final
 * and has only static fields, so callers use the tables without making an instance. Each table is
 * read by indexing it with the ordinal of an enum constant.
 */
package com.obtafen.epda2.main;

/**
 * Switch-case lookup tables, each indexed by the ordinal of an enum constant.
 */
public final class FsmSwitchMaps
{

    /**
     * Sized from FsmState.values().length when the class first loads, so it holds one slot per
     * FsmState constant and any state's ordinal() is a valid index. For example, with five
     * constants the array has indices 0 to 4. Adding a constant grows the array on the next run,
     * but reordering constants changes which slot each one reads. Java zero-fills a new int array,
     * so a slot that is never written reads 0.
     */
    public static final int[] fsmStateMap = new int[EPdaFsmViewModel.FsmState.values().length];

    /* State machine switch maps. */
    public static final int[] fsmStateMap2;
    public static final int[] fsmStateMap3;
    public static final int[] fsmStateMap4;
    public static final int[] fsmStateMap5;
    public static final int[] hStateMap;
    public static final int[] fsmStateMap6;
    public static final int[] fsmStateMap7;
    public static final int[] fsmStateMap8;

    public static final int[] fsmStateMap9;
    public static final int[] fsmStateMap10;
    public static final int[] fsmStateMap11;
    public static final int[] fsmStateMap12;
    public static final int[] fsmStateMap13;

    public static final int[] fsmStateMap14;
    public static final int[] fsmStateMap15;
    public static final int[] fsmStateMap16;

    public static final int[] fsmStateMap17;
    public static final int[] fsmStateMap18;

    public static final int[] jStateMap;

    public static final int[] fsmStateMap20;
    public static final int[] fsmStateMap21;

    public static final int[] hStateMap2;
    public static final int[] hStateMap3;

    public static final int[] hStateMap4;
    public static final int[] hStateMap5;

    public static final int[] hStateMap6;
    public static final int[] hStateMap7;

    public static final int[] jStateMap2;
    public static final int[] hStateMap8;

    public static final int[] hStateMap9;
    public static final int[] hStateMap10;
    public static final int[] hStateMap11;

    public static final int[] fsmStateMap22;

    public static final int[] hStateMap12;
    public static final int[] hStateMap13;
    public static final int[] fsmStateMap23;

    public static final int[] fsmStateMap24;
    public static final int[] fsmStateMap25;
    public static final int[] fsmStateMap26;
    public static final int[] fsmStateMap27;
    public static final int[] fsmStateMap28;
    public static final int[] iStateMap;

    public static final int[] jStateMap3;

    public static final int[] fsmStateMap29;
    public static final int[] fsmStateMap30;
    public static final int[] fsmStateMap31;
    public static final int[] fsmStateMap32;
    public static final int[] fsmStateMap33;

    public static final int[] fsmStateMap34;
    public static final int[] fsmStateMap35;
    public static final int[] fsmStateMap36;
    public static final int[] fsmStateMap37;
    public static final int[] fsmStateMap38;
    public static final int[] fsmStateMap39;
    public static final int[] fsmStateMap40;
    public static final int[] fsmStateMap41;
    public static final int[] fsmStateMap42;
    public static final int[] fsmStateMap43;
    public static final int[] fsmStateMap44;
    public static final int[] fsmStateMap45;
    public static final int[] fsmStateMap46;
    public static final int[] fsmStateMap47;
    public static final int[] fsmStateMap48;
    public static final int[] fsmStateMap49;
    public static final int[] fsmStateMap50;
    public static final int[] fsmStateMap51;
    public static final int[] fsmStateMap52;
    public static final int[] fsmStateMap53;
    public static final int[] fsmStateMap54;
    public static final int[] fsmStateMap55;
    public static final int[] fsmStateMap56;

    /**
     * As with the tables above, indexing one of these with an ordinal at or past its length throws
     * ArrayIndexOutOfBoundsException. Each table must therefore be at least as long as the enum
     * whose ordinals index it.
     */
    public static final int[] gStateMap;
    public static final int[] fsmStateMap57;
    public static final int[] cStateMap;
    public static final int[] dStateMap;
    public static final int[] fStateMap;
    public static final int[] eStateMap;

    public static final int[] fsmStateMap58;
    public static final int[] fsmStateMap59;
    public static final int[] fsmStateMap60;
    public static final int[] fsmStateMap61;
    public static final int[] fsmStateMap62;
    public static final int[] fsmStateMap63;
    public static final int[] fsmStateMap64;
    public static final int[] fsmStateMap65;
    public static final int[] fsmStateMap66;
    public static final int[] fsmStateMap67;
    public static final int[] fsmStateMap68;
    public static final int[] fsmStateMap69;
    public static final int[] fsmStateMap70;
}
