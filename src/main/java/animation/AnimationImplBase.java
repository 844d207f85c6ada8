/*
 * Emulates an animator without Android 3.x animation classes by posting a runnable on the target
 * view about every 16 ms. Each frame computes the fraction as elapsed drawing time over duration
 * and notifies the update listeners. It then posts the next frame, or notifies end once the
 * fraction reaches 1. setTarget must be called before start, because start and every frame read
 * the view's drawing time and post through that view.
 */
package animation;

import android.annotation.TargetApi;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of AnimatorCompat, avoiding Android 3.x dependencies
 */
@TargetApi(9)
class AnimationImplBase implements AnimationImpl {
	private static class AnimatorCompatBase implements AnimatorCompat {
		List<AnimatorListenerCompat> listeners = new ArrayList<AnimatorListenerCompat>();
		List<AnimatorUpdateListenerCompat> updateListeners = new ArrayList<AnimatorUpdateListenerCompat>();
		View view;
		private long duration = 200; // The default value
		private boolean started = false;
		private boolean canceled = false;
		private long startTime;
		private float fraction = 0;

		public AnimatorCompatBase() {}

		private void notifyEnd() {
			// Listeners are notified in reverse order of registration, and the other notify
			// methods do the same.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).onAnimationEnd(this);
			}
		}

		private void notifyStart() {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).onAnimationStart(this);
			}
		}

		private void notifyCancel() {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).onAnimationCancel(this);
			}
		}

		private void notifyUpdate() {
			for (int i = updateListeners.size() - 1; i >= 0; i--) {
				updateListeners.get(i).onAnimationUpdate(this);
			}
		}

		private long currentTime() {
			return view.getDrawingTime();
		}

		private Runnable frameRunnable = new Runnable() {
			@Override
			public void run() {
				// A cancelled animation stops here, so it neither updates nor ends again.
				if (canceled) {
					return;
				}
				long currentTime = currentTime();
				// Example: 100 ms elapsed with the default 200 ms duration gives a fraction of
				// 0.5.
				float newFraction = (currentTime - startTime) * 1 / ((float) duration);
				// A view that has no parent finishes the animation at once instead of scheduling
				// more frames.
				if (newFraction > 1 || view.getParent() == null) {
					newFraction = 1;
				}
				fraction = newFraction;
				notifyUpdate();
				if (fraction >= 1) {
					notifyEnd();
				} else {
					view.postDelayed(frameRunnable, 16); // 1000 / 60 = 16, which
															// means 60 frames
															// per second
				}
			}
		};

		@Override
		public void setTarget(View view) {
			this.view = view;
		}

		@Override
		public void addListener(AnimatorListenerCompat listener) {
			listeners.add(listener);
		}

		@Override
		public void setDuration(long duration) {
			// Duration changes after start are ignored, so a running animation keeps its timing.
			if (!started) {
				this.duration = duration;
			}
		}

		@Override
		public void start() {
			if (!started) {
				started = true;
				notifyStart();
				fraction = 0;
				startTime = currentTime();
				view.postDelayed(frameRunnable, 16);
			}
		}

		@Override
		public void cancel() {
			// A second cancel does nothing. Cancelling before start still notifies end, but not
			// cancel.
			if (!canceled) {
				canceled = true;
				if (started) {
					notifyCancel();
				}
				notifyEnd();
			}
		}

		@Override
		public void addUpdateListener(AnimatorUpdateListenerCompat listener) {
			updateListeners.add(listener);
		}

		@Override
		public float getAnimatedFraction() {
			return fraction;
		}
	}

	@Override
	public AnimatorCompat createAnimator() {
		return new AnimatorCompatBase();
	}

	@Override
	public void setInterpolator(View view) {
		// Nop
	}
}
