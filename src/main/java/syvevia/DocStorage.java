/*
 * Lists and searches a user's document folder on disk, turning each entry into a SyveViaData.
 * listDocs and searchDocs both hand the files they find to buildDocList, which reads document
 * entries through DocUtils.readDocData and builds folder entries itself. The static tempPath,
 * reset by every constructor from the current user id, names the temp folder that listing and
 * search both skip.
 */
package syvevia;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

import app.config.AppPaths;
import app.core2.AppSession;
import app.resources.ResourceIds3;
import app.util.DateUtil;
import app.util.FileUtils;

import ws.cysano.im.model.private_doc.SyveViaData;

public class DocStorage {
	public Context context;
	public String dirPath;
	public String keyword;
	public static String tempPath;

	public DocStorage(Context context, String dirPath){ 
		this.context = context;
		this.dirPath = dirPath;
		tempPath = AppPaths.docRoot + String.valueOf(AppSession.getInstance().getCurrentUserId()) +"/temp";
	}
	
	public ArrayList listDocs(){
		File dir = new File(this.dirPath);
		if(dir.isDirectory()){
			File[] files = dir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String fileName){
					// Directories and manifest files are accepted; any other file is renamed with
					// ".dat" appended unless it already ends with it, and is then left out.
					File f = new File(dir.getAbsolutePath() + "/" + fileName);
					if(f.isDirectory()){
						return true;
					} else {
						if(fileName.contains(".manifest")){
							return true;
						} else {
							if (!fileName.endsWith(".dat")) {
								f.renameTo(new File(dir.getAbsolutePath() + "/" + fileName + ".dat"));
							}
						}
					}
					
					return false;
				}
			});
			return buildDocList(files);
		} else {
			return new ArrayList();
		}
	}
	
	public final ArrayList buildDocList(File[] files){
		ArrayList al = new ArrayList();
		
		if(files != null){
			for(File f : files){
				if(!f.isDirectory()){
					SyveViaData doc = DocUtils.readDocData(f);
					if(doc != null){
						// A document is kept only when the .dat file named in ownerName exists.
						if(doc.ownerName != null && new File(doc.ownerName).exists()){
							al.add(doc);
						}
					}
				} else {
					SyveViaData doc = new SyveViaData();
					// My Document sits next to temp, so its path is found by replacing "temp" in
					// tempPath.
					String myDoc = tempPath.replace("temp", "My Document");
					doc.ownerName = f.getAbsolutePath();
					doc.description = "folder";
					// Folder entries keep their formatted last-modified time in mimeType, as
					// documents keep their create time there.
					doc.mimeType = DateUtil.formatDateTime(new Date(f.lastModified()));
					if(!doc.ownerName.equalsIgnoreCase(tempPath)){//temp folder do not show
						if(doc.ownerName.equalsIgnoreCase(myDoc)){//"My Document" is listed first with a localized name
							doc.title = context.getString(ResourceIds3.myDocumentLabel);
							al.add(0, doc);
						} else {
							doc.title = f.getName();
							al.add(doc);
						}
					}
				}
			}
		}
		return al;
	}
	
	public void ensureDir(){
		File dir = new File(this.dirPath);
		if(!dir.exists()) dir.mkdir();
	}
	
	public void deleteDir(){
		FileUtils.deleteRecursive(new File(this.dirPath));
	}
	
	/**
	 * Matches in dir come first, then the results of each subfolder in listFiles order; the temp
	 * folder is not entered. keyword must be set before the filter runs, which searchDocs does.
	 */
	public final ArrayList listRecursive(File dir){
		ArrayList al = new ArrayList();
		
		File[] files = dir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String fileName){
				return matchesKeyword(dir, fileName);
			}
		});

		al = buildDocList(files);

		File[] dirs = dir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		
		for(File d : dirs){
			if(!d.getAbsolutePath().equals(tempPath)) {
				ArrayList list = listRecursive(d);
				al.addAll(list);
			}
		}
		return al;
	}
	
	public ArrayList searchDocs(String keyword){
		File dir = new File(this.dirPath);
		this.keyword = keyword;
		return listRecursive(dir);
	}
	
	public final boolean matchesKeyword(File dir, String fileName){
		File f = new File(dir.getAbsolutePath() + "/" + fileName);
		if(f.isDirectory()){
			// A folder matches by its own name, a document by the title inside its manifest; .dat
			// files and anything else never match.
			return fileName.contains(keyword);
		} else {
			if(fileName.contains(".manifest")){
				SyveViaData d = DocUtils.readDocData(f);
				return d != null && d.title.contains(keyword);
			} else {
				return false;
			}
		}
	}

}
