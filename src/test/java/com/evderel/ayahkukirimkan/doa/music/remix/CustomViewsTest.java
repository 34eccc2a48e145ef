/*
 * Builds five custom views inside one Robolectric activity and checks what each one produces. It
 * checks the measured size of AspectRatioImageView, the colour filter of TintableImageView, the
 * animation and visibility of SlidingPanel, the nested-scroll callbacks a parent receives from
 * NestedScrollWebView, and the MaxTextureSize statics written by MaxTextureSizeLinearLayout. Each
 * view takes its custom attributes from Robolectric.buildAttributeSet through its two-argument
 * constructor. The only state shared beyond a single test is the static pair in MaxTextureSize,
 * which the last test seeds before drawing.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom views, each built from an XML attribute set with its own attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through create, start and resume by setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioFitsDrawableInsideReferenceAncestorShare() {
        // Both sides may be adjusted, and the limit comes from the ancestor whose id is
        // android.R.id.content: half its width and all of its height.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, "width|height")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .build());
        // A 100x100 drawable has a 1:1 ratio, so whichever bound is tighter sets both measured
        // sides.
        ShapeDrawable square = new ShapeDrawable();
        square.setIntrinsicWidth(100);
        square.setIntrinsicHeight(100);
        view.setImageDrawable(square);
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        // The reference is never measured or laid out, so these 600x300 layout params are the only
        // size it carries, and the expected 300x300 rests on them.
        reference.setLayoutParams(new ViewGroup.LayoutParams(600, 300));
        reference.addView(view);

        // 400x300 offered, the ancestor allows 600*0.5 x 300*1.0: a 300x300 square.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void tintComesFromColourAndFromStatefulColourList() {
        TintableImageView fixed = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FF0000").build());
        // PorterDuffColorFilter.equals compares colour and mode, so this checks that a plain
        // colour becomes an SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), fixed.getColorFilter());

        TintableImageView stateful = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        // The expected colours are read from the same state list for the view's current drawable
        // state rather than written out, so the test follows whatever the platform list holds.
        ColorStateList list = activity.getColorStateList(android.R.color.primary_text_dark);
        int enabled = list.getColorForState(stateful.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        // Disabling changes the drawable state, and the view is expected to pick the new colour
        // from the list by itself, with no further call.
        stateful.setEnabled(false);
        int disabled = list.getColorForState(stateful.getDrawableState(), 0);
        // If both states shared a colour, the last assertion could pass even when the filter never
        // changed.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
    }

    @Test
    public void panelFadeLastsGivenDurationAndLeavesItGone() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "120").build());
        activity.setContentView(panel);
        panel.fadeOut();
        assertEquals(120, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Idling 500 ms of main-looper time runs well past the 120 ms animation, after which the
        // panel is expected to be gone.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void nestedScrollingParentReceivesWebViewScroll() {
        final int[] received = new int[3]; // pre-scroll dy, unconsumed dy, stops
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Only a purely vertical scroll is accepted; for any other axis set the start is
                // refused, and no further callbacks would reach this parent.
                return axes == View.SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // consumed is left untouched, so the parent takes none of the offered delta and
                // the same amount then comes back to onNestedScroll as unconsumed.
                received[0] += dy;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                received[1] += dyUnconsumed;
            }

            @Override
            public void onStopNestedScroll(View target) {
                received[2]++;
            }
        };
        // With an empty attribute set, nested scrolling is expected to be on by default.
        NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        activity.setContentView(parent);
        assertTrue(web.isNestedScrollingEnabled());

        // The finger moves down 20 px at the top of the page: nothing for the web view to scroll,
        // so the whole drag goes to the parent, first offered, then as the unconsumed rest.
        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 480, 0));
        assertTrue(web.hasNestedScrollingParent());
        // Moving from y 480 to y 500 gives a scroll delta of 480 - 500 = -20, the value both
        // totals are expected to reach.
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 500, 0));
        // Lifting the finger ends the nested scroll, so there is one stop callback and no parent
        // afterwards.
        web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 500, 0));

        assertEquals(-20, received[0]);
        assertEquals(-20, received[1]);
        assertEquals(1, received[2]);
        assertFalse(web.hasNestedScrollingParent());
    }

    @Test
    public void textureSizeIsRecordedOnceFromHardwareCanvasOnly() {
        // The statics are seeded so the software draw below can be shown to leave them alone.
        MaxTextureSize.width = 7;
        MaxTextureSize.height = 9;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build());
        // A new layout still draws. After one draw on a bitmap canvas, which is not hardware
        // accelerated, it is expected to stop drawing and keep the seeded sizes.
        assertFalse(software.willNotDraw());
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(software.willNotDraw());
        assertEquals(7, MaxTextureSize.width);
        assertEquals(9, MaxTextureSize.height);

        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        // This subclass reports hardware acceleration and a 4096x2048 bitmap limit, which the
        // layout is expected to copy into MaxTextureSize.
        hardware.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        assertTrue(hardware.willNotDraw());
    }
}
