/*
 * Drives an FKMapConfig analysis from the Swing thread. Showing the dialog starts or resumes the
 * worker and a 300 ms timer. Each tick copies the percent and info into the bar and label. When
 * the worker stops, the same tick closes the dialog and either shows why there is no result or
 * hands the maps to DialogFKMap. dataChanged runs only after accepted maps were saved into lmd.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.FKMapConfig;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Runs the foreign-key map analysis of config over the active data source, showing its progress.
 * When it finishes, the maps found are offered in DialogFKMap and the accepted ones become
 * foreign keys of lmd. Stop saves the progress, so a later analysis can continue from it. A worker
 * that ends unfinished (no connected data source) closes the dialog with a message and saves nothing.
 */
public abstract class DialogFKMapAnalyze extends JDialog {
	private static final long serialVersionUID = 1L;
	private FKMapConfig config;
	private LogicMetaData lmd;
	private JProgressBar bar = new JProgressBar(0, 100);
	private JLabel info = new JLabel(" ");
	private Timer timer;

	public DialogFKMapAnalyze(FKMapConfig config, LogicMetaData lmd) {
		super(GV.appFrame, IdeGtmMessage.get().getMessage("dialogfkmapanalyze.title"), true);
		this.config = config;
		this.lmd = lmd;
		bar.setStringPainted(true);
		getContentPane().add(info, BorderLayout.NORTH);
		getContentPane().add(bar, BorderLayout.CENTER);
		JButton stop = new JButton(IdeGtmMessage.get().getMessage("button.stop"));
		stop.addActionListener(e -> {
			// The timer is stopped first so that no later tick polls the stopped config. Then the
			// progress is stopped and saved.
			timer.stop();
			config.stop();
			config.save();
			dispose();
		});
		JPanel p = new JPanel();
		p.add(stop);
		getContentPane().add(p, BorderLayout.SOUTH);
		setSize(480, 140);
		setLocationRelativeTo(GV.appFrame);
		// Created here but started only in setVisible(true), so building the dialog does not start
		// an analysis.
		timer = new Timer(300, e -> poll());
	}

	/** The metadata got new foreign keys. */
	public abstract void dataChanged();

	public void setVisible(boolean b) {
		if (b) {
			// A recorded last table means an earlier run was stopped partway, so the analysis
			// resumes. Otherwise it starts from the beginning.
			if (config.getLastPTable() != null) {
				config.continueStart();
			} else {
				config.start();
			}
			// Started before super.setVisible, which blocks while a modal dialog is shown, so the
			// ticks run during that time.
			timer.start();
		}
		super.setVisible(b);
	}

	private void poll() {
		try {
			bar.setValue((int) config.getPercent());
			info.setText(config.getInfo());
		} catch (Exception e) {
		}
		boolean running = config.isRunning(); // read first: a worker that has ended has set finished
		// Still running and not finished: wait for the next tick.
		if (!config.isFinished() && running) {
			return;
		}
		timer.stop();
		// The dialog is disposed before any message or DialogFKMap appears, so those show without
		// it.
		dispose();
		if (!config.isFinished()) { // the worker found no connected data source
			JOptionPane.showMessageDialog(GV.appFrame, IdeGtmMessage.get().getMessage("dialogfkmapanalyze.nods"));
			return;
		}
		if (config.getFKMapList() == null || config.getFKMapList().isEmpty()) { // DialogFKMap takes no empty list
			JOptionPane.showMessageDialog(GV.appFrame, IdeGtmMessage.get().getMessage("dialogfkmapanalyze.none"));
			return;
		}
		DialogFKMap dfm = new DialogFKMap();
		dfm.setFKMapList(config.getFKMapList());
		dfm.setVisible(true);
		// Only OK writes the accepted maps into lmd and triggers dataChanged.
		if (dfm.getOption() == JOptionPane.OK_OPTION) {
			dfm.save(lmd);
			dataChanged();
		}
	}
}
