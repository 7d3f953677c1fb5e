/*
 * Turns a RoomPairList into list rows holding one or two room tiles. A new row inflates room_row,
 * adds a left tile and, for PairType.two, a right tile, then caches both in a TileHolder on the
 * view's tag so recycled rows skip inflation. bindTile fills each tile's name and room-type icon.
 * It puts the icon left or right from the alignLeft field, which getView sets before each call.
 * itemCounter counts getView calls, not positions.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.RoomsFragment.TileTouchListener;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.RoomPair;
import com.soldatra.clicksmartapp.model.RoomPairList;

import java.util.List;

public class RoomTileAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private RoomPairList devices;
    private TileTouchListener touchListener;
    public List<Room> rooms;
    /**
     * Shared across calls and reassigned at the start of each getView, so it only refers to the
     * row currently being bound.
     */
    private TileHolder holder;

    /**
     * Implicit argument to bindTile: true while the left tile is bound, false for the right.
     */
    public boolean alignLeft;
    /**
     * Increments on every getView call, including rebinds of the same position.
     */
    public int itemCounter = 0;

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    public RoomTileAdapter(Context ctx, RoomPairList devices, TileTouchListener listener, List<Room> beans)
    {
        this.devices = devices;
        this.inflater = LayoutInflater.from(ctx);
        this.touchListener = listener;
        this.rooms = beans;
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public int getViewTypeCount()
    {
        // One view type per PairType, so a recycled row always has the same tile structure as the
        // item; otherwise a one-tile row could be reused for a two-tile item and holder.rightTile
        // would be null.
        return RoomPair.PairType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItemAt(position).type.ordinal();
    }

    public RoomPair getItemAt(int position)
    {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        RoomPair item = getItemAt(position);

        if (view == null)
        {
            holder = new TileHolder();

            view = inflater.inflate(R.layout.room_row, parent, false);

            rowLayout = (LinearLayout)view.findViewById(R.id.linearLayout);

            FrameLayout leftHalfTile = (FrameLayout)view.findViewById(R.id.leftHalfTile);
            holder.leftTile = (RelativeLayout)inflater.inflate(R.layout.room_tile, leftHalfTile, false);
            holder.leftTile.setId(R.id.leftTile);
            holder.leftTile.setBackgroundResource(R.drawable.kolecko_leva);
            holder.leftTile.setOnTouchListener(touchListener);
            leftHalfTile.addView(holder.leftTile);

            if (item.type == RoomPair.PairType.two)
            {
                FrameLayout rightHalfTile = (FrameLayout)view.findViewById(R.id.rightHalfTile);
                holder.rightTile = (RelativeLayout)inflater.inflate(R.layout.room_tile, rightHalfTile, false);
                holder.rightTile.setId(R.id.rightTile);
                holder.rightTile.setBackgroundResource(R.drawable.kolecko_prava);
                holder.rightTile.setOnTouchListener(touchListener);
                rightHalfTile.addView(holder.rightTile);
            }

            view.setTag(holder);
        }
        else
        {
            holder = (TileHolder) view.getTag();
        }

        this.alignLeft = true;

        bindTile(holder.leftTile, item.first);

        if (item.type == RoomPair.PairType.two)
        {
            this.alignLeft = false;

            bindTile(this.holder.rightTile, item.second);
        }

        if(itemCounter == 7) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, -100, 0, 0);
        }

        itemCounter++;
        return view;
    }

    private void bindTile(RelativeLayout tile, Room bean) {

        ((TextView) tile.findViewById(R.id.roomTileName)).setText(bean.label);
        ImageView tileBar = (ImageView) tile.findViewById(R.id.tileBar);
        // Index 1 of the array from getRoomIcons is used as an image resource for the room type.
        tileBar.setImageResource(ResourceHelper.getRoomIcons(bean.type)[1]);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tileBar.getLayoutParams();
        // The layout params object persists on recycled tiles, so rules accumulate; this holds
        // only because the left slot always gets ALIGN_PARENT_LEFT and the right slot always
        // ALIGN_PARENT_RIGHT.
        if (!alignLeft) layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        else layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tileBar.setLayoutParams(layoutParams);
        (tile.findViewById(R.id.roomTileTempContainer)).setVisibility(View.GONE);
    }

    LinearLayout rowLayout;
    /**
     * rightTile stays null for rows created from a one-tile item.
     */
    class TileHolder
    {
        RelativeLayout leftTile;
        RelativeLayout rightTile;
    }
}
