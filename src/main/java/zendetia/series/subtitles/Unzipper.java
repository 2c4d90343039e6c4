/*
 * Extracts the file entries of a downloaded subtitle archive, its type detected by 7-Zip-JBinding,
 * and names each one by the RenamingRule preference. For every entry the episode code, version
 * tags and marker tags are read from its name. The entry is then filtered by the format and
 * version filter preferences, matched against an episode list fetched once per instance, and
 * written through MyExtractCallback into the target or a season folder. With doppio set, a second
 * copy tagged [720p] may be written, and each extracted file may start a transcoding thread.
 * extract returns counts and deletes the archive when no entry failed.
 */
package zendetia.series.subtitles;

import zendetia.core.UI;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.objects.Episode;
import zendetia.series.transcoder.VideoTranscoder;
import zendetia.series.utils.CodeFinder;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * This class extract a downloaded subtitle file. It contains a method to rename
 * subtitles according to TV Series renaming rules.
 * 
 */
public class Unzipper {

	/**
	 * Used for the alias, the episode list lookup and the transcoding check.
	 */
	String serial_name = "";

	/**
	 * When set, the matching tokens are stripped from entry names and the quality tag is chosen;
	 * if both are true, [WEB-DL] wins because it is assigned last.
	 */
	boolean hd = false, webdl = false;

	/**
	 * Rebuilt by each extract call: first the number of entries that passed the filters, then,
	 * only when no extraction failed, the number skipped as already existing.
	 */
	ArrayList<Integer> codici = new ArrayList<Integer>();

	boolean show_message = true;

	StringBuilder builder;

	/**
	 * Fetched only while empty, so later extract calls on the same instance reuse the first list.
	 */
	ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();

	// 1 - ITASA; 2 - SUBSFACTORY
	int provider = 1;

	/**
	 * When true, an entry's first file drops its version and quality tags and a second copy tagged
	 * [720p] is written, unless its code is in hd_exists.
	 */
	boolean doppio = false;

	/**
	 * Creates a new Unzipper.
	 * @param serialName Name of serial
	 * @param hdEnabled Is subtitle for a HD video?
	 * @param webdlEnabled These subtitle is for WEB-DL videos?
	 * @param showMessages Show message? if false information about renaming will
	 * 		be written in builder.
	 * @param messageBuilder Builder to use for write renaming information
	 * @param providerId Id of provider: 1 is ITASA; 2 is Subsfactory
	 * @param doubleEnabled Double subtitle downloaded?
	 */
	public Unzipper(String serialName, boolean hdEnabled, boolean webdlEnabled,
			boolean showMessages, StringBuilder messageBuilder, int providerId,
			boolean doubleEnabled) {
		serial_name = serialName;
		hd = hdEnabled;
		webdl = webdlEnabled;
		show_message = showMessages;
		builder = messageBuilder;
		provider = providerId;
		doppio = doubleEnabled;
	}
	
	/**
	 * Codes of entries whose name had a 720p token after the episode code; it persists across
	 * calls, and only entries handled earlier are known when the doubled copy is decided.
	 */
	ArrayList<String> hd_exists = new ArrayList<String>();

	/**
	 * Extract subtitle file to defined path <i>extractPath</i> and then rename
	 * according to rules defined in UI.node.get("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]")
	 * 
	 * @param file File with subtitles(a RAR usually)
	 * @param extractPath Path to extract subtitles files
	 * @return List of integers with number of downloaded and number of
	 *         existing subtitles.
	 * @throws Exception There may be thrown exceptions of kind IOException
	 */
	public ArrayList<Integer> extract(File file, String extractPath) throws Exception {
		IInArchive inArchive = null;
		RandomAccessFile randomAccessFile = null;
		randomAccessFile = new RandomAccessFile(file, "r");
		int existing = 0, sub_count = 0;
		boolean ok = true;

		SeriesUtilities su = new SeriesUtilities();
		// The alias replaces SeriesName in the renaming rule.
		String alias = su.getAlias(serial_name);

		codici = new ArrayList<>();

		try {
			// A trailing comma is appended, so the filter strings are never empty; with no filters
			// set the tokenizer below simply yields no tokens.
			String subtitleFilters = UI.node.get("SubtitleVersionFilters", "") + ",";
			String subtitleFormatFilters = UI.node.get("SubtitleFormatFilters", "") + ",";

			String partial_name = "";

			// The preference picks which parser supplies the episode list; the default is TVRage.
			if (UI.node.get("SeriesRenamerSource", "TVRage").equals("TVRage")) {
				TVRageParser sr = new TVRageParser();
				if (listaEpisodi.size() == 0) {
					listaEpisodi = sr.getEpisodeList(serial_name, false);
				}
			} else {
				TVDBParser tvdb = new TVDBParser();
				if (listaEpisodi.size() == 0) {
					listaEpisodi = tvdb.getEpisodeList(serial_name);
				}
			}

			// Open archive
			SevenZip.initSevenZipFromPlatformJAR(); // once; an extraction meanwhile waits for it instead of failing
			inArchive = SevenZip.openInArchive(null, // Autodetect archive type
					new RandomAccessFileInStream(randomAccessFile));

			int itemCount = inArchive.getNumberOfItems();

			for (int i = 0; i < itemCount; i++) {
				boolean hdfound = false;
				// Folder entries are skipped; only files are extracted.
				if ((Boolean) inArchive.getProperty(i, PropID.IS_FOLDER) == false) {

					// Read anew for each entry, because its placeholders are replaced in place
					// below. With the default rule the markers become "SeriesName 00x00 -
					// EpisodeTitle [version] [quality]".
					String prw = UI.node.get("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");
					prw = prw.replaceAll("space", " ").replaceAll("none", "").replaceAll("\\|", "");

					String sottotitolo = inArchive.getProperty(i, PropID.PATH).toString();
					// Base name in its original case, kept as the output name when no episode
					// matches.
					String output_name = sottotitolo.substring(Math.max(sottotitolo.lastIndexOf('/'), sottotitolo.lastIndexOf('\\')) + 1);

					if (!sottotitolo.startsWith("__MACOSX")) {

						boolean goOn = true;

						partial_name = "";

						// Later marker and token matching works on the lower-case name only.
						sottotitolo = sottotitolo.toLowerCase();

						// estraggo solo il nome del file verificando se è
						// presente
						// o meno un percorso
						if (sottotitolo.contains("\\")) {
							sottotitolo = sottotitolo.substring(sottotitolo.lastIndexOf("\\") + 1, sottotitolo.length());
						}

						String code = "", version = "", appendix = "";

						// "notag." is removed before "tag." is tested, since it contains it:
						// "x.notag.srt" gives only " [NOTAG]", while a name with both "karaoke."
						// and "tag." gets both tags in that order.
						if (sottotitolo.contains("karaoke.")) {
							sottotitolo = sottotitolo.replace("karaoke.", "");
							appendix += " [KARAOKE]";
						}
						if (sottotitolo.contains("notag.")) {
							sottotitolo = sottotitolo.replace("notag.", "");
							appendix += " [NOTAG]";
						}
						if (sottotitolo.contains("tag.")) {
							sottotitolo = sottotitolo.replace("tag.", "");
							appendix += " [TAG]";
						}

						// ricerco l'estenzione
						String estensione = sottotitolo.lastIndexOf(".") >= 0 ? sottotitolo.substring(sottotitolo.lastIndexOf("."), sottotitolo.length()) : "";

						// A plain substring test on the comma list: with filters "ass," an ".ass"
						// entry is skipped, and an empty extension matches any list, so names
						// without a dot are skipped too.
						if (subtitleFormatFilters.contains(estensione.replace(".", ""))) {
							goOn = false;
						}

						String codeOriginal = "";

						// Plain substring removals in this order, so "sub" and "ita" are also cut
						// from inside words; longer markers go first so they are removed whole.
						sottotitolo = sottotitolo.replace(estensione, "").replace("[sub.ita]", "").replace("[www.subsfactory.it]", "").replace("subsfactory", "").replace("itasa", "").replace("sub", "").replace("ita", "").replace("noways", "");

						if (hd) {
							sottotitolo = sottotitolo.replace("720p", "");
						}

						if (webdl) {
							sottotitolo = sottotitolo.replace("web-dl", "").replace("web.dl", "");
						}

						// A token matching s01e02 or s01e02-03, in either case, sets code; later
						// tokens not equal to its CodeFinder form add a bracketed upper-case
						// version tag, except 720p, which stays lower case and sets hdfound.
						// Example: "show.s01e02.lol.720p" gives code "s01e02" and version
						// "[LOL][720p]".
						StringTokenizer st = new StringTokenizer(sottotitolo, ".");

						boolean code_found = false;

						while (st.hasMoreTokens()) {
							String sigla = st.nextToken();

							if (code_found) {
								if (!sigla.toLowerCase().equals(CodeFinder.getCode(code))) {
									if (!sigla.equals("720p")) {
										version += "[" + sigla.toUpperCase() + "]";
									} else {
										version += "[" + sigla + "]";
										hdfound = true;
									}
								}
							}

							if (Pattern.matches("[sS]\\d\\d[eE]\\d\\d-*\\d*",
									sigla)) {
								code = sigla;
								codeOriginal = sigla;
								code_found = true;
							}
						}

						if (hdfound) {
							hd_exists.add(code);
						}
						
						// Chosen only from the constructor flags, not from the entry name.
						String quality = "";

						if (hd) {
							quality = "[720p]";
						}

						if (webdl) {
							quality = "[WEB-DL]";
						}

						// Each filter is wrapped in brackets and compared with the whole version
						// string, ignoring case, or searched in the marker tags; filter "lol"
						// skips version "[LOL]" but not "[LOL][720p]".
						if (subtitleFilters.length() != 0) {
							StringTokenizer st2 = new StringTokenizer(subtitleFilters, ",");
							while (st2.hasMoreTokens()) {
								String sc = "[" + st2.nextToken().trim() + "]";
								if ((version.equalsIgnoreCase(sc))
										|| (appendix.toLowerCase().contains(sc.toLowerCase()))) {
									// exclude subtitle
									goOn = false;
									break;
								}
							}
						}

						if (goOn) {
							// Counted before the existence check, so an entry skipped as existing
							// is counted here and in existing as well.
							sub_count++;

							String rextractPath = extractPath;

							if (code.length() != 0) {
								String cr = CodeFinder.getCode(code);

								String code_orig = cr;

								// The first episode whose id contains cr wins; for a range code
								// only the part before "-" is matched, while code_orig keeps the
								// whole range for the name.
								for (Episode p : listaEpisodi) {

									if (cr.contains("-")) {
										cr = cr.substring(0, cr.indexOf("-"));
									}

									if (p.getIdNumber().contains(cr)) {
										prw = prw.replace("SeriesName", alias);

										prw = prw.replace("00x00", code_orig);

										prw = prw.replace("s00e00", codeOriginal);

										prw = prw.replace("S00E00", codeOriginal.toUpperCase());

										String epname = p.getEpisodeName();

										// For a double episode, a name ending " (1)" loses that
										// suffix; otherwise the next list entry's name is
										// appended, e.g. "Pilot" becomes "Pilot - Part Two".
										if (code_orig.contains("-")) {

											if (epname.endsWith(" (1)")) {
												epname = epname.replace(" (1)", "");
											} else if (listaEpisodi.indexOf(p) + 1 < listaEpisodi.size()) {
												epname += " - " + listaEpisodi.get(listaEpisodi.indexOf(p) + 1).getEpisodeName();
											}
										}

										prw = prw.replace("EpisodeTitle", epname);

										// Name without version and quality, used for the doubled
										// copy and, when doppio is set, for the first file.
										partial_name = prw.replace("[version]", "").replace("[quality]", "");
										partial_name = partial_name.trim();
										
										// When doppio is set, only a version of exactly "[720p]"
										// keeps its tags.
										if (!version.equals("[720p]") && (doppio)) {
											prw = partial_name;
										} else {
											prw = prw.replace("[version]", version);
											prw = prw.replace("[quality]", quality);		
										}

										// Removes gaps left by empty placeholders; one pass turns
										// each pair into one, so three spaces become two.
										prw = prw.replaceAll("  ", " ");
										output_name = prw.trim();

										output_name += appendix;

										// The suffix applies only to provider 2 and can be turned
										// off by AddSubSuffix.
										if (provider == 2) {
											if (UI.node.getBoolean("AddSubSuffix", true)) {
												output_name += " [SF]";
											}
										}

										output_name = EscapeCharacters.escape(output_name + estensione);

										break;
									}
								}

								// Outside the default subtitle directory a season folder is added
								// when WriteStorageSeasonFolder is on, its number being the part
								// of cr before "x"; both branches end the path with a separator,
								// which MyExtractCallback needs because it joins path and name
								// directly.
								if (!extractPath.equals(UI.node.get(
										"SubDirectory", System.getProperty("user.home") + "/Serial") + "/")) {
									if (UI.node.getBoolean(
											"WriteStorageSeasonFolder", true)) {
										rextractPath = extractPath
												+ "/"
												+ UI.node.get(
														"seasonFolderName",
														"Season ")
												+ cr.substring(0, cr.indexOf("x"))
												+ "/";
									} else {
										rextractPath = extractPath + "/";
									}
								}

								File extractP = new File(rextractPath);
								if (!extractP.exists()) {
									// mkdir creates one level only; the callback's mkdirs covers
									// deeper paths.
									extractP.mkdir();
								}

							}

							File decompressFile = new File(rextractPath,
									output_name);

							// Unless Overwrite is on, an existing file is reported in a dialog or
							// in builder, counted, and the archive file is deleted before the next
							// entry.
							if (decompressFile.exists()
									&& !UI.node.getBoolean("Overwrite", false)) {
								// c'è già un file di sottotitoli con lo stesso
								// nome...
								if (show_message) {
									JOptionPane
											.showMessageDialog(
													null,
													rextractPath
													+ output_name
													+ " "
													+ MSG.getString("TVSeriesTab.sub.subExisting"));
								} else {
									builder.append(rextractPath
											+ output_name
											+ " "
											+ MSG.getString("TVSeriesTab.sub.subExisting")
											+ "<br>");
								}
								existing++;
								file.delete();
								continue;
							} else {

								try {
									// Removed first because the callback appends to the target
									// file.
									decompressFile.delete();

									// Extracts just this entry, not in test mode.
									final int[] hash = new int[] { i };

									inArchive.extract(hash, false,
											new MyExtractCallback(
													inArchive,
													rextractPath,
													output_name));

									// Runs per extracted file on its own thread, so transcoding
									// overlaps the remaining extraction; it acts only when
									// transcodeVideo asks for all files, or for selected series
									// and this series is enabled.
									Runnable r = new Runnable() {

										@Override
										public void run() {
											if (!UI.node.get("transcodeVideo", "Do not transcode").equals(
													"Do not transcode")) {

												if ((UI.node.get("transcodeVideo", "Do not transcode").equals(
														"Transcode all video files"))
														|| (UI.node.get("transcodeVideo", "Do not transcode").equals(
																"Transcode selected TVSeries only") && SeriesUtilities.isTranscodingEnabled(serial_name))) {
													VideoTranscoder vt = new VideoTranscoder();

													if (decompressFile
															.getPath()
															.length() != 0) {
														vt.encodeVideo(
																decompressFile.getPath(),
																false);
													} else {
														vt.encodeVideo(
																decompressFile
																.getPath(),
																false);
													}
												}
											}
										}

									};

									Thread t = new Thread(r);
									t.start();
									
									//controllo doppio file
									if (doppio && partial_name.length() != 0) {

										// The copy reuses partial_name with [720p] and the same
										// extension, is extracted again from the same entry and
										// counts as one more subtitle.
										if (!hd_exists.contains(code)) {	
											String double_name = partial_name + " [720p]";
											if (provider == 2) {
												if (UI.node.getBoolean("AddSubSuffix", true)) {
													double_name += " [SF]";
												}
											}
											
											double_name += estensione;
											File df = new File(rextractPath, double_name);
											if (df.exists()) {
												df.delete();
											}												
											
											inArchive.extract(hash, false,
													new MyExtractCallback(
															inArchive,
															rextractPath,
															double_name));
											sub_count++;
										}
									}
								} catch (Exception e) {
									// A failure leaves the archive in place and omits the existing
									// count from the result.
									ok = false;
									JOptionPane.showMessageDialog(null,
											MSG.getString("Unzipper.error") + ": "
													+ e.getMessage(), "error",
													JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					}
				}
			}

			// Reached only when the loop ends without an uncaught exception.
			codici.add(sub_count);
		} finally {

			if (inArchive != null) {
				inArchive.close();
			}
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}

		// Deleting the archive is skipped when any entry failed.
		if (ok) {
			file.delete();
			codici.add(existing);
		}

		return codici;
	}

	/**
	 * Only getStream does work; the other callback methods are empty, so progress and per-entry
	 * results are ignored.
	 */
	public static class MyExtractCallback implements IArchiveExtractCallback {

		final String filename;

		final String extractPath;

		public MyExtractCallback(IInArchive inArchive,
				String extractPath, String fileName) {
			filename = fileName;
			this.extractPath = extractPath;
		}

		public ISequentialOutStream getStream(int index,
				ExtractAskMode extractAskMode) throws SevenZipException {

			// The library may call write several times per entry; each call reopens the target in
			// append mode and adds the chunk, so extractPath must end with a separator because it
			// is joined to the name directly.
			return new ISequentialOutStream() {
				public int write(byte[] data) throws SevenZipException {
					FileOutputStream fos = null;
					try {

						File dir = new File(extractPath);
						File path = new File(extractPath + filename);
						// mkdirs creates every missing level.
						if (!dir.exists()) {
							dir.mkdirs();
						}
						if (!path.exists()) {
							path.createNewFile();
						}

						// Write to file
						fos = new FileOutputStream(path, true);
						fos.write(data);

					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null,
								MSG.getString("Unzipper.error") + ": "
										+ e.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
						throw new SevenZipException(e.getMessage(), e);
					} finally {
						try {
							if (fos != null) {
								fos.flush();
								fos.close();
							}
						} catch (IOException e) {
							JOptionPane.showMessageDialog(null, e.getMessage(),
									"error", JOptionPane.ERROR_MESSAGE);
							throw new SevenZipException(e.getMessage(), e);
						}
					}
					// A write error is passed to the library as an exception, so the extraction
					// of this entry fails.
					return data.length; // Return amount of consumed data
				}
			};
		}

		public void prepareOperation(ExtractAskMode extractAskMode)
				throws SevenZipException {

		}

		public void setOperationResult(ExtractOperationResult extractOperationResult)
				throws SevenZipException {

		}

		public void setCompleted(long completeValue) throws SevenZipException {

		}

		public void setTotal(long total) throws SevenZipException {

		}

	}
}
