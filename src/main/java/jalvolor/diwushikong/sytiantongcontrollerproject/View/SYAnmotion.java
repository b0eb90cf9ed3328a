/*
 * Gives quick press feedback. The view shrinks to 80% around its centre and fades to 80% opacity,
 * then both changes reverse back to normal.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class SYAnmotion {

    public static void animScaleIn(View view){
        // Pivots of 0.5 relative to the view's own size keep the shrink centred.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f,
                0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // 50 ms forward plus one reversed repeat comes to about 100 ms. With fill-after, the view
        // ends at its original scale and opacity.
        scaleAnimation.setDuration(50);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(1);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0.8f);
        alphaAnimation.setDuration(50);
        alphaAnimation.setRepeatCount(1);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setFillAfter(true);
        // true makes the set share one interpolator across both animations.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        // A null view is ignored, and no animation starts.
        if(view != null){
            view.startAnimation(animationSet);
        }
    }
}
