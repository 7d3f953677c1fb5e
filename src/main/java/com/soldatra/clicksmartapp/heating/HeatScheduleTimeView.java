/*
 * Draws a weekly heating schedule as seven vertical day columns of coloured time slots beside an
 * hour axis, and lets the user select, resize, edit and copy slots by touch. onDraw runs four
 * passes in order: the axis, then drawSchedule, which rebuilds the per-day hit rectangles, then
 * the handles and the copy-to column, which read those rectangles. Touch goes through a
 * GestureDetector whose callbacks pick a slot, a handle or a copy-day toggle. Events it does not
 * consume drive handle drags, and lifting the finger commits the selected day. selectedDay,
 * selectedSegment and handleIndex are shared between the drawing and touch code, with -1 meaning
 * nothing selected.
 */
package com.soldatra.clicksmartapp.heating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ScheduleListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.model.HeatingSchedule.DaySchedule;
import com.soldatra.clicksmartapp.model.HeatingSchedule.TimeSlot;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the gesture callbacks itself; only onDown, onSingleTapUp and onLongPress act, while
 * onShowPress does nothing and onScroll and onFling consume nothing.
 */
public class HeatScheduleTimeView extends View implements GestureDetector.OnGestureListener {
	/**
	 * Resource ids of the short day names, Monday at index 0 through Sunday at 6, matching the day
	 * indices used for the columns and the copy-to toggles.
	 */
	private static final int[] DAY_LABELS = {R.string.temp_schedule_monday_short, R.string.temp_schedule_tuesday_short, R.string.temp_schedule_wednesday_short,
		R.string.temp_schedule_thursday_short, R.string.temp_schedule_friday_short, R.string.temp_schedule_saturday_short, R.string.temp_schedule_sunday_short };
	
	/**
	 * Schedule being shown; when null, drawSchedule paints a fixed placeholder week instead and
	 * records no hit rectangles.
	 */
	private HeatingSchedule tempSchedule;
	/**
	 * Day schedule most recently looked up; several methods reassign it, and onSingleTapUp and
	 * onLongPress read it, so they rely on a draw or an earlier touch having set it.
	 */
	private DaySchedule daySchedule;
	/**
	 * Scratch list; drawSchedule replaces it with a fresh list for each day before storing that
	 * list in dayRectsByDay.
	 */
	private ArrayList<RectF> dayRects = new ArrayList<RectF>();
	/**
	 * Handle hit areas for the selected slot, at most two, rebuilt by drawHandles; handleIndex
	 * points into this list.
	 */
	private ArrayList<TimeSegment> segmentRects = new ArrayList<TimeSegment>();
	/**
	 * Slot rectangles per day index, in slot order, so a list position equals the slot index in
	 * DaySchedule.slots. Only days drawn in the last frame are present: all seven with no
	 * selection, selectedDay through 6 otherwise, and none for a null schedule.
	 */
	private Map<Integer, ArrayList<RectF>> dayRectsByDay = new HashMap<Integer, ArrayList<RectF>>();
	/**
	 * Screen y of each slot's top per day, parallel to dayRectsByDay.
	 */
	private Map<Integer, float[]> dayStartsByDay = new HashMap<Integer, float[]>();
	/**
	 * Screen y of each slot's bottom per day, parallel to dayRectsByDay.
	 */
	private Map<Integer, float[]> dayEndsByDay = new HashMap<Integer, float[]>();
	/**
	 * Copy-to toggle hit areas, added in day order 0 to 6, so a list position is the day index
	 * passed to toggleDay.
	 */
	private ArrayList<RectF> copyRects = new ArrayList<RectF>();
	/**
	 * Days chosen as copy targets; clearSelectedDays fills all seven keys, which
	 * copyToSelectedDays relies on when it loops up to size().
	 */
	private SparseBooleanArray selectedDays = new SparseBooleanArray();
	private GestureDetector gestureDetector;
	private boolean whiteTheme = false;
	
	/**
	 * Layout sizes are static, so every instance shares them and each new view's constructor
	 * overwrites them.
	 */
	private static float rowHeight;
	private static float rowGap;
	private static float rowTopOffset;
	private static float baseOffset;
	/**
	 * Top of the timeline in pixels: the constructor sets 40dp, drawAxis reads it for the 0 label,
	 * and drawSchedule sets it to 35dp on each call.
	 */
	private static float timelineTop;
	private static float rightPadding;
	private static float columnLeft;
	private static float columnWidth;
	/**
	 * Vertical scale computed by drawSchedule from the view height; dragSegment converts finger
	 * distance with it, so dragging depends on a completed draw.
	 */
	private float pixelsPerMinute;
	
    private Paint linePaint, gridPaint, highPaint, mediumPaint, lowPaint, offPaint, handleTextPaint, rangeTextPaint;
    private TextPaint dayLabelPaint, axisTextPaint, dayTextPaint;
    
    /**
     * Indices with -1 for none: slot position within the selected day, day 0 to 6, and the entry
     * in segmentRects under the finger at the last down event.
     */
    private int selectedSegment, selectedDay, handleIndex;
    /**
     * True when the handle being dragged sits on the slot's start edge.
     */
    private boolean dragFromTop;
    
    private Bitmap handleBitmap, dayOnBitmap, dayOffBitmap;
    
    /**
     * Set to the handle bitmap width during drawSchedule and used to reserve room beside the
     * selected day.
     */
    float handleWidth;
    
    private Context ctx;

    public HeatScheduleTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Theme flag from stored preferences; it chooses between two colour and bitmap sets for
        // every paint and image below.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getInstance().getString(R.string.enableWhite));
        
        ctx = context;
        gestureDetector = new GestureDetector(context, this);
        
        rowHeight = getResources().getDimension(R.dimen.heat_time_schedule_row_height);
        rowGap = dpToPx(1.7f);
        rowTopOffset = getResources().getDimension(R.dimen.heat_time_schedule_row_top_offset);
        
        baseOffset = dpToPx(0);
        timelineTop = dpToPx(40);
        rightPadding = dpToPx(16);
        columnLeft = dpToPx(50);
        columnWidth = dpToPx(70);
        
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.parseColor("#6D6E71"));
        // The 1dp width matters beyond looks: drawAxis derives its tick spacing from this stroke
        // width.
        linePaint.setStrokeWidth(dpToPx(1));
        
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#f1f1f1"));
        gridPaint.setStrokeWidth(dpToPx(3));
        
        dayLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dayLabelPaint.setTextSize(spToPx(10));
        dayLabelPaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.WHITE);
        
        axisTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setTextSize(spToPx(10));
        axisTextPaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.WHITE);
        
        dayTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dayTextPaint.setTextSize(spToPx(14));
        dayTextPaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.WHITE);
        
        highPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highPaint.setColor(Color.parseColor(whiteTheme ? "#FF5945" : "#F82D26"));
        
        mediumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mediumPaint.setColor(Color.parseColor(whiteTheme ? "#FFC541" : "#F5863C"));
        
        lowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lowPaint.setColor(Color.parseColor(whiteTheme ? "#7BBA88" : "#93A26C"));
        
        offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        offPaint.setColor(Color.parseColor(whiteTheme ? "#1CBBD4" : "#00C0F3"));
        
        handleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        handleTextPaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.WHITE);
        handleTextPaint.setTextSize(spToPx(10));
        
        rangeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        rangeTextPaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.BLACK);
        rangeTextPaint.setTextSize(spToPx(12));
        
        // Nothing is selected at start, so drawHandles and drawCopyControls draw nothing until a
        // tap.
        selectedSegment = -1;
        selectedDay = -1;
        handleIndex = -1;
        
        // Bitmaps are decoded once here; their sizes set the handle and copy-column geometry.
        handleBitmap = BitmapFactory.decodeResource(getResources(), whiteTheme ? R.drawable.w_topeni_tydenni_prehled_okynko_se_zobackem_cas : R.drawable.ramecek_plan);
        dayOnBitmap = BitmapFactory.decodeResource(getResources(), whiteTheme ? R.drawable.w_topeni_tydenni_prehled_dny_on : R.drawable.topeni_tydenni_prehled_dny_on);
        dayOffBitmap = BitmapFactory.decodeResource(getResources(), whiteTheme ? R.drawable.w_topeni_tydenni_prehled_dny_off : R.drawable.topeni_tydenni_prehled_dny_off2);
        
        handleWidth = 0;
        
        // Puts all seven day keys as false, so selectedDays.size() is 7 from the start.
        clearSelectedDays();
    }

    /**
     * Order matters: drawSchedule rebuilds dayRectsByDay, and drawHandles and drawCopyControls
     * read the selected day's entry from it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawAxis(canvas);
        drawSchedule(canvas);
        drawHandles(canvas);
        drawCopyControls(canvas);
    }
    
    /**
     * Draws hour labels down the left edge at a fixed x of 35px. Positions are quarter-hour steps
     * between startY and the bottom, not tied to pixelsPerMinute.
     */
    private void drawAxis(Canvas canvas) {
    	float startX = 35;
    	
    	float startY = dpToPx(43) + linePaint.getStrokeWidth();

    	canvas.drawText("0", startX, timelineTop, axisTextPaint);
    	
    	// Step height for 96 quarter hours; e.g. a height of 1000px with a 2px stroke gives (1000
    	// - 76) / 96 = 9.625px per step.
    	float incrementY = (getHeight() - 38 * linePaint.getStrokeWidth()) / 96;
    	// 96 quarter-hour steps from top to bottom; a label every hour
    	for (int s = 1; s <= 95; s += 1)
    	{
	    		// Step s lies s/4 hours after midnight, so s = 28 lands 28 steps below startY with
	    		// the label 7.
	    		float currY = s * incrementY + startY;
	    		
	    		// Multiples of 24 are 6, 12 and 18 o'clock; they get the same text s / 4 would
	    		// give, through an explicit branch.
	    		if (s % 24 == 0) {
	    			String timeLabel = "";
	    			if (s == 24 * 1)
	    				timeLabel = "6";
	    			else if (s == 24 * 2)
	    				timeLabel = "12";
	    			else if (s == 24 * 3)
	    				timeLabel = "18";
	    			
					// The baseline is raised by half the label's measured width to roughly centre
					// it on the step.
					canvas.drawText(timeLabel, startX, currY - axisTextPaint.measureText(timeLabel) / 2, axisTextPaint);
	    		}
	    		else {
	    			if (s % 4 == 0) {
	    				String timeLabel = String.valueOf(s / 4);
	    			
	    				canvas.drawText(timeLabel, startX, currY - axisTextPaint.measureText(timeLabel) / 2, axisTextPaint);
	    			}
	    		}
    	}

    	// Step 96 is outside the loop; the 24 label is placed relative to the view bottom instead.
    	String timeLabel = "24";
    	
		canvas.drawText(timeLabel, startX, getHeight() - axisTextPaint.measureText("24") + incrementY + 10, axisTextPaint);
    }
    
    /**
     * Draws the day headers and slot columns and records their rectangles and edges in the three
     * per-day maps. It clears the maps first, so days left over from an earlier selection
     * disappear.
     */
    private void drawSchedule(Canvas canvas) {
    	// Slot y is startMinute * pixelsPerMinute + timelineTop, so minute 0 sits at this offset
    	// and minute 1440 at the bottom edge; e.g. a height of 1475px and a 35px top give 1.0px
    	// per minute, and a 360 to 720 slot spans y 395 to 755.
    	timelineTop = dpToPx(35);
    	
    	pixelsPerMinute = (getHeight() - timelineTop) / 1440f;
    	
    	// Column pitch is the width minus a 100px margin, split into seven; e.g. an 800px width
    	// gives 100px per day.
    	float itemWidth = (getWidth() - 100) / 7f;
    	
        dayRects.clear();
        dayRectsByDay.clear();
        dayStartsByDay.clear();
        dayEndsByDay.clear();
    	
    	// Placeholder week with fixed colour bands, drawn without recording any rectangles, so
    	// touch finds nothing to hit.
    	if (tempSchedule == null) {
    		for (int d = 0; d <= 6; d += 1) {
		        switch (d) {
		        case 0:
		        	// Each header gets its own small x nudge in dp on top of the column pitch.
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_monday_short).toUpperCase(), dpToPx(43) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        case 1:
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_tuesday_short).toUpperCase(), dpToPx(43 + 3) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        case 2:
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_wednesday_short).toUpperCase(), dpToPx(43 + 1) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        case 3:
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_thursday_short).toUpperCase(), dpToPx(43 + 3) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        case 4:
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_friday_short).toUpperCase(), dpToPx(43 + 7) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        case 5:
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_saturday_short).toUpperCase(), dpToPx(43 + 2) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        case 6:
		        	canvas.drawText(Application.getStringById(R.string.temp_schedule_sunday_short).toUpperCase(), dpToPx(43 + 2) + d * itemWidth, dpToPx(20), dayTextPaint);
		        	break;
		        }
		    			
	    		if (d == 0) {
	    			// Band bounds are minutes times pixelsPerMinute without timelineTop, running
	    			// from minute 95 to 1440.
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 95f, d * itemWidth + columnWidth, pixelsPerMinute * 500, offPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 500, d * itemWidth + columnWidth, pixelsPerMinute * 750, mediumPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 750, d * itemWidth + columnWidth, pixelsPerMinute * 1150, lowPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 1150, d * itemWidth + columnWidth, pixelsPerMinute * 1300, highPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 1300, d * itemWidth + columnWidth, pixelsPerMinute * 1440, offPaint);
	    		}
	    		else {
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 95f, d * itemWidth + columnWidth, pixelsPerMinute * 500, offPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 500, d * itemWidth + columnWidth, pixelsPerMinute * 750, mediumPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 750, d * itemWidth + columnWidth, pixelsPerMinute * 1150, lowPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 1150, d * itemWidth + columnWidth, pixelsPerMinute * 1300, highPaint);
	    			canvas.drawRect(d * itemWidth + columnLeft, pixelsPerMinute * 1300, d * itemWidth + columnWidth, pixelsPerMinute * 1440, offPaint);
	    		}
	    		
	    		if (d != 6) {
	    	    	// Divider 82dp into each column, left out after the last day.
	    	    	canvas.drawLine(d * itemWidth + dpToPx(82), pixelsPerMinute * 45f, d * itemWidth + dpToPx(82), pixelsPerMinute * 1440f, linePaint);
	    	    }
    		}
    	}
    	else {
    		int d = 0;
    		for (d = 0; d <= 6; d += 1) {
    			// with a day selected, only that day and the following ones are drawn
    			if ((selectedDay <= d) || (selectedDay == -1)) {
	    			// Loaded for each drawn day; after the loop it holds the last day drawn,
	    			// Sunday.
	    			daySchedule = tempSchedule.getDaySchedule(d);
	    			
	                handleWidth = handleBitmap.getWidth();
	                
	    			// Column position after the selected day is shifted into the first column;
	    			// e.g. selectedDay 2 puts day 4 in column 2, and with no selection day equals
	    			// d.
	    			int day = (selectedDay <= d) ? d - ((selectedDay == -1) ? 0 : selectedDay) : d;
	    			
	                float handleOffset = 0;
	                // room taken by the handles and the "copy to" column of the selected day
	                float copyColumnWidth = 0;
	    			
	                // The selected day is widened by handleOffset, and later days move right by
	                // handleOffset plus copyColumnWidth, leaving a gap for the handles and copy
	                // toggles; e.g. a 60px handle, a 50px toggle and 7dp at density 2 give 124px
	                // plus 36px.
	                if (selectedDay == d) {
	                	handleOffset = dpToPx(18);
	                	copyColumnWidth = handleWidth + dayOnBitmap.getWidth() + dpToPx(7);
	                }
	                else if (selectedDay < 0) {
		                handleOffset = dpToPx(0);
		                copyColumnWidth = 0;
	                }
	                else if (selectedDay < d) {
	                	handleOffset = dpToPx(18);
	                	copyColumnWidth = handleWidth + dayOnBitmap.getWidth() + dpToPx(7);
	                }
	                else {	
		                handleOffset = dpToPx(0);
		                copyColumnWidth = 0;
	                }
	                
	                float labelOffset = 0;
	                
	                if (selectedDay <= d) {
	                    labelOffset = (selectedDay == d) ? handleOffset / 2 - 6 : copyColumnWidth / 2 + handleOffset / 2;
	                }
	                
	    			// Header x: the selected day starts at its column's left edge, and later days
	    			// are shifted by the same gap as their slots.
	    			float currX = (selectedDay == d) ? columnLeft + day * itemWidth : copyColumnWidth + handleOffset + columnLeft + day * itemWidth;
	    			
	    			// Days other than the selected one are dimmed to alpha 130 while any day is
	    			// selected.
	    			if ((selectedDay > -1) && (selectedDay != d))
	    				dayTextPaint.setAlpha(130);
	    			else
	    				dayTextPaint.setAlpha(255);
	                
	    			switch (d) {
			        case 0:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_monday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        case 1:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_tuesday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        case 2:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_wednesday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        case 3:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_thursday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        case 4:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_friday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        case 5:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_saturday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        case 6:
			        	canvas.drawText(Application.getStringById(R.string.temp_schedule_sunday_short).toUpperCase(), currX, dpToPx(20), dayTextPaint);
			        	break;
			        }
	    			
	    			dayRects = new ArrayList<RectF>();
	    			float dayStarts[] = new float[daySchedule.slots.size()];
	    			float dayEnds[] = new float[daySchedule.slots.size()];
		    		
		    		Paint currPaint = null;
		    		String rangeLabel = null;
		    		
		    		int s = 0;
		    		
		    		// Each slot picks a paint by mode: 1 off, 2 low, 3 medium, any other value
		    		// high. The label is that mode's minimum temperature with one decimal, e.g.
		    		// 21.5°.
		    		for (TimeSlot slot : daySchedule.slots) {
			    		switch (slot.mode) {
		    	    	case 1:
		    	    		currPaint = offPaint;
		    	    		rangeLabel = String.format("%.1f°", tempSchedule.getTemperatureRange(slot.mode).minTemperature);
		    	    		break;
		    	    	case 2:
		    	    		currPaint = lowPaint;
		    	    		rangeLabel = String.format("%.1f°", tempSchedule.getTemperatureRange(slot.mode).minTemperature);
		    	    		break;
		    	    	case 3:
		    	    		currPaint = mediumPaint;
		    	    		rangeLabel = String.format("%.1f°", tempSchedule.getTemperatureRange(slot.mode).minTemperature);
		    	    		break;
		    	    	default:
		    	    		currPaint = highPaint;
		    	    		rangeLabel = String.format("%.1f°", tempSchedule.getTemperatureRange(slot.mode).minTemperature);
		    	    		break;
		    	    	}
		    	    	
		    			// All days share these paints, so the alpha is set for every slot; without
		    			// the reset to 255, a dimmed colour would carry over to the selected day.
		    			if ((selectedDay > -1) && (selectedDay != d))
		    				currPaint.setAlpha(130);
		    			else
		    				currPaint.setAlpha(255);
		    	    	
						// End is start plus the slot length in pixels, the same as endMinute
						// scaled the same way.
						float start = slot.startMinute * pixelsPerMinute + timelineTop;
			        	float end = start + (slot.endMinute - slot.startMinute) * pixelsPerMinute;
		    			
			        	dayStarts[s] = start;
			        	dayEnds[s] = end;
			        	
			    		// Only the selected day's slots are widened and labelled.
			    		if (selectedDay == d) {
			    			canvas.drawRect(day * itemWidth + columnLeft, start, (day * itemWidth + (columnWidth + handleOffset)), end, currPaint);
			    			dayRects.add(new RectF(columnLeft + day * itemWidth, start, columnWidth + handleOffset + day * itemWidth, end));
			    			// The temperature is drawn only when the slot is taller than the text
			    			// size, right-aligned 3dp inside the slot and 5dp above its bottom.
			    			if (end - start > rangeTextPaint.getTextSize()) {
			    				canvas.drawText(rangeLabel, columnWidth + handleOffset + day * itemWidth - rangeTextPaint.measureText(rangeLabel) - dpToPx(3), end - dpToPx(5), rangeTextPaint);
			    			}
			    		}	
			    		else {
			    			canvas.drawRect(day * itemWidth + (copyColumnWidth + handleOffset + columnLeft), start, day * itemWidth + (copyColumnWidth + handleOffset + columnWidth), end, currPaint);
			    			// The stored rectangle matches the drawn one, so hit tests line up
			    			// with what is on screen.
			    			dayRects.add(new RectF(copyColumnWidth + handleOffset + columnLeft + day * itemWidth, start, copyColumnWidth + handleOffset + columnWidth + day * itemWidth, end));
			    		}
			    		
			    		s++;
		    		}
		    		
		    		// Stored under the real day index d, not the shifted column; the touch
		    		// callbacks recover d with their offset.
		    		dayRectsByDay.put(d, dayRects);
		    		dayStartsByDay.put(d, dayStarts);
		    		dayEndsByDay.put(d, dayEnds);
		    		
        			if (d != 6) {
        				// The divider follows the same shift as the day's slots.
        				float lineX = day * itemWidth + (copyColumnWidth + handleOffset + dpToPx(82));
        				canvas.drawLine(lineX, pixelsPerMinute * 45, lineX, 1440 * pixelsPerMinute + timelineTop, linePaint);
            	    }
    			}
    		}
    	}
    }
    
    /**
     * Places up to two handle bitmaps to the right of the selected slot, centred on its top and
     * bottom edges, each showing that edge's time. The first slot gets no top handle and the last
     * no bottom handle, so the day's first start and last end cannot be dragged.
     */
    private void drawHandles(Canvas canvas) {
        float rowsBottom = rowTopOffset + 4 * (rowHeight - rowGap);
        float rowOffsetY = rowTopOffset - dpToPx(6);
        
        String timeLabel = "";
    	
        if ((selectedSegment >= 0) && (selectedDay >= 0)) {
            // Guards against a stale index when the selected day now has fewer slots.
            if ((selectedDay < 7) && (selectedSegment < dayRectsByDay.get(selectedDay).size())) {
                segmentRects.clear();
                
                // handle on the top edge of the selected slot
                if (selectedSegment != 0) {
                	// Top handle: fromTop and isStart are both true here, and the slot's minutes
                	// are copied into the handle when it is built.
                	segmentRects.add(new TimeSegment(dayRectsByDay.get(selectedDay).get(selectedSegment).right, dayRectsByDay.get(selectedDay).get(selectedSegment).top - handleBitmap.getHeight() / 2f, handleBitmap.getWidth() + dayRectsByDay.get(selectedDay).get(selectedSegment).right, handleBitmap.getHeight() / 2f + dayRectsByDay.get(selectedDay).get(selectedSegment).top, (selectedSegment != 0), true,
                			tempSchedule.getDaySchedule(selectedDay).slots.get(selectedSegment).startMinute,
                			tempSchedule.getDaySchedule(selectedDay).slots.get(selectedSegment).endMinute));
                }
                
                // handle on the bottom edge of the selected slot
                if (selectedSegment != dayRectsByDay.get(selectedDay).size() - 1) {
                	// Bottom handle: the fromTop argument is always false inside this branch, so
                	// dragging it moves endMinute.
                	segmentRects.add(new TimeSegment(dayRectsByDay.get(selectedDay).get(selectedSegment).right, dayRectsByDay.get(selectedDay).get(selectedSegment).bottom - handleBitmap.getHeight() / 2f, handleBitmap.getWidth() + dayRectsByDay.get(selectedDay).get(selectedSegment).right, handleBitmap.getHeight() / 2f + dayRectsByDay.get(selectedDay).get(selectedSegment).bottom, (selectedSegment == dayRectsByDay.get(selectedDay).size() - 1), false,
                			tempSchedule.getDaySchedule(selectedDay).slots.get(selectedSegment).startMinute,
                			tempSchedule.getDaySchedule(selectedDay).slots.get(selectedSegment).endMinute));                	
                }
                
                
                for (TimeSegment segment : segmentRects) {
                    canvas.drawBitmap(handleBitmap, segment.left, segment.top, null);
	                    
	                    // Top handles show the start time and bottom handles the end time, e.g.
	                    // 450 minutes as 07:30.
	                    if (segment.isStart) {
	                    	 timeLabel = formatTime(segment.startMinute);
	                    }
	                    else {
	                    	timeLabel = formatTime(segment.endMinute);
	                    }
	                    
	                    // The text is centred horizontally on the bitmap with a 3dp nudge, and
	                    // vertically around its middle.
	                    canvas.drawText(timeLabel, segment.left + handleBitmap.getWidth() / 2f - handleTextPaint.measureText(timeLabel) / 2 + dpToPx(3), segment.top + handleBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 2 - dpToPx(1.5f), handleTextPaint);
                }
            }
        }
    }
    
    /**
     * Draws the copy-to column beside the selected day: a thin divider, a header, and seven day
     * toggles spread between the top of the day's first slot and the bottom of its last. Each
     * toggle's hit rect goes into copyRects.
     */
    private void drawCopyControls(Canvas canvas) {
    	if (selectedDay >= 0) {
    		copyRects.clear();
    		
    		float startX = 0, startY = 0, endY = 0;
	        // Without handles the column starts 7dp right of the slot column; with handles it
	        // starts 7dp right of the first handle.
	        if ((selectedSegment < 0) || (segmentRects.size() == 0)) {
	            startX = dayRectsByDay.get(selectedDay).get(0).right + dpToPx(7);
	            startY = dayRectsByDay.get(selectedDay).get(0).top;
	            endY = dayRectsByDay.get(selectedDay).get(dayRectsByDay.get(selectedDay).size() - 1).bottom;
	        }
	        else {
	            startX = segmentRects.get(0).right + dpToPx(7);
	            startY = dayRectsByDay.get(selectedDay).get(0).top;
	            endY = dayRectsByDay.get(selectedDay).get(dayRectsByDay.get(selectedDay).size() - 1).bottom;
	        }
	        
	        // Spacing unit of one seventh of the day's drawn height; each toggle's top is startY +
	        // d * (offsetY + 7.9dp).
	        float offsetY = (endY - startY) / 7;
	
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        paint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.purple) : Color.parseColor("#00C0F3"));
	        paint.setTextSize(spToPx(12));
	        
	        // linePaint is shared, so the 1dp width is restored right after; drawAxis needs that
	        // because its tick spacing uses this stroke width.
	        linePaint.setStrokeWidth(dpToPx(0.8f));
	
	        canvas.drawLine(startX, startY, startX, endY, linePaint);
	        
	        linePaint.setStrokeWidth(dpToPx(1f));
	        
	        canvas.drawText(Application.getStringById(R.string.temp_schedule_copy_to).toUpperCase(), dayOnBitmap.getWidth() / 2f + startX - paint.measureText(Application.getStringById(R.string.temp_schedule_copy_to).toUpperCase()) / 2, dpToPx(20), paint);
	        
	        for (int d = 0; d < 7; d++) {
	        	if (selectedDays.get(d)) {
	        		// Sunday is pinned so that its bitmap ends at the bottom of the last slot.
	        		if (d == 6) {
	        			canvas.drawBitmap(dayOnBitmap, startX, endY - dayOffBitmap.getHeight(), null);
	        		}
	        		else {
	        			canvas.drawBitmap(dayOnBitmap, startX, startY + d * (offsetY + dpToPx(7.9f)), null);
	        		}
	        		
	        		// Chosen days get white bold text in the white theme and black text otherwise;
	        		// unchosen days fall back to the normal label colour.
	        		dayLabelPaint.setColor(whiteTheme ? Color.WHITE : Color.BLACK);
	        		dayLabelPaint.setTypeface(Typeface.defaultFromStyle(whiteTheme ? Typeface.BOLD : Typeface.NORMAL));
	        	}
	        	else {
	        		if (d == 6) {
	        			canvas.drawBitmap(dayOffBitmap, startX, endY - dayOffBitmap.getHeight(), null);
	        		}
	        		else {
	        			canvas.drawBitmap(dayOffBitmap, startX, startY + d * (offsetY + dpToPx(7.9f)), null);
	        		}
	        		
	        		dayLabelPaint.setColor(whiteTheme ? ctx.getResources().getColor(R.color.w_grey) : Color.WHITE);
	        		dayLabelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	        	}
	        	
	        	if (d == 6) {
	        		// Sunday's hit rect keeps the stepped top but reaches down to the bottom of
	        		// its pinned bitmap.
	        		copyRects.add(new RectF(startX, startY + d * (offsetY + dpToPx(7.9f)), startX + dayOnBitmap.getWidth(), endY - dayOffBitmap.getHeight() + dayOnBitmap.getHeight()));
	        		canvas.drawText(getResources().getString(DAY_LABELS[d]).toUpperCase(), dayOnBitmap.getWidth() / 2f + startX - handleTextPaint.measureText(getResources().getString(DAY_LABELS[d])) / 2, dayOnBitmap.getHeight() / 2f + handleTextPaint.getTextSize() / 3 + (endY - dayOffBitmap.getHeight()), dayLabelPaint);
	        	}
	        	else {
		        	// One rect per day in order 0 to 6, which keeps each list index equal to its
		        	// day index.
		        	copyRects.add(new RectF(startX, startY + d * (offsetY + dpToPx(7.9f)), startX + dayOnBitmap.getWidth(), startY + dayOnBitmap.getHeight() + d * (offsetY + dpToPx(7.9f))));
		        	canvas.drawText(getResources().getString(DAY_LABELS[d]).toUpperCase(), dayOnBitmap.getWidth() / 2f + startX - handleTextPaint.measureText(getResources().getString(DAY_LABELS[d])) / 2, dayOnBitmap.getHeight() / 2f + startY + handleTextPaint.getTextSize() / 3 + d * (offsetY + dpToPx(7.9f)), dayLabelPaint);
	        	}
	        }
    	}
    }
    
    /**
     * Resets every copy target; called when the selection moves to another day.
     */
    private void clearSelectedDays() {
    	for (int d = 0; d < 7; d++) {
    		selectedDays.put(d, false);
    	}
    }
    
    /**
     * Gives each chosen day its own copy of the selected day's slot list, made by a serialize and
     * deserialize round trip so later edits to one day do not change another. The source comes
     * from selectedDay, so a day must be selected.
     */
    public void copyToSelectedDays() {
    	int size = selectedDays.size();
    	
    	for (int d = 0; d < size; d++) {
    		if (selectedDays.get(d)) {
    			// deep copy of the selected day's slots via serialization
        		tempSchedule.getDaySchedule(d).slots = (ArrayList<TimeSlot>) DeviceContract.deserialize(DeviceContract.serialize(tempSchedule.getDaySchedule(selectedDay).slots));
    		}
    	}
    	
    	invalidate();
    }
    
    /**
     * Formats minutes since midnight as two-digit hours and minutes; e.g. 450 gives 07:30 and 1440
     * gives 24:00.
     */
    private String formatTime(int minutes) {
    	int hours, mins;
    	StringBuilder sb = new StringBuilder();
    	
		hours = minutes / 60;
		sb.append(String.format("%02d", hours));
		sb.append(":");
		mins = minutes - hours * 60;
		sb.append(String.format("%02d", mins));

        return sb.toString();
    }

    private float getCorrectedWidth() {
        return getWidth() - timelineTop - rightPadding;
    }

    /**
     * Hands the slot and the dayOfWeek argument to setSlot on the selected day's schedule, then
     * redraws; depends on selectedDay being set.
     */
    public void setSegment(TimeSlot segment, int dayOfWeek) {
    	daySchedule = tempSchedule.getDaySchedule(selectedDay);
    	daySchedule.setSlot(segment, dayOfWeek);
    	invalidate();
    }
    
    /**
     * Same as setSegment but for an explicit day index instead of selectedDay.
     */
    public void setSegmentOnDay(TimeSlot segment, int dayOfWeek, int day) {
    	daySchedule = tempSchedule.getDaySchedule(day);
    	daySchedule.setSlot(segment, dayOfWeek);
    	
    	invalidate();
    }
    
    /**
     * Looks up the day schedule by the segment argument, runs applyMode with dayOfWeek and keeps
     * its result in selectedSegment; clearSelection then sets selectedSegment and selectedDay to
     * -1 and requests a redraw.
     */
    public void selectSegment(int dayOfWeek, int segment) {
    	daySchedule = tempSchedule.getDaySchedule(segment);
        selectedSegment = daySchedule.applyMode(Integer.valueOf(dayOfWeek));
        clearSelection();
        invalidate();
    }

    @SuppressWarnings("deprecation")
	private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
	private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public void setTempSchedule(HeatingSchedule temperatureSchedule) {
        this.tempSchedule = temperatureSchedule;
        invalidate();
    }
    
    /**
     * Replaces the schedule with the one TempScheduleTable finds for the server id, then redraws.
     */
    public void setTempScheduleById(String temperatureSchedule) {
        this.tempSchedule = TempScheduleTable.getScheduleByServerId(temperatureSchedule);
        invalidate();
    }

    public HeatingSchedule getTempSchedule() {
        return tempSchedule;
    }

    /**
     * Drops the day and slot selection; copy-day toggles keep their state.
     */
    public void clearSelection() {
        selectedDay = -1;
        selectedSegment = -1;
        invalidate();
    }

    /**
     * Moves one edge of the selected slot by a third of the finger's distance beyond that edge,
     * measured against the slot rectangle from the last draw. The rectangle only changes after a
     * redraw, so each move event adds another step while the finger stays beyond the edge.
     */
    private void dragSegment(MotionEvent event) {
        TimeSlot segment = tempSchedule.getDaySchedule(selectedDay).slots.get(selectedSegment);
        RectF rect = dayRectsByDay.get(selectedDay).get(selectedSegment);
        float start = segment.startMinute;
        float end = segment.endMinute;

        daySchedule = tempSchedule.getDaySchedule(selectedDay);
        
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE: {
            // Positive when the finger is outside the edge, above the top for a start handle or
            // below the bottom for an end handle; a finger inside gives a negative distance that
            // shrinks the slot.
            int distance = (int) (dragFromTop ? (rect.top - event.getY()) : (event.getY() - rect.bottom));

            if (dragFromTop) {
                // Pixels become minutes, damped by 3; e.g. at 1.0px per minute, a finger 30px
                // above the top moves the start 10 minutes earlier.
                start = (float) segment.startMinute - (float) distance / pixelsPerMinute / 3;
            }
            else {
                end = (float) (segment.endMinute + distance / pixelsPerMinute / 3);
            }
            
            // ignore drags that would make the slot too short
            if (((end - start) * pixelsPerMinute < 30)) {
            	// The test is in pixels, so at 1.0px per minute a slot must stay at least 30
            	// minutes long.
            	return;
            }
            else {
            	// The cast truncates toward zero, so -0.5 becomes 0 before the clamp.
            	segment.startMinute = (int)start;
            	segment.endMinute = (int)end;
            	
                // Only one bound is clamped per event, since only one edge moves during a drag.
                if (segment.startMinute < 0) {
                	segment.startMinute = 0;
                }
                else if (segment.endMinute > 1440) {
                	segment.endMinute = 1440;
                }

	            // Hands the changed edge and the slot index to the day schedule's propagateChange.
	            daySchedule.propagateChange(dragFromTop, selectedSegment);
            }
            break;
        }
        }
        
        // Runs for every action, including ones that change nothing.
        invalidate();
    }

    /**
     * Flips one copy target without requesting a redraw.
     */
    private void toggleDay(int currRect) {
    	boolean selected = selectedDays.get(currRect);
    	selectedDays.put(currRect, !selected);
    }
    
    /**
     * The gesture detector sees each event first. Move events usually reach the switch because
     * onScroll returns false, so drags flow to dragSegment. Lifting or cancelling with a day
     * selected commits that day's slots and re-indexes the selected slot through compactAt.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        
        if (gestureDetector.onTouchEvent(event)) {
            result = true;
        } else {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Nothing to commit without a selected day.
                if (selectedDay < 0) {
                    break;
                }
                daySchedule = tempSchedule.getDaySchedule(selectedDay);
    	    	
    	    	daySchedule.commitSlots();
    	    	
    	    	// compactAt returns the slot index the selection should point to after the commit.
    	    	selectedSegment = daySchedule.compactAt(selectedSegment);
    	    	
    	    	Log.e(null, "" + selectedSegment);

                invalidate();
                result = true;
                break;
            }
            default: {
                boolean isOnHandle = false;
                TimeSegment segment;
                
                // Only a handle that onDown found, with a non-empty hit area, can start a drag;
                // its fromTop flag decides which edge moves.
                if ((handleIndex >= 0) && (segmentRects.get(handleIndex).top < segmentRects.get(handleIndex).bottom)) {
                    segment = segmentRects.get(handleIndex);
                    float pos = event.getY();
                    if (((pos >= segment.top) || (pos <= segment.top)) && ((pos < segment.bottom) || (pos > segment.bottom))) {
                    	isOnHandle = true;
                        dragFromTop = segment.fromTop;
                    }
                }
                
                if (!isOnHandle) {
                	result = false;
                }
                else if (selectedSegment == -1) {
                    result = false;                	
                }
                else {
                    dragSegment(event);
                    result = true;
                }
                break;
            }
            }
        }
        
        return result;
    }

    /**
     * Hit-tests in priority order: records any handle under the finger, then returns true on a
     * slot of a drawn day, and otherwise toggles a copy target. A true result makes the detector
     * report the down event as handled, which keeps it from the drag code in onTouchEvent.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        handleIndex = -1;
        int i = 0;

        for (TimeSegment segment : segmentRects) {
            // Strict inequalities, so a touch exactly on a handle's border misses.
            if ((event.getY() > segment.top) && (event.getY() < segment.bottom) && (event.getX() > segment.left) && (event.getX() < segment.right)) {
                handleIndex = i;
                break;
            }
            
            i += 1;
        }

        // Drawn days are selectedDay through 6, so 7 minus the map size equals selectedDay, or 0
        // with no selection, and d + offset is the real day index; e.g. selectedDay 4 leaves three
        // entries and an offset of 4.
        int offset = 7 - dayRectsByDay.size();

        for (int d = 0; d < dayRectsByDay.size(); d++) {
            for (RectF dayRect : dayRectsByDay.get(d + offset)) {
                // Zero-width rectangles are skipped.
                if (dayRect.contains(event.getX(), event.getY()) && (dayRect.left != dayRect.right)) {
                	daySchedule = tempSchedule.getDaySchedule(d + offset);

                    return true;
                }
            }
        }
        
        i = 0;
        
        // The list index equals the day index because drawCopyControls adds one rect per day in
        // order.
        for (RectF rect : copyRects) {
        	if (rect.contains(event.getX(), event.getY())) {
        		toggleDay(i);
        		return true;
        	}
        	
        	i++;
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Selects the slot under the tap and its day. Moving to a different day clears the copy
     * targets and asks the host activity to show its save buttons, so the context must be an
     * ActivityHeatScheduleTime.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
    	// Reads the last daySchedule set, so it relies on a draw or an earlier touch having
    	// assigned it.
    	if (daySchedule.slots.size() == 0)
    		return false;
        
        int offset = 7 - dayRectsByDay.size();

        for (int d = 0; d < dayRectsByDay.size(); d++) {
            int i = 0;
            for (RectF dayRect : dayRectsByDay.get(d + offset)) {
                if (dayRect.contains(event.getX(), event.getY())) {
                	selectedSegment = i;
                    
                    if (selectedDay != d + offset) {
                    	clearSelectedDays();
                    	((ActivityHeatScheduleTime) ctx).setSaveButtonsShown(true);
                    }
                    
                    selectedDay = d + offset;
                    
                    daySchedule = tempSchedule.getDaySchedule(selectedDay);
                    invalidate();
                    return true;
                }
                
                i += 1;
            }
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Opens the edit dialog for the slot under the press. The first pass does not stop early, so
     * it keeps the last matching slot.
     */
    @Override
    public void onLongPress(MotionEvent event) {
    	int dayIndex = -1, index = -1;
    	
        int offset = 7 - dayRectsByDay.size();
        
        for (int d = 0; d < dayRectsByDay.size(); d++) {
            int i = 0;
            for (RectF dayRect : dayRectsByDay.get(d + offset)) {
                if (dayRect.contains(event.getX(), event.getY())) {
                    dayIndex = d + offset;
                    index = i;
                }
                
                i += 1;
            }
        }
    	
        // With no slot under the press, the second pass applies the same hit test and also finds
        // nothing, so no dialog opens.
        if (index == -1) {
            for (int d = 0; d < dayRectsByDay.size(); d++) {
                int i = 0;
                for (RectF dayRect : dayRectsByDay.get(d + offset)) {
                    if (dayRect.contains(event.getX(), event.getY())) {
                        selectedSegment = i;

                        if (selectedDay != d + offset) {
                        	clearSelectedDays();
                            ((ActivityHeatScheduleTime) ctx).setSaveButtonsShown(true);
                        }

                        selectedDay = d + offset;
                        daySchedule = tempSchedule.getDaySchedule(selectedDay);
                        
                        invalidate();
                        
                        return;
                    }
                    
                    i += 1;
                }
            }
        	
        	return;
        }
        
        // The last flag is true when the daySchedule field holds exactly one slot.
        HeatScheduleEditDialog2 dialog =
                HeatScheduleEditDialog2.newInstance(tempSchedule, tempSchedule.getDaySchedule(dayIndex).slots.get(index), dayIndex, index, (daySchedule.slots.size() == 1) ? true : false);
        // The context is cast to ScheduleListener and FragmentActivity; a host that is not both
        // throws ClassCastException.
        dialog.setScheduleListener((ScheduleListener) getContext());
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "scheduleEditDialog");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Handle hit area, plus which edge it belongs to and a snapshot of the slot's minutes taken
     * when drawHandles built it.
     */
    private class TimeSegment extends RectF {
        public boolean fromTop;
        public boolean isStart;
        public int startMinute;
        public int endMinute;

        public TimeSegment(float left, float top, float right, float bottom, boolean fromTop, boolean isStart, int startMinute, int endMinute) {
            super(left, top, right, bottom);
            this.fromTop = fromTop;
            this.isStart = isStart;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }
    }
}
