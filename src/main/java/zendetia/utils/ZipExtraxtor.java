package zendetia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

public class ZipExtraxtor {

	public static class MyExtractCallback implements IArchiveExtractCallback {
		final String destPath;
		final String filename;
		int hash = 0;
		int size = 0;
		private int index;
		private IInArchive inArchive;

		public MyExtractCallback(IInArchive inArchive, String filename2, String destPath2) {
			this.inArchive = inArchive;
			filename = filename2;
			destPath = destPath2;

		}

		@Override
		public ISequentialOutStream getStream(int index, ExtractAskMode extractAskMode) throws SevenZipException {
			this.index = index;

			if (extractAskMode != ExtractAskMode.EXTRACT) {
				return null;
			}

			return new ISequentialOutStream() {
				@Override
				public int write(byte[] data) throws SevenZipException {
					FileOutputStream fos = null;
					try {
						// Write to file
						// Hashcode calculation
						hash ^= Arrays.hashCode(data);
						size += data.length;
						fos = new FileOutputStream(new File(destPath, filename), true);
						fos.write(data);
					} catch (IOException e) {

						e.printStackTrace();
						throw new SevenZipException();
					} finally {

						try {
							if (fos != null) {
								fos.flush();
								fos.close();

							}
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}

					return data.length; // Return amount of consumed data
				}
			};
		}

		@Override
		public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {
		}

		@Override
		public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {

			if (extractOperationResult != ExtractOperationResult.OK) {
				System.err.println("Extraction error");
			} else {
				hash = 0;
				size = 0;
			}
		}

		@Override
		public void setCompleted(long completeValue) throws SevenZipException {
		}

		@Override
		public void setTotal(long total) throws SevenZipException {
		}

	}

	public ArrayList<String> extractZip(final String inputFile, final String destPath) {
		ArrayList<String> files = new ArrayList<String>();
		IInArchive inArchive = null;
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(inputFile, "r");
			SevenZip.initSevenZipFromPlatformJAR(); // once; an extraction meanwhile waits for it instead of failing
			inArchive = SevenZip.openInArchive(null, // autodetect archive type
					new RandomAccessFileInStream(randomAccessFile));
			int[] in = new int[inArchive.getNumberOfItems()];

			for (int i = 0; i < in.length; i++) {
				if (!(Boolean) inArchive.getProperty(i, PropID.IS_FOLDER)) {
					String filename = inArchive.getProperty(i, PropID.PATH).toString();

					// entries that would land outside the destination folder are skipped
					if (!isInsideFolder(destPath, filename)) {
						System.err.println("Skipping entry outside destination: " + filename);
						continue;
					}

					int[] hash = new int[] { i };

					File destFile = new File(destPath + filename);

					// files already present are not extracted again
					if (!destFile.exists()) {
						destFile.getParentFile().mkdirs();
						inArchive.extract(hash, false, // Non-test mode
								new MyExtractCallback(inArchive, filename, destPath));
					}
					files.add(filename);
				}
			}
		} catch (Exception e) {
			System.err.println("Error occurs: " + e);
		} finally {
			if (inArchive != null) {
				try {
					inArchive.close();
				} catch (SevenZipException e) {
					System.err.println("Error closing archive: " + e);
				}
			}
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					System.err.println("Error closing file: " + e);
				}
			}
		}
		return files;
	}

	private static boolean isInsideFolder(String destPath, String filename) throws IOException {
		File base = new File(destPath, "").getCanonicalFile();
		File target = new File(destPath, filename).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}
}
