/*
 * Lets the user download a fixed set of eight sticker files, showing progress through one button
 * with three states: 0 not downloaded, 1 downloading, 2 downloaded. onStart derives the state from
 * CacheFileUtil's file counts, and the button starts all eight ZipDownloadTask jobs. onResume
 * re-fetches only missing files when download was pressed before and ZipDownloadTask.downloading
 * is false. Tasks report back through mHandler, whose messages switch the button to state 2, while
 * setMP decides whether the button is shown at all.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.config.AppPaths;
import app.db2.AppPreferences;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.sticker.CacheFileUtil;
import app.sticker.ZipDownloadTask;
import util.Tracer;

public class StickerDownloadFragment extends Fragment implements View.OnClickListener {

    public ScrollView mContentSlv;
    public Button mDownloadBtn;
    public LayoutInflater mInflater;

    /**
     * The button is visible when premium features are available, or when premium is in use and not
     * expired; in every other case it is hidden.
     */
    public final void setMP() {
        boolean isPremium = FeatureGate.isPremiumInUse();
        boolean isExpired = FeatureGate.isExpired();
        if (FeatureGate.hasPremiumFeatures()) {
            mDownloadBtn.setVisibility(View.VISIBLE);
        } else if (isPremium && !isExpired) {
            mDownloadBtn.setVisibility(View.VISIBLE);
        } else {
            mDownloadBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mInflater = inflater;
        View view = inflater.inflate(ResourceIdsGroupG.stickerDownloadLayout, null);
        mContentSlv = (ScrollView) view.findViewById(ResourceIds2.contentScroll);
        mDownloadBtn = (Button) view.findViewById(ResourceIds2.downloadButton);
        mDownloadBtn.setOnClickListener(this);
        setMP();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scrolls back to the top every time the page resumes.
        mContentSlv.smoothScrollTo(0, 0);
        // The static downloading flag prevents a second batch while tasks are running, and the
        // stored "click_sticker_download" flag limits retries to users who pressed download
        // earlier.
        if (!ZipDownloadTask.downloading) {
            Tracer.info("AdvanceStickerFragment", "reDownloadAfterLoginAgain");
            if (AppPreferences.getBoolean2("click_sticker_download", getActivity())) {
                reDownloadStickers();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        checkStickerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mHandler != null) {
            // Drops queued messages with what 0 so that no state change arrives after the page
            // stops.
            mHandler.removeMessages(0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceIds2.downloadButton) {
            downloadStickers();
        }
    }

    public final void checkStickerState() {
        // Eight cached files means the set is complete: the files are unpacked if the cache
        // directory is incomplete, then the state becomes 2. With no cached files, any temporary
        // files give state 1, and none at all gives state 0. A partial count such as 3 also gives
        // state 1.
        int cacheNum = CacheFileUtil.countCacheFiles();

        // all 8 sticker files are present
        if (8 == cacheNum) {
            if (!CacheFileUtil.isCacheDirComplete()) {
                CacheFileUtil.extractAllCacheFiles();
            }

            setButtonState(2);
        } else if (0 == cacheNum) {
            cacheNum = CacheFileUtil.countTempCacheFiles();
            if (cacheNum > 0) {
                setButtonState(1);
            } else {
                setButtonState(0);
            }
        } else {
            setButtonState(1);
        }
    }

    /**
     * download all sticker files
     */
    public final void downloadStickers() {
        // When isAndroid13OrLater is false, storage permission is requested first. A false return
        // stops here, and the onGranted callback calls this method again so the download begins
        // after access is granted. On denial nothing happens and the button keeps its state.
        if (!PermissionManager.isAndroid13OrLater()) {
            if (!PermissionManager.getInstance().requestPermissions(
                    "StickerDownload",
                    "storage",
                    true,
                    new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            downloadStickers();
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean permanent) {
                            // Permission denied, do nothing
                        }
                    },
                    getActivity())) {
                return;
            }
        }

        // The flag is persisted before the tasks start so that onResume can later retry missing
        // files.
        AppPreferences.putBoolean2("click_sticker_download", true, getActivity());

        setButtonState(1);
        // The shared counter is reset before launching so that counts from an earlier batch do not
        // carry over.
        ZipDownloadTask.downloadedCount = 0;
        // Starts one task per file, numbered 1 to 8, and gives each task mHandler to report back.
        for (int i = 1; i <= 8; ++i) {
            String strBin = "Aa1-" + i + ".bin";

            new ZipDownloadTask(strBin, mHandler).execute(
                    new String[]{strBin});
        }
    }

    /**
     * after login again, we still download stickers if some sticker files were
     * not download completely.
     */
    public final void reDownloadStickers() {
        // Uses the same permission gate as downloadStickers, with onGranted calling this method
        // again.
        if (!PermissionManager.isAndroid13OrLater()) {
            if (!PermissionManager.getInstance().requestPermissions(
                    "StickerReDownload",
                    "storage",
                    true,
                    new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            reDownloadStickers();
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean permanent) {
                            // Permission denied, do nothing
                        }
                    },
                    getActivity())) {
                return;
            }
        }

        // Unlike downloadStickers, this neither resets downloadedCount nor changes the button; it
        // only starts tasks for files not yet present under AppPaths.stickerDir.
        CacheFileUtil cacheFUtil = new CacheFileUtil();
        for (int i = 1; i <= 8; ++i) {
            String strBin = "Aa1-" + i + ".bin";

            if (!cacheFUtil.fileExists(AppPaths.stickerDir
                    + strBin)) {
                new ZipDownloadTask(strBin, mHandler).execute(
                        new String[]{strBin});
            }
        }
    }

    /**
     * Created along with the fragment, so it is bound to the looper of the thread that constructs
     * the fragment. Any message switches the button to state 2, but only while the fragment is
     * added.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isAdded()) {
                setButtonState(2);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so that PermissionManager can invoke the pending onGranted or
        // onDenied callback.
        PermissionManager.getInstance().onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
    }

    // 0: not downloaded, 1: downloading, 2: downloaded
    public final void setButtonState(int buttonState) {
        // Clickability changes even when the fragment is detached. Text and background are set
        // only while the fragment is added, because they need its resources. State 0 sets the text
        // and leaves the background as it is.
        switch (buttonState) {
            case 0:
                mDownloadBtn.setClickable(true);
                if (isAdded()) {
                    mDownloadBtn.setText(getResources().getString(ResourceIds3.downloadStickers));
                }

                break;

            case 1:
                mDownloadBtn.setClickable(false);
                if (isAdded()) {
                    mDownloadBtn.setText(getResources().getString(ResourceIds3.downloadingStickers));
                    mDownloadBtn.setBackgroundResource(ResourceIds.disabledButtonBg);
                }

                break;

            case 2:
                mDownloadBtn.setClickable(false);
                if (isAdded()) {
                    mDownloadBtn.setText(getResources().getString(ResourceIds3.stickersDownloaded));
                    mDownloadBtn.setBackgroundResource(ResourceIds.disabledButtonBg);
                }

                break;

            default:
                break;
        }
    }
}
