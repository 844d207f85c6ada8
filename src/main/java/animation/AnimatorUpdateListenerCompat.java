/*
 * Callback receiving the AnimatorCompat whenever it reports an update.
 */
package animation;

public interface AnimatorUpdateListenerCompat {
	void onAnimationUpdate(AnimatorCompat animation);
}
