package com.obtafen.epda2.main;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class InputField {
    private InputField.InputMode mode;
    private int maxLength;
    private int maxValue;
    private int minValue;
    private String text;
    private int value;
    private char lastKey;
    private boolean negative = false;
    private int allowedKeys = 0;
    private int lockedKeys = 0;
    private boolean pendingClear = false;

    public InputField() {
        this.resetState();
    }

    public static String formatSigned(int value, char D) {
        boolean negative;
        if ( value < 0 ) {
            negative = true;
            value = -value;
        } else {
            negative = false;
        }

        return formatDecimal( negative, value, D );
    }

    public static String formatOneDecimal(int value, char decimalSeparator) {
        return String.format( "%d%c%01d", value/10, decimalSeparator, value%10 );
    }

    public static String formatDecimal(boolean negative, int value, char D) {
        if ( !negative ) {
            return String.format( "%d%c%02d", value/100, D, value%100 );
        }
        return String.format( "-%d%c%02d", value/100, D, value%100 );
    }

    // Flips the sign if the value with the flipped sign is still within range.
    public void confirmEntry() {
        if (!this.isButtonEnabled( EPdaFsmViewModel.KEY_PLUS_MINUS ))
            return;

        boolean toggled = !this.negative;
        int finalValue = toggled
            ? -this.value
            : this.value;

        if (finalValue < this.minValue || finalValue > this.maxValue)
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isInteger())
            this.negative = toggled;
    }

    public void reset() {
        this.text = "";
        this.value = 0;
        this.negative = false;
    }

    public void setEditedText(String text) {
        if (this.mode != InputField.InputMode.ABC && this.mode != InputField.InputMode.NUMBER_SEQUENCE_AND_TEXT)
            return;

        int length = text.length();
        this.text = text.substring(0, (length > this.maxLength) ? this.maxLength: length);
    }

    public void setValue(int value) {
        if (this.mode != InputField.InputMode.INTEGER)
            return;

        // Out-of-range values are clamped to the nearest bound.
        if (value < this.minValue) {
            value = this.minValue;
        }

        if (value > this.maxValue) {
            value = this.maxValue;
        }

        if (value == 0) {
            this.value = 0;
            negative = false;
        } else if (value > 0) {
            this.value = value;
            negative = false;
        } else {
            this.value = -value;
            negative = true;
        }
    }

    public void setRange(int min, int max) {
        if (min < -1_000_000_000)
            throw new IllegalArgumentException("Too smal minimal value.");
        if (max > 1_000_000_000)
            throw new IllegalArgumentException("Too large maximal value.");
        this.minValue = min;
        this.maxValue = max;
    }

    void setMaxLength(int maxLength) {
        if (maxLength < 0) {
            this.maxLength = 0;
        } else if (maxLength > 10_000) {
            this.maxLength = 10_000;
        } else {
            this.maxLength = maxLength;
        }

        String text = this.text;
        if (text.length() > this.maxLength) {
            this.text = text.substring(0, this.maxLength);
        }
    }

    public void startChoice(int len) {
        this.resetState();
        this.mode = InputField.InputMode.CHOICE;
        this.maxValue = 9;
        // the keys 1 to len choose
        this.allowedKeys = (1 << (len + 1)) - 2;
    }

    public void startInteger() {
        this.resetState();
        this.mode = InputField.InputMode.INTEGER;
    }

    public void startNumberSequence() {
        this.resetState();
        this.mode = InputField.InputMode.NUMBER_SEQUENCE;
    }

    public void startNumberSequenceAndText() {
        this.resetState();
        this.mode = InputField.InputMode.NUMBER_SEQUENCE_AND_TEXT;
    }

    public void setPendingClear(boolean pendingClear) {
        this.pendingClear = pendingClear;
    }

    public void pressDigit7() {
        if (!this.isButtonEnabled( 128 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            // Repeated presses cycle the last character through the key's letters.
            int length = this.text.length();
            if (lastKey == '\u0007' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '7') {
                    replacement = 'P';
                } else if (lastChar == 'P') {
                    replacement = 'Q';
                } else if (lastChar == 'Q') {
                    replacement = 'R';
                } else {
                    replacement = '7';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('7');
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 128) != 0)
                this.value = 7;
        } else {
            this.appendChar('7');
        }

        this.lastKey = '\u0007';
    }

    public void pressDigit6() {
        if (!this.isButtonEnabled( 64 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (length > 0 && lastKey == '\u0006') {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '6') {
                    replacement = 'M';
                } else if (lastChar == 'M') {
                    replacement = 'N';
                } else if (lastChar == 'N') {
                    replacement = 'O';
                } else {
                    replacement = '6';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else if (length < this.maxLength) {
                this.text += '6';
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 64) != 0)
                this.value = 6;
        } else {
            this.appendChar('6');
        }

        this.lastKey = '\u0006';
    }

    public boolean isDigit3Enabled() {
        return (this.allowedKeys & 8) != 0;
    }

    public void pressDigit3() {
        if (!this.isButtonEnabled( 8 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\u0003' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '3') {
                    replacement = 'D';
                } else if (lastChar == 'D') {
                    replacement = 'E';
                } else if (lastChar == 'E') {
                    replacement = 'F';
                } else {
                    replacement = '3';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('3');
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 8) != 0)
                this.value = 3;
        } else {
            this.appendChar('3');
        }

        this.lastKey = '\u0003';
    }

    public boolean isDigit2Enabled() {
        return (this.allowedKeys & 4) != 0;
    }

    public void pressDigit2() {
        if (!this.isButtonEnabled( 4 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\u0002' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '2') {
                    replacement = 'A';
                } else if (lastChar == 'A') {
                    replacement = 'B';
                } else if (lastChar == 'B') {
                    replacement = 'C';
                } else {
                    replacement = '2';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('2');
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 4) != 0)
                this.value = 2;
        } else {
            this.appendChar('2');
        }

        this.lastKey = '\u0002';
    }

    public void pressDigit0() {
        if (!this.isButtonEnabled( 1 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (length > 0 && lastKey == '\0') {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '0') {
                    replacement = '+';
                } else {
                    replacement = '0';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('0');
            }
        } else if (this.isChoice()) {
            this.value = 0;
        } else {
            this.appendChar('0');
        }

        this.lastKey = '\0';
    }

    public void appendChar(char digit) {
        int digitValue = digit - '0';

        switch (mode) {
        case INTEGER:
            if (digit < '0' || digit > '9')
                return;

            long finalValue = this.value*10L + digitValue;

            if (!this.negative) {
                // A further digit can still lift a prefix to the minimum, so only the maximum bounds it.
                if (finalValue > this.maxValue)
                    return;
            } else {
                long signedValue = -finalValue;
                if (signedValue < this.minValue || signedValue > this.maxValue)
                    return;
            }

            this.value = (int) finalValue;

            break;
        case ABC:
        case NUMBER_SEQUENCE_AND_TEXT:
            String newText = this.text + digit;

            if (newText.length() > this.maxLength)
                return;
            this.text = newText;

            break;
        case NUMBER_SEQUENCE:
            if (digit < '0' || digit > '9')
                return;

            newText = this.text + digit;

            if (newText.length() > this.maxLength)
                return;
            this.text = newText;

            break;
        case DISABLED:
        case CHOICE:
        default: break;
        }

    }

    public void backspace() {
        if (!this.isButtonEnabled( EPdaFsmViewModel.KEY_CORRECT ))
            return;

        this.lastKey = '\u000b';
        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        } else {
            if (this.mode == InputField.InputMode.INTEGER) {
                this.value /= 10;
            } else if (
                   (this.mode == InputField.InputMode.NUMBER_SEQUENCE
                    || this.mode == InputField.InputMode.ABC
                    || this.mode == InputField.InputMode.NUMBER_SEQUENCE_AND_TEXT
                   )
                && this.text.length() >= 1
            ) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
        }
    }

    public void disableKeys(int keys) {
        this.allowedKeys &= ~keys;
    }

    public void enableKeys(int keys) {
        this.allowedKeys |= keys;
    }

    public void unlockKeys(int keys) {
        this.lockedKeys &= ~keys;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (o.getClass() != InputField.class) {
            return false;
        }

        InputField field = (InputField)o;

        EqualsBuilder builder = new EqualsBuilder();
        builder.append( this.mode, field.mode );
        builder.append( this.maxLength, field.maxLength );
        builder.append( this.maxValue, field.maxValue );
        builder.append( this.minValue, field.minValue );
        builder.append( this.value, field.value );
        builder.append( this.negative, field.negative );
        builder.append( this.lastKey, field.lastKey );
        builder.append( this.allowedKeys, field.allowedKeys );
        builder.append( this.lockedKeys, field.lockedKeys );
        builder.append( this.pendingClear, field.pendingClear );
        builder.append( this.text, field.text );
        return builder.isEquals();
    }

    public void lockKeys(int keys) {
        this.lockedKeys |= keys;
    }

    void resetState() {
        this.mode = InputField.InputMode.DISABLED;
        this.lastKey = '\u0000';
        this.maxLength = 0;
        this.maxValue = 0;
        this.allowedKeys = 0;
        this.reset();
    }

    public void pressDigit8() {
        if (!this.isButtonEnabled( 256 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\b' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '8') {
                    replacement = 'T';
                } else if (lastChar == 'T') {
                    replacement = 'U';
                } else if (lastChar == 'U') {
                    replacement = 'V';
                } else {
                    replacement = '8';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('8');
            }
        } else if (this.isChoice()) {
            this.value = 8;
        } else {
            this.appendChar('8');
        }

        this.lastKey = '\b';
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder( 17, 31 );
        builder.append( this.mode );
        builder.append( this.maxLength );
        builder.append( this.maxValue );
        builder.append( this.minValue );
        builder.append( this.value );
        builder.append( this.negative );
        builder.append( this.lastKey );
        builder.append( this.allowedKeys );
        builder.append( this.lockedKeys );
        builder.append( this.pendingClear );
        builder.append( this.text );

        return builder.toHashCode();
    }

    public void setAllKeysEnabled(boolean enabled) {
        if (enabled) {
            enableKeys( EPdaFsmViewModel.DIGITS );
        } else {
            disableKeys( EPdaFsmViewModel.DIGITS );
        }

    }

    public void pressDigit5() {
        if (!this.isButtonEnabled( 32 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\u0005' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '5') {
                    replacement = 'J';
                } else if (lastChar == 'J') {
                    replacement = 'K';
                } else if (lastChar == 'K') {
                    replacement = 'L';
                } else {
                    replacement = '5';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('5');
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 32) != 0)
                this.value = 5;
        } else {
            this.appendChar('5');
        }

        this.lastKey = '\u0005';
    }

    public void pressDigit4() {
        if (!this.isButtonEnabled( 16 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\u0004' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '4') {
                    replacement = 'G';
                } else if (lastChar == 'G') {
                    replacement = 'H';
                } else if (lastChar == 'H') {
                    replacement = 'I';
                } else {
                    replacement = '4';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('4');
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 16) != 0)
                this.value = 4;
        } else {
            this.appendChar('4');
        }

        this.lastKey = '\u0004';
    }

    public int getValue() {
        return this.value;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public int getSignedValue() {
        return this.negative ? -this.getValue(): this.getValue();
    }

    String getText() {
        return this.text;
    }

    public boolean isButtonEnabled(int key) {
        return (this.allowedKeys & key) != 0;
    }

    public boolean isButtonActive(int key) {
        return (this.lockedKeys & key) != 0;
    }

    public boolean isNegative() {
        return this.negative;
    }

    public boolean isAlphabetic() {
        return this.mode == InputField.InputMode.ABC;
    }

    public boolean isChoice() {
        return this.mode == InputField.InputMode.CHOICE;
    }

    public boolean isInteger() {
        return this.mode == InputField.InputMode.INTEGER;
    }

    public void pressDigit9() {
        if (!this.isButtonEnabled( 512 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\t' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '9') {
                    replacement = 'W';
                } else if (lastChar == 'W') {
                    replacement = 'X';
                } else if (lastChar == 'X') {
                    replacement = 'Y';
                } else if (lastChar == 'Y') {
                    replacement = 'Z';
                } else {
                    replacement = '9';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('9');
            }
        } else if (this.isChoice()) {
            this.value = 9;
        } else {
            this.appendChar('9');
        }

        this.lastKey = '\t';
    }

    public boolean isDigit1Enabled() {
        return (this.allowedKeys & 2) != 0;
    }

    public void pressDigit1() {
        if (!this.isButtonEnabled( 2 ))
            return;

        if (this.pendingClear) {
            this.reset();
            this.pendingClear = false;
        }

        if (this.isAlphabetic()) {
            int length = this.text.length();
            if (lastKey == '\u0001' && length > 0) {
                char lastChar = this.text.charAt(length - 1);
                char replacement;
                if (lastChar == '1') {
                    replacement = '.';
                } else if (lastChar == '.') {
                    replacement = ',';
                } else if (lastChar == ',') {
                    replacement = '-';
                } else {
                    replacement = '1';
                }

                StringBuilder builder = new StringBuilder(this.text);
                builder.setCharAt(length - 1, replacement);
                this.text = builder.toString();
            } else {
                this.appendChar('1');
            }
        } else if (this.isChoice()) {
            if ((allowedKeys & 2) != 0)
                this.value = 1;
        } else {
            this.appendChar('1');
        }

        this.lastKey = '\u0001';
    }

    public enum InputMode {
        DISABLED,
        INTEGER,
        NUMBER_SEQUENCE,
        ABC,
        CHOICE,
        NUMBER_SEQUENCE_AND_TEXT
    }
}
