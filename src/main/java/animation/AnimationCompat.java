/*
 * Picks one animation implementation once, by platform level (level 12 or newer gets the platform
 * animator), and forwards both static calls to it.
 */
package animation;

import android.view.View;

public final class AnimationCompat {
	private static AnimationImpl impl;

	static {
		if (android.os.Build.VERSION.SDK_INT >= 12) {
			impl = new AnimationImplApi12();
		} else {
			impl = new AnimationImplBase();
		}
	}

	public static AnimatorCompat createAnimator() {
		return impl.createAnimator();
	}

	public static void setInterpolator(final View view) {
		impl.setInterpolator(view);
	}
}
