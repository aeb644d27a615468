/*
 * Lets the user pick a colour-matrix preset, preview it as a colour filter on an image, and read
 * the matrix as four channel equations. The caller passes "preset" and, for "Custom", a 20-element
 * "matrix" whose offset column uses a 0 to 1 scale. The activity multiplies those offsets by 255
 * to get the scale ColorMatrix uses, and divides by 255 again for display and for the result.
 * Choosing a preset in the spinner rebuilds colorMatrix with buildColorMatrix, or copies
 * customMatrix for Custom. On back, the chosen preset and matrix are returned only if a selection
 * was made.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class SettingColorMatrixActivity extends AppCompatActivity {

    /**
     * Array order sets the spinner positions. "Custom" has no case in buildColorMatrix; it shows
     * the matrix passed in to onCreate.
     */
    String[] presets = {"Original",  "Grayscale",  "Dark grayscale", "Sepia", "Invert", "Warm", "Cold", "Custom"};
    String selectedPreset = "Original";
    ColorMatrix colorMatrix = new ColorMatrix();
    // The matrix passed in with "Custom", kept so picking Custom again after another preset restores it.
    ColorMatrix customMatrix = new ColorMatrix();
    /**
     * Set by every spinner selection. onBackPressed returns a result only when it is true.
     */
    boolean matrixChanged = false;

    ImageView previewView;
    Spinner presetSpinner;
    SpinnerAdapter presetAdapter;

    /**
     * Starts from the identity matrix, so "Original", "Custom" and any unmatched name return
     * identity. "Sobel" has a case here but no entry in presets, so the spinner never selects it.
     */
    protected static ColorMatrix buildColorMatrix(String pname) {
        ColorMatrix cm = new ColorMatrix();
        
        switch (pname) {
        case "Grayscale": {
            cm.setSaturation(0);
        }
        break;
        case "Dark grayscale": {
            ColorMatrix darker = new ColorMatrix();
            // postConcat applies the halving after desaturation, so every grey value is halved:
            // white at 255 becomes 127.5. Alpha keeps its scale of 1.
            darker.setScale(0.5f, 0.5f, 0.5f, 1.f);
            cm.setSaturation(0);
            cm.postConcat(darker);
        }
        break;
        case "Invert": {
            // Each colour channel becomes 255 minus itself, so 200 becomes 55. Alpha passes
            // through unchanged. The offsets here use the 0 to 255 scale.
            cm.set(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0 });
        }
        break;
        case "Sepia": {
            // Mixes all three channels into each output. The row sums are 1.351 for R, 1.203 for G
            // and 0.937 for B, so white gives about 344 for red before clamping.
            cm.set(new float[] {
                .393f, .769f, .189f, 0, 0,
                .349f, .686f, .168f, 0, 0,
                .272f, .534f, .131f, 0, 0,
                0, 0, 0, 1, 0});
        }
        break;
        case "Warm": {
            // Keeps red and scales green to 91.07% and blue to 87.07%.
            cm.set(new float []{
                1, 0, 0, 0, 0,
                0, .9107f, 0, 0, 0,
                0, 0, .8707f, 0, 0,
                0, 0, 0, 1, 0 });
            }
        break;
        case "Cold": {
            // Scales red to 91.57% and green to 90.35% and keeps blue.
            cm.set(new float []{
                .9157f, 0, 0, 0, 0,
                0, .9035f, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0 });
        }
        break;
        case "Sobel": {
            ColorMatrix cm2 = new ColorMatrix(new float [] {
                    -1, 0, 1, 0, 0,
                    -2, 0, 2, 0, 0,
                    -1, 0, 1, 0, 0,
                    0,  0, 0, 1, 0 });
            ColorMatrix cm3 = new ColorMatrix(new float []{
                    1, 2, 1, 0, 0,
                    0, 0, 0, 0, 0,
                    -1,-2,-1, 0, 0,
                    0,  0, 0, 1, 0 });
            // Each postConcat multiplies from the left, so the result is cm3 times cm2 applied to
            // the identity.
            cm.postConcat(cm2);
            cm.postConcat(cm3);
        }
        break;
        
        case "Original":
        default:
            break;
        }
        return cm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_color_matrix);
        final SettingColorMatrixActivity activity = this;
        final Application app = getApplication();

        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // A missing or empty preset falls back to "Original".
        selectedPreset = bundle.getString("preset");
        if(selectedPreset == null || selectedPreset.length() == 0) {
            selectedPreset = "Original";
        }
        if("Custom".equals(selectedPreset)) {
            float[] matrix = bundle.getFloatArray("matrix");
            // Only a 20-element array is accepted. Otherwise colorMatrix and customMatrix stay at
            // identity. The bundle's array is scaled in place.
            if(matrix != null && matrix.length == 20) {
                // Elements 4, 9, 14 and 19 form the offset column of the row-major 4x5 matrix, so
                // an offset of 0.5 becomes 127.5.
                matrix[4] *= 255f;
                matrix[9] *= 255f;
                matrix[14] *= 255f;
                matrix[19] *= 255f;
                colorMatrix.set(matrix);
                customMatrix.set(matrix);
            }
        }
        else {
            colorMatrix = buildColorMatrix(selectedPreset);
        }
        
        previewView = (ImageView) findViewById(R.id.preview);
        previewView.setImageURI(Uri.parse(this.getApplication().getFilesDir() + "/" + "0"));
        previewView.setImageResource(R.mipmap.ic_widget_notification);

        presetAdapter = new SpinnerAdapter() {

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return presets.length;
            }

            @Override
            public Object getItem(int position) {
                return presets[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = null;
                if(convertView == null) {
                    convertView = view = new TextView(app);
                }
                else
                    view = (TextView) convertView;
                view.setText((String) getItem(position));
                return view;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return null;
            }
        };

        presetSpinner = (Spinner) findViewById(R.id.spiner_preset);
        // The entries come from presets in array order, so spinner positions match the array
        // indices.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, presets);
        presetSpinner.setAdapter(spinnerArrayAdapter);

        // Selects the position whose text matches the incoming preset. If nothing matches, the
        // spinner stays at position 0.
        for(int i = 0; i < presets.length; ++ i) {
            if(presets[i].equals(selectedPreset)) {
                presetSpinner.setSelection(i);
                break;
            }
        }

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                String preset = (String) presetSpinner.getItemAtPosition(position);
                if(preset == null || preset.length() == 0) {
                    preset = "Original";
                }
                boolean updateMatrix = false;
                if(preset != "Custom") {
                    activity.colorMatrix = buildColorMatrix(preset);
                    updateMatrix = true;
                } else {
                    // A copy is used so later changes to colorMatrix cannot alter the stored
                    // custom matrix.
                    activity.colorMatrix = new ColorMatrix(activity.customMatrix);
                    updateMatrix = true;
                }

                activity.matrixChanged = true;
                activity.selectedPreset = preset;
                if(updateMatrix) {
                    activity.previewView.setColorFilter(new ColorMatrixColorFilter(activity.colorMatrix));
                    float [] matrix = activity.colorMatrix.getArray();
                    TextView view = (TextView) findViewById(R.id.matrix);
                    // The offsets are divided by 255 so they show on the same 0 to 1 scale as the
                    // extras: Invert's 255 appears as 1.000.
                    view.setText(String.format("R' = %6.3fR + %6.3fG + %6.3fB + %6.3fA + %6.3f\n" +
                            "G' = %6.3fR + %6.3fG + %6.3fB + %6.3fA + %6.3f\n" +
                            "B' = %6.3fR + %6.3fG + %6.3fB + %6.3fA + %6.3f\n" +
                            "A' = %6.3fR + %6.3fG + %6.3fB + %6.3fA + %6.3f\n",
                            matrix[0], matrix[1], matrix[2], matrix[3], matrix[4]/255,
                            matrix[5], matrix[6], matrix[7], matrix[8], matrix[9]/255,
                            matrix[10], matrix[11], matrix[12], matrix[13], matrix[14]/255,
                            matrix[15], matrix[16], matrix[17], matrix[18], matrix[19]/255));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        if(matrixChanged) {
            float[] matrix = colorMatrix.getArray();
            // A fresh array is used, so dividing the offsets leaves colorMatrix itself unchanged.
            matrix = new float[20];
            System.arraycopy(colorMatrix.getArray(), 0, matrix, 0, 20);
            matrix[4] /= 255f; matrix[9] /= 255f; matrix[14] /= 255f; matrix[19] /= 255f;
            
            Intent resultIntent = new Intent();
            // If no selection was ever made, the activity finishes without setting a result.
            resultIntent.putExtra("preset", selectedPreset);
            resultIntent.putExtra("matrix", matrix);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
