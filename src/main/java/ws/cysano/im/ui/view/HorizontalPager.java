package ws.cysano.im.ui.view;

public class HorizontalPager extends android.view.ViewGroup {
    public HorizontalPager(android.content.Context context) { super(context); }
    public HorizontalPager(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
