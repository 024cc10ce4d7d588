/*
 * Chooses and installs the background of a chat screen layout each time its height changes.
 * onSizeChanged compares the new height with reference heights kept in static fields of
 * ChatBackgroundHelper, which updateScreenParams derives from ChatListViewActivity statics. A
 * height that matches the reference uses the picture named by ChatBackgroundHelper.backgroundPath,
 * and any other height gets a bitmap generated for that height. It also tells the attached
 * activity, through sendHandlerMessage, which case applies. The overridden setBackgroundResource
 * decodes resources into BitmapDrawables, and onDetachedFromWindow recycles their bitmap.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import app.chat.support.ChatBackgroundHelper;

import app.util.CMTracer;
import app.util.BitmapUtils;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

import app.resources.ResourceIds;

public class ChatListViewRelativelayout extends android.widget.RelativeLayout {
	public Context context;
	public ChatListViewActivity activity;
	public RelativeLayout topBarLayout;


	public ChatListViewRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ChatListViewRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChatListViewRelativelayout(Context context) {
		super(context);
		this.context = context;
	}
	
	
	public void setChatListViewActivity(ChatListViewActivity activity) {
		this.activity = activity;
	}
	
	public void setTopBarRelativeLayout(RelativeLayout topBarLayout) {
		this.topBarLayout = topBarLayout;
	}

	/**
	 * Derives the reference values from the current height H. When minWidth is 2, minHeight
	 * becomes initUnreadBanner − H, so maxWidth works out to H and maxHeight to pendingSendCount −
	 * initUnreadBanner + H. Otherwise minHeight is pendingSendCount − H, which makes maxHeight
	 * equal H. Example: pendingSendCount 1280 and H 1180 give minHeight 100 and maxHeight 1180, so
	 * 1180 later counts as the matching height in onSizeChanged.
	 */
	public final void updateScreenParams() {
		if (ChatBackgroundHelper.minWidth == 2) {
			ChatBackgroundHelper.minHeight = ChatListViewActivity.initUnreadBanner - getHeight();
		}
		else {
			ChatBackgroundHelper.minHeight = ChatListViewActivity.pendingSendCount - getHeight();
		}
		ChatBackgroundHelper.maxWidth = ChatListViewActivity.initUnreadBanner - ChatBackgroundHelper.minHeight;
		ChatBackgroundHelper.maxHeight = ChatListViewActivity.pendingSendCount - ChatBackgroundHelper.minHeight;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The drawable is fetched before the background is cleared so its bitmap can still be
		// recycled afterwards. setBackgroundResource(0) reaches the superclass through the
		// override below, so the view drops its reference before recycle runs. The cast expects
		// the BitmapDrawable that this class's decoding paths install.
		BitmapDrawable d = (BitmapDrawable) getBackground();
		setBackgroundResource(0);
		if (d != null) {
			d.setCallback(null);
			Bitmap bm = d.getBitmap();
			if (bm != null) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
		}
	}


	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i("MyRelativeLayout", w + " " + h + " " + oldw + " " + oldh);

		// A zero height returns at once, so the reference values are not derived here from a zero
		// height.
		if (h == 0) {
			return;
		}

		// minHeight 0 is taken to mean not yet computed. getHeight() already reports h inside
		// onSizeChanged, so the first non-zero height handled here becomes the reference height.
		if (ChatBackgroundHelper.minHeight == 0) {
			updateScreenParams();
		}

		if (ChatBackgroundHelper.minWidth == 2) {
			// In this branch maxWidth is the reference height. Any other height gets a background
			// generated for exactly h pixels, with chatBackground01Land used when generation
			// returns null.
			if (h != ChatBackgroundHelper.maxWidth && h > 0) {
				// Messages 1 and 0 tell the activity whether the height differs from the
				// reference. Neither is sent while the activity's isFirstFocus is set.
				if (activity != null && !activity.isFirstFocus) {
					activity.sendHandlerMessage(1);
				}
				Bitmap updateBitmap = ChatBackgroundHelper.createLandBackground(context, h, this);

				if (updateBitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(updateBitmap));
				} else {
					setBackgroundResource(ResourceIds.chatBackground01Land);
				}
			} else{
				if (activity != null && !activity.isFirstFocus) {
					activity.sendHandlerMessage(0);
				}

				// With no stored path the method returns and the current background stays.
				if (ChatBackgroundHelper.backgroundPath == null || "".equals(ChatBackgroundHelper.backgroundPath)) {
					return;
				}
				
				if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
					setBackgroundResource(ResourceIds.chatBackground01Land);
					return;
				}
				else if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
					setBackgroundResource(ResourceIds.chatBackground07Land);
					return;
				}
				else {
					// Values of i from 1 to 5 match chat_background_02 through chat_background_06.
					// For example, chat_background_04 is passed on with _land appended, together
					// with chatBackground01Land.
					for (int i = 1; i<6 ;i++) {
						if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0"+(i+1))) {
							BitmapUtils.setViewBackground(this, ChatBackgroundHelper.backgroundPath+"_land", ResourceIds.chatBackground01Land);
							return;
						}
					}
				}
				// Any other path is decoded as a bitmap, and a null result falls back to
				// chatBackground01Land.
				Bitmap updateBitmap = ChatBackgroundHelper.decodeLandBitmap(this, ChatBackgroundHelper.backgroundPath);
				
				if (updateBitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(updateBitmap));
				} else {
					setBackgroundResource(ResourceIds.chatBackground01Land);
				}

				
			}

		}
		else {

			if (activity != null && !activity.isFirstFocus) {
				activity.sendHandlerMessage(0);
			}

			// In this branch maxHeight is the reference height. The same path lookup as above runs
			// here, but with the non-Land resources and without the _land suffix.
			if (h == ChatBackgroundHelper.maxHeight || h <= 0) {
			    if (ChatBackgroundHelper.backgroundPath == null || "".equals(ChatBackgroundHelper.backgroundPath)) {
			      return;
			    }
			    
			    if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
			        setBackgroundResource(ResourceIds.chatBackground01);
			        return;
			    }
			    else if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
			        setBackgroundResource(ResourceIds.chatBackground07);
			        return;
			    }
			    else {
			        for (int i = 1; i<6 ;i++) {
			            if (ChatBackgroundHelper.backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0"+(i+1))) {
			                BitmapUtils.setViewBackground(this, ChatBackgroundHelper.backgroundPath, ResourceIds.chatBackground01);
			                return;
			            }
			        }
			    }
			    
				Bitmap updateBitmap = ChatBackgroundHelper.decodeScaledBitmap(this, ChatBackgroundHelper.backgroundPath);

				if (updateBitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(updateBitmap));
				} else {
					setBackgroundResource(ResourceIds.chatBackground01);
				}
			} else {

				// Any other height gets a background generated for h pixels, with chatBackground01
				// used when generation returns null.
				Bitmap updateBitmap = ChatBackgroundHelper.createChatBackground(context, h, this);

				if (updateBitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(updateBitmap));
				} else {
					setBackgroundResource(ResourceIds.chatBackground01);
				}
			}
		}
	}

	@Override
	public  void setBackgroundResource(int resourceId) {
		// Id 0 clears the background through the superclass. Other ids are decoded into a bitmap
		// and wrapped in the BitmapDrawable that onDetachedFromWindow casts and recycles. Any
		// Throwable raised while decoding, including an OutOfMemoryError, goes to
		// CMTracer.printIfDebug, and the old background stays in place.
		if (resourceId == 0) {
			super.setBackgroundResource(resourceId);
		}
		else {
			try {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceId);
				setBackgroundDrawable(new BitmapDrawable(getResources(), bm));


			} catch (Throwable e) {
				CMTracer.printIfDebug(e);
			}
		}
	}



}
