package com.evlavan.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

/**
 * <p/>
 * SelectSpinner has two kinds of listeners.
 * one of which is user implemented which is compatible with system api. it is invoked when an item is selected via motion or programmatically.
 * the other is OnSelectSpinnerListener, tied to selections that follow a user click.
 */
public class SelectSpinner extends Spinner {

    /**
     * select spinner listener for user interface
     */
    public interface OnSelectSpinnerListener {

    }

    /**
     * The caller's listener is stored here because the real listener slot holds the wrapper set in
     * initListener.
     */
    private AdapterView.OnItemSelectedListener userItemSelectedListener;
    private boolean userSelecting = false;

    /**
     * select spinner listener for user interface
     */
    private List<SelectSpinner.OnSelectSpinnerListener> onSelectListeners;

    public SelectSpinner(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        initListener();
    }

    public SelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public SelectSpinner(Context context) {
        super(context);
        initListener();
    }

    private void initListener() {
        // Uses super because the overridden setter only stores the listener.
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (userItemSelectedListener != null)
                    userItemSelectedListener.onItemSelected(parent, view, position, id);

                // Only the first selection after a click counts as user-made. The flag is cleared
                // so later programmatic selections do not count.
                if (userSelecting && onSelectListeners != null) {
                    for (SelectSpinner.OnSelectSpinnerListener onSelectListener : onSelectListeners) {

                    }
                    userSelecting = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (userItemSelectedListener != null)
                    userItemSelectedListener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public boolean performClick() {
        // Set before super.performClick so the selection that follows is recognised as a user
        // selection.
        userSelecting = true;
        // before performing click which will raise default onSelect event.

        if (onSelectListeners != null)
            for (SelectSpinner.OnSelectSpinnerListener onSelectListener : onSelectListeners) {

            }

        return super.performClick();
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // Not passed to super, because that would replace the wrapper that forwards to this
        // listener.
        userItemSelectedListener = listener;
    }
}
