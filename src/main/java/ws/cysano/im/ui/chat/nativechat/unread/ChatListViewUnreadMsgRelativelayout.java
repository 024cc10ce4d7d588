/*
 * Sets a chat background on a RelativeLayout based on the layout's current height and the screen
 * orientation, and frees that background's bitmap when the view leaves its window. The first size
 * change with a nonzero height records baseline sizes in static fields of ChatBackgroundHelper
 * through adjustLayoutSizes. Each later size change compares the new height with those fields. If
 * the height differs from the recorded full height, a background is built for that height.
 * Otherwise one is chosen from the shared ChatBackgroundHelper.backgroundPath. The orientation is
 * read from ChatBackgroundHelper.minWidth, which SecretaryListViewActivity fills in onCreate
 * before layout happens, and setBackgroundResource is overridden so that resources are decoded
 * into BitmapDrawables that onDetachedFromWindow can recycle.
 */
package ws.cysano.im.ui.chat.nativechat.unread;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import app.chat.support.ChatBackgroundHelper;

import app.util.BitmapUtils;
import app.util.CMTracer;

import app.resources.ResourceIds;

public class ChatListViewUnreadMsgRelativelayout extends RelativeLayout {
    public ChatListViewActivityUnreadMsg chatListViewActivity;
    public RelativeLayout topBarRelativeLayout;
    /**
     * Kept so that onSizeChanged can pass it to ChatBackgroundHelper.createLandBackground.
     */
    public Context context;

    public ChatListViewUnreadMsgRelativelayout(Context context) {
        super(context);
        this.context = context;
    }

    public ChatListViewUnreadMsgRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChatListViewUnreadMsgRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Stores baseline sizes in static fields shared by every instance. In portrait, with
     * screenWidth 1080, screenHeight 1920 and a view height of 1700, minHeight becomes 1920 - 1700
     * = 220. In landscape, screenWidth is subtracted from instead of screenHeight.
     */
    public final void adjustLayoutSizes() {
        if (ChatBackgroundHelper.minWidth == Configuration.ORIENTATION_LANDSCAPE) {
            ChatBackgroundHelper.minHeight = ChatListViewActivityUnreadMsg.screenWidth - this.getHeight();
        } else {
            ChatBackgroundHelper.minHeight = ChatListViewActivityUnreadMsg.screenHeight - this.getHeight();
        }

        // Continuing the portrait example, maxWidth = 1080 - 220 = 860 and maxHeight = 1920 - 220
        // = 1700, so maxHeight equals the view height at measurement time. In landscape, maxWidth
        // works out to the measured height in the same way.
        ChatBackgroundHelper.maxWidth = ChatListViewActivityUnreadMsg.screenWidth - ChatBackgroundHelper.minHeight;
        ChatBackgroundHelper.maxHeight = ChatListViewActivityUnreadMsg.screenHeight - ChatBackgroundHelper.minHeight;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //リソースを解放
        BitmapDrawable subjectImage = (BitmapDrawable) this.getBackground();
        // The background is detached from the view before its bitmap is recycled, so the view
        // never draws a recycled bitmap.
        this.setBackgroundResource(0);

        if(subjectImage != null){
            // Clearing the callback stops the drawable from holding a reference back to this view.
            subjectImage.setCallback(null);
            Bitmap bp = subjectImage.getBitmap();
            if(bp != null && !bp.isRecycled()){
                bp.recycle();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("MyRelativeLayout", w + " " + h + " " + oldw + " " + oldh);
        // A zero height gives nothing to size a background for, and it must not become the
        // baseline in adjustLayoutSizes.
        if (h == 0) {
            return;
        }
        // The baseline is computed only once, on the first nonzero height. If the view fills the
        // whole screen height, minHeight stays 0 and the baseline is computed again on the next
        // size change.
        if (ChatBackgroundHelper.minHeight == 0) {
            adjustLayoutSizes();
        }
        if (ChatBackgroundHelper.minWidth == Configuration.ORIENTATION_LANDSCAPE) {
            // A height that differs from the recorded full height, for example 1200 against 1700,
            // gets a background generated for exactly that height. Null from the helper falls back
            // to the default landscape resource.
            if (h != ChatBackgroundHelper.maxWidth && h > 0) {
                Bitmap landBackground = ChatBackgroundHelper.createLandBackground(context, h, this);
                if (landBackground != null) {
                    this.setBackgroundDrawable(new BitmapDrawable(landBackground));
                } else {
                    setBackgroundResource(ResourceIds.chatBackground01Land);
                }
            } else {
                // With no stored path, the current background is left unchanged.
                if (ChatBackgroundHelper.backgroundPath == null || "".equals(ChatBackgroundHelper.backgroundPath)) {
                    return;
                } else if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                    this.setBackgroundResource(ResourceIds.chatBackground01Land);
                    return;
                } else if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                    this.setBackgroundResource(ResourceIds.chatBackground07Land);
                    return;
                }
                // The loop runs for i = 1 to 5, so it matches the names ending in 02 through 06.
                // Names 01 and 07 are handled above with fixed resources.
                for (int i = 1; i < 6; i++) {
                    if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                        // The landscape variant is looked up by adding "_land" to the stored name.
                        // The default landscape resource is passed as the fallback.
                        BitmapUtils.setViewBackground(this, ChatBackgroundHelper.backgroundPath + "_land", ResourceIds.chatBackground01Land);
                        return;
                    }
                }
                // Any path not matched above is treated as an image to decode for landscape. If
                // decoding returns null, the default landscape resource is shown instead.
                Bitmap landBitmap = ChatBackgroundHelper.decodeLandBitmap(this, ChatBackgroundHelper.backgroundPath);
                if (landBitmap != null) {
                    this.setBackgroundDrawable(new BitmapDrawable(landBitmap));
                } else {
                    setBackgroundResource(ResourceIds.chatBackground01Land);
                }
            }
        } else {
            // Portrait mirrors the landscape branch, comparing against maxHeight and using the
            // non-land resources and names.
            if (h != ChatBackgroundHelper.maxHeight && h > 0) {
                Bitmap commonBackground = ChatBackgroundHelper.createChatBackground(context, h, this);
                if (commonBackground != null) {
                    this.setBackgroundDrawable(new BitmapDrawable(commonBackground));
                } else {
                    setBackgroundResource(ResourceIds.chatBackground01);
                }
            } else {
                if (ChatBackgroundHelper.backgroundPath == null || "".equals(ChatBackgroundHelper.backgroundPath)) {
                    return;
                } else if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                    this.setBackgroundResource(ResourceIds.chatBackground01);
                    return;
                } else if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                    this.setBackgroundResource(ResourceIds.chatBackground07);
                    return;
                }
                for (int i = 1; i < 6; i++) {
                    if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                        BitmapUtils.setViewBackground(this, ChatBackgroundHelper.backgroundPath, ResourceIds.chatBackground01);
                        return;
                    }
                }
                Bitmap portraitBitmap = ChatBackgroundHelper.decodeScaledBitmap(this, ChatBackgroundHelper.backgroundPath);
                if (portraitBitmap != null) {
                    this.setBackgroundDrawable(new BitmapDrawable(portraitBitmap));
                } else {
                    setBackgroundResource(ResourceIds.chatBackground01);
                }
            }
        }
    }

    public void setChatListViewActivity(ChatListViewActivityUnreadMsg activity) {
        chatListViewActivity = activity;
    }

    public void setTopBarRelativeLayout(RelativeLayout topBarRelativeLayout) {
        this.topBarRelativeLayout = topBarRelativeLayout;
    }

    @Override
    public void setBackgroundResource(int id) {
        // Id 0 goes to the base class so that the background can be cleared, as
        // onDetachedFromWindow relies on.
        if (id == 0) {
            super.setBackgroundResource(id);
            return;
        }
        try {
            // Decoding into a BitmapDrawable, instead of letting the framework load the resource,
            // gives onDetachedFromWindow a bitmap it can recycle.
            setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), id)));
        } catch (Throwable t) {
            CMTracer.printIfDebug(t);
        }
    }
}
