package app.util;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.AppPaths;
import app.lorrovel.CameraOpenThread;

/**
 * The front camera that photographs whoever types a wrong password: opened on a background thread
 * into the screen's hidden preview, and the picture saved to AppPaths.passwordPhotoDir.
 */
public abstract class CameraUtil {

    /** The open front camera; null when none is open. */
    public static Camera camera;

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasFrontCamera() {
        return frontCameraId() >= 0;
    }

    public static synchronized boolean openFrontCamera(SurfaceHolder holder) {
        int id = frontCameraId();
        if (id < 0) {
            return false;
        }
        try {
            releaseCamera();
            camera = Camera.open(id);
            return camera != null;
        } catch (RuntimeException e) {
            CMTracer.error("CameraUtil", "front camera can't be opened: " + e);
            camera = null;
            return false;
        }
    }

    /** Opens the front camera on a thread; the handler is told (65312) once it is open. */
    public static void openCameraAsync(SurfaceHolder holder, Handler handler, boolean openInBackground) {
        new CameraOpenThread(holder, handler, openInBackground).start();
    }

    /** Starts the preview into the holder; false when there is no camera or it fails. */
    public static synchronized boolean configureCamera(SurfaceHolder holder) {
        if (camera == null) {
            return false;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            CMTracer.error("CameraUtil", "preview can't start: " + e);
            return false;
        }
    }

    public static synchronized void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    public static synchronized void takePicture(CameraCallbacks.PictureCallbackImpl pictureCallback,
            CameraCallbacks.ShutterCallbackImpl shutterCallback) {
        if (camera == null) {
            return;
        }
        try {
            camera.takePicture(shutterCallback, null, pictureCallback);
        } catch (RuntimeException e) {
            CMTracer.error("CameraUtil", "picture can't be taken: " + e);
        }
    }

    /** Saves the JPEG of a picture as "intruder_TIME.jpg" in the password photos' folder. */
    public static void savePicture(byte[] jpeg) {
        String dir = AppPaths.passwordPhotoDir;
        if (dir == null || jpeg == null) {
            return;
        }
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, "intruder_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jpeg);
        } catch (IOException e) {
            CMTracer.error("CameraUtil", "picture can't be saved: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
