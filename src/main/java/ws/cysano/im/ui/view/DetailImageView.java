package ws.cysano.im.ui.view;

public class DetailImageView extends android.widget.ImageView {
    public DetailImageView(android.content.Context context) { super(context); }
    public DetailImageView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
