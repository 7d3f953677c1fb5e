/*
 * Draws a two-column zigzag of round tiles, first one per room and then one per selected cloud
 * device, each with an icon and an ellipsized label. The constructor loads both lists from the
 * providers, and the two setters replace them. drawRooms paints the tiles and also rebuilds
 * hitItems, the tile bounds that onTouchEvent tests on touch-down to choose a room or device. The
 * click reaches the listener on the next draw: touch-up invalidates, and drawRooms reports
 * whatever selection is still set. A drag beyond 20 px clears the selection first, and onMeasure
 * sizes the view from the last tile's bottom or from an estimate.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.activity.MainRoomsFragment;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.ControlInfo;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.RoomPairList;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.RoomContract;

import java.util.ArrayList;
import java.util.List;

public class RoomView extends View implements GestureDetector.OnGestureListener
{
    /**
     * A tile's bounds plus its key, which is either a room key or, for a cloud device, its label
     * and hint joined by ":".
     */
    private class RoomHitItem extends RectF
    {
        public String key;

        public RoomHitItem(String key, float left, float top, float right, float bottom)
        {
            super(left, top, right, bottom);

            this.key = key;
        }
    }

    public interface OnRoomClickListener
    {
        void onRoomClicked(Room room);

        void onDeviceClicked(ControlInfo info);
    }

    private List<Room> rooms;
    /**
     * Pixel sizes converted from dp in the constructor; rowCenterOffset sets how far below the top
     * the right column starts.
     */
    private float leftPadding, rowHeight, gap, rowCenterOffset;
    private TextPaint textPaint;
    private Room selectedRoom;
    private ControlInfo selectedDevice;
    private Bitmap leftCircleBitmap, rightCircleBitmap;
    private OnRoomClickListener listener;
    private float downX, downY;
    /**
     * The constructor fills this only with devices whose hint CloudDeviceTable marks as selected,
     * while setmCloudRoomList replaces it with the list as given.
     */
    private List<ControlInfo> cloudDevices = new ArrayList<>();
    /**
     * The height last chosen by onMeasure, kept between passes.
     */
    private float contentHeightDefault = 0;
    private int itemCount = 0;
    private List<RoomHitItem> hitItems = new ArrayList<>();
    /**
     * These record only the left and top of each drawn icon and label; their right and bottom are
     * always 0.
     */
    private List<RectF> iconRects = new ArrayList<>();
    private List<RectF> textRects = new ArrayList<>();
    private boolean whiteTheme = false;
    /**
     * Cast to ActivityMain in drawRooms, so the view must be hosted by that activity.
     */
    private Context context;

    public RoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Reads the theme flag through the application context; it chooses the font, text colour
        // and circle images below.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getInstance().getString(R.string.enableWhite));

        rooms = RoomContract.getAllRooms();

        cloudDevices.clear();

        for (ControlInfo i : CloudRoomTable.getAll())
        {
            if (CloudDeviceTable.isDeviceSelected(i.hint))
            {
                cloudDevices.add(i);
            }
        }

        leftPadding = dpToPx(10);
        gap = dpToPx(10);
        rowHeight = dpToPx(60);
        // For example, at density 2 the padding is 20 px and the row 120 px, giving 20 + 60 = 80
        // px.
        rowCenterOffset = leftPadding + rowHeight / 2f;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(spToPx(18));
        textPaint.setTypeface(Typeface.create(whiteTheme ? "sans-serif-regular" : "sans-serif-thin", Typeface.NORMAL));
        textPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.purple) : Color.parseColor("#00C0F3"));

        leftCircleBitmap = BitmapFactory.decodeResource(context.getResources(), whiteTheme ?  R.drawable.w_mistnosti_kolecko_leva : R.drawable.kolecko_leva);
        rightCircleBitmap = BitmapFactory.decodeResource(context.getResources(), whiteTheme ? R.drawable.w_mistnosti_kolecko_prava : R.drawable.kolecko_prava);

        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawRooms(canvas);
    }

    private void drawRooms(Canvas canvas)
    {
        int col = 0;
        float x, y;
        // The left edge of right-column circles, one gap in from the view's right side.
        float rightGap = getWidth() - rightCircleBitmap.getWidth() - gap;

        if (rooms != null)
        {
            hitItems.clear();
            iconRects.clear();
            textRects.clear();

            // A selection is dropped before drawing whenever a fragment other than
            // MainRoomsFragment is showing, so no click is reported from it.
            if (selectedRoom != null || selectedDevice != null)
            {
                if (((ActivityMain) context).getCurrentFragment() != null && !(((ActivityMain) context).getCurrentFragment() instanceof MainRoomsFragment))
                {
                    selectedRoom = null;
                    selectedDevice = null;
                }
            }

            itemCount = 0;
            itemCount = rooms.size();

            if (cloudDevices != null)
            {
                itemCount += cloudDevices.size();
            }

            // Indices below rooms.size() are rooms and the rest are cloud devices. Even indices go
            // in the left column and odd ones in the right, and col counts completed pairs.
            for (int i = 0; i < itemCount; ++i)
            {
                textPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.purple) : Color.parseColor("#00C0F3"));

                if (i < rooms.size())
                {
                    // Index 1 of the ResourceHelper icon pair is the normal icon; index 0 is used
                    // for the selected item.
                    Bitmap room = BitmapFactory.decodeResource(context.getResources(), ResourceHelper.getRoomIconsDefault(rooms.get(i).type)[1]);
                    CharSequence text;
                    Bitmap circle;

                    if (selectedRoom != null && rooms.get(i).key.equalsIgnoreCase(selectedRoom.key))
                    {
                        room = BitmapFactory.decodeResource(context.getResources(), ResourceHelper.getRoomIconsDefault(rooms.get(i).type)[0]);
                    }

                    text = rooms.get(i).label;

                    if (i % 2 == 0)
                    {
                        // even, col 1

                        x = gap;
                        // Left tiles stack at col times (rowHeight + circle height), and only the
                        // first one gets leftPadding on top; for example, a row of 120 and a
                        // circle of 200 put item 2 at y 320.
                        y = col * (rowHeight + leftCircleBitmap.getHeight()) + (i == 0 ? leftPadding : 0f);
                        circle = leftCircleBitmap;
                        canvas.drawBitmap(leftCircleBitmap, x, y, null);

                        // The label is cut with an ellipsis to fit the circle width less 25 dp.
                        text = TextUtils.ellipsize(text, textPaint, leftCircleBitmap.getWidth() - dpToPx(25), TextUtils.TruncateAt.END);
                    }
                    else
                    {
                        // odd, col 2
                        x = rightGap;
                        // Right items are staggered below their left partner by rowCenterOffset +
                        // half a circle. The row pitch matches the left column, rowHeight +
                        // circle height.
                        y = col * (rowHeight + rightCircleBitmap.getHeight()) + (rowCenterOffset + rightCircleBitmap.getHeight() / 2);
                        circle = rightCircleBitmap;
                        canvas.drawBitmap(rightCircleBitmap, x, y, null);

                        text = TextUtils.ellipsize(text, textPaint, rightCircleBitmap.getWidth() - dpToPx(25), TextUtils.TruncateAt.END);
                    }

                    // ICON
                    float iX;
                    float iY;

                    // Icons sit flush with the circle's outer edge: its left edge in the left
                    // column and its right edge in the right column.
                    iX = (i % 2 == 0 ? 0 : circle.getWidth() - room.getWidth()) + x;
                    // Centred vertically in the circle, then raised by half the text size to leave
                    // room for the label.
                    iY = (circle.getHeight() / 2 + y ) - (room.getHeight() / 2) - (textPaint.getTextSize() / 2);
                    canvas.drawBitmap(room, iX, iY, null);

                    iconRects.add(new RectF(iX, iY, 0, 0));

                    // TITLE
                    float tX;
                    float tY;

                    // Right-column labels end at the circle's right edge, using the measured width
                    // of the ellipsized text.
                    tX = (i % 2 == 0 ? 0 : circle.getWidth() - textPaint.measureText(String.valueOf(text))) + x;
                    // The text baseline sits at four fifths of the circle's height.
                    tY = (circle.getHeight() + y) - (circle.getHeight() / 5);
                    canvas.drawText(String.valueOf(text), tX, tY, textPaint);

                    textRects.add(new RectF(tX, tY, 0, 0));

                    // Rebuilt on every draw, so touches always test the latest layout.
                    hitItems.add(new RoomHitItem(rooms.get(i).key, x, y, x + circle.getWidth(), y + circle.getHeight()));
                }
                else
                {
                    // we are doing cloud devices already
                    ControlInfo device = cloudDevices.get(i - rooms.size());

                    // ICON
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceHelper.getRoomIconsDefault(device.valueType)[1]);
                    CharSequence text;
                    Bitmap circle;

                    // Devices are matched by label, ignoring case, so every device with the
                    // selected label shows the selected icon.
                    if (selectedDevice != null && device.label.equalsIgnoreCase(selectedDevice.label))
                    {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceHelper.getRoomIconsDefault(device.valueType)[0]);
                    }

                    text = device.label;

                    if (i % 2 == 0)
                    {
                        // even, col 1

                        x = gap;
                        y = col * (rowHeight + leftCircleBitmap.getHeight()) + (i == 0 ? leftPadding : 0f);
                        circle = leftCircleBitmap;
                        canvas.drawBitmap(leftCircleBitmap, x, y, null);

                        text = TextUtils.ellipsize(text, textPaint, leftCircleBitmap.getWidth() - dpToPx(25), TextUtils.TruncateAt.END);
                    }
                    else
                    {
                        // odd, col 2
                        x = rightGap;
                        y = col * (rowHeight + rightCircleBitmap.getHeight()) + (rowCenterOffset + rightCircleBitmap.getHeight() / 2);
                        circle = rightCircleBitmap;
                        canvas.drawBitmap(rightCircleBitmap, x, y, null);

                        text = TextUtils.ellipsize(text, textPaint, rightCircleBitmap.getWidth() - dpToPx(25), TextUtils.TruncateAt.END);
                    }

                    // ICON
                    float iX;
                    float iY;

                    iX = (i % 2 == 0 ? 0 : circle.getWidth() - bitmap.getWidth()) + x;
                    iY = (circle.getHeight() / 2 + y) - (bitmap.getHeight() / 2) - (textPaint.getTextSize() / 2);
                    canvas.drawBitmap(bitmap, iX, iY, null);

                    iconRects.add(new RectF(iX, iY, 0, 0));

                    // TITLE
                    float tX;
                    float tY;

                    tX = (i % 2 == 0 ? 0 : circle.getWidth() - textPaint.measureText(String.valueOf(text))) + x;
                    tY = (circle.getHeight() + y) - (circle.getHeight() / 5);
                    canvas.drawText(String.valueOf(text), tX, tY, textPaint);

                    textRects.add(new RectF(tX, tY, 0, 0));

                    // The ":" in this key is how onTouchEvent tells a device tile from a room
                    // tile.
                    hitItems.add(new RoomHitItem(device.label + ":" + device.hint, x, y, x + circle.getWidth(), y + circle.getHeight()));
                }

                // After each odd index, the next pair starts a new row.
                if ((i + 1) % 2 == 0)
                {
                    ++col;
                }
            }

            // Reports the selection on every draw while it stays set; touch-up invalidates the
            // view to reach this point.
            if (selectedRoom != null)
            {
                listener.onRoomClicked(selectedRoom);
            }

            if (selectedDevice != null)
            {
                listener.onDeviceClicked(selectedDevice);
            }

            if (hitItems != null && hitItems.size() > 0)
            {
                // Sets the measured height to the last tile's bottom straight from the draw pass.
                setMeasuredDimension(getMeasuredWidth(), (int) hitItems.get(hitItems.size() - 1).bottom);
            }
        }
    }

    /**
     * Replaces the rooms and requests both a redraw and a new measure, because the item count sets
     * the height.
     */
    public void setmRoomList(RoomPairList list)
    {
        rooms = list.getRooms();
        invalidate();
        requestLayout();
    }

    public void setmCloudRoomList(List<ControlInfo> list)
    {
        cloudDevices = list;
        invalidate();
        requestLayout();
    }

    /**
     * Uses the bottom of the last drawn item once the current items have been drawn. Before that
     * it estimates the height from the item count.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        Log.d("roomview", "onmeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (rooms != null || cloudDevices != null)
        {
            // An empty list stands in when only cloud devices exist, so the count below works.
            if (rooms == null)
            {
                rooms = new ArrayList<>();
            }

            itemCount = 0;
            itemCount = rooms.size();

            if (cloudDevices != null)
            {
                itemCount += cloudDevices.size();
            }

            Log.d("roomview", "onmeasure: " + itemCount + " rooms");

            // The drawn bottom is used only when hitItems matches the current count; a list change
            // since the last draw falls back to the estimate.
            if (hitItems.size() > 0 && hitItems.size() == itemCount)
            {
                contentHeightDefault = hitItems.get(hitItems.size() - 1).bottom;
            }
            else
            {
                if (itemCount % 2 == 0)
                {
                    // For an even count, the height is itemCount / 2 rows plus the right column's
                    // start offset and half a circle. With leftPadding 10, row 60 and circle 100
                    // (rowCenterOffset 40), 4 items give 40 + 50 + 2 × 160 = 410.
                    contentHeightDefault = (rowCenterOffset + rightCircleBitmap.getHeight() / 2f) + ((float) itemCount / 2f)
                            * (rowHeight + leftCircleBitmap.getHeight());
                }
                else
                {
                    // For an odd count, an extra half row is added for the unpaired left tile; 3
                    // items with the same sizes give 10 + 2 × 160 = 330.
                    contentHeightDefault = leftPadding + (((float) itemCount / 2f) + 0.5f) * (rowHeight + leftCircleBitmap.getHeight());
                }
            }
        }

        Log.d("roomview", "onmeasure: " + ((int) contentHeightDefault) + " height, test " + ((float) itemCount / 2f));
        // When both lists are null, the last computed height is kept, which starts at 0.
        setMeasuredDimension(getMeasuredWidth(), (int) contentHeightDefault);
    }

    private float dpToPx(float dp)
    {
        // For example, 10 dp at density 2 gives 20 px; spToPx below also applies the user's font
        // scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float spToPx(float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public void setOnRoomClickListener(OnRoomClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                downX = event.getX();
                downY = event.getY();

                if (rooms != null)
                {
                    for (RoomHitItem i : hitItems)
                    {
                        if (i.contains(event.getX(), event.getY()))
                        {
                            // Device keys are split back into label and hint to look the device
                            // up; any other key is treated as a room server id.
                            if (i.key.contains(":"))
                            {
                                String[] s = i.key.split(":");
                                selectedDevice = CloudRoomTable.findByNameAndMac(s[0], s[1]);
                                selectedRoom = null;
                            }
                            else
                            {
                                selectedRoom = RoomContract.getRoomByServerId(i.key);
                                selectedDevice = null;
                            }

                            break;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            {
                // Invalidating makes drawRooms pass the selection to the listener.
                if (selectedRoom != null)
                {
                    invalidate();
                }

                if (selectedDevice != null)
                {
                    invalidate();
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                // Moving more than 20 px from the touch-down on either axis cancels the pending
                // click, so scrolling doesn't open an item.
                if (downX - 20 > event.getX() || downX + 20 < event.getX()
                        || downY - 20 > event.getY() || downY + 20 < event.getY())
                {
                    if (selectedRoom != null)
                    {
                        selectedRoom = null;
                    }

                    if (selectedDevice != null)
                    {
                        selectedDevice = null;
                    }
                }
            }
            break;
        }

        // Consumes every event, so MOVE and UP keep arriving after DOWN.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }
}
