package app.groupmsg;

import app.backup3.MsgCloudDBTableOperation;
import app.chat.store.DownloadTask;
import app.db2.ChatGroupMessageTable;

import java.util.ArrayList;
import java.util.HashSet;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Description :group msg utility.
 */
public abstract class GroupMessageUtil {
	/**
	 * <p>update all other block table file
	 * status as completed..</p>
	 *
	 * @param status finished status
	 */

	public static void syncGroupStatus(int status){

		final int finished = status;
		// Block ids of the messages that are in the given status.
		ArrayList<Integer> finishedList = ChatGroupMessageTable.getBlockList(finished);
		ArrayList<Long> updateIds = new ArrayList<Long>();
		ArrayList<DownloadTask> all = MsgCloudDBTableOperation.getBclBlockList();

		// For each task, parseProgress runs before statusCode is read. A task whose statusCode
		// matches any finished block id has its row status reset to 0. The break adds each row at
		// most once.
		for(DownloadTask task : all){
			task.parseProgress();
			for(Integer i : finishedList){
				if(i == task.statusCode){
					updateIds.add(task.rowId);
					break;
				}
			}
		}

		if ( ! updateIds.isEmpty()){
			MsgCloudDBTableOperation.updateBclIntFieldForIds(updateIds,
					0, "BCL_I_STATUS");
		}

		// Blocked messages in the same status have their block-table rows deleted. This runs after
		// the status reset above.
		ArrayList<ChatGroupMessage> msgs = ChatGroupMessageTable
				.loadBlockedMessages(finished);

		if ( ! msgs.isEmpty()){
			MsgCloudDBTableOperation.deleteBclByMessages(msgs);
		}
	}

	/**
	 * <p>updates all other block table file
	 * status as completed by given  message list,
	 * then deletes the block table file..</p>
	 *
	 * @param msgs sent msgs list
	 */
	public static void syncGroupMessages(ArrayList<ChatGroupMessage> msgs) {

		// A null or empty list does nothing and touches no table.
		if (null == msgs || msgs.isEmpty())
			return;

		ArrayList<DownloadTask> all = MsgCloudDBTableOperation
				.getBclBlockList();

		// A set, so a block shared by several messages is looked up only once.
		HashSet<Integer> blocks = new HashSet<Integer>();
		ArrayList<ChatGroupMessage> needDels = new ArrayList<ChatGroupMessage>();
		// find file unique block ids
		for (ChatGroupMessage message : msgs) {
			if (isSyncType(message.messageType)){
				blocks.add(message.block);
				// isSyncType covers every upload type, so needDels is always a subset of the
				// messages whose blocks are collected.
				if(isUploadType(message.messageType)){
					needDels.add(message);
				}
			}
		}

		ArrayList<Long> updateIds = new ArrayList<Long>();

		// Only the first task matching each block id is reset, because of the break. parseProgress
		// runs again on every task for each block id.
		for (int i : blocks) {
			for (DownloadTask task : all) {
				task.parseProgress();
				if (i == task.statusCode) {
					updateIds.add(task.rowId);
					break;
				}
			}
		}

		if ( ! updateIds.isEmpty()){
			MsgCloudDBTableOperation.updateBclIntFieldForIds(updateIds,
					0, "BCL_I_STATUS");
		}

		if ( ! needDels.isEmpty()){
			MsgCloudDBTableOperation.deleteBclByMessages(needDels);
		}
	}

	/**
	 * <p>update msg block table file
	 * status as completed by fileObId.</p>
	 *
	 * @param fileObId message file object id
	 */
	public static void syncMessageById(long fileObId) {

		final long objId = fileObId;

		ChatGroupMessage message = ChatGroupMessageTable
				.getMessageByFileObjectIdOnly(objId);

		if (message != null) {
			syncMessage(message);
		}
	}

	/**
	 * <p>update msg block table file
	 * status as completed  by given msg.</p>
	 *
	 * @param message message
	 */
	public static void syncMessage(final ChatGroupMessage message) {

		// Block 0 means the message has no block row, so there is nothing to update.
		if (message == null || 0 == message.block || !isSyncType(message.messageType))
			return;

		// The block id is passed as a string module field, not a row id.
		MsgCloudDBTableOperation.updateBclModuleField("" + message.block,
				0, "BCL_I_STATUS");

		// Only upload types also have their block rows deleted. Other sync types just get status
		// 0.
		if(isUploadType(message.messageType)){
			ArrayList<ChatGroupMessage> msgs = new ArrayList<ChatGroupMessage>();
			msgs.add(message);
			MsgCloudDBTableOperation.deleteBclByMessages(msgs);
		}
	}

	/**
	 * <p>update msg block table file
	 * status as completed by local id.</p>
	 *
	 * @param localId local databse row id
	 */
	public static void syncMessageByLocalId(final long localId) {

		ChatGroupMessage message = ChatGroupMessageTable.getMessageById(null,
				localId);
		if (message != null) {
			syncMessage(message);
		}

	}

	/**
	 * <p>get all messages where sql statement.</p>
	 *
	 * @return sql statement
	 */
	public static String  allMessageTypesWhere() {
		return "messgeType in (0,17,6,100,2,3,4,5,18,60,61,102,103,104) ";
	}

	/**
	 * <p>get upload messages where sql statement.</p>
	 *
	 * @return sql statement
	 */
	public static String  uploadTypesWhere() {
		// Keep this list equal to the types accepted by isUploadType.
		return "messgeType in (2,3,4,5,18,60,61,102,103) ";
	}

	/**
	 * <p>get msg is upload file type.</p>
	 *
	 * @param type message type
	 * @return true if the type is an upload file type
	 */
	public static boolean  isUploadType(int type) {

		return	( 2 == type ||
				3 == type ||
				4 == type ||
				5 == type ||
				18 == type ||
				60 == type ||
				61 == type ||
				102 == type ||
				103 == type );
		}

	/**
	 * <p>get msg is sync type.</p>
	 *
	 * @param type message type
	 * @return true if the type is a sync type
	 */
	public static boolean  isSyncType(int type) {

		return	( type ==  0 ||
				2 == type ||
				3 == type ||
				4 == type ||
				5 == type ||
				18 == type ||
				60 == type ||
				17 == type ||
				61 == type ||
				6 == type ||
				100 == type ||
				102 == type ||
				103 == type );
		}

	/**
	 * <p>mark msg block status as completed by given msg.</p>
	 *
	 * @param message message
	 */
	public static void  notifyBlockStatus(final ChatGroupMessage message) {

		// Same checks and update as syncMessage, but nothing is ever deleted.
		if (message == null || 0 == message.block || !isSyncType(message.messageType))
			return;

		MsgCloudDBTableOperation.updateBclModuleField("" + message.block,
				0, "BCL_I_STATUS");
	}
}
