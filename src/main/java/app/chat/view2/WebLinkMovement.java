/*
 * Opens URLSpans in a TextView inside WebViewExActivity rather than letting the span handle the
 * click. A release over a link starts that activity with the link's URL and a type extra. Presses
 * and releases over links are consumed, while touches elsewhere clear the selection and go to
 * LinkMovementMethod.
 */
package app.chat.view2;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import ws.cysano.im.ui.messages.WebViewExActivity;

public class WebLinkMovement extends LinkMovementMethod {
    public static WebLinkMovement instance;

    public Context context;

    public WebLinkMovement(Context context) {
        this.context = context;
    }

    /**
     * The singleton keeps the application context from the first call; later contexts are ignored.
     */
    public static WebLinkMovement getInstance(Context context) {
        if (instance == null) {
            instance = new WebLinkMovement(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // The touch point is mapped to a character offset by removing padding and adding
            // scroll, the same mapping ClickableSpanMovement uses.
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {

                    String url = links[0].getURL();
                    // The activity is started from the widget's own context, not from the stored
                    // application context.
                    Context ctx = widget.getContext();
                    Intent i = new Intent(ctx, WebViewExActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("type", "8");
                    ctx.startActivity(i);
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
