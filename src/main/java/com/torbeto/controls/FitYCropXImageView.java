package com.torbeto.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Scales its picture to its height and crops the width (CENTER_CROP on a view at least as tall,
 * for its width, as the picture). A picture narrower than the view is scaled up to fill the width.
 */
public class FitYCropXImageView extends ImageView {
    public FitYCropXImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable d = getDrawable();
        // No drawable, no intrinsic size (a color drawable reports -1), or a height fixed by the
        // parent: the size from ImageView stands.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            return;
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Never shorter than the picture itself. Picture 200x100 in 400 px of width: 400*100/200 =
        // 200, and max(100, 200) = 200.
        int height = Math.max(d.getIntrinsicHeight(), width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
        setMeasuredDimension(getMeasuredWidth(),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }
}
