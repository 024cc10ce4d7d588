package ws.cysano.im.ui.view;

public class MainGridView extends android.widget.GridView {
    public MainGridView(android.content.Context context) { super(context); }
    public MainGridView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
