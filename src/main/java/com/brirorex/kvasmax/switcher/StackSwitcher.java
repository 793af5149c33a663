/*
 * Shows an app switcher as two overlay windows added through the WindowManager: a thin root handle
 * and a bar of item cells. Touches on the handle drive everything. Sliding off the handle shows
 * the bar and plays per-item enter animations. Hovering highlights the cell under the finger, and
 * lifting reports that cell's index to the callback. When `moving` is set, the same drag instead
 * moves the handle, snaps it to nearby edges and recomputes the anchor pairs. Geometry flows one
 * way: screen size, then size units, then pixel sizes, then `rootParams`, and `barParams` is
 * placed from `rootParams` through `offsetX`/`offsetY`.
 */
package com.brirorex.kvasmax.switcher;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public final class StackSwitcher {
    /**
     * HORIZONTAL/VERTICAL are values for `layoutAxis` and PORTRAIT/LANDSCAPE for `orientation`;
     * both pairs use 0 and 1.
     */
    public static final int HORIZONTAL = 0;
    public static final int LANDSCAPE = 1;
    public static final int PORTRAIT = 0;
    public static final int VERTICAL = 1;
    private final int alignStart = 0;
    private final int alignCenter = 1;
    private final int alignEnd = 2;
    /**
     * Used as case labels when mapping a direction value to a gravity in `applyRootLayout` and to
     * an animation pair in `loadAnimations`.
     */
    private final int directionStart = 0;
    private final int directionCenter = 1;
    private final int directionEnd = 2;
    /**
     * The handle window; its touch listener drives showing, highlighting, selecting and
     * repositioning.
     */
    ClickableView rootView;
    WindowManager.LayoutParams rootParams;
    /**
     * The bar window, which holds one FrameLayout cell per item.
     */
    ClickableLinearLayout itemContainer;
    ImageView[] itemImages;
    /**
     * When true, `setupBar` leaves the bar visible and exit animations do not hide it, so a
     * gesture only replays the image animations; when false, the bar is GONE until a gesture fades
     * it in.
     */
    boolean autoHide = true;
    Point screenSize = new Point();
    private Point realScreenSize = new Point();
    /**
     * Switches the handle's drag from item selection to moving the handle window.
     */
    boolean moving = false;
    /**
     * When false, the bar's touch listener swallows every event without moving the bar.
     */
    boolean draggable = false;
    boolean overlayFlag = false;
    boolean dimWindow = false;
    int statusBarHeight = 0;
    final SwitcherCallback callback;
    private final Context context;
    final WindowManager windowManager;
    int panelColor;
    private int backgroundColor = 0x0;
    private float maxScale = 1;
    private float minScale = 0.5f;
    private float normalScale = 1;
    private float smallScale = 0.75f;
    private int animationDuration = 100;
    Animation[] enterAnimations, exitAnimations;
    WindowManager.LayoutParams barParams;
    View[] highlights;
    private int direction;
    /**
     * Distance from the handle position to the bar position: the bar sits at `rootParams` minus
     * this offset, and `saveDragOffset` refreshes it after a bar drag.
     */
    int offsetX, offsetY;
    private ScaleAnimation[] highlightHideAnimations, imageGrowAnimations;
    ScaleAnimation[] highlightGrowAnimations, imageShrinkAnimations;

    /**
     * Two anchor pairs for the handle: the start pair applies when `edge` is 1 and the end pair
     * when `edge` is 2, and `computeAnchors` derives the other pair by rescaling across the
     * screen's two dimensions.
     */
    int xStart, yStart, xEnd, yEnd;
    int orientation;
    int layoutAxis;
    int edge;
    int itemCount;
    private int scaleFactor;
    int itemSize;
    /**
     * Hit-test divisor along the bar axis, set in `setupBar`; touch offset divided by it gives the
     * cell index.
     */
    private int slotSize;
    boolean reversed;
    private int lengthUnit;
    private int thicknessUnit;
    private int baseItemSize;
    private int itemStride;

    public StackSwitcher(Context context, SwitcherCallback callback, WindowManager windowManager, int itemCount,
                         int scaleFactor, int edge, int orientation, boolean reversed, int direction, int layoutAxis,
                         int rootThickness, int rootLength, int backgroundColor, int itemSize, boolean overlayFlag, boolean dimWindow,
                         int panelColor) {
        this.context = context;
        this.callback = callback;
        this.windowManager = windowManager;

        // screenSize must be read before updateGeometry, and updateGeometry must run before
        // itemSizePixels below; each uses the values of the one before.
        readScreenSize();

        this.scaleFactor = scaleFactor;
        updateGeometry();

        this.itemCount = itemCount;
        this.reversed = reversed;
        this.orientation = orientation;
        this.layoutAxis = layoutAxis;
        this.overlayFlag = overlayFlag;

        this.edge = edge;
        this.backgroundColor = backgroundColor;

        this.dimWindow = dimWindow;

        this.panelColor = panelColor;

        // `updateGeometry` has already set `baseItemSize` and `itemStride`, so the step count can
        // be turned into pixels here.
        this.itemSize = itemSizePixels(itemSize);
        // `loadAnimations` reads `orientation` and `itemCount`, so both must be assigned before
        // this call.
        setDirection(direction);

        // default placement of the root view and the bar for the chosen edge
        int lengthPixels = rootLengthPixels(rootLength);
        // Edge 1 puts the handle at x 0, centred vertically: a 1920-tall screen with a 270 length
        // gives yStart (1920 - 270) / 2 = 825. A 1080-wide screen gives offsetX -180, so the bar
        // appears 180 px further right. Any other edge fills only the end pair.
        if (edge == 1) {
            xStart = 0;
            yStart = (screenSize.y - lengthPixels) / 2;
            offsetX = -screenSize.x / 6;
            offsetY = -screenSize.y / 8;
        } else {
            xEnd = 0;
            yEnd = (screenSize.y - lengthPixels) / 2;
            offsetX = -screenSize.x / 12;
            offsetY = -screenSize.y / 16;
        }

        readStatusBarHeight();
        // `setupBar` reads `rootParams.x`, `rootParams.y` and `rootParams.gravity`, and
        // `computeAnchors` reads `rootParams` too, so `setupRootView` must run first.
        setupRootView(rootLength, rootThickness);
        setupBar();
        computeAnchors();

        addViews();
    }

    /**
     * Rebuilds a switcher from stored positions: both anchor pairs and the bar offset are given,
     * so `computeAnchors` is not run.
     */
    public StackSwitcher(Context context, SwitcherCallback callback, WindowManager windowManager, int itemCount, int scaleFactor, int orientation,
                         boolean reversed, int layoutAxis, int rootThickness, int rootLength, int startX, int startY, int endX, int endY, int itemSize,
                         int offsetX, int offsetY, int direction, int edge, int backgroundColor, boolean overlayFlag,
                         boolean dimWindow, int panelColor) {
        this.context = context;
        this.callback = callback;
        this.windowManager = windowManager;

        readScreenSize();

        this.scaleFactor = scaleFactor;
        updateGeometry();

        this.itemCount = itemCount;
        this.reversed = reversed;
        this.orientation = orientation;
        this.layoutAxis = layoutAxis;
        this.overlayFlag = overlayFlag;

        this.edge = edge;
        this.xStart = startX;
        this.yStart = startY;
        this.xEnd = endX;
        this.yEnd = endY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.backgroundColor = backgroundColor;

        this.dimWindow = dimWindow;
        this.panelColor = panelColor;

        this.itemSize = itemSizePixels(itemSize);
        setDirection(direction);

        readStatusBarHeight();

        setupRootView(rootLength, rootThickness);
        setupBar();

        addViews();
    }

    /**
     * Sets or clears only FLAG_ALT_FOCUSABLE_IM and returns the result; all other bits of
     * `layoutFlags` pass through unchanged.
     */
    static int withOverlayFlag(int layoutFlags, boolean overlayFlag) {
        if (overlayFlag)
            layoutFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        else
            layoutFlags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        return layoutFlags;
    }
    /**
     * Builds non-focusable, transparent window params measured from the top-left. The 0.5 dim
     * amount only takes effect once `withDimFlag` adds FLAG_DIM_BEHIND.
     */
    private static WindowManager.LayoutParams createParams(int x, int y, int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        params.dimAmount = 0.5f;
        return params;
    }
    /**
     * Shrinks a highlight from `maxScale` to `minScale` about its centre. fillAfter holds the
     * shrunken frame until the end callback clears the animation and makes the view INVISIBLE.
     */
    private ScaleAnimation createHighlightHide(final View highlight) {
        ScaleAnimation highlightAnimation = new ScaleAnimation(maxScale, minScale, maxScale, minScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        highlightAnimation.setDuration(animationDuration);
        highlightAnimation.setFillAfter(true);
        highlightAnimation.setFillBefore(false);
        highlightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                highlight.clearAnimation();
                highlight.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return highlightAnimation;
    }

    /**
     * Creates the handle view, attaches its gesture listener and lays it out at the anchor pair
     * chosen by `edge`.
     */
    private void setupRootView(int rootLength, int rootThickness) {
        rootView = new ClickableView(context);

        rootView.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) rootView.getBackground()).setColor(backgroundColor);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state shared across events. In selection mode `touchRawX`/`touchRawY`
            // track the latest finger point; in moving mode they keep the down point.
            private float touchRawX, touchRawY;
            private int startX, startY;
            private boolean gestureHandled = false;
            private int highlightedIndex = -1;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int[] viewLocation = new int[2];

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Records the window position and the finger position at the start, which
                        // the moving branch uses as its origin.
                        gestureHandled = false;
                        startX = rootParams.x;
                        startY = rootParams.y;
                        touchRawX = event.getRawX();
                        touchRawY = event.getRawY();

                        view.performClick();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Selection mode: the handle stays put and the finger position picks a
                        // cell.
                        if (!moving) {
                            touchRawX = event.getRawX();
                            touchRawY = event.getRawY();

                            rootView.getLocationOnScreen(viewLocation);

                            // Fires at most once per gesture, and only after the finger leaves the
                            // handle's rectangle; the comparisons are strict, so a point on the
                            // border counts as outside.
                            if (!gestureHandled &&
                                    !(touchRawX > viewLocation[0] && touchRawX < viewLocation[0] + rootParams.width
                                            && touchRawY > viewLocation[1] && touchRawY < viewLocation[1] + rootParams.height)) {
                                // A hidden bar is made visible at alpha 0 and faded in; the item
                                // enter animations start only when the fade ends.
                                if (itemContainer.getVisibility() == View.GONE) {
                                    gestureHandled = true;
                                    callback.onBarShown();
                                    itemContainer.clearAnimation();
                                    itemContainer.setAlpha(0f);
                                    setBarVisible(true);
                                    itemContainer.animate().alpha(1f)
                                            .setDuration(animationDuration)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    for (int i = 0; i < itemCount; i++) {
                                                        ImageView imageView = itemImages[i];
                                                        imageView.clearAnimation();
                                                        imageView.startAnimation(enterAnimations[i]);
                                                    }
                                                }
                                            }).start();
                                } else if (autoHide && itemContainer.getVisibility() == View.VISIBLE) {
                                    gestureHandled = true;
                                    callback.onBarShown();
                                    for (int i = 0; i < itemCount; i++) {
                                        ImageView imageView = itemImages[i];
                                        imageView.clearAnimation();
                                        imageView.startAnimation(enterAnimations[i]);
                                    }
                                }
                            }

                            if (itemContainer.getVisibility() == View.VISIBLE) {
                                itemContainer.getLocationOnScreen(viewLocation);

                                // Hover testing uses the window size from `barParams`, while the
                                // release test below uses the measured view size.
                                int barWidth = barParams.width;
                                int barHeight = barParams.height;

                                if (touchRawX > viewLocation[0] && touchRawX < viewLocation[0] + barWidth
                                        && touchRawY > viewLocation[1] && touchRawY < viewLocation[1] + barHeight) {
                                    // Index is the offset along the bar axis over `slotSize`.
                                    // Because `slotSize` is `barWidth / itemCount + 1`, the
                                    // largest in-bounds offset stays below `itemCount`: with 4
                                    // items and a width of 752, `slotSize` is 189 and offset 751
                                    // gives 3.
                                    int currentHit = (int) (orientation == StackSwitcher.LANDSCAPE ?
                                            (touchRawX - viewLocation[0]) / slotSize
                                            : (touchRawY - viewLocation[1]) / slotSize);

                                    // Acts only when the hovered cell changes, so repeated move
                                    // events inside one cell do not restart animations.
                                    if (currentHit != highlightedIndex) {
                                        // The new cell's highlight grows while its image shrinks;
                                        // the previous cell, if any, gets the reverse pair.
                                        View highlight = highlights[currentHit];
                                        highlight.setVisibility(View.VISIBLE);
                                        highlight.clearAnimation();
                                        highlight.startAnimation(highlightGrowAnimations[currentHit]);

                                        ImageView itemImage = itemImages[currentHit];
                                        itemImage.clearAnimation();
                                        itemImage.startAnimation(imageShrinkAnimations[currentHit]);

                                        if (highlightedIndex >= 0) {
                                            highlight = highlights[highlightedIndex];
                                            highlight.clearAnimation();
                                            highlight.startAnimation(highlightHideAnimations[highlightedIndex]);

                                            itemImage = itemImages[highlightedIndex];
                                            itemImage.clearAnimation();
                                            itemImage.startAnimation(imageGrowAnimations[highlightedIndex]);
                                        }

                                        highlightedIndex = currentHit;
                                    }
                                } else if (highlightedIndex >= 0) {
                                    View highlight = highlights[highlightedIndex];
                                    highlight.clearAnimation();
                                    highlight.startAnimation(highlightHideAnimations[highlightedIndex]);

                                    ImageView itemImage = itemImages[highlightedIndex];
                                    itemImage.clearAnimation();
                                    itemImage.startAnimation(imageGrowAnimations[highlightedIndex]);
                                    highlightedIndex = -1;
                                }
                            }
                        } else {
                            // Window position follows the finger from the recorded start: start
                            // 100, down at 500, finger now at 560 gives 100 - (500 - 560) = 160.
                            int currentOffsetX = startX - (int) (touchRawX - event.getRawX());
                            int currentOffsetY = startY - (int) (touchRawY - event.getRawY());

                            // On the horizontal axis only x moves and y is pinned to 0; a position
                            // is accepted only if the whole window stays within the screen,
                            // otherwise the old value is kept.
                            if (layoutAxis == StackSwitcher.HORIZONTAL && currentOffsetX >= 0 &&
                                    screenSize.x >= rootParams.width + currentOffsetX) {
                                rootParams.x = currentOffsetX;
                                rootParams.y = 0;
                            }

                            // Same rule for the vertical axis, with x pinned to 0.
                            if (layoutAxis != StackSwitcher.HORIZONTAL && currentOffsetY >= 0 &&
                                    screenSize.y >= rootParams.height + currentOffsetY) {
                                rootParams.y = currentOffsetY;
                                rootParams.x = 0;
                            }

                            updateRootLayout();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        gestureHandled = false;
                        if (!moving) {
                            if (itemContainer.getVisibility() == View.VISIBLE) {
                                touchRawX = event.getRawX();
                                touchRawY = event.getRawY();

                                int barWidth = itemContainer.getWidth();
                                int barHeight = itemContainer.getHeight();

                                // Cleared so the next gesture starts with no cell highlighted.
                                highlightedIndex = -1;

                                itemContainer.getLocationOnScreen(viewLocation);

                                if (touchRawX > viewLocation[0] && touchRawX < viewLocation[0] + barWidth
                                        && touchRawY > viewLocation[1] && touchRawY < viewLocation[1] + barHeight) {
                                    int currentHit = (int) (orientation == StackSwitcher.LANDSCAPE ?
                                            (touchRawX - viewLocation[0]) / slotSize
                                            : (touchRawY - viewLocation[1]) / slotSize);

                                    // With `reversed`, the index counts from the other end: with 5
                                    // items, cell 0 reports 4.
                                    callback.onItemSelected(reversed ? itemCount - currentHit - 1 : currentHit);
                                }

                                // Exit animations run on every image whatever was hit; their end
                                // listener clears the images and, without `autoHide`, hides the
                                // bar.
                                for (int i = 0; i < itemCount; i++) {
                                    ImageView imageView = itemImages[i];
                                    imageView.clearAnimation();
                                    imageView.startAnimation(exitAnimations[i]);
                                }
                                for (View v : highlights) {
                                    v.clearAnimation();
                                    v.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            // Snaps to a screen edge when within 1% of it, which is 10.8 px on a
                            // 1080-wide screen; each side is checked separately.
                            if (rootParams.x < screenSize.x * 0.01f) rootParams.x = 0;
                            if ((screenSize.x - (rootParams.x + rootParams.width)) < screenSize.x * 0.01f)
                                rootParams.x = screenSize.x - rootParams.width;

                            if (rootParams.y < screenSize.y * 0.01f) rootParams.y = 0;
                            if ((screenSize.y - (rootParams.y + rootParams.height)) < screenSize.y * 0.01f)
                                rootParams.y = screenSize.y - rootParams.height;

                            // The snapped position is pushed to the window before the anchors are
                            // recomputed from it and the callback is told.
                            updateRootLayout();
                            computeAnchors();
                            callback.onPositionChanged();
                        }
                    }
                }
                return true;
            }
        });

        // Edge 1 lays out from the start pair and edge 2 from the end pair, passing `layoutAxis`
        // as the direction value.
        int thicknessPixels = rootThicknessPixels(rootThickness);
        int lengthPixels = rootLengthPixels(rootLength);
        switch (edge) {
            case 1: applyRootLayout(layoutAxis, xStart, yStart, lengthPixels, thicknessPixels); break;
            case 2: applyRootLayout(layoutAxis, xEnd, yEnd, lengthPixels, thicknessPixels); break;
        }
    }

    /**
     * TYPE_APPLICATION_OVERLAY from Android O on, TYPE_PHONE before.
     */
    private static int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Item size in pixels is baseItemSize plus itemSize steps of itemStride. With the units above,
     * itemSize 2 gives 96 + 72 = 168. updateGeometry must have run first.
     */
    int itemSizePixels(int itemSize) {
        return baseItemSize + itemSize * itemStride;
    }

    /**
     * Sets or clears only FLAG_DIM_BEHIND, leaving the other bits as they were.
     */
    static int withDimFlag(int layoutFlags, boolean dimFlag) {
        if (dimFlag)
            layoutFlags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        else
            layoutFlags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        return layoutFlags;
    }

    void updateGeometry() {
        // Geometry units come from the screen size and scaleFactor. A 1080x1920 screen with
        // scaleFactor 4 gives lengthUnit 270, thicknessUnit 27, baseItemSize 96 and itemStride
        // ceil((240 - 96) / 4) = 36. scaleFactor must be positive; at 0 the quotients are infinite
        // and cast to Integer.MAX_VALUE.
        lengthUnit = (int) Math.ceil(Math.min(screenSize.y, screenSize.x) / (double) scaleFactor);
        thicknessUnit = (int) Math.ceil(Math.min(screenSize.y, screenSize.x) / 10.0d / scaleFactor);

        baseItemSize = (int) Math.ceil(Math.max(screenSize.y, screenSize.x) / 20.0d);
        itemStride = (int) Math.ceil((Math.max(screenSize.y, screenSize.x) / 8 - baseItemSize) / (double) scaleFactor);
    }

    @SuppressLint("RtlHardcoded")
    void applyRootLayout(int direction, int startX, int startY, int width, int height) {
        int gravityFlag;
        switch (direction) {
            case directionStart: gravityFlag = Gravity.BOTTOM | Gravity.LEFT; break;
            case directionCenter: gravityFlag = Gravity.TOP | Gravity.RIGHT; break;
            case directionEnd: gravityFlag = Gravity.TOP | Gravity.LEFT; break;
            default: gravityFlag = Gravity.NO_GRAVITY; break;
        }

        // Params are created once and reused afterwards, so later calls update the same object
        // that is registered with the WindowManager.
        if (rootParams == null) {
            rootParams = new WindowManager.LayoutParams(getWindowType(),
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSPARENT);

            // hidden LayoutParams field, only reachable through reflection
            try {
                Field privateFlags = rootParams.getClass().getField("privateFlags");
                // ORs 0x40 into the field; any reflection failure is swallowed and layout
                // continues without it.
                privateFlags.set(rootParams, privateFlags.getInt(rootParams) | 0x40);
            } catch (Exception ignore) {}
        }

        rootParams.flags = withOverlayFlag(rootParams.flags, overlayFlag);
        rootParams.gravity = gravityFlag;
        rootParams.x = startX;
        rootParams.y = startY;

        // The size depends on the `layoutAxis` field, not the `direction` argument: length 270 and
        // thickness 27 give 270x27 on the horizontal axis and 27x270 otherwise.
        if (layoutAxis == HORIZONTAL) {
            rootParams.width = width;
            rootParams.height = height;
        } else {
            rootParams.width = height;
            rootParams.height = width;
        }
    }

    void setBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, which the handle's touch path checks to decide whether to
        // fade the bar in.
        itemContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The root's thin side is thicknessUnit * (rootThickness + 1), so rootThickness 0 gives 27 with
     * the units above.
     */
    int rootThicknessPixels(int rootThickness) {
        return thicknessUnit * (rootThickness + 1);
    }

    /**
     * Rebuilds the per-item views and animation arrays for the current `itemCount`. On repeat
     * calls the container is reused and emptied, and its touch listener is attached only when it
     * is first created.
     */
    void setupBar() {
        itemImages = new ImageView[itemCount];

        highlights = new View[itemCount];
        highlightHideAnimations = new ScaleAnimation[itemCount];
        highlightGrowAnimations = new ScaleAnimation[itemCount];

        imageGrowAnimations = new ScaleAnimation[itemCount];
        imageShrinkAnimations = new ScaleAnimation[itemCount];

        if (itemContainer != null) {
            itemContainer.removeAllViews();
        } else {
            itemContainer = new ClickableLinearLayout(context);
            itemContainer.setBackgroundResource(R.drawable.rounded_corners);

            itemContainer.setOnTouchListener(new View.OnTouchListener() {
                private float touchRawX, touchRawY;
                private int startX, startY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (!draggable) {
                        return true;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            view.performClick();

                            startX = barParams.x;
                            startY = barParams.y;
                            touchRawX = event.getRawX();
                            touchRawY = event.getRawY();
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            // With BOTTOM|LEFT gravity, y counts up from the bottom, and with
                            // TOP|RIGHT, x counts in from the right. So the y delta is inverted on
                            // the horizontal axis and the x delta on the vertical axis, keeping
                            // the bar under the finger.
                            int currentOffsetX = layoutAxis == VERTICAL ? startX + (int) (touchRawX - event.getRawX()) : startX - (int) (touchRawX - event.getRawX());
                            int currentOffsetY = layoutAxis == HORIZONTAL ? startY + (int) (touchRawY - event.getRawY()) : startY - (int) (touchRawY - event.getRawY());

                            // Each axis is updated only if the bar stays fully on screen on that
                            // axis.
                            if (currentOffsetX >= 0 && screenSize.x >= barParams.width + currentOffsetX) {
                                barParams.x = currentOffsetX;
                            }

                            if (currentOffsetY >= 0 && screenSize.y >= barParams.height + currentOffsetY) {
                                barParams.y = currentOffsetY;
                            }

                            updateBarLayout();
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            // The new bar position is stored as an offset from the handle, so
                            // later rebuilds place the bar where it was dropped.
                            saveDragOffset();
                            callback.onPositionChanged();
                        }
                    }
                    return true;
                }
            });
        }

        // PORTRAIT stacks cells vertically and LANDSCAPE side by side, matching which raw
        // coordinate the hit test divides.
        itemContainer.setOrientation(orientation == PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        setBarVisible(autoHide);

        GradientDrawable drawable = (GradientDrawable) itemContainer.getBackground();
        drawable.setColor(panelColor);

        Rect barPaddingRect = new Rect();
        // The drawable's top padding is reused as both the bar padding and each image's padding.
        drawable.getPadding(barPaddingRect);


        int barPadding = barPaddingRect.top;
        // Padding 8 and item size 168 give a 184 cell. Four cells side by side give a bar width of
        // 16 + 736 = 752 and a `slotSize` of 189, with the cross dimension staying one cell.
        int cellSize = barPadding * 2 + itemSize;
        int barWidth = cellSize;
        int barHeight = cellSize;

        switch (itemContainer.getOrientation()) {
            case LinearLayout.HORIZONTAL: {
                barWidth = barPadding * 2 + cellSize * itemCount;
                slotSize = (barWidth / itemCount) + 1;
                break;
            }
            case LinearLayout.VERTICAL: {
                barHeight = barPadding * 2 + cellSize * itemCount;
                slotSize = (barHeight / itemCount) + 1;
            }
        }

        // Handle at x 0 with offsetX -180 puts the bar at x 180.
        barParams = createParams(rootParams.x - offsetX, rootParams.y - offsetY, barWidth, barHeight);

        // Dimming behind the bar applies only in the non-`autoHide` mode, where the bar appears
        // for a gesture and hides again.
        if (!autoHide) barParams.flags = withDimFlag(barParams.flags, dimWindow);

        // The bar shares the handle's gravity corner, so their coordinates and offsets are
        // measured from the same origin.
        barParams.gravity = rootParams.gravity;

        FrameLayout[] itemWrappers = new FrameLayout[itemCount];
        for (int i = 0; i < itemCount; i++) {
            ImageView itemView = new ImageView(context);
            itemImages[i] = itemView;
            itemView.setPadding(barPadding, barPadding, barPadding, barPadding);
            imageGrowAnimations[i] = createImageGrow();
            imageShrinkAnimations[i] = createImageShrink();

            // The highlight is added to its cell before the image, so it is drawn behind it; it
            // starts GONE and appears only while hovered.
            View highlightView = new View(context);
            highlights[i] = highlightView;
            highlightView.setVisibility(View.GONE);
            highlightView.setBackgroundResource(R.drawable.circle);
            highlightHideAnimations[i] = createHighlightHide(highlightView);
            highlightGrowAnimations[i] = createHighlightGrow();

            FrameLayout itemWrapper = new FrameLayout(context);
            itemWrappers[i] = itemWrapper;
            itemWrapper.addView(highlightView, new FrameLayout.LayoutParams(cellSize, cellSize));
            itemWrapper.addView(itemView, new LinearLayout.LayoutParams(cellSize, cellSize));
        }

        for (FrameLayout itemWrapper : itemWrappers) {
            itemContainer.addView(itemWrapper, new LinearLayout.LayoutParams(cellSize, cellSize));
        }

        // Reloaded so the enter and exit arrays match the rebuilt item count.
        loadAnimations();
    }

    /**
     * The root's long side is one lengthUnit per step, so rootLength 0 gives 270 with the units
     * above.
     */
    int rootLengthPixels(int rootLength) {
        return lengthUnit * (rootLength + 1);
    }

    static final class ClickableLinearLayout extends LinearLayout {
        public ClickableLinearLayout(final Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Attaches both windows with their current params, handle first.
     */
    void addViews() {
        windowManager.addView(rootView, rootParams);
        windowManager.addView(itemContainer, barParams);
    }

    /**
     * Looks up the platform dimension by name; if it is not found, `statusBarHeight` keeps its
     * previous value.
     */
    void readStatusBarHeight() {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Inverse of the placement in `setupBar`: handle x 0 and bar x 180 give offsetX -180.
     */
    void saveDragOffset() {
        offsetX = rootParams.x - barParams.x;
        offsetY = rootParams.y - barParams.y;
    }

    void updateRootLayout() {
        windowManager.updateViewLayout(rootView, rootParams);
    }

    void updateBarLayout() {
        windowManager.updateViewLayout(itemContainer, barParams);
    }

    static final class ClickableView extends View {
        public ClickableView(final Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    /**
     * Changes only which animation pair is loaded; the window gravity set in `applyRootLayout` is
     * not touched.
     */
    public void setDirection(int direction) {
        this.direction = direction;

        loadAnimations();
    }

    /**
     * Scales an image from `normalScale` to `smallScale` about its centre and holds the smaller
     * size, making room for the highlight behind it.
     */
    private ScaleAnimation createImageShrink() {
        ScaleAnimation animation = new ScaleAnimation(normalScale, smallScale, normalScale, smallScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        return animation;
    }

    /**
     * Reverse of the shrink, returning a previously hovered image to full size.
     */
    private ScaleAnimation createImageGrow() {
        ScaleAnimation animation = new ScaleAnimation(smallScale, normalScale, smallScale, normalScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        return animation;
    }

    /**
     * Grows a highlight from `minScale` to `maxScale` and keeps it at full size until the hide
     * animation replaces it.
     */
    private ScaleAnimation createHighlightGrow() {
        ScaleAnimation animation = new ScaleAnimation(minScale, maxScale, minScale, maxScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animationDuration);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        return animation;
    }

    private void loadAnimations() {
        // Stays 0 for an orientation or direction outside the known cases, in which case the
        // existing animation arrays are kept.
        int in = 0;
        int out = 0;
        switch (orientation) {
            case PORTRAIT: {
                switch (direction) {
                    case directionStart: {
                        in = R.anim.slide_from_left;
                        out = R.anim.slide_to_left;
                        break;
                    }

                    case directionCenter: {
                        in = R.anim.slide_from_right;
                        out = R.anim.slide_to_right;
                        break;
                    }

                    case directionEnd: {
                        in = R.anim.emerge;
                        out = R.anim.plunge;
                        break;
                    }
                }
                break;
            }
            case LANDSCAPE: {
                switch (direction) {
                    case directionStart: {
                        in = R.anim.slide_from_bottom;
                        out = R.anim.slide_to_bottom;
                        break;
                    }

                    case directionCenter: {
                        in = R.anim.slide_from_top;
                        out = R.anim.slide_to_top;
                        break;
                    }

                    case directionEnd: {
                        in = R.anim.emerge;
                        out = R.anim.plunge;
                        break;
                    }
                }
                break;
            }
        }

        if (in != 0 && out != 0) {
            // Each item gets its own loaded instance, so the per-item animations and their
            // listeners run independently.
            enterAnimations = new Animation[itemCount];
            exitAnimations = new Animation[itemCount];

            for (int i = 0; i < itemCount; i++) {
                enterAnimations[i] = AnimationUtils.loadAnimation(context, in);
                exitAnimations[i] = AnimationUtils.loadAnimation(context, out);
            }

            for (Animation animationOut : exitAnimations) {
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Runs once per item as each exit ends. Without `autoHide` it hides the
                        // bar, and every time it clears all image drawables.
                        if (!autoHide) setBarVisible(false);
                        for (ImageView v : itemImages) {
                            v.setImageDrawable(null);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
    }

    void computeAnchors() {
        // Maps the handle's position onto the other anchor pair by rescaling its free travel. With
        // a 1920-tall, 1080-wide screen and a 270-high handle at y 825, the mapped y is ceil(825 /
        // (1920 - 270) * (1080 - 270)) = 405.
        switch (edge) {
            case 1:
                xStart = rootParams.x; yStart = rootParams.y;
                xEnd = (int) Math.ceil((double) xStart / (screenSize.x - rootParams.width) * (screenSize.y - rootParams.width));
                yEnd = (int) Math.ceil((double) yStart / (screenSize.y - rootParams.height) * (screenSize.x - rootParams.height));
                break;

            // Edge 2 is the mirror case: the end pair is taken from the window and the start pair
            // is derived from it.
            case 2:
                xEnd = rootParams.x;
                yEnd = rootParams.y;
                xStart = (int) Math.ceil((double) xEnd / (screenSize.x - rootParams.width) * (screenSize.y - rootParams.width));
                yStart = (int) Math.ceil((double) yEnd / (screenSize.y - rootParams.height) * (screenSize.x - rootParams.height));
                break;
        }
    }

    void readScreenSize() {
        // `screenSize` gets the display's usable size and `realScreenSize` its full size; all
        // geometry in this class is based on `screenSize`.
        windowManager.getDefaultDisplay().getSize(screenSize);
        windowManager.getDefaultDisplay().getRealSize(realScreenSize);
    }
}
