/*
 * Turns push payloads and links into intents that open ChatListViewActivity and decides which
 * pushes get a system notification. Helpers build and start such an intent in one call. Builders
 * return null instead of throwing, so callers need only a null check.
 */
package app.push;

import android.content.Context;
import android.content.Intent;

import app.config2.ServerConfig;
import app.solrarex.BriveToParser;
import briveto.GatewayInfo;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * 通知意图构造器
 */
public abstract class NotificationIntents {

    /**
     * 点击推送通知，构造进入聊天列表的意图
     */
    public static Intent buildChatIntent(Context context, String groupType, String groupIds) {
        if (context == null || groupIds == null || groupIds.trim().isEmpty()) {
            return null;
        }
        try {
            // A non-numeric id throws here and ends in the catch as null. Parsing also normalises
            // the id, so "0042" is passed on as "42".
            long groupId = Long.parseLong(groupIds);
            // sms 映射为 9；其他映射为 0
            int type = 0;
            if ("sms".equals(groupType)) {
                type = 9;
            }
            Intent intent = new Intent(context, ChatListViewActivity.class);
            intent.putExtra("from", false);
            intent.putExtra("groupType", type);
            intent.putExtra("groupId", String.valueOf(groupId));
            intent.putExtra("fromNotification", true);
            // Starting from a non-activity context needs NEW_TASK. CLEAR_TOP with SINGLE_TOP
            // reuses an existing chat list on top instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 点击链接打开虚拟号聊天列表
     */
    public static Intent buildChatIntentFromLink(Context context, String userInfo) {
        if (context == null || userInfo == null || userInfo.trim().isEmpty()) {
            return null;
        }
        try {
            // The service name and remark of the parsed record must both be numeric; either parse
            // failure, or any parser exception, yields null.
            ServerConfig serverConfig = new ServerConfig(userInfo);
            GatewayInfo gatewayInfo = new BriveToParser()
                    .parseRecordWithFlag(serverConfig.info, true);
            long groupId = Long.parseLong(gatewayInfo.getServiceName());
            long myBriveToBig = Long.parseLong(gatewayInfo.getRemark());

            Intent intent = new Intent(context, ChatListViewActivity.class);
            intent.putExtra("from", false);
            // Links always use group type 10, whereas pushes use 0 or 9.
            intent.putExtra("groupType", 10);
            intent.putExtra("groupId", String.valueOf(groupId));
            intent.putExtra("myBriveTo", myBriveToBig);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * 是否应该显示系统通知
     */
    public static boolean shouldShowNotification(String groupType, String content) {
        // Only group type "1" or "sms" can notify. Even then, the fixed new-device login notice,
        // in English or in its escaped form, is suppressed.
        if (!"1".equals(groupType) && !"sms".equals(groupType)) {
            return false;
        }
        return !"Your CysaNo account was accessed from a new device.".equals(content) &&
                !"\u60a8\u5728\u65b0\u8bbe\u5907\u4e0a\u767b\u9646\u4e86CysaNo\u3002".equals(content);
    }

    /**
     * 便捷：尝试构造并启动聊天列表
     */
    public static boolean openChatFromPush(Context context, String groupType, String groupIds) {
        // Starts the activity only when an intent could be built; false tells the caller nothing
        // was launched.
        Intent intent = buildChatIntent(context, groupType, groupIds);
        if (intent == null) return false;
        context.startActivity(intent);
        return true;
    }

    /**
     * 便捷：尝试构造并启动聊天列表,基于虚拟号
     */
    public static boolean openChatFromLink(Context context, String userInfo) {
        Intent intent = buildChatIntentFromLink(context, userInfo);
        if (intent == null) return false;
        context.startActivity(intent);
        return true;
    }

    /**
     * 是否系统类消息
     */
    public static boolean isSystemGroupType(String groupType) {
        return "6".equals(groupType) || "252".equals(groupType);
    }
}
