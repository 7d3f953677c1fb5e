/*
 * Draws device icons over the view's image at positions kept as fractions of the view's width and
 * height, and lets the user pick one icon and drag it. setPositions adopts the position map and
 * decodes each entry's normal icon, and selectKey decodes the selected icon for one key. onDraw
 * paints every entry, using the selected icon for the chosen key. A touch picks the first icon
 * under the finger, reports it to the listener and moves that entry inside the shared map, which
 * getPositions hands back.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.soldatra.clicksmartapp.activity.ActivityPair.DevicePosition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PairImageView extends ImageView
{
    /**
     * Called on each touch-down that lands on an icon, with that entry's key.
     */
    public interface OnDeviceSelectedListener
    {
        void onDeviceSelected(String key);
    }

    /**
     * Shared with the caller, because dragging writes into these DevicePosition objects directly.
     */
    LinkedHashMap<String, DevicePosition> positions;
    HashMap<String, Bitmap> bitmaps;
    Bitmap selectedBitmap;
    OnDeviceSelectedListener listener;
    String selectedKey;

    public PairImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (positions != null)
        {
            for (Map.Entry<String, DevicePosition> entry : positions.entrySet())
            {
                DevicePosition d = entry.getValue();
                Bitmap b;

                if (selectedKey != null && entry.getKey().equals(selectedKey))
                {
                    b = selectedBitmap;
                }
                else
                {
                    b = bitmaps.get(entry.getKey());
                }

                // A zero coordinate is taken as unset and replaced by 30.5 px from that edge;
                // after the 30 px draw offset, the icon's left or top lands at 0.5 px.
                if(d.x == 0)
                {
                    d.x = 30.5f / getWidth();
                }

                if(d.y == 0)
                {
                    d.y = 30.5f / getHeight();
                }

                // The 30 px offsets, half of getSize, centre each icon on its stored point.
                canvas.drawBitmap(b, (float) (d.x * getWidth() - 30), (float) (d.y * getHeight() - 30), null);
            }
        }
    }

    public static int getSize()
    {
        return 61;
    }

    public void setPositions(LinkedHashMap<String, DevicePosition> positions)
    {
        // Only the first map is adopted; later calls ignore their argument and rebuild the icons
        // for the map already held.
        if (this.positions == null)
        {
            this.positions = positions;
        }

        bitmaps = new HashMap<>();

        for (Map.Entry<String, DevicePosition> entry : this.positions.entrySet())
        {
            // iconIds[0] is the normal icon, and selectKey uses iconIds[1] for the selected one.
            bitmaps.put(entry.getKey(), BitmapFactory.decodeResource(getResources(), entry.getValue().iconIds[0]));
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;

        if (positions != null)
        {
            handled = true;

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    String key = findTouchedKey(event);

                    if (key != null)
                    {
                        selectKey(key, false);

                        if (listener != null)
                        {
                            listener.onDeviceSelected(key);
                        }
                    }

                    // With no selection the event ends here; otherwise it falls through to MOVE,
                    // so the chosen icon jumps under the finger at once. If the touch missed every
                    // icon but an earlier selection exists, that earlier device is moved to the
                    // touch point.
                    if (selectedKey == null)
                    {
                        break;
                    }
                }

                case MotionEvent.ACTION_MOVE:
                {
                    if (selectedKey != null)
                    {
                        DevicePosition pos = positions.get(selectedKey);
                        updatePosition(event.getX(), event.getY(), pos);
                        // Re-putting an existing key keeps its place in the LinkedHashMap, so draw
                        // and hit-test order stay the same.
                        positions.put(selectedKey, pos);
                    }

                    invalidate();
                } break;

            }
        }

        return handled;
    }

    /**
     * Clamps the touch so that a 60 px icon centred on it stays inside the view, then stores the
     * point as a fraction. For example, with width 600, x 10 becomes 30 and is stored as 0.05, and
     * x 590 becomes 570 and is stored as 0.95.
     */
    private DevicePosition updatePosition(float eventX, float eventY, DevicePosition position)
    {
        if(eventX - 30 < 0)
        {
            position.x = 30;
        }
        else if(eventX + 30 > getWidth())
        {
            position.x = getWidth() - 30;
        }
        else
        {
            position.x = eventX;
        }

        if(eventY - 30 < 0)
        {
            position.y = 30;
        }
        else if(eventY + 30 > getHeight())
        {
            position.y = getHeight() - 30;
        }
        else
        {
            position.y = eventY;
        }


        position.x = position.x / getWidth();
        position.y = position.y / getHeight();

        return position;
    }

    public void selectKey(String key, boolean invalidate)
    {
        if (positions != null)
        {
            selectedKey = key;
            selectedBitmap = BitmapFactory.decodeResource(getResources(), positions.get(selectedKey).iconIds[1]);
            if (invalidate) invalidate();
        }
    }

    public LinkedHashMap<String, DevicePosition> getPositions()
    {
        return positions;
    }

    private String findTouchedKey(MotionEvent event)
    {
        String key = null;

        // Tests entries in insertion order and returns the first hit, so where icons overlap the
        // earlier entry wins, even though the later one is drawn on top.
        for (Map.Entry<String, DevicePosition> entry : positions.entrySet())
        {
            final float x = (float) (entry.getValue().x * getWidth());
            final float y = (float) (entry.getValue().y * getHeight());

            RectF rect = new RectF(x - 30, y - 30, x + 30, y + 30);

            if (rect.contains(event.getX(), event.getY()))
            {
                key = entry.getKey();
                break;
            }
        }

        return key;
    }
}
