/*
 * A countdown view: it plays a Lottie animation matched to the chosen countdown length, animates
 * the number text and shows a sport icon. startCountdown reads the length from shared preferences
 * and runs the opening animation. The caller then drives each tick through setCountDown, counting
 * from the full length down to 0. At 1 the text turns to "GO !" after half a second, and at 0 the
 * listener's onCountdownFinished fires half a second later, so the listener must be set before the
 * last tick.
 */
package com.jalvonex.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jalvonex.android.R;
import com.jalvonex.android.model.Run;

public class CircularProgressBar extends FrameLayout {
    private ProgressCounterListener progressListener;
    /**
     * Countdown length in seconds; it is 5 until loadCountdownSetting reads the saved value.
     */
    private int countdownSeconds;

    private LottieAnimationView countDownAnim;
    private TextView countDownText;

    private ImageView sportImage;

    public CircularProgressBar(Context context) {
        this(context, null, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        countdownSeconds = 5;
        inflate(context, R.layout.circular_android_progress_bar, this);
        countDownAnim = (LottieAnimationView) findViewById(R.id.count_down_anim);
        countDownText = (TextView) findViewById(R.id.count_down);
        sportImage = (ImageView) findViewById(R.id.selected_sport_img);

        countDownText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
    }

    public void setProgressCounterListener(ProgressCounterListener listener) {
        progressListener = listener;
    }


    public void setCountDown(int count) {
        // Positive counts are shown as text. A count of 0 changes nothing here, so the text still
        // reads "GO !" from the previous tick.
        if(count > 0)
            countDownText.setText(count+"");
        // The animation starts on the first tick, when the count equals the configured length;
        // example: with 10 saved, setCountDown(10) starts it.
        if(count == countdownSeconds )
            countDownAnim.playAnimation();
        if(count == 1) {
            // new Handler() binds to the calling thread's looper, so ticks must come from a looper
            // thread such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownText.setText("GO !");
                }
            }, 500);
        }
        if(count == 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressListener.onCountdownFinished();
                }
            }, 500);
        }
    }

    public void setSportIcon(Drawable drawable) {
        sportImage.setImageDrawable(drawable);
    }

    /**
     * Maps each sport type to its icon. A sport type with no case here leaves the current image as
     * it is.
     */
    public void setSportIcon(Run.SportType sportType) {
        Drawable icon = null;
        switch (sportType) {
            case BICYCLE:
                icon = getResources().getDrawable(R.drawable.icon_sport_40x40_bike_rouge_3x);
                break;
            case CROSS_COUNTRY_SKIING:
                icon = getResources().getDrawable(R.drawable.icon_sport_40x40_ski_fond_rouge_3x);
                break;
            case OTHER:
                icon = getResources().getDrawable(R.drawable.icon_sport_40x40_autres_rouge_3x);
                break;
            case SKI:
                icon = getResources().getDrawable(R.drawable.icon_sport_40_40_ski_alpin_rouge_3x);
                break;
            case SKI_TOURING:
                icon = getResources().getDrawable(R.drawable.icon_sport_40x40_ski_rando_rouge_3x);
                break;
            case SNOWBOARD:
                icon = getResources().getDrawable(R.drawable.icon_sport_40x40_snowboard_rouge_3x);
                break;
        }

        if(icon != null)
            sportImage.setImageDrawable(icon);

    }

    /**
     * Must run before the ticks, since it loads the length that setCountDown compares against and
     * picks the animation file.
     */
    public void startCountdown() {
        loadCountdownSetting();
        countDownText.setText(countdownSeconds+"");
        countDownText.setAlpha(1);
        countDownAnim.setScaleX(0.2f);
        countDownAnim.setScaleY(0.2f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(countDownAnim, "scaleX", 1);
        scaleX.setDuration(200);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(countDownAnim, "scaleY", 1);
        scaleY.setDuration(200);
        // Order: the circle scales from 20% to full size in 200 ms. The text then jumps down 70 px
        // in 1 ms, slides to -75 over 500 ms and settles at +5 over 200 ms.
        ObjectAnimator countDownTextAnim = ObjectAnimator.ofFloat(countDownText, "translationY", 70);
        countDownTextAnim.setDuration(1);
        ObjectAnimator countDownTextAnimBack = ObjectAnimator.ofFloat(countDownText, "translationY", -75);
        countDownTextAnimBack.setDuration(500);
        ObjectAnimator countDownTextAnimBack2 = ObjectAnimator.ofFloat(countDownText, "translationY", 5);
        countDownTextAnimBack2.setDuration(200);
        // Delayed by the full length. With 5 s, the text drops to +60 and fades out over 1 s,
        // starting 5 s after the 1 ms jump, which is about when the count ends.
        ObjectAnimator countDownTextDisappear = ObjectAnimator.ofFloat(countDownText, "translationY", 60).setDuration(1000);
        countDownTextDisappear.setStartDelay(countdownSeconds * 1000);
        ObjectAnimator countDownTextDisappearAlpha = ObjectAnimator.ofFloat(countDownText, "alpha", 0).setDuration(1000);
        countDownTextDisappearAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        countDownTextDisappearAlpha.setStartDelay(countdownSeconds * 1000);
        AnimatorSet scaleAnim = new AnimatorSet();
        scaleAnim.play(scaleX).with(scaleY).before(countDownTextAnim);
        scaleAnim.play(countDownTextAnim).with(countDownTextDisappear).with(countDownTextDisappearAlpha);
        scaleAnim.play(countDownTextAnim).before(countDownTextAnimBack);
        scaleAnim.play(countDownTextAnimBack).before(countDownTextAnimBack2);
        scaleAnim.start();
        scaleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Reads the countdown preference, defaulting to 5. Only 5, 10, 15 and 20 have animation files
     * here, so any other saved value is still used as the length but keeps the previously set
     * animation.
     */
    private void loadCountdownSetting() {
        SharedPreferences prefs = getContext().getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);
        countdownSeconds = prefs.getInt("countdown", 5);
        switch (countdownSeconds) {
            case 5:
                countDownAnim.setAnimation("count_down_5.json");
                break;
            case 10:
                countDownAnim.setAnimation("count_down_10.json");
                break;
            case 15:
                countDownAnim.setAnimation("count_down_15.json");
                break;
            case 20:
                countDownAnim.setAnimation("count_down_20.json");
                break;
        }
    }

    public interface ProgressCounterListener {
        void onCountdownFinished();
    }

}
