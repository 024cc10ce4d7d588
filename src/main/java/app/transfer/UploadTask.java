package app.transfer;

public class UploadTask {
}
