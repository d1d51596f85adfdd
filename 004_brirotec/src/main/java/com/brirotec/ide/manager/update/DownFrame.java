package com.brirotec.ide.manager.update;

import com.brirotec.ide.common.GV;
import com.brirotec.resources.ManageMsg;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Progress window of a running update download (closing only hides it; checking for updates again shows it). */
public class DownFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Range 0..100, so values set below are percentages.
	 */
	private JProgressBar bar = new JProgressBar(0, 100);

	/**
	 * The dialog only builds the window; DownThread shows it and feeds it through setProgress.
	 */
	public DownFrame(String version) {
		super(ManageMsg.get().getMessage("update.downloading", version));
		bar.setStringPainted(true);
		getContentPane().add(bar);
		setSize(400, 90);
		setLocationRelativeTo(GV.appFrame);
	}

	/** done of total bytes; total unknown (-1) shows a running bar. */
	public void setProgress(final long done, final long total) {
		// The update is posted to the event thread because the download thread calls this method.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				bar.setIndeterminate(total <= 0);
				if (total > 0) {
					// Computed in long before the cast, so large files do not overflow; for
					// example 4096 of 16384 bytes gives 409600 / 16384 = 25.
					bar.setValue((int) (done * 100 / total));
				}
			}
		});
	}
}
