/*
 * Callbacks for an AnimatorCompat's start, end, cancel and repeat, each receiving that animation.
 */
package animation;

public interface AnimatorListenerCompat {
	void onAnimationStart(AnimatorCompat animation);

	void onAnimationEnd(AnimatorCompat animation);

	void onAnimationCancel(AnimatorCompat animation);

	void onAnimationRepeat(AnimatorCompat animation);
}
