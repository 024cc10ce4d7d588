package util;

import android.content.Context;

import java.util.ArrayList;

import app.util.FileUtils;

/**
 * FileUtils under the name the video screens use, with the two counts they name otherwise.
 */
public abstract class FileHelper extends FileUtils {

    /** The number of blocks of blockSize bytes that the files of the paths fill. */
    public static int countBlocks(ArrayList paths, int blockSize) {
        return calcTotalBlocks(paths, blockSize);
    }

    public static long getAvailableSize(Context context) {
        return getAvailableSpace(context);
    }
}
