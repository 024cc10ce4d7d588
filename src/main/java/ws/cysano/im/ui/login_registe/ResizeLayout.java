package ws.cysano.im.ui.login_registe;

public class ResizeLayout extends android.widget.RelativeLayout {
    public ResizeLayout(android.content.Context context) { super(context); }
    public ResizeLayout(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
