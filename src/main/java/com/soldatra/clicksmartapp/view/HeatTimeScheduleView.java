/*
 * Draws one day's heating schedule as coloured bars in four stacked rows, one row per slot mode,
 * over a 24-hour axis, and lets the user select, resize and edit the slots. onDraw runs
 * drawSegments before drawSelectionHandles, because drawSegments computes the minute-to-pixel
 * scale and caches the per-slot rectangles and x positions that handle drawing, hit tests and
 * dragging read later. A touch goes first to a GestureDetector: a tap selects a slot and a long
 * press opens an edit dialog. Events the detector does not consume are tested against the
 * watch-icon handle areas that are rebuilt on each draw, and a hit drags the selected slot's start
 * or end. Lifting or cancelling the touch makes the day schedule commit and compact its slots.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.heating.HeatScheduleEditDialog;
import com.soldatra.clicksmartapp.model.HeatingSchedule;

import java.util.ArrayList;

public class HeatTimeScheduleView extends View implements GestureDetector.OnGestureListener {

    /**
     * These sizes are static, so all instances share them, and each constructor call assigns them
     * again.
     */
    private static float labelOffset;
    private static float tickLongLength;
    private static float tickMediumLength;
    private static float tickShortLength;
    private static float scaleOffset;
    private static float rowTopOffset;
    private static float rowGap;
    private static float hourLineSpacing;
    private static float dpRowHeight;
    private static float rightMargin;
    private static float leftMargin;
    private static float iconPadding;
    private GestureDetector detector;
    private Paint gridPaint, hourGridPaint, tickPaint,minorTickPaint;
    private TextPaint labelPaint;
    private TextPaint segmentTextPaint;
    private Paint redPaint;
    private Paint orangePaint;
    private Paint greenPaint;
    private Paint bluePaint;
    /**
     * Holds one rectangle per slot, in day.slots order, rebuilt by drawSegments; a list index
     * equals a slot index, which taps, long presses and dragSegment rely on.
     */
    private ArrayList<RectF> segmentRects = new ArrayList<>();
    private boolean dragFromStart;
    /**
     * A value of -1 means no selection; handles are drawn only when the value is 0 to
     * slots.size()-1.
     */
    private int selectedIndex;
    private float scale;
    /**
     * Holds the touch areas of the at most two drag handles of the selected slot; they are rebuilt
     * on every draw.
     */
    private ArrayList<Segment> segments=new ArrayList<>();
    private Bitmap watchBitmap;
    private Paint boundaryPaint;
    private HeatingSchedule.DaySchedule day;
    /**
     * Hold the pixel x of each slot's start and end from the last drawSegments call, indexed like
     * day.slots.
     */
    private float[] startPositions;
    private float[] endPositions;


    public HeatTimeScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        detector = new GestureDetector(context, this);

        iconPadding = dpToPx(10);
        // Row height and top offset come from dimension resources; the other sizes are fixed dp
        // values converted to pixels.
        dpRowHeight =getResources().getDimension(R.dimen.heat_time_schedule_row_height);
        hourLineSpacing =dpToPx(11);
        rowGap=dpToPx(1.7f);
        rowTopOffset=getResources().getDimension(R.dimen.heat_time_schedule_row_top_offset);
        scaleOffset=dpToPx(0);
        tickLongLength=dpToPx(8);
        tickMediumLength=dpToPx(6);
        tickShortLength=dpToPx(4);
        labelOffset=dpToPx(0);
        leftMargin=dpToPx(10);
        rightMargin=dpToPx(16);

        //Paints setup

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#929698"));
        gridPaint.setStrokeWidth(dpToPx(1));

        boundaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boundaryPaint.setColor(Color.parseColor("#f1f1f1"));
        boundaryPaint.setStrokeWidth(dpToPx(3));

        hourGridPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        hourGridPaint.setColor(Color.parseColor("#3f474c"));
        hourGridPaint.setStrokeWidth(dpToPx(1));

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.parseColor("#f0f0f0"));
        tickPaint.setStrokeWidth(dpToPx(1.5f));

        minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorTickPaint.setColor(Color.parseColor("#8a8f92"));
        minorTickPaint.setStrokeWidth(dpToPx(1));

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(spToPx(10));
        labelPaint.setColor(Color.WHITE);

        redPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.parseColor("#f00000"));

        orangePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        orangePaint.setColor(Color.parseColor("#ffa000"));

        greenPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.parseColor("#00be00"));

        bluePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setColor(Color.parseColor("#009bff"));

        //text paint which is drawn above each segment
        segmentTextPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
        segmentTextPaint.setTextSize(spToPx(10));

        watchBitmap= BitmapFactory.decodeResource(getResources(),R.drawable.time_schedule_watch);

    }


    @Override
    public void onDraw(Canvas canvas) {
        // The order matters: the grid lies under the bars, and drawSegments must set scale and the
        // position arrays before drawSelectionHandles uses them.
        drawGrid(canvas);
        drawSegments(canvas);
        drawSelectionHandles(canvas);
        drawTimeScale(canvas);



    }

    //draws two vertical beginning and end boundaries if selected segment is not first or last
    ///draws movement points which are used for dragging segment
    private void drawSelectionHandles(Canvas canvas) {


        //draw vertical handle lines which stop at the time scale
        float stopPosition = rowTopOffset+4*(dpRowHeight-rowGap);

        // Handle lines begin 6dp above the top row, and the watch icons are placed directly above
        // that point.
        float startPosition=rowTopOffset-dpToPx(6);


        // Clearing here drops the old handle areas, so with no valid selection no drag can start.
        segments.clear();

        // Requires setDay to have been called, since day is read without a null check.
        if(selectedIndex>=0&&selectedIndex<day.slots.size()) {

            float boundaryAdjustment=0;
            if(selectedIndex==0){
                boundaryAdjustment=boundaryPaint.getStrokeWidth()/2;
            }

            // The first slot gets no start line and the last slot gets no end line, and neither
            // gets a handle there, so those two outer edges cannot be dragged.
            if (selectedIndex != 0) {
                canvas.drawLine(startPositions[selectedIndex]+boundaryAdjustment, startPosition, startPositions[selectedIndex]+boundaryAdjustment, stopPosition, boundaryPaint);
            }

            float endAdjustment=0;

            if(selectedIndex==day.slots.size() - 1){

                endAdjustment=-boundaryPaint.getStrokeWidth()/2;
            }

            if (selectedIndex != day.slots.size() - 1) {
                canvas.drawLine(endPositions[selectedIndex]+endAdjustment, startPosition, endPositions[selectedIndex]+endAdjustment, stopPosition, boundaryPaint);
            }



            //register touch areas of the watch icons above the boundaries that are not first or last
            segments.clear();

            float watch_start_left=startPositions[selectedIndex]+boundaryAdjustment-watchBitmap.getWidth()/2f;
            float watch_start_top=startPosition-watchBitmap.getHeight();
            if(selectedIndex!=0){

                // The last argument is true in this branch, so this handle drags the start edge.
                // The area reaches iconPadding past the icon on the left, right and bottom sides.
                segments.add(new Segment(watch_start_left-iconPadding,watch_start_top,watch_start_left+watchBitmap.getWidth()+iconPadding,watch_start_top+watchBitmap.getHeight()+iconPadding,selectedIndex!=0));
            }


            float watch_end_left=endPositions[selectedIndex]+endAdjustment-watchBitmap.getWidth()/2f;
            float watch_end_top=startPosition-watchBitmap.getHeight();
            if(selectedIndex!=day.slots.size() - 1){


                // The last argument is false in this branch, so this handle drags the end edge.
                segments.add(new Segment(watch_end_left-iconPadding,watch_end_top,watch_end_left+watchBitmap.getWidth()+iconPadding,watch_end_top+watchBitmap.getHeight()+iconPadding,selectedIndex==day.slots.size() - 1));
            }

            for (RectF icon:segments){

                // Adding iconPadding back turns the padded touch area's left edge into the
                // bitmap's own left edge.
                canvas.drawBitmap(watchBitmap,icon.left+iconPadding,icon.top,null);
            }



        }


    }



    public void selectSegment(HeatingSchedule.TimeSlot slot,int position) {
        // The index returned by day.setSlot becomes the selection, and the view then redraws.
        selectedIndex=day.setSlot(slot,position);


        invalidate();
    }


    //draws segments based on TimeSlot mode and duration
    private void drawSegments(Canvas canvas) {


        // Minutes are mapped linearly onto the width between the margins. For example, a width of
        // 720px gives 0.5px per minute.
        scale=getCorrectedWidth()/ (float) (60*24);


        // Draw segments
        if(day.slots.size()==0)return;

        float currentTop=rowTopOffset;

        float[] rowBottoms=new float[4];
        float[] rowTops=new float[4];

        // Rows are laid out from the top down: index 3 (mode 4) is the top row and index 0 (mode
        // 1) the bottom. For example, with a top offset of 20, a row height of 40, a gap of 2 and
        // a grid stroke of 1, row 3 spans 20–59 and row 2 starts at 58. Each bar therefore
        // overlaps the next row by one grid stroke.
        for (int i = 3; i >=0; i--) {
            rowTops[i]=currentTop;
            rowBottoms[i]=currentTop+dpRowHeight-rowGap +gridPaint.getStrokeWidth();


            // The bottom row stops one boundary-stroke width short so its bar does not cover the
            // scale line drawn below it.
            if(i==0){rowBottoms[i]=currentTop+dpRowHeight - boundaryPaint.getStrokeWidth();}



           currentTop=rowBottoms[i]-gridPaint.getStrokeWidth();
        }

        segmentRects.clear();
        Paint currentPaint=null;
        float currentLeft=leftMargin;


        startPositions=new float[day.slots.size()];
        endPositions=new float[day.slots.size()];


        int index = 0;
        for (HeatingSchedule.TimeSlot slot : day.slots) {


            // With scale 0.5, a slot from 360 to 720 (06:00–12:00) spans leftMargin+180 to
            // leftMargin+360.
            startPositions[index]=(float) currentLeft+slot.startMinute*scale;


            endPositions[index]=startPositions[index]+(slot.endMinute-slot.startMinute)* scale;


            //specifies relevant paint for the segment mode
            switch (slot.mode) {
                case 1:
                    currentPaint=bluePaint;
                    segmentTextPaint.setColor(Color.BLACK);
                    break;
                case 2:
                    currentPaint=greenPaint;
                    segmentTextPaint.setColor(Color.WHITE);

                    break;
                case 3:
                    currentPaint=orangePaint;
                    segmentTextPaint.setColor(Color.BLACK);
                    break;
                case 4:
                    currentPaint=redPaint;
                    segmentTextPaint.setColor(Color.WHITE);
                    break;
            }

            //fill segment
            canvas.drawRect(startPositions[index],rowTops[slot.mode-1], endPositions[index], rowBottoms[slot.mode-1], currentPaint);

            //save segments rectangles used for hit detection
            RectF r = new RectF(startPositions[index],rowTops[slot.mode-1], endPositions[index], rowBottoms[slot.mode-1]);

            // The rectangles are added in slot order, which keeps list indices aligned with
            // day.slots.
            segmentRects.add(r);

            //fill slot duration text
            String segmentString=formatMinutes(slot.startMinute)+"-"+formatMinutes(slot.endMinute);
            float segmentTextWidth=segmentTextPaint.measureText(segmentString);
            float segmentWidth=endPositions[index]-startPositions[index];
            float segmentHeight=rowBottoms[slot.mode-1]-rowTops[slot.mode-1];

            // The time label is drawn centred, and only when the bar is wider than the text.
            if(segmentWidth>segmentTextPaint.measureText(segmentString)) {
                canvas.drawText(segmentString,startPositions[index]+segmentWidth/2-segmentTextWidth/2, rowTops[slot.mode-1]+segmentHeight/2+segmentTextPaint.getTextSize()/2,segmentTextPaint);
            }

            index++;
        }
    }


    //format minutes to hour min. format, always two digits
    private String formatMinutes(int mins){

        // For example, 90 gives "01:30" and 1440 gives "24:00".
        int whole=mins/60;
        int rest=mins-whole*60;

        return String.format("%02d",whole)+":"+String.format("%02d",rest);

    }


    //draws the time scale with ticks and hour labels below the rows
    private void drawTimeScale(Canvas canvas) {

        // This is the same y as the handle lines' stopPosition, so the handle lines end on the
        // scale line.
        float scaleTop=rowTopOffset+4*(dpRowHeight-rowGap);



        float canvasWidth=getCorrectedWidth();


        //draw final line
        canvas.drawLine(leftMargin,scaleTop,canvasWidth+ leftMargin,scaleTop,boundaryPaint);

        // The first tick is inset by one tick-stroke width so it is not clipped at the left
        // margin.
        float scalePoint=leftMargin+tickPaint.getStrokeWidth();

        float scaleLabelTop=(float)scaleTop + boundaryPaint.getStrokeWidth();

        canvas.drawLine(scalePoint,scaleLabelTop+ scaleOffset,scalePoint,scaleLabelTop+ scaleOffset+ tickLongLength,tickPaint);

        canvas.drawText("0",leftMargin,scaleLabelTop + scaleOffset + tickLongLength +labelOffset+ this.labelPaint.getTextSize(), this.labelPaint);

        // The width is split into 96 quarter-hour steps. The loop draws interior ticks 1 to 95,
        // and the 0 and 24 ticks are drawn separately, so tick 96 lands exactly on the closing
        // tick.
        float step=(getCorrectedWidth()-tickPaint.getStrokeWidth()*2)/96;

        for(int i=1;i<96;i++){

            float point=scalePoint+i*step;

            // Every 24th step is six hours, so steps 24, 48 and 72 get long ticks.
            if(i%(24)==0){
                //draw longer line

                canvas.drawLine(point,scaleLabelTop + scaleOffset,point,scaleLabelTop+ scaleOffset+ tickLongLength,tickPaint);
                String text=null;
                // The quotient 1, 2 or 3 selects the label 6, 12 or 18; other quotients cannot
                // occur, because i is below 96 here.
                switch (i/24){
                    case 1:
                        text="6";
                        break;
                    case 2:
                        text="12";
                        break;
                    case 3:
                        text="18";
                        break;
                }

                canvas.drawText(text,point-labelPaint.measureText(text)/2,scaleLabelTop + scaleOffset+tickLongLength + labelPaint.getTextSize(),labelPaint);
            }
            else{

                // Every 4th step is a full hour and gets a medium tick; the other steps are
                // quarter hours and get short ticks in the dimmer paint.
                if(i%4==0) {
                    canvas.drawLine(point,scaleLabelTop + scaleOffset,point,scaleLabelTop+ scaleOffset+ tickMediumLength,tickPaint);
                }else {
                    canvas.drawLine(point,scaleLabelTop + scaleOffset,point,scaleLabelTop+ scaleOffset+ tickShortLength,minorTickPaint);
                }
            }


        }

        // This closing long tick at 24h mirrors the first tick's inset from the right margin.
        canvas.drawLine(leftMargin+ getCorrectedWidth()-tickPaint.getStrokeWidth(),scaleLabelTop + scaleOffset,leftMargin+ getCorrectedWidth()-tickPaint.getStrokeWidth(),scaleLabelTop + scaleOffset+ tickLongLength,tickPaint);

        // The "24" label is right-aligned to the right end of the axis.
        canvas.drawText("24",getCorrectedWidth()-this.labelPaint.measureText("24")+ leftMargin,scaleLabelTop + scaleOffset+ tickLongLength +labelOffset+ this.labelPaint.getTextSize(), this.labelPaint);

    }

    private void drawGrid(Canvas canvas) {

        float startMargin=rowTopOffset;
        for(int i=0;i<4;i++){

            // Rows are spaced by dpRowHeight-rowGap, the same spacing drawSegments uses, so the
            // bars line up with these lines.
            float segmentTop=gridPaint.getStrokeWidth()/2+startMargin+i*(dpRowHeight-rowGap);

            canvas.drawLine(leftMargin,segmentTop,leftMargin+ getCorrectedWidth(),segmentTop,gridPaint);

            //draw 3 more lines
            for(int h=0;h<3;h++){

                // Three thinner lines follow below each row line, hourLineSpacing apart.
                canvas.drawLine(leftMargin,segmentTop+hourLineSpacing+h*hourLineSpacing,leftMargin+ getCorrectedWidth(),segmentTop+hourLineSpacing+h*hourLineSpacing,hourGridPaint);
            }
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {

            // The detector sees every event first; if it consumes one (for example a tap on a
            // bar), the handle logic below does not run for that event.
            if(detector.onTouchEvent(e)){


                return true;
            }

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:


                    // On release or cancel the day commits its slots first, and the index returned
                    // by compactAt then replaces the selection.
                    day.commitSlots();

                    selectedIndex = day.compactAt(selectedIndex);

                    Log.e(null, "" + selectedIndex);


                    invalidate();

                    return true;

                default:


                    // Only a touch inside a handle area starts or continues a drag, and the
                    // handle's flag decides which edge moves.
                    boolean segmentLongTouched = false;
                    for (Segment icon : segments) {


                        if (icon.contains(e.getX(), e.getY())) {
                            if(icon.left==icon.right){
                                //dragging is not allowed, the area has no width
                                segmentLongTouched=false;
                            }else {
                                dragFromStart = icon.fromStart;
                                segmentLongTouched = true;
                                break;
                            }




                        }
                    }

                    // Returning false for an unconsumed ACTION_DOWN outside the handles means this
                    // view receives no further events of that gesture.
                    if (segmentLongTouched) {
                        dragSegment(e);
                    }else return false;
                    return true;
            }

        }



    //Drag specified segment by user
    private void dragSegment(MotionEvent e) {

        // selectedIndex is valid here, because handle areas exist only while it is in range.
        HeatingSchedule.TimeSlot slot=day.slots.get(selectedIndex);

        RectF rect=segmentRects.get(selectedIndex);
        float startMillis=slot.startMinute, endMillis=slot.endMinute;


        switch (e.getActionMasked()){

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // The move is the finger's pixel distance from the rectangle edge at the last
                // draw, positive when the bar grows. For example, with scale 0.5, a right edge at
                // 400 and the finger at 420, the move is 20 and the end moves 40 minutes later.
                int move=dragFromStart?(int)(rect.left-e.getX()):(int)(e.getX()-rect.right);

                if(dragFromStart){

                    startMillis=slot.startMinute-(move/scale);
                }
                else{
                    endMillis=slot.endMinute+(move/scale);

                }

                //stop if the segment would get narrower than the watch icon
                float segmentSize=(endMillis-startMillis)*scale;
                // If the bar would become narrower than the watch icon, the move is dropped and
                // the slot and the view are left unchanged.
                if(segmentSize<watchBitmap.getWidth())return;


                slot.startMinute= (int) startMillis;
                slot.endMinute= (int) endMillis;

                // Only one edge moves per drag, so only that edge needs clamping to the 0–1440 day
                // range.
                if(slot.startMinute<0){
                    slot.startMinute=0;
                }else if(slot.endMinute>1440){
                    slot.endMinute=1440;
                }

                // The moved edge and the slot index are handed to the day schedule after each
                // accepted move.
                day.propagateChange(dragFromStart,selectedIndex);

                break;
        }

        // The redraw rebuilds segmentRects, so the next move is measured from the new edge.
        invalidate();

    }

    public void selectIndex(int selectedButtonId) {

        // The index returned by day.applyMode becomes the selection.
        selectedIndex=day.applyMode(selectedButtonId);
        invalidate();
    }


    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    private float spToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,dp,getResources().getDisplayMetrics());
    }




    /**
     * Returns true only inside a bar of nonzero width. onTouchEvent then reports ACTION_DOWN as
     * handled, so the rest of the gesture keeps coming to this view.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        for (RectF r : segmentRects) {

            if (r.contains(e.getX(), e.getY())) {
                if(r.left==r.right){

                 //its an edge

                }else{

                    return true;

                }


            }
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // With a single slot, taps do not change the selection.
        if(day.slots.size()==1) {


            return false;
        }


        int index = 0;

        // The first bar containing the tap becomes selected.
        for (RectF r : segmentRects) {

            if (r.contains(e.getX(), e.getY())) {

                selectedIndex = index;
                invalidate();
                return true;
            }
            index++;

        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    //display edit dialog for the long pressed slot
    @Override
    public void onLongPress(MotionEvent e) {

        int index = 0;
        int foundIndex=-1;

        // The loop does not stop at a hit, so if bars overlap, the last one containing the point
        // wins.
        for (RectF r : segmentRects) {

            if (r.contains(e.getX(), e.getY())) {

                foundIndex=index;
            }
            index++;
        }
        if(foundIndex!=-1) {

            // The dialog gets the slot, its index and whether it is the only slot. The hosting
            // context must be both a ScheduleListener and a FragmentActivity because of these
            // casts.
            HeatScheduleEditDialog dialog = HeatScheduleEditDialog.newInstance(day.slots.get(foundIndex), foundIndex, day.slots.size() == 1);

            dialog.setScheduleListener((ScheduleListener) getContext());
            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "scheduleEditDialog");
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * A new day clears the selection and the handle areas, so no drag refers to the old day's
     * indices.
     */
    public void setDay(HeatingSchedule.DaySchedule day){
        this.day=day;
        selectedIndex =-1;
        segments.clear();
        invalidate();
    }

    public HeatingSchedule.DaySchedule getDay(){

        if(day==null)return null;

        //recalculate duration
        for (HeatingSchedule.TimeSlot slot:day.slots){

            // Before the day is returned, duration is recomputed from the possibly dragged start
            // and end; for example, 360–720 gives 360.
            slot.duration=slot.endMinute-slot.startMinute;

        }

        return day;
    }

    private float getCorrectedWidth(){

        // The drawing width is the view width minus both margins, and all x positions are measured
        // inside it.
        return getWidth()-leftMargin - rightMargin;

    }

    /**
     * A handle touch area whose fromStart flag tells dragSegment whether it moves the start or the
     * end of the selected slot.
     */
    private class Segment extends RectF{

        public boolean fromStart;

        public Segment(float left,float top,float right,float bottom,boolean isFromStart){

            super(left,top,right,bottom);
            fromStart=isFromStart;


        }

    }
}
