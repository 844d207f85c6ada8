/*
 * Contract for creating an AnimatorCompat and setting a view's interpolator.
 */
package animation;

import android.view.View;

interface AnimationImpl {
	AnimatorCompat createAnimator();

	void setInterpolator(View view);
}
