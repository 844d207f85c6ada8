/*
 * Text view that shows the next alarm or a snooze indicator. On long press it offers a snackbar to
 * cancel the snooze or to skip the next alarm. refresh picks the label from the snooze state and
 * the alarm service, and it runs each time the view is attached. A long press acts only when text
 * is shown and the system alarm preference is off. The current time must also have reached the
 * boundary that AlarmIntents.getPreviousSixAm derives from the next trigger.
 */
package com.nordetra.nightclock.widget;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.nordetra.nightclock.AppPreferences;
import com.nordetra.nightclock.NightclockApplication;
import com.nordetra.nightclock.alarm.Alarm;
import com.nordetra.nightclock.alarm.AlarmIntents;
import com.nordetra.nightclock.alarm.AlarmService;
import com.nordetra.nightclock.content.AlarmStore;
import com.nordetra.nightclock.free.R;

/**
 * Shows the next alarm description.
 */
public class NextAlarmView extends AppCompatTextView {

	private AlarmService alarmService;

	public NextAlarmView(Context context) {
		super(context);
		init();
	}

	public NextAlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NextAlarmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			// The alarm service is not looked up in the layout editor, so methods that use it must
			// not run there; onAttachedToWindow shows sample text instead.
			alarmService = ((NightclockApplication) getContext()
					.getApplicationContext()).getAlarmRegistrar();
		}

		setLongClickable(true);
		setHapticFeedbackEnabled(true);
	}

	@Override
	public boolean performLongClick() {
		// Here we handle three cases: alarm snoozale, skip our skip-able alarm
		// and just nothing
		if (!hasText()) {
			return false;
		} else {
			final boolean systemAlarmEnabled = AppPreferences.getInstance(
					getContext()).getUseSystemAlarm().get();

			if (systemAlarmEnabled) {
				return false;
			} else {
				// Above KitKat the snackbar is anchored on the root view; on older levels it is
				// anchored on this view itself.
				final View snackbarParentView = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) ? getRootView()
						: this;

				final Snackbar snackbar = Snackbar.make(snackbarParentView, "",
						Snackbar.LENGTH_LONG); // Snackbar.LENGTH_SHORT
				// would be more
				// precise, but the
				// snackbar animation
				// lasts longer

				long nextTrigger = 0;
				// While snoozed, the snooze time is the trigger and the action cancels the snooze.
				// Otherwise the next stored alarm is offered for skipping.
				if (isSnoozed()) {
					nextTrigger = alarmService.getNextSnoozeTime();
					final String remainingTime = Alarm.formatRemainingTime(
							getResources(), nextTrigger);
					snackbar.setText(
							getResources().getString(R.string.time_to_snooze,
									remainingTime)).setAction(R.string.cancel_snooze_action,
							new View.OnClickListener() {
								@Override
								public void onClick(final View view) {
									alarmService.dismiss();
								}
							});
				} else {
					final Alarm alarm = AlarmStore.getInstance(getContext())
							.getNextAlarm();

					// Return, if alarm could not be created
					if (alarm == null) {
						return false;
					}

					nextTrigger = alarm.getNextTriggerTime();
					// The trigger is copied into a final local for the click handler, and the skip
					// stores it as the alarm's skipUntil value.
					final long skipUntil = nextTrigger;

					snackbar.setText(alarm.getRemainingText(getResources())).setAction(
							R.string.skip_next_action,
							new View.OnClickListener() {
								@Override
								public void onClick(final View view) {
									final ContentValues contentValues = new ContentValues();
									contentValues.put("skipUntil", skipUntil);

									AlarmStore.getInstance(getContext())
											.updateAlarmValues(
													alarm.getAlarmId(),
													contentValues, true);
								}
							});
				}

				/**
				 * Allow the event only once the point in time derived from
				 * the next trigger has been reached
				 */
				final boolean isBetweenNowAndAlarm = (nextTrigger != 0)
						&& (System.currentTimeMillis() >= AlarmIntents
								.getPreviousSixAm(nextTrigger));

				// A trigger of 0 always refuses the press. Otherwise the snackbar shows only once
				// the current time is at or after the derived boundary.
				if (isBetweenNowAndAlarm) {
					snackbar.show();

					// Haptic feedback is played here only when the inherited long-click handling
					// did not consume the event.
					if (!super.performLongClick()) {
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					}

					return true;
				} else {
					return false;
				}
			}
		}
	}

	public void refresh() {
		final String nextAlarmLabel;
		if (isSnoozed()) {
			nextAlarmLabel = getResources().getString(
					R.string.alarm_snoozed_indicator);
		} else {
			nextAlarmLabel = alarmService.getNextAlarmDescription();
		}

		setNextAlarmText(nextAlarmLabel);
	}

	private void setNextAlarmText(final String text) {
		setText(text);

		// Set the padding between icon and text related to visibility
		setCompoundDrawablePadding(hasText() ? getResources()
				.getDimensionPixelSize(R.dimen.next_alarm_drawable_padding) : 0);
	}

	private boolean hasText() {
		// Empty text also sets the drawable padding to zero and makes a long press return false.
		return !TextUtils.isEmpty(getText().toString());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!isInEditMode()) {
			refresh();
		} else {
			setNextAlarmText("Mo., 8:00");
		}
	}

	private boolean isSnoozed() {
		final int nextAlarmType = AppPreferences.getInstance(getContext())
				.getNextAlarmType().get();

		// Snoozed here means the service is snoozing and the next-alarm-type preference equals 2;
		// if either is false, the regular description is shown.
		return alarmService.isSnoozing()
				&& nextAlarmType == 2;
	}
}
