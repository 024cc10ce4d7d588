package app.util;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

public class CameraUtil {
    public static Camera camera;
    public static boolean configureCamera(SurfaceHolder arg) { return false; }
    public static boolean hasFrontCamera() { return false; }
    public static void openCameraAsync(SurfaceHolder arg0, Handler arg1, boolean arg2) { }
    public static boolean openFrontCamera(SurfaceHolder arg) { return false; }
    public static void releaseCamera() { }
    public static void savePicture(byte[] arg) { }
    public static void takePicture(CameraCallbacks.PictureCallbackImpl arg0, CameraCallbacks.ShutterCallbackImpl arg1) { }
}
