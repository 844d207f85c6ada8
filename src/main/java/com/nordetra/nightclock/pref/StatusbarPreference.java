/*
 * Dialog preference for choosing a StatusbarMode, stored by its enum name. The dialog is a
 * single-choice list built from StatusbarOptionAdapter. Tapping a row calls setMode, which lets
 * the change listener veto, then records the index, persists the name and updates the summary.
 * TOGGLE is selectable only while the display timeout is zero. refreshToggleAvailability runs in
 * the constructor and before each dialog, disabling that row otherwise and moving a TOGGLE
 * selection back to SHOW.
 */
package com.nordetra.nightclock.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordetra.nightclock.AppPreferences;
import com.nordetra.nightclock.CheckedTwoLineListItem;
import com.nordetra.nightclock.free.R;

public class StatusbarPreference extends DialogPreference {


    private final StatusbarOptionAdapter optionAdapter;

    private int selectedIndex;

    public StatusbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The key comes from AppPreferences, so the mode is persisted under that setting's key.
        setKey(AppPreferences.getInstance(context).getStatusbarMode().getKey());

        optionAdapter = new StatusbarOptionAdapter(getContext());

        // selectedIndex is still 0 here (SHOW's ordinal), so this call cannot fall back yet.
        refreshToggleAvailability();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A non-negative value is a list position. Negative values are dialog button codes and are
        // left to DialogPreference.
        if (which >= 0) {

            // dialog item clicked
            final StatusbarMode mode = optionAdapter.getMode(which);

            setMode(mode);

            dialog.dismiss();

        } else {

            super.onClick(dialog, which);

        }

    }

    private void refreshToggleAvailability() {

        // Any positive timeout counts: 0 keeps TOGGLE available, while 30 disables it.
        final boolean timeoutEnabled = AppPreferences.getInstance(getContext()).getDisplayTimeout().get() > 0;

        optionAdapter.displayTimeoutEnabled = timeoutEnabled;

        // fall back to SHOW if toggle is no longer available
        if (timeoutEnabled && selectedIndex == StatusbarMode.TOGGLE.ordinal()) {

            // Goes through setMode, so a listener veto leaves TOGGLE selected.
            setMode(StatusbarMode.SHOW);

        }

    }

    public void setMode(StatusbarMode mode) {

        // The listener receives the enum itself, not the persisted string.
        final boolean newStatusbarModeAllowed = callChangeListener(mode);

        if (newStatusbarModeAllowed) {

            // The ordinal equals the adapter position because the adapter lists values() in
            // declaration order.
            selectedIndex = mode.ordinal();

            persistString(mode.toString());

            notifyChanged();

            setSummary(mode.getLabel(getContext()));

        }

    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        refreshToggleAvailability();

        // Checks the row at selectedIndex and passes taps to onClick above.
        builder.setSingleChoiceItems(optionAdapter, selectedIndex, this);

        // Removes the OK button, since choosing a row already saves and dismisses.
        builder.setPositiveButton(null, null);

    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        // Without an XML default, SHOW is used.
        final String defaultMode = defaultValue != null ? (String) defaultValue : StatusbarMode.SHOW.toString();

        final StatusbarMode mode;
        if (restorePersistedValue) {

            mode = StatusbarMode.fromString(getPersistedString(defaultMode));

        } else {

            mode = StatusbarMode.fromString(defaultMode);

            persistString(defaultMode);

        }

        // values() follows ordinal order, so the loop leaves selectedIndex equal to
        // mode.ordinal().
        final StatusbarMode[] values = StatusbarMode.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == mode) {

                selectedIndex = i;
                setSummary(values[i].getLabel(getContext()));
                break;

            }
        }

    }


    public enum StatusbarMode {
        SHOW(R.string.prefs_style_statusbar_show),
        HIDE(R.string.prefs_style_statusbar_hide),
        TOGGLE(R.string.prefs_style_statusbar_toggle),
        ;

        private final int labelRes;

        StatusbarMode(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * A null name falls back to SHOW. Any other name must match a constant exactly, because
         * valueOf's IllegalArgumentException passes to the caller.
         */
        static StatusbarMode fromString(String modeString) {

            StatusbarMode mode;

            try {

                mode = StatusbarMode.valueOf(modeString);

            } catch (NullPointerException e) {

                mode = SHOW;

            }

            return mode;

        }

        String getLabel(Context context) {
            return context.getString(labelRes);
        }

    }


    private static class StatusbarOptionAdapter extends BaseAdapter {

        /**
         * Row i is always modes[i], so list positions equal ordinals.
         */
        private static final StatusbarMode[] modes = StatusbarMode.values();
        private final Context context;
        /**
         * Set by the preference before each dialog. When true, the TOGGLE row is greyed out and
         * cannot be tapped.
         */
        boolean displayTimeoutEnabled = false;

        public StatusbarOptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return modes.length;
        }

        @Override
        public Object getItem(int pos) {
            return getMode(pos);
        }

        public StatusbarMode getMode(int pos) {
            return modes[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 uses the plain single-choice row and type 1 the two-line TOGGLE row, so
            // recycled views always match their layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getMode(position) == StatusbarMode.TOGGLE ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            switch (getMode(position)) {
                case TOGGLE:

                    return !displayTimeoutEnabled;

                case SHOW:
                case HIDE:

                    return true;

                default:
                    return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View reusableView, ViewGroup parent) {

            if (reusableView == null) {

                // Inflation happens only without a recycled view. The view type ensures a recycled
                // view already has this position's layout.
                final int layoutRes = getItemViewType(position) == 0 ? android.R.layout.select_dialog_singlechoice : R.layout.select_dialog_item_2;

                reusableView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

            }

            final StatusbarMode mode = getMode(position);

            if (getMode(position) == StatusbarMode.TOGGLE) {

                final CheckedTwoLineListItem item = (CheckedTwoLineListItem) reusableView;

                item.setEnabled(!displayTimeoutEnabled);

                // label
                item.getText1().setText(mode.getLabel(context));

                // The second line's text depends on whether the timeout is on.
                final int subTextRes = displayTimeoutEnabled ? R.string.prefs_style_display_timeout_not_disabled : R.string.prefs_style_statusbar_toggle_enabled;
                item.getText2().setText(context.getString(subTextRes));

                // allow the sub text to wrap
                item.getText2().setSingleLine(false);

            } else {

                // label
                final TextView text = (TextView) reusableView;

                text.setText(mode.getLabel(context));

            }

            return reusableView;

        }

    }


}
