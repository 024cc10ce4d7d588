package ws.cysano.im.ui.view;

public class NumberGridView extends android.widget.GridView {
    public NumberGridView(android.content.Context context) { super(context); }
    public NumberGridView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
