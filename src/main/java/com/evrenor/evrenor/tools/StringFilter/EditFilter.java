/*
 * Runs on every edit of a field: it keeps only the allowed characters of the inserted text and
 * trims them to the room left under the mode's limit.
 */
package com.evrenor.evrenor.tools.StringFilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input rules of the login forms. Mode 0, phone: digits only, at most 11. Mode 1, password:
 * letters and digits only, at most 20. Other characters are dropped.
 */
public class EditFilter implements InputFilter {

    private final int mode;

    public EditFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c >= '0' && c <= '9') || (mode == 1 && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')))) {
                sb.append(c);
            }
        }
        // Room is the limit minus what stays of dest after the replaced span is removed. For
        // example, with 9 phone digits and nothing selected, room is 11 - 9 = 2; typing into a
        // field already over the limit gives a negative room, which is clamped to an empty insert.
        int room = (mode == 0 ? 11 : 20) - (dest.length() - (dend - dstart));
        if (sb.length() > room) {
            sb.setLength(Math.max(room, 0));
        }
        // Returning null tells Android to accept the input unchanged, so a new string is built
        // only when something was dropped or cut.
        return sb.length() == end - start ? null : sb.toString();
    }
}
