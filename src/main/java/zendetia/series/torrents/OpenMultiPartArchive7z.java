package zendetia.series.torrents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

/**
 * Extracts a RAR archive split in volumes (name.rar + name.r00..., or name.part1.rar...) with
 * sevenzipjbinding, which asks for each volume through the open callback.
 */
public class OpenMultiPartArchive7z {

	static final Pattern PART = Pattern.compile("(?i)(.*\\.part)\\d+(\\.rar)");
	static final Pattern VIDEO = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm)");

	/** Opens the volumes by name as the archive asks for them, and keeps them to close later. */
	static class VolumeCallback implements IArchiveOpenVolumeCallback, IArchiveOpenCallback {
		final List<RandomAccessFile> opened = new ArrayList<RandomAccessFile>();
		String name;

		public Object getProperty(PropID propID) throws SevenZipException {
			return propID == PropID.NAME ? name : null;
		}

		public IInStream getStream(String filename) throws SevenZipException {
			try
			{
				RandomAccessFile raf = new RandomAccessFile(filename, "r");
				opened.add(raf);
				name = filename;
				return new RandomAccessFileInStream(raf);
			}
			catch (IOException e)
			{
				return null; // the volume does not exist: the archive stops asking
			}
		}

		public void setTotal(Long files, Long bytes) {
		}

		public void setCompleted(Long files, Long bytes) {
		}
	}

	/**
	 * Extracts rarFile and its other volumes into destDir, then renames the extracted videos with
	 * the series name kept in tempDir. Returns true when the extraction failed.
	 */
	public static boolean extractRar(String rarFile, String destDir, String tempDir) {
		Matcher m = PART.matcher(rarFile);
		if (m.matches())
		{
			for (File f : new File(rarFile).getParentFile().listFiles())
			{
				Matcher mf = PART.matcher(f.getPath());
				if (mf.matches() && mf.group(1).equals(m.group(1)) && f.getName().matches("(?i).*\\.part0*1\\.rar")) rarFile = f.getPath();
			}
		}
		VolumeCallback callback = new VolumeCallback();
		IInArchive inArchive = null;
		try
		{
			SevenZip.initSevenZipFromPlatformJAR(); // once; an extraction meanwhile waits for it instead of failing
			inArchive = SevenZip.openInArchive(null, callback.getStream(rarFile), callback);
			File base = new File(destDir).getCanonicalFile();
			for (ISimpleInArchiveItem item : inArchive.getSimpleInterface().getArchiveItems())
			{
				if (item.isFolder()) continue;
				File out = new File(base, item.getPath()).getCanonicalFile();
				if (!out.toPath().startsWith(base.toPath())) continue; // entries outside destDir are skipped
				out.getParentFile().mkdirs();
				final FileOutputStream fos = new FileOutputStream(out);
				ExtractOperationResult result;
				try
				{
					result = item.extractSlow(new ISequentialOutStream() {
						public int write(byte[] data) throws SevenZipException {
							try
							{
								fos.write(data);
							}
							catch (IOException e)
							{
								throw new SevenZipException(e);
							}
							return data.length;
						}
					});
				}
				finally
				{
					fos.close();
				}
				if (result != ExtractOperationResult.OK) return true;
				if (VIDEO.matcher(out.getName()).matches()) AzureusDownloader.renameTorrent(out.getPath(), tempDir);
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;
		}
		finally
		{
			try
			{
				if (inArchive != null) inArchive.close();
				for (RandomAccessFile raf : callback.opened) raf.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
