package com.sl.surveyor.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class FileUtils {
	
	private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

	
	/**
	 * Copies a file to the destination file, replacing it, and keeps the modification time.
	 * @return the destination file
	 */
	public static File copyFile(File in, File out) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(in, out);
		return out;
	}

	public static File copyFileToDirectory(File in, File outDir) throws IOException {
		return copyFile(in, new File(outDir, in.getName()));
	}
	
	public static File copyFileToDirectory(File in, File outDir, boolean logNotFound) throws IOException {
		return copyFileToDirectory(in, outDir, logNotFound, true);
	}
	
	public static File copyFileToDirectory(File in, File outDir, boolean logNotFound, boolean overwrite) throws IOException {
		// make sure that the in file exists
		if (in.isFile()) {
			File destFile = new File(outDir, in.getName());
			// copy the file if we can overwrite 
			// or the file does not exist in the destination
			if (overwrite || !destFile.exists()) {
				return copyFile(in, destFile);
			}
		} else if (logNotFound) {
			logger.warn("Problem with source file: " + in.getPath());
		}
		
		// Returned when the source is not a regular file, or when the target exists and overwrite
		// is false.
		return null;
	}
	
	public static void copyDirectory(File srcDir, File destDir) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
	}
	
	/**
	 * Copies all of the src dir to the destination dir filtering with the supplied filters
	 * @param srcDir the source directory
	 * @param destDir the destination directory
	 * @param fileFilter the file filter
	 * @param dirFilter the directory filter
	 * @throws IOException
	 */
	public static void copyDirectory(File srcDir, File destDir, FilenameFilter fileFilter, FilenameFilter dirFilter) throws IOException {
		//create the new dir
		destDir.mkdir();
		
		//copy all of the files
		for (File fileToCopy : srcDir.listFiles(fileFilter)) {
			copyFileToDirectory(fileToCopy, destDir);
		}

		//copy all of the subdirs and their files
		for (File subDirToCopy : srcDir.listFiles(dirFilter)) {
			File newSubDir = new File(destDir, subDirToCopy.getName());
			copyDirectory(subDirToCopy, newSubDir, fileFilter, dirFilter);
		}
	}
	

	
	public static void saveToFile(InputStream in, File fout) throws IOException {
		// The whole stream is buffered first, so the file is not opened or truncated if reading
		// fails; "in" is left open for the caller.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read = 0;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		
		saveToFile(out.toByteArray(), fout);
	}
	
	public static void saveToFile(byte [] bytes, File fout) throws IOException {

		FileOutputStream fop = new FileOutputStream(fout);

		fop.write(bytes);
		fop.flush();
		fop.close();
	}
	

	
	public static void saveToFile(String string, File destFile, String charEncoding) throws IOException {
	    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(destFile), charEncoding);
	    BufferedWriter bw = new BufferedWriter(out);        
	    bw.write(string);
	    bw.close();        
	}
	
	public static String loadFromFile(File srcFile, String charEncoding) throws IOException {
		StringBuffer ret = new StringBuffer();
		
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), charEncoding));
		String str;
		while ((str = br.readLine()) != null) {
			// Every line, the last included, gets '\n', so "\r\n" becomes "\n" and an empty file
			// gives "".
			ret.append(str);
			ret.append('\n');
		}
		br.close();
		
		return ret.toString();
	}
	
	public static String loadFromFile(File file) throws IOException {
		// Uses the platform default charset, so the result can differ between machines.
		return loadFromFile(file, Charset.defaultCharset().name());
	}
	
	public static void writeXmlFile(Document doc, File outfile) throws TransformerConfigurationException, TransformerException, FileNotFoundException {
		Source source = new DOMSource(doc);
		FileOutputStream fout = new FileOutputStream(outfile);
		Result result = new StreamResult(fout);
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// INDENT alone does not set the width; this key sets two spaces per level.
		xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		xformer.transform(source, result);
		try {
			fout.close();
		} catch (IOException e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}
	

	
	/**
	 * Recursively deletes the files.
	 * @param dir the dir to delete
	 * @return true if it deleted all the files, otherwise false
	 */
	public static boolean deleteDir(File dir) {
		boolean success = true;
		if (dir.isDirectory()) {

			String[] children = dir.list();

			for (String child : children) {
				File fileToDelete = new File(dir, child);
				boolean childSuccess = FileUtils.deleteDir(fileToDelete);
				if (!childSuccess) {
					success = false;
				}
			}
		}

		// The directory is now empty so delete it
		if (success) {
			success = dir.delete();
			if (!success) {
				logger.info("Failed to delete: " + dir);
			}
		}

		return success;
	}
	
	public static void deleteOnExit(File dir){
		// deleteOnExit removes paths in reverse order of registration, so the directory is
		// registered before its contents and is deleted after them.
		dir.deleteOnExit(); //delete the file on exit
		if (dir.isDirectory()) {
			for (File file: dir.listFiles()){
				deleteOnExit(file); //delete the contents on exit
			}
			
		}
	}
	
	public static void copyToStream(File file, OutputStream out) throws IOException {
		FileInputStream fileIn = new FileInputStream(file);
		
		IOUtils.copy(fileIn, out);
		fileIn.close();
	}
	
	public static File createTempDir(String prefix) {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		
		File ret = null;
		int i = 0;
		// Tries prefix0, prefix1, ... until mkdir creates one; existing names are skipped because
		// mkdir returns false for them.
		while (ret == null) {
			try {
				String name = prefix + i;
				File newDir = new File(tmpDir, name);
				if (newDir.mkdir()) {
					ret = newDir;
				}
			} catch (Exception e) {
				logger.warn("Error creating temp dir: " + e.getMessage());
				logger.debug("", e);
			}
			i++;
		}
		
		return ret;
	}
	
	public static void zip(Collection<File> files, ZipOutputStream out) throws IOException {
		for (File f : files) {
			if (f.isDirectory()) {
				continue;
			}
			
			// Only the bare file name is stored, so two files with the same name from different
			// folders give a duplicate entry, which ZipOutputStream rejects.
			ZipEntry anEntry = new ZipEntry(f.getName());
			// putNextEntry closes the previous entry; the caller still has to finish or close the
			// stream.
			out.putNextEntry(anEntry);
			copyToStream(f, out);
		}
	}
	
	public static Map<String, byte[]> unzipToMap(ZipInputStream zin) throws IOException {
		Map<String, byte[]> ret = new HashMap<String, byte[]>();
		
		ZipEntry e = zin.getNextEntry();
		while (e != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = zin.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			
			// A later entry with the same name replaces an earlier one.
			ret.put(e.getName(), out.toByteArray());

			e = zin.getNextEntry();
		}
		// Closes the stream passed in, so the caller must not reuse it.
		zin.close();
		return ret;
	}
	
	public static Map<String, byte[]> unzipToMap(byte[] zippedBytes) throws IOException {
		return unzipToMap(new ZipInputStream(new ByteArrayInputStream(zippedBytes)));
	}
	
	public static void addZipEntry(ZipOutputStream out, String filename, byte[] bytes) throws IOException{
		out.putNextEntry(new ZipEntry(filename));
		out.write(bytes);
		out.closeEntry();
	}
	
	public static void unzipToDirectory(byte[] zippedBytes, File unzipDir) throws IOException {
		//create the unzip dir
		if (!unzipDir.mkdirs()) {
			throw new RuntimeException("Unable to create dir " + unzipDir);
		}
		
		final ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zippedBytes));

		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			File unzippedFile = new File(unzipDir, entry.getName());
			// reject entries that would end up outside of the unzip dir
			if (!unzippedFile.getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
				in.close();
				throw new IOException("Entry is outside of the target dir: " + entry.getName());
			}
			// Parents are created for every entry, so files nested in folders unpack even when the
			// archive holds no separate directory entries.
			unzippedFile.getParentFile().mkdirs();
			if (entry.isDirectory()) {
				continue;
			}
			
			FileOutputStream fos = new FileOutputStream(unzippedFile);
			// ZipInputStream reports end of stream at the end of the current entry, so this copies
			// one entry only; closing "in" here would end the loop.
			IOUtils.copy(in, fos); // save the unzipped file
			fos.flush();
			fos.close();
		}

		in.close();
	}


	/** * Sorting of in a list: First, the directories, second, the files. */
	public static List<File> getFiles(File dir) {
		List<File> ret = new ArrayList<File>();
		for (File f : dir.listFiles()) {
			ret.add(f);
		}
		Collections.sort(ret, new FileComparator());
		return ret;
	}

	/** * Sorting of the files for display: first the directories, then the files. */
	public static class FileComparator implements Comparator<File> {
		public int compare(File o1, File o2) {
			// Directories first, then names compared ignoring case.
			if (o1.isDirectory() == o2.isDirectory())
				return o1.getName().compareToIgnoreCase(o2.getName());
			if (o1.isDirectory())
				return -1;
			return 1;
		}
	}


	public static boolean isGraphicFile(File file) {
		boolean ret = false;
		String fnsuffix = FileUtils.getFileNameSuffix(file.getName());
		// Only these four suffixes count, compared case-insensitively.
		if (fnsuffix.equalsIgnoreCase("png") || fnsuffix.equalsIgnoreCase("gif")
		   || fnsuffix.equalsIgnoreCase("jpeg") || fnsuffix.equalsIgnoreCase("jpg")) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns the file name suffix of the supplied filename. An empty suffix is returned if the supplied
	 * name does not contain a final '.' or this is the last character of the name.
	 * @param fileName long filename
	 * @return filename suffix
	 */
	public static String getFileNameSuffix(String fileName) {
		if (fileName == null) {
			throw new IllegalArgumentException("file name == null");
		}
		int pos = fileName.lastIndexOf('.');
		// pos > 0 gives hidden names no suffix: "a.tar.gz" -> "gz", ".bashrc" -> "", "a." -> "".
		if ((pos > 0) && (pos < (fileName.length() - 1))) {
			return fileName.substring(pos + 1);
		}
		else {
			return "";
		}
	}	
	
	/**
	 * Read the file content as bytes
	 * 
	 * @param file
	 *            The file to read.
	 * @return The content as bytes.
	 * @throws IOException
	 */
	public static byte[] readFileAsBytes(File file) throws IOException {
		try (RandomAccessFile accessFile = new RandomAccessFile(file, "r")) {
			// The size is read once at open and the whole file is held in memory.
			byte[] bytes = new byte[(int) accessFile.length()];
			accessFile.readFully(bytes);
			return bytes;
		}

	}
	
	/**
	 * Write bytes to a file.
	 * 
	 * @param bytes
	 *            The bytes to write.
	 * @param file
	 *            The file to write the bytes to.
	 * @throws IOException
	 */
	public static void writeFile(byte[] bytes, File file) throws IOException {
		try (RandomAccessFile accessFile = new RandomAccessFile(file, "rw")) {
			accessFile.write(bytes);
			accessFile.setLength(bytes.length);
		}
	}
	
	/**
	 * Zips the folder to the zip file
	 * @param folderToZip the folder to zip
	 * @param zipName the full path to zip file
	 * @throws Exception if failed
	 */
	public static void zipFolder(String folderToZip, String zipName) throws Exception {
		zipFolder(Paths.get(folderToZip), Paths.get(zipName));
	}
	
	/**
	 * Zips the folder
	 * @param sourceFolderPath the folder to zip
	 * @param zipPath the zip file
	 * @throws Exception
	 */
	public static void zipFolder(final Path sourceFolderPath, Path zipPath) throws Exception {
		final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()));
		Files.walkFileTree(sourceFolderPath, new SimpleFileVisitor<Path>() {
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Entry names are relative to the source folder; only files are visited, so empty
				// folders are not stored.
				zos.putNextEntry(new ZipEntry(sourceFolderPath.relativize(file).toString()));
				Files.copy(file, zos);
				zos.closeEntry();
				return FileVisitResult.CONTINUE;
			}
		});
		zos.close();
	}
	
	public static void deleteTempFiles() {
		File folder = new File(System.getProperty("java.io.tmpdir"));
		if (folder.exists()) {
			File[] listAllFiles = folder.listFiles();
			// let's delete the files that are are too old.
			long deleteBefore = System.currentTimeMillis() - 1000 * 60 * 60 *2;
			// Covers the whole temp directory, not only files made here; non-empty directories
			// fail to delete and are logged.
			for (File listFile : listAllFiles) {
				if (listFile.lastModified() < deleteBefore) {
					if (!listFile.delete()) {
						logger.error("Cannot delete " + listFile.getPath());
					}
				}
			}
		}
	}
}
