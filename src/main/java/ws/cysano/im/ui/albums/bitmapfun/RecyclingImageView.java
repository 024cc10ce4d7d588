package ws.cysano.im.ui.albums.bitmapfun;

public class RecyclingImageView extends android.widget.ImageView {
    public RecyclingImageView(android.content.Context context) { super(context); }
    public RecyclingImageView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
