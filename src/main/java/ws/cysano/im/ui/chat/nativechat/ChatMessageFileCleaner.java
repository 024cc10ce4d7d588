/*
 * Deletes the cached image files of a non-null message of type 102: the scompress file, its
 * fcompress sibling, and for messages with isSelf 1 also an original/encrypttmp copy.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;

import java.io.File;

import app.util.FileUtils;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatMessageFileCleaner {

	/**
	 * Delete the compressed files of an image message.
	 */
	public static void deleteCompressedFiles(ChatGroupMessage message, Context ctx) {
		if (null != message 
				&& 102 == message.messageType) {
			String scompressPath = message.message;

			// Example: /d/scompress/p.jpg also removes /d/fcompress/p.jpg, and for own messages
			// /d/original/encrypttmp/p.jpg.
			String fcompressPath = scompressPath.replaceFirst("scompress", "fcompress");
			FileUtils.delete(new File(scompressPath));
			
			FileUtils.delete(new File(fcompressPath));
			if (1 == message.isSelf) {
				scompressPath = scompressPath.replaceFirst("scompress", "original/encrypttmp") ;
				FileUtils.delete(new File(scompressPath));
			}
		}
	}
}
