package ws.cysano.im.ui.view;

public class CustomEditText extends android.widget.EditText {
    public CustomEditText(android.content.Context context) { super(context); }
    public CustomEditText(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
