/*
 * Carries a walkie-talkie start mode along with the data that mode needs. Each constructor fills
 * one kind of payload (an upload, a download or a phone number) and leaves the other fields null
 * or false.
 */
package app.walkie;

import app.transfer.DownloadTask;
import app.transfer.UploadTask;

public class WalkieTalkieRequest {
    public UploadTask voice;
    public DownloadTask message;
    public int startMode;
    public long friendId;
    public String phoneNumber;
    public boolean fileReady;

    /**
     * For mode 0, where createWalkieTalkie reads voice.
     */
    public WalkieTalkieRequest(UploadTask voice, int startMode, long friendId) {
        this.voice = voice;
        this.startMode = startMode;
        this.friendId = friendId;
    }

    public WalkieTalkieRequest(int startMode, long friendId, boolean fileReady, DownloadTask message) {
        this.message = message;
        this.startMode = startMode;
        this.friendId = friendId;
        this.fileReady = fileReady;

    }

    /**
     * For mode 2, which passes phoneNumber to the engine and looks up the download by friendId.
     */
    public WalkieTalkieRequest(int startMode, String phoneNumber, long friendId) {
        this.startMode = startMode;
        this.phoneNumber = phoneNumber;
        this.friendId = friendId;
    }
}
