/*
 * Stores a color as an int preference and shows it in the summary as a tinted bar. The dialog
 * holds a single ColorPickerView. A color is saved when the view reports a selection (which also
 * closes the dialog), when OK is pressed, or when the neutral button resets it to white. Each path
 * goes through saveColor, which forces full opacity, lets the change listener veto, then persists
 * the color and refreshes the summary.
 */
package com.nordetra.nightclock.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.nordetra.nightclock.free.R;

/**
 * A {@link android.preference.Preference} that displays a dialog and
 * allows for the selection of a color.
 */
public class ColorPickerPreference extends DialogPreference implements ColorPickerView.OnColorChangedListener {

  /**
   * Set only in onSetInitialValue. Serves as the fallback when the dialog reads the persisted
   * value.
   */
  private int currentColor = Color.WHITE;
  private ColorPickerView colorView;

  public ColorPickerPreference(Context context, AttributeSet attrs) {

      this(context, attrs, android.R.attr.preferenceStyle);

  }

  public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);

  }

  private void updateSummary(final int color) {

      // Four block characters, tinted below, act as a color swatch.
      SpannableString summary = new SpannableString("\u2585\u2585\u2585\u2585");

      summary.setSpan(new ForegroundColorSpan(color), 0, summary.length(), 0);

      setSummary(summary);

  }

  @Override
  public void onColorSelected(int color) {

    saveColor(color);

    getDialog().dismiss();

  }

  @Override
  protected View onCreateDialogView() {

    LinearLayout.LayoutParams params;
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);

    colorView = new ColorPickerView(getContext());
    colorView.setId(1);
    colorView.setListener(this);
    // Starts on the persisted color, or on currentColor if nothing is stored.
    colorView.setColor(getPersistedInt(currentColor));

    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.bottomMargin = 10;
    params.topMargin = 10;
    colorView.setLayoutParams(params);

    layout.addView(colorView);

    return layout;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {

    if (positiveResult) {

        int color = colorView.getColor();

        saveColor(color);

    }

  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {

    // Reads the XML default as a color, using white if the attribute is undefined.
    return a.getColor(index, Color.WHITE);

  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

    super.onPrepareDialogBuilder(builder);
    builder.setPositiveButton(android.R.string.ok, this);
    builder.setNegativeButton(android.R.string.cancel, this);

    // The reset also goes through saveColor, so the change listener can still veto white.
    builder.setNeutralButton(R.string.prefs_style_fontSize_white, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            saveColor(Color.WHITE);
        }
    });

    // remove the title since it takes so much space
    builder.setTitle(null);

  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

      // The cast expects the Integer returned by onGetDefaultValue. A missing default means white.
      int initialColor = defaultValue == null ? Color.WHITE : (Integer) defaultValue;

      if (restoreValue) {

        currentColor = getPersistedInt(initialColor);

      } else {

        currentColor = initialColor;

        // Persisting here means later restores find a stored value.
        persistInt(initialColor);

      }

      updateSummary(currentColor);

  }

  private void saveColor(int color) {

      // make the color fully opaque
      color |= 0xff000000;

      // we need to check if the listener vetoes the change
      if (callChangeListener(color)) {

          persistInt(color);

          // notifyChanged followed by the summary update lets the list redraw with the new swatch.
          notifyChanged();

          updateSummary(color);

      }

  }

}
