/*
 * Loads a chat screen background into a RelativeLayout. The caller sets primaryBackground and
 * secondaryBackground before execution; onPreExecute copies the first non-empty one, or
 * R.drawable.chat_background_01, into resolvedBackground. doInBackground decodes that path as an
 * image file scaled toward the view's size and returns null for built-in names, and onPostExecute
 * shows the bitmap or maps the name to a resource, falling back to the first built-in background.
 * applyBackgroundPath does a similar mapping synchronously, choosing Land resources when
 * ChatBackgroundHelper.minWidth is not 1.
 */
package app.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import app.chat.support.ChatBackgroundHelper;
import app.resources.ResourceIds;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import util.Tracer;

public class ChatBackgroundTask extends AsyncTask<Void, Void, Bitmap> {
    public RelativeLayout view;
    public Context context;
    public String primaryBackground;
    public String secondaryBackground;
    public String resolvedBackground;
    /**
     * Captured at construction and used as the target size for ratioSampleSize; before the view is
     * laid out, getWidth and getHeight return 0.
     */
    public int width;
    public int height;

    public ChatBackgroundTask(RelativeLayout view, Context context) {
        this.view = view;
        this.context = context;
        this.width = view.getWidth();
        this.height = view.getHeight();
    }

    @Override
    public Bitmap doInBackground(Void... args) {
        // The chosen path is stored in the shared ChatBackgroundHelper.backgroundPath before
        // decoding, so it is recorded even when decoding fails.
        ChatBackgroundHelper.backgroundPath = resolvedBackground;
        // built-in backgrounds are applied as resources in onPostExecute
        for (int i = 0; i < 7; i++) {
            // i from 0 to 6 builds _01 through _07, so every built-in name returns null here.
            if (resolvedBackground.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                return null;
            }
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight without allocating pixels; it consumes the
        // stream, so a second FileInputStream is opened for the real decode.
        options.inJustDecodeBounds = true;
        final File f;
        try {
            f = new File(resolvedBackground);
            FileInputStream in = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            options.inJustDecodeBounds = false;
            int ratioSampleSize = BitmapUtil2.ratioSampleSize(options.outWidth, options.outHeight, width, height);
            // A result of 0 or below is replaced by 1, full resolution; a value of 4 makes the
            // decoder return about a quarter of the width and height.
            options.inSampleSize = ratioSampleSize > 0 ? ratioSampleSize : 1;
            options.inPurgeable = true;
            in = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            Tracer.printIfDebug(e);
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bm) {// display the eventually loaded bitmap
        super.onPostExecute(bm);
        if (bm != null) {
            BitmapDrawable bd = new BitmapDrawable(bm);
            view.setBackgroundDrawable(bd);
        } else {
            // _01 and _07 map straight to resources; the loop covers _02 to _06 (i from 1 to 5)
            // through BitmapUtils.setViewBackground with _01 as fallback resource.
            if (resolvedBackground.equalsIgnoreCase("R.drawable.chat_background_01")) {
                view.setBackgroundResource(ResourceIds.chatBackground01);

                return;
            } else if (resolvedBackground.equalsIgnoreCase("R.drawable.chat_background_07")) {
                view.setBackgroundResource(ResourceIds.chatBackground07);
                return;
            }
            for (int i = 1; i < 6; i++) {
                if (resolvedBackground.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                    BitmapUtils.setViewBackground(view, resolvedBackground, ResourceIds.chatBackground01);
                    return;
                }
            }
            // Reached only when a file path failed to decode, so the default background is shown
            // instead.
            Tracer.info("LoadChatBgAsync", "chat bg photo bitmap null");
            view.setBackgroundResource(ResourceIds.chatBackground01);
        }
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // do we have a primary image file to display?
        if ((primaryBackground != null) && (!"".equals(primaryBackground))) {
            resolvedBackground = primaryBackground;
        }
        // do we have a secondary image file to display?
        else if ((secondaryBackground != null) && (!"".equals(secondaryBackground))) {
            resolvedBackground = secondaryBackground;
        } else {
            // With neither field set the first built-in background is used, so resolvedBackground
            // is never null once doInBackground runs.
            resolvedBackground = "R.drawable.chat_background_01";
        }
    }

    public void applyBackgroundPath(String backgroundPath) {
        // Runs and decodes on the calling thread, and backgroundPath must not be null; minWidth 1
        // uses the plain resources and decodeScaledBitmap, any other value the Land resources and
        // decodeLandBitmap.
        if (ChatBackgroundHelper.minWidth == 1) {
            if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                view.setBackgroundResource(ResourceIds.chatBackground01);
                return;
            } else if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                view.setBackgroundResource(ResourceIds.chatBackground07);
                return;
            }
            for (int i = 1; i < 6; i++) {
                if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                    BitmapUtils.setViewBackground(view, backgroundPath, ResourceIds.chatBackground01);
                    return;
                }
            }
            Bitmap bitmap = ChatBackgroundHelper.decodeScaledBitmap(view, backgroundPath);
            if (bitmap != null) {
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                view.setBackgroundDrawable(bd);
            } else {
                view.setBackgroundResource(ResourceIds.chatBackground01);
            }

        } else {
            if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                view.setBackgroundResource(ResourceIds.chatBackground01Land);
                return;
            } else if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                view.setBackgroundResource(ResourceIds.chatBackground07Land);
                return;
            }
            for (int i = 1; i < 6; i++) {
                if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                    // The suffix is appended to the name, so R.drawable.chat_background_03 is
                    // passed as R.drawable.chat_background_03_land.
                    BitmapUtils.setViewBackground(view, backgroundPath + "_land", ResourceIds.chatBackground01Land);
                    return;
                }
            }
            Bitmap bitmap = ChatBackgroundHelper.decodeLandBitmap(view, backgroundPath);
            if (bitmap != null) {
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                view.setBackgroundDrawable(bd);
            } else {
                view.setBackgroundResource(ResourceIds.chatBackground01Land);
            }
        }
    }
}
