package ws.cysano.im.ui.view;

public class ChatBottomBtnRelativelayout extends android.widget.RelativeLayout {
    public ChatBottomBtnRelativelayout(android.content.Context context) { super(context); }
    public ChatBottomBtnRelativelayout(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
