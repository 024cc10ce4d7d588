package ws.cysano.im.ui.chat.view;

public class ChatEditText extends android.widget.EditText {
    public ChatEditText(android.content.Context context) { super(context); }
    public ChatEditText(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
