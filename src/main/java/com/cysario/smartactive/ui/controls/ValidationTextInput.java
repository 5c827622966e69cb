/*
 * An EditText that adds a custom error state to its drawable state whenever an error message is
 * set, so state-list backgrounds can style invalid input. Both setError overloads record whether
 * the error is non-null and then refresh the drawable state. That refresh calls
 * onCreateDrawableState, which merges the error state in while hasError is true.
 */
package com.cysario.smartactive.ui.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cysario.smartactive.R;

public class ValidationTextInput extends EditText {
    /**
     * The single state merged into the drawable state while an error is shown.
     */
    private static final int[] ERROR_STATE = {
            R.attr.state_error
    };

    private boolean hasError = false;

    public ValidationTextInput(Context context) {
        super(context);
    }

    public ValidationTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidationTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ValidationTextInput(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setError(CharSequence error) {
        // hasError must be updated before refreshDrawableState so that onCreateDrawableState sees
        // the new value. Passing null clears the error state.
        hasError = error != null;

        super.setError(error);
        refreshDrawableState();
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        hasError = error != null;

        super.setError(error, icon);
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for the error state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (hasError) {
            mergeDrawableStates(drawableState, ERROR_STATE);
        }

        return drawableState;
    }
}
