package ws.cysano.im.ui.chat.view;

public class ChatTalkSeekBar extends android.widget.SeekBar {
    public ChatTalkSeekBar(android.content.Context context) { super(context); }
    public ChatTalkSeekBar(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
}
