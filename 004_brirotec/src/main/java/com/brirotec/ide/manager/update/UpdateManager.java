/*
 * Checks an update server for a newer product version and guides the user through downloading it.
 * Settings come from update/server.txt under the start.home property, read as key=value lines by
 * readProperties, and canUpdate gates every path. update reads the server's version.txt and
 * compares version strings. It then warns that the version is below the server's lowest supported
 * one, resumes a pending download, or shows a prompt on the Swing event thread. That prompt may
 * start a DownThread and records in notPrompt.txt whether to ask again. autoUpdate, called
 * separately, applies a downloaded zip when notUpdated.txt exists, then relaunches the program and
 * exits.
 */
package com.brirotec.ide.manager.update;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.AppFrame;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.GMDfx;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.resources.ManageMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 * 检查是否有新版本，以及下载文件更新，根据product的不同检查的内容不同
 * 当前支持dfx、gex
 */
public class UpdateManager {
	/**
	 * Shared download window. When it is non-null, a manual check only shows it again and does not
	 * query the server. Nothing in this class assigns it.
	 */
	public static DownFrame df;

	public static void update(byte product) {
		update(product, false);
	}

	public static void autoCheckUpdate(byte product) {
		update(product, true);
	}

	public static boolean isOem(byte product) {
		// Product code 2 asks GMGex and code 1 asks GMDfx. Any other code is never treated as OEM.
		if (product == 2) {
			return GMGex.isOEM();
		} else if (product == 1) {
			return GMDfx.isOEM();
		}

		return false;
	}

	public static boolean canUpdate(byte product) {
		// Returns false for OEM builds, for the EE IDE, when start.home is missing, or when
		// server.txt has no url key. Any exception, such as a missing file, also gives false.
		if (isOem(product)) return false;
		if (AppFrame.isEEIDE()) return false;
		try {
			String installPath = System.getProperty("start.home");
			if (installPath == null || installPath.length() == 0) {
				return false;
			}

			// Backslashes become forward slashes, so every later path joined with "/" uses one
			// separator.
			installPath = StringUtils.replace(installPath, "\\", "/");
			String updatePath = installPath + "/update";
			HashMap map = readProperties(new FileInputStream(updatePath + "/server.txt"),
					false);
			String serverUrl = (String)map.get("url");
			if (serverUrl == null) return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static void update(final byte product, final boolean isAuto) {
		try {
			if (!canUpdate(product)) return;

			// canUpdate already checked start.home and server.txt. The file is read again here to
			// get the other keys.
			String installPath = System.getProperty("start.home");
			if (installPath == null || installPath.length() == 0) {
				return;
			}

			installPath = StringUtils.replace(installPath, "\\", "/");
			String updatePath = installPath + "/update";
			HashMap map = readProperties(new FileInputStream(updatePath + "/server.txt"),
					isAuto);
			final String serverUrl = (String)map.get("url");
			final String updateZip = (String)map.get("updateZip");
			final String restart1 = (String)map.get("restart");
			final String restart = StringUtils.replace(restart1, "\\", "/");
			final String downloadUrl = (String)map.get("downloadUrl");
			final String localVersion = (String)map.get("version");
			// An automatic check stops silently once notPrompt.txt exists.
			if (isAuto) {
				File f1 = new File(updatePath + "/notPrompt.txt");
				if (f1.exists()) return;
			} else {
				if (df != null) {
					df.show();
					return;
				}
			}

			URL url = new URL(serverUrl + "/version.txt");

			// If the server can't be reached, an automatic check only logs to stderr. A manual
			// check throws, so the outer catch shows the message to the user.
			try {
				map = readProperties(url.openStream(), isAuto);
			} catch (Throwable t) {
				if (isAuto) {
					System.err.println(ManageMsg.get().getMessage("update.noserver", serverUrl));
					return;
				} else {
					throw new Exception(ManageMsg.get().getMessage("update.noserver", serverUrl));
				}
			}
			final String serverVersion = (String)map.get("version");
			String lowest = (String)map.get("lowest");
			if (lowest == null) lowest = "0";

			// Versions are compared as strings, character by character, so "1.10" counts as lower
			// than "1.9". A missing lowest key becomes "0".
			if ((localVersion).compareTo(lowest) < 0) {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {						
					if (product == 1 && AppFrame.isEEIDE()) {
						JOptionPane.showMessageDialog(GV.appFrame, IdeCommonMessage.get().getMessage("update.eelowest"));
						return;
					}
						JOptionPane.showMessageDialog(GV.appFrame, ManageMsg.get().getMessage("update.lowest", downloadUrl));
					}
				});
				return;
			}

			if (serverVersion.compareTo(localVersion) > 0) {
				if (isAuto) {
					// A .tsk file named updateZip plus serverVersion marks a download that has not
					// finished. An automatic check resumes it without prompting.
					File taskFile = new File(updatePath + "/" + updateZip + serverVersion + ".tsk");
					if (taskFile.exists()) {
						DownThread dt = new DownThread(updatePath, serverUrl, updateZip, serverVersion,
									restart, isAuto);
						dt.start();
						return;
					}
				}
				// The release notes are fetched on the calling thread before the prompt is queued,
				// so the dialog doesn't wait on the network.
				final String newProps = lookupNewprop(serverUrl);
				final boolean isAuto1 = isAuto;
				final byte product1 = product;
				final String updatePath1 = updatePath;
				final String serverUrl1 = serverUrl;
				// The dialog runs on the event thread. YES starts the download, and afterwards the
				// "ask again" choice is saved either way.
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						DialogPrompt prompt = new DialogPrompt(GV.appFrame, serverVersion, localVersion, newProps, isAuto1, product1);
						prompt.show();
						if (prompt.getOption() == JOptionPane.YES_OPTION) {
							DownThread dt = new DownThread(updatePath1, serverUrl1, updateZip, serverVersion,
										restart, isAuto1);
							dt.start();
						}
						// 下次是否提醒
						boolean setPrompt = prompt.getPrompt();
						// Unchecked writes notPrompt.txt, which makes later automatic checks stop
						// at the earlier test. Checked deletes the file, so automatic checks
						// resume.
						if (!setPrompt) {
							PrintWriter pw = null;
							try {
								pw = new PrintWriter(new FileOutputStream(updatePath1 + "/notPrompt.txt"));
								pw.println("autoCheck=0");
								pw.flush();
							} catch (Throwable t) {
								try {
									pw.close();
								} catch (Exception e) {
								}
								return;
							}
							try {
								pw.close();
							} catch (Exception e) {
							}
						} else {
							new File(updatePath1 + "/notPrompt.txt")
								.delete();
						}
					}
				});
			} else {
				// Only a manual check reports that the installed version is already the latest.
				if (!isAuto) {
					SwingUtilities.invokeLater(new Thread() {
						public void run() {
							JOptionPane.showMessageDialog(GV.appFrame, ManageMsg.get().getMessage("update.islatest"));
						}
					});
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			GM.showException(t, true);
		}
	}

	public static boolean willConnectWebsite(byte product) {
		if (isOem(product)) return false;
		// Sequence type 1 always connects. Otherwise products 1 and 2 connect only when their own
		// function point 0 is false, and any other product connects.
		if (Sequence.getType(product) == 1) return true;
		if (product == 1) return !Sequence.getFunctionPoint(0);
		else if (product == 2) return !CalcCellSet.getFunctionPoint(0);
		else return true;
	}

	public static void autoUpdate(byte product) {
		boolean isAuto = true;
		try {
			String installPath = System.getProperty("start.home");
			if (installPath == null || installPath.length() == 0) {
				return;
			}

			installPath = StringUtils.replace(installPath, "\\", "/");
			String updatePath = installPath + "/update";
			if (!canUpdate(product)) return;
			HashMap map = readProperties(new FileInputStream(updatePath + "/server.txt"),
					isAuto);
			String serverUrl = (String)map.get("url");
			String updateZip = (String)map.get("updateZip");
			String restart = (String)map.get("restart");
			restart = StringUtils.replace(restart, "\\", "/");
			// notUpdated.txt marks a downloaded zip that has not been applied. The zip is unpacked
			// into the install path, the marker is deleted, the restart program is launched, and
			// the JVM exits.
			File f1 = new File(updatePath + "/notUpdated.txt");
			if (f1.exists()) {
				UpdateByZip.update(installPath, (updatePath + "/" + updateZip));
				f1.delete();
				Runtime.getRuntime().exec(new String[] {installPath + "/" + restart});
				System.exit(0);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			GM.showException(t, false);
		}
	}

	public static HashMap readProperties(InputStream is, boolean isAuto) {
		HashMap map = new HashMap();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// Blank lines and lines without '=' are skipped. Each line splits at the first '=', so
			// "url=a?b=c" gives key url and value "a?b=c". A repeated key keeps its last value. A
			// read error is shown, and the entries read so far are still returned.
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0) continue;

				int pos = line.indexOf("=");
				if (pos < 0) continue;

				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				map.put(key, value);
			}
		} catch (Throwable t) {
			GM.showException(t, false);
		} finally {
			try {
				is.close();
				br.close();
			} catch (Exception e) {
			}
		}

		return map;
	}

	private static String readUrl(String surl) {
		try {
			// Reads the whole resource as UTF-8 text. Any failure returns "", which lookupNewprop
			// treats as not found.
			URL url = new URL(surl);
			BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}

			return sb.toString();
		} catch (Throwable t) {
			return "";
		}
	}

	private static Vector calculateBundleNames(String baseName, Locale locale) {
		Vector result = new Vector(3);

		// Builds candidate names from general to specific. For example, locale zh_CN gives
		// newprops, newprops_zh and newprops_zh_CN.
		String language = locale.getLanguage();
		int languageLength = language.length();
		String country = locale.getCountry();
		int countryLength = country.length();
		String variant = locale.getVariant();
		int variantLength = variant.length();

		// The most general name - baseName.
		result.add(baseName);

		if (languageLength + countryLength + variantLength == 0) {
			// The locale is "", "", "".
			return result;
		}

		StringBuffer temp = new StringBuffer(baseName);
		temp.append('_');
		temp.append(language);
		// Language specific name - baseName + "_" + language
		result.addElement(temp.toString());

		// An empty country with a variant still adds a name. Language en, country empty and
		// variant X give newprops_en_ and then newprops_en__X.
		if (countryLength + variantLength == 0) {
			return result;
		}

		temp.append('_');
		temp.append(country);
		// Country specific name
		// - baseName + "_" + language + "_" + country
		result.addElement(temp.toString());

		if (variantLength == 0) {
			return result;
		}

		temp.append('_');
		temp.append(variant);
		// The most specific name - baseName + "_" + language + "_" + country + "_" + variant
		result.addElement(temp.toString());
		return result;
	}

	private static String lookupNewprop(String serverUrl) {
		Vector v = calculateBundleNames("newprops", Locale.getDefault());
		String s = "";
		// Tries the most specific name first and returns the first non-empty text. If every
		// request fails, the result is "".
		for (int i = v.size() - 1; i >= 0 ; i--) {
			s = readUrl(serverUrl + "/" + v.get(i) + ".txt");
			if (s.length() > 0) return s;
		}
		return s;
	}

}
