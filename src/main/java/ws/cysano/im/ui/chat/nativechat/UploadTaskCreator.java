/*
 * Builds UploadTask objects from chat message data and hands them to MessageSender:
 * postAlbumUpdate queues them and postAlbumDelete removes them. Each builder copies the same
 * common fields, with contactLevel stored as groupType. The builders differ mainly in the taskType
 * they set, plus a few extra fields such as subPath, extraTag, extraInfo, fileTimeDuration,
 * uploadFlag or contentLength. The class holds no state, so each call creates a new task.
 * createGroupUploadTask is the only builder that returns its task without posting it.
 */
package ws.cysano.im.ui.chat.nativechat;

import app.transfer.MessageSender;

import app.transfer.UploadTask;
import app.util.CMTracer;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class UploadTaskCreator {

    public void removeUploadTaskById(long id) {
        // A delete request only needs taskId; every other field of this new task keeps its
        // default.
        UploadTask task = new UploadTask();
        task.taskId = id;
        MessageSender.postAlbumDelete(task);
    }

    public void removeUploadTask(UploadTask task) {
        MessageSender.postAlbumDelete(task);
    }

    // create document upload task
    public void addDocumentUploadTask(
            String orgPath,
            int contactType,
            long groupId,
            int lockLevel,
            int contactLevel,
            int messageType,
            long messageId,
            long ownerId,
            long jucoreMsgId,
            int authorityId,
            int lockTime,
            String subPath) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.content = orgPath;
        uploadTask.chatType = contactType;
        uploadTask.chatId = groupId;
        uploadTask.lockLevel = lockLevel;
        // The contactLevel argument is stored in groupType, not in a field of its own.
        uploadTask.groupType = contactLevel;
        uploadTask.messageType = messageType;
        uploadTask.messageId = messageId;
        uploadTask.ownerId = ownerId;
        uploadTask.jucoreMsgId = jucoreMsgId;
        uploadTask.authorityId = authorityId;
        // Both document methods use taskType 8 and pass subPath through.
        uploadTask.taskType = 8;
        uploadTask.lockTime = lockTime;
        uploadTask.subPath = subPath;
        MessageSender.postAlbumUpdate(uploadTask);
        CMTracer.debug("UploadAdapter", "add document to upload task. jucoreMsgId = " + jucoreMsgId + " messageType = " + messageType);
    }


    // document upload
    public void addDocumentUploadTaskFromMessage(
            ChatGroupMessage chatGroupmessage,
            int contactType,
            long groupId,
            long ownerId,
            int contactLevel,
            int authorityId) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.content = chatGroupmessage.message;
        uploadTask.chatType = contactType;
        uploadTask.chatId = groupId;
        uploadTask.lockLevel = chatGroupmessage.lockLevel;
        uploadTask.groupType = contactLevel;
        uploadTask.messageType = chatGroupmessage.messageType;
        uploadTask.messageId = chatGroupmessage.id;
        uploadTask.ownerId = ownerId;
        uploadTask.jucoreMsgId = chatGroupmessage.jucoreMsgId;
        uploadTask.authorityId = authorityId;
        uploadTask.taskType = 8;
        // lockTime is kept as a string on the message; a non-numeric value throws
        // NumberFormatException here, before anything is posted.
        uploadTask.lockTime = Integer.parseInt(chatGroupmessage.lockTime);
        uploadTask.subPath = chatGroupmessage.subPath;
        uploadTask.path = chatGroupmessage.message; // the document's manifest, which the offer reads
        MessageSender.postAlbumUpdate(uploadTask);

        CMTracer.debug("UploadAdapter", "add document to upload task. jucoreMsgId = " + chatGroupmessage.jucoreMsgId + " messageType = " + chatGroupmessage.messageType);
    }

    // create composite upload task; task type depends on the message type
    public void addCompositeUploadTask(
            String orgPath,
            int contactType,
            long groupId,
            int lockLevel,
            int contactLevel,
            int messageType,
            long messageId,
            long ownerId,
            long jucoreMsgId,
            int authorityId,
            int lockTime) {
        UploadTask uploadChildrenTask = new UploadTask();
        uploadChildrenTask.content = orgPath;
        uploadChildrenTask.chatType = contactType;
        uploadChildrenTask.chatId = groupId;
        uploadChildrenTask.lockLevel = lockLevel;
        uploadChildrenTask.groupType = contactLevel;
        uploadChildrenTask.messageType = messageType;
        uploadChildrenTask.messageId = messageId;
        uploadChildrenTask.ownerId = ownerId;
        uploadChildrenTask.jucoreMsgId = jucoreMsgId;
        uploadChildrenTask.authorityId = authorityId;
        // Maps message type 4 to task type 1, 2 to 0, and 60 to 7; any other message type leaves
        // taskType at its default. For example, messageType 60 gives taskType 7.
        if (messageType == 4) {
            uploadChildrenTask.taskType = 1;
        } else if (messageType == 2) {
            uploadChildrenTask.taskType = 0;
        } else if (60 == messageType) {
            uploadChildrenTask.taskType = 7;
        }
        uploadChildrenTask.lockTime = lockTime;
        // Logged before the task is posted, so the log line appears even if posting fails.
        CMTracer.debug("UploadAdapter", "compositTask jucoreMsgId= " + jucoreMsgId);
        MessageSender.postAlbumUpdate(uploadChildrenTask);
    }

    public void addUploadTask(
            String orgPath,
            int contactType,
            long groupId,
            int lockLevel,
            int contactLevel,
            int messageType,
            long messageId,
            long ownerId,
            long jucoreMsgId,
            int authorityId,
            int lockTime,
            int pos) {
        UploadTask uploadChildrenTask = new UploadTask();
        uploadChildrenTask.content = orgPath;
        uploadChildrenTask.chatType = contactType;
        uploadChildrenTask.chatId = groupId;
        uploadChildrenTask.lockLevel = lockLevel;
        uploadChildrenTask.groupType = contactLevel;
        uploadChildrenTask.messageType = messageType;
        uploadChildrenTask.messageId = messageId;
        uploadChildrenTask.ownerId = ownerId;
        uploadChildrenTask.jucoreMsgId = jucoreMsgId;
        uploadChildrenTask.authorityId = authorityId;
        // Always task type 0, whatever messageType is.
        uploadChildrenTask.taskType = 0;
        uploadChildrenTask.lockTime = lockTime;
        // The position is stored as its decimal string, so pos 3 gives extraTag "3".
        uploadChildrenTask.extraTag = "" + pos;
        MessageSender.postAlbumUpdate(uploadChildrenTask);
        CMTracer.debug("UploadAdapter", "add upload task jucoreMsgId = " + jucoreMsgId + " messageType = " + messageType);
    }

    public void addUploadTaskWithExtra(
            String orgPath,
            int contactType,
            long groupId,
            int lockLevel,
            int contactLevel,
            int messageType,
            long messageId,
            long ownerId,
            long jucoreMsgId,
            int authorityId,
            String extraInfo,
            int lockTime) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.content = orgPath;
        uploadTask.chatType = contactType;
        uploadTask.chatId = groupId;
        uploadTask.lockLevel = lockLevel;
        uploadTask.groupType = contactLevel;
        uploadTask.messageType = messageType;
        uploadTask.messageId = messageId;
        uploadTask.ownerId = ownerId;
        uploadTask.jucoreMsgId = jucoreMsgId;
        uploadTask.authorityId = authorityId;
        uploadTask.extraInfo = extraInfo;
        // Task type 2 is the only builder that carries extraInfo.
        uploadTask.taskType = 2;
        uploadTask.lockTime = lockTime;
        MessageSender.postAlbumUpdate(uploadTask);
    }

    public UploadTask createUploadTaskFromMessage(
            ChatGroupMessage chatGroupMessage,
            int contactType,
            long groupId,
            int contactLevel,
            long ownerId,
            int authorityId) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.content = chatGroupMessage.message;
        uploadTask.chatType = contactType;
        uploadTask.chatId = groupId;
        uploadTask.lockLevel = chatGroupMessage.lockLevel;
        uploadTask.groupType = contactLevel;
        uploadTask.messageType = chatGroupMessage.messageType;
        uploadTask.messageId = chatGroupMessage.id;
        uploadTask.ownerId = ownerId;
        uploadTask.jucoreMsgId = chatGroupMessage.jucoreMsgId;
        uploadTask.authorityId = authorityId;
        uploadTask.taskType = 3;
        // Same NumberFormatException rule as the document builder: a non-numeric lockTime stops
        // the call before posting.
        uploadTask.lockTime = Integer.parseInt(chatGroupMessage.lockTime);
        uploadTask.fileTimeDuration = chatGroupMessage.fileTimeDuration;

        MessageSender.postAlbumUpdate(uploadTask);
        CMTracer.debug("UploadAdapter", "add upload task jucoreMsgId = " + chatGroupMessage.jucoreMsgId + " messageType = " + chatGroupMessage.messageType);
        // Returns the same task object that was just posted, so the caller can track it.
        return uploadTask;
    }

    public void addTimedUploadTask(
            String orgPath,
            int contactType,
            long groupId,
            int lockLevel,
            int contactLevel,
            int messageType,
            long messageId,
            long ownerId,
            long jucoreMsgId,
            int authorityId,
            long taskId) {

        // Besides removeUploadTaskById and createGroupUploadTask, this is the only builder that
        // sets taskId; the others leave it at its default.
        UploadTask task = new UploadTask();
        task.content = orgPath;
        task.chatType = contactType;
        task.chatId = groupId;
        task.lockLevel = lockLevel;
        task.groupType = contactLevel;
        task.messageType = messageType;
        task.messageId = messageId;
        task.ownerId = ownerId;
        task.jucoreMsgId = jucoreMsgId;
        task.authorityId = authorityId;
        // Only message types 4, 2 and 3 are mapped here; others keep the default taskType. The
        // filled task, identified by taskId, is queued again (the chat's resend).
        if (messageType == 4) {
            task.taskType = 1;
        } else if (messageType == 2) {
            task.taskType = 0;
        } else if (messageType == 3) {
            task.taskType = 2;
        }
        task.taskId = taskId;
        MessageSender.postAlbumUpdate(task);
    }

    public UploadTask createFileTask(
            ChatGroupMessage chatGroupMessage,
            int contactType,
            long groupId,
            int contactLevel,
            long ownerId,
            int authorityId) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.content = chatGroupMessage.message;
        uploadTask.chatType = contactType;
        uploadTask.chatId = groupId;
        uploadTask.lockLevel = chatGroupMessage.lockLevel;
        uploadTask.groupType = contactLevel;
        uploadTask.messageType = chatGroupMessage.messageType;
        uploadTask.messageId = chatGroupMessage.id;
        uploadTask.ownerId = ownerId;
        uploadTask.jucoreMsgId = chatGroupMessage.jucoreMsgId;
        uploadTask.authorityId = authorityId;
        // Task type 6; unlike the other message-based builders, it also sets uploadFlag.
        uploadTask.taskType = 6;

        uploadTask.lockTime = Integer.parseInt(chatGroupMessage.lockTime);
        // Only createFileTask sets uploadFlag. The other tasks keep the
        // default.
        uploadTask.uploadFlag = 1;
        uploadTask.fileTimeDuration = chatGroupMessage.fileTimeDuration;

        MessageSender.postAlbumUpdate(uploadTask);
        return uploadTask;
    }

    // builds the task without queueing it
    public UploadTask createGroupUploadTask(
            ChatGroup group,
            ChatGroupMessage chatGroupMessage,
            int contactType) {
        // Nothing is posted here; the caller must queue the returned task itself.
        UploadTask uploadTask = new UploadTask();
        uploadTask.content = chatGroupMessage.message;
        uploadTask.chatType = contactType;
        // Group and owner ids are strings on ChatGroup. A non-numeric value throws
        // NumberFormatException before any task is returned. The recorder takes the chat's key by
        // groupId before the uploader has the task.
        uploadTask.chatId = uploadTask.groupId = Long.parseLong(group.groupId);
        uploadTask.lockLevel = chatGroupMessage.lockLevel;
        // groupType and authorityId come from the ChatGroup, not from separate arguments as in the
        // other builders.
        uploadTask.groupType = group.groupType;
        uploadTask.messageType = chatGroupMessage.messageType;
        uploadTask.messageId = chatGroupMessage.id;
        uploadTask.ownerId = Long.parseLong(group.groupOwnerId);
        uploadTask.jucoreMsgId = chatGroupMessage.jucoreMsgId;
        uploadTask.authorityId = group.authorityId;
        // Task type 4 is used only by this builder.
        uploadTask.taskType = 4;
        uploadTask.lockTime = Integer.parseInt(chatGroupMessage.lockTime);
        // A recording's length is not known yet: the uploader takes the announced 614400 (the
        // first voice message's size) until the recorder reports it, for the task of this row.
        uploadTask.contentLength = 614400;
        // taskId is the message row id, so the task can be matched back to its chat message.
        uploadTask.taskId = chatGroupMessage.id;
        return uploadTask;
    }
}
