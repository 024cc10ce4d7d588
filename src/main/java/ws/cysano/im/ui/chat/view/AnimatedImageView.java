package ws.cysano.im.ui.chat.view;

public class AnimatedImageView extends android.widget.ImageView {
    public AnimatedImageView(android.content.Context context) { super(context); }
    public AnimatedImageView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
