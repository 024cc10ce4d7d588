/*
 * Plays a 64-frame bitmap animation on a translucent surface drawn above the window, using a
 * background thread. surfaceCreated starts a new RenderThread and surfaceDestroyed stops it. The
 * thread draws picIds[nextPicIndex] in order about every 33 ms, then resets the index and waits.
 * showAndResume makes the view visible and wakes the thread, which replays the animation from the
 * first frame, and while the view is GONE the thread waits instead of drawing. nextPicIndex is
 * shared between the thread and the view and goes back to 0 when the thread ends.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.alerts.NotificationUtil;

import app.resources.ResourceIds;

import app.util.BitmapUtils;

public class CMSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public SurfaceHolder holder;
    public RenderThread drawThread;
    public int[] picIds = { ResourceIds.animationFrame01, ResourceIds.animationFrame02, ResourceIds.animationFrame03,
     ResourceIds.animationFrame04, ResourceIds.animationFrame05, ResourceIds.animationFrame06, ResourceIds.animationFrame07,
     ResourceIds.animationFrame08, ResourceIds.animationFrame09, ResourceIds.animationFrame10, ResourceIds.animationFrame11,
     ResourceIds.animationFrame12, ResourceIds.animationFrame13, ResourceIds.animationFrame14, ResourceIds.animationFrame15,
     ResourceIds.animationFrame16, ResourceIds.animationFrame17, ResourceIds.animationFrame18, ResourceIds.animationFrame19,
     ResourceIds.animationFrame20, ResourceIds.animationFrame21, ResourceIds.animationFrame22, ResourceIds.animationFrame23,
     ResourceIds.animationFrame24, ResourceIds.animationFrame25, ResourceIds.animationFrame26, ResourceIds.animationFrame27,
     ResourceIds.animationFrame28, ResourceIds.animationFrame29, ResourceIds.animationFrame30, ResourceIds.animationFrame31,
     ResourceIds.animationFrame32, ResourceIds.animationFrame33, ResourceIds.animationFrame34, ResourceIds.animationFrame35,
     ResourceIds.animationFrame36, ResourceIds.animationFrame37, ResourceIds.animationFrame38, ResourceIds.animationFrame39,
     ResourceIds.animationFrame40, ResourceIds.animationFrame41, ResourceIds.animationFrame42, ResourceIds.animationFrame43,
     ResourceIds.animationFrame44, ResourceIds.animationFrame45, ResourceIds.animationFrame46, ResourceIds.animationFrame47,
     ResourceIds.animationFrame48, ResourceIds.animationFrame49, ResourceIds.animationFrame50, ResourceIds.animationFrame51,
     ResourceIds.animationFrame52, ResourceIds.animationFrame53, ResourceIds.animationFrame54, ResourceIds.animationFrame55,
     ResourceIds.animationFrame56, ResourceIds.animationFrame57, ResourceIds.animationFrame58, ResourceIds.animationFrame59,
     ResourceIds.animationFrame60, ResourceIds.animationFrame61, ResourceIds.animationFrame62, ResourceIds.animationFrame63,
     ResourceIds.animationFrame64 };

    public int nextPicIndex;

    public CMSurfaceView(Context context) {
        super(context);
        initSurface();
    }

    /**
     * Z-order on top with a translucent format lets cleared pixels show what lies beneath; the
     * callback registration is what drives the render thread's start and stop.
     */
    public final void initSurface() {
        //透明背景
        setZOrderOnTop(true);
        holder= getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);
    }
    // 动画线程控制
    public final class RenderThread extends Thread {
        public boolean running = true;
        /**
         * Set before each notify so that a wake-up arriving before the thread waits at the end of
         * a cycle is not lost; the thread skips that wait when the flag is already true and clears
         * it afterwards.
         */
        public boolean notified;

        /**
         * Clears running, interrupts any sleep or wait, and notifies so that a waiting thread sees
         * running false and leaves its loop.
         */
        public final void stopThread() {
            drawThread.running = false;
            notified = true;
            try {
                drawThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (this) {
                drawThread.notify();
            }
        }

        public final void wakeUp() {
            notified = true;
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            new NotificationUtil();
            while (running) {
                // One pass of this branch per frame: with 64 ids and a 33 ms sleep, a cycle takes
                // at least 64 * 33 = 2112 ms plus decode and draw time.
                if (nextPicIndex < picIds.length) {
                    if (getVisibility() == View.GONE) {
                        synchronized (this) {
                            // Rechecked under the lock, because showAndResume's notify needs this
                            // same lock; a visibility change made before this point therefore
                            // skips the wait instead of being missed.
                            if (running && getVisibility() == View.GONE) {
                                try {
                                    this.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            notified = false;
                        }
                    }
                    drawFrame();
                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    nextPicIndex++;
                } else {
                    // Cycle done: the index returns to 0 and the thread sleeps until wakeUp or
                    // stopThread, unless a wake-up already arrived.
                    nextPicIndex = 0;
                    synchronized (this) {
                        if (!notified) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        notified = false;
                    }
                }
            }
            // Leaves the index at 0 so that the next thread, started by the next surfaceCreated,
            // begins with the first frame.
            nextPicIndex = 0;
        }
    }

    public void drawFrame() {

        Canvas canvas = null;
        try {
            // 锁定画布
            canvas = holder.lockCanvas();
            // lockCanvas can return null, for example when the surface is not ready; the frame is
            // then skipped, though the caller still advances the index.
            if(canvas != null){
                // Each frame is decoded anew and recycled right after drawing, so only one frame's
                // bitmap is held at a time.
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),picIds[nextPicIndex]);
                if(null != bitmap){
                    Reference wbr = new WeakReference(bitmap);
                    // Clearing to transparent first is needed on this translucent surface; without
                    // it each frame would be drawn over the previous one.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap((Bitmap) wbr.get(), 0, 0, null);
                    BitmapUtils.recycleBitmap(bitmap);
                }
                //解锁画布
                holder.unlockCanvasAndPost(canvas);
            }
        } catch(Exception e){
        }
    }

    /**
     * Call this to replay the animation: it wakes the thread both when it is waiting for the view
     * to become visible and when it is waiting after a finished cycle.
     */
    public void showAndResume() {
        setVisibility(VISIBLE);
        if (drawThread != null) {
            drawThread.wakeUp();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawThread = new RenderThread();
        drawThread.start(); // 启动渲染线程
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawThread.stopThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
}
