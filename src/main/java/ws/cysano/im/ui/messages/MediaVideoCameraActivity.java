/*
 * Shows a live camera preview on a surface and records video with microphone audio to a file,
 * driven by two options-menu items. onCreate opens the camera and registers the activity as the
 * surface callback. surfaceCreated then starts the preview and surfaceDestroyed stops it and
 * releases the camera. The start item builds a fresh MediaRecorder that borrows the unlocked
 * camera and the holder's surface. The stop item stops and releases that recorder and clears the
 * field, so the surface and camera must exist before recording starts.
 */
package ws.cysano.im.ui.messages;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;

import app.permission.PermissionManager;

import app.util.CMTracer;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

public class MediaVideoCameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    public SurfaceView surfaceView;
    public Camera camera;
    public SurfaceHolder surfaceHolder;
    /**
     * Replaced by a new recorder on every start and set to null after stop, so it only holds the
     * current or most recent recorder.
     */
    public MediaRecorder mediaRecorder = new MediaRecorder();
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");

    private void closeActivity() {
        finish();
    }

    /**
     * Called from the start menu item, and expects the camera to be open and previewing. Any
     * exception from prepare or start propagates to onOptionsItemSelected.
     */
    public void startRecording() throws IOException {
        mediaRecorder = new MediaRecorder();// 创建mediarecorder对象
        // Unlocking hands the camera to the recorder; a still-locked camera cannot be attached
        // with setCamera for recording.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // 设置录制视频源为Camera(相机)
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // setProfile has to come after both sources are set, because it picks the output format
        // and encoders that go with them.
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mediaRecorder.setOutputFile("/sdcard/zzzz.3gp");

        mediaRecorder.prepare();// 准备录制
        mediaRecorder.start();// 开始录制
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addBackCallback(this::closeActivity);
        setContentView(ResourceIdsGroupG.media_video_camera);
        CMTracer.info(this.getClass().getSimpleName(), "Video starting");
        surfaceView = (SurfaceView) findViewById(ResourceIds2.video_surface_view);
        // if CAMERA permission for this app is missing, neither the camera nor the preview surface is set up
        if (PermissionManager.isPermissionMissing(this, "android.permission.CAMERA")) {
            return;
        }
        // Opening here means surfaceCreated finds a camera already open on first display;
        // Camera.open gives the first back-facing camera, or null when there is none.
        camera = Camera.open();

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what camera preview needed on older Android versions; newer
        // ones set the type themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 (Menu.NONE) starts recording and id 1 stops it; onOptionsItemSelected switches
        // on these same ids.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "StartRecording");
        menu.add(Menu.NONE, Menu.NONE + 1, Menu.NONE, "StopRecording");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Menu.NONE:
            try {
                startRecording();
            } catch (Exception e) {
                CMTracer.info(null, "Problem Start" + e.getMessage());
                mediaRecorder.release();
            }
            break;
        case Menu.NONE + 1:
            // A recorder stopped before is gone, and one that never started throws on stop.
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (Exception e) {
                    CMTracer.info(null, "Problem Stop" + e.getMessage());
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }

            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A camera released when the surface went away is opened again, and its preview is shown
        // on the surface. When no camera is available, the screen shows a toast and closes.
        if (camera == null) {
            camera = Camera.open();
        }
        if(camera != null) {
            Camera.Parameters params = camera.getParameters();
            camera.setParameters(params);
            try {
                // A failed preview attachment is only logged; startPreview still runs afterwards.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                CMTracer.info(null, "Problem Preview" + e.getMessage());
            }
            camera.startPreview();
        }
        else {
            Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is released when the preview surface goes away; without a camera there is
        // none to release.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
