/*
 * Helpers for the document store: readDocData and parseDocData decrypt a .manifest file into a
 * temp folder and pull a SyveViaData out of its plist text with the extract methods. uniqueNameFor
 * and uniqueName make names unique against the document titles in My Document, keeping the round
 * count in the static duplicateCount. openDoc decrypts a .dat file to the plain path parseDocData
 * chose and opens it through MimeTypes, while saveTransfer and resetTransfer write transfer
 * records through TransferLogDao.
 */
package syvevia;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.TransferLogDao;
import app.resources.ResourceIds3;
import app.transfer.TransferManager;
import app.util.FileUtils;
import app.util.ToastUtil;
import util.Tracer;
import app.util.pair.TransferTask;

import crypto.SyveViaCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import ws.cysano.im.model.private_doc.SyveViaData;

public abstract class DocUtils {
	/**
	 * Round counter shared by the recursive uniqueName calls; it is set back to 0 once a free name
	 * is found.
	 */
	public static int duplicateCount = 0;
	
	/**
	 * Each step divides by 1024 once more; e.g. 1536 is at least 1024 but below 1048576, so it
	 * becomes 1536/1024 = 1.5 and prints as 1.5KB, while 100 prints as 100B with no fraction.
	 */
	public static String formatSize(long size){
		DecimalFormat df = new DecimalFormat("#.0");
		if(size < 1024){
			return String.valueOf(size) +"B";//XXXB
		} else if(size < 1048576){
			return df.format(size / 1024d) +"KB";//XXX.XKB
		} else if(size < 1073741824){
			return df.format(size / 1048576d) +"MB";//XXX.XMB
		} else {
			return df.format(size / 1073741824d) +"GB";//XX.XGB
		}
	}
	
	/**
	 * Undoes encodeName: every printable ASCII character is shifted down by one, with space
	 * wrapping round to "~", and the result is Base64-decoded as UTF-8, e.g. "ZR>>" becomes
	 * "YQ==", which decodes to "a". Null or empty input gives null.
	 */
	public static String decodeName(String text){
		if(text != null && text.length() != 0){
			String ret = null;
			try {
				text = new String(text.getBytes("utf-8"));
				char[] c = text.toCharArray();
				for(int i=0; i<c.length;i++){
					if(c[i] >= 32 && c[i] <= 126){
						if(c[i] - 1 == 31){
							c[i] = 126;
						} else {
							c[i] = (char)(c[i] - 1);
						}
					}
				}
				byte[] b = Base64.decode(String.valueOf(c), Base64.NO_WRAP);
				ret = new String(b, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ret = null;
			}
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * Base64-encodes the UTF-8 bytes, then shifts every printable ASCII character up by one, with
	 * "~" wrapping to space; "a" gives "YQ==" and then "ZR>>". Null or empty input gives null.
	 */
	public static String encodeName(String text){
		if(text != null && text.length() != 0){
			String ret = null;
			try {
				String base64 = Base64.encodeToString(text.getBytes("utf-8"), Base64.NO_WRAP);
				char[] c = base64.toCharArray();
				for(int i=0; i<c.length;i++){
					if(c[i] >= 32 && c[i] <= 126){
						if(c[i] + 1 == 127){
							c[i] = 32;
						} else {
							c[i] = (char)(c[i] + 1);
						}
					}
				}
				ret = new String(String.valueOf(c).getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ret = null;
			}
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns name itself when it is free, otherwise retries with a numbered name until one is
	 * absent from existingNames. Later rounds cut as many characters as the previous number's
	 * digits plus two brackets, e.g. at round 10 the stem "a(9)" loses 3 characters and becomes
	 * "a(10)". A name with no dot gets no extension back; a null name or list gives null.
	 */
	public static String uniqueName(String name, ArrayList existingNames){
		if(name == null || existingNames == null){
			return null;
		}
		if(!existingNames.contains(name)){
			duplicateCount = 0;// reset the counter here since it's used in recursive calls
			return name;
		}
		
		duplicateCount++;
		String ext = getExtension(name);
		String prefix;
		// The first clash appends "(1)" before the extension. Later rounds drop the previous "(n)"
		// from the stem: with ["a.txt","a(1).txt"], "a.txt" becomes "a(1).txt" and then "a(2).txt".
		if(duplicateCount == 1){
			prefix = stripExtension(name) +"(" +duplicateCount +")";
		} else {
			name = stripExtension(name);
			prefix = name.substring(0, name.length() - (String.valueOf(duplicateCount - 1).length() + 2)) +"(" +duplicateCount +")";
		}
		if(ext != null){
			prefix += "." +ext;
		}
		return uniqueName(prefix, existingNames);
	}
	
	/**
	 * Text after the last dot, e.g. "a.tar.gz" gives "gz"; no dot gives null and a trailing dot
	 * gives an empty string.
	 */
	public static String getExtension(String name){
		if(name != null && name.length() > 0){
			int pos = name.lastIndexOf('.');
			if(pos > -1 && pos < name.length()){
				return name.substring(pos + 1, name.length());
			}
		}
		return null;
	}
	
	public static String getFileName(String path){
		String[] paths = path.split("/");
		return paths[paths.length - 1];
	}
	
	public static String stripExtension(String name){
		if(name != null && name.length() > 0){
			int pos = name.lastIndexOf('.');
			if(pos > -1 && pos < name.length()){
				name = name.substring(0, pos);
			}
		}
		return name;
	}
	
	/**
	 * Only document titles in the current user's My Document folder under AppPaths.basePath count
	 * as taken, not folder names; the candidate is the last segment of filePath.
	 */
	public static String uniqueNameFor(String filePath){
		ArrayList al = new ArrayList();
		//get folder path
		int currentId = AppSession.getInstance().getCurrentUserId();
		String pa = AppPaths.basePath + String.valueOf(currentId) +"/My Document";
		//get name list
		DocStorage ds = new DocStorage(AppSession.getInstance().getContext(), pa);
		ArrayList docs = ds.listDocs();
		if(docs != null && docs.size() > 0){
			for(Object obj : docs){
				SyveViaData doc = (SyveViaData)obj;
				if(!doc.description.equalsIgnoreCase("folder")){
					al.add(doc.title);
				}
			}
		}
		String[] paths = filePath.split("/");
		return DocUtils.uniqueName(paths[paths.length - 1], al);
	}
	
	/**
	 * Recreates fromPath's folder inside toPath, so moving a/b into c builds c/b, copying files
	 * and moving subfolders recursively. A subfolder that still exists after its own move, or a
	 * copy that throws, marks the move failed.
	 */
	public static void moveDir(String fromPath, String toPath){ 
		String genPath = toPath  + "/" + getFileName(fromPath);
		//avoid move to same location
		if(fromPath.equals(genPath)) return;
		
		File fromDir = new File(fromPath);
		File toDir = new File(genPath);
		toDir.mkdir();
		
		boolean failed = false;
		if(fromDir.isDirectory()){
			File[] list = fromDir.listFiles();
			for(File f : list){
				if(f.isDirectory()){
					moveDir(f.getAbsolutePath(), genPath);//recursion
					if(f.exists()){
						failed = true;
					}
				} else {
					File nf = new File(genPath +"/" +f.getName());
					try {
						FileUtils.copyFile(f, nf);
					} catch (Exception e) {
						e.printStackTrace();
						failed = true;
					}
				}
			}
		}
		// The source is deleted only after all its files are copied and its subfolders moved recursively.
		if(!failed){
			FileUtils.deleteFile(fromDir);
		}
	}
	
	/**
	 * ownerName is the encrypted .dat file and ownerId its plain copy in the temp folder;
	 * decryption with the Base64 key from remark runs only when no plain copy exists yet. Returns
	 * false when decryption fails or starting the activity throws; when no type is known a toast
	 * is shown but true is returned.
	 */
	public static boolean openDoc(SyveViaData data, Context context){
		String encryptedPath = data.ownerName;
		String plainPath = data.ownerId;
		boolean decryptRet = true;
		if(!new File(plainPath).exists()){//decrypt file
			byte[] key = Base64.decode(data.remark, Base64.NO_WRAP);
			SyveViaCrypto crypto = new SyveViaCrypto(key);
			decryptRet = crypto.decryptFile(encryptedPath, plainPath);
		}
		if(decryptRet){//if current user's temp file exists and decrypt success, continue to open it
			File openFile = new File(plainPath);	
			Intent intent = MimeTypes.buildOpenIntent(openFile, context);
			try{
				if (intent != null){
					context.startActivity(intent);
				} else {
					/** we can not open this format file. */
					ToastUtil.showToastRes(context, ResourceIds3.openFailedText);
				}
			}catch (Exception e){
				ToastUtil.showToastRes(context, ResourceIds3.openFailedText);
				return false;
			}
			return true;
		}
		return false;
	}
	
	public static SyveViaData readDocData(File doc) { 
		return parseDocData(doc, String.valueOf(AppSession.getInstance().getCurrentUserId()));
	}
	
	/**
	 * The manifest is decrypted with the user id into a temp folder chosen by its path (hidden
	 * video, hidden images or the base temp) and accepted only if its text contains "plist
	 * version"; otherwise, or if decryption fails, null is returned. The 9 characters cut from
	 * paths are the length of ".manifest", so "x.manifest" yields ownerName ".../x.dat" and, for
	 * type "pdf", ownerId "<temp>/x.pdf".
	 */
	public static SyveViaData parseDocData(File doc, String userId) {
		String tempPath = AppPaths.basePath + "/temp";
		if(doc.getAbsolutePath().contains("/video/hidden/")){
			tempPath = AppPaths.hiddenVideoDir;
		} else if(doc.getAbsolutePath().contains("/images/hidden/")){
			tempPath = AppPaths.hiddenImageDir;
		} 
		
		String manifestPath = tempPath +"/" +doc.getName();
		String docPath = doc.getAbsolutePath();
		LocalCrypto lc = new LocalCrypto();
		if (lc.decryptFileWithKey(doc.getAbsolutePath(), manifestPath, userId)) {
		
			String text = readFile(manifestPath);
			if (text != null && text.contains("plist version")) {
				String name = doc.getName();
				name = name.substring(0, name.length() - 9);
				
				SyveViaData data = new SyveViaData();
				data.title = extractString(text, "<key>name</key>");
				data.description = extractString(text, "<key>type</key>");
				data.mimeType = extractDate(text, "<key>createtime</key>");
				data.remark = extractString(text, "<key>aes</key>");
				//if file from ios
				if (data.description.startsWith("/var/mobile/")) {
					data.description = "wav";/** the type of an ios recording is a path, so the standard wav extension is used. */
					data.docId = new File(docPath.substring(0, docPath.length() - 9) +".dat").length();
					Tracer.d("ios file", "doc base64name = " + data.title);
					data.title = data.title.replaceAll("&lt;", "<");
					data.title = data.title.replaceAll("&gt;", ">");
					data.title = data.title.replaceAll("&amp;", "&");
					data.title = data.title.replaceAll("&quot;", "\"");
					data.title = data.title.replaceAll("&apos;", "'");
					String base64Name = data.title;
					
					data.title = decodeName(base64Name);
					
				} else {
					data.docId = Long.parseLong(extractInteger(text, "<key>size</key>"));
				}
				
				data.ownerName = docPath.substring(0, docPath.length() - 9) +".dat";
				data.ownerId = tempPath +"/" + name +"." +data.description;
				
				// status holds the numeric user id; userId must be an integer string or
				// Integer.valueOf throws.
				data.status = Integer.valueOf(userId);
				
				return data;
			}
		}
		
		return null;
	}
	
	/**
	 * Takes the first date element after key and turns the ISO form into date and time separated
	 * by a space, replacing "T" and dropping "Z"; returns "" when no closing tag follows the
	 * opening one. key must occur in text.
	 */
	public static String extractDate(String text, String key){
		text = text.substring(text.indexOf(key));
		int start = text.indexOf("<date>") + 6;
		int end = text.indexOf("</date>");
		if(end <= start){
			return "";
		}
		String date = text.substring(start, end);
		return date.replace("T", " ").replace("Z", "");
	}
	
	/**
	 * Text of the first integer element after key, e.g. "<integer>42</integer>" gives "42"; key
	 * must occur in text.
	 */
	public static String extractInteger(String text, String key){
		text = text.substring(text.indexOf(key));
		return text.substring(text.indexOf("<integer>") + 9, text.indexOf("</integer>"));
	}
	
	/**
	 * Returns "" when key is absent, otherwise the text of the first string element after it; 8 is
	 * the length of "<string>".
	 */
	public static String extractString(String text, String key){
		int pos = text.indexOf(key);
		if(pos == -1){
			return "";
		}
		text = text.substring(pos);
		//<string></string>
		return text.substring(text.indexOf("<string>") + 8, text.indexOf("</string>"));
	}
	
	/**
	 * Appends "\n" after every line, using the platform charset; an empty or unreadable file gives
	 * null.
	 */
	public static String readFile(String fileName){
		File file = new File(fileName);
		String text=null;
		try{
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(isr);
			String line="";
			while((line = buffreader.readLine()) != null){
				text = (text == null ? "" : text) + line +"\n";
			}
			buffreader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Upload records (direction 0) get a name unique in My Document, download records (direction
	 * 1) the last segment of fileId; both start in status 2 and are copied into the log's column
	 * fields before insertion. Returns the task's id field after insertion.
	 */
	public static int saveTransfer(String filePath, String fileId, boolean upload, long fileSize, String key, String actualData){
		TransferTask tt = new TransferTask();
		tt.userId = AppSession.getInstance().getCurrentUserId();
		tt.fileId = fileId;
		tt.filePath = filePath;
		tt.fileSize = fileSize;
		tt.key = key;
		tt.actualData = actualData;
		
		if(upload){
			tt.direction = 0; 
			tt.name = uniqueNameFor(filePath);
		} else {
			tt.direction = 1;
			tt.name = getFileName(fileId);
		}
		tt.status = 2;
		// The log table keeps these under its own column names.
		tt.authorityId = tt.userId;
		tt.operation = tt.direction;
		tt.state = tt.status;
		tt.inputPath = filePath;
		tt.outputPath = fileId;
		tt.totalSize = fileSize;
		TransferLogDao.insertTransferLog(tt, AppSession.getInstance().getContext());
		return tt.id;
	}
	
	/**
	 * Stops all running transfers first, then sets every logged task of this direction for the
	 * current user back to status 0 with nothing transferred, saving each one.
	 */
	public static void resetTransfer(int direction){
		TransferManager.getInstance().stopAll();
		ArrayList tfs = TransferLogDao.listTransferLogs(direction, 
				AppSession.getInstance().getCurrentUserId(), AppSession.getInstance().getContext(), false);
		for(Object obj : tfs){
			TransferTask tf = (TransferTask)obj;
			tf.status = 0;
			tf.transferredSize = 0; 
			tf.state = tf.status;
			TransferLogDao.updateTransferState(tf, AppSession.getInstance().getContext());
		}
	}
}
