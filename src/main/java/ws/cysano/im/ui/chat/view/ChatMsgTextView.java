/*
 * Draws a chat message's text itself, one character at a time, without calling TextView's own
 * onDraw. onDraw wraps rows at textShowWidth and moves a run of letters that would not fit onto
 * the next row. It also swaps backslash escape sequences for emoticon bitmaps and colors
 * characters that fall inside search matches. Callers set the wrap width, screen height, emoticon
 * width and search data through the setters, because onDraw reads those fields directly. Font size
 * comes from ScreenAdapter.textSize at construction, and the row offsets come from
 * ScreenAdapter.scaleWidth.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.chat.support.EmojiManager;
import app.chat.support.ScreenAdapter;

import app.util.CMTracer;

import app.resources.ColorRes;
import app.resources.DimenRes;

public class ChatMsgTextView extends TextView {

  public int emoticonSize;
  public Paint paint = null;
  public int screenHeight;
  public String text = "";
  /**
   * Width in pixels at which rows wrap. While it is 0, every character of non-zero width starts a
   * new row.
   */
  public float textShowWidth;
  public float charWidthByScreen; //emoji
  /**
   * Number of characters colored from each start index in searchIndexList, set by
   * setSearchContent.
   */
  public int searchLength;
  public Context context;
  public float textSize;
  /**
   * Start indices of the search matches, counted in characters of getText(), escape sequences
   * included.
   */
  public ArrayList searchIndexList;
  public String searchContent;
  /**
   * Last mode passed to setPaintColor. onDraw reapplies it to each character that is not a match.
   */
  public int paintMode;

  public ChatMsgTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    paint = this.getPaint();
    paint.setAntiAlias(true);

    textSize = ScreenAdapter.textSize;
    CMTracer.info("ChatMsgTextView", "TEXT_SIZE = " + textSize);
    paint.setTextSize(textSize);

    emoticonSize = getResources().getDimensionPixelSize(DimenRes.emoticonSize);
  }

  @Override
  public void onDraw(Canvas canvas) {
    text = this.getText().toString();

    if (text != null) {
      int height = 0;
      char[] texts = text.toCharArray();
      StringBuffer englishWordBuffer = new StringBuffer();

      // through is the index just past the letter run already measured, so the lookahead runs once
      // per run. For "hi you", the lookahead at 0 stops at the space (index 2), so letter 1 is not
      // measured again, and the run starting at 3 gets its own lookahead. toltalWidth is the x
      // position of the next character, and height is the row index.
      int through = 0;
      float toltalWidth = 0;
      int i = 0;
      while (i < texts.length) {
        int nextThrough = through;
        if (ScreenAdapter.isLetter(texts[i]) && (i > through || i == 0)) {
          float currentWidth = paint.measureText(texts, i, 1);
          int next = i + 1;
          float tempCurrentWidth = 0;
          while (next < texts.length) {
            char nextChar = texts[next];
            if (ScreenAdapter.isWordBreak(nextChar) || !ScreenAdapter.isLetter(nextChar)) {
              nextThrough = next;
              break;
            }
            tempCurrentWidth += paint.measureText(texts, next, 1);
            // The run wraps once the width left after the letters measured so far is less than one
            // letter's width. Example: textShowWidth 300, toltalWidth 250, first letter 10 and
            // later letters summing to 45 give 300 − 305 < 10, so the run moves down.
            if (textShowWidth - (tempCurrentWidth + currentWidth + toltalWidth)
                < currentWidth) {
              //width is not enough, the word goes to the next line
              englishWordBuffer.append('\n');
              // A word that already starts an empty row stays on it, so no new line is counted.
              if (toltalWidth != 0) {
                height++;
              }

              // skip to the end of the word
              for (int tail = next + 1; tail < texts.length; tail++) {
                // Advances next to the first break or non-letter after the run, or to the end of
                // the text, so that through covers the whole run.
                if (ScreenAdapter.isWordBreak(texts[tail]) ||
                    !ScreenAdapter.isLetter(texts[tail])) {
                  next = tail;
                  break;
                }
                if (tail == texts.length - 1) {
                  next = texts.length;
                }
              }
              nextThrough = next;
              // Reset so that the run's first letter, still at index i, is drawn at the start of
              // the new row.
              toltalWidth = 0;
              break;
            }
            nextThrough = next;
            next++;
          }
        }

        int resourceId = 0;
        boolean isExistImage = false;
        // An emoticon is a backslash followed by five characters listed in
        // EmojiManager.unicodeKeys, and the guard requires all five to exist. For example, a
        // backslash at index 3 of a 9-character text reads indices 4 to 8.
        if (texts[i] == '\\' && i + 5 < texts.length) {
          StringBuffer tempBuffer = new StringBuffer();
          for (int tempIndex = 1; tempIndex < 6; tempIndex++) {
            tempBuffer.append(texts[i + tempIndex]);
          }
          for (String str : EmojiManager.unicodeKeys) {
            if (str.equals(tempBuffer.toString())) {
              isExistImage = true;
              break;
            }
          }
          if (isExistImage) {
            String key = "\\" + tempBuffer.toString();
            // A key missing from escapeToResId gives resource id 0.
            resourceId = (null != key &&
                EmojiManager.escapeToResId.containsKey(key)) ?
                (Integer) EmojiManager.escapeToResId.get(key) : 0;
          }
        }

        float charWidth = 0;
        if (isExistImage) {
          charWidth = this.charWidthByScreen;
        } else {
          charWidth = paint.measureText(texts, i, 1);
        }

        // A line feed only starts a new row: nothing is drawn and no width is added.
        if (texts[i] == '\n') {
          height++;
          i++;
          through = nextThrough;
          toltalWidth = 0;
          continue;
        }

        // Wraps when the character, or the emoticon width, no longer fits in what is left of the
        // row.
        if (textShowWidth - toltalWidth < charWidth) {
          //width is not enough
          height++;
          toltalWidth = 0;
        }

        float jumpPixel = 0;
        // Both cases equal scaleWidth(9, screenHeight)·height + scaleWidth(1, screenHeight), so
        // each row below the first moves down by a further scaleWidth(9, screenHeight).
        if (height == 0) {
          jumpPixel = ScreenAdapter.scaleWidth(1, screenHeight);
        } else {
          jumpPixel = ScreenAdapter.scaleWidth(9, screenHeight) * height
              + ScreenAdapter.scaleWidth(1, screenHeight);
        }

        if (isExistImage) {
          // The emoticon is decoded and scaled to emoticonSize on every draw. Its top sits at the
          // row top (height·textSize + jumpPixel), while text baselines are one textSize lower.
          // Index i then skips the backslash and its five characters.
          Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
          Bitmap target = Bitmap.createScaledBitmap(bitmap, emoticonSize,
              emoticonSize, true);
          canvas.drawBitmap(target, toltalWidth, height * textSize + jumpPixel, paint);
          i = i + 6;
        } else {
          if (this.searchIndexList != null) {
            boolean isSearchChar = false;
            Iterator iterator = this.searchIndexList.iterator();
            while (iterator.hasNext()) {
              Integer beginIndex = (Integer) iterator.next();
              // Index i is inside a match when beginIndex <= i < beginIndex + searchLength. For
              // example, begin 4 with searchLength 3 colors indices 4, 5 and 6.
              if (i >= beginIndex && i < beginIndex + this.searchLength) {
                isSearchChar = true;
                break;
              }
            }
            if (isSearchChar) {
              // setPaintColorForSearch leaves paintMode unchanged, so the next character outside a
              // match goes back to the message color.
              setPaintColorForSearch(this.paintMode);
            } else {
              setPaintColor(this.paintMode);
            }
            canvas.drawText(texts, i, 1, toltalWidth, (height + 1) * textSize + jumpPixel, paint);
          } else {
            setPaintColor(this.paintMode);
            canvas.drawText(texts, i, 1, toltalWidth, (height + 1) * textSize + jumpPixel, paint);
          }
          i++;
        }

        toltalWidth = toltalWidth + charWidth;
        through = nextThrough;
      }
    }
  }

  /**
   * Picks the match color for mode 1 or for any other mode, as setPaintColor does, but without
   * storing the mode.
   */
  private void setPaintColorForSearch(int mode) {
    if (1 == mode) {
      int color = this.getResources().getColor(ColorRes.searchMatchTextAlternate);
      paint.setColor(color);
    } else {
      int color = this.getResources().getColor(ColorRes.searchMatchText);
      paint.setColor(color);
    }
  }

  public void setCharWidthByScreenWidth(float charWidth) {
    this.charWidthByScreen = charWidth;
  }

  /**
   * Sets the text color for the given mode (1 or any other value)
   * and remembers the mode.
   *
   * @param mode color mode
   */
  public void setPaintColor(int mode) {
    paintMode = mode;
    if (1 == mode) {
      int color = this.getResources().getColor(ColorRes.messageTextAlternate);
      paint.setColor(color);
    } else {
      int color = this.getResources().getColor(ColorRes.messageText);
      paint.setColor(color);
    }
  }

  /**
   * Set screen height.
   *
   * @param height screen height
   */
  public void setScreenHeight(int height) {
    this.screenHeight = height;
  }

  /**
   * searchContent must be non-null because its length is read at once. onDraw uses only that
   * length.
   */
  public void setSearchContent(String searchContent) {
    this.searchContent = searchContent;
    this.searchLength = this.searchContent.length();
  }

  public void setSearchIndexList(ArrayList<Integer> list) {
    this.searchIndexList = list;
  }

  public void setTextShowHeight(int textHeight) {
    // Sets an exact pixel height through TextView.setHeight. onDraw itself never changes the
    // view's size.
    super.setHeight(textHeight);
  }

  public void setTextShowWidth(int textWidth) {
    this.textShowWidth = textWidth;
  }
}
