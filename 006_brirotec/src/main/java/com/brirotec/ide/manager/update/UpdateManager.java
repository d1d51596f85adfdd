/*
 * Checks a remote server for a newer build and drives the download and apply cycle. Both update
 * paths read start.home/update/server.txt for the server url, the local version, the zip name and
 * the restart command. update then fetches version.txt from that url, compares versions as
 * strings, and on the Swing thread shows a prompt whose OK starts a DownThread; it also writes or
 * deletes the notPrompt.txt opt-out. autoUpdate runs at startup: when notUpdated.txt exists it
 * unpacks the zip into the home folder, removes the marker, launches the restart command and
 * exits. readProperties parses both text files, and lookupNewprop fetches locale-specific release
 * notes from the server.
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
 * 更新管理类
 *
 */
public class UpdateManager {

  /**
   * When set, a manual check only re-shows this window and skips the server query.
   */
  public static DownFrame df = null;

  /**
   * 更新ESPROC
   */
  public static void update(byte product) {
    update(product,false);
  }

  /**
   * 自动更新ESPROC
   */
  public static void autoCheckUpdate(byte product) {
    update(product,true);
  }
  
  /**
   * Product 2 asks GMGex, product 1 asks GMDfx, and any other code counts as not OEM.
   */
  public static boolean isOem(byte product) {
	    if(product==2) {
	      return GMGex.isOEM();
	    }else if(product==1){
	      return GMDfx.isOEM();
	    }
	    return false;
	  }
  
  /**
   * True only for a non-OEM product whose home folder has an update/server.txt with a url key; a
   * missing home, a missing file or any other error gives false.
   */
  public static boolean canUpdate(byte product) {
	  if(isOem(product)) {
		  return false;
	  }

	  try {
		    //-----------------------------------------------------------------
		    //设置默认server文件			
			String ralbetix_home = System.getProperty("start.home");
		    if (ralbetix_home == null || ralbetix_home.length() == 0)
		      return false;
		    // Backslashes become slashes so the paths built below can always be joined with "/".
		    ralbetix_home = StringUtils.replace(ralbetix_home, "\\", "/");

		    // 更新文件夹
		    String updateDirectory = ralbetix_home + "/update";
		    // 读取server文件，获得版本
		    HashMap map = readProperties(new FileInputStream(updateDirectory
		        + "/server.txt"),false);
		    String url = (String)map.get("url");
		    if (url != null) {
		      return true;
		    } else {
		      return false;
		    }
	  } catch (Throwable t) {
		  return false;
	  }	  
  }
  
  /**
   * 更新ESPROC
   */
  private static void update(final byte product,final boolean isAuto) {

    try {
    	// canUpdate reads server.txt on its own, and the file is read again below for the
    	// remaining keys.
    	if(!canUpdate(product)) {
    		return;
    	}
    	
      //-----------------------------------------------------------------------
      //设置默认server文件

      String ralbetix_home = System.getProperty("start.home");
      if (ralbetix_home == null || ralbetix_home.length() == 0)
        return;
      ralbetix_home = StringUtils.replace(ralbetix_home, "\\", "/");

      // 更新文件夹
      String updateDirectory = ralbetix_home + "/update";
      // 读取server文件，获得版本
      HashMap map = readProperties(new FileInputStream(updateDirectory
          + "/server.txt"),isAuto);
      final String url = (String)map.get("url");
      final String updateZip = (String)map.get("updateZip");
      final String restartTmp = (String)map.get("restart");
      final String restart = StringUtils.replace(restartTmp, "\\", "/");
      final String downloadUrl = (String)map.get("downloadUrl");

      // The local version comes from server.txt; the remote one comes from version.txt below.
      final String fromVersion = (String)map.get("version");

      if (isAuto) {
        // 是否弹自动升级(notPrompt文件是否存在)
        File notPromptFile = new File(updateDirectory + "/notPrompt.txt");
        // notPrompt.txt is written when the user turns prompting off in the dialog, so its
        // presence silences every later automatic check.
        if (notPromptFile.exists()) {
          return;
        }
      } else {
        //手动检查更新,是否已经显示更新提示
        if (df != null) {
          df.show();
          return;
        }
      }
      //-------------------------------------------------------------------------
      URL u = new URL(url + "/version.txt");
      try {
        map = readProperties(u.openStream(),isAuto);
      } catch (Throwable t) {
        // An automatic check only logs an unreachable server, while a manual check throws so the
        // outer catch shows the message to the user.
        if (isAuto) {
          System.err.println(ManageMsg.get().getMessage("update.noserver", url));
          return;
        } else {
          throw new Exception(ManageMsg.get().getMessage("update.noserver", url));
        }
      }
      final String toVersion = (String)map.get("version");

      String lowest = (String)map.get("lowest");
      //------------------------------------------------------------------------
      if (lowest == null) {
        lowest = "0";
      }
      // Versions are compared as plain strings; a missing lowest key becomes "0". A local version
      // below it cannot be updated in place, so the user only gets a message and nothing is
      // downloaded. A missing local version throws here and is shown by the outer catch.
      if (fromVersion.compareTo(lowest) < 0) {
        SwingUtilities.invokeLater(new Thread() {
          public void run() {
            // Product 1 running as the EE IDE gets its own message, without the download url.
            if (product==1 && AppFrame.isEEIDE()) {
              JOptionPane.showMessageDialog(GV.appFrame,
            		  IdeCommonMessage.get().getMessage("update.eelowest"));
            } else {
              JOptionPane.showMessageDialog(GV.appFrame,
                                            ManageMsg.get().getMessage("update.lowest",
                  downloadUrl));
            }
          }
        });
        return;
      }
      //-------------------------------------------------------------------------
      //比较两个版本的大小，如果新版本高，则下载

      if (toVersion.compareTo(fromVersion) > 0) {
        if (isAuto) {
          // If update/<updateZip><toVersion>.tsk exists (updateZip "upd" and version "2.1" give
          // upd2.1.tsk), an automatic check starts the download at once and shows no dialog.
          File tsk = new File(updateDirectory + "/" + updateZip + toVersion +
                              ".tsk");
          if (tsk.exists()) {
            DownThread dt = new DownThread(updateDirectory, url,
                                           updateZip, toVersion, restart, isAuto);
            dt.start();
            return;
          }
        }
        // The release notes are fetched on the calling thread, before the dialog is queued; the
        // result is an empty string when no notes file is found.
        final String newProps=lookupNewprop(url);

        final String f_url = url;
        final boolean isAutoCopy=isAuto;
        final byte productCopy=product;
        // updateDirectory is not final, so this copy is what the anonymous class can capture.
        final String updateDirectoryCopy=updateDirectory;
        SwingUtilities.invokeLater(new Thread() {
          public void run() {
            DialogPrompt dd = new DialogPrompt(GV.appFrame,
                                               toVersion, fromVersion,newProps,isAutoCopy,productCopy);
            dd.show();
            // Only an OK answer starts the download; any other answer still records the prompt
            // choice below.
            if (dd.getOption() == JOptionPane.OK_OPTION) {
              DownThread dt = new DownThread(updateDirectoryCopy, f_url,
                                             updateZip, toVersion, restart, isAutoCopy);
              dt.start();
            }

            // An unticked prompt writes notPrompt.txt with autoCheck=0, and a ticked one deletes
            // it; errors while writing are ignored.
            if (!dd.getPrompt()) {
              PrintWriter pw = null;
              try {
                pw = new PrintWriter(new FileOutputStream(updateDirectoryCopy+ "/notPrompt.txt"));
                pw.println("autoCheck=0");
                pw.flush();
              } catch (Throwable e) {
              }
              finally{
                try {
                  pw.close();
                }
                catch (Exception e) {
                }
              }
            } else {
              new File(updateDirectoryCopy+ "/notPrompt.txt").delete();
            }
          }
        });
      } else {
        // Only a manual check reports that the build is current; an automatic check stays silent.
        if (!isAuto) {
          SwingUtilities.invokeLater(new Thread() {
            public void run() {
              JOptionPane.showMessageDialog(GV.appFrame,
                                            ManageMsg.get().getMessage("update.islatest"));
            }
          });
        }

      }
    } catch (Throwable t) {
      t.printStackTrace();
      GM.showException(t, true);
    }
  }
  
  /**
   * OEM builds never connect; products 1 and 2 connect unless function point 0 is set; any other
   * product connects.
   */
  public static boolean willConnectWebsite(byte product) {
	  if(isOem(product)) {
		  return false;
	  }
	  
	  if(product==1) {
		  return !Sequence.getFunctionPoint(0);
	  }  
	  
	  if(product==2) {
		  return !CalcCellSet.getFunctionPoint(0);  
	  }
	  
	  return true;
  }

  /**
   * 自动更新ESPROC
   */
  public static void autoUpdate(byte product) {

    // Applies a downloaded package at startup, and only while the notUpdated.txt marker exists.
    try {
      //-----------------------------------------------------------------------
      //设置默认server文件

      String ralbetix_home = System.getProperty("start.home");
      if (ralbetix_home == null || ralbetix_home.length() == 0)
        return;
      ralbetix_home = StringUtils.replace(ralbetix_home, "\\", "/");

      // 更新文件夹
      String updateDirectory = ralbetix_home + "/update";

      if(!canUpdate(product)) {
    	  return;
      }
        // 读取server文件，获得版本
        boolean isAuto=true;
        HashMap map = readProperties(new FileInputStream(updateDirectory +
            "/server.txt"),isAuto);
        final String url = (String)map.get("url");
        final String updateZip = (String)map.get("updateZip");
        final String restartTmp = (String)map.get("restart");
        final String restart = StringUtils.replace(restartTmp, "\\", "/");
        //------------------------------------------------------------------
        File notUpdatedFile = new File(updateDirectory + "/notUpdated.txt");
        if (notUpdatedFile.exists()) {
          // 更新
          UpdateByZip.update(ralbetix_home,
                             updateDirectory + "/" + updateZip);
          // The marker is removed only after unpacking succeeds; if UpdateByZip throws, the marker
          // stays and the next start tries again.
          notUpdatedFile.delete();
          // The command is resolved against the home folder, e.g. home "C:/app" and restart
          // "bin/start.bat" give "C:/app/bin/start.bat"; the JVM then exits so the new process
          // takes over.
          Runtime.getRuntime().exec(new String[] {
                                    ralbetix_home + "/"+restart});
          System.exit(0);
        }
    }
    catch (Throwable t) {
      t.printStackTrace();
      GM.showException(t, false);
    }
  }

  /**
   * 读取server和version文件
   * @param is InputStream
   * @return HashMap
   */
  public static HashMap readProperties(InputStream is,boolean isAuto){
    // Each line is split at its first '=' and both sides are trimmed, so "a = b=c" yields key "a"
    // and value "b=c". Blank lines and lines without '=' are skipped, and a repeated key keeps its
    // last value. On a read error the error is shown and the entries read so far are returned; the
    // stream is closed in every case.
    HashMap map = new HashMap();
    BufferedReader br = null;
        //-----------------------------------------------------------------------------------------
        try {
          br = new BufferedReader(new InputStreamReader(is));
          String line = null;
          while ( (line = br.readLine()) != null) {
            if (line.trim().length() == 0)
              continue;
            int pos = line.indexOf("=");
            if (pos < 0)
              continue;
            String key = line.substring(0, pos).trim();
            String value = line.substring(pos + 1).trim();
            map.put(key, value);
          }
        }
        catch (Throwable t) {
          GM.showException(t, false);
        }
        finally{
          try {
            is.close();
            br.close();
          }
          catch (Exception ex) {
          }
        }

    return map;
  }

  /**
   * read content from URL
   * @param surl String
   * @return String
   */
  private static String readUrl(String surl) {
    // Returns the whole UTF-8 text with "\n" after every line, or an empty string on any failure,
    // which callers treat as not found.
    BufferedReader br=null;
   try{
    URL url = new URL(surl);
    br = new BufferedReader(
        new InputStreamReader(url.openStream(),"UTF-8"));
    StringBuffer sb=new StringBuffer();
    String line = null;
    while ( (line = br.readLine()) != null) {
      sb.append(line).append("\n");
    }
    return sb.toString();
   }
   catch(Throwable t){
   }
   return new String();
 }
 
 /**
  * generate possible locale files
  * @param baseName String
  * @param locale Local
  * @return Vector
  */
 private static Vector calculateBundleNames(String baseName, Locale locale) {
   // Names run from general to specific, e.g. base "newprops" with locale zh_CN gives newprops,
   // newprops_zh and newprops_zh_CN.
   Vector result = new Vector(3);
   String language = locale.getLanguage();
   int languageLength = language.length();
   String country = locale.getCountry();
   int countryLength = country.length();
   String variant = locale.getVariant();
   int variantLength = variant.length();
   result.add(baseName);
   // An empty locale yields just the base name.
   if (languageLength + countryLength + variantLength == 0) {
     return result;
   }
 
   StringBuffer temp = new StringBuffer(baseName);
   temp.append('_');
   temp.append(language);
   result.addElement(temp.toString());
   if (countryLength + variantLength == 0) {
     return result;
   }
   temp.append('_');
   temp.append(country);
   result.addElement(temp.toString());
   if (variantLength == 0) {
     return result;
   }
   temp.append('_');
   temp.append(variant);
   result.addElement(temp.toString());
   return result;
 }
 
 /**
  * search content for a specific name,e.g newProp.txt
  * @return String
  */
 private static String lookupNewprop(String serverUrl) {
 //生成本地的可能使用的文件名列表
 Vector v = calculateBundleNames("newprops", Locale.getDefault());
 String s ="";
 // Walks from the most specific name back to the base, and the first file with non-empty content
 // wins; if none has any, the result is an empty string.
 for (int i = v.size() - 1; i >= 0; i--) {
  s=readUrl(serverUrl+"/"+ (String) v.get(i)+".txt");
  if(s.length()>0){
    return s;
  }
 }
 return s;
 }
}
