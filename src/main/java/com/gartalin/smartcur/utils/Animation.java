/*
 * Builds a 500 ms horizontal shake for a view: translationX swings between minus and plus the
 * spacing_medium dimension and ends back at zero. The animator is returned unstarted.
 */
package com.gartalin.smartcur.utils;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.gartalin.smartcur.R;

public class Animation {
    public static ObjectAnimator jitterWirhLR(View view){//抖动

        int padding = view.getResources().getDimensionPixelOffset(R.dimen.spacing_medium);

        Keyframe k0 = Keyframe.ofFloat(0f, 0);
        // Interior keyframes sit 0.16 apart from 0.1 to 0.9 and alternate sign, so a 24 px padding
        // gives -24, 24, -24, 24, -24, 24 before settling.
        Keyframe k1 = Keyframe.ofFloat(.1f, -padding);

        Keyframe k2 = Keyframe.ofFloat(.26f, padding);
        Keyframe k3 = Keyframe.ofFloat(.42f, -padding);

        Keyframe k4 = Keyframe.ofFloat(.58f, padding);
        Keyframe k5 = Keyframe.ofFloat(.74f, -padding);

        Keyframe k6 = Keyframe.ofFloat(0.9f, padding);
        Keyframe k7 = Keyframe.ofFloat(1.0f, 0);

        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, k0, k1, k2, k3, k4, k5, k6, k7);

        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
    }
}
