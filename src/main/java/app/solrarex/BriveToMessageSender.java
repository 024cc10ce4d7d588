package app.solrarex;

public class BriveToMessageSender {
}
