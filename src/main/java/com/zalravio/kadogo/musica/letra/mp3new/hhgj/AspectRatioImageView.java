/*
 * Measures an image view so that its drawable keeps its proportions, optionally capped by a
 * fraction of an ancestor's size. The constructor reads the layout attributes once into final
 * fields: an adjust bitmask, an ancestor ID and two ratios. onMeasure first derives the largest
 * content box from the incoming specs minus padding. It shrinks that box to the ancestor's scaled
 * size when configured, then passes exact specs computed from the drawable's intrinsic size to
 * ImageView's own measuring. In every other case the original specs pass through unchanged.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView subclass that can override its width and/or height measurement
 * so that the image keeps its aspect ratio. A target view (an ancestor) can
 * also be set; the image view is then limited to a fraction of that view's
 * width or height.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the adjust attribute; when set alone, the width spec is kept and the height is
     * derived from it.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of the adjust attribute; when set alone, the height spec is kept and the width is
     * derived from it. The value 3 sets both flags and fits the drawable inside both limits.
     */
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * A value of -1 means no ancestor is used for limiting.
     */
    private final int ratioTargetId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth   = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight  = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        ratioTargetId = ta.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        widthRatio    = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio   = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int origWidth = MeasureSpec.getSize(widthMeasureSpec);
        int origHeight = MeasureSpec.getSize(heightMeasureSpec);
        int padHoriz = getPaddingLeft() + getPaddingRight();
        int padVert = getPaddingTop() + getPaddingBottom();
        // These are content-box limits, the spec size minus padding, held as doubles so the
        // scaling below keeps fractions until the final rounding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padHoriz;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padVert;
        // The ancestor lookup runs only when an ID is set and at least one ratio differs from 1.0;
        // with both ratios at 1.0, no limit is applied even if a target is named.
        if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up until it meets a parent that is not a View, such as the view root, so an ID
            // that matches no ancestor leaves the limits untouched.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead, which
                        // may still be 0 on a first pass.
                        int w = (lp.width > 0) ? lp.width : view.getMeasuredWidth();
                        int h = (lp.height > 0) ? lp.height : view.getMeasuredHeight();
                        double fillWidth = (double) w * widthRatio - padHoriz;
                        double fillHeight = (double) h * heightRatio - padVert;
                        // Limits only shrink, and a non-positive fill is ignored. Example: a
                        // target 400 px wide with widthRatio 0.5 and 20 px of padding gives
                        // fillWidth 180, capping a 300 px maxWidth to 180.
                        if (fillWidth > 0) {
                            if (maxWidth > fillWidth) maxWidth = fillWidth;
                        }
                        if (fillHeight > 0) {
                            if (maxHeight > fillHeight) maxHeight = fillHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        if (adjustWidth || adjustHeight) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                if (adjustWidth && adjustHeight) {
                    double imgWidth = drawable.getIntrinsicWidth();
                    double imgHeight = drawable.getIntrinsicHeight();
                    // Drawables without an intrinsic size, such as colors, report -1, so they fall
                    // back to normal measuring.
                    if (imgWidth > 0 && imgHeight > 0) {
                        // Takes the smaller scale so the image fits both limits. Example: limits
                        // of 300 by 400 and a 100 by 50 drawable give scales 3 and 8, so 3 is
                        // used, measuring 300 by 150 plus padding. Math.abs keeps the scale
                        // non-negative when padding exceeds the spec size, and adding 0.5 before
                        // the int cast rounds to nearest.
                        double scale = Math.min(Math.abs(maxWidth / imgWidth), Math.abs(maxHeight / imgHeight));
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int) (0.5 + scale * imgWidth) + padHoriz, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) (0.5 + scale * imgHeight) + padVert, MeasureSpec.EXACTLY)
                        );
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (adjustWidth) {
                    double imgWidth = drawable.getIntrinsicWidth();
                    if (imgWidth > 0) {
                        // The width keeps its spec, and the height is forced to the limited
                        // content width times the drawable's height-to-width ratio. Example:
                        // maxWidth 200 with a 400 by 300 drawable gives 150 plus vertical padding.
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / imgWidth) + padVert, MeasureSpec.EXACTLY)
                        );
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (adjustHeight) {
                    double imgHeight = drawable.getIntrinsicHeight();
                    if (imgHeight > 0) {
                        // Mirrors the width case: the width becomes maxHeight times the drawable's
                        // width-to-height ratio plus horizontal padding, and the height keeps its
                        // spec.
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / imgHeight) + padHoriz, MeasureSpec.EXACTLY),
                                heightMeasureSpec
                        );
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
