/*
 * Bundles one shutter callback and one picture callback for android.hardware.Camera, each logging
 * its event, with the picture callback passing the captured bytes to CameraUtil.savePicture.
 */
package app.util;

import android.hardware.Camera;

public class CameraCallbacks {

    public ShutterCallbackImpl shutterCallback;
    public PictureCallbackImpl pictureCallback;

    public CameraCallbacks() {
        shutterCallback = new ShutterCallbackImpl();
        pictureCallback = new PictureCallbackImpl();
    }

    public class ShutterCallbackImpl implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            CMTracer.info("Camera", "onShutter-------------");
        }
    }

    public class PictureCallbackImpl implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            CMTracer.info("Camera", "camera----------------onPictureTaken");
            // Null data is skipped, so savePicture only ever receives a byte array.
            if (data != null) {
                CameraUtil.savePicture(data);
            }
        }
    }
}
