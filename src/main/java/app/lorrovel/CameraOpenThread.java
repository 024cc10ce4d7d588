/*
 * Opens the front camera on a worker thread and tells the caller's handler once the attempt
 * finishes, with the surface holder as the message object. The open result stays readable in
 * cameraOpened.
 */
package app.lorrovel;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import app.util.CMTracer;
import app.util.CameraUtil;

public class CameraOpenThread extends Thread {
    public boolean cameraOpened;
    public SurfaceHolder surfaceHolder;
    public Handler handler;
    public boolean openInBackground;

    public CameraOpenThread(SurfaceHolder surfaceHolder, Handler handler, boolean openInBackground) {
        this.surfaceHolder = surfaceHolder;
        this.handler = handler;
        this.openInBackground = openInBackground;
    }

    @Override public void run() {
        // Only runs when background opening was requested and a front camera exists; otherwise no
        // camera is opened and the handler gets no message.
        if (openInBackground && CameraUtil.hasFrontCamera()) {
            CMTracer.info("OpenCameraWorkThread", "open camera do in backgroud");
            cameraOpened = CameraUtil.openFrontCamera(surfaceHolder);
            Message message = handler.obtainMessage();
            message.what = 65312;
            message.obj = surfaceHolder;
            handler.sendMessage(message);
        }
        super.run();
    }
}
