package events;

public class FreeDialogEvents {
}
