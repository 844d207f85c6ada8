package animation;

import android.view.View;

interface AnimationImpl {
	AnimatorCompat createAnimator();

	void setInterpolator2(View view);
}
