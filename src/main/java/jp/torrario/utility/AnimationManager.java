/*
 * Builds vertical slide animations for a panel. Both public factories pass Y offsets, measured in
 * multiples of the view's own height, to one helper that makes a 300 ms TranslateAnimation with no
 * horizontal movement. An offset of -1.0 places the view one full height above its resting spot.
 */
package jp.torrario.utility;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for the search panel, which drops down from under the menu bar.
 */
public class AnimationManager {
	private static final long DURATION = 300;

	public static Animation slideDownAnimation() {
		return slideAnimation(-1.0f, 0.0f);
	}

	public static Animation slideUpAnimation() {
		return slideAnimation(0.0f, -1.0f);
	}

	private static Animation slideAnimation(float fromYDelta, float toYDelta) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
		animation.setDuration(DURATION);
		return animation;
	}
}
