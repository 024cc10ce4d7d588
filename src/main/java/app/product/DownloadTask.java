package app.product;

public class DownloadTask {
    public static V_DownloadTask AppPaths;
    public static V_DownloadTask AppSession;
    public static V_DownloadTask DatabaseManager;
    public static V_DownloadTask IS_TEN_TYPE;
    public static V_DownloadTask StringHelper;
    public static V_DownloadTask isSelf;
    public static V_DownloadTask jucoreMsgId;
    public static V_DownloadTask kexinId;
    public static V_DownloadTask tag;
    public static class V_DownloadTask {}
}
