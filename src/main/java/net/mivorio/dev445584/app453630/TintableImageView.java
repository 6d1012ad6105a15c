/*
 * ImageView that tints its drawable through a color filter taken from a ColorStateList. Both
 * constructors read the tint from styled attributes and apply it. A color resource id is preferred
 * and resolved through AppCompatResources; otherwise a direct color state list is used. setTint
 * replaces the list and mode at runtime. drawableStateChanged reapplies the color matching the
 * current state when the list is stateful.
 */
package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if (tintList != null) {
            // Uses the color matching the current drawable state, or 0 when the list has no
            // matching entry.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, Styles.Styleable.TintableImageView, defStyle, 0);
                // A nonzero id means the attribute refers to a color resource rather than an
                // inline value.
                int n = a.getResourceId(0, 0);

                if (n != 0) {
                    tintList = AppCompatResources.getColorStateList(context, n);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException localNotFoundException) {}
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode)
    {
        this.tintList = tintList;
        tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);

            invalidate();
        } else {
            // A null list clears the filter, but tintMode is still updated to the given mode.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A non-stateful list has one color, so state changes need no recomputation.
        if ((tintList != null) && (tintList.isStateful())) {
            applyTint();
        }
    }
}
