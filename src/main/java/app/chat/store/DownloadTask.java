/*
 * Describes one file transfer task for a chat message and works out the local and cloud paths it
 * uses. A caller picks taskState with setTaskState, then calls resetWithMessage, whose
 * computePaths branches on that state; updatePath instead builds paths through MediaPathBuilder.
 * States 2, 4, 7 and 12 cache a path for their paired states 3, 5, 8 and 13 in the static maps
 * through cachePath, and findPath reads it back, falling back to the paired task's stored row. The
 * colon-separated metadata is decoded by parseMetadata for cache keys and by parseProgress for the
 * statusCode that PriorityComparator sorts on.
 */
package app.chat.store;

import android.database.Cursor;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import app.db2.DatabaseManager;
import app.chat.support.FileConstants;
import app.config.AppPaths;
import app.config.FilePaths;
import app.core2.AppSession;
import app.database.ExternalMsgDbOperation;
import app.storage.MediaPathBuilder;
import app.util.StringHelper;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class DownloadTask {

    /**
     * These process-wide maps are shared by every instance. localPathCache maps messageId to a
     * path, and groupPathCache maps groupId to an inner map of messageId to path. Keys are boxed
     * from long fields, so a lookup only hits with a Long key.
     */
    public static HashMap localPathCache = new HashMap();
    public static HashMap groupPathCache = new HashMap();
    public static HashMap cloudPathCache = new HashMap();
    public static HashMap thumbPathCache = new HashMap();
    public static HashMap videoPathCache = new HashMap();
    public static HashMap fileNameCache = new HashMap();

    public int unusedIndex;
    public String localPath;
    public String cloudPath;
    public long fileSize;
    public int status;
    public int offset;
    public String version;
    public int downloaded;
    /**
     * metaType, messageId, groupId and pwdId are filled from metadata by parseMetadata, not by the
     * Cursor constructor.
     */
    public int metaType;
    public long messageId;
    public long groupId;
    public long timestamp;

    public long rowId;
    public String uploadId;
    public int pwdId;
    public int statusCode;
    public int statusOffset;
    public String note;
    public String extraField;
    public String metadata;
    /**
     * Chooses the path rules in updatePath and computePaths, and is stored in the BCL_T_MODULE
     * column.
     */
    public int taskState;

    public DownloadTask() {}

    /**
     * States 2, 4, 7 and 12 set localPath and cache a second path that states 3, 5, 8 and 13 later
     * find through findPath. If the first of a pair has not run in this process, findPath falls
     * back to the database. States 6, 9, 10, 11 and 14 only set localPath, and any other state
     * leaves it unchanged.
     */
    public void updatePath() {
        MediaPathBuilder builder = new MediaPathBuilder();
        if (2 == taskState) {
            builder.initFilePaths();
            // replaceFirst treats AppPaths.suffixPattern as a regular expression and strips only
            // its first match.
            localPath = builder.originalPath.replaceFirst(AppPaths.suffixPattern, "");
            cachePath(builder.compressPath.replaceFirst(AppPaths.suffixPattern, ""));
        } else if (3 == taskState) {
            localPath = findPath();
        } else if (4 == taskState) {
            builder.initRecordPaths();
            localPath = builder.recordPath.replaceFirst(AppPaths.suffixPattern, "");
            cachePath(builder.syncPath.replaceFirst(AppPaths.suffixPattern, ""));
        } else if (5 == taskState) {
            localPath = findPath();
        } else if (6 == taskState) {
            builder.initVcardPath();
            localPath = builder.vcardPath.replaceFirst(AppPaths.suffixPattern, "");
        } else if (7 == taskState) {
            builder.initSourceDirPath(AppPaths.iosSourceDir);
            // State 7 keeps the manifest path as localPath and caches the plain video path.
            // findPath for state 8 also derives that path from a stored state-7 row by removing
            // MANIFEST_SUFFIX.
            localPath = (builder.sourceVideoPath + FileConstants.MANIFEST_SUFFIX)
                    .replaceFirst(AppPaths.suffixPattern, "");
            cachePath(builder.sourceVideoPath.replaceFirst(AppPaths.suffixPattern, ""));
        } else if (8 == taskState) {
            localPath = findPath();
        } else if (9 == taskState) {
            builder.initSourceDirPath(AppPaths.androidSourceDir);
            localPath = builder.sourceVideoPath.replaceFirst(AppPaths.suffixPattern, "");
        } else if (10 == taskState) {
            builder.initSourceDirPath(AppPaths.legacySourceDir);
            localPath = builder.sourceVideoPath.replaceFirst(AppPaths.suffixPattern, "");
        } else if (11 == taskState) {
            builder.initDocPath();
            localPath = builder.docPath.replaceFirst(AppPaths.suffixPattern, "");
        } else if (12 == taskState) {
            builder.initFilePaths();
            localPath = builder.originalPath.replaceFirst(AppPaths.suffixPattern, "");
            cachePath(builder.compressPath.replaceFirst(AppPaths.suffixPattern, ""));
        } else if (13 == taskState) {
            localPath = findPath();
        } else if (14 == taskState) {
            builder.initSourceDirPath(AppPaths.legacySourceDir);
            localPath = builder.sourceVideoPath.replaceFirst(AppPaths.suffixPattern, "");
        }
    }

    /**
     * Joins isSelf, jucoreMsgId, a user id and pwdId with colons. Own messages (isSelf 1) use the
     * session profile's publicUserId instead of kexinId. For example, isSelf 0, jucoreMsgId 77,
     * kexinId u9 and pwdId 3 give 0:77:u9:3.
     */
    public String buildKey(ChatGroupMessage msg) {
        if (1 == msg.isSelf) {
            return msg.isSelf + ":" + msg.jucoreMsgId + ":" +
                    AppSession.getInstance().getMyProfile().publicUserId + ":" + msg.pwdId;
        }
        return msg.isSelf + ":" + msg.jucoreMsgId + ":" +
                msg.kexinId + ":" + msg.pwdId;
    }

    /**
     * Because metadata holds only the type here, a later parseMetadata sets metaType alone and
     * keeps the other parsed fields.
     */
    public void reset(int msgType, int pendingFlag, long chatId, long tagSeq, int sourceType) {
        this.localPath = "";
        this.cloudPath = "";
        this.fileSize = 0;
        this.status = 0;
        this.offset = 0;
        this.version = "";
        this.taskState = 1;
        this.downloaded = 0;
        this.metadata = msgType + "";
        this.timestamp = new Date().getTime();
    }

    /**
     * True for 2, 5, 61 and 102, which are the types that setTaskState splits into two states by
     * its flag.
     */
    public static boolean isFileMessageType(int msgType) {
        if (2 == msgType
                || 5 == msgType
                || 61 == msgType
                || 102 == msgType) {
            return true;
        }
        return false;
    }

    /**
     * True for every type outside 0, 17, 6, 100 and 104, the text types that ChatGroupRecord runs
     * through its text crypto.
     */
    public static boolean isMediaMessageType(int msgType) {
        return msgType != 0 && 17 != msgType && 6 != msgType && 100 != msgType && 104 != msgType;
    }

    /**
     * taskState must be set first, since computePaths branches on it. The counters are cleared
     * even when computePaths returns false. Outside state 1, groupLevel 2, chatId 9, tagSeq 5 and
     * pwdId 3 give metadata 2:9:5:3, which parseMetadata reads as metaType 2, messageId 9, groupId
     * 5 and pwdId 3.
     */
    public boolean resetWithMessage(int msgType, int chatType, int groupLevel, long chatId, long tagSeq, ChatGroupMessage msg) {
        boolean ok = computePaths(msg);
        this.fileSize = 0;
        this.status = 0;
        this.offset = 0;
        this.version = "";
        this.downloaded = 0;
        if (1 == this.taskState) {
            this.metadata = chatType + "";
        } else {
            this.metadata = groupLevel + ":" + chatId + ":" + tagSeq + ":" + msg.pwdId;
        }
        this.timestamp = new Date().getTime();
        return ok;
    }

    // Picks the task state from the message type; the flag chooses the thumbnail/compressed variant.
    public void setTaskState(int messageType, boolean thumbnail) {
        // Types not listed here leave taskState unchanged. For example, type 61 gives 7 with the
        // flag set and 8 without it.
        if (2 == messageType) {
            this.taskState = thumbnail ? 2 : 3;
        } else if (3 == messageType) {
            this.taskState = 10;
        } else if (4 == messageType) {
            this.taskState = 11;
        } else if (5 == messageType) {
            this.taskState = thumbnail ? 4 : 5;
        } else if (18 == messageType) {
            this.taskState = 6;
        } else if (60 == messageType) {
            this.taskState = 9;
        } else if (61 == messageType) {
            this.taskState = thumbnail ? 7 : 8;
        } else if (102 == messageType) {
            this.taskState = thumbnail ? 12 : 13;
        } else if (103 == messageType) {
            this.taskState = 14;
        }
    }

    /**
     * msg.message must name an existing file, or false is returned before any field changes. The
     * small cloud name appends s, so a.jpg becomes a.jpgs, while the big name keeps a.jpg. A type
     * or state with no branch leaves both paths as they were and still returns true.
     */
    public final boolean computePaths(ChatGroupMessage msg) {
        File srcFile = new File(msg.message);
        if (!srcFile.exists()) {
            return false;
        }
        String srcName = srcFile.getName();
        String dstSuffix = srcFile.getName() + "s";
        if (2 == msg.messageType) {
            if (2 == this.taskState) {
                this.localPath = msg.message.replaceFirst(AppPaths.suffixPattern, "");
                this.cloudPath = FilePaths.msgSmallFileDir + dstSuffix;
            } else if (3 == this.taskState) {
                // The full-size local path is the given path with its first scompress replaced by
                // fcompress.
                this.localPath = msg.message.replaceFirst("scompress", "fcompress")
                        .replaceFirst(AppPaths.suffixPattern, "");
                this.cloudPath = FilePaths.msgBigFileDir + srcName;
            }
        } else if (5 == msg.messageType) {
            if (4 == this.taskState) {
                this.localPath = AppPaths.sentAudioPrefix.replaceFirst(AppPaths.suffixPattern, "")
                        + srcName;
                this.cloudPath = FilePaths.msgSmallFileDir + dstSuffix;
            } else if (5 == this.taskState) {
                this.localPath = AppPaths.voicePrefix.replaceFirst(AppPaths.suffixPattern, "")
                        + srcName;
                this.cloudPath = FilePaths.msgBigFileDir + srcName;
            }
        } else if (18 == msg.messageType) {
            this.localPath = AppPaths.vcardPrefix.replaceFirst(AppPaths.suffixPattern, "")
                    + srcName;
            this.cloudPath = FilePaths.msgSmallFileDir + srcName;
        } else if (61 == msg.messageType) {
            if (7 == this.taskState) {
                this.localPath = msg.message.replaceFirst(AppPaths.suffixPattern, "");
                this.cloudPath = FilePaths.msgSmallFileDir + srcName;
            } else if (8 == this.taskState) {
                // State 8 takes the file from subPath and checks that it exists too. Its cloud
                // name is that file's name without extension, plus the extension of the text
                // before the last space in fileDescribeInfo. With no extension found, the cloud
                // name gets no dot.
                this.localPath = msg.subPath.replaceFirst(AppPaths.suffixPattern, "");
                srcFile = new File(msg.subPath);
                if (!srcFile.exists()) {
                    return false;
                }
                String nameWithoutExt = MediaPathBuilder.stripExtension(srcFile.getName());
                String suffix = "";
                String existingSuffix = msg.fileDescribeInfo;
                if (!StringHelper.isEmpty(existingSuffix)) {
                    String[] parts = splitAtLastSpace(existingSuffix);
                    if (2 == parts.length) {
                        String candidate = parts[0];
                        if (!StringHelper.isEmpty(candidate)) {
                            suffix = MediaPathBuilder.getExtension(candidate);
                        }
                    }
                }
                if (StringHelper.isEmpty(suffix)) {
                    this.cloudPath = FilePaths.msgBigFileDir + nameWithoutExt;
                } else {
                    this.cloudPath = FilePaths.msgBigFileDir + nameWithoutExt + "." + suffix;
                }
                return true;
            }
        } else if (60 == msg.messageType
                || 3 == msg.messageType
                || 4 == msg.messageType) {
            this.localPath = msg.message.replaceFirst(AppPaths.suffixPattern, "");
            this.cloudPath = FilePaths.msgSmallFileDir + srcName;
        } else if (102 == msg.messageType) {
            if (12 == this.taskState) {
                this.localPath = msg.message.replaceFirst(AppPaths.suffixPattern, "");
                this.cloudPath = FilePaths.msgSmallFileDir + dstSuffix;
            } else if (13 == this.taskState) {
                this.localPath = msg.message.replaceFirst("scompress", "fcompress")
                        .replaceFirst(AppPaths.suffixPattern, "");
                this.cloudPath = FilePaths.msgBigFileDir + srcName;
            }
        } else if (103 == msg.messageType) {
            this.localPath = msg.message.replaceFirst(AppPaths.suffixPattern, "");
            this.cloudPath = FilePaths.msgSmallFileDir + srcName;
        }
        return true;
    }

    /**
     * Always returns two strings, and null, empty or space-free text gives two empty ones.
     * Otherwise the second part keeps the space, so clip.mp4 1024 splits into clip.mp4 and "
     * 1024".
     */
    public static String[] splitAtLastSpace(String text) {
        String[] result = {"", ""};
        if (text == null || text.length() <= 0) {
            return result;
        }
        int pos = text.lastIndexOf(" ");
        if (pos <= -1 || pos >= text.length()) {
            return result;
        } else {
            result[0] = text.substring(0, pos);
            result[1] = text.substring(pos, text.length());
        }
        return result;
    }

    /**
     * metaType 1 looks in localPathCache by messageId, and any other metaType looks in the groupId
     * inner map; parseMetadata runs first because it supplies these keys. On a miss, states 3, 5,
     * 8 and 13 load the stored row of paired state 2, 4, 7 or 12 with the same metadata. Otherwise
     * the result may be empty.
     */
    public final String findPath() {
        parseMetadata();
        String result = "";
        if (1 == this.metaType) {
            result = (String) localPathCache.get(this.messageId);
        } else if (groupPathCache.containsKey(this.groupId)) {
            HashMap pathMap = (HashMap) groupPathCache.get(this.groupId);
            if (pathMap != null) {
                result = (String) pathMap.get(this.messageId);
            }
        }
        if (!StringHelper.isEmpty(result)) {
            return result;
        }
        // Fall back to the stored path of the paired task
        if (3 == taskState) {
            // This uses the same scompress-to-fcompress rule that computePaths applies for state
            // 3.
            DownloadTask dbTask = ExternalMsgDbOperation.getBclData(
                    this.metadata, 2, DatabaseManager.defaultDbName);
            if (dbTask != null) {
                result = dbTask.localPath.replaceFirst("scompress", "fcompress");
            }
        } else if (5 == taskState) {
            DownloadTask dbTask = ExternalMsgDbOperation.getBclData(
                    this.metadata, 4, DatabaseManager.defaultDbName);
            if (dbTask != null) {
                // State 5 turns the first videothumb in the state-4 path into videos.
                result = dbTask.localPath.replaceFirst("videothumb", "videos");
            }
        } else if (8 == taskState) {
            DownloadTask dbTask = ExternalMsgDbOperation.getBclData(
                    this.metadata, 7, DatabaseManager.defaultDbName);
            if (dbTask != null) {
                result = dbTask.localPath.replaceFirst(FileConstants.MANIFEST_SUFFIX, "");
            }
        } else if (13 == taskState) {
            DownloadTask dbTask = ExternalMsgDbOperation.getBclData(
                    this.metadata, 12, DatabaseManager.defaultDbName);
            if (dbTask != null) {
                result = dbTask.localPath.replaceFirst("scompress", "fcompress");
            }
        }
        return result;
    }

    /**
     * Writes under the same keys findPath reads, creating the groupId inner map on first use. A
     * repeat call for the same message replaces the earlier path.
     */
    public final void cachePath(String value) {
        parseMetadata();
        if (1 == this.metaType) {
            localPathCache.put(this.messageId, value);
        } else {
            if (!groupPathCache.containsKey(this.groupId)) {
                groupPathCache.put(this.groupId, new HashMap());
            }
            ((HashMap) groupPathCache.get(this.groupId)).put(this.messageId, value);
        }
    }

    // metadata is "type:messageId:groupId:pwdId"
    public void parseMetadata() {
        // A parse failure stops at that part and is ignored: parts already parsed keep their new
        // values and the rest keep old ones. For example, metadata 2 sets metaType and leaves
        // messageId, groupId and pwdId unchanged.
        if (!StringHelper.isEmpty(this.metadata)) {
            String[] parts = this.metadata.split(":");
            try {
                this.metaType = Integer.parseInt(parts[0]);
                this.messageId = Long.parseLong(parts[1]);
                this.groupId = Long.parseLong(parts[2]);
                this.pwdId = Integer.parseInt(parts[3]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first two colon parts become statusCode and statusOffset, so 3:40:5:1 gives 3 and 40.
     * Without a colon, only statusCode is parsed and statusOffset keeps its old value. The first
     * part is the same one parseMetadata reads as metaType.
     */
    public void parseProgress() {
        if (!StringHelper.isEmpty(this.metadata)) {
            String scopeStr = "";
            String userIdStr = "";
            String offsetStr = this.metadata;
            if (offsetStr.contains(":")) {
                String[] parts = offsetStr.split(":");
                scopeStr = parts[0];
                userIdStr = parts[1];
            } else {
                scopeStr = offsetStr;
            }
            try {
                this.statusCode = Integer.parseInt(scopeStr);
            } catch (Exception e) {
            }
            try {
                this.statusOffset = Integer.parseInt(userIdStr);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * taskState comes from BCL_T_MODULE. The cursor must sit on a row that has every named column.
     */
    public DownloadTask(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("BCL_I_ID"));
        this.localPath = cursor.getString(cursor.getColumnIndex("BCL_T_LOCAL_PATH"));
        this.cloudPath = cursor.getString(cursor.getColumnIndex("BCL_T_CLOUD_PATH"));
        this.fileSize = cursor.getLong(cursor.getColumnIndex("BCL_L_SIZE"));
        this.status = cursor.getInt(cursor.getColumnIndex("BCL_I_STATUS"));
        this.offset = cursor.getInt(cursor.getColumnIndex("BCL_I_OFFSET"));
        this.version = cursor.getString(cursor.getColumnIndex("BCL_T_VERSION"));
        this.taskState = cursor.getInt(cursor.getColumnIndex("BCL_T_MODULE"));
        this.downloaded = cursor.getInt(cursor.getColumnIndex("BCL_I_DOWNLOADED"));
        this.metadata = cursor.getString(cursor.getColumnIndex("BCL_T_METADATA"));
        this.timestamp = cursor.getLong(cursor.getColumnIndex("BCL_F_TIMESTAMP"));
        this.uploadId = cursor.getString(cursor.getColumnIndex("BCL_T_UPLOADID"));
        this.extraField = cursor.getString(cursor.getColumnIndex("BCL_T_FIELD4"));
    }
}
