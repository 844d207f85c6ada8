/*
 * Wraps the platform ValueAnimator behind the AnimatorCompat interface for API 12 and up.
 * createAnimator builds a float animator running from 0 to 1 and hands it to AnimatorCompatApi12,
 * which forwards each call to it. Listeners are wrapped so that their callbacks receive the compat
 * wrapper instead of the platform Animator. setInterpolator caches the default interpolator of a
 * fresh ValueAnimator and applies it to a view's property animator.
 */
package animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.View;

@TargetApi(12)
class AnimationImplApi12 implements AnimationImpl {
	private TimeInterpolator interpolator;

	/**
	 * Adapts platform lifecycle callbacks to the compat listener, passing the owning wrapper so
	 * that listeners never see the platform Animator.
	 */
	static class AnimatorListenerProxy implements Animator.AnimatorListener {
		final AnimatorListenerCompat listener;
		final AnimatorCompat animatorCompat;

		public AnimatorListenerProxy(AnimatorListenerCompat listener, AnimatorCompat animatorCompat) {
			this.listener = listener;
			this.animatorCompat = animatorCompat;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			listener.onAnimationStart(this.animatorCompat);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			listener.onAnimationEnd(this.animatorCompat);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			listener.onAnimationCancel(this.animatorCompat);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			listener.onAnimationRepeat(this.animatorCompat);
		}
	}

	static class AnimatorCompatApi12 implements AnimatorCompat {
		final Animator animator;

		public AnimatorCompatApi12(Animator animator) {
			this.animator = animator;
		}

		@Override
		public void setTarget(View view) {
			animator.setTarget(view);
		}

		@Override
		public void addListener(AnimatorListenerCompat listener) {
			animator.addListener(new AnimatorListenerProxy(listener, this));
		}

		@Override
		public void setDuration(long duration) {
			animator.setDuration(duration);
		}

		@Override
		public void start() {
			animator.start();
		}

		@Override
		public void cancel() {
			animator.cancel();
		}

		@Override
		public void addUpdateListener(final AnimatorUpdateListenerCompat listener) {
			// Update callbacks exist only on ValueAnimator; for any other animator type the
			// listener is not registered and no error is raised.
			if (this.animator instanceof ValueAnimator) {
				((ValueAnimator) this.animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						listener.onAnimationUpdate(AnimatorCompatApi12.this);
					}
				});
			}
		}

		@Override
		public float getAnimatedFraction() {
			// The cast holds for animators built by createAnimator, which are ValueAnimator
			// instances running from 0 to 1.
			return ((ValueAnimator) this.animator).getAnimatedFraction();
		}
	}

	@Override
	public AnimatorCompat createAnimator() {
		return new AnimatorCompatApi12(ValueAnimator.ofFloat(0, 1));
	}

	@Override
	public void setInterpolator(View view) {
		// The interpolator is fetched once and then reused for every later view.
		if (this.interpolator == null) {
			this.interpolator = (new ValueAnimator()).getInterpolator();
		}

		view.animate().setInterpolator(this.interpolator);
	}
}
