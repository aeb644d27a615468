/*
 * A composite equalizer panel that stacks an enable check box, a preset spinner, a drawing view
 * and a slider control view, and keeps one EqualizerInfo as the state they all show. State comes
 * in through setCallBack, which pulls it via fetchInfo, or through setEqualizerInfo. updateViews
 * then pushes it into every child. User edits in the children change that state in place and are
 * reported to the CallBack as a copy. Picking a named preset asks the CallBack to apply it and
 * then reads the resulting values back. Touch start and stop on the slider control are forwarded
 * as scroll lock and unlock requests.
 */
package com.evlavan.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class CEqualizerView extends FrameLayout {
    /**
     * The two calls bracket each touch on equalizerCtrl: onLockScroll when it reports a touch
     * start and onUnlockScroll when it reports a touch stop.
     */
    public static interface ILockScrollRequestListener {
        public void onLockScroll();

        public void onUnlockScroll();
    }

    /**
     * fillInfo receives a freshly constructed EqualizerInfo to fill, and fetchInfo ignores its
     * boolean result. onInfoChanged receives a copy that the receiver may keep. onPresetSelected
     * is called only for presets other than "CUSTOM", and fillInfo is called right after it.
     */
    public static interface CallBack {
        public boolean fillInfo(EqualizerInfo equalizerInfo, Object data);

        public void onInfoChanged(EqualizerInfo equalizerInfo, Object data);

        public void onPresetSelected(String presetName, Object data);
    }

    /**
     * Reads the outer presetNames array directly, with one plain TextView per row for both the
     * closed and the drop-down state. Registered observers are not stored, so the spinner is never
     * told that the data changed.
     */
    public class PresetAdapter implements SpinnerAdapter {
        private Context context;
        float            density;

        public PresetAdapter(Context context, float density) {
            this.context = context;
            this.density = density;
        }

        /**
         * A recycled view is cast to TextView and only gets new text. getViewTypeCount is 1, so
         * any recycled view handed back was built by this method.
         */
        private View getPresetView(int index, View reuseView) {
            TextView textView = (TextView)reuseView;
            if (null == reuseView) {
                // The padding is half of 13 scaled pixels. With a density of 2.0 this gives 13 * 2
                // / 2 = 13 px on each side.
                int    padding              = (int)(13.0f * density / 2);

                textView = new TextView(context);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
                textView.setTextColor(0xFFC0C0C0);
                textView.setPadding(padding, padding, padding, padding);
            }

            textView.setText(presetNames[index]);

            return textView;
        }

        @Override
        public int getCount() {
            return presetNames.length;
        }

        @Override
        public View getDropDownView(int index, View reuseView, ViewGroup parent) {
            return getPresetView(index, reuseView);
        }

        @Override
        public Object getItem(int index) {
            return presetNames[index];
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public int getItemViewType(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View reuseView, ViewGroup parent) {
            return getPresetView(index, reuseView);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, and the list never changes order, so they stay stable.
            return true;
        }

        @Override
        public boolean isEmpty() {
            return 0 == presetNames.length;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * The values for one band. Object.clone is enough for a full copy because every field is a
     * primitive.
     */
    public static class BandInfo implements Cloneable {
        public boolean enabled;
        public float   frequency;
        public float   gain;
        public int     index;
        public float   q;

        public BandInfo() {
            this.enabled   = true;
            this.index     = 0;
            this.frequency = 0.0f;
            this.q         = 0.0f;
            this.gain      = 0.0f;
        }

        @Override
        public Object clone() {
            return copy();
        }

        private BandInfo copy() {
            try {
                return (BandInfo)super.clone();
            } catch (CloneNotSupportedException e) {
                // This should never happen
                throw new AssertionError();
            }
        }
    }

    /** 均衡器的信息 */
    public static class EqualizerInfo implements Cloneable {
        /**
         * 32 slots are allocated, but bandCount defaults to 10, and updateViews only reads slots 0
         * to 9.
         */
        public BandInfo[] bands;
        public int        bandCount;
        public boolean    enabled;
        public float      preampGain;
        public String     preset;

        public EqualizerInfo() {
            enabled    = true;
            // Matches presetNames[0], so a default info selects spinner position 0.
            preset     = "CUSTOM";
            preampGain = 0.0f;
            bandCount  = 10;
            bands      = new BandInfo[32];

            for (int i = 0; i < bands.length; ++i) {
                bands[i] = new BandInfo();
            }
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * The copy gets its own bands array and BandInfo objects, so a band changed through either
         * one does not show in the other.
         */
        public final EqualizerInfo copy() {
            try {
                // super.clone copies the scalars and the preset reference. Sharing the String is
                // enough because Strings are immutable.
                EqualizerInfo info = (EqualizerInfo)super.clone();
                info.bands = bands.clone();
                for (int i = 0; i < bands.length; ++i) {
                    info.bands[i] = bands[i].copy();
                }
                return info;
            } catch (CloneNotSupportedException e) {
                // This should never happen
                throw new AssertionError();
            }
        }
    }

    /**
     * callBackData is handed back unchanged as the second argument of every callback.
     */
    CallBack                 callBack;
    Object                   callBackData;
    CEqualizerCtrl           equalizerCtrl;
    CEqualizerDraw           equalizerDraw;
    /**
     * The state the view shows. fetchInfo and setEqualizerInfo replace it as a whole, while the
     * listeners below change its fields in place.
     */
    EqualizerInfo            equalizerInfo    = new EqualizerInfo();
    CheckBox                 enableCheckBox;
    ILockScrollRequestListener lockScrollListener = null;
    PresetAdapter            presetAdapter;
    /**
     * The order matters: index 0 must be "CUSTOM", because onBandChanged selects position 0 to
     * mean custom. updateViews finds the other entries by name.
     */
    String[]                 presetNames      = new String[] { "CUSTOM", "FLAT", "NORMAL", "CLASSIC", "METAL", "POP" };

    Spinner                  presetSpinner;

    public CEqualizerView(Context context) {
        super(context);
        initViews(context);
    }

    public CEqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        enableCheckBox = new CheckBox(context);
        presetSpinner = new Spinner(context);

        equalizerDraw = new CEqualizerDraw(context);
        equalizerCtrl = new CEqualizerCtrl(context);
        // scaledDensity is used so the row padding follows the user's font scale as well as the
        // screen density.
        presetAdapter = new PresetAdapter(getContext(), getResources().getDisplayMetrics().scaledDensity);

        enableCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        enableCheckBox.setText("Enable Equalizer");
        enableCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateViews stores enabled before it calls setChecked, so that echo finds the
                // values equal and reports nothing. Only a real toggle updates the children and
                // the callback.
                if (equalizerInfo.enabled != isChecked) {
                    equalizerInfo.enabled = isChecked;

                    presetSpinner.setEnabled(isChecked);
                    equalizerDraw.setEnabled(isChecked);
                    equalizerCtrl.setEnabled(isChecked);

                    notifyInfoChanged();
                }
            }
        });

        presetSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        presetSpinner.setSelection(0);
        presetSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String preset = (String)presetAdapter.getItem(position);

                // Selections made by updateViews and onBandChanged happen after
                // equalizerInfo.preset already holds the new name, so they stop here without any
                // callback or re-fetch.
                if (!equalizerInfo.preset.equals(preset)) {
                    equalizerInfo.preset = preset;

                    // "CUSTOM" carries no stored values, so only a named preset is passed on.
                    // fetchInfo then replaces equalizerInfo with whatever fillInfo produces and
                    // refreshes the children. Without a callback the name is still stored.
                    if (!preset.equals("CUSTOM") && (null != callBack)) {
                        callBack.onPresetSelected(equalizerInfo.preset, callBackData);

                        fetchInfo();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        presetSpinner.setAdapter(presetAdapter);

        equalizerCtrl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        equalizerCtrl.setOnChangeListener(new CEqualizerCtrl.IOnEqualizerChangeListener() {
            @Override
            public final void onTouchStart() {
                if (null != lockScrollListener) {
                    lockScrollListener.onLockScroll();
                }
            }

            @Override
            public final void onPreampChanged(float gain, boolean fromUser) {
                // Only changes flagged as coming from the user are stored, redrawn and reported.
                if (fromUser) {
                    equalizerInfo.preampGain = gain;
                    equalizerDraw.setPreampGain(gain);
                    equalizerDraw.invalidate();
                    notifyInfoChanged();
                }
            }

            @Override
            public final void onBandChanged(int index, float gain, boolean fromUser) {
                if (fromUser) {
                    // index is used directly as a slot in bands, so it must lie between 0 and 31.
                    equalizerInfo.bands[index].gain = gain;
                    equalizerDraw.setBandInfo(index, equalizerInfo.bands[index]);
                    equalizerDraw.invalidate();

                    // Moving a band by hand turns the selection into "CUSTOM". The switch comes
                    // first, so the report below already carries that name.
                    if (!((String)presetSpinner.getSelectedItem()).equals("CUSTOM")) {
                        equalizerInfo.preset = "CUSTOM";
                        presetSpinner.setSelection(0);
                    }
                    notifyInfoChanged();
                }
            }

            @Override
            public final void onTouchStop() {
                if (null != lockScrollListener) {
                    lockScrollListener.onUnlockScroll();
                }
            }
        });

        // The add order is also the drawing order, so later children paint over earlier ones where
        // their rectangles overlap. Positions are set by hand in onLayout.
        addView(enableCheckBox);
        addView(presetSpinner);
        addView(equalizerDraw);
        addView(equalizerCtrl);
    }

    /**
     * Copies equalizerInfo into every child. It has to run after each replacement of
     * equalizerInfo, or the children show stale values. A preset name not found in presetNames
     * leaves the spinner selection as it was.
     */
    private void updateViews() {
        enableCheckBox.setChecked(equalizerInfo.enabled);
        presetSpinner.setEnabled(equalizerInfo.enabled);

        for (int i = 0; i < presetAdapter.getCount(); ++i) {
            String preset = (String)presetAdapter.getItem(i);

            if (equalizerInfo.preset.equals(preset)) {
                presetSpinner.setSelection(i);
                break;
            }
        }

        equalizerDraw.setEnabled(equalizerInfo.enabled);
        equalizerCtrl.setEnabled(equalizerInfo.enabled);

        equalizerCtrl.setPreampGain(equalizerInfo.preampGain);

        // This pushes bands 0 to 9 regardless of bandCount, and indexes bandSliders the same way.
        for (int i = 0; i < 10; ++i) {
            equalizerDraw.setBandInfo(i, equalizerInfo.bands[i]);

            // Each band gain is converted to a slider position by CEqualizerCtrl.gainToProgress
            // and set directly on the matching slider.
            equalizerCtrl.bandSliders[i].setProgress(CEqualizerCtrl.gainToProgress(equalizerInfo.bands[i].gain));
        }
    }

    /**
     * The receiver gets a detached copy, so it can keep or change it without touching the live
     * state.
     */
    protected final void notifyInfoChanged() {
        if (null != callBack) {
            equalizerInfo.copy();
            callBack.onInfoChanged(equalizerInfo.copy(), callBackData);
        }
    }

    /**
     * Setting a callback pulls state from it right away. Passing null stores null and leaves the
     * current state and children untouched.
     */
    public final void setCallBack(CallBack cb, Object data) {
        callBack     = cb;
        callBackData = data;

        fetchInfo();
    }

    /**
     * Starting from a new EqualizerInfo means any field that fillInfo leaves alone keeps its
     * constructor default, for example preset "CUSTOM" and ten bands.
     */
    protected final void fetchInfo() {
        if (null != callBack) {
            EqualizerInfo info = new EqualizerInfo();

            callBack.fillInfo(info, callBackData);

            equalizerInfo = info.copy();

            updateViews();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        String.format("onLayout( changed[%s], left[%d], top[%d], right[%d], bottom[%d] )",
                      (changed ? "true" : "false"),
                      left,
                      top,
                      right,
                      bottom);
        super.onLayout(changed, left, top, right, bottom);

        Rect contentRect     = new Rect(0, 0, right - left, bottom - top);
        Rect enableBoxRect   = new Rect(contentRect);
        Rect presetRect      = new Rect(contentRect);
        Rect drawControlRect = new Rect(contentRect);
        Rect barControlRect  = new Rect(contentRect);

        enableBoxRect.bottom   = contentRect.top + enableCheckBox.getMeasuredHeight();

        presetRect.left        = contentRect.right - presetSpinner.getMeasuredWidth();
        // The spinner row uses the check box height, not the spinner's own measured height.
        presetRect.bottom      = contentRect.top + enableCheckBox.getMeasuredHeight();

        drawControlRect.top    = enableBoxRect.bottom;
        drawControlRect.bottom = enableBoxRect.bottom + (contentRect.height() - enableBoxRect.height())/2;

        barControlRect.top     = drawControlRect.bottom;

        enableCheckBox.layout(enableBoxRect.left, enableBoxRect.top, enableBoxRect.right, enableBoxRect.bottom);
        presetSpinner.layout(presetRect.left, presetRect.top, presetRect.right, presetRect.bottom);
        equalizerDraw.layout(drawControlRect.left, drawControlRect.top, drawControlRect.right, drawControlRect.bottom);
        equalizerCtrl.layout(barControlRect.left, barControlRect.top, barControlRect.right, barControlRect.bottom);
    }

    public void setEqualizerInfo(EqualizerInfo info) {
        // Stores a copy, so later edits to the caller's object do not reach the view. The callback
        // is not notified.
        equalizerInfo = info.copy();

        updateViews();
    }

    public void setLockScrollRequestListener(ILockScrollRequestListener l) {
        lockScrollListener = l;
    }
}
