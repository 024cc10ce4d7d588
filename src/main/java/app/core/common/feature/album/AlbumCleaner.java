package app.core.common.feature.album;

import app.core2.AppSession;
import app.db2.AlbumDataTable;

/**
 * Empties the encrypted albums of a user: their pictures, videos and files.
 */
public abstract class AlbumCleaner {

    public static void clear(int userId) {
        AlbumDataTable.deleteAlbumsForAuthority(null, false, String.valueOf(userId),
                AppSession.getInstance().getContext());
    }
}
