package guide;

public class ChatMessageTable {
    public static void queryMessages() { }
}
