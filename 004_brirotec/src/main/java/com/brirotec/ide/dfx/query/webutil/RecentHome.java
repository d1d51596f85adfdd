/*
 * Keeps a single home path between runs in tmp/recentHome.txt under the start home. writeHome
 * replaces the file with one line, and readHome returns that first line, or null when the file is
 * missing or unreadable; every error is swallowed.
 */
package com.brirotec.ide.dfx.query.webutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class RecentHome {
	/**
	 * The path is fixed once, when the class loads.
	 */
	private static String fileName = StartUtil.getStartHome()+File.separator+"tmp"+File.separator+"recentHome.txt";
	public static String readHome(){
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader((new FileInputStream(fileName))));
			return br.readLine();
		}catch(Throwable t){
			return null;
		}finally{
			try{
				br.close();
			}catch(Throwable e){
			}
		}
	}
	public static void writeHome(String home){
		PrintWriter pw = null;
		try{
			pw = new PrintWriter(new FileOutputStream(fileName));
			pw.println(home);
			pw.flush();
		}catch(Throwable e){
		}finally{
			try{
				pw.close();
			}catch(Throwable e){
			}
		}
	}
}
