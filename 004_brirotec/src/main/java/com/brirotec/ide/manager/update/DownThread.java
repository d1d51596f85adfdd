/*
 * Runs an update download on its own thread. It creates the .tsk marker, streams the zip into the
 * update folder, writes notUpdated.txt, and only then deletes the marker, so any failure leaves
 * the marker in place. A DownFrame is shown only for manual checks and is published in
 * UpdateManager.df while it exists.
 */
package com.brirotec.ide.manager.update;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.resources.ManageMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

/**
 * Downloads updateZip of version from serverUrl (an http or file URL) into the update folder.
 * updateZip+version+".tsk" marks a download not yet finished (a later automatic check starts it
 * again); a finished one leaves notUpdated.txt, and UpdateManager.autoUpdate installs it at the next start.
 */
public class DownThread extends Thread {
	private String updatePath, serverUrl, updateZip, version;
	private boolean isAuto;

	public DownThread(String updatePath, String serverUrl, String updateZip, String version, String restart, boolean isAuto) {
		this.updatePath = updatePath;
		this.serverUrl = serverUrl;
		this.updateZip = updateZip;
		this.version = version;
		this.isAuto = isAuto;
	}

	public void run() {
		DownFrame df = null;
		// Created before any network work, so an interrupted or failed run still leaves the
		// marker.
		File task = new File(updatePath, updateZip + version + ".tsk");
		try {
			task.createNewFile();
			if (!isAuto) {
				// Published in UpdateManager.df so another update check can find the running
				// window; the finally block clears it again.
				UpdateManager.df = df = new DownFrame(version);
				df.setVisible(true);
			}
			URLConnection con = new URL(serverUrl + "/" + updateZip).openConnection();
			// getContentLengthLong gives -1 when the length is unknown, which makes DownFrame show
			// a running bar.
			long total = con.getContentLengthLong(), done = 0;
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(new File(updatePath,
					updateZip))) {
				byte[] buf = new byte[8192];
				// done is raised only after the body, so the progress call passes done + n, the
				// bytes written so far.
				for (int n; (n = in.read(buf)) > 0; done += n) {
					out.write(buf, 0, n);
					if (df != null) {
						df.setProgress(done + n, total);
					}
				}
			}
			try (OutputStream out = new FileOutputStream(new File(updatePath, "notUpdated.txt"))) {
				// Written only after the zip stream has closed normally; it records which version
				// is waiting to be installed.
				out.write(("version=" + version + "\n").getBytes());
			}
			task.delete();
			if (!isAuto) {
				JOptionPane.showMessageDialog(GV.appFrame, ManageMsg.get().getMessage("update.downloaded", version));
			}
		} catch (Throwable t) {
			// The flag is !isAuto, so errors from automatic runs are passed with false and those
			// from manual runs with true.
			GM.showException(t, !isAuto);
		} finally {
			if (df != null) {
				df.dispose();
			}
			// Cleared even when no frame was made, so the field never points to a disposed window.
			UpdateManager.df = null;
		}
	}
}
