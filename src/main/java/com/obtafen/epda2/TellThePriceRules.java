package com.obtafen.epda2;

/**
 * Decides when the taximeter's price is announced: each new price (its cents, or its text) once, so
 * that repeated notifications of the same price stay silent.
 */
public class TellThePriceRules {
    private int index = -1;
    private String text = null;
    private boolean changed = false;

    public void setIndexAndText(int index, String text) {
        if (index != this.index || (text != null ? !text.equals(this.text) : this.text != null)) {
            changed = true;
        }
        this.index = index;
        this.text = text;
    }

    /** True once after each change. */
    public boolean hasChanged() {
        boolean result = changed;
        changed = false;
        return result;
    }
}
