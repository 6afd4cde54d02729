/*
 * A TextView counterpart of the floating-hint edit text: the hint is painted as a smaller label
 * above the text whenever text is present, with the same six-frame shrink and grow animation.
 * Unlike the edit text it ignores focus. onTextChanged starts the animations when the text becomes
 * empty or non-empty, and showText or showTextRED choose which shrink colour later text uses.
 * onDraw advances one frame per draw and calls invalidate until the animation ends.
 */
package com.valridex.odriver.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.valridex.odriver.R;

public class FloatingHintTextView extends TextView {
    private final Paint mFloatingHintPaint = new Paint();

    private final float mHintScale;
    private final int mAnimationSteps;
    private final ColorStateList mHintColors;
    private int defaultColor;
    private int currentColor;
    /**
     * Emptiness at the last text change; only transitions start an animation.
     */
    private boolean mWasEmpty;
    private int mAnimationFrame;
    private Animation mAnimation = Animation.NONE;
    /**
     * Shrink mode chosen by showText or showTextRED, used for later transitions to non-empty text.
     */
    private Animation currentAnimation = Animation.NONE;

    public FloatingHintTextView(Context context) {
        this(context, null);
    }

    public FloatingHintTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.floatingHintEditTextStyle);
    }

    public FloatingHintTextView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.floatinghintedittext_hint_scale,
                typedValue, true);
        mHintScale = typedValue.getFloat();
        mAnimationSteps = 6;
        mHintColors = getHintTextColors();
        defaultColor = mHintColors.getDefaultColor();
        currentColor = defaultColor;

        mWasEmpty = TextUtils.isEmpty(getText());

    }

    @Override
    public int getCompoundPaddingTop() {
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // Same label room as the edit text: the font height times the hint scale, added to the top
        // padding.
        int hintHeight = (int) ((metrics.bottom - metrics.top) * mHintScale);
        return super.getCompoundPaddingTop() + hintHeight;
    }

    /**
     * Starts a shrink in the app colour and makes SHRINK the mode for later non-empty transitions.
     */
    public void showText() {
        mAnimation = Animation.SHRINK;

        currentAnimation = Animation.SHRINK;
    }

    /**
     * Same as showText, but ending in the omegagrey colour.
     */
    public void showTextRED() {
        mAnimation = Animation.SHRINKRED;
        currentAnimation = Animation.SHRINKRED;
    }


    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        final boolean isEmpty = TextUtils.isEmpty(getText());
        // Ignores changes that keep the text empty or keep it non-empty.
        if (mWasEmpty == isEmpty) {
            return;
        }

        mWasEmpty = isEmpty;

        // Hidden views record the change without animating.
        if (!isShown()) {
            return;
        }

        // Emptied text grows the label back and hides the hint until the last frame restores it.
        // Filled text shrinks with the mode last chosen, or SHRINKRED when none was chosen.
        if (isEmpty) {
            mAnimation = Animation.GROW;
            setHintTextColor(Color.TRANSPARENT);
        } else {
            if (currentAnimation == Animation.SHRINK)
                mAnimation = Animation.SHRINK;
            else {
                mAnimation = Animation.SHRINKRED;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Early out if the hint text is empty
        if ( TextUtils
                .isEmpty(getHint()))
            return;

        // Early out if nothing is animating and there is no text
        boolean isAnimating = mAnimation != Animation.NONE;
        // Without text, the label is only drawn while an animation runs.
        if (!isAnimating
                && (TextUtils.isEmpty(getText())))
            return;

        // Set up the paint
        mFloatingHintPaint.set(getPaint());
        mFloatingHintPaint.setColor(currentColor);

        // Starting point of the text
        float x = getCompoundPaddingLeft() + getScrollX();
        float headerStartTop = getBaseline();
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // metrics.top is negative, so the label sits one font ascent above the text baseline.
        float headerEndTop = metrics.top + getBaseline() + getScrollY();

        float headerStartTextSize = getTextSize();
        float headerEndTextSize = getTextSize() * mHintScale;

        boolean showHeader = !isAnimating;
        if (showHeader) {
            // No animation, just a simple static label
            mFloatingHintPaint.setTextSize(headerEndTextSize);
            canvas.drawText(getHint().toString(), x, headerEndTop,
                    mFloatingHintPaint);
        } else {
            // Animate from the start position,
            // to the end position, as the animation
            // step grows towards the animation steps
            if (mAnimation == Animation.SHRINK) {

                drawAnimationFrame(canvas, headerStartTextSize,
                        headerEndTextSize, x, headerStartTop, headerEndTop,
                        defaultColor, getContext().getResources().getColor(R.color.appcolor));
            } else if (mAnimation == Animation.SHRINKRED) {
                drawAnimationFrame(canvas, headerStartTextSize,
                        headerEndTextSize, x, headerStartTop, headerEndTop,defaultColor, getContext().getResources().getColor(R.color.omegagrey));
            }
            else {
                // GROW reverses the shrink, from label to baseline and from app colour to the
                // default hint colour.
                drawAnimationFrame(canvas, headerEndTextSize,
                        headerStartTextSize, x, headerEndTop, headerStartTop, getContext().getResources().getColor(R.color.appcolor), defaultColor);
            }

            // Set up the next frame of the animation
            mAnimationFrame++;
            // After six frames (t from 0 to 1 in steps of 0.2) the animation ends, and GROW
            // restores the hint colours.
            if (mAnimationFrame == mAnimationSteps) {
                if (mAnimation == Animation.GROW) {
                    setHintTextColor(mHintColors);
                }

                mAnimation = Animation.NONE;
                mAnimationFrame = 0;
            }

            invalidate();
        }
    }

    /**
     * Interpolates size, baseline and each colour channel for the current frame, and saves the
     * colour in currentColor for the static label.
     */
    private void drawAnimationFrame(Canvas canvas, float from, float to,
                                    float x, float fromY, float toY, int fromColor, int toColor) {
        float textSize = lerp(from, to);
        float translateY = lerp(fromY, toY);
        int color = Color.argb((int) lerp(Color.alpha(fromColor), Color.alpha(toColor)),
                (int) lerp(Color.red(fromColor), Color.red(toColor)),
                (int) lerp(Color.green(fromColor), Color.green(toColor)),
                (int) lerp(Color.blue(fromColor), Color.blue(toColor)));
        mFloatingHintPaint.setTextSize(textSize);
        mFloatingHintPaint.setColor(color);
        currentColor = color;

        canvas.drawText(getHint().toString(), x, translateY,
                mFloatingHintPaint);


    }

    /**
     * t = frame / (steps - 1): frame 2 of six gives t = 0.4, so lerp(30, 15) = 24.
     */
    private float lerp(float a, float b) {
        float t = (float) mAnimationFrame / (mAnimationSteps - 1);
        return (1 - t) * a + t * b;
    }

    private enum Animation {
        NONE, SHRINK, GROW, SHRINKRED
    }
}
