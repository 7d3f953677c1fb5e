/*
 * Moves a window by dragging and reports single taps to a subclass. Each event goes first to a
 * GestureDetector whose tap listener returns false, so the detector leaves it unconsumed. The drag
 * logic then records the start on down, recomputes params.x and params.y on each move and calls
 * updatePosition, and saves the final position on up. The LayoutParams object passed in is changed
 * in place and handed to the subclass.
 */
package com.soldatra.clicksmartapp.callback;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.soldatra.clicksmartapp.common.PrefsStore;

public abstract class DraggableTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private WindowManager.LayoutParams params;

    private int startX;
    private int startY;
    private float startRawX;
    private float startRawY;


    private final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event unconsumed, so onTouch still records the drag
            // start.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // GestureDetector calls this only after the double-tap timeout passes without a second
            // tap.
            DraggableTouchListener.this.onSingleTap();
            return false;
        }
    }

    /**
     *
     * @param context Context used to create the gesture detector
     * @param params WindowLayout parameters that are moved by dragging
     */
    public DraggableTouchListener(Context context, WindowManager.LayoutParams params){
        this.gestureDetector = new GestureDetector(context, new TapGestureListener());
        this.params = params;
    }



    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(!gestureDetector.onTouchEvent(event)){
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    startX = params.x;
                    startY = params.y;
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // The position is saved under lastX and lastY on every release, taps included.
                    PrefsStore.INSTANCE.setInteger("lastX", params.x);
                    PrefsStore.INSTANCE.setInteger("lastY", params.y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the view moves with the window. For
                    // example, a start x of 100, a down at raw 300 and a move at raw 350 give an x
                    // of 150.
                    params.x = startX + (int) (event.getRawX() - startRawX);
                    params.y = startY + (int) (event.getRawY() - startRawY);
                    updatePosition(params);
            }
        }
        // Consuming every event keeps the following move and up events coming to this listener.
        return true;
    }

    /**
     * Notifies subclass to update the position of the layout
     * @param params The moved layout parameters
     */
    public abstract void updatePosition(WindowManager.LayoutParams params);

    /**
     * Notifies subclass when there is a single tap on the moved layout
     */
    public abstract void onSingleTap();
}
