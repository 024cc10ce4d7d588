/*
 * Runs a timed full-screen slideshow of album images, showing one image per timer tick until the
 * list runs out and then either starting over or closing the screen. onCreate reads the slideshow
 * settings and screen size, picks the switcher animations and schedules a TimerTask. Each tick, on
 * the timer thread, recycles an old bitmap, chooses the next index (in order, or at random without
 * repeats) and posts a coded Message to messageHandler. The handler decodes that image and shows
 * it in the ImageSwitcher, either through LocalCrypto from albumList or by sampled BitmapFactory
 * decoding from visibleAlbums. Both threads lock on the activity instance, so playIndex,
 * playedIndexes and bitmapQueue only change under that one monitor.
 */
package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ViewSwitcher;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.alerts.SettingsArrays;

import util.Tracer;

import app.crypto2.LocalCrypto;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

public class PhotoSwitcher extends BaseActivity implements ViewSwitcher.ViewFactory {
    /**
     * Two-child view that animates from the shown image to the next; only the handler sets its
     * drawable and size.
     */
    public ImageSwitcher imageSwitcher;
    /**
     * Source for entryType "1" or "3", filled from the intent extras in onCreate; items are passed
     * by imageUrl to LocalCrypto.
     */
    public ArrayList<AlbumData> albumList;
    /**
     * Source for entryType "2"; its path values are decoded straight from files in handler cases
     * 7, 8 and 9.
     */
    public ArrayList<VisibleAlbumData> visibleAlbums;
    /**
     * Drives the ticks and is cancelled in three places: end of a non-looping show, stopSlideshow
     * and onDestroy.
     */
    public Timer timer;

    /**
     * Tick period in milliseconds, derived from the settings in onCreate.
     */
    public int intervalMs;
    public String animationType;
    /**
     * "1" or "3" selects albumList; "2" selects visibleAlbums.
     */
    public String entryType;
    public boolean randomPlay;
    public boolean loopPlay;

    /**
     * Target width for both decode paths and the divisor for the sample size.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Playback starts at the first item, with an empty random history and an empty bitmap queue.
     */
    public PhotoSwitcher() {
        playIndex = 0;
        playedIndexes = new ArrayList<>();
        bitmapQueue = new LinkedList<Bitmap>();
    }

    /**
     * Count of items shown in the current pass; in order mode it is also the next index. It is
     * compared with the list size to detect the end.
     */
    public int playIndex;
    /**
     * Lower bound for random picks; it is only ever set to 0 here, so any unplayed index
     * qualifies.
     */
    public int lastPlayedIndex;
    /**
     * Cleared by onDestroy under the lock; each tick checks it before touching any other state.
     */
    public boolean active = true;

    /**
     * Indexes already shown in the current random pass. Each random pick adds one entry and
     * increments playIndex, so while playIndex is below the list size an unplayed index is left
     * for the pick loop to find.
     */
    public ArrayList<Integer> playedIndexes;
    /**
     * Bitmaps in display order: the handler appends each one it shows, and a tick recycles the
     * oldest once more than one is queued.
     */
    public LinkedList<Bitmap> bitmapQueue;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread building the
     * activity (the main thread). All view updates below therefore run on the UI thread, while
     * choosing the next image happens on the timer thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same monitor as the timer task, so a tick cannot change playIndex or poll the queue
            // while an image is being shown.
            synchronized (PhotoSwitcher.this) {
            switch (msg.what) {
                // Decrypts albumList[arg1] and shows it, leaving playIndex alone.
                case 1: {
                    LocalCrypto crypto = new LocalCrypto();
                    String originalPath = albumList.get(msg.arg1).imageUrl;
                    // On a null result nothing is shown or queued and the previous image stays up.
                    Bitmap bitmap = crypto.decryptBitmapWithIndex(originalPath,
                            screenHeight, screenWidth, AppSession.getInstance().getCurrentUserId());
                    if (bitmap != null) {
                        if (bitmap.getWidth() >= screenWidth) {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            imageSwitcher.setLayoutParams(params);
                        } else {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            imageSwitcher.setLayoutParams(params);
                        }
                        BitmapDrawable bd = new BitmapDrawable(bitmap);
                        imageSwitcher.setImageDrawable(bd);
                        // Queued so a later tick can recycle it once a newer image has replaced
                        // it.
                        bitmapQueue.add(bitmap);
                    }
                    break;
                }
                // Arrives when an in-order show reaches the end, or when a random non-looping pass
                // is used up.
                case 7: {
                    // 播放到末尾：循环时从第一张重新开始，否则结束播放
                    if (loopPlay) {
                        // Restarts the pass; the increment after a successful decode then makes
                        // the next in-order tick send index 1.
                        playIndex = 0;
                        lastPlayedIndex = playIndex;
                        if (entryType.equals("1") || entryType.equals("3")) {
                            LocalCrypto crypto = new LocalCrypto();
                            // Senders of what 7 never set arg1, and obtainMessage gives 0, so this
                            // shows the first item.
                            String originalPath = albumList.get(msg.arg1).imageUrl;
                            Bitmap bitmap = crypto.decryptBitmapWithIndex(originalPath,
                                    screenHeight, screenWidth, AppSession.getInstance().getCurrentUserId());
                            if (bitmap != null) {
                                if (bitmap.getWidth() >= screenWidth) {
                                    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                    imageSwitcher.setLayoutParams(params);
                                } else {
                                    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                    imageSwitcher.setLayoutParams(params);
                                }
                                BitmapDrawable bd = new BitmapDrawable(bitmap);
                                imageSwitcher.setImageDrawable(bd);
                                bitmapQueue.add(bitmap);
                                // Only advanced on success; if the decode returns null, the next
                                // tick sends index 0 again.
                                playIndex++;
                            }

                        } else if (entryType.equals("2")) {
                            // File-backed restart always begins at the first visibleAlbums entry.
                            final String path = visibleAlbums.get(0).path;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only pass returns no bitmap but fills outWidth without
                            // allocating pixels.
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                            options.inJustDecodeBounds = false;

                            final float bitmapWidth = options.outWidth;
                            // Truncating ratio of image width to screen width, with 1 as the
                            // floor; for example 720 / 1080 gives 0, so 1 is used.
                            int scale = (int) (bitmapWidth / screenWidth);
                            if (scale <= 0) {
                                scale = 1;
                            }
                            options.inSampleSize = scale;
                            options.inPurgeable = true;
                            bitmap = BitmapFactory.decodeFile(path, options);
                            if (bitmap != null) {
                                if (bitmap.getWidth() >= screenWidth) {
                                    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                    imageSwitcher.setLayoutParams(params);
                                } else {
                                    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                    imageSwitcher.setLayoutParams(params);
                                }
                                BitmapDrawable bd = new BitmapDrawable(bitmap);
                                imageSwitcher.setImageDrawable(bd);
                                bitmapQueue.add(bitmap);
                                playIndex++;
                            }
                        }
                    } else {
                        // Same ending as stopSlideshow: no further ticks, history dropped, screen
                        // closed.
                        timer.cancel();
                        playedIndexes.clear();
                        PhotoSwitcher.this.finish();
                    }
                    break;
                }
                // What the tick posts for entryType "1" or "3" in every mode; arg1 is either
                // playIndex or the random pick.
                case 6: {
                    LocalCrypto crypto = new LocalCrypto();
                    String originalPath = albumList.get(msg.arg1).imageUrl;
                    Bitmap bitmap = crypto.decryptBitmapWithIndex(originalPath,
                            screenHeight, screenWidth, AppSession.getInstance().getCurrentUserId());
                    if (bitmap != null) {
                        if (bitmap.getWidth() >= screenWidth) {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            imageSwitcher.setLayoutParams(params);
                        } else {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            imageSwitcher.setLayoutParams(params);
                        }
                        BitmapDrawable bd = new BitmapDrawable(bitmap);
                        imageSwitcher.setImageDrawable(bd);
                        bitmapQueue.add(bitmap);
                    }

                    break;
                }
                // Decodes visibleAlbums[arg1] from its file, scaled toward the screen width.
                case 8: {
                    final String imgPath2 = visibleAlbums.get(msg.arg1).path;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(imgPath2, options);
                    options.inJustDecodeBounds = false;

                    final float bitmapWidth = options.outWidth;
                    // Example: 4000 / 1080 gives 3.7, truncated to 3; the decoder rounds
                    // inSampleSize down to a power of two, so it uses 2 and the bitmap is 2000
                    // pixels wide.
                    int scale = (int) (bitmapWidth / screenWidth);
                    if (scale <= 0) {
                        scale = 1;
                    }
                    options.inSampleSize = scale;
                    options.inPurgeable = true;
                    bitmap = BitmapFactory.decodeFile(imgPath2, options);
                    if (bitmap != null) {
                        if (bitmap.getWidth() >= screenWidth) {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            imageSwitcher.setLayoutParams(params);
                        } else {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            imageSwitcher.setLayoutParams(params);
                        }
                        BitmapDrawable bd = new BitmapDrawable(bitmap);
                        imageSwitcher.setImageDrawable(bd);
                        bitmapQueue.add(bitmap);
                    }
                    break;
                }
                // Posted by a random, looping tick once every item has been shown; it starts a
                // fresh random pass.
                case 9: {
                    // 随机循环：重置播放记录后随机选取一张
                    playIndex = 0;
                    lastPlayedIndex = playIndex;
                    playedIndexes.clear();

                    // Stays 0 for any other entryType.
                    int albumSize = 0;
                    if (entryType.equals("1") || entryType.equals("3")) {
                        albumSize = albumList.size();
                    } else if (entryType.equals("2")) {
                        albumSize = visibleAlbums.size();
                    }

                    int indexPlay = 0;
                    while (true) {
                        // With the history just cleared and lastPlayedIndex at 0, the first draw
                        // is accepted; for example, with 5 items a draw of 17 gives index 2.
                        indexPlay = Math.abs(new Random().nextInt()) % albumSize;
                        if (indexPlay >= lastPlayedIndex && !playedIndexes.contains(indexPlay)) {
                            break;
                        }
                    }
                    playedIndexes.add(indexPlay);
                    if (entryType.equals("1") || entryType.equals("3")) {
                        String newImg = albumList.get(indexPlay).imageUrl;
                        LocalCrypto newCrypto = new LocalCrypto();
                        Bitmap newbitmap = newCrypto.decryptBitmapWithIndex(newImg,
                                screenHeight, screenWidth, AppSession.getInstance().getCurrentUserId());
                        if (newbitmap != null) {
                            if (newbitmap.getWidth() >= screenWidth) {
                                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                imageSwitcher.setLayoutParams(params);
                            } else {
                                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                imageSwitcher.setLayoutParams(params);
                            }
                            BitmapDrawable bd = new BitmapDrawable(newbitmap);
                            imageSwitcher.setImageDrawable(bd);
                            bitmapQueue.add(newbitmap);
                        }
                    } else if (entryType.equals("2")) {
                        final String path = visibleAlbums.get(indexPlay).path;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        options.inJustDecodeBounds = false;

                        final float bitmapWidth = options.outWidth;
                        int scale = (int) (bitmapWidth / screenWidth);
                        if (scale <= 0) {
                            scale = 1;
                        }
                        options.inSampleSize = scale;
                        options.inPurgeable = true;
                        bitmap = BitmapFactory.decodeFile(path, options);
                        if (bitmap != null) {
                            if (bitmap.getWidth() >= screenWidth) {
                                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                imageSwitcher.setLayoutParams(params);
                            } else {
                                LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                                imageSwitcher.setLayoutParams(params);
                            }
                            BitmapDrawable bd = new BitmapDrawable(bitmap);
                            imageSwitcher.setImageDrawable(bd);
                            bitmapQueue.add(bitmap);
                        }
                    }
                    // Leaves playIndex at 1 with one history entry, matching what a tick's own
                    // pick would have produced.
                    playIndex++;
                    break;
                }
                default:
                    break;
            }
            }
        }
    };

    /**
     * Passed to addBackCallback in onCreate; ends the show the same way as case 7 does when
     * loopPlay is off.
     */
    private void stopSlideshow() {
        timer.cancel();
        playedIndexes.clear();
        finish();
    }

    @Override
    public View makeView() {
        ImageView reslult = new ImageView(this);
        reslult.setBackgroundColor(0xFF000000);
        // Scales the whole image down or up to fit while keeping its aspect ratio, so the black
        // background shows as bars.
        reslult.setScaleType(ScaleType.FIT_CENTER);
        reslult.setLayoutParams(new ImageSwitcher.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        return reslult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the timer exists; the callback cancels the timer that is created
        // further down.
        addBackCallback(() -> stopSlideshow());

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.photoSwitcher);

        SettingsArrays settings = AppSession.getOrCreateInstance(this).getSlideshowSettings();

        Display display = getWindowManager().getDefaultDisplay();
        // Pixel size of the default display, used as the decode target throughout the handler.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Tracer.info("屏幕的宽度：", String.valueOf(screenWidth));
        // The setting counts seconds; for example 5 gives a 5000 ms period.
        intervalMs = settings.optionIndex * 1000;
        animationType = settings.optionLabel;
        randomPlay = settings.optionSelected;
        loopPlay = settings.optionEnabled;


        imageSwitcher = findViewById(ResourceIds2.imageSwitcher);

        // Any other name leaves the switcher's animations as they are.
        if (animationType.equals("LeftRight")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.leftRightIn));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.leftRightOut));
        } else if (animationType.equals("UpDown")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.upDownIn));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.upDownOut));
        } else if (animationType.equals("Alpha")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.alphaIn));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.alphaOut));
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        entryType = bundle.getString("entryType");

        albumList = bundle.getParcelableArrayList("albumList");
        // Its TimerTask runs on the timer's own background thread, not the UI thread.
        timer = new Timer("StartUpdateLocationTimer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (PhotoSwitcher.this) {
                // After onDestroy the tick stops here, before bitmapQueue, which may already be
                // null, is reached.
                if (!active) {
                    return;
                }
                // Usually holds the previous and the current bitmap; this recycles the previous
                // one, which has already been switched out, and keeps the one on screen.
                if (bitmapQueue.size() > 1) {
                    Bitmap bitmap = bitmapQueue.poll();
                    bitmap.recycle();
                }
                if (randomPlay) {
                    Tracer.info("play type:", "随机播放");
                    if (entryType.equals("1") || entryType.equals("3")) {
                        if (playIndex == 0) {
                            // True while items remain in this pass. With 4 items, picks happen at
                            // playIndex 0 to 3; at 4 a looping show posts 9, and otherwise 7
                            // closes the screen.
                            if (playIndex <= albumList.size() - 1) {
                                int albumSize = albumList.size();
                                int indexPlay = 0;

                                // 随机选取一张尚未播放过的图片
                                while (true) {
                                    // Draws until it hits an unplayed index; with 4 items and 3
                                    // already played, each draw succeeds with odds of 1 in 4.
                                    indexPlay = Math.abs(new Random().nextInt()) % albumSize;
                                    if (indexPlay >= lastPlayedIndex && !playedIndexes.contains(indexPlay)) {
                                        break;
                                    }
                                }
                                playedIndexes.add(indexPlay);

                                Message msg = messageHandler.obtainMessage();
                                msg.what = 6;
                                msg.arg1 = indexPlay;
                                messageHandler.sendMessage(msg);
                                // The handler reads the index from arg1, so advancing playIndex
                                // here right after posting does not change what it shows.
                                playIndex++;
                            } else if (playIndex > albumList.size() - 1) {
                                if (loopPlay) {
                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 9;
                                    messageHandler.sendMessage(msg);
                                } else {
                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 7;
                                    messageHandler.sendMessage(msg);
                                }
                            }
                        } else {
                            if (playIndex <= albumList.size() - 1) {
                                int albumSize = albumList.size();
                                int indexPlay = 0;
                                while (true) {
                                    indexPlay = Math.abs(new Random().nextInt()) % albumSize;
                                    if (indexPlay >= lastPlayedIndex && !playedIndexes.contains(indexPlay)) {
                                        break;
                                    }
                                }
                                playedIndexes.add(indexPlay);

                                Message msg = messageHandler.obtainMessage();
                                msg.what = 6;
                                msg.arg1 = indexPlay;
                                messageHandler.sendMessage(msg);
                                playIndex++;
                            } else if (playIndex > albumList.size() - 1) {
                                if (loopPlay) {
                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 9;
                                    messageHandler.sendMessage(msg);
                                } else {
                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 7;
                                    messageHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } else {
                    // Posts 6 for each index in order; at the end, 7 shows item 0 again and sets
                    // playIndex to 1.
                    if (loopPlay) {
                        Tracer.info("play type:", "不随机循环播放");
                        if (entryType.equals("1") || entryType.equals("3")) {
                            // With 3 items, ticks post 6 with indexes 0, 1 and 2; the fourth tick
                            // sees 3 and posts 7.
                            if (playIndex == albumList.size()) {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = 7;
                                messageHandler.sendMessage(msg);
                            } else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = 6;
                                msg.arg1 = playIndex;
                                messageHandler.sendMessage(msg);
                                playIndex++;
                            }
                        }
                    } else {
                        // Same stepping as above, but here the 7 at the end closes the screen
                        // because loopPlay is false.
                        Tracer.info("play type:", "不随机不循环播放");
                        if (entryType.equals("1") || entryType.equals("3")) {
                            if (playIndex == albumList.size()) {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = 7;
                                messageHandler.sendMessage(msg);
                            } else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = 6;
                                msg.arg1 = playIndex;
                                messageHandler.sendMessage(msg);
                                playIndex++;
                            }
                        }
                    }
                }
                }
            }
        };
        // First tick after 100 ms, then one every intervalMs; a setting of 0 gives a period of 0,
        // which Timer.schedule rejects with IllegalArgumentException.
        timer.schedule(timerTask, 100, intervalMs);

    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Set under the lock, so a tick already inside the lock finishes first and every later
            // tick returns at once.
            active = false;
            // A null token removes every pending message, so no queued decode runs after
            // destruction.
            messageHandler.removeCallbacksAndMessages(null);
            if (bitmapQueue.size() > 0) {
                bitmapQueue.clear();
                bitmapQueue = null;
            }
        }
        // Cancelled outside the lock; since active is already false, a tick that fires in between
        // does nothing.
        timer.cancel();
        super.onDestroy();
    }
}
