/*
 * Shows any text as an equal-length run of the mask character, so no typed character is ever
 * shown, not even for a moment. getTransformation wraps the source, and the wrapper reads the
 * source only to get its length.
 */
package com.dalronor.mobiclock.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks every character at once, unlike the platform's password method, which shows the last
 * typed character for a moment.
 */
public class HiddenPassTransformationMethod extends PasswordTransformationMethod {

    private static final char MASK = '\u2022';

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    private static class MaskedCharSequence implements CharSequence {

        private final CharSequence source;

        MaskedCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return MASK;
        }

        /**
         * A sub-range stays masked because it wraps the source's own sub-sequence. For example,
         * range 2 to 5 of a six-character PIN gives three masks.
         */
        @Override
        public CharSequence subSequence(int start, int end) {
            return new MaskedCharSequence(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            char[] masked = new char[length()];
            java.util.Arrays.fill(masked, MASK);
            return new String(masked);
        }
    }
}
