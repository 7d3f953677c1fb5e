/*
 * Shows a camera feed on a SurfaceView. A background StreamThread opens camera.location through
 * HttpFetcher and either reads successive frames from a kept-open MJPEG stream (chosen by the URL
 * suffix) or decodes one JPEG per request, then draws each frame onto the surface placed according
 * to videoMode. setCamera stores the camera and mode, stops any earlier thread, registers the
 * surface callbacks and starts a new thread. The surface callbacks set surfaceReady, which gates
 * drawing, and pass on the surface size used for placement. The thread's loop runs while it is the
 * current worker; stopStreaming clears worker, closes the stream and interrupts it.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;

import com.soldatra.clicksmartapp.model.CameraDevice;
import com.soldatra.clicksmartapp.network.HttpFetcher;
import com.soldatra.clicksmartapp.network.JpegStreamReader;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback{

	// 1 = centred at natural size, 4 = fit keeping aspect ratio, 5 = whole view, others = surface size
	private int videoMode = 8;


	private CameraDevice camera;
	private CameraType cameraType;
	private JpegStreamReader mjpegStream = null;
	private StreamThread renderThread;
	private int viewWidth;
	private int viewHeight;
	private boolean surfaceReady = false;




	public MjpegView(Context context) {
		super(context);
		this.initView();

	}	
	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();

	}
	private void initView() {
		this.setFocusable(true);

        // Before layout these are usually 0; the real size arrives through surfaceChanged.
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
	}

	public void startRendering(){
		// A Java thread can be started only once, so every start creates a new StreamThread.
		renderThread = new StreamThread(getHolder());
		renderThread.startStreaming();
	}

	public void stopRendering(){
		if(renderThread != null)
			renderThread.stopStreaming();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// renderThread must already exist; setCamera starts it before calling this.
		renderThread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;

	}

	public void setCamera(CameraDevice camera, int videoMode, CameraType cameraType) {
        this.videoMode = videoMode;
		this.camera = camera;
		this.cameraType = cameraType;

		stopRendering();
		this.getHolder().addCallback(this);
		// If the surface is still being created, the callbacks will arrive. Otherwise the code
		// calls them itself with the current surface frame, so drawing is enabled and the size is
		// known.
		if(this.getHolder().isCreating())
		{
			startRendering();
		}
        else{
			startRendering();
            surfaceCreated((SurfaceHolder) null);
            surfaceChanged(null,-1,getHolder().getSurfaceFrame().width(),getHolder().getSurfaceFrame().height());
        }
	}

	public void setVideoMode(int videoMode){
        this.videoMode = videoMode;
    }

	public class StreamThread extends Thread {

		private SurfaceHolder holder;
		private HttpFetcher source;
		private Bitmap frame;
		/**
		 * Volatile so the run loop sees stopStreaming clearing it from another thread.
		 */
		private volatile StreamThread worker;
		private int errorCount = 0;

        public StreamThread(SurfaceHolder sh) {

            holder = sh;
            setName("Video");
        }

		public void setSurfaceSize(int width, int height) {
			// Uses the same lock as the drawing block, so a frame is never placed with a
			// half-updated size.
			synchronized(holder) {
				MjpegView.this.viewWidth = width;
				MjpegView.this.viewHeight = height;
			}
		}

        public synchronized void startStreaming(){
            if (worker == null) {
				// worker is set before start() so the loop condition already holds on the thread's
				// first check.
				worker = this;
                this.start();
            }
        }

        public synchronized void stopStreaming(){
            if (worker != null) {
				// Clearing worker ends the loop, and interrupting ends a waitBeforeRetry sleep
				// early, so the thread exits at its next check.
				Thread tmp = worker;
				worker = null;
				if(mjpegStream != null)
					mjpegStream.close();
				mjpegStream = null;
				if(source != null)
					source.shutdown2();
				tmp.interrupt();
            }
        }

		private Rect computeDestRect(int bmw, int bmh) {
			Rect destRect;
			int dx;
			int dy;
			switch(videoMode){
			case 1:
			    dx = MjpegView.this.viewWidth/2 - bmw/2;
			    dy = MjpegView.this.viewHeight/2 - bmh/2;
	            destRect = new Rect(dx,dy,bmw + dx,bmh + dy);	            
				break;
			case 4:
			    // Mode 4 fits the frame while keeping its aspect ratio. For example, a 640x480
			    // frame in a 1080x1920 view gives aspect 1.333 and a height of 810, which fits, so
			    // the result is (0,555,1080,1365).
			    float screenAspect = (float)bmw/(float)bmh;
			    int scaleW = MjpegView.this.viewWidth;
			    int scaleH = (int)((float)MjpegView.this.viewWidth/screenAspect);
			    if(scaleH > MjpegView.this.viewHeight){
			        scaleH = MjpegView.this.viewHeight;
			        scaleW = (int)((float)MjpegView.this.viewHeight*screenAspect);
			    }
                dx = MjpegView.this.viewWidth/2 - scaleW/2;
                dy = MjpegView.this.viewHeight/2 - scaleH/2;
	            destRect = new Rect(dx,dy,scaleW + dx,scaleH + dy);	            			    
				break;
			case 5:
				// Mode 5 uses the live view size, while the other modes use the stored surface
				// size.
				destRect = new Rect(0,0,MjpegView.this.getWidth(),MjpegView.this.getHeight());
				break;
			default:
				destRect = new Rect(0,0,MjpegView.this.viewWidth,MjpegView.this.viewHeight);
				break;
			}

			return destRect;
		}

        @Override
        public void run() {
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Paint p = new Paint();

			source = new HttpFetcher(camera.deviceId, camera.model);
			errorCount = 0;

			Canvas canvas = null;
			boolean failed = false;

			while (Thread.currentThread()==worker) {

				if(surfaceReady){
					try
					{
						// An MJPEG stream is opened once and kept open, and each pass reads its
						// next frame. Any other URL is opened anew for each frame and closed after
						// decoding.
						if(camera.location.endsWith("mjpg")||camera.location.endsWith("mjpeg")||camera.location.endsWith("MJPEG")||camera.location.endsWith("MJPG")) {
							if(mjpegStream == null) {
								mjpegStream = new JpegStreamReader(source.openStream(camera.location));
							}
							frame = BitmapFactory.decodeStream(mjpegStream.readImageStream());
						}
						else {
							//Try to decode jpeg
							InputStream in = source.openStream(camera.location);
							try {
								frame = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
						}

						// A failed decode goes through the same path as an exception: a black
						// screen, then a wait.
						if (frame == null) {
							throw new Exception();
						} else {
							canvas = holder.lockCanvas();
							synchronized (holder) {
								Rect destRect = computeDestRect(frame.getWidth(),frame.getHeight());
								canvas.drawColor(Color.BLACK);

                                // A zero-size target, such as before a surface size is known,
                                // falls back to drawing at natural size from the top-left corner.
                                if(destRect.width() == 0 || destRect.height() == 0)
                                    canvas.drawBitmap(frame, 0, 0, p);
                                else
                                    canvas.drawBitmap(frame,null,destRect,p);
							}
						}
						failed = false;
					}
					catch(Exception e)
					{
						// The canvas may already be locked if the failure came after lockCanvas,
						// so it is locked only when not already held.
						if (canvas == null) canvas = holder.lockCanvas();
						if (canvas != null) {
							canvas.drawColor(Color.BLACK);
							e.printStackTrace();
						}
						failed = true;
					}
					finally
					{
						// The canvas is posted and reset on every pass, and the frame bitmap is
						// recycled once it has been drawn.
						if (canvas != null) holder.unlockCanvasAndPost(canvas); canvas = null; if (frame != null) frame.recycle();
					}
				}
				// the result of the last attempt is kept while the surface is not ready
				if (failed) {
					waitBeforeRetry();
				}
			}

			// The HTTP source is shut down once this thread is no longer the worker.
			if(source != null){
				source.shutdown2();
			}
        }

        /**
         * Drops the current stream and waits before the next attempt,
         * longer once more than three errors have occurred.
         */
        private void waitBeforeRetry() {
            // errorCount is reset only when run starts, so failures 1 to 4 wait 500 ms and every
            // later one waits 5000 ms.
            long waitTime = 500;
            if(errorCount > 3){
            	waitTime = 5000;
            }
			if(mjpegStream != null)
			{
				mjpegStream.close();
			}
			mjpegStream = null;
			errorCount++;
			
            try {
               sleep(waitTime);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
		}
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public enum CameraType
	{
		helios, classic, elkoep, foscam, dahua

	}
}
