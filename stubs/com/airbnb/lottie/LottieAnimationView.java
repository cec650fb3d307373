// Stand-in for Lottie's animation view: an ImageView that loads the animation asset but renders only its placeholder image.
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LottieAnimationView extends ImageView {
    private String animationJson;
    private boolean animating;

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimation(String assetName) {
        try (InputStream in = getContext().getAssets().open(assetName)) {
            animationJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load animation asset " + assetName, e);
        }
        animating = false;
    }

    public void playAnimation() {
        if (animationJson == null) {
            Log.w("LottieAnimationView", "No animation set, nothing to play");
            return;
        }
        // Only sets a flag and nothing advances, so isAnimating stays true until the next
        // setAnimation, unlike Lottie, which stops at the animation's end unless set to repeat.
        animating = true;
    }

    public boolean isAnimating() {
        return animating;
    }
}
