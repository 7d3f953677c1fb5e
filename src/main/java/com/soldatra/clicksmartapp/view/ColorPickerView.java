/*
 * Draws a circular color picker (a wheel bitmap with an indicator, and a ring of 18 swatches
 * around it) and turns touches into color choices. Touch positions are made relative to a center
 * point computed from the wheel bitmap. A tap near the center clears the choice, the middle zone
 * picks the wheel pixel under the finger, and the outer ring picks a swatch. Changes go to
 * onColorChanged on press and move, and may go to onColorPicked on release; setColor places the
 * indicator for a given color without firing either.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.ResourceHelper;

public class ColorPickerView extends View {

    private final Bitmap indicatorBitmap;
    private final Bitmap wheelBitmap;

    private Paint selectedBorderPaint;
    private Paint borderPaint;
    private Paint swatchPaint;
    private Paint swatchBackgrounPaint;

    /**
     * Indicator offset from the wheel center. -1 on both axes means no indicator is drawn. Each
     * instance keeps its own values.
     */
    private float indicatorX = -1;
    private float indicatorY = -1;

    /**
     * These fields are static, so every instance shares the center and the radii below, and each
     * constructor call overwrites them with values from its own context and wheel bitmap.
     */
    private static int centerX = 0;
    private static int centerY = 0;

    private static int outerRadius;
    private static int innerRadius;
    private static int ringRadius;
    private static int swatchRadius;


    /**
     * Last color sent to the listener; it starts at 0 and is -1 after clearSelection.
     */
    private int selectedColor;
    /**
     * Swatch centers as offsets from the wheel center, filled once in the constructor; each index
     * matches swatchColors.
     */
    private SwatchPoint[] swatchPoints;
    private final int[] swatchColors;

    private OnColorChangeListener colorListener;
    /**
     * Index into swatchColors of the highlighted swatch, or -1 when none is highlighted.
     */
    private int selectedIndex;



    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swatchPoints = new SwatchPoint[18];
        selectedIndex = -1;

        // Radii are in pixels: outerRadius bounds the wheel area, ringRadius is the distance of
        // each swatch center, innerRadius sizes the central clear zone, and swatchRadius is the
        // hit radius of a swatch.
        outerRadius = ResourceHelper.dpToPx(95, context);
        ringRadius = ResourceHelper.dpToPx(115, context);
        innerRadius = ResourceHelper.dpToPx(26, context);
        swatchRadius = ResourceHelper.dpToPx(15, context);

        swatchColors = new int[] { 0xff96ff05, 0xff00ff00, 0xff0aff50, 0xff0aff91, 0xff05ffd2, 0xff0adcff,
                0xff0aa0ff, 0xff0a50ff, 0xff0000ff, 0xff6e0aff, 0xffaf05ff, 0xffff05ff, 0xffff0a78, 0xffff0000,
                0xfffe5000, 0xffff7709, 0xffffbb06, 0xffffff06 };

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor("#d8d9da"));
        borderPaint.setStrokeWidth(2.0f);

        selectedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedBorderPaint.setStyle(Paint.Style.STROKE);
        selectedBorderPaint.setColor(Color.WHITE);
        selectedBorderPaint.setStrokeWidth(3.5f);

        swatchBackgrounPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        swatchBackgrounPaint.setStyle(Paint.Style.FILL);
        swatchBackgrounPaint.setColor(Color.parseColor("#242429"));

        swatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        swatchPaint.setStyle(Paint.Style.FILL);

        indicatorBitmap = BitmapFactory.decodeResource(this.getResources(), 
                R.drawable.posuvnik_rgb);
        
        wheelBitmap = BitmapFactory.decodeResource(this.getResources(), 
                R.drawable.kruh_dialog);

        // The center is the bitmap midpoint shifted up and left by 1.328dp; drawing and hit tests
        // use offsets from this point, and onMeasure sizes the view from it.
        centerX = (wheelBitmap.getWidth() / 2) - ResourceHelper.dpToPx(1.328f,context);
        centerY = (wheelBitmap.getHeight() / 2) - ResourceHelper.dpToPx(1.328f,context);

        int degree = 0;
        for (int i = 0; i < 18; i++) {
            // Swatch i sits at 20*i degrees on a circle of radius ringRadius, so i=0 is at
            // (ringRadius, 0) and i=9 is at about (-ringRadius, 0); onDraw repeats the same
            // angles.
            swatchPoints[i] = new SwatchPoint((float) Math.cos(Math.PI * degree / 180.0) * ringRadius,
                    (float) Math.sin(Math.PI * degree / 180.0) * ringRadius);

            degree += 20;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The wheel is drawn at the view origin, so wheel bitmap pixels and view coordinates
        // coincide; selectAtPosition relies on this when it reads a pixel.
        canvas.drawBitmap(wheelBitmap, 0, 0, null);
        
        // From here on, indicator and swatch coordinates are offsets from the center.
        canvas.translate(centerX, centerY);
        
        if (indicatorX != -1 && indicatorY != -1) {
            // The indicator bitmap is centered on the stored offset.
            canvas.drawBitmap(indicatorBitmap, indicatorX - (indicatorBitmap.getWidth() / 2), indicatorY
                    - (indicatorBitmap.getHeight() / 2), null);
        }

        float swatchX = 0;
        float swatchY = 0;

        int degree = 0;

        for (int i = 0; i < 18; i++) {
            swatchX = (float) Math.cos(degree * Math.PI / 180.0) * ringRadius;
            swatchY = (float) Math.sin(degree * Math.PI / 180.0) * ringRadius;
            swatchPaint.setColor(swatchColors[i]);
            // Each swatch is layered: a dark disc, then a white ring if selected or a grey border
            // otherwise, then the color fill on top.
            canvas.drawCircle(swatchX, swatchY, ResourceHelper.dpToPx(9.96f,getContext()), swatchBackgrounPaint);

            if (i == selectedIndex) {
                canvas.drawCircle(swatchX, swatchY, ResourceHelper.dpToPx(11.96f,getContext()), selectedBorderPaint);
            }
            else {
                canvas.drawCircle(swatchX, swatchY, ResourceHelper.dpToPx(8.96f,getContext()), borderPaint);

                int color = swatchColors[i];
                // Alpha is masked off so only the RGB part is compared; a swatch matching one of
                // these three values gets a second, wider grey border.
                color &= 0x00FFFFFF;
                if (color == 0x00ff0000 || color == 0x0000ff00 || color == 0x000000ff) {
                    canvas.drawCircle(swatchX, swatchY, ResourceHelper.dpToPx(11.96f,getContext()), borderPaint);
                }
            }
            canvas.drawCircle(swatchX, swatchY, ResourceHelper.dpToPx(6.64f,getContext()), swatchPaint);
            degree += 20;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the view is always twice the center offset in each
        // direction.
        setMeasuredDimension(centerX * 2, centerY * 2);
    }

    public void setOnColorChangeListner(OnColorChangeListener listener) {
        colorListener = listener;
    }

    /**
     * Scans every pixel of the wheel bitmap for the smallest Euclidean RGB distance to color,
     * ignoring alpha; on ties the first pixel in row order wins because the comparison is strict.
     */
    public void setColor(int color) {
        int[] pixels = new int[wheelBitmap.getWidth() * wheelBitmap.getHeight()];
        wheelBitmap.getPixels(pixels, 0, wheelBitmap.getWidth(), 0, 0, wheelBitmap.getWidth(), wheelBitmap.getHeight());

        double minDifference = Double.MAX_VALUE;
        int bestX = 0;
        int bestY = 0;

        // -1 is the value clearSelection reports; it puts the indicator at offset (0, 0) without
        // notifying the listener.
        if (color == -1) {
            selectAtPosition(centerX, centerY, false);
        } else {
            int height = wheelBitmap.getHeight();
            int width = wheelBitmap.getWidth();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;

                    double redDifference = Color.red(pixels[i]) - Color.red(color);
                    double blueDifference = Color.blue(pixels[i]) - Color.blue(color);
                    double greenDifference = Color.green(pixels[i]) - Color.green(color);
                    double difference = Math.sqrt((redDifference * redDifference) + (blueDifference * blueDifference)
                            + (greenDifference * greenDifference));

                    if (minDifference > difference) {
                        minDifference = difference;
                        bestX = x;
                        bestY = y;
                    }
                }
            }

            int diffX = bestX - centerX;
            int diffY = bestY - centerY;

            double dDrug = Math.sqrt((diffX * diffX) + (diffY * diffY));
            double dKrug = outerRadius - (indicatorBitmap.getWidth() / 2) + ResourceHelper.dpToPx(5.312f,
                    getContext());
            // A best pixel at or beyond this distance counts as lying in the swatch ring; this is
            // the same threshold as the ring test in onTouchEvent.
            boolean koordKrug = dDrug >= dKrug;

            if (koordKrug) {
                double x = Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
                // The indicator is pulled onto the circle of radius outerRadius minus 13.28dp
                // along the same direction; for example, a best pixel straight right of center
                // gives (outerRadius - 13.28dp, 0).
                indicatorX = (float) ((outerRadius - ResourceHelper.dpToPx(13.28f, getContext())) * diffX / x);
                indicatorY = (float) ((outerRadius - ResourceHelper.dpToPx(13.28f, getContext())) * diffY / x);

                // set for swatch
                for (int s = 0; s < swatchColors.length; s++) {
                    // Highlights the swatch whose color equals the argument exactly, alpha
                    // included; the last match wins, and if none matches the previous
                    // selectedIndex is kept.
                    if (swatchColors[s] == color) {
                        selectedIndex = s;
                    }
                }
                invalidate();
            }
            else {
                // Inside the wheel the indicator goes straight to the pixel's offset and any
                // swatch highlight is dropped.
                indicatorX = diffX;
                indicatorY = diffY;
                selectedIndex = -1;
                invalidate();
            }
        }
    }

    /**
     * Fixed swatch center, stored as an offset from the wheel center.
     */
    private class SwatchPoint {
        public float posX;
        public float posY;

        public SwatchPoint(float x, float y) {
            posX = x;
            posY = y;
        }
    }

    /**
     * onColorChanged fires on each selection change during a touch; onColorPicked fires at most
     * once, on release.
     */
    public interface OnColorChangeListener {
        void onColorChanged(int color);

        void onColorPicked(int color);
    }

    /**
     * x and y are view coordinates, and the stored indicator is their offset from center. The
     * color is read and sent only when fireEvent is set, and colorListener must already be set
     * because it is called without a null check.
     */
    private void selectAtPosition(float x, float y, boolean fireEvent) {
        indicatorX = x - centerX;
        indicatorY = y - centerY;
        selectedIndex = -1;
        if (fireEvent) {
            selectedColor = wheelBitmap.getPixel((int) x, (int) y);
            colorListener.onColorChanged(selectedColor);
        }
        invalidate();
    }

    private void selectSwatch(float x, float y) {

        int index = 0;
        // x and y are offsets from center here. Every swatch is checked with no early exit, so if
        // hit areas overlap the last one wins; a miss leaves the previous selection and color as
        // they were.
        for (SwatchPoint point : swatchPoints) {
            double distance = Math.sqrt(((x - point.posX) * (x - point.posX)) + ((y - point.posY) * (y - point.posY)));
            if (distance <= swatchRadius) {
                selectedIndex = index;
                selectedColor = swatchColors[selectedIndex];
                colorListener.onColorChanged(selectedColor);
            }

            index++;
        }
        invalidate();
    }

    private void clearSelection() {
        // The indicator goes to the center and -1 is reported as the color.
        indicatorX = 0;
        indicatorY = 0;
        selectedIndex = -1;
        selectedColor = -1;
        colorListener.onColorChanged(selectedColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch point as an offset from center, the same frame as the swatch points.
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;

        // Touches fall into three zones by distance from center: inside inCircle clears, at or
        // beyond the ring threshold hits swatches, and anything between picks from the wheel. Each
        // threshold is shifted by half the indicator width less 5.312dp, outward from innerRadius
        // and inward from outerRadius.
        boolean inCircle = Math.sqrt((x * x) + (y * y)) <= innerRadius + indicatorBitmap.getWidth() / 2
                - ResourceHelper.dpToPx(5.312f, getContext());

        boolean ring = Math.sqrt((x * x) + (y * y)) >= outerRadius - indicatorBitmap.getWidth() / 2
                + ResourceHelper.dpToPx(5.312f, getContext());
        
        double distance;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (inCircle) {
                clearSelection();
                break;
            }
            if (ring) {
                selectSwatch(x, y);
            } else {
                selectAtPosition(event.getX(), event.getY(), true);
            }
            break;
        // Moves follow the same rules as a press, so dragging updates the color continuously.
        case MotionEvent.ACTION_MOVE:
            if (inCircle) {
                clearSelection();
                break;
            }
            if (ring) {
                selectSwatch(x, y);
            } else {
                selectAtPosition(event.getX(), event.getY(), true);
            }
            break;
        case MotionEvent.ACTION_UP:
            // On release the current color is reported if the finger is in the center or wheel
            // zone; in the ring it is reported only when released over a swatch.
            if (inCircle || !ring) {
                colorListener.onColorPicked(selectedColor);
            } else {
                for (SwatchPoint point : swatchPoints) {
                    distance = Math.sqrt(((x - point.posX) * (x - point.posX))
                            + ((y - point.posY) * (y - point.posY)));
                    if (distance <= swatchRadius) {
                        colorListener.onColorPicked(selectedColor);
                        break;
                    }
                }
            }

        }
        // Returning true for every event keeps the move and release events coming after the press.
        return true;
    }
}
