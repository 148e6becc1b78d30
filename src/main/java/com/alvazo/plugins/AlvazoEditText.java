package com.alvazo.plugins;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Extension of the <code>EditText</code> that allows toggling of newline on return.
 * @see EditText
 */
public class AlvazoEditText extends EditText {

    private boolean multilineSubmit = false;

    public AlvazoEditText(Context context) {
        super(context);
    }

    public AlvazoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlvazoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes effect only when onCreateInputConnection next runs, so a keyboard that is already open
     * keeps its old enter behaviour.
     */
    public void SetMulitlineSubmit(boolean enabled) {
        multilineSubmit = enabled;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super fills outAttrs first; the flag must be cleared afterwards, or super's value would
        // stand.
        InputConnection conn = super.onCreateInputConnection(outAttrs);

        // IME_FLAG_NO_ENTER_ACTION will remove the new line button, remove the flag to add it back
        if(multilineSubmit)
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        return conn;
    }
}
