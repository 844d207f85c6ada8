/*
 * Makes a list row layout checkable by forwarding the Checkable calls to a CompoundButton child
 * with id radio. The button and the two standard text1/text2 text views are looked up once in
 * onFinishInflate, so the row must be inflated from a layout that contains all three. Before
 * inflation finishes, or if an id is absent, the fields stay null and isChecked, setChecked,
 * toggle and setEnabled throw a NullPointerException.
 */
package com.nordetra.nightclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetra.nightclock.free.R;

public class CheckedTwoLineListItem extends LinearLayout implements Checkable {

    private CompoundButton radio;
    private TextView text1View;
    private TextView text2View;

    public CheckedTwoLineListItem(Context context) {
        super(context);
    }

    public CheckedTwoLineListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedTwoLineListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return radio.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        radio.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state is copied to each child so that they draw as disabled along with the
        // row.
        super.setEnabled(enabled);
        radio.setEnabled(enabled);
        text1View.setEnabled(enabled);
        text2View.setEnabled(enabled);
    }

    @Override
    public void toggle() {
        radio.toggle();
    }

    /**
     * Leaving this empty means pressing the row changes only the row's own pressed state, not that
     * of the radio button or the texts.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // the pressed state is not passed on to the children
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        radio = findViewById(R.id.radio);
        text1View = findViewById(android.R.id.text1);
        text2View = findViewById(android.R.id.text2);
    }

    /**
     * Returns the primary text view residing in this layout.
     *
     * @return primary text view
     */
    public TextView getText1() {
        return text1View;
    }

    /**
     * Returns the secondary text view residing in this layout.
     *
     * @return secondary text view
     */
    public TextView getText2() {
        return text2View;
    }
}
