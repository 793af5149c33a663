/*
 * Opens StackSwitcher as an app would, drives one drag from the handle to a chosen slot and prints
 * each callback. Every event goes to the handle's rootView, and the bar is reached only through
 * screen coordinates taken from where both windows were laid out. After each event the looper runs
 * for 200 ms, so the bar can appear and its animations can advance before the next step.
 */
package com.brirorex.kvasmax.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * How an app opens the switcher and what comes back to it, under Robolectric on a 1080x1920 px
 * screen. Run with {@code mvn -B test -Dtest=SwitcherExample -Dslot=N}: one finger drags out of
 * the handle over slot N of a 5-item bar and lifts there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class SwitcherExample {
    private StackSwitcher switcher;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        SwitcherCallback callback = new SwitcherCallback() {
            @Override
            public void onBarShown() {
                System.out.println("bar shown");
                // The switcher field is already set when the bar first shows, so its icons can be
                // filled here.
                for (ImageView icon : switcher.itemImages) icon.setImageDrawable(new ColorDrawable(0xFFFFC107));
            }

            @Override
            public void onItemSelected(int index) {
                System.out.println("item " + index + " selected");
            }

            @Override
            public void onPositionChanged() {
                System.out.println("position changed");
            }
        };
        // 5 items at scale 4 on edge 1, a landscape bar, item size 2
        switcher = new StackSwitcher(context, callback, windowManager, 5, 4, 1, StackSwitcher.LANDSCAPE,
                false, 0, StackSwitcher.VERTICAL, 0, 0, 0xFF37474F, 2, false, false, 0xFF263238);
        // Idling once attaches and lays out both windows, which the locate calls below rely on.
        shadowOf(Looper.getMainLooper()).idle();

        // A slot outside 0 to 4 places the point beside the bar, so nothing is picked.
        int slot = Integer.parseInt(System.getProperty("slot", "0"));
        int[] handle = locate(switcher.rootView);
        int[] bar = locate(switcher.itemContainer);
        // The slot width is the container width over itemCount. For example, slot 2 gives 180 +
        // 2.5 × 936 / 5 = 648 and slotY 1065 + 184 / 2 = 1157.
        float slotX = bar[0] + (slot + 0.5f) * switcher.itemContainer.getWidth() / switcher.itemCount;
        float slotY = bar[1] + switcher.itemContainer.getHeight() / 2f;

        // A press 5 px inside the handle and a move 40 px left of it bring up the bar before the
        // finger goes to the slot.
        touch(MotionEvent.ACTION_DOWN, handle[0] + 5, handle[1] + 5);
        touch(MotionEvent.ACTION_MOVE, handle[0] - 40, handle[1] + 5);
        touch(MotionEvent.ACTION_MOVE, slotX, slotY);
        touch(MotionEvent.ACTION_UP, slotX, slotY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] locate(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        switcher.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Running the looper after each event lets that event's animations advance before the next
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
