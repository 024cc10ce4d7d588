package app.chat.media;

import android.content.Context;

import app.data.PhoneRecord;
import app.database.NoteDao;
import app.db2.NoteTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 笔记数据迁移与时间戳、日期字符串互转工具
 */
public abstract class DateUtil {
    /**
     * 读取笔记记录，逐条写入 ownerId 下
     */
    public static void refreshItems(Context context, String ownerId) {
        // Every raw note row is copied under ownerId, one insert per row.
        List<PhoneRecord> noteList = NoteTable.getRawNoteList2(context);
        for (PhoneRecord rawNote : noteList) {
            NoteDao.insertNoteTableRow(context, rawNote, ownerId);
        }
    }

    /**
     * 日期字符串 "yyyy-MM-dd HH:mm:ss" 转 Unix 时间戳（秒，字符串）
     */
    public static String toEpochSeconds(String updateDate) {
        // Tries seconds precision first, then minutes, both in the default time zone. If neither
        // parses, "" is returned.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date date = null;
        try {
            date = dateFormat1.parse(updateDate);
        } catch (ParseException e) {
            try {
                date = dateFormat2.parse(updateDate);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        String timestamp = "";
        if (date != null) {
            // At this size Double.toString gives scientific notation, e.g. 1500000000000 ms
            // becomes "1.5E9", and epochToDate's parseDouble accepts that form.
            timestamp = (date.getTime() / 1000.0) + "";
        }
        return timestamp;
    }

    /**
     * Unix 时间戳（秒，字符串）转日期字符串 "yyyy-MM-dd HH:mm:ss"
     */
    public static String epochToDate(String dateStr) {
        try {
            // Fractional milliseconds are truncated. Null or non-numeric input returns null.
            Date date = new Date((long) (Double.parseDouble(dateStr) * 1000));
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH);
            return dateFormat1.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void updateItems(Context context, String ownerId, String targetId) {
        ArrayList<PhoneRecord> noteList = NoteDao.loadNotes(context, ownerId);
        for (PhoneRecord info : noteList) {
            NoteDao.insertNote(context, info, targetId);
        }
    }
}
