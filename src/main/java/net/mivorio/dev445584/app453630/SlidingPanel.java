/*
 * LinearLayout that reads an animation duration from its styled attributes, loads a fade animation
 * and keeps a listener that hides the view once an animation ends. SavedState carries a visibility
 * int through a Parcel. It writes the base view state first and the int after it, and reads them
 * back in the same order.
 */
package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styles.Styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the styleable array. When the layout does not set it,
        // the duration falls back to 300.
        animationDuration = a.getInt(0, 300);
        // The TypedArray must not be read after recycle, so the duration is copied out first.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        int visibility;

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        /**
         * Fields must be read in the exact order writeToParcel writes them: the base state, then
         * visibility.
         */
        private SavedState(Parcel in) {
            super(in);

            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(visibility);
        }
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also removes the panel from layout once the animation
            // finishes.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

}
