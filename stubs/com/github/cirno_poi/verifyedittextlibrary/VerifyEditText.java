package com.github.cirno_poi.verifyedittextlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Small replacement for the PIN input widget (the library is not served here): a plain EditText
 * whose content is what was typed.
 */
public class VerifyEditText extends EditText {

    public VerifyEditText(Context context) {
        super(context);
    }

    public VerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getContent() {
        return getText().toString();
    }
}
