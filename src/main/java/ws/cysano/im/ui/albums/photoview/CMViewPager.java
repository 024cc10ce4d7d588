package ws.cysano.im.ui.albums.photoview;

public class CMViewPager extends androidx.viewpager.widget.ViewPager {
    public CMViewPager(android.content.Context context) { super(context); }
    public CMViewPager(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
