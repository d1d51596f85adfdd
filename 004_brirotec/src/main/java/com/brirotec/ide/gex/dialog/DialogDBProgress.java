/*
 * Runs one database query on a background thread inside an abstract modal dialog while a progress
 * bar animates. The query starts when the window opens, using the DataSource session, and a Swing
 * timer moves the bar. When the query ends, the dialog stops the timer, disposes itself and passes
 * the result Table to the subclass's loadTable. The Close button stops the query helper and
 * disposes; closing the window only stops the timer and disposes. Start and Stop are built but
 * hidden.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.DataSource;
import com.brirotec.ide.common.DatabaseUtilIde;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * 读取数据库表数据时的进度窗口
 */
public abstract class DialogDBProgress extends JDialog implements ActionListener {
  private static final long serialVersionUID = 1L;
  private JButton bStart = new JButton();
  private JButton bStop = new JButton();
  private JButton bClose = new JButton();

  private Timer barTimer;
  private JProgressBar bar;
  private Thread dbThread;
  private DataSource ds; // 连接的数据源
  private String sql; // 连接的SQL
  private String attrs; // 指定连接的表字段
  private MessageManager mm = IdeGexMessage.get();
  /**
   * Created by the query thread and read by the button handler to stop the query; null until that
   * thread has run.
   */
  private DatabaseUtilIde dui;

  /**
   * @param sql String
   */
  public DialogDBProgress(DataSource ds, String sql, String attrs) {
    // Only stores the query inputs and builds the window; nothing runs until the window-opened
    // event.
    super(GV.appFrame, "\u6b63\u5728\u5bfc\u5165\u6570\u636e\u5e93\u8868", true);
    this.ds = ds;
    this.sql = sql;
    this.attrs = attrs;
    init();// 初始化窗口，使其可显示
    this.setSize(300, 90);
    GM.centerWindow(this);
    this.setResizable(false);
    resetText();

    bStart.setVisible(false);// 隐藏按钮
    bStop.setVisible(false);
    // The query starts once the window shows, so its end can close it.
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        start();
      }
    });
  }

  private void resetText() {
    this.setTitle(mm.getMessage("dialogdbprogress.title"));
  }

  /* 启动查询线程和进度条 */
  private void start() {
    // Each call makes a new timer and thread. The worker closes the dialog before calling
    // loadTable, so loadTable runs on that worker thread after the dialog is disposed.
    barTimer = getBarTimer();
    dbThread = new Thread() {
      public void run() {
        Table t = null;
        try {
          dui = new DatabaseUtilIde();
          t = dui.query(sql, null, null, ds.getDBSession(),
              null, ConfigOptions.iDBRecordCount, GMGex.prepareParentContext());
        } catch (Throwable e) {
          // A failure is reported only while the dialog is visible; if Close has already disposed
          // it, the error is dropped without a message.
          if (DialogDBProgress.this.isVisible()) {
            close();
            GM.showException(e);
          }
          return;
        }
        close();
        loadTable(t);
      }
    };
    barTimer.restart();
    dbThread.start();
  }

  /**
   * 转入读入主动作
   */
  public abstract void loadTable(Table dmTable);

  /* 获得进度条定时器，每次进度加5 */
  private Timer getBarTimer() {
    // The timer ticks every 100 ms. At +5 per tick the bar runs 5, 10 ... 100, then 105 wraps to
    // 0, a cycle of 21 ticks, about 2.1 seconds.
    return new Timer(100, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshBar();
      }
    });

  }

  private void setButtonSize(JButton b) {
    // Fixes each icon button at 22 by 22 pixels in the right-aligned row.
    Dimension d = new Dimension(22, 22);
    b.setMaximumSize(d);
    b.setMinimumSize(d);
    b.setPreferredSize(d);
  }

  /* 按钮监听 */
  public void actionPerformed(ActionEvent e) {
    // Stop halts the helper and clears isLoading, which holds the bar at 0 while the timer keeps
    // ticking. Start calls start again, which makes a new thread. Close stops the helper and
    // closes. dui is null until the worker creates it, hence the null checks.
    Object o = e.getSource();

    if (o.equals(bStop)) { // 中止按钮
      if (dui != null){
        dui.stop();
      }
      
      // 以下刷新状态
      isLoading = false;
      bStart.setEnabled(true);
      bStop.setEnabled(false);
    } else if (o.equals(bStart)) { // 执行按钮
      bStart.setEnabled(false);
      bStop.setEnabled(true);
      start();
    } else if (o.equals(bClose)) { // 关闭
      if (dui != null){
        dui.stop();
      }
      close();
    }
  }

  /* 关闭进度条工作 */
  private void close() {
    // barTimer is null until start has run, for example when the window closes before it opens.
    if (barTimer != null)
      barTimer.stop();
    dispose(); // 此类不能关闭后再打开
  }

  /**
   * True from the start, so the bar animates at once.
   */
  private boolean isLoading = true;
  private int percent = 0;

  /* 刷新进度条 */
  private void refreshBar() {
    percent = percent + 5;
    if (percent > 100) {
      percent = 0;
    }
    // When not loading, the bar shows 0 while percent keeps counting.
    if (isLoading) {
      bar.setValue(percent);
    } else {
      bar.setValue(0);
    }
    bar.repaint();
  }

  /* 初始化 */
  private void init() {
    Container pane = this.getContentPane();
    // Horizontal bar (orientation 0) with range 0 to 100, matching the percent steps.
    bar = new JProgressBar(0, 0, 100);
    bar.setValue(0);
    pane.add(bar, BorderLayout.CENTER);

    FlowLayout fl = new FlowLayout();
    fl.setAlignment(FlowLayout.RIGHT);
    JPanel panel = new JPanel(fl);
    bStart.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/m_exec.gif"));
    bStart.addActionListener(this);
    // Start begins disabled, since the query is already launched when the window opens.
    bStart.setEnabled(false);
    bStop.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/m_stop.gif"));
    bStop.addActionListener(this);
    bClose.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/m_quit.gif"));
    bClose.addActionListener(this);
    panel.add(bStart);
    panel.add(bStop);
    panel.add(bClose);
    setButtonSize(bStart);
    setButtonSize(bStop);
    setButtonSize(bClose);
    pane.add(panel, BorderLayout.SOUTH);
    // Unlike the Close button, this path does not call dui.stop.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
  }
}
