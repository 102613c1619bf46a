/*
 * Static helpers that walk a directory tree depth-first. They gather Java and Kotlin sources,
 * class files, readable jars, files with a given name and per-file line counts, and find the first
 * AndroidManifest.xml that declares the MAIN action. Results go into static lists that persist
 * across calls and that nothing in this class clears. Scanning two roots therefore returns one
 * list holding both, and once a manifest is found the search stays finished for the rest of the
 * process.
 */
package com.qihoo.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

/**
 * 文件扫描工具类
 * 
 */
public final class FileScanner {
	/**
	 * Each collector appends to and returns the same static list, so every caller holding that
	 * list sees later additions.
	 */
	private static List<String> classPaths = new ArrayList<String>();
	private static List<String> jarPaths = new ArrayList<String>();
	public static List<File> sourceFiles = new ArrayList<File>();
	private static List<Integer> lineCounts = new ArrayList<Integer>();
	/**
	 * This stays null until a launcher manifest is found. Once set, it is returned by every later
	 * findLauncherManifest call.
	 */
	private static File manifestFile = null;
	/**
	 * The flag is checked at the start of each recursive step. Once a match turns it false, the
	 * rest of the walk returns at once, and nothing here sets it back to true.
	 */
	private static boolean searching = true;
	/**
	 * 根据包名或类型名获取该类型的简名
	 * 
	 * @param fullName
	 * @return
	 */
	public static String getSimpleName(String fullName) {
	    // A name that CommonUtils.isEmpty rejects throws instead of returning null.
	    if(CommonUtils.isEmpty(fullName)){
	        throw new RuntimeException("请输入正确的字符串...");
	    }
	    String simpleName = null;
	    try {
            String[] t = fullName.split("\\.");
            // The last dot-separated part is kept: "com.a.Foo" gives "Foo", and a name with no dot
            // is returned whole.
            simpleName = t[t.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }
	    return simpleName;
	}
	
	/**
     * 查找Launcher的manifest文件
     * 
     * @param projPath
     * @return
     */
    public static File findLauncherManifest(String projPath) {
        File projDir = new File(projPath);
        try {
            // The walk records its result in manifestFile, so the return value is whatever that
            // field holds after the walk.
            scanForLauncherManifest(projDir);
        } catch (SearchAbortException e) {
        }
        return manifestFile;
    }
	
	@SuppressWarnings("serial")
	final static class SearchAbortException extends RuntimeException {}
	
	/**
     * 扫描工程目录下的Launcher的AndroidManifest.xml文件
     * 
     * @param fIn
     */
    private static void scanForLauncherManifest(File fIn) {
        if(!searching){
            return;
        }
        if (fIn.isDirectory()) {
            File[] temp = fIn.listFiles();
            if (temp != null && temp.length > 0) {
                for (File f : temp) {
                    scanForLauncherManifest(f);
                }
            }
        } else {
            // Matching is by the ending of the absolute path. Only files whose content declares
            // the MAIN action are taken.
            if (fIn.getAbsolutePath().endsWith("AndroidManifest.xml")) {
                boolean isLauncher = isLauncherManifest(fIn);
                if(isLauncher){
                    manifestFile = fIn.getAbsoluteFile();
                    searching = false;
                    return;
                }
            }
        }
    }
    
    /**
     * 判断当前的AndroidManifest.xml是否是Launcher的
     * @param fIn
     * @return
     */
    private static boolean isLauncherManifest(File fIn){
        try {
            XmlParser xParser = new XmlParser(fIn.toString(), false);
            Node root = xParser.getRoot();
            // Action elements are searched at any depth under the document's root node.
            List<Node> actionNodes= XmlParser.getDescendantsByName(root, "action");
            if(actionNodes.size() > 0){
                for(Node n : actionNodes){
                    String name = XmlParser.getAttribute(n, "android:name");
                    // Any exception while parsing or reading attributes ends this check with
                    // false, so unreadable manifests are treated as non-launchers.
                    if(name.equals("android.intent.action.MAIN")){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
	

	/**
	 * 查找指定目录下指定名称的文件
	 * 
	 * @param fParent
	 * @param fileName
	 * @return
	 */
	public static List<File> findFilesByName(File fParent, String fileName,
			List<File> fileList) {
		// Matches accumulate in the caller's list, and that same list is returned, so one list can
		// be passed to several searches.
		if (fParent.isDirectory()) {
			File[] temp = fParent.listFiles();
			if (temp != null && temp.length > 0) {
				for (File f : temp) {
					if (f.isDirectory()) {
						findFilesByName(f, fileName, fileList);
					}
					// Names are compared case-insensitively, so "androidmanifest.xml" matches
					// "AndroidManifest.xml".
					if (f.isFile() && f.getName().equalsIgnoreCase(fileName)) {
						fileList.add(f.getAbsoluteFile());
					}
				}
			}
		}
		// A root that is itself a matching file is returned as a one-element result.
		if (fParent.isFile() && fParent.getName().equalsIgnoreCase(fileName)) {
			fileList.add(fParent.getAbsoluteFile());
		}
		return fileList;
	}


	/**
	 * 递归获取指定目录下的所有java文件
	 * 
	 * @param fParent
	 * @return
	 */
	public static List<File> collectSourceFiles(File fParent) {
		if (fParent.isDirectory()) {
			File[] temp = fParent.listFiles();
			if (temp != null && temp.length > 0) {
				for (File f : temp) {
					if (f.isDirectory()) {
						collectSourceFiles(f);
					}
					// Both the .java and .kt extensions are accepted, with case-sensitive matching
					// on the path ending.
					if (f.isFile() && (f.getAbsolutePath().endsWith(".java") || f.getAbsolutePath().endsWith(".kt"))) {
						sourceFiles.add(f);
					}
				}

			}
		}
		if (fParent.isFile()
				&& (fParent.getAbsolutePath().endsWith(".java") || fParent.getAbsolutePath().endsWith(".kt"))) {
			sourceFiles.add(fParent);
		}
		return sourceFiles;
	}

	/**
	 * 递归获取指定目录下的所有class文件
	 * 
	 * @param fParent
	 * @return
	 */
	public static List<String> collectClassFiles(File fParent) {
		if (fParent.isDirectory()) {
			File[] temp = fParent.listFiles();
			if (temp != null && temp.length > 0) {
				for (File f : temp) {
					if (f.isDirectory()) {
						collectClassFiles(f);
					}
					if (f.isFile()
							&& f.getAbsoluteFile().toString().endsWith(".class")) {
						// Paths are stored as absolute path strings, not File objects.
						classPaths.add(f.getAbsoluteFile().toString());
					}
				}
			}
		}
		if (fParent.isFile()
				&& fParent.getAbsoluteFile().toString().endsWith(".class")) {
			classPaths.add(fParent.getAbsoluteFile().toString());
		}
		return classPaths;
	}

	/**
	 * 递归获取指定目录下的所有jar文件
	 * 
	 * @param fParent
	 * @return
	 */
	@SuppressWarnings("resource")
	public static List<String> collectJarFiles(File fParent) {
		if (fParent.isDirectory()) {
			File[] temp = fParent.listFiles();
			if (temp != null && temp.length > 0) {
				for (File f : temp) {
					if (f.isDirectory()) {
						collectJarFiles(f);
					}
					if (f.isFile() && f.getAbsolutePath().endsWith(".jar")) {
						ZipFile zip = null;
						try {
							// Opening the jar as a ZipFile checks that it is a readable archive. A
							// nested jar that fails to open is skipped, and the archive is closed
							// again at once.
							zip = new ZipFile(f);
						} catch (Exception e) {
							continue;
						}
						try {
							zip.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						jarPaths.add(f.getAbsolutePath());
					}
				}
			}
		}
		if (fParent.isFile() && fParent.getAbsolutePath().endsWith(".jar")) {
			ZipFile zip = null;
			try {
				zip = new ZipFile(fParent);
			} catch (Exception e1) {
				// A top-level jar that cannot be opened makes the method return null instead of
				// the accumulated list.
				return null;
			}
			try {
				zip.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jarPaths.add(fParent.getAbsolutePath());
		}
		return jarPaths;
	}
	
	/**
	 * 递归获取源码的行数
	 * @param fParent
	 * @return
	 */
	public static List<Integer> countSourceLines(File fParent) throws IOException{
		if (fParent.isDirectory()) {
			File[] temp = fParent.listFiles();
			if (temp != null && temp.length > 0){
				for (File f : temp) {
					if (f.isDirectory()){
						countSourceLines(f);
					}
					if (f.isFile()
							&& (f.getAbsoluteFile().toString().endsWith(".java") || f.getName().endsWith(".kt"))) {
						// One count is added per file in walk order, which follows listFiles
						// order, so counts carry no file names.
						int count = countLines(f);
						lineCounts.add(count);
					}
				}
			}
		}
		if (fParent.isFile()
				&& (fParent.getAbsoluteFile().toString().endsWith(".java") || fParent.getName().endsWith(".kt"))){
			int count = countLines(fParent);
			lineCounts.add(count);
		}
		return lineCounts;
	}
	
	/**
	 * 计算Java文件的行数
	 * @param fIn
	 * @return
	 * @throws IOException
	 */
	private static int countLines(File fIn) throws IOException{
		int counts = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(fIn);
			br = new BufferedReader(fr);
			// Each readLine result counts one line, so a last line without a line break still
			// counts and an empty file gives 0. A read error keeps the count reached so far.
			while (br.readLine() != null) {
				counts++;
			}
		}catch(Exception e){
			
		} finally {
			if (fr != null)
				fr.close();
			if (br != null)
				br.close();
		}
		return counts;
	}
}
