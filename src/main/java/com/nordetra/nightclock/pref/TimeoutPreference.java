/*
 * Seek bar preference that disables its dependents when its progress is zero, when its own
 * dependency disables it, or when the base class says to. Both value changes and dependency
 * changes re-announce that state.
 */
package com.nordetra.nightclock.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.nordetra.nightclock.seekbar.SeekBarPreference;

public class TimeoutPreference extends SeekBarPreference {

    private boolean dependencyDisabled = false;

    public TimeoutPreference(Context context, AttributeSet attrs) throws Throwable {

        super(context, attrs);

    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);

        // Stored so shouldDisableDependents can pass this preference's dependency state on to its
        // own dependents.
        dependencyDisabled = disableDependent;

        notifyDependencyChange(shouldDisableDependents());

    }

    @Override
    public boolean shouldDisableDependents() {

        return getProgress() == 0 || dependencyDisabled || super.shouldDisableDependents();

    }

    @Override
    protected void updateValue(int value) {
        super.updateValue(value);

        // Moving the bar to 0 or away from it flips the dependents' enabled state straight away.
        notifyDependencyChange(shouldDisableDependents());

    }

}
