/*
 * Builds relative folder names for stored media, messages, SMS and backups once, at class load,
 * and keeps them with archive names, setting keys and fixed strings as mutable statics. Each
 * folder string ends in File.separator, so callers can append a file name or another folder
 * directly. The static block derives nested folders from their parents (audio, message, sms, then
 * message sent and received), so a parent must be assigned there before its children. The cloud
 * account and cloud space address fields stay null until other code sets them.
 */
package app.config;

import java.io.File;

public abstract class FilePaths {
   /**
    * No value is given to these two here, so they stay null unless other code assigns them.
    */
   public static String tempFolder;
   public static String cacheFolder;
   public static int categoryOne = 1;
   public static int categoryTwo = 2;
   public static int categoryThree = 3;
   /**
    * otherDbArchivePath puts this same archive name under "other/" with a literal slash, which
    * equals File.separator on Android, so it names the file inside otherDir.
    */
   public static String dbArchiveName = "miliao_db.zip";
   public static String otherDbArchivePath = "other/miliao_db.zip";
   public static String btlArchiveName = "btl_2015.zip";
   public static String bclArchiveName = "bcl.zip";
   public static String cloudSpaceUrlKey = "CloudSpaceUrl";
   public static String cloudEncryptKeyName = "CloudEncyptKey";
   /**
    * Cloud folders of the backup archives (the "other" folder, where the backup screens look for
    * them; set in the static block) and of the message database, and the cache archive.
    */
   public static String REMOTE_DIR;
   public static String MSG_CLOUD_REMOTE_DIR = "msgcloud/";
   public static String CACHE_ZIP = "cache.zip";
   /** The cloud account's user and secret, read from the settings when the core service starts. */
   public static String cloudUser;
   public static String cloudSecret;
   /**
    * Joined in front of each top-level folder in the static block, which reads it at class load;
    * it is empty, so with a "/" separator videoDir is "video/". pictureDir and docDir are not
    * built from it.
    */
   public static String rootPrefix = "";
   public static String pictureDir;
   public static String pmDir;
   public static String videoDir;
   public static String contactDir;
   public static String otherDir;
   public static String audioDir;
   public static String documentDir;
   public static String messageDir;
   public static String smsDir;
   public static String backupDir;
   public static String audioMessageDir;
   public static String audioBoxDir;
   public static String contactRootDir;
   public static String messageSentDir;
   public static String messageReceivedDir;
   public static String smsSentDir;
   public static String smsReceivedDir;
   public static String msgBigFileDir;
   public static String msgSmallFileDir;
   public static String messageRootPath;
   public static String sentPictureDir;
   public static String sentVideoDir;
   public static String sentAudioDir;
   public static String sentDocumentDir;
   public static String sentNoteDir;
   public static String receivedPictureDir;
   public static String receivedVideoDir;
   public static String receivedAudioDir;
   public static String receivedDocumentDir;
   public static String receivedNoteDir;
   public static String docDir;
   public static String space = " ";
   public static String placeholderOne = "";
   public static String placeholderTwo = "";
   public static String placeholderThree = "";
   public static String sizeBig = "big";
   public static String sizeMedium = "medium";
   public static String sizeSmall = "small";
   public static int modeZero = 0;
   public static int modeOne = 1;
   public static String videoType = "video";
   public static String smallLevel = "small";
   public static String platformKey = "platform";
   public static String androidValue = "android";
   public static String iosValue = "ios";

   static {
      // Top-level folders come first because the nested folders below start from copies of them.
      pictureDir = (new StringBuffer("")).append("picture").append(File.separator).toString();
      pmDir = (new StringBuffer(rootPrefix)).append("pm").append(File.separator).toString();
      videoDir = (new StringBuffer(rootPrefix)).append("video").append(File.separator).toString();
      contactDir = (new StringBuffer(rootPrefix)).append("contact").append(File.separator).toString();
      otherDir = (new StringBuffer(rootPrefix)).append("other").append(File.separator).toString();
      // REMOTE_DIR copies otherDir only after otherDir is built; static statements run in order,
      // so moving this line higher would leave it null.
      REMOTE_DIR = otherDir;
      audioDir = (new StringBuffer(rootPrefix)).append("audio").append(File.separator).toString();
      documentDir = (new StringBuffer(rootPrefix)).append("document").append(File.separator).toString();
      messageDir = (new StringBuffer(rootPrefix)).append("message").append(File.separator).toString();
      smsDir = (new StringBuffer(rootPrefix)).append("sms").append(File.separator).toString();
      backupDir = (new StringBuffer(rootPrefix)).append("backup").append(File.separator).toString();
      // With "/" as separator this gives "audio/audioMessage/".
      audioMessageDir = (new StringBuffer(audioDir)).append("audioMessage").append(File.separator).toString();
      audioBoxDir = (new StringBuffer(audioDir)).append("audioBox").append(File.separator).toString();
      // contactRootDir and messageRootPath hold the same text as contactDir and messageDir.
      contactRootDir = (new StringBuffer(contactDir)).toString();
      messageSentDir = (new StringBuffer(messageDir)).append("sent").append(File.separator).toString();
      messageReceivedDir = (new StringBuffer(messageDir)).append("received").append(File.separator).toString();
      smsSentDir = (new StringBuffer(smsDir)).append("sent").append(File.separator).toString();
      smsReceivedDir = (new StringBuffer(smsDir)).append("received").append(File.separator).toString();
      msgBigFileDir = (new StringBuffer(messageDir)).append("msgBigFile").append(File.separator).toString();
      msgSmallFileDir = (new StringBuffer(messageDir)).append("msgSmallFile").append(File.separator).toString();
      messageRootPath = (new StringBuffer(messageDir)).toString();
      // Message media folders sit two levels under messageDir, for example sentPictureDir is
      // "message/sent/picture/" and receivedNoteDir is "message/received/note/".
      sentPictureDir = (new StringBuffer(messageSentDir)).append("picture").append(File.separator).toString();
      sentVideoDir = (new StringBuffer(messageSentDir)).append("video").append(File.separator).toString();
      sentAudioDir = (new StringBuffer(messageSentDir)).append("audio").append(File.separator).toString();
      sentDocumentDir = (new StringBuffer(messageSentDir)).append("document").append(File.separator).toString();
      sentNoteDir = (new StringBuffer(messageSentDir)).append("note").append(File.separator).toString();
      receivedPictureDir = (new StringBuffer(messageReceivedDir)).append("picture").append(File.separator).toString();
      receivedVideoDir = (new StringBuffer(messageReceivedDir)).append("video").append(File.separator).toString();
      receivedAudioDir = (new StringBuffer(messageReceivedDir)).append("audio").append(File.separator).toString();
      receivedDocumentDir = (new StringBuffer(messageReceivedDir)).append("document").append(File.separator).toString();
      receivedNoteDir = (new StringBuffer(messageReceivedDir)).append("note").append(File.separator).toString();
      // docDir is "doc/" followed by nothing else.
      docDir = (new StringBuffer("doc")).append(File.separator).toString();
      // These statements repeat the values of the field initializers, so the fields end class
      // loading with those same values.
      space = " ";
      placeholderOne = "";
      placeholderTwo = "";
      placeholderThree = "";
      sizeBig = "big";
      sizeMedium = "medium";
      sizeSmall = "small";
      modeZero = 0;
      modeOne = 1;
      videoType = "video";
      smallLevel = "small";
      platformKey = "platform";
      androidValue = "android";
      iosValue = "ios";
   }

   /** Address of the bound cloud space, loaded from the setting under cloudSpaceUrlKey. */
   public static String cloudSpaceUrl;
}
