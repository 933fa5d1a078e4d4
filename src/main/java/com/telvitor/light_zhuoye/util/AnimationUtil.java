/*
 * Static factories for view animations: an alpha pulse and a centred rotation that both loop
 * forever, and a centred scale that plays once and holds its last frame. Each call builds new
 * objects, so separate views can run their own copies independently.
 */
package com.telvitor.light_zhuoye.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 *
 * 动画类
 */

public class AnimationUtil {

    /**
     * 获取alpha动画
     * @param duration
     * @param start
     * @param end
     * @return
     */
    public static Animation getAlphaAnimation(int duration, float start, float end){
        Animation alphaAnimation = new AlphaAnimation(start, end);
        alphaAnimation.setDuration(duration);   // 设置动画时间
        alphaAnimation.setRepeatCount(Animation.INFINITE);  //无限循环
        alphaAnimation.setRepeatMode(Animation.REVERSE);    //重放的时候进行反向播放
        // Linear timing keeps the fade rate constant, so a call like (1000, 1f, 0.2f) fades down
        // for 1 s, then back up for 1 s, and repeats until the animation is cleared.
        alphaAnimation.setInterpolator(new LinearInterpolator());
        return alphaAnimation;
    }

    /**
     * 无限旋转动画
     * @return
     */
    public static Animation getRotateAnimation(int duration){
        // Passing true makes the child use the set's interpolator, so the linear one set below
        // gives a constant turning speed.
        AnimationSet animationSet = new AnimationSet(true);
        // Pivots at half the view's own width and height, so the view spins about its centre.
        Animation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        // The child's infinite count drives the looping; since 360° and 0° look the same, RESTART
        // gives an unbroken spin.
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setRepeatMode(Animation.RESTART);
        animationSet.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(rotateAnimation);
        return animationSet;
    }

    /**
     * 执行一次的缩放动画
     *
     * @return
     */
    public static Animation getScaleAnimation(int duration, float start, float end) {
        AnimationSet animationSet = new AnimationSet(true);
        // The same start and end apply to both axes about the centre, e.g. (300, 1f, 1.2f) grows
        // the view evenly by 20% and then holds that size.
        Animation scaleAnimation = new ScaleAnimation(start, end, start, end,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(true); //停在结束的时候
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(duration);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(true);
        return animationSet;
    }

}
