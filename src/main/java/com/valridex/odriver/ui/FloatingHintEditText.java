/*
 * Draws an EditText's hint as a smaller floating label above the typed text and animates it
 * between the hint position and the label position. getCompoundPaddingTop reserves the space, and
 * onDraw paints the label while the ordinary hint is made transparent so it is not drawn twice.
 * showText, showTextRED, hideText, focus changes and text changes only pick an animation. onDraw
 * then advances it one frame per draw and calls invalidate until six frames have run. currentColor
 * carries the last interpolated colour into later static draws.
 */
package com.valridex.odriver.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.valridex.odriver.R;

public class FloatingHintEditText extends EditText {
    private final Paint mFloatingHintPaint = new Paint();

    private final float mHintScale;
    private final int mAnimationSteps;
    private final ColorStateList mHintColors;
    private int defaultColor;
    private int currentColor;
    /**
     * Whether the text was empty at the last text change, so only empty/non-empty transitions
     * start animations.
     */
    private boolean mWasEmpty;
    private int mAnimationFrame;
    /**
     * Animation that onDraw is playing; NONE means a static label or no label.
     */
    private Animation mAnimation = Animation.NONE;
    /**
     * Remembers a red shrink requested through showTextRED so that focusing an empty field can
     * replay it.
     */
    private Animation currentAnimation = Animation.NONE;

    public FloatingHintEditText(Context context) {
        this(context, null);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.floatingHintEditTextStyle);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        TypedValue typedValue = new TypedValue();
        // Reads the label scale as a float from a dimen resource, resolving references.
        getResources().getValue(R.dimen.floatinghintedittext_hint_scale,
                typedValue, true);
        mHintScale = typedValue.getFloat();
        mAnimationSteps = 6;
        mHintColors = getHintTextColors();
        defaultColor = mHintColors.getDefaultColor();
        currentColor = defaultColor;

        mWasEmpty = TextUtils.isEmpty(getText());
        // Text present at creation already gets the floating label, so the ordinary hint is
        // hidden.
        if (!mWasEmpty) {
            setHintTextColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getCompoundPaddingTop() {
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // Adds room for the label above the text: with a font top of -30, a bottom of 8 and a
        // scale of 0.5, 19 pixels are added to the usual top padding.
        int hintHeight = (int) ((metrics.bottom - metrics.top) * mHintScale);
        return super.getCompoundPaddingTop() + hintHeight;
    }

    /**
     * Starts the shrink into the label in the app colour and hides the ordinary hint; onDraw runs
     * the frames.
     */
    public void showText() {
        mAnimation = Animation.SHRINK;
        setHintTextColor(Color.TRANSPARENT);
    }

    public void showTextRED() {
        mAnimation = Animation.SHRINKRED;
        currentAnimation = Animation.SHRINKRED;
        setHintTextColor(Color.TRANSPARENT);
    }

    /**
     * Only selects GROW; the ordinary hint returns once the last frame has been drawn.
     */
    public void hideText() {
        mAnimation = Animation.GROW;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        final boolean isEmpty = TextUtils.isEmpty(getText());
        // Text that stays empty re-selects GROW; text that stays non-empty needs no change.
        if (mWasEmpty == isEmpty) {
            if (isEmpty) {
                hideText();
            }
            return;
        }

        mWasEmpty = isEmpty;

        // The new emptiness is recorded even while hidden, but no animation starts for a view that
        // is not on screen.
        if (!isShown()) {
            return;
        }

        // Emptied while unfocused: the label grows back into the hint, which GROW restores.
        if (isEmpty && !isFocused()) {
            hideText();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Focus hides the ordinary hint, and focusing an empty field replays a red shrink if
        // showTextRED was called before. Losing focus while empty starts GROW.
        if (focused) {
            if (mWasEmpty) {
                if (currentAnimation == Animation.SHRINKRED)
                    mAnimation = Animation.SHRINKRED;
                else if (currentAnimation == Animation.SHRINK)
                    mAnimation = Animation.SHRINK;
            }

            setHintTextColor(Color.TRANSPARENT);
        } else if (mWasEmpty) {
            mAnimation = Animation.GROW;
            setHintTextColor(Color.TRANSPARENT);
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Early out if the hint text is empty

        if ( TextUtils
                .isEmpty(getHint()))
            return;

        // Early out if nothing is animating and there is neither text nor focus
        boolean isAnimating = mAnimation != Animation.NONE;
        if (!isAnimating
                && (TextUtils.isEmpty(getText()) && !isFocused()))
            return;

        // Set up the paint
        mFloatingHintPaint.set(getPaint());
        mFloatingHintPaint.setColor(currentColor);

        // Starting point of the text
        float x = getCompoundPaddingLeft() + getScrollX();
        float headerStartTop = getBaseline();
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // metrics.top is negative, so the label baseline sits one font ascent above the text
        // baseline, shifted by the vertical scroll.
        float headerEndTop = metrics.top + getBaseline() + getScrollY();

        float headerStartTextSize = getTextSize();
        float headerEndTextSize = getTextSize() * mHintScale;

        boolean showHeader = !isAnimating;
        // The static label is drawn at its final size in currentColor, the colour the last
        // animation ended on.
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
                        defaultColor, getResources().getColor(R.color.appcolor));
            } else if (mAnimation == Animation.SHRINKRED) {
                drawAnimationFrame(canvas, headerStartTextSize,
                        headerEndTextSize, x, headerStartTop, headerEndTop,defaultColor, getResources().getColor(R.color.omegagrey));
            }
            else {
                // GROW runs the shrink backwards, from label size, position and app colour to text
                // size, baseline and the default hint colour.
                drawAnimationFrame(canvas, headerEndTextSize,
                        headerStartTextSize, x, headerEndTop, headerStartTop, getResources().getColor(R.color.appcolor), defaultColor);
            }

            // Set up the next frame of the animation
            mAnimationFrame++;
            // Frames 0 to 5 are drawn; after frame 5 the counter reaches 6 and resets. GROW then
            // restores the hint colours so the ordinary hint replaces the label.
            if (mAnimationFrame == mAnimationSteps) {
                if (mAnimation == Animation.GROW) {
                    setHintTextColor(mHintColors);
                }

                mAnimation = Animation.NONE;
                mAnimationFrame = 0;
            }

            // Requests the next frame. After the reset, this last redraw paints the static label,
            // or nothing once an emptied, unfocused field has grown back.
            invalidate();
        }
    }

    /**
     * Draws one frame with size and baseline interpolated at the current frame, and keeps the
     * resulting colour in currentColor.
     */
    private void drawAnimationFrame(Canvas canvas, float from, float to,
                                    float x, float fromY, float toY, int fromColor, int toColor) {
        float textSize = lerp(from, to);
        float translateY = lerp(fromY, toY);
        // Colours are interpolated channel by channel, so middle frames lie between both ends.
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
     * Linear interpolation with t = frame / (steps - 1). With six steps t runs 0, 0.2 up to 1.0,
     * so frame 3 gives t = 0.6 and lerp(10, 20) = 16. mAnimationSteps must be above 1.
     */
    private float lerp(float a, float b) {
        float t = (float) mAnimationFrame / (mAnimationSteps - 1);
        return (1 - t) * a + t * b;
    }

    /**
     * SHRINK and SHRINKRED both move the hint up into the label and differ only in end colour;
     * GROW moves it back.
     */
    private enum Animation {
        NONE, SHRINK, GROW, SHRINKRED
    }
}
