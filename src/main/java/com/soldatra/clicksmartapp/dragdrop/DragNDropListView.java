/*
 * Expandable list that lets a group row be dragged when it is pressed in its left quarter.
 * onTouchEvent decides whether a gesture is a drag. startDrag snapshots the pressed row into a
 * bitmap shown in a floating window, moveDragView moves that window with the finger, and stopDrag
 * removes it. The dragging flag links the events of one gesture, and while it is true the base
 * list only receives copies of the events with y negated. On release over a row, the pressed and
 * dropped {group, child} pairs go to the DropListener, while the DragListener hears start, move
 * and end.
 */
package com.soldatra.clicksmartapp.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;

public class DragNDropListView extends ExpandableListView {
    ImageView dragImage;
    /**
     * Set on press to the finger's distance from the row's top minus the list's own screen offset,
     * so a list-relative y minus this value gives the row's top on screen.
     */
    int dragOffset;
    int dragPosition;
    private WindowManager.LayoutParams dragLayoutParams;
    private WindowManager windowManager;
    /**
     * Set by a press in the left quarter over a group row, and cleared by any event other than
     * DOWN or MOVE; while it is set, touches go to the drag code.
     */
    boolean dragging;

    /**
     * Holds the {group, child} of the press, with droppedPosition holding the target. Both arrays
     * are created once and overwritten on each drag, and onDrop receives these same arrays.
     */
    int[] pressedPosition;
    int[] droppedPosition;

    DropListener dropListener;
    DragListener dragListener;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressedPosition = new int[2];
        droppedPosition = new int[2];

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        final int action = ev.getAction();

        // The flat position under the finger becomes a packed value, whose type decides whether a
        // drag may begin and how the drop target is recorded.
        int itemnum = pointToPosition(x, y);
        long longItemnum = getExpandableListPosition(itemnum);

        // only do drag if initiated from the first quarter of the view for groups
        if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 4 && getPackedPositionType(longItemnum) == PACKED_POSITION_TYPE_GROUP) {
            // Example: with a width of 800 the press needs x below 200, and a press on a child row
            // never starts a drag.
            dragging = true;
        }

        boolean handled;

        if (!dragging) {
            handled = super.onTouchEvent(ev);

        } else {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = itemnum;
                // When the pressed row is a group, getPackedPositionChild yields -1, so
                // pressedPosition[1] is -1.
                pressedPosition[0] = getPackedPositionGroup(longItemnum);
                pressedPosition[1] = getPackedPositionChild(longItemnum);

                if (longItemnum == 0xFFFFFFFFL) {
                    // didn't touch anything
                    break;
                }

                final View item = getChildAt(dragPosition - getFirstVisiblePosition());

                // Example: y 150, row top 120 and rawY 400 give 30 - 250 = -220. Then y -
                // dragOffset is 370, the row's top on screen, so the image keeps the finger over
                // the same point of the row.
                dragOffset = (int) y - item.getTop();
                dragOffset -= ((int) ev.getRawY()) - y;

                invalidateViews();

                // startDrag gets the row's index among the visible children, not its flat
                // position. moveDragView then places the image at once rather than on the first
                // MOVE.
                startDrag(dragPosition - getFirstVisiblePosition(), y, getPackedPositionGroup(longItemnum));
                moveDragView(0, y);
                break;

            case MotionEvent.ACTION_MOVE:
                moveDragView(0, y);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                dragging = false;
                // Example: releasing over group 2's header records {2, 0}, and releasing over
                // child 3 of group 1 records {1, 3}.
                droppedPosition[0] = getPackedPositionGroup(longItemnum);

                if (getPackedPositionType(longItemnum) == PACKED_POSITION_TYPE_GROUP) {
                    droppedPosition[1] = 0;

                } else {
                    droppedPosition[1] = getPackedPositionChild(longItemnum);
                }

                // The floating image is removed on every release or cancel, even one outside any
                // row.
                stopDrag(pressedPosition[0]);

                // A release over no row, the same no-item value the press check uses, ends the
                // drag without calling onDrop.
                if (dropListener != null && longItemnum != 0xFFFFFFFFL) {
                    dropListener.onDrop(pressedPosition, droppedPosition);
                }
                break;
            }

            // The event is passed on with its y negated, so the base list sees a point above its
            // top edge instead of the rows under the finger.
            ev.setLocation(ev.getX(), -1 * ev.getY());
            handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    private void moveDragView(int x, int y) {
        // Touches above the list's top, and any move after stopDrag has cleared dragImage, leave
        // the image in place and send no onDragMove.
        if (dragImage != null && y >= 0) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragImage.getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y - dragOffset;
            windowManager.updateViewLayout(dragImage, layoutParams);

            if (dragListener != null) {
                // Both callers pass 0 for x, so listeners always receive x as 0 with the
                // list-relative y.
                dragListener.onDragMove(x, y, this);
            }
        }
    }

    private void startDrag(int childPosition, int y, int group) {
        // Removes any image left from an earlier drag before a new one is added.
        stopDrag(childPosition);

        View item = getChildAt(childPosition);

        Log.e(getClass().toString(), (String) ((TextView) item.findViewById(R.id.sceneActionTitle)).getText());
        item.setDrawingCacheEnabled(true);
        // The listener is told of the drag after the row's cache is enabled and before the row is
        // copied.
        dragListener.onDragStart(group);

        Log.e(getClass().toString(), (String) ((TextView) item.findViewById(R.id.sceneActionTitle)).getText());
        // Copy the drawing cache before it is disabled
        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

        item.setDrawingCacheEnabled(false);

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;
        dragLayoutParams.y = y - dragOffset;

        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable keeps input going to the list beneath. The layout flags
        // let the image be placed anywhere on screen, including beyond the list's bounds.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        Context context = getContext();
        if (dragImage == null) {
            dragImage = new ImageView(context);
        }

        dragImage.setImageBitmap(bitmap);

        windowManager.addView(dragImage, dragLayoutParams);
    }

    private void stopDrag(int childPosition) {
        // onDragEnd fires only while an image is showing. Clearing dragImage afterwards is what
        // makes moveDragView stop.
        if (dragImage != null) {
            if (dragListener != null) {
                dragListener.onDragEnd(childPosition);
            }

            dragImage.setVisibility(GONE);
            windowManager.removeView(dragImage);
            dragImage.setImageBitmap(null);
            dragImage.setDrawingCacheEnabled(false);
            dragImage = null;
        }
    }
}
