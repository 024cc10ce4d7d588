/*
 * Reads a channel string appended to the end of the app's own APK file and caches it in a static
 * field. getMarket and loadMarket go through readMarketInfo, which finds the APK path by
 * reflection on the passed Context. It then reads the trailing record: the content, a two-byte
 * little-endian length and a fixed five-byte marker. Failures are caught and turned into a
 * MarketInfo carrying the default value and the exception.
 */
package app.util;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 渠道信息读取类
 */
public abstract class MarketUtil {

    /**
     * Cached result: null until the first loadMarket call that yields a non-null value, then
     * reused.
     */
    public static String market;

    /**
     * 获取渠道信息
     * 获取到渠道信息存在缓存中，下次获取就返回渠道信息
     *
     * @param context context
     * @return 渠道信息
     */
    public static String getMarket(Object context) {
        // The empty default means even a failed read caches "", and later calls return it.
        return loadMarket(context, "");
    }

    /**
     * 读取渠道信息
     *
     * @param context    Context类型
     * @param defaultStr 默认值
     * @return 渠道信息
     */
    public static synchronized String loadMarket(Object context, String defaultStr) {
        // Synchronized so that concurrent first calls read the file once. The defaultStr of
        // whichever call fills the cache wins. Once market holds a non-null value, even a default
        // after a failed read, later calls return it without reading again.
        if (market == null) {
            market = readMarketInfo(context, defaultStr).market;
        }
        return market;
    }

    /**
     * 读取渠道信息
     *
     * @param context    Context类型
     * @param defaultStr 如果读取到的渠道信息为null, 则创建该渠道值为defaultStr
     * @return MarketInfo实例
     */
    public static MarketInfo readMarketInfo(Object context, String defaultStr) {
        String market = null;
        // error stays null on success and is returned alongside the value; loadMarket discards it.
        Exception error = null;
        try {
            File apkPath = new File(ApkCommentReader.getApkPath(context));
            market = ApkCommentReader.readComment(apkPath);
        } catch (Exception e) {
            error = e;
        }
        // market is null here only when the read threw, and defaultStr takes its place in that
        // case.
        if (market == null) {
            market = defaultStr;
        }
        return new MarketInfo(market, error);
    }

    /**
     * 读取Comment类
     */
    public static abstract class ApkCommentReader {
        /**
         * Marker expected as the last five bytes of the file; readZipComment fails without it.
         */
        public static final byte[] commentMagic = new byte[]{(byte) 33, (byte) 90, (byte) 88, (byte) 75, (byte) 33};

        public static String getApkPath(Object context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            return resolveApkPath(context);
        }

        /**
         * 解析apk路径
         *
         * @param context context
         * @return String
         * @throws ClassNotFoundException    ClassNotFoundException
         * @throws IllegalAccessException    IllegalAccessException
         * @throws NoSuchFieldException      NoSuchFieldException
         * @throws NoSuchMethodException     NoSuchMethodException
         * @throws InvocationTargetException InvocationTargetException
         */
        public static String resolveApkPath(Object context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            // The classes are looked up by name and called by reflection, so context is passed as
            // Object and this file needs no compile-time Android types; an argument that isn't a
            // Context makes invoke throw.
            Class<?> contextClass = Class.forName("android.content.Context");
            Class<?> applicationInfoClass = Class.forName("android.content.pm.ApplicationInfo");

            Method method = contextClass.getMethod("getApplicationInfo");
            Object object = method.invoke(context);

            Field field = applicationInfoClass.getField("sourceDir");
            String sourceDir = (String) field.get(object);

            // Fallback order is sourceDir, then publicSourceDir, then
            // Context.getPackageCodePath(); null comes back only if all three are null.
            if (sourceDir == null) {
                field = applicationInfoClass.getField("publicSourceDir");
                sourceDir = (String) field.get(object);
            }

            if (sourceDir == null) {
                method = contextClass.getMethod("getPackageCodePath");
                sourceDir = (String) method.invoke(context);
            }

            return sourceDir;
        }

        public static boolean isMagic(byte[] bytes) {
            // Length is checked first so the loop never indexes past the end of bytes.
            if (bytes.length != commentMagic.length) {
                return false;
            }
            for (int i = 0; i < commentMagic.length; i++) {
                if (bytes[i] != commentMagic[i]) {
                    return false;
                }
            }
            return true;
        }

        public static String readComment(File apkFile) throws IOException {
            return readZipComment(apkFile);
        }

        public static short readShortLE(DataInput dataInput) throws IOException {
            byte[] bytes = new byte[2];
            dataInput.readFully(bytes);
            // The result is signed, so lengths above 32,767 come out negative and the caller's
            // check rejects them. Bytes 0x2C, 0x01 give 300.
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
        }

        /**
         * 读取文件末尾的Comment信息
         * 文件末尾的格式为：内容 + 2字节小端长度 + 魔数
         *
         * @param file Zip文件
         * @return comment内容
         * @throws IOException 文件读取异常
         */
        public static String readZipComment(File file) throws IOException {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "r");
                long fileLength = randomAccessFile.length();
                byte[] magic = new byte[commentMagic.length];

                // 游标移动到文件末尾的魔数处
                randomAccessFile.seek(fileLength - magic.length);
                randomAccessFile.readFully(magic);

                if (!isMagic(magic)) {
                    throw new ZipCommentException("Zip comment magic bytes not found");
                }

                // 读取魔数之前的注释内容长度
                randomAccessFile.seek(fileLength - magic.length - 2);
                short commentLength = readShortLE(randomAccessFile);
                if (commentLength <= 0) {
                    throw new ZipCommentException("Zip comment content not found");
                }

                //返回市场信息
                randomAccessFile.seek((fileLength - magic.length - 2) - commentLength);
                byte[] comment = new byte[commentLength];
                randomAccessFile.readFully(comment);
                // The content is decoded as UTF-8, so the stored length counts bytes, not
                // characters.
                return new String(comment, "UTF-8");
            } finally {
                // The file is closed on every path, including the exceptions thrown above.
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            }
        }
    }

    /**
     * Immutable result of one read: the market value and the exception that caused the fallback,
     * or null when the read worked.
     */
    public final static class MarketInfo {
        public final String market;
        public final Exception error;

        public MarketInfo(String str, Exception exception) {
            market = str;
            error = exception;
        }

        @Override
        public String toString() {
            return "MarketInfo{market='" + market + "', error=" + error + '}';
        }
    }

    /**
     * Extends IOException so the missing-marker and empty-content cases travel through
     * readComment's throws clause together with other I/O errors.
     */
    public static class ZipCommentException extends IOException {

        public ZipCommentException(String message) {
            super(message);
        }
    }
}
