/*
 * Drives a StackSwitcher under Robolectric with made-up touch events and checks the window
 * layouts, callbacks and animations that result. Each test builds a fresh switcher through open,
 * which stores it in the field the callback reads. It then sends MotionEvents to the handle's
 * rootView or to the bar's itemContainer and runs the main looper so layout and animations finish.
 * The callback records every report as a string in calls, so tests can compare the exact order of
 * shown, item and moved events. Every expected pixel value depends on the fixed screen qualifiers,
 * so a different screen changes them all.
 */
package com.brirorex.kvasmax.switcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The switcher as the app opens it on a 1080x1920 px screen: edge 1, scale 4, a landscape bar of 5
 * items of size 2 and a vertical handle. The handle lies at (0, 825), 27 x 270; the bar at
 * (180, 1065), 936 x 184, with slots 188 px apart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class StackSwitcherTest {
    /**
     * The bar spans y 1065 to 1249, so this height is over the bar whenever x also falls inside
     * it.
     */
    private static final int BAR_Y = 1150;
    /**
     * Holds callback events in the order they arrive; tests that reopen a switcher clear it so
     * that only the second switcher's events are compared.
     */
    private final List<String> calls = new ArrayList<>();
    private StackSwitcher switcher;

    /**
     * Besides recording each report, onBarShown gives every icon a drawable, so a test can see the
     * icons cleared again after the bar exits. It reads the switcher field, which must be set
     * before any gesture shows the bar.
     */
    private final SwitcherCallback callback = new SwitcherCallback() {
        @Override
        public void onBarShown() {
            calls.add("shown");
            for (ImageView icon : switcher.itemImages) icon.setImageDrawable(new ColorDrawable(0xFFFFC107));
        }

        @Override
        public void onItemSelected(int index) {
            calls.add("item " + index);
        }

        @Override
        public void onPositionChanged() {
            calls.add("moved");
        }
    };

    /**
     * Idling once after construction attaches and lays out both windows before a test touches
     * them. Calling open again replaces the switcher field, so the callback then fills the new
     * switcher's icons.
     */
    private StackSwitcher open(boolean reversed) {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switcher = new StackSwitcher(context, callback, windowManager, 5, 4, 1, StackSwitcher.LANDSCAPE, reversed,
                0, StackSwitcher.VERTICAL, 0, 0, 0xFF37474F, 2, true, true, 0xFF263238);
        shadowOf(Looper.getMainLooper()).idle();
        return switcher;
    }

    /** What the app does to turn autoHide off: the bar is rebuilt hidden. */
    private void hideBetweenGestures() {
        // The flag must change before setupBar rebuilds the bar; updateBarLayout then applies the
        // layout, and the container stays GONE until a gesture shows it.
        switcher.autoHide = false;
        switcher.setupBar();
        switcher.updateBarLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both event times are the current time, and the return value tells whether the view consumed
     * the event.
     */
    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Runs the main looper, and with it every animation, to its end. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Settling first applies pending layout and animation before the position is read.
     */
    private static int[] locate(View view) {
        settle();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /** Presses the handle and lifts at (x, y) over or beside the bar. */
    private void lift(float x, float y) {
        // The point (10, 900) lies inside the handle at (0, 825), 27 x 270. No MOVE is sent, so
        // any pick can come only from the release point.
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        touch(switcher.rootView, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void opensBothWindowsWithDefaultPlacement() {
        open(false);

        WindowManager.LayoutParams root = switcher.rootParams;
        assertSame(root, switcher.rootView.getLayoutParams());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, root.type);
        assertEquals(Gravity.TOP | Gravity.RIGHT, root.gravity);
        assertArrayEquals(new int[] {27, 270}, new int[] {root.width, root.height});
        assertArrayEquals(new int[] {0, 825}, locate(switcher.rootView));
        assertTrue((root.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        WindowManager.LayoutParams bar = switcher.barParams;
        assertSame(bar, switcher.itemContainer.getLayoutParams());
        // Items of 168 px plus a 20 px gap give the 188 px slot spacing.
        assertEquals(168, switcher.itemSize);
        assertArrayEquals(new int[] {936, 184}, new int[] {bar.width, bar.height});
        assertArrayEquals(new int[] {180, 1065}, locate(switcher.itemContainer));
        assertEquals(0, bar.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        assertEquals(View.VISIBLE, switcher.itemContainer.getVisibility());

        // The end anchors are the position mapped onto the swapped screen: 825 is halfway along
        // 1920 − 270 = 1650, and 405 is halfway along 1080 − 270 = 810.
        assertArrayEquals(new int[] {0, 825, 0, 405},
                new int[] {switcher.xStart, switcher.yStart, switcher.xEnd, switcher.yEnd});
    }

    @Test
    public void reopensFromSavedAnchorsAndOffsets() {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // This constructor also takes stored anchors and offsets. The handle appears at the second
        // anchor pair (300, 40), and all four anchors come back exactly as passed.
        switcher = new StackSwitcher(context, callback, windowManager, 5, 4, StackSwitcher.PORTRAIT, false,
                StackSwitcher.HORIZONTAL, 0, 0, 11, 22, 300, 40, 2, -50, -400, 0, 2, 0xFF37474F, false, false,
                0xFF263238);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Gravity.BOTTOM | Gravity.LEFT, switcher.rootParams.gravity);
        assertArrayEquals(new int[] {270, 27}, new int[] {switcher.rootParams.width, switcher.rootParams.height});
        assertArrayEquals(new int[] {300, 40}, locate(switcher.rootView));
        assertArrayEquals(new int[] {184, 936}, new int[] {switcher.barParams.width, switcher.barParams.height});
        assertArrayEquals(new int[] {350, 440}, locate(switcher.itemContainer));
        assertArrayEquals(new int[] {11, 22, 300, 40},
                new int[] {switcher.xStart, switcher.yStart, switcher.xEnd, switcher.yEnd});
    }

    @Test
    public void dragOutOfHandleShowsBarOncePerGesture() {
        open(false);
        hideBetweenGestures();
        assertEquals(View.GONE, switcher.itemContainer.getVisibility());

        // A press inside the handle followed by a move to x −40, left of the handle, shows the bar
        // fully transparent. The enter animations do not start until the looper runs.
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, -40, 900);
        assertEquals(View.VISIBLE, switcher.itemContainer.getVisibility());
        assertEquals(0f, switcher.itemContainer.getAlpha(), 0f);
        // A second move in the same gesture must not report shown again.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, -60, 900);
        assertEquals(List.of("shown"), calls);
        assertFalse(switcher.enterAnimations[0].hasStarted());
        settle();
        assertEquals(1f, switcher.itemContainer.getAlpha(), 0f);
        for (Animation enter : switcher.enterAnimations) assertTrue(enter.hasEnded());

        // with autoHide on, the visible bar replays the enter animations at once
        open(false);
        calls.clear();
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, -40, 900);
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, -60, 900);
        assertEquals(List.of("shown"), calls);
        // The enter animations are attached to every icon without the looper running.
        for (int i = 0; i < 5; i++) assertSame(switcher.enterAnimations[i], switcher.itemImages[i].getAnimation());
    }

    @Test
    public void slidingOverBarHighlightsSlotUnderFinger() {
        open(false);
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        // The point 180 + 188 + 90 is bar x plus one slot spacing plus about half a slot, which
        // puts it inside slot 1.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 180 + 188 + 90, BAR_Y);
        assertEquals(View.VISIBLE, switcher.highlights[1].getVisibility());
        assertSame(switcher.highlightGrowAnimations[1], switcher.highlights[1].getAnimation());
        assertSame(switcher.imageShrinkAnimations[1], switcher.itemImages[1].getAnimation());

        // Moving on to slot 2 grows that slot's highlight and gives slot 1's icon an animation
        // other than the shrink. Once settled, slot 1's highlight is hidden.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 180 + 2 * 188 + 90, BAR_Y);
        assertSame(switcher.highlightGrowAnimations[2], switcher.highlights[2].getAnimation());
        assertNotNull(switcher.itemImages[1].getAnimation());
        assertNotSame(switcher.imageShrinkAnimations[1], switcher.itemImages[1].getAnimation());
        settle();
        assertEquals(View.INVISIBLE, switcher.highlights[1].getVisibility());

        // x 150 lies left of the bar at 180, so leaving the bar clears slot 2 in the same way
        // without picking anything.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 150, BAR_Y);
        settle();
        assertEquals(View.INVISIBLE, switcher.highlights[2].getVisibility());
        assertNotSame(switcher.imageShrinkAnimations[2], switcher.itemImages[2].getAnimation());
    }

    @Test
    public void liftingOverSlotPicksItAndHidesBar() {
        open(false);
        hideBetweenGestures();
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, -40, 900);
        settle();
        // The first move shows the bar, which settles before the finger reaches slot 3 and lifts
        // there.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 180 + 3 * 188 + 90, BAR_Y);
        touch(switcher.rootView, MotionEvent.ACTION_UP, 180 + 3 * 188 + 90, BAR_Y);

        // A lift reports its slot once, hides every highlight and starts every icon's exit
        // animation. After the exit the icons have no drawable, and with autoHide off the
        // container is GONE again.
        assertEquals(List.of("shown", "item 3"), calls);
        for (int i = 0; i < 5; i++) {
            assertSame(switcher.exitAnimations[i], switcher.itemImages[i].getAnimation());
            assertEquals(View.INVISIBLE, switcher.highlights[i].getVisibility());
        }
        settle();
        for (ImageView icon : switcher.itemImages) assertNull(icon.getDrawable());
        assertEquals(View.GONE, switcher.itemContainer.getVisibility());
    }

    @Test
    public void liftPicksSlotFromReleasePoint() {
        open(false);
        // Only the first of these lifts counts. 935 px into a 936 px bar is its last pixel, 936 px
        // is one past the end, and 170 is 10 px left of the bar's x of 180.
        lift(180 + 935, BAR_Y); // the far end of the bar is still the last slot
        lift(180 + 936, BAR_Y);
        lift(170, BAR_Y);
        assertEquals(List.of("item 4"), calls);

        open(true);
        calls.clear();
        // With reversed order, the bar's first pixel, 181, maps to the last index, 4.
        lift(181, BAR_Y);
        assertEquals(List.of("item 4"), calls);
    }

    @Test
    public void movingHandleSlidesAlongItsAxisAndSnapsOnRelease() {
        open(false);
        // Setting moving makes a handle drag move the handle instead of showing the bar.
        switcher.moving = true;
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        // The 100 px move down takes the handle from 825 to 925; only y follows along a vertical
        // handle, so the 50 px change in x has no effect.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 60, 1000);
        assertArrayEquals(new int[] {0, 925}, locate(switcher.rootView));

        // y 80 is 820 px above the press, which leaves the handle 5 px from the top. The release
        // snaps it to 0, resets all four anchors to 0 and reports moved once.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 10, 80);
        touch(switcher.rootView, MotionEvent.ACTION_UP, 10, 80);
        assertArrayEquals(new int[] {0, 0}, locate(switcher.rootView));
        assertArrayEquals(new int[] {0, 0, 0, 0},
                new int[] {switcher.xStart, switcher.yStart, switcher.xEnd, switcher.yEnd});
        assertEquals(List.of("moved"), calls);
    }

    @Test
    public void handleMovesStayOnScreenAndSnapOnlyWithinOnePercent() {
        open(false);
        switcher.moving = true;
        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        // Moves to 825 − 826 = −1 or 825 + 826 = 1651 would leave the 1650 px of travel, so both
        // are refused and y stays at 825.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 10, 900 - 826);
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 10, 900 + 826);
        assertEquals(825, switcher.rootParams.y);

        // At 1640 the handle is 10 px from the bottom limit, so the release snaps it to 1650.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 10, 900 + 815);
        touch(switcher.rootView, MotionEvent.ACTION_UP, 10, 900 + 815);
        assertEquals(1650, switcher.rootParams.y);

        touch(switcher.rootView, MotionEvent.ACTION_DOWN, 10, 900);
        // Moving 1630 up from 1650 leaves the handle 20 px from the top, which is too far to snap,
        // so it stays at 20. The snap limit therefore lies between 10 and 20 px.
        touch(switcher.rootView, MotionEvent.ACTION_MOVE, 10, 900 - 1630);
        touch(switcher.rootView, MotionEvent.ACTION_UP, 10, 900 - 1630);
        assertEquals(20, switcher.rootParams.y);
    }

    @Test
    public void draggableBarFollowsFingerAndSavesOffset() {
        open(false);
        // The container consumes the press even when it is not draggable, yet the bar stays put
        // and nothing is reported.
        assertTrue(touch(switcher.itemContainer, MotionEvent.ACTION_DOWN, 500, 1100));
        touch(switcher.itemContainer, MotionEvent.ACTION_MOVE, 600, 1150);
        touch(switcher.itemContainer, MotionEvent.ACTION_UP, 600, 1150);
        assertArrayEquals(new int[] {180, 1065}, locate(switcher.itemContainer));
        assertEquals(List.of(), calls);

        // Once draggable, a move of 100 px right and 50 px down leaves the bar at (80, 1115),
        // stores the new offsets and reports moved.
        switcher.draggable = true;
        touch(switcher.itemContainer, MotionEvent.ACTION_DOWN, 500, 1100);
        touch(switcher.itemContainer, MotionEvent.ACTION_MOVE, 600, 1150);
        touch(switcher.itemContainer, MotionEvent.ACTION_UP, 600, 1150);
        assertArrayEquals(new int[] {80, 1115}, locate(switcher.itemContainer));
        assertArrayEquals(new int[] {-80, -290}, new int[] {switcher.offsetX, switcher.offsetY});
        assertEquals(List.of("moved"), calls);
    }

    /** Scale and vertical shift of a 100 px view at the given time of the animation. */
    private static float[] frame(Animation animation, long time) {
        // A 100 px view and parent let translations read as pixels of that size, and a start time
        // of 0 lets the time argument count from the animation's start.
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // Comparing only the y scale and y translation is enough to tell the three directions
        // apart.
        return new float[] {values[Matrix.MSCALE_Y], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void directionChoosesAnimationsAndSetupBarRebuildsInPlace() {
        open(false);
        // Direction 0 starts one view height below and direction 1 one height above. Direction 2
        // starts at zero scale with a 50 px shift, which matches a zero scale about the centre of
        // a 100 px view.
        float[][] expected = {{1, 100}, {1, -100}, {0, 50}}; // from the bottom, from the top, emerging
        for (int direction = 0; direction < 3; direction++) {
            switcher.setDirection(direction);
            assertArrayEquals(expected[direction], frame(switcher.enterAnimations[0], 0), 0.01f);
            // The exit frame at 100 ms must equal the enter frame at 0.
            assertArrayEquals(expected[direction], frame(switcher.exitAnimations[0], 100), 0.01f);
        }

        View container = switcher.itemContainer;
        // Changing the count, size and dimming and then rebuilding keeps the same container. Its
        // children, the bar size and the animation arrays all follow the new count.
        switcher.itemCount = 3;
        switcher.itemSize = switcher.itemSizePixels(1);
        switcher.dimWindow = true;
        hideBetweenGestures();
        assertSame(container, switcher.itemContainer);
        assertEquals(3, switcher.itemContainer.getChildCount());
        assertArrayEquals(new int[] {460, 148}, new int[] {switcher.barParams.width, switcher.barParams.height});
        assertEquals(3, switcher.enterAnimations.length);
        assertTrue((switcher.barParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
    }

    @Test
    public void computeAnchorsMapsPositionOntoSwappedScreen() {
        open(false);
        switcher.rootParams.x = 105;
        switcher.rootParams.y = 300;
        switcher.computeAnchors();
        // The handle at (105, 300) maps to (189, 148) on the swapped screen.
        assertArrayEquals(new int[] {105, 300, 189, 148},
                new int[] {switcher.xStart, switcher.yStart, switcher.xEnd, switcher.yEnd});

        switcher.edge = 2;
        // With edge 2 the pairs trade places, so the start pair holds the mapped position.
        switcher.computeAnchors();
        assertArrayEquals(new int[] {189, 148, 105, 300},
                new int[] {switcher.xStart, switcher.yStart, switcher.xEnd, switcher.yEnd});
    }

    @Test
    public void flagHelpersKeepEveryOtherBit() {
        // Each helper sets or clears one flag bit. Clearing it from all ones leaves every other
        // bit set, and setting it onto another flag keeps that flag.
        int overlay = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        int dim = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        assertEquals(~overlay, StackSwitcher.withOverlayFlag(~0, false));
        assertEquals(dim | overlay, StackSwitcher.withOverlayFlag(dim, true));
        assertEquals(~dim, StackSwitcher.withDimFlag(~0, false));
        assertEquals(overlay | dim, StackSwitcher.withDimFlag(overlay, true));
    }
}
