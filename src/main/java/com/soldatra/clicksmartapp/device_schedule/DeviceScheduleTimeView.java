/*
 * Draws a week-long schedule editor as a custom Android view: an hour scale, seven day columns of
 * coloured interval blocks, drag handles on the selected block and a column of day checkboxes for
 * copying. onDraw runs four passes in a fixed order. drawHourScale sets the timeline bounds,
 * drawDayColumns turns them into pixelsPerMinute and per-day hit rectangles, and drawHandles and
 * drawCopyPanel then read those rectangles. Touch input goes first to a GestureDetector whose
 * callbacks hit-test the rectangles to pick a day and block, toggle copy checkboxes or open an
 * edit dialog; events it does not consume drag a handle and, on release, normalise the edited day.
 * The fields selectedDay, selectedBlock and activeHandle tie drawing and touch handling together,
 * and the geometry lists are rebuilt on each draw.
 */
package com.soldatra.clicksmartapp.device_schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.b.n;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ScheduleTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own gesture listener: the constructor hands "this" to the GestureDetector, so
 * onDown, onSingleTapUp and onLongPress below receive the events passed on by onTouchEvent.
 */
public class DeviceScheduleTimeView extends View implements GestureDetector.OnGestureListener {

    private Schedule schedule;
    private Schedule.DaySchedule currentDaySchedule;
    private GestureDetector gestureDetector;
    /**
     * Holds the rectangles of the day currently being drawn; drawDayColumns replaces it with a
     * fresh list for each day and stores that list in dayBlockRects.
     */
    private ArrayList<RectF> blockRects = new ArrayList<>();
    private ArrayList<TimeBlock> handleRects = new ArrayList<>();

    /**
     * Maps a day index (0 = Monday to 6 = Sunday, matching dayShortNameIds) to its block
     * rectangles in interval order, so a rectangle's list position is the interval's index in that
     * day. Only drawn days get an entry: with a day selected, earlier days are absent and the keys
     * run contiguously from selectedDay to 6.
     */
    private Map<Integer, ArrayList<RectF>> dayBlockRects = new HashMap<>();
    /**
     * Per-day arrays of block top and bottom y values, indexed like the day's intervals and
     * refilled on every draw.
     */
    private Map<Integer, float[]> dayStartPositions = new HashMap<>();
    private Map<Integer, float[]> dayEndPositions = new HashMap<>();
    /**
     * These layout sizes are static, so all instances share them and each constructor call
     * overwrites them.
     */
    private static float rowHeight;
    private static float dividerInset;
    private static float rowTopOffset;
    private static float topPadding;
    private static float timeLabelWidth;
    private static float rightMargin;
    private static float dayColumnLeft;
    private static float blockWidth;
    /**
     * Pixel height of one minute of the day, recomputed on each draw from the timeline bounds set
     * by drawHourScale.
     */
    private float pixelsPerMinute;
    private float timelineTop;
    private float timelineBottom;

    private Paint gridPaint;

    private Context context;

    private Paint separatorPaint;

    private TextPaint dayLabelPaint;
    private TextPaint hourTextPaint;
    private TextPaint headerTextPaint;
    private Paint redPaint;
    private Paint orangePaint;
    private Paint greenPaint;
    private Paint cyanPaint;
    private Paint greyPaint;
    private Paint smallTextPaint;
    private Paint valueTextPaint;

    /**
     * Indices into dayBlockRects and handleRects; -1 means nothing is selected or no handle is
     * under the finger.
     */
    private int selectedBlock;
    private int selectedDay;
    private int activeHandle;
    /**
     * Copied from the grabbed handle's isUpper flag; handleDrag uses it to choose whether the
     * interval start or end moves.
     */
    private boolean draggingUpper;

    private Bitmap handleBitmap;
    private Bitmap checkedBitmap;
    private Bitmap uncheckedBitmap;

    private Bitmap arrowUpBitmap;
    private Bitmap arrowDownBitmap;

    /**
     * The order gives day index 0 to Monday and 6 to Sunday, the same indexing used by dayChecked,
     * copyCheckRects and dayBlockRects.
     */
    private static final int dayShortNameIds[] = {
            R.string.temp_schedule_monday_short, R.string.temp_schedule_tuesday_short,
            R.string.temp_schedule_wednesday_short, R.string.temp_schedule_thursday_short,
            R.string.temp_schedule_friday_short, R.string.temp_schedule_saturday_short,
            R.string.temp_schedule_sunday_short };

    /**
     * Device kind taken from the schedule; it decides how interval modes map to colours,
     * percentages and arrow bitmaps.
     */
    private Device2.DeviceKind scheduleType;
    /**
     * Hit rectangles of the copy-to checkboxes; a rectangle's list position equals the day index
     * passed to toggleDay.
     */
    private ArrayList<RectF> copyCheckRects = new ArrayList<>();
    /**
     * Copy-to checkbox state keyed 0 to 6. It is seeded with false for every day, so size() is 7.
     */
    private SparseBooleanArray dayChecked = new SparseBooleanArray();
    float handleWidth;

    private boolean savingCloud;

    /**
     * Read once in the constructor, and every paint and bitmap below is chosen from it, so a theme
     * change only shows in a newly created view.
     */
    private boolean whiteTheme = false;

    /**
     * Builds the paints, bitmaps and layout sizes once. dp and sp values are converted through the
     * current display metrics, and text and block colours depend on the white-theme flag.
     */
    public DeviceScheduleTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(Application.getInstance().getString(R.string.enableWhite));
        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        rowHeight = getResources().getDimension(
                R.dimen.heat_time_schedule_row_height);
        dividerInset = dpToPx(1.7f);
        rowTopOffset = getResources().getDimension(
                R.dimen.heat_time_schedule_row_top_offset);
        topPadding = dpToPx(0.0f);
        timeLabelWidth = dpToPx(40.0f);
        rightMargin = dpToPx(16.0f);

        dayColumnLeft = dpToPx(50.0f);
        blockWidth = dpToPx(70.0f);


        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) :(Color.parseColor("#6D6E71")));
        gridPaint.setStrokeWidth(dpToPx(1));


        separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        separatorPaint.setColor(Color.parseColor("#f1f1f1"));
        separatorPaint.setStrokeWidth(dpToPx(3));

        dayLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dayLabelPaint.setTextSize(spToPx(10.0f));
        dayLabelPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) :(Color.WHITE));

        hourTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hourTextPaint.setTextSize(spToPx(10.0f));
        hourTextPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : Color.WHITE );

        headerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        headerTextPaint.setTextSize(spToPx(14.0f));
        headerTextPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : Color.WHITE);

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.parseColor(whiteTheme ? "#FF5945" : "#F82D26"));

        orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orangePaint.setColor(Color.parseColor(whiteTheme ? "#FFC541" : "#F5863C"));

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.parseColor(whiteTheme ? "#7BBA88" : "#93A26C"));


        cyanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cyanPaint.setColor(Color.parseColor(whiteTheme ? "#1CBBD4" : "#00C0F3"));


        greyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greyPaint.setColor(whiteTheme ? Color.parseColor("#B4B5B7") : Color.DKGRAY);


        smallTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : Color.WHITE);
        smallTextPaint.setTextSize(spToPx(10.0f));

        valueTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valueTextPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : Color.BLACK);
        valueTextPaint.setTextSize(spToPx(12.0f));

        // All selection indices start at -1, so the first draw shows all seven days without
        // handles or copy panel.
        selectedBlock = -1;
        selectedDay = -1;
        activeHandle = -1;

       handleBitmap = (BitmapFactory.decodeResource(getResources(),
                whiteTheme ? R.drawable.w_topeni_tydenni_prehled_okynko_se_zobackem_cas : R.drawable.ramecek_plan));

        checkedBitmap = (BitmapFactory.decodeResource(getResources(),
                whiteTheme ? R.drawable.w_topeni_tydenni_prehled_dny_on : R.drawable.topeni_tydenni_prehled_dny_on));

        uncheckedBitmap = (BitmapFactory.decodeResource(getResources(),
                whiteTheme ? R.drawable.w_topeni_tydenni_prehled_dny_off : R.drawable.topeni_tydenni_prehled_dny_off2));

        arrowUpBitmap = (BitmapFactory.decodeResource(getResources(),
                whiteTheme ? R.drawable.w_ruzne_sipka_nahoru_off : R.drawable.w_ruzne_sipka_nahoru_off));
        arrowDownBitmap = (BitmapFactory.decodeResource(getResources(),
                whiteTheme ? R.drawable.w_ruzne_sipka_dolu_off : R.drawable.w_ruzne_sipka_dolu_off));

        handleWidth = 0;

        // Seeds dayChecked with seven false entries; applyToCheckedDays loops over its size.
        resetDayChecks();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The order is required: drawHourScale sets timelineTop and timelineBottom for
        // drawDayColumns, which fills dayBlockRects for drawHandles, whose handleRects position
        // drawCopyPanel.
        drawHourScale(canvas);
        drawDayColumns(canvas);
        drawHandles(canvas);
        drawCopyPanel(canvas);
    }

    /**
     * Draws the weekday headers and each day's intervals as vertical blocks, and records the block
     * rectangles for hit testing. With no day selected the seven columns sit at a fixed pitch.
     * With a day selected, earlier days are skipped, the selected day moves to the first column
     * with a wider block, and later days shift right to leave room for the handles and copy panel.
     * With no schedule a fixed sample pattern is drawn and no rectangles are recorded.
     */
    private void drawDayColumns(Canvas canvas) {

        // Overwrites the static label width set in the constructor, so getCorrectedWidth uses 35dp
        // after the first draw.
        timeLabelWidth = dpToPx(35.0f);
        float top = timelineTop;
        // A day is 1440 minutes; e.g. a 1080 px tall timeline gives 0.75 px per minute, so 06:00
        // (minute 360) sits 270 px below timelineTop.
        pixelsPerMinute = (timelineBottom - timelineTop) / 1440.0f;
        // Column pitch: on a 1080 px wide view the day columns are (1080 - 100) / 7 = 140 px
        // apart.
        float textWidth = (getWidth() - 100) / 7.0f;

        blockRects.clear();
        dayBlockRects.clear();
        dayStartPositions.clear();
        dayEndPositions.clear();

        if (schedule != null) {

            for (int i = 0; i <= 6; i++) {
                // Days before the selected one are not drawn and get no dayBlockRects entry.
                if (selectedDay <= i || selectedDay == -1) {

                    currentDaySchedule = schedule.getDay(i);

                    handleWidth = handleBitmap.getWidth();

                    float selectedOffset = 0;

                    // Column index relative to the selected day. For example, selectedDay 2 puts
                    // Wednesday (i 2) in column 0 and Friday (i 4) in column 2; with no selection
                    // x equals i.
                    int x = selectedDay <= i ? i - (selectedDay == -1 ? 0 : selectedDay) : i;
                    float shiftX;
                    // The selected day gets an 18dp wider block. Later days are also pushed right
                    // by the handle width, a checkbox width and 7dp, so the handles and copy panel
                    // drawn beside the selected day don't overlap them.
                    if (selectedDay == i) {
                        shiftX = dpToPx(18);
                        selectedOffset = handleWidth  + checkedBitmap.getWidth() + dpToPx(7);
                    } else if (selectedDay < 0) {
                        shiftX = dpToPx(0);
                    } else if (selectedDay < i) {
                        shiftX = dpToPx(18);
                        selectedOffset = handleWidth + checkedBitmap.getWidth() + dpToPx(7);
                    } else {
                        shiftX = dpToPx(0);
                    }


                    float headerX_ = selectedDay <= i ? (selectedDay == i) ? shiftX / 2 - 6 : (selectedOffset / 2) + shiftX / 2 : 0;


                    // The header x follows the same shift as the day's block, so each label stays
                    // above its column.
                    float hederX = selectedDay == i ? dayColumnLeft + x * textWidth : dayColumnLeft + selectedOffset + shiftX + x * textWidth;

                    // Unselected days are dimmed to alpha 130 while a day is selected. Full alpha
                    // has to be set back otherwise, because the paint is shared across draws.
                    if (selectedDay > -1 && selectedDay != i) {
                        headerTextPaint.setAlpha(130);
                    } else {
                        headerTextPaint.setAlpha(255);
                    }



                    // Draws the localised short weekday name in upper case on a fixed 20dp
                    // baseline.
                    switch (i) {
                        case 0:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_monday_short).toUpperCase(), hederX, dpToPx(20), headerTextPaint);
                            break;
                        case 1:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_tuesday_short).toUpperCase(),hederX, dpToPx(20), headerTextPaint);
                            break;
                        case 2:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_wednesday_short).toUpperCase(), hederX, dpToPx(20), headerTextPaint);
                            break;
                        case 3:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_thursday_short).toUpperCase(), hederX, dpToPx(20), headerTextPaint);
                            break;
                        case 4:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_friday_short).toUpperCase(), hederX, dpToPx(20), headerTextPaint);
                            break;
                        case 5:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_saturday_short).toUpperCase(), hederX, dpToPx(20), headerTextPaint);
                            break;
                        case 6:
                            canvas.drawText(Application.getStringById(R.string.temp_schedule_sunday_short).toUpperCase(), hederX, dpToPx(20), headerTextPaint);
                            break;
                    }

                    // A new list per day is needed because dayBlockRects keeps a reference to it;
                    // reusing one list would give every day the same rectangles.
                    blockRects = new ArrayList<>();

                    // Sized to the day's interval count and filled in interval order through j.
                    // Because j is incremented before use, the index is j - 1.
                    float[] tempStartPositions = new float[currentDaySchedule.intervals.size()];
                    float[] tempEndPositions = new float[currentDaySchedule.intervals.size()];
                    int j = 0;
                    for (Schedule.ScheduleInterval interval : currentDaySchedule.intervals) {
                        j++;
                        Paint usedPaint = null;
                        Bitmap bitmapValue = null;

                        String percent = "";

                        // Switch devices: mode 1 is cyan and every other mode is grey, with no
                        // percentage text.
                        if (scheduleType == Device2.DeviceKind.switch_type) {
                            switch (interval.mode) {
                                case 0:
                                    usedPaint = greyPaint;
                                    break;
                                case 1:
                                    usedPaint = cyanPaint;
                                    break;

                                default:
                                    usedPaint = greyPaint;
                                    break;
                            }
                        } else if (scheduleType == Device2.DeviceKind.shutters_type) {
                            switch (interval.mode) {
                                case 1:
                                    usedPaint = cyanPaint;
                                    bitmapValue = arrowUpBitmap;
                                    break;
                                case 2:
                                    usedPaint = greenPaint;
                                    bitmapValue = arrowDownBitmap;
                                    break;

                                default:
                                    usedPaint = greenPaint;
                                    bitmapValue = arrowDownBitmap;
                                    break;
                            }
                        } else {
                            // RGB and white devices: mode 1 is drawn grey with its preset value as
                            // the percentage. A higher mode uses modes[mode - 1] for colour and
                            // brightness. Mode 0 or below keeps the red paint's current colour and
                            // shows no text.
                            if (scheduleType == Device2.DeviceKind.rgb) {
                                // the red paint is recoloured with the mode's RGB value
                                usedPaint = redPaint;
                                if (interval.mode == 1) {
                                    usedPaint = greyPaint;
                                    percent = schedule.getPreset(interval.mode).value + "%";

                                } else if (interval.mode - 1 >= 0) {

                                    usedPaint.setColor(Color.argb(255, schedule.modes[interval.mode - 1].red, schedule.modes[interval.mode - 1].green, schedule.modes[interval.mode - 1].blue ));

                                    // Brightness 0..255 as a rounded percentage; e.g. value "128"
                                    // gives 128 / 255 * 100 = 50.2, shown as "50%".
                                    percent = String.valueOf((int) Math.round((Integer.parseInt(schedule.modes[interval.mode - 1].value) / (255.00)) * 100)) + "%";

                                }
                            } else if (scheduleType == Device2.DeviceKind.white) {
                                usedPaint = redPaint;
                                if (interval.mode == 1) {
                                    usedPaint = greyPaint;
                                    percent = schedule.getPreset(interval.mode).value + "%";

                                } else if (interval.mode - 1 >= 0) {

                                    // The white level is turned into a tint by colorForLevel,
                                    // which recolours the shared red paint.
                                    usedPaint.setColor(colorForLevel(schedule.modes[interval.mode - 1].white));
                                    percent = String.valueOf((int) Math.round((Integer.parseInt(schedule.modes[interval.mode - 1].value) / (255.00)) * 100)) + "%";

                                }
                            } else {
                                // Remaining kinds: every mode shows its preset value, modes 1 to 4
                                // map to grey, green, orange and red, and any other mode maps to
                                // cyan.
                                percent = schedule.getPreset(interval.mode).value + "%";

                                switch (interval.mode) {
                                    case 1:
                                        usedPaint = greyPaint;
                                        break;
                                    case 2:
                                        usedPaint = greenPaint;
                                        break;
                                    case 3:
                                        usedPaint = orangePaint;
                                        break;
                                    case 4:
                                        usedPaint = redPaint;
                                        break;
                                    default:
                                        usedPaint = cyanPaint;
                                        break;
                                }
                            }

                        }



                        // Alpha is set on the shared paint for every block, so a dimmed paint from
                        // another column never carries over into the selected one.
                        if(selectedDay > -1 && selectedDay != i) {
                            usedPaint.setAlpha(130);
                        } else {
                            usedPaint.setAlpha(255);
                        }

                        // Minutes are mapped to y linearly from timelineTop; e.g. an interval from
                        // 360 to 480 at 0.75 px per minute starts 270 px below the top and spans
                        // 90 px.
                        float startY = top + (interval.start * pixelsPerMinute);
                        float endY = (startY + (interval.end - interval.start) * pixelsPerMinute);

                        tempStartPositions[j - 1] = startY;
                        tempEndPositions[j - 1] = endY;

                        // Only the selected day's blocks carry text and arrows, and they start at
                        // the column's left edge without the extra offsets.
                        if (selectedDay == i) {
                            canvas.drawRect(dayColumnLeft + x * textWidth, startY, (shiftX + blockWidth) + x * textWidth, endY, usedPaint);
                            blockRects.add(new RectF(dayColumnLeft + x * textWidth, startY, (shiftX + blockWidth) + x * textWidth, endY));
                            // The percentage goes inside the block's bottom-right corner only when
                            // the block is taller than the text size, so short blocks stay blank.
                            if (endY - startY > valueTextPaint.getTextSize()) {
                                canvas.drawText(percent, (shiftX + blockWidth) - valueTextPaint.measureText(percent) - dpToPx(3) + x * textWidth , endY - dpToPx(5), valueTextPaint);
                            }
                            if (bitmapValue != null) {
                                // The arrow is drawn only if the block is at least the arrow's
                                // height plus 5dp tall.
                                if (endY - startY > bitmapValue.getHeight() + dpToPx(5)) {
                                    canvas.drawBitmap(bitmapValue, (shiftX + blockWidth) - bitmapValue.getWidth() - dpToPx(3) + x * textWidth, endY - bitmapValue.getHeight() - dpToPx(5), null);
                                }
                            }
                        } else {
                            // Non-selected days are offset by selectedOffset and shiftX, which are
                            // both zero when nothing is selected.
                            canvas.drawRect(selectedOffset + shiftX + dayColumnLeft + x * textWidth, startY, (selectedOffset + shiftX + blockWidth) + x * textWidth, endY, usedPaint);
                            blockRects.add(new RectF(selectedOffset + shiftX + dayColumnLeft + x * textWidth, startY, (selectedOffset + shiftX + blockWidth) + x * textWidth, endY));
                        }
                    }
                    // Stored after the loop, so the map holds the full list for day i, keyed by
                    // the real day index rather than the column.
                    dayBlockRects.put(i, blockRects);
                    dayStartPositions.put(i, tempStartPositions);
                    dayEndPositions.put(i, tempEndPositions);

                    // vertical separator between day columns
                    if (i != 6) {
                        // Separator to the right of every column except Sunday's, shifted by the
                        // same offsets as the blocks.
                        canvas.drawLine(selectedOffset + shiftX + dpToPx(82) + x * textWidth, pixelsPerMinute * 45, selectedOffset + shiftX + dpToPx(82) + x * textWidth, (1440 * pixelsPerMinute) + timeLabelWidth, gridPaint);
                    }

                }
            }

        } else {

            // Placeholder when no schedule is set. Every day gets the same fixed intervals:
            // minutes 95-500 cyan, 500-750 orange, 750-1150 green, 1150-1300 red and 1300-1440
            // cyan. Header x offsets are set per day. These blocks are not recorded, so tapping
            // them does nothing.
            for (int i = 0; i <= 6; i++) {

                switch (i) {
                    case 0:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_monday_short).toUpperCase(), dpToPx(43) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                    case 1:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_tuesday_short).toUpperCase(), dpToPx(46) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                    case 2:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_wednesday_short).toUpperCase(), dpToPx(44) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                    case 3:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_thursday_short).toUpperCase(), dpToPx(46) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                    case 4:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_friday_short).toUpperCase(), dpToPx(50) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                    case 5:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_saturday_short).toUpperCase(), dpToPx(45) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                    case 6:
                        canvas.drawText(Application.getStringById(R.string.temp_schedule_sunday_short).toUpperCase(), dpToPx(45) + i * textWidth, dpToPx(20), headerTextPaint);
                        break;
                }



                if (i == 0) {
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            95 * pixelsPerMinute, (i) * textWidth + blockWidth, 500 * pixelsPerMinute, cyanPaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            500 * pixelsPerMinute, (i) * textWidth + blockWidth, 750 * pixelsPerMinute, orangePaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            750 * pixelsPerMinute, (i) * textWidth + blockWidth, 1150 * pixelsPerMinute, greenPaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            1150 * pixelsPerMinute, (i) * textWidth + blockWidth, 1300 * pixelsPerMinute, redPaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            1300 * pixelsPerMinute, (i) * textWidth + blockWidth, 1440 * pixelsPerMinute, cyanPaint);

                } else {
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            95 * pixelsPerMinute, (i) * textWidth + blockWidth, 500 * pixelsPerMinute, cyanPaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            500 * pixelsPerMinute, (i) * textWidth + blockWidth, 750 * pixelsPerMinute, orangePaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            750 * pixelsPerMinute, (i) * textWidth + blockWidth, 1150 * pixelsPerMinute, greenPaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            1150 * pixelsPerMinute, (i) * textWidth + blockWidth, 1300 * pixelsPerMinute, redPaint);
                    canvas.drawRect(i * textWidth + dayColumnLeft,
                            1300 * pixelsPerMinute, (i) * textWidth + blockWidth, 1440 * pixelsPerMinute, cyanPaint);
                }


                    if (i != 6) {
                        canvas.drawLine(i * textWidth + dpToPx(82), pixelsPerMinute * 45, (i) * textWidth + dpToPx(82), 1440 * pixelsPerMinute, gridPaint);
                    }

            }
        }
    }

    /**
     * Draws the hour labels 0 to 24 down the left edge and derives the timeline bounds. The usable
     * height is split into 96 quarter-hour steps, and a label is drawn every fourth step: the step
     * number divided by 4 gives the hour, while the switch supplies the 6, 12, 18 and 24 marks.
     */
    private void drawHourScale(Canvas canvas) {
        float xOffset = dpToPx(43);
        float yOffset = xOffset + gridPaint.getStrokeWidth();
        float textSizeCenter = hourTextPaint.getFontMetrics().descent - hourTextPaint.getFontMetrics().ascent;
        // Height left after reserving 19 times twice the grid stroke; e.g. a 1200 px tall view
        // with a 3 px stroke leaves 1200 - 114 = 1086 px.
        float availalbeHeight = getHeight() - 19 * (gridPaint.getStrokeWidth() * 2);

        // 96 steps of 15 minutes cover 1440 minutes; with 1086 px each step is about 11.3 px.
        float pixelsPerSecondFormat = availalbeHeight / 96;
        float currentPosition = 0 * pixelsPerSecondFormat + yOffset;

        // The top of the timeline sits one text height above the "0" row, and drawDayColumns maps
        // minute 0 there.
        timelineTop = currentPosition - textSizeCenter;

        canvas.drawText("0", 35, currentPosition - textSizeCenter / 2, hourTextPaint);



        for (int i = 1; i <= 96; i++) {
            currentPosition = i * pixelsPerSecondFormat + yOffset;
            // Every 24th step is 6 hours; these steps get their label from the switch.
            if (i % 24 == 0) {
                String labelString = null;
                switch (i / 24) {
                    case 1:
                        labelString = "6";
                        break;
                    case 2:
                        labelString = "12";
                        break;
                    case 3:
                        labelString = "18";
                        break;
                    case 4:
                        labelString = "24";
                        // Set only at step 96, so timelineBottom marks minute 1440 and is fixed
                        // for this draw before drawDayColumns runs.
                        timelineBottom = currentPosition - textSizeCenter / 2;
                        break;
                }
                float width = hourTextPaint.measureText(labelString);
                canvas.drawText(labelString, 35, currentPosition - textSizeCenter / 2, hourTextPaint);

            } else if (i % 4 == 0) {
                String labelString = i / 4 +"";
                float width = hourTextPaint.measureText(labelString);
                canvas.drawText(labelString, 35, currentPosition - textSizeCenter / 2, hourTextPaint);
            }
        }


    }

    /**
     * Draws time handles beside the selected block and rebuilds handleRects, which onDown
     * hit-tests. A top handle is added unless the block is the day's first, and a bottom handle
     * unless it is the day's last, so a middle block gets two handles and an end block one.
     */
    private void drawHandles(Canvas canvas) {

        float rowStartPosition = rowTopOffset + 4 * (rowHeight - dividerInset);

        float handleOffset = rowTopOffset - dpToPx(6);


        // Runs only while the selected index is within the selected day's current block count.
        if ((selectedBlock >= 0 || selectedDay >= 0) && selectedDay < 7 && selectedBlock < dayBlockRects.get(selectedDay).size()) {

            handleRects.clear();

            boolean isUpper = false;

            // Top handle: flush against the block's right edge and centred vertically on its top
            // edge. isUpper is true here, so dragging this handle moves the interval start.
            if (selectedBlock != 0) {
                isUpper = selectedBlock != 0;
                handleRects.add(new TimeBlock(dayBlockRects.get(selectedDay).get(selectedBlock).right, dayBlockRects.get(selectedDay).get(selectedBlock).top - handleBitmap.getHeight() / 2.0f, dayBlockRects.get(selectedDay).get(selectedBlock).right + handleBitmap.getWidth(), dayBlockRects.get(selectedDay).get(selectedBlock).top + handleBitmap.getHeight() / 2.0f, isUpper, true, schedule.getDay(selectedDay).intervals.get(selectedBlock).start, schedule.getDay(selectedDay).intervals.get(selectedBlock).end));
            }

            // Bottom handle, centred on the block's bottom edge. isUpper evaluates false inside
            // this branch, so dragging this handle moves the interval end.
            if (selectedBlock != dayBlockRects.get(selectedDay).size() - 1) {
                isUpper = selectedBlock == dayBlockRects.get(selectedDay).size() - 1;
                handleRects.add(new TimeBlock(dayBlockRects.get(selectedDay).get(selectedBlock).right, dayBlockRects.get(selectedDay).get(selectedBlock).bottom - handleBitmap.getHeight() / 2.0f, dayBlockRects.get(selectedDay).get(selectedBlock).right + handleBitmap.getWidth(), dayBlockRects.get(selectedDay).get(selectedBlock).bottom + handleBitmap.getHeight() / 2.0f, isUpper, false, schedule.getDay(selectedDay).intervals.get(selectedBlock).start, schedule.getDay(selectedDay).intervals.get(selectedBlock).end));
            }

            for (TimeBlock rect : handleRects) {
                canvas.drawBitmap(handleBitmap, rect.left, rect.top, null);


                String formatedTime;
                // The top handle shows the start time and the bottom one the end time, taken from
                // the minutes captured when the handle was built.
                if (rect.isStart) {
                    formatedTime = formatMinutes(rect.startMinutes);
                } else {
                    formatedTime = formatMinutes(rect.endMinutes);
                }

                // The time text is centred on the handle bitmap, nudged 3dp right and placed
                // around the bitmap's vertical middle.
                canvas.drawText(formatedTime, rect.left + handleBitmap.getWidth() / 2.0f - smallTextPaint.measureText(formatedTime) / 2 + dpToPx(3), rect.top + handleBitmap.getHeight() / 2.0f + smallTextPaint.getTextSize() / 2 - dpToPx(1.5f), smallTextPaint);
            }

        }
    }



    /**
     * Draws the "copy to" title and seven day checkboxes in a column to the right of the selected
     * day. The column spans from the first block's top to the last block's bottom. It rebuilds
     * copyCheckRects in day order for onDown, and draws nothing when no day is selected.
     */
    private void drawCopyPanel(Canvas canvas) {
        if (selectedDay >= 0) {
            copyCheckRects.clear();

            float xOffset, yTopOffset, yBottomOffset;

            // With handles present the panel sits 7dp right of the first handle; otherwise it sits
            // 7dp right of the selected block.
            if (selectedBlock >= 0 && handleRects.size() > 0) {
                xOffset = handleRects.get(0).right + dpToPx(7);
                yTopOffset = dayBlockRects.get(selectedDay).get(0).top;
                yBottomOffset = dayBlockRects.get(selectedDay).get(dayBlockRects.get(selectedDay).size() - 1).bottom;
            } else {
                xOffset = dayBlockRects.get(selectedDay).get(selectedBlock).right + dpToPx(7);
                yTopOffset = dayBlockRects.get(selectedDay).get(0).top;
                yBottomOffset = dayBlockRects.get(selectedDay).get(dayBlockRects.get(selectedDay).size() - 1).bottom;
            }

            // Slot pitch: box i sits at top + i * (height + 7.9dp). For example, a 1000 px span
            // gives a height of 142.9, and at 3 px per dp box 1 sits at top + 166.6 px.
            float height = (yBottomOffset - yTopOffset) / 7;
            Paint purplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            purplePaint.setColor(whiteTheme ? context.getResources().getColor(R.color.purple) :Color.parseColor("#00C0F3"));
            purplePaint.setTextSize(spToPx(12.0f));


              // The thinner stroke is set back to 1dp straight after, because gridPaint is shared
              // with the hour scale and column separators.
              gridPaint.setStrokeWidth(dpToPx(0.8f));
            canvas.drawLine(xOffset, yTopOffset, xOffset, yBottomOffset, gridPaint);
            gridPaint.setStrokeWidth(dpToPx(1.0f));

            canvas.drawText(Application.getStringById(R.string.temp_schedule_copy_to).toUpperCase(), xOffset + checkedBitmap.getWidth() / 2.0f - headerTextPaint.measureText("COPY TO") / 2, dpToPx(20), purplePaint);

            // Checked days use the checked bitmap with an inverse label colour, bold in the white
            // theme. Unchecked days set the colour and typeface back, because dayLabelPaint is
            // shared across iterations.
            for (int i = 0; i < 7; i++) {
                if (dayChecked.get(i)) {
                    // Sunday is anchored to the bottom of the span, so the column ends exactly at
                    // the last block's bottom.
                    if (i == 6) {
                        canvas.drawBitmap(checkedBitmap, xOffset, yBottomOffset - uncheckedBitmap.getHeight(), null);
                    } else {
                        canvas.drawBitmap(checkedBitmap, xOffset, yTopOffset + height * i + dpToPx(7.9f) * i, null);
                    }
                    dayLabelPaint.setColor(whiteTheme ? Color.WHITE : Color.BLACK);
                    dayLabelPaint.setTypeface(Typeface.defaultFromStyle(whiteTheme ? Typeface.BOLD : Typeface.NORMAL));
                } else {
                    if (i == 6) {
                        canvas.drawBitmap(uncheckedBitmap, xOffset, yBottomOffset - uncheckedBitmap.getHeight(), null);
                    } else {
                        canvas.drawBitmap(uncheckedBitmap, xOffset, yTopOffset + height * i + dpToPx(7.9f)  * i, null);
                    }
                    dayLabelPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : Color.WHITE);
                    dayLabelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }


                // Sunday's hit rectangle starts at its slot position but ends at the
                // bottom-anchored bitmap, so its height can differ from the other rows.
                if (i == 6) {
                    copyCheckRects.add(new RectF(xOffset, yTopOffset + height * i + dpToPx(7.9f) * i, xOffset + checkedBitmap.getWidth(), (yBottomOffset - uncheckedBitmap.getHeight()) + checkedBitmap.getHeight()));
                    canvas.drawText(getResources().getString(dayShortNameIds[i]).toUpperCase(), xOffset + checkedBitmap.getWidth() / 2.0f - smallTextPaint.measureText(getResources().getString(dayShortNameIds[i])) / 2, (yBottomOffset - uncheckedBitmap.getHeight()) + checkedBitmap.getHeight() / 2.0f + smallTextPaint.getTextSize() / 3, dayLabelPaint);
                } else {
                    copyCheckRects.add(new RectF(xOffset, yTopOffset + height * i + dpToPx(7.9f) * i, xOffset + checkedBitmap.getWidth(), yTopOffset + checkedBitmap.getHeight() + height * i + dpToPx(7.9f) * i));
                    canvas.drawText(getResources().getString(dayShortNameIds[i]).toUpperCase(), xOffset + checkedBitmap.getWidth() / 2.0f - smallTextPaint.measureText(getResources().getString(dayShortNameIds[i])) / 2, yTopOffset + checkedBitmap.getHeight() / 2.0f + smallTextPaint.getTextSize() / 3 + height * i + dpToPx(7.9f) * i, dayLabelPaint);
                }


            }
        }
    }

    /**
     * Unchecks all seven copy targets; called on construction and whenever a different day is
     * selected.
     */
    private void resetDayChecks() {
        for (int i = 0; i < 7; i++) {
            dayChecked.put(i, false);
        }
    }

    /**
     * Replaces every checked day's intervals with a deep copy of the selected day's intervals,
     * made by serialising and deserialising the list, so later edits to one day don't change
     * another. It needs a schedule and a selected day; if the selected day is itself checked, it
     * gets a copy of its own intervals.
     */
    public void applyToCheckedDays() {
        int len = dayChecked.size();
        for (int i = 0; i < len; i++) {
            if (dayChecked.get(i)) {

                // deep copy of the selected day's intervals
                ArrayList clone = (ArrayList) DeviceContract.deserialize(DeviceContract.serialize((Object) schedule.getDay(selectedDay).intervals));

                // Each checked day gets its own deserialised copy, because the serialise and
                // deserialise pair runs once per day.
                schedule.getDay(i).intervals = clone;
            }
        }

        invalidate();

    }

    // minutes since midnight as HH:mm
    private String formatMinutes(int minutes2) {
        // e.g. 605 minutes gives 10 hours and 605 - 600 = 5 minutes, so "10:05"; 1440 gives
        // "24:00".
        int minutes = minutes2 / 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", (minutes2 - (minutes * 60)));
    }

    /**
     * Width left for the columns after the hour labels and the right margin; timeLabelWidth is
     * 40dp until the first draw and 35dp after it.
     */
    private float getCorrectedWidth() {
        return getWidth() - timeLabelWidth - rightMargin;
    }


    /**
     * Replaces an interval by id in the selected day's schedule; selectedDay must be 0..6 when
     * this is called.
     */
    public void updateEntry(Schedule.ScheduleInterval Entry, int id) {
        currentDaySchedule = schedule.getDay(selectedDay);
        this.currentDaySchedule.updateInterval(Entry, id);
        invalidate();
    }

    /**
     * Same as updateEntry, but for an explicitly given day index.
     */
    public void updateEntryAt(Schedule.ScheduleInterval Entry, int id, int position) {
        currentDaySchedule = schedule.getDay(position);
        this.currentDaySchedule.updateInterval(Entry, id);
        invalidate();
    }

    /**
     * Makes the given day current in currentDaySchedule, which onSingleTapUp and onLongPress read,
     * and calls clearSelection, which also redraws.
     */
    public void selectEntry(int position, int day) {
        currentDaySchedule = schedule.getDay(day);
        selectedBlock = currentDaySchedule.findIndex(Integer.valueOf(position), schedule.type);
        clearSelection();
        invalidate();
    }



    /**
     * Converts density-independent pixels to pixels for the current screen; e.g. 18dp is 54 px at
     * 3 px per dp.
     */
    private float dpToPx(float dip) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    private float spToPx(float sp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * Sets the schedule and caches its type for colouring. The schedule must be non-null, because
     * its type is read immediately.
     */
    public void setDeviceSchedule(Schedule schedule) {
        this.schedule = schedule;
        scheduleType = this.schedule.type;
        invalidate();
    }

    /**
     * Same as setDeviceSchedule, but loads the schedule from ScheduleTable by server id.
     */
    public void setDeviceScheduleById(String serverId) {
        this.schedule = ScheduleTable.findByServerId(serverId);
        scheduleType = this.schedule.type;
        invalidate();
    }


    public Schedule getDeviceSchedule() {
        return schedule;
    }

    /**
     * Returns to the seven-column overview: the next draw shows no handles, no copy panel and no
     * dimming.
     */
    public void clearSelection() {
        selectedDay = -1;
        selectedBlock = -1;
        invalidate();
    }

    public void setSavingCloud(boolean savingCloud) {
        this.savingCloud = savingCloud;
    }

    /**
     * Moves one edge of the selected interval as the finger moves past it. The finger's distance
     * from the block's edge, as placed by the last draw, is converted to minutes and divided by 3.
     * Each move event therefore shifts the edge by a third of that offset, and the redraw brings
     * the edge toward the finger.
     */
    private void handleDrag(MotionEvent event) {
        Schedule.ScheduleInterval interval = schedule.getDay(selectedDay).intervals.get(selectedBlock);
        RectF rect = dayBlockRects.get(selectedDay).get(selectedBlock);
        float copyTop = interval.start;
        float copyBottom = interval.end;
        currentDaySchedule = schedule.getDay(selectedDay);



        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger is beyond the edge: above the top for the upper handle,
                // below the bottom for the lower one.
                int amount = (int) (draggingUpper ? rect.top - event.getY() : event.getY() - rect.bottom);
                if (draggingUpper) {
                    // e.g. a finger 45 px above the top at 0.75 px per minute gives 45 / 0.75 / 3
                    // = 20, so the start moves 20 minutes earlier.
                    copyTop = interval.start - (amount / pixelsPerMinute / 3);
                } else {
                    copyBottom = interval.end + (amount / pixelsPerMinute / 3);
                }
                // A change that would leave the block under 30 px tall is dropped, and this event
                // causes no redraw.
                if ((copyBottom - copyTop) * pixelsPerMinute < 30) return;
                interval.start = (int) copyTop;
                interval.end = (int) copyBottom;


                // Clamps to the day, so start never goes below 0 and end never past 1440. Because
                // of the else-if, the end is checked only when the start is in range.
                if (interval.start < 0) {
                    interval.start = 0;
                } else if (interval.end > 1440) {
                    interval.end = 1440;
                }
                // Tells the day schedule which edge moved and which block, so it can adapt the
                // adjacent interval.
                currentDaySchedule.adjustNeighbours(draggingUpper, selectedBlock);
                break;
        }


        // Reached for every action except a rejected move, so blocks and handle times are redrawn
        // from the new minutes.
        invalidate();
    }

    /**
     * Flips one copy-to checkbox in dayChecked.
     */
    private void toggleDay(int i) {
        boolean isChecked = dayChecked.get(i);
        dayChecked.put(i, !isChecked);
    }

    /**
     * The GestureDetector sees every event first: onDown consumes touches on blocks and
     * checkboxes, and onSingleTapUp consumes taps on blocks. onScroll returns false, so move
     * events are never consumed there; they reach the default branch and drive handle dragging. An
     * up or cancel that is not consumed normalises the selected day.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            switch (event.getActionMasked()) {
                default:
                    boolean takeIt = false;
                    if (activeHandle >= 0) {
                        TimeBlock block = handleRects.get(activeHandle);
                        // Requires a grabbed handle with positive height. The y comparisons accept
                        // any y, so a drag continues after the finger leaves the handle.
                        if (block.top < block.bottom && (event.getY() >= block.top || event.getY() <= block.top) && (event.getY() < block.bottom || event.getY() > block.bottom)) {
                            takeIt = true;
                            draggingUpper = block.isUpper;
                        }
                    }

                    if (!takeIt) return false;
                    if (selectedBlock == -1) return false;
                    handleDrag(event);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Without a selected day there is nothing to normalise, but the event is still
                    // consumed.
                    if (selectedDay < 0) return true;
                    currentDaySchedule = schedule.getDay(selectedDay);
                    // After a drag the day's intervals are normalised, and selectedBlock is
                    // replaced by adjustIndex's result for the old index.
                    currentDaySchedule.normalize();
                    selectedBlock = currentDaySchedule.adjustIndex(selectedBlock);


                    Log.e(null,selectedBlock+"");
                    invalidate();

                    return true;
            }
        }
    }

    /**
     * Hit-tests in priority order: a handle sets activeHandle, a block makes its day current and
     * consumes the touch, and a copy checkbox is toggled. When it returns false, the down event
     * falls through to the default branch of onTouchEvent, which is where grabbing a handle starts
     * a drag.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        activeHandle = -1;
        int index = 0;
        for (TimeBlock block : handleRects) {
            if (event.getY() > block.top && event.getY() < block.bottom && event.getX() > block.left && event.getX() < block.right) {
                activeHandle = index;
                break;
            }
            index++;
        }

        // dayBlockRects keys run from the selected day to 6, so j plus this offset gives the day.
        // For example, a selected Thursday (3) leaves 4 entries and an offset of 3, so j 0..3 maps
        // to days 3..6.
        int shouldAdd = 7 - dayBlockRects.size();
        for (int j = 0; j < dayBlockRects.size(); j++) {
            for (RectF rect : dayBlockRects.get(j + shouldAdd)) {
                if (rect.contains(event.getX(), event.getY())) {
                    // Blocks of zero width are skipped.
                    if (rect.left == rect.right) {
                        continue;
                    }

                    currentDaySchedule = schedule.getDay(j + shouldAdd);
                    return true;
                }
            }
        }

        int i = 0;
        // A rectangle's list position equals the day index, because drawCopyPanel adds the
        // rectangles in day order.
        for (RectF rect : copyCheckRects) {
            if (rect.contains(event.getX(), event.getY())) {
                toggleDay(i);
                return true;
            }
            i++;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Selects the tapped block and its day. Switching to a new day clears the copy checkboxes and
     * tells the hosting ActivityDeviceTimeSchedule to show its save buttons, so the context must
     * be that activity.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // currentDaySchedule is the day made current by onDown, or the last day drawn; if it has
        // no intervals, the tap is ignored.
        if (currentDaySchedule.intervals.size() == 0) return false;

        int shouldAdd = 7 - dayBlockRects.size();
        for (int j = 0; j < dayBlockRects.size(); j++) {
            int i = 0;
            for (RectF rect : dayBlockRects.get(j + shouldAdd)) {
                if (rect.contains(event.getX(), event.getY())) {

                    selectedBlock = i;
                    // Checks are reset only when switching days, so ticks survive re-selecting a
                    // block in the same day.
                    if (selectedDay != j + shouldAdd) {
                        resetDayChecks();
                        ((ActivityDeviceTimeSchedule)context).showSaveButtons(true);
                    }
                    // i is the rectangle's list position, which equals the interval index because
                    // rectangles are added in interval order.
                    selectedDay = j + shouldAdd;
                    currentDaySchedule = schedule.getDay(selectedDay);
                    invalidate();



                    return true;
                }
                i++;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Opens the edit dialog for the block under the finger. If rectangles overlap, the last match
     * wins; a press off any block does nothing.
     */
    @Override
    public void onLongPress(MotionEvent event) {

        int shouldAdd = 7 - dayBlockRects.size();
        int pressedDay = -1;
        int pressedBlock = -1;
        for (int j = 0; j < dayBlockRects.size(); j++) {
            int i = 0;
            for (RectF rect : dayBlockRects.get(j + shouldAdd)) {
                if (rect.contains(event.getX(), event.getY())) {
                    pressedDay = j + shouldAdd;
                    pressedBlock = i;
                }
                i++;
            }
        }
        if (pressedBlock == -1) return;

        // The final flag is true when the current day has exactly one interval. The hosting
        // context is cast to ScheduleListener and set as the dialog's listener.
        TempScheduleDialog dialog = TempScheduleDialog.newInstance(schedule, schedule.getDay(pressedDay).intervals.get((int) pressedBlock), pressedDay, pressedBlock, currentDaySchedule.intervals.size() == 1);
        dialog.setScheduleListener((ScheduleListener)getContext());
        dialog.a(((n)getContext()).e(), "scheduleEditDialog");
    }

    // maps a white level to a tint colour from the lookup table
    public int colorForLevel(int level) {
        // Clamps the level to 10..245, so value = 255 - level - 10 falls in 0..235 and indexes the
        // tint table in steps of 8.
        if (level > 245) {
            level = 245;
        }

        if (level < 10) {
            level = 10;
        }

        int value = 255 - level - 10;

        int table[] = {-1473228, -1275082, -1208521, -1075910, -942788, -744641, -742847, -1003454, -1263805, -1524156, -1653946, -1914554, -1913270, -1781682, -1650351, -1453226, -1387431, -1190048, -1386383, -2240386, -858465, -924000, -791629, -659255, -461610, -329756, -131852, -66059, -1, -1};
        // Index 0 covers values below 9. Index i from 1 to 28 matches when i*8 <= value <=
        // (i+1)*8, and the lower index wins on a shared boundary; the last entry catches the rest.
        // For example, level 200 gives value 45, which lands on index 5 (40..48); level 10 gives
        // value 235, which is past 232 and falls to the last entry.
        for (int i = 0; i < table.length; i++) {
            if (i == 0) {
                if (value < 9) {
                    return table[i];
                }
            } else if (i < table.length - 1) {
                if (value < i * 8 || value > (i + 1) * 8) {
                    continue;
                }

                return table[i];
            } else if (i >= table.length - 1) {
                return table[i];
            }
        }

        return 0;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }



    /**
     * Handle hit area as a rectangle, plus whether it is the top handle and the interval's start
     * and end minutes captured when it was drawn; the label text and the drag direction come from
     * these fields.
     */
    private class TimeBlock extends RectF {
        public boolean isUpper;
        public boolean isStart;
        public int startMinutes;
        public int endMinutes;

        public TimeBlock(float left, float top, float right, float bottom, boolean isUpper, boolean isStart, int startMinutes, int endMinutes) {

            super(left, top, right, bottom);
            this.isUpper = isUpper;
            this.isStart = isStart;
            this.startMinutes = startMinutes;
            this.endMinutes = endMinutes;
        }
    }
}
