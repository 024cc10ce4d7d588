/*
 * Lets the user frame a photo inside a fixed square and returns that square as a small JPEG. The
 * photo comes from a file path or a URI and is rotated upright. It is drawn in an ImageView
 * through imageMatrix, which drag and pinch gestures in onTouch change. limitZoom and
 * limitTranslation then keep that matrix within a scale range and against the clip square's edges.
 * Confirm captures the window's pixels, cuts out the square, scales it to 140×140 and returns it
 * as the "bitmap" byte-array extra. Rotate turns the photo 90 degrees and rebuilds the matrix from
 * scratch.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import app.chat.support.ImageRotator;
import app.chat.support.PhotoUtil;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.util.BitmapUtil;
import app.util.BitmapUtils;
import app.util.StringHelper;
import util.Tracer;

import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClipView;

public class CropPictureActivity extends BaseActivity implements View.OnTouchListener,
        View.OnClickListener {
    public ImageView imageView;
    public Button confirmButton;
    public Button rotateButton;
    public ClipView clipView;
    public String headPath = null;
    /**
     * imageMatrix is what the ImageView draws with. savedMatrix is a snapshot taken when a gesture
     * starts, so each move is applied to that snapshot instead of piling up.
     */
    public Matrix imageMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    /**
     * One of NONE, DRAG or ZOOM. It is set by pointer down and up events and read on moves and in
     * limitZoom.
     */
    public int touchMode = 0;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the zoom factor is the current spacing divided by this
     * value.
     */
    public float oldDistance = 1f;
    public float maxScale = 5f;
    public float minScale;

    public float baseScale = 1f;

    public int screenWidth, screenHeight;
    public int bitmapWidth, bitmapHeight;

    public int spareCounterA = 0;
    public int spareCounterB = 0;
    public int spareCounterC = 0;

    public String comeFrom = null;
    public Bitmap photoBitmap = null;
    public Uri photoUri;

    /**
     * Square crop area, as wide as the screen and centered vertically. For a 1080×1920 screen it
     * spans y 420 to 1500.
     */
    public RectF clipRect = new RectF();

    /**
     * Reused buffer for reading imageMatrix's nine values in limitZoom.
     */
    public float[] matrixValues = new float[9];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.cropPicture);
        bindViews();
        loadPhoto();
    }

    private void loadPhoto() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        Intent intent = getIntent();
        if (intent != null) {
            headPath = intent.getStringExtra("headPath");
            photoUri = intent.getParcelableExtra("uriPhoto");
            // The file path is used only when no URI is given. The path is first tried with
            // ImageRotator, and plain decoding scaled to the screen is the fallback.
            if (photoUri == null) {
                // no uri.
                if (!StringHelper.isEmpty(headPath)) {
                    File file = new File(headPath);
                    if (file.isFile() && file.exists()) {
                        // rotate image if need.
                        try {
                            photoBitmap = ImageRotator.rotateImage(screenHeight,
                                    screenWidth, headPath, false, null);
                        } catch (Exception e) {
                            Tracer.i("savePhoto",
                                    "exception e = " + e.getMessage());
                        }

                        if (photoBitmap == null) {
                            // can not rotate image, just scale
                            photoBitmap = PhotoUtil.decodeBitmapFromFile(screenHeight,
                                    screenWidth, headPath);
                        }
                    }
                }
            } else {
                // from uri
                try {
                    Bitmap loadBmp = BitmapUtil.loadScaledBitmap(this, photoUri);
                    if (loadBmp != null) {
                        // need to rotate.
                        photoBitmap = BitmapUtil.rotateBitmap(loadBmp, BitmapUtil.readExifRotation(photoUri));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (photoBitmap != null) {
                bitmapWidth = photoBitmap.getWidth();
                bitmapHeight = photoBitmap.getHeight();
                imageView.setImageBitmap(photoBitmap);

                // comeFrom is set only when a photo loaded; onClick later reads it to pick the
                // result's target class.
                comeFrom = intent.getStringExtra("come");
            } else {
                Toast.makeText(this, StringIds.loadDataFailed, Toast.LENGTH_LONG)
                        .show();
                // finish() does not return, so the code below still runs, and the null check
                // before initScale keeps it from touching a missing bitmap.
                finish();
            }

        }

        clipRect.set(0, (screenHeight - screenWidth) / 2.0f, screenWidth,
                (screenHeight - screenWidth) / 2.0f + screenWidth);

        // This starting midPoint is replaced by the real finger midpoint as soon as a pinch
        // begins.
        float dx = (screenWidth - bitmapWidth) / 2.0f;
        float dy = (screenHeight - bitmapHeight) / 2.0f;
        midPoint = new PointF(dx, dy);

        if (null != photoBitmap) {
            initScale();
            centerImage(true, true);
        }

        imageView.setImageMatrix(imageMatrix);
    }

    private void bindViews() {
        rotateButton = (Button) findViewById(ResourceIds.rotateButton);
        rotateButton.setOnClickListener(this);

        confirmButton = (Button) findViewById(ResourceIds.confirmButton);
        confirmButton.setOnClickListener(this);

        imageView = (ImageView) findViewById(ResourceIds.imageView);
        imageView.setOnTouchListener(this);

        clipView = (ClipView) findViewById(ResourceIds.clipView);
    }

    /**
     * Sets the starting scale so the photo's shorter side fills the clip width. For example, a
     * 540×720 photo with a 1080 clip gives min(0.5, 0.667) = 0.5 < 1, so the photo is scaled by
     * max(2, 1.5) = 2, and minScale = 1/0.5 = 2 and maxScale = 7. A photo already at least as
     * large as the clip on both sides keeps scale 1, with limits 1 and 6.
     */
    public final void initScale() {
        minScale = Math.min(photoBitmap.getWidth() / clipRect.width(), photoBitmap.getHeight()
                / clipRect.width());
        if (minScale < 1) {
            // scale
            float scale = Math.max(clipRect.width() / photoBitmap.getWidth(),
                    clipRect.width() / photoBitmap.getHeight());
            imageMatrix.postScale(scale, scale);
            minScale = 1 / minScale;
        } else {
            minScale = 1;
        }

        maxScale = minScale + 5f;
    }

    /**
     * Distance between the first two pointers; it needs at least two pointers down.
     */
    public final float spacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public final void limitZoom() {
        imageMatrix.getValues(matrixValues);
        // Taking the larger of MSCALE_X and MSKEW_X gives the scale even after a 90-degree turn,
        // where the factor moves into the skew slot.
        float scale = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));

        if (touchMode == ZOOM) {
            if (scale < minScale) {
                // Below the minimum the image is scaled back up about the origin. Above the
                // maximum the pinch is undone back to its starting snapshot.
                imageMatrix.postScale(minScale / scale, minScale / scale);
            }
            if (scale > maxScale) {
                imageMatrix.set(savedMatrix);
            }
        }
    }

    /**
     * Measures where the scaled photo lies on screen and shifts it so it cannot leave a gap inside
     * the clip square. The top edge is checked before the bottom and the left before the right, so
     * a photo shorter than the clip ends up top-aligned to it.
     */
    public final void limitTranslation() {
        Matrix tempmatrix = new Matrix();
        tempmatrix.set(imageMatrix);

        float deltaX = 0;
        float deltaY = 0;

        if (photoBitmap != null) {
            RectF temprectF = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
            tempmatrix.mapRect(temprectF);

            if (temprectF.top > clipRect.top) {
                deltaY = -temprectF.top + clipRect.top;
            } else if (temprectF.bottom < clipRect.bottom) {
                deltaY = clipRect.bottom - temprectF.bottom;
            }

            // Horizontally the limit is 0 rather than clipRect.left; both are 0 because the clip
            // starts at the screen's left edge.
            if (temprectF.left > 0) {
                deltaX = -temprectF.left;
            } else if (temprectF.right < clipRect.right) {
                deltaX = clipRect.right - temprectF.right;
            }

            imageMatrix.postTranslate(deltaX, deltaY);
        }
    }

    /**
     * center image
     *
     * @param horizontal
     *            if center horizontal
     * @param vertical
     *            if center vertical
     */
    public void centerImage(boolean horizontal, boolean vertical) {
        Matrix tempMatrix = new Matrix();
        tempMatrix.set(imageMatrix);
        float deltaX = 0;
        float deltaY = 0;
        RectF rectF = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
        tempMatrix.mapRect(rectF);
        float rectW = rectF.width();
        float rectH = rectF.height();
        if (vertical) {
            // The clip is square, so its width also serves as its height.
            int outerH = (int) clipRect.width();
            if (rectH < outerH) {
                // This centering offset is measured from y = 0 of the view, not from clipRect.top.
                deltaY = (outerH - rectH) / 2 - rectF.top;
            } else if (rectF.top > clipRect.top) {
                deltaY = -rectF.top + clipRect.top;
            } else if (rectF.bottom < clipRect.bottom) {
                deltaY = clipRect.bottom - rectF.bottom;
            }
        }
        if (horizontal) {
            int outerW = (int) clipRect.width();
            if (rectW < outerW) {
                deltaX = (outerW - rectW) / 2 - rectF.left;
            } else if (rectF.left > 0) {
                deltaX = -rectF.left;
            } else if (rectF.right > outerW) {
                // A photo wider than the clip is spread evenly on both sides. For example, width
                // 1440, left 0 and clip 1080 give deltaX = (1080 − 1440) / 2 − 0 = −180, so it
                // spans −180 to 1260.
                deltaX = (outerW - rectW) / 2 - rectF.left;
            }

        }
        imageMatrix.postTranslate(deltaX, deltaY);
    }

    public final void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView imageView = (ImageView) view;

        int action = event.getAction();
        // Masking the action makes the second finger's down and up events arrive as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP, separate from the first finger's events.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(imageMatrix);
            startPoint.set(event.getX(), event.getY());
            touchMode = DRAG;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // After any finger lifts, moves are ignored until a new down event, so the remaining
            // finger does not jump the image.
            touchMode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDistance = spacing(event);
            savedMatrix.set(imageMatrix);
            computeMidPoint(midPoint, event);
            touchMode = ZOOM;
            Tracer.d("11", "mode=ZOOM");
            break;

        case MotionEvent.ACTION_MOVE:
            if (touchMode == DRAG) {
                // The drag offset is measured from the starting point and applied to the snapshot,
                // so the image follows the finger without drift.
                imageMatrix.set(savedMatrix);
                float dx = event.getX() - startPoint.x;
                float dy = event.getY() - startPoint.y;
                imageMatrix.postTranslate(dx, dy);
            } else if (touchMode == ZOOM) {
                float newDist = spacing(event);
                imageMatrix.set(savedMatrix);
                float tScale = newDist / oldDistance;
                computeMidPoint(midPoint, event);
                // Pinch zoom pivots on the current midpoint of the two fingers.
                imageMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
            }
            break;

        }

        // limit scale
        limitZoom();
        limitTranslation();

        imageView.setImageMatrix(imageMatrix);
        return true;
    }

    @Override
    public void onClick(View button) {
        int resId = button.getId();
        byte[] byteArray = null;

        if (resId == ResourceIds.confirmButton) {
            Bitmap headBitmap = cropBitmap();
            if (headBitmap != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 70. If cropping or compressing fails, byteArray stays null
                    // and the result still goes back with a null "bitmap" extra.
                    headBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    byteArray = baos.toByteArray();
                } catch (Throwable e) {
                    Tracer.printIfDebug(e);
                }
            }
            BitmapUtils.recycleBitmap(headBitmap);

            Intent intent = new Intent();
            if (comeFrom.equals("MyProfileEditActivity")) {
                intent.setClass(this, MyProfileEditActivity.class);
            } else if (comeFrom.equals("ContactsDetailsEditActivity")) {
                intent.setClass(this, ContactsDetailsEditActivity1.class);
            }

            intent.putExtra("bitmap", byteArray);
            setResult(RESULT_OK, intent);

            // delete the temporary zip file
            if (!StringHelper.isEmpty(headPath) && headPath.endsWith(".zip")) {
                File file = new File(headPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            }

            finish();
        } else if (resId == ResourceIds.rotateButton) {
            try {
                // rotate 90 degree
                photoBitmap = BitmapUtils.rotateBitmap(photoBitmap, 90);
                imageView.setImageBitmap(photoBitmap);
                clipRect.set(0, (screenHeight - screenWidth) / 2.0f, screenWidth,
                        (screenHeight - screenWidth) / 2.0f + screenWidth);

                float dx = screenWidth / 2.0f - bitmapWidth / 2.0f;
                float dy = screenHeight / 2.0f - bitmapHeight / 2.0f;
                midPoint = new PointF(dx, dy);
                // The matrix is reset so initScale and centerImage start from the rotated photo's
                // own size, not from the previous gesture state.
                imageMatrix.reset();
                if (null != photoBitmap) {
                    initScale();
                    centerImage(true, true);
                }

                imageView.setImageMatrix(imageMatrix);
            } catch (Throwable t) {
                Tracer.printIfDebug(t);
            }
        }
    }

    /**
     * Builds the decor view's drawing cache and cuts off the status bar. In the returned bitmap, y
     * = 0 is the line just below the status bar, and its height is the smaller of the display and
     * cache heights, minus the status bar.
     */
    public final Bitmap captureScreen() {
        View cv = getWindow().getDecorView();
        cv.setDrawingCacheEnabled(true);

        Rect frame = new Rect();
        cv.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        cv.setDrawingCacheEnabled(true);
        cv.buildDrawingCache();
        Bitmap bitmap;
        if (cv.getDrawingCache() != null) {
            int height = cv.getDrawingCache().getHeight();
            bitmap = Bitmap.createBitmap(cv.getDrawingCache(), 0,
                    statusBarHeight, screenWidth,
                    screenHeight > height ? height - statusBarHeight
                            : screenHeight - statusBarHeight);
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    public final Bitmap cropBitmap() {
        Bitmap src = captureScreen();
        Bitmap bitmap = null;
        if (src != null) {
            try {
                // Takes a square from the captured window at clipRect.top, inset by one pixel at
                // each side. For a 1080-wide clip that gives 1078×1078 starting at x = 1.
                bitmap = Bitmap.createBitmap(src, 1, (int) clipRect.top,
                        (int) clipRect.width() - 2, (int) clipRect.width() - 2);
            } catch (Throwable e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                // createBitmap can hand back its source, so the capture is recycled only when a
                // distinct crop was made.
                if (!src.equals(bitmap)) {
                    src.recycle();
                }
            }
        }

        if (bitmap != null) {
            try {
                // The avatar is always scaled to 140×140. The intermediate crop is freed only if a
                // new bitmap was produced.
                Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, 140, 140, true);
                if (!tempBitmap.equals(bitmap)) {
                    BitmapUtils.recycleBitmap(bitmap);
                    bitmap = tempBitmap;
                }
            } catch (Throwable t) {
                Tracer.printIfDebug(t);
                bitmap = null;
            }
        }

        return bitmap;
    }

    @Override
    public void onDestroy() {
        // Frees the displayed photo's pixels when the screen is destroyed.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            // recycle bitmap
            photoBitmap.recycle();
            photoBitmap = null;
        }
        super.onDestroy();
    }
}
