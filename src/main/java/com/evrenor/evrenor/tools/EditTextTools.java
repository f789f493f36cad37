/*
 * Sets an EditText hint whose text is drawn at a given size in dp.
 */
package com.evrenor.evrenor.tools;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

public class EditTextTools {



    /**
     * 修改EditText的hint字体大小
     *
     * @param textSize 单位是dp
     */
    public static void changeHintTextSize(EditText editText,
                                          String hintText,
                                          int textSize) {

        SpannableString ss = new SpannableString(hintText);
        // The true flag makes AbsoluteSizeSpan read textSize as dp, so 14 keeps the same physical
        // size across screen densities; the span covers the whole hint, 0 to its length.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(new SpannedString(ss));

    }

}
