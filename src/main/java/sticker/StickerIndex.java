/*
 * Holds the 40 built-in sticker names for the whole process, plus the decrypting file reader that
 * PhotoLoader uses. getInstance creates the single instance once and fills the name-to-md5 maps.
 * On every call it also rebuilds the page lists, so a change in ChatBackgroundHelper.minWidth
 * takes effect the next time the instance is fetched.
 */
package sticker;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.chat.support.ChatBackgroundHelper;
import app.sticker.CacheFileUtil;
import crypto.CryptoUtil;

public class StickerIndex {
    public static StickerIndex instance;

    /**
     * Maps each s.png sticker name to its md5Hex.
     */
    public HashMap largeNames = new HashMap();
    /**
     * Maps each plain .png sticker name to its md5Hex.
     */
    public HashMap smallNames = new HashMap();
    public List pages = new ArrayList();

    public boolean loaded = false;

    public static synchronized StickerIndex getInstance() {
        if (instance == null) {
            instance = new StickerIndex();
            instance.buildNameMaps();
            instance.buildPages();
        } else {
            instance.buildPages();
        }

        return instance;
    }

    /**
     * Returns null if the file cannot be read; otherwise returns whatever CryptoUtil produces when
     * decrypting the whole file content.
     */
    public static byte[] loadDecryptedFile(String fileName) {
        byte[] buff = null;
        try {
            buff = readFileBytes(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Sticker files are stored encrypted; decrypt them with the bundled key.
        String keyContent = "33Pgm7rcN5JEqFEWCCbgrA==";
        byte[] key = Base64.decode(keyContent, Base64.NO_WRAP);
        CryptoUtil cUtil = new CryptoUtil();
        return cUtil.aesDecryptWithKey(buff, key);
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks until read returns -1.
     */
    public static byte[] readFileBytes(String fileName) throws IOException {
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(fileName));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);

        byte[] buff = new byte[1024];

        int len = -1;
        while ((len = stream.read(buff)) != -1) {
            outputStream.write(buff, 0, len);
        }
        stream.close();
        return outputStream.toByteArray();
    }

    /**
     * The loaded flag makes this run once per instance. For i from 1 to 40 the number is padded to
     * two digits: i = 7 gives Aa1007s.png and Aa1007.png, and i = 12 gives Aa1012s.png and
     * Aa1012.png, each stored with its md5Hex.
     */
    public void buildNameMaps() {
        if (true == loaded)
            return;
        StringBuffer largeNameBuilder = new StringBuffer("Aa10");
        for (int i = 1; i <= 40; i++) {
            String largeName = null;
            String smallName = null;
            if (i < 10) {
                largeNameBuilder.append("0").append(i).append("s.png");
                largeName = largeNameBuilder.toString();
                largeNameBuilder = new StringBuffer("Aa10");
                largeNameBuilder.append("0").append(i).append(".png");
                smallName = largeNameBuilder.toString();
            } else {
                largeNameBuilder.append(i).append("s.png");
                largeName = largeNameBuilder.toString();
                largeNameBuilder = new StringBuffer("Aa10");
                largeNameBuilder.append(i).append(".png");
                smallName = largeNameBuilder.toString();
            }
            String largeMd5 = CacheFileUtil.md5Hex(largeName);
            String smallMd5 = CacheFileUtil.md5Hex(smallName);
            largeNames.put(largeName, largeMd5);
            smallNames.put(smallName, smallMd5);
            largeNameBuilder = new StringBuffer("Aa10");
        }
        loaded = true;
    }

    /**
     * Replaces pages with a fresh list on each call, and only the s.png names are paged. The page
     * size is 8, or 10 when minWidth is 1. With 8, i from 1 to 8 go to page 0 and i = 40 goes to
     * page (40 - 1) / 8 = 4, giving 5 pages; with 10 there are 4. Since the index grows one step
     * at a time, a new page is created exactly when the index reaches the current size.
     */
    public void buildPages() {
        pages = new ArrayList();
        int pageSize = 8;
        if (1 == ChatBackgroundHelper.minWidth) {
            pageSize = 10;
        }
        StringBuffer nameBuilder = new StringBuffer("Aa10");
        for (int i = 1; i <= 40; i++) {
            String name = null;
            if (i < 10) {
                name = nameBuilder.append("0").append(i).append("s.png").toString();
            } else {
                name = nameBuilder.append(i).append("s.png").toString();
            }

            int pageIndex = (i - 1) / pageSize;
            if (pages.size() > pageIndex) {
                List page = (List) pages.get(pageIndex);
                page.add(name);
            } else {
                ArrayList page = new ArrayList();
                page.add(name);
                pages.add(page);
            }

            nameBuilder = new StringBuffer("Aa10");
        }

    }

}
