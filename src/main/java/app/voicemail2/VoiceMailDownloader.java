/*
 * Downloads an encrypted HLS voice mail on a background thread, decrypts it and keeps it
 * re-encrypted for its message record. startDownload fetches the playlist at sourceUrl,
 * parsePlaylist sets keyFileUrl and mp3Url from it, and only then are the key and audio fetched.
 * Every fetch goes through fetchMedia, where openStream leaves the HTTP body in the shared
 * inputStream field and writeStreamToFile drains and closes it, so fetches on one instance must
 * not overlap. The static idValueMap hands out small int ids for long values.
 */
package app.voicemail2;

import android.util.Log;

import app.sticker.CacheFileUtil;

import app.db2.ChatGroupMessageTable;

import app.config.AppPaths;

import app.crypto2.LocalCrypto;

import app.voice.VoiceMailUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.util.AppTracer;
import app.util.FileUtils;
import app.util.PathUtil2;

public class VoiceMailDownloader {
    /**
     * Key and audio segment URLs, both built by parsePlaylistLine from sourceUrl; null until the
     * playlist is parsed.
     */
    public String keyFileUrl;
    public String mp3Url;
    /**
     * Body of the latest openStream call that got status 200; writeStreamToFile reads and closes
     * it.
     */
    public InputStream inputStream;
    public String sourceUrl;
    public long voiceMailId;
    public int encryptType;
    public long lengthLimit;
    public static Set runningIds;
    /**
     * Maps ids 1, 2, 3 and so on to long values; filled by registerValue, read by lookupValue.
     */
    public static HashMap idValueMap;

    static {
        runningIds = Collections.synchronizedSet(new HashSet());
        idValueMap = new HashMap();
    }

    public VoiceMailDownloader(String sourceUrl, long voiceMailId, int encryptType, long lengthLimit) {
        this.inputStream = null;
        this.sourceUrl = sourceUrl;
        this.voiceMailId = voiceMailId;
        this.encryptType = encryptType;
        this.lengthLimit = lengthLimit;
    }

    /**
     * Returns the long stored under key, or 0 when the map is null or lacks the key; registerValue
     * ids start at 1.
     */
    public static long lookupValue(int key) {
        if(idValueMap == null || !idValueMap.containsKey(key)) {
            return 0;
        }

        return ((Long)idValueMap.get(key)).longValue();
    }

    /**
     * Returns the id for value, adding it if new. A new id is size()+1, so with {1→a, 2→b}
     * registering c stores 3→c; a value already present returns its existing key, and a null map
     * is created holding the value under 1.
     */
    public static int registerValue(long value) {
        if(VoiceMailDownloader.idValueMap != null) {
            if(!VoiceMailDownloader.idValueMap.containsValue(value)) {
                int maxMatchId = VoiceMailDownloader.idValueMap.size() + 1;
                VoiceMailDownloader.idValueMap.put(maxMatchId, value);
                return maxMatchId;
            }

            Iterator iter = VoiceMailDownloader.idValueMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Integer key = (Integer)entry.getKey();
                Long val = (Long)entry.getValue();
                if(value == val.longValue()) {
                    return key.intValue();
                }
            }

            return 0;
        }
        VoiceMailDownloader.idValueMap = new HashMap();
        VoiceMailDownloader.idValueMap.put(1, value);
        return 1;
    }

    /**
     * Example: directory "dir", prefix "key_" and id 42 give "dir/key_42"; these match the files
     * fetchMedia writes, which lets startDownload delete them.
     */
    public final String buildLocalPath(String directory, String prefix) {
        return directory + File.separator + prefix + voiceMailId;
    }

    /**
     * Returns true whenever CacheFileUtil.resolveFile returns without throwing, whatever it
     * returns; a thrown exception leaves isSuccess false. The first argument goes to resolveFile
     * as its folder.
     */
    public final boolean downloadFile(String type, String prefix) {
        boolean isSuccess = false;
        CacheFileUtil cacheFileUtil = new CacheFileUtil();

        try {
            cacheFileUtil.resolveFile(type, prefix);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns 0 once the body is saved as AppPaths.voiceMailDir/prefix, or -1 when any step
     * throws. A non-200 reply sets no stream, so on an instance's first fetch inputStream is still
     * null, the write fails and the result is -1.
     */
    public int streamDownload(String url, String prefix) {
        try {
            this.openStream(url);
            this.writeStreamToFile(AppPaths.voiceMailDir, prefix);
        }
        catch (Exception e) {
            AppTracer.info("VoiceMailDownloadUtil", "downFile exception " + e.getLocalizedMessage());
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns at once; the work runs on a new thread. Afterwards the local files are deleted
     * whether or not the steps succeeded, except the re-encrypted file in tempFolder, which is
     * kept and recorded.
     */
    public void startDownload() {
        Thread backgroundTask = new Thread(new Runnable(){
            public void run() {
                String m3u8LocalPath = buildLocalPath(AppPaths.voiceMailDir, "m3u8_");
                String keyLocalPath = buildLocalPath(AppPaths.voiceMailDir, "key_");
                String mp3LocalPath = buildLocalPath(AppPaths.voiceMailDir, "mp3_");
                String mp3LocalPath2 = buildLocalPath(AppPaths.voiceMailMp3Dir, "mp3_");
                String decrptyFileName = buildLocalPath(AppPaths.tempFolder, "mp3_");
                if(fetchMedia(sourceUrl, "m3u8_" + voiceMailId)) {
                    try {
                        // A read error is only printed; the fetches below then use whatever URLs
                        // were set.
                        parsePlaylist();
                    }
                    catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    boolean keyFileIsOk = fetchMedia(keyFileUrl, "key_" + voiceMailId);
                    boolean mp2FileIsOk = fetchMedia(mp3Url, "mp3_" + voiceMailId);
                    if(keyFileIsOk && mp2FileIsOk) {
                        AppTracer.info("VoiceMailDownloadUtil", "download all success . id =" + voiceMailId);
                        // Both calls run before decryption, and their results are ignored.
                        downloadFile(AppPaths.tempFolder, "mp3_" + voiceMailId);
                        downloadFile(AppPaths.voiceMailMp3Dir, "mp3_" + voiceMailId);
                        VoiceMailUtils voiceMailUtils = new VoiceMailUtils();
                        // Given the key file, the downloaded audio and mp3LocalPath2;
                        // mp3LocalPath2 is then the input of encryptFileWithIndex.
                        if(voiceMailUtils.decryptVoiceMailMp3(keyLocalPath, mp3LocalPath, mp3LocalPath2)) {
                            AppTracer.info("VoiceMailDownloadUtil", "decryptVoiceMailMp3 success . id =" + voiceMailId);
                            LocalCrypto localCrypto = new LocalCrypto();
                            if(localCrypto.encryptFileWithIndex(mp3LocalPath2, decrptyFileName, encryptType)) {
                                AppTracer.info("VoiceMailDownloadUtil", "encryptFileSuccess success . id =" + voiceMailId);
                                // Stores the re-encrypted file's path, passed through
                                // PathUtil2.removePrefix, with encryptType against voiceMailId.
                                ChatGroupMessageTable.updateEncryptedColumnById(null, voiceMailId, PathUtil2.removePrefix(decrptyFileName), "message", encryptType);
                            }
                        }
                    }
                    else {
                        AppTracer.info("VoiceMailDownloadUtil", "download fail . id =" + voiceMailId + keyFileIsOk + mp2FileIsOk);
                    }
                }
                FileUtils.deleteFile(new File(m3u8LocalPath));
                FileUtils.deleteFile(new File(keyLocalPath));
                FileUtils.deleteFile(new File(mp3LocalPath));
                FileUtils.deleteFile(new File(mp3LocalPath2));
                // voiceMailId is boxed to a Long here, so only Long entries in the set can match
                // and be removed.
                runningIds.remove(voiceMailId);
            }
        });

        backgroundTask.start();
    }

    /**
     * Returns null on every path; a 200 reply's body is handed over only through inputStream.
     * Other status codes and connect or read errors, with 10-second timeouts, leave inputStream as
     * it was.
     */
    public InputStream openStream(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.connect();
            AppTracer.info("VoiceMailDownloadUtil", "response Code = " + conn.getResponseCode() + " id = " + this.voiceMailId);
            if(conn.getResponseCode() == 200) {
                AppTracer.info("VoiceMailDownloadUtil", "GetInputStream is ok. id = " + this.voiceMailId + " url = " + url);
                this.inputStream = conn.getInputStream();
            }

            return null;
        }
        catch (MalformedURLException e) {
            Log.i("VoiceMailDownloadUtil", "getInputStreamFromURL exception =" + ((Throwable)e).getMessage());
            e.printStackTrace();
            return null;
        }
        catch (IOException e2) {
            Log.i("VoiceMailDownloadUtil", "getInputStreamFromURL exception =" + ((Throwable)e2).getMessage());
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * True only when the preparatory downloadFile call succeeds and streamDownload then returns 0;
     * prefix becomes the saved file's name in voiceMailDir.
     */
    public final boolean fetchMedia(String url, String prefix) {
        if(!this.downloadFile(AppPaths.voiceMailDir, prefix)) {
            return false;
        }

        return this.streamDownload(url, prefix) == 0 ? true : false;
    }

    /**
     * Reads the saved playlist line by line; parsePlaylistLine may consume the following line
     * itself. With no resolved file, keyFileUrl and mp3Url keep their previous values.
     */
    public final void parsePlaylist() throws IOException {
        CacheFileUtil cacheFileUtil = new CacheFileUtil();
        String m3u8FileName = "m3u8_" + this.voiceMailId;
        File m3u8File = cacheFileUtil.resolveFile(AppPaths.voiceMailDir, m3u8FileName);
        if(m3u8File != null) {
            FileInputStream fileStream = new FileInputStream(m3u8File);
            InputStreamReader streamReader = new InputStreamReader(fileStream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            while(true) {
                String line = bufferedReader.readLine();
                if(line == null) {
                    break;
                }

                this.parsePlaylistLine(line, bufferedReader);
            }
        }
    }

    public final void parsePlaylistLine(String content, BufferedReader bufferReader) throws IOException {
        // The line must start with the AES-128 key tag. The URI runs from after URI=" to just
        // before the last character, which drops the closing quote when URI is the line's last
        // attribute.
        if(content.contains("#EXT-X-KEY:METHOD=AES-128") && content.indexOf("#EXT-X-KEY:METHOD=AES-128") == 0) {
            int startIndex = content.indexOf("URI=\"") + 5;
            int endIndex = content.length() - 1;
            String urlContent = content.substring(startIndex, endIndex);
            AppTracer.info("VoiceMailDownloadUtil", "keyUrlPart = " + urlContent);
            int lastSeparatorIndex = urlContent.lastIndexOf("/");
            if(lastSeparatorIndex > 0) {
                String baseUrl = urlContent.substring(0, lastSeparatorIndex);
                String fileName = urlContent.substring(lastSeparatorIndex + 1);
                if(this.sourceUrl.contains(baseUrl)) {
                    this.keyFileUrl = this.sourceUrl.replaceFirst("trial.m3u8", fileName);
                }
            }
        }
        else if(content.contains("#EXTINF")) {
            // Each #EXTINF overwrites mp3Url, so the last segment wins. A tag with no line after it
            // ends the list and leaves mp3Url as it was.
            String realName = bufferReader.readLine();
            if(realName == null) {
                return;
            }
            // The following line is a name relative to the playlist, so "seg0.mp3" turns
            // ".../trial.m3u8" into ".../seg0.mp3"; replaceFirst reads "trial.m3u8" as a regex,
            // where the dot matches any character.
            this.mp3Url = this.sourceUrl.replaceFirst("trial.m3u8", realName);
            AppTracer.info("VoiceMailDownloadUtil", "encryptMp3Url = " + this.mp3Url);
        }
    }

    /**
     * Copies inputStream into localPath/fileName in 1024-byte chunks, then closes both streams
     * even on failure; any exception is printed and rethrown to the caller.
     */
    public File writeStreamToFile(String localPath, String fileName) throws IOException {
        FileOutputStream fileOutStream = null;
        File localFile = new File(localPath, fileName);
        try {
            fileOutStream = new FileOutputStream(localFile);
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while((bytesRead = this.inputStream.read(buffer)) != -1) {
                fileOutStream.write(buffer, 0, bytesRead);
            }
            fileOutStream.flush();
            Log.i("VoiceMailDownloadUtil", "write finished all length " + bytesRead + " lengths from inputStream fileName=" + fileName);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        finally {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return localFile;
    }
}
