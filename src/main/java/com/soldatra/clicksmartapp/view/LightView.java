/*
 * Draws a ring of lamp bitmaps rotated around the view centre, showing a lit bitmap for the first
 * positions up to litCount and an unlit bitmap for the rest. After setColor has been called, a
 * small filled and outlined circle is also drawn in the centre.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.soldatra.clicksmartapp.common.Application;

public class LightView extends View {

    private Paint bitmapPaint=new Paint();
    private Bitmap onBitmap;

    private Bitmap offBitmap;


    private Paint fillPaint;
    private Paint strokePaint;
    private int index;
    private int litCount;

    public LightView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setStrokeWidth(0.2f);

        onBitmap= BitmapFactory.decodeResource(context.getResources(), com.soldatra.clicksmartapp.R.drawable.light_signalizace_on);
        offBitmap=BitmapFactory.decodeResource(context.getResources(), com.soldatra.clicksmartapp.R.drawable.light_signalizace_off);


    }



    @Override
    protected void onDraw(Canvas canvas) {


        index=0;
        // Steps of 8.35° while the angle is below 355 give 43 positions, from 0° to 350.7°.
        for(double i=0;i<355;i+=8.35){



            canvas.save();
            // save and restore around each rotation keep the angles from adding up across
            // iterations.
            canvas.rotate((float) i,getWidth()/2,getHeight()/2);

            // Positions 0 through litCount are lit; with litCount 3, four lamps are lit, and with
            // 0 none are.
            if(index<=litCount&&litCount!=0){
                canvas.drawBitmap(onBitmap,getWidth()/6f,getHeight()/2,bitmapPaint);

            }else {

                canvas.drawBitmap(offBitmap,getWidth()/6f,getHeight()/2,bitmapPaint);
            }

          canvas.restore();
            index++;
        }


        // The paints exist only after setColor, so the centre circle is skipped until then.
        if (fillPaint != null && strokePaint != null) {

            canvas.translate(getWidth() / 2, getHeight() / 2);
            canvas.drawCircle(0, 0, Application.dpToPx(10.6f), fillPaint);

            canvas.drawCircle(0, 0, Application.dpToPx(10.6f), strokePaint);
        }
    }



    public void setColor(int color){

        // The paints are created lazily on first use.
        if (fillPaint == null || strokePaint == null) {
            initPaints();
        }

        // Set fill colour
        fillPaint.setColor(color);

        // Set stroke colour
        if (color == Color.WHITE) {
            strokePaint.setColor(Color.BLACK);
        }
        else {
            strokePaint.setColor(Color.WHITE);
        }

    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0.9f);
    }



}
