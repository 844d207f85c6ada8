package animation;

import android.view.View;

/**
 * An animation of a fraction from 0 to 1, on every API level.
 */
public interface AnimatorCompat {
	void setTarget(View view);

	void addListener(AnimatorListenerCompat listener);

	void setDuration(long duration);

	void start();

	void cancel();

	void addUpdateListener(AnimatorUpdateListenerCompat listener);

	float getAnimatedFraction();
}
