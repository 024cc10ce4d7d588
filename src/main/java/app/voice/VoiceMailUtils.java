/*
 * Voicemail helpers for the current session user: a per-number check of whether voicemail is on,
 * decryption of an AES-encrypted voicemail file using a key file, and a background upload whose
 * outcome is broadcast. The upload thread calls dispatchUploadResult, which sends its broadcast
 * through the context given to the constructor. The no-argument constructor leaves that context
 * null.
 */
package app.voice;

import android.content.Context;
import android.os.Bundle;

import app.db2.CallPlanDao;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.crypto.AesCipher;
import app.util.AppTracer;

import storage.s3.S3Uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public class VoiceMailUtils {
    public Context context = null;

    public VoiceMailUtils() {
    }

    public VoiceMailUtils(Context context) {
        super();
        this.context = context;
    }

    public boolean hasVoicemailEnabled(String myPhoneNumber) {
        PrivatePhoneItemOfMine mPrivatePhoneItemOfMine = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), myPhoneNumber);
        // True only when a phone entry exists for this user and number and its useVoicemail field
        // is exactly 1. A missing entry counts as disabled.
        if (mPrivatePhoneItemOfMine != null && mPrivatePhoneItemOfMine.useVoicemail == 1) {
            return true;
        }
        return false;
    }

    /**
     * @param keyPath  path of the key file.
     * @param srcPath  path of the encrypted file.
     * @param destPath path of the decrypted file.
     * @return indicate whether the decryption is successful.
     */
    public boolean decryptVoiceMailMp3(String keyPath, String srcPath, String destPath) {
        File keyFile = new File(keyPath);
        File srcFile = new File(srcPath);
        File destFile = new File(destPath);

        if (!keyFile.exists() || !srcFile.exists()) {
            AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - file not exist");
            return false;
        }

        // The key is read into a 16-byte array, so a longer key file contributes at most its first
        // 16 bytes.
        byte[] mKey = new byte[16];

        //get file key
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(keyFile);
            fis.read(mKey);
        } catch (IOException e) {
            AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - get key failed " + e.getMessage());
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //decrypt file to mp3
        FileInputStream sourceStream = null;
        FileOutputStream destStream = null;
        try {
            sourceStream = new FileInputStream(srcFile);
        } catch (Exception e) {
            AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - open src file stream failed " + e.getMessage());
            return false;
        }
        try {
            destStream = new FileOutputStream(destFile);
        } catch (Exception e) {
            AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - open dst file stream failed " + e.getMessage());
            try {
                sourceStream.close();
            } catch (IOException ee) {
                e.printStackTrace();
            }
            return false;
        }
        boolean result = true;
        // The source is decrypted in pieces of at most 65536 bytes. Each piece is passed to the
        // cipher on its own, and its output is appended to the destination. Example: a 150000-byte
        // file is typically read as 65536, 65536 and 18928 bytes.
        byte[] buffer = new byte[65536];
        int len;
        AesCipher aesCipher = new AesCipher();
        byte[] mInBuffer = null;
        byte[] mOutBuffer = null;
        while (true) {
            try {
                len = sourceStream.read(buffer);
            } catch (IOException e) {
                result = false;
                AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - read failed " + e.getMessage());
                break;
            }
            if (len > -1) {
                // A short read is copied into an exactly sized array, so the cipher never sees
                // stale bytes left in the buffer by a previous read. A full read passes the whole
                // buffer directly.
                if (len > 0 && len < 65536) {
                    mInBuffer = new byte[len];
                    System.arraycopy(buffer, 0, mInBuffer, 0, len);
                    mOutBuffer = aesCipher.decryptAesFallback(mInBuffer, mKey);
                } else {
                    mOutBuffer = aesCipher.decryptAesFallback(buffer, mKey);
                }
                // A null or empty cipher result counts as failure and stops the loop. Bytes
                // already written stay in the destination file, which is not deleted.
                if (mOutBuffer == null || mOutBuffer.length == 0) {
                    result = false;
                    AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - decrypt failed");
                    break;
                }

                try {
                    destStream.write(mOutBuffer);
                } catch (IOException e) {
                    AppTracer.error("VoiceMailUtils", "decryptVoiceMailMp3 - write failed " + e.getMessage());
                    result = false;
                    break;
                }
            } else {
                //file read finished
                break;
            }
        }

        // Both streams are closed whether the loop ended at end of file or on an error.
        if (sourceStream != null) {
            try {
                sourceStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (destStream != null) {
            try {
                destStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps the uploader's result to a broadcast. The literal "fail" sends fileStatus 11 with no
     * url. Any other value is treated as the file's url and sent with fileStatus 12.
     */
    public final void dispatchUploadResult(String url) {
        if ("fail".equals(url)) {
            AppTracer.info("VoiceMailUtils", "upload file failed!");
            Bundle bundleData = new Bundle();
            bundleData.putInt("fileStatus", 11);
            BroadcastActions.sendBroadcastWithBundle(BroadcastActions.voicemailUploadFile, context, bundleData);
        } else {
            AppTracer.info("VoiceMailUtils", "upload file success!");
            Bundle bundleData = new Bundle();
            bundleData.putInt("fileStatus", 12);
            bundleData.putString("url", url);
            BroadcastActions.sendBroadcastWithBundle(BroadcastActions.voicemailUploadFile, context, bundleData);
        }
    }

    /**
     * Returns at once, and the upload and broadcast happen on a new thread. The remote name is the
     * part after the last slash, so "/x/y/123.mp3" gives "123.mp3". A path with no slash gives
     * lastIndexOf of -1, so the whole path is used.
     */
    public void uploadVoiceMail(final String voicePath) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String fileName = voicePath.substring(voicePath.lastIndexOf("/") + 1);
                String url = S3Uploader.getInstance()
                        .uploadBinary(voicePath, fileName);
                dispatchUploadResult(url);
            }
        }).start();
    }
}
