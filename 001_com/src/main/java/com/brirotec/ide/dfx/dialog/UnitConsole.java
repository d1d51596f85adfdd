/*
 * A modal Swing dialog for managing a list of units, each identified by a host and port. The left
 * table keeps, per row, the host, the port, a connection status and two hidden cells that cache
 * the unit's task Table and its parameter map. The task and parameter tabs on the right are
 * redrawn from that cache whenever the selected row changes. Rows are read from an XML config file
 * when the dialog is built, then each one is contacted through a UnitClient, and the list is
 * written back when the window closes. A multicast broadcast can discover more units, which arrive
 * through unitListener; the suppressFocus flag keeps bulk row changes from triggering detail
 * redraws partway through.
 */
package com.brirotec.ide.dfx.dialog;

import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Param;
import com.brirotec.dm.Record;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.swing.AllPurposeEditor;
import com.brirotec.ide.common.swing.AllPurposeRenderer;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.dfx.UnitWriter;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;
import com.brirotec.parallel.MulticastListener;
import com.brirotec.parallel.MulticastMonitor;
import com.brirotec.parallel.UnitClient;
import com.brirotec.parallel.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every toolbar button registers this dialog as its listener in initButton, so actionPerformed
 * handles all of them by comparing the event source.
 */
public class UnitConsole extends JDialog implements ActionListener {

  private static final long serialVersionUID = 1L;
  private MessageManager messages = IdeDfxMessage.get();

  /**
   * Column indexes of unitTable. colTaskList and colParamList hold data objects (a Table and a
   * HashMap) rather than text, and initLayout hides both columns.
   */
  private final byte colIndex = 0;
  private final byte colHost = 1;
  private final byte colPort = 2;
  private final byte colStatus = 3;
  private final byte colTaskList = 4;
  private final byte colParamList = 5;
  private final String labelIndex = messages.getMessage( "unitconsole.index" );
  private final String labelHost = messages.getMessage( "unitconsole.host" );
  private final String labelPort = messages.getMessage( "unitconsole.port" );
  private final String labelStatus = messages.getMessage( "unitconsole.status" );
  private final String labelTaskList = messages.getMessage( "unitconsole.tasklist" );
  /**
   * This key is used both as the header of the hidden parameter column and as the name that
   * setColumnVisible looks up to hide it, so the two uses must stay equal.
   */
  private final String paramListKey = "PARAM_LIST";

  private JTableEx unitTable = new JTableEx( new String[] { labelIndex, labelHost,
      labelPort, labelStatus, labelTaskList, paramListKey } ) {

    private static final long serialVersionUID = 1L;

    // Redraws the task and parameter tabs for the newly focused row2 from cached cells only, with
    // no network call. It is skipped while suppressFocus is set, so callers that change rows in
    // bulk redraw once afterwards.
    public void rowfocusChanged( int row1, int row2 ) {
      if ( suppressFocus ) {
        return;
      }
      showTasks( row2 );
      showParams( row2 );
    }

    public void doubleClicked( int xpos, int ypos, int row, int col, MouseEvent evt ) {
      // These final byte fields have constant initializers, which makes them compile-time
      // constants that Java accepts as case labels. Only the host and port cells react to a double
      // click.
      switch ( col ) {
        case colHost:
        case colPort:
          GM.dialogEditTableText( this, row, col );
          break;
      }
    }
  };

  private JButton btnBroadcast = new JButton();
  private JButton btnAdd = new JButton();
  private JButton btnDelete = new JButton();
  private JButton btnShutdown = new JButton();
  private JButton btnRefreshUnit = new JButton();
  private JButton btnCancelTask = new JButton();
  private JButton btnRefreshTask = new JButton();
  private JButton btnRefreshParam = new JButton();

  private final byte colTaskId = 0;
  private final byte colDfxName = 1;
  private final byte colArgDesc = 2;
  private final byte colStartTime = 3;
  private final String labelTaskId = messages.getMessage( "unitconsole.taskid" );
  private final String labelDfxName = messages.getMessage( "unitconsole.dfxname" );
  private final String labelArgDesc = messages.getMessage( "unitconsole.argdesc" );
  private final String labelStartTime = messages.getMessage( "unitconsole.starttime" );

  private JTableEx taskTable = new JTableEx( new String[] { labelTaskId, labelDfxName,
      labelArgDesc, labelStartTime } ) {

    private static final long serialVersionUID = 1L;

    // Opens the long text of the dfx name or argument description in a DialogInputText so it can
    // be read in full; the other columns ignore a double click.
    public void doubleClicked( int xpos, int ypos, int row, int col, MouseEvent evt ) {
      switch ( col ) {
        case colDfxName:
        case colArgDesc:
          DialogInputText dlg = new DialogInputText( false );
          dlg.setText( (String) data.getValueAt( row, col ) );
          dlg.setVisible( true );
          break;
      }
    }
  };

  private final String labelSpaceName = messages.getMessage( "unitconsole.spacename" );
  private final String labelParamName = messages.getMessage( "unitconsole.paramname" );
  private final String labelParamValue = messages.getMessage( "unitconsole.paramvalue" );
  /**
   * The parameter columns start at 1 because initLayout makes column 0 an index column through
   * setIndexCol(0).
   */
  private final int colSpaceName = 1;
  private final int colParamName = 2;
  private final int colParamValue = 3;
  private JTableEx paramTable = new JTableEx( new String[] { labelIndex, labelSpaceName,
      labelParamName, labelParamValue } ) {

    private static final long serialVersionUID = 1L;

    // Only the value column reacts to a double click, opening DialogViewValue on the raw cell
    // object.
    public void doubleClicked( int xpos, int ypos, int row, int col, MouseEvent evt ) {
      if ( col == colParamValue ) {
        showValueDialog( data.getValueAt( row, col ) );
      }
    }
  };

  /**
   * Set to true around addRow, selectRow and row deletion so rowfocusChanged does not redraw the
   * detail tables for half-built rows. Each such block clears the flag and then redraws
   * explicitly.
   */
  private boolean suppressFocus = false;

  /**
   * Receives units that answer a multicast broadcast and adds each one as a row unless it is
   * already listed.
   */
  MulticastListener unitListener = new MulticastListener() {

    public void addUnitClient( String host, int port ) {
      if ( !StringUtils.isValidString( host ) ) {
        return;
      }

      // Commits any cell being edited, so the duplicate check sees what the user has typed.
      unitTable.acceptText();
      int rowCount = unitTable.getRowCount();
      // Duplicate check: the host is compared case-insensitively and the port as an integer. For
      // example, an existing row "Node1"/"8281" blocks a reply of "node1", 8281. Rows with an
      // empty host or a non-numeric port are skipped by the check.
      for ( int i = 0; i < rowCount; i++ ) {
        Object obj = unitTable.data.getValueAt( i, colHost );
        if ( !StringUtils.isValidString( obj ) ) {
          continue;
        }
        String tmpHost = (String) obj;
        obj = unitTable.data.getValueAt( i, colPort );
        if ( !StringUtils.isValidString( obj ) ) {
          continue;
        }
        String tmpPortStr = (String) obj;
        int tmpPort = 0;
        try {
          tmpPort = Integer.parseInt( tmpPortStr );
        } catch ( Exception e ) {
          continue;
        }
        if ( host.equalsIgnoreCase( tmpHost ) && port == tmpPort ) {
          return;
        }
      }

      // A new row starts as disconnected and is selected. updateTaskList then queries that
      // selected row and switches it to connected if a task list comes back.
      suppressFocus = true;
      int addRow = unitTable.addRow();
      unitTable.data.setValueAt( host, addRow, colHost );
      unitTable.data.setValueAt( port + "", addRow, colPort );
      unitTable.data.setValueAt( new Byte( STATUS_DISCONNECTED ), addRow, colStatus );
      unitTable.selectRow( addRow );
      suppressFocus = false;
      updateTaskList();
    }
  };

  private MulticastMonitor monitor = null;

  /**
   * This relative path goes through GM.getAbsolutePath in both saveUnitConfig and loadUnitConfig,
   * so both methods work on the same file.
   */
  private static final String CONFIG_FILE = "config" + File.separator + "unitconfig.xml";

  // Values held in the status column
  private final byte STATUS_CONNECTED = 0;
  /**
   * Status cells hold Byte objects, compared through byteValue(). A null status is drawn with a
   * blank icon.
   */
  private final byte STATUS_DISCONNECTED = 1;

  /**
   * Task start times show only hours, minutes and seconds; the date part is dropped.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss" );

  /**
   * The order matters: initLayout creates the tables, loadUnitConfig fills their rows, and
   * refreshAll then contacts every configured unit. Building the dialog therefore performs network
   * calls for each row.
   */
  public UnitConsole() {
    super( GV.appFrame, "", true );
    initLayout();
    this.setTitle( messages.getMessage( "unitconsole.title" ) );
    this.setSize( GC.LANGUAGE == 0 ? 650 : 800, 400 );
    GM.setDialogDefaultButton( this, new JButton(), new JButton() );
    this.setResizable( true );
    loadUnitConfig();
    refreshAll();
  }

  /**
   * Rows whose host is empty or whose port is not an integer are dropped, because getUnitClient
   * returns null for them. The old file is deleted first, so a table with no valid rows leaves no
   * config file at all.
   */
  private void saveUnitConfig() {
    unitTable.acceptText();
    int rowCount = unitTable.getRowCount();
    List<UnitClient> list = new ArrayList<UnitClient>();
    if ( rowCount >= 0 ) {
      for ( int i = 0; i < rowCount; i++ ) {
        UnitClient unit = getUnitClient( i );
        if ( unit == null ) {
          continue;
        }
        list.add( unit );
      }
    } else {
      return;
    }
    File file = new File( GM.getAbsolutePath( CONFIG_FILE ) );
    if ( file.exists() ) {
      file.delete();
    }
    if ( list.isEmpty() ) {
      return;
    }
    // A failed write is only logged at debug level; the window still closes.
    UnitWriter writer = new UnitWriter();
    try {
      writer.writeUnitList( list, file.getAbsolutePath() );
    } catch ( Exception e ) {
      Logger.debug( e );
    }
  }

  /**
   * Loaded rows get the host and the port as text. Their status stays unset until refreshAll runs.
   * Any exception from reading, including a bad port number, is logged and leaves the table
   * without rows from the file.
   */
  private void loadUnitConfig() {
    File file = new File( GM.getAbsolutePath( CONFIG_FILE ) );
    if ( file == null || !( file.exists() && file.isFile() ) ) {
      return;
    }
    try {
      UnitClient[] unitList = readUnitConfig( file );
      if ( unitList == null || unitList.length == 0 ) {
        return;
      }
      suppressFocus = true;
      for ( int i = 0; i < unitList.length; i++ ) {
        int addRow = unitTable.addRow();
        unitTable.data.setValueAt( unitList[i].getHost(), addRow, colHost );
        unitTable.data.setValueAt( unitList[i].getPort() + "", addRow, colPort );
      }
      suppressFocus = false;
    } catch ( Exception e ) {
      Logger.debug( e );
    }
  }

  /**
   * Expects a top-level Config node containing UnitList, with Unit children that carry Host and
   * Port attributes; node names are matched case-insensitively. Returns null rather than an empty
   * array when no unit is found.
   */
  private UnitClient[] readUnitConfig( File file ) throws Exception {
    InputStream is = null;
    try {
      is = new FileInputStream( file );
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The config file needs no external entities
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      DocumentBuilder bilder = factory.newDocumentBuilder();
      Document document = bilder.parse( is );
      // The document's children include the root element and any top-level comments, so the loop
      // keeps the last node named Config.
      NodeList mainNodes = document.getChildNodes();
      Node main = null;
      for ( int i = 0; i < mainNodes.getLength(); i++ ) {
        Node sonNode = mainNodes.item( i );
        if ( sonNode.getNodeName().equalsIgnoreCase( "Config" ) ) {
          main = sonNode;
        }
      }
      if ( main == null ) {
        return null;
      }
      Node unitListNode = XmlUtil.findSonNode( main, "UnitList" );
      NodeList unitNodes = unitListNode.getChildNodes();
      ArrayList<UnitClient> unitList = null;
      for ( int i = 0; i < unitNodes.getLength(); i++ ) {
        Node unitNode = unitNodes.item( i );
        if ( unitNode.getNodeName().equalsIgnoreCase( "Unit" ) ) {
          String host = XmlUtil.getAttribute( unitNode, "Host" );
          String portStr = XmlUtil.getAttribute( unitNode, "Port" );
          // A Unit without a host is skipped silently. A Unit with a host but a non-numeric Port
          // makes parseInt throw, which discards the whole file in loadUnitConfig.
          if ( StringUtils.isValidString( host ) ) {
            int port = Integer.parseInt( portStr );
            if ( unitList == null ) {
              unitList = new ArrayList<UnitClient>();
            }
            unitList.add( new UnitClient( host, port ) );
          }
        }
      }
      if ( unitList == null || unitList.isEmpty() ) {
        return null;
      } else {
        UnitClient[] ret = new UnitClient[unitList.size()];
        for ( int i = 0; i < ret.length; i++ ) {
          ret[i] = unitList.get( i );
        }
        return ret;
      }
    } finally {
      // The stream is closed on every path, and an IOException from close is ignored.
      try {
        is.close();
      } catch ( IOException e ) {
      }
    }
  }

  /**
   * For each row, an invalid host or port marks it disconnected and clears both cached lists; any
   * other row is contacted through refreshUnit. Rows are processed one after another on the
   * calling thread. Afterwards row 0 is selected with focus callbacks suppressed, and the detail
   * tabs are drawn once.
   */
  private void refreshAll() {
    suppressFocus = true;
    int rowCount = unitTable.getRowCount();
    for ( int i = 0; i < rowCount; i++ ) {
      UnitClient uc = getUnitClient( i );
      if ( uc == null )
      {
        unitTable.data.setValueAt( new Byte( STATUS_DISCONNECTED ), i, colStatus );
        unitTable.data.setValueAt( null, i, colTaskList );
        unitTable.data.setValueAt( null, i, colParamList );
      } else {
        refreshUnit( uc, i );
      }
    }
    if ( rowCount > 0 ) {
      unitTable.selectRow( 0 );
    }
    suppressFocus = false;
    showSelectedTasks();
    showSelectedParams();
  }

  /**
   * A successful connect marks the row connected and caches fresh task and parameter lists. Any
   * exception from connecting or fetching marks it disconnected, but leaves whatever lists were
   * cached earlier. close runs on both paths.
   */
  private void refreshUnit( UnitClient uc, int row ) {
    try {
      uc.connect();
      unitTable.data.setValueAt( new Byte( STATUS_CONNECTED ), row, colStatus );
      unitTable.data.setValueAt( uc.getTaskList(), row, colTaskList );
      unitTable.data.setValueAt( uc.getEnvParamList(), row, colParamList );
    } catch ( Exception ex ) {
      unitTable.data.setValueAt( new Byte( STATUS_DISCONNECTED ), row, colStatus );
    }
    uc.close();
  }

  /**
   * Builds a new, unconnected UnitClient from the row's cells on each call. It returns null when
   * the host or port is empty or the port does not parse; a port of "abc", for example, gives
   * null.
   */
  private UnitClient getUnitClient( int row ) {
    Object obj = unitTable.data.getValueAt( row, colHost );
    if ( !StringUtils.isValidString( obj ) ) {
      return null;
    }
    String host = (String) obj;
    obj = unitTable.data.getValueAt( row, colPort );
    if ( !StringUtils.isValidString( obj ) ) {
      return null;
    }
    String portStr = (String) obj;
    int port = 0;
    try {
      port = Integer.parseInt( portStr );
    } catch ( Exception e ) {
      return null;
    }
    return new UnitClient( host, port );
  }

  /**
   * Refetches only the task list of the selected row and caches it, replacing the old value even
   * when the new one is null. A non-null result can raise the status from disconnected to
   * connected, but nothing here lowers it.
   */
  private void updateTaskList() {
    int row = unitTable.getSelectedRow();
    if ( row < 0 ) {
      return;
    }
    UnitClient uc = getUnitClient( row );
    if ( uc == null ) {
      return;
    }
    Table tasks = uc.getTaskList();
    unitTable.data.setValueAt( tasks, row, colTaskList );
    Object obj = unitTable.data.getValueAt( row, colStatus );
    if ( obj == null || ( (Byte) obj ).byteValue() == STATUS_DISCONNECTED ) {
      if ( tasks != null ) {
        unitTable.data.setValueAt( new Byte( STATUS_CONNECTED ), row, colStatus );
      }
    }
    showTasks( row );
  }

  /**
   * Works like updateTaskList, but for the parameter map and the parameter tab.
   */
  private void updateParamList() {
    int row = unitTable.getSelectedRow();
    if ( row < 0 ) {
      return;
    }
    UnitClient uc = getUnitClient( row );
    if ( uc == null ) {
      return;
    }
    HashMap<String, Param[]> params = uc.getEnvParamList();
    unitTable.data.setValueAt( params, row, colParamList );
    Object obj = unitTable.data.getValueAt( row, colStatus );
    if ( obj == null || ( (Byte) obj ).byteValue() == STATUS_DISCONNECTED ) {
      if ( params != null ) {
        unitTable.data.setValueAt( new Byte( STATUS_CONNECTED ), row, colStatus );
      }
    }
    showParams( row );
  }

  /**
   * Delete, Shutdown and both refresh buttons need a selected unit row. Cancel also needs a
   * selected task row. This runs from showTasks, so the button states follow each task redraw.
   */
  private void updateButtons() {
    boolean b = ( unitTable.getSelectedRow() > -1 );
    btnDelete.setEnabled( b );
    btnShutdown.setEnabled( b );
    b = ( b && taskTable.getSelectedRow() > -1 );
    btnCancelTask.setEnabled( b );
    b = unitTable.getSelectedRow() > -1;
    btnRefreshTask.setEnabled( b );
    btnRefreshParam.setEnabled( b );
  }

  private void showSelectedTasks() {
    int row = unitTable.getSelectedRow();
    if ( row < 0 ) {
      return;
    }
    showTasks( row );
  }

  /**
   * Rebuilds the task tab from the Table cached in the row's hidden cell. Records are read with
   * 1-based indexes, 1 to length(). The fields are expected to be TaskId (Integer), DfxName and
   * ArgDesc (String) and BeginTime (Long milliseconds).
   */
  private void showTasks( int row ) {
    Table tasks = (Table) unitTable.data.getValueAt( row, colTaskList );
    taskTable.acceptText();
    taskTable.removeAllRows();
    taskTable.clearSelection();
    if ( tasks == null || tasks.length() == 0 ) {
      updateButtons();
      return;
    }
    int len = tasks.length();
    for ( int i = 1; i <= len; i++ ) {
      Record r = tasks.getRecord( i );
      int addRow = taskTable.addRow();

      Integer taskId = (Integer) r.getFieldValue( "TaskId" );
      taskTable.data.setValueAt( taskId, addRow, colTaskId );

      String dfxName = (String) r.getFieldValue( "DfxName" );
      taskTable.data.setValueAt( dfxName, addRow, colDfxName );

      String argDesc = (String) r.getFieldValue( "ArgDesc" );
      taskTable.data.setValueAt( argDesc, addRow, colArgDesc );

      // BeginTime is turned into a Date and formatted with timeFormat, so a task that started at
      // 9:05:03 local time shows "09:05:03".
      Long beginTime = (Long) r.getFieldValue( "BeginTime" );
      taskTable.data.setValueAt( timeFormat.format( new Date( beginTime.longValue() ) ),
          addRow, colStartTime );
    }
    // Selecting the first task lets updateButtons enable Cancel straight away.
    if ( taskTable.getRowCount() > 0 ) {
      taskTable.selectRow( 0 );
    }
    updateButtons();
  }

  private void showSelectedParams() {
    int row = unitTable.getSelectedRow();
    if ( row < 0 ) {
      return;
    }
    showParams( row );
  }

  /**
   * The cached map is keyed by space name, each key mapping to a Param array. Every Param becomes
   * one row that repeats its space name: {"s1": [a, b]} gives the rows s1/a and s1/b. Spaces
   * appear in the map's iteration order, and null arrays are skipped.
   */
  private void showParams( int row ) {
    HashMap paramMap = (HashMap) unitTable.data.getValueAt( row, colParamList );
    paramTable.acceptText();
    paramTable.removeAllRows();
    paramTable.clearSelection();
    if ( paramMap == null || paramMap.isEmpty() ) {
      return;
    }
    for ( Iterator it = paramMap.keySet().iterator(); it.hasNext(); ) {
      Object spaceName = it.next();
      Param[] paramSpace = (Param[]) paramMap.get( spaceName );
      if ( paramSpace == null ) {
        continue;
      }
      for ( int i = 0; i < paramSpace.length; i++ ) {
        Param param = paramSpace[i];
        int addRow = paramTable.addRow();
        paramTable.data.setValueAt( spaceName, addRow, colSpaceName );
        paramTable.data.setValueAt( param.getName(), addRow, colParamName );
        paramTable.data.setValueAt( param.getValue(), addRow, colParamValue );
      }
    }
    paramTable.selectRow( 0 );
  }

  private void showValueDialog( Object obj ) {
    DialogViewValue dlg = new DialogViewValue();
    dlg.setValue( obj );
    dlg.setVisible( true );
  }

  /**
   * Builds the split pane: the unit list and its buttons on the left, tabs for tasks and
   * parameters on the right. It also configures the table columns and the close handling.
   */
  private void initLayout() {
    initButton( btnBroadcast, messages.getMessage( "unitconsole.broadcast" ), "b_connect" );
    initButton( btnAdd, messages.getMessage( "unitconsole.addconfig" ), "b_add" );
    initButton( btnDelete, messages.getMessage( "unitconsole.deleteconfig" ),
        "b_delete" );
    initButton( btnShutdown, messages.getMessage( "unitconsole.shutdown" ), "m_quit" );
    initButton( btnRefreshUnit, messages.getMessage( "unitconsole.refreshunit" ),
        "m_reverse" );
    initButton( btnCancelTask, messages.getMessage( "unitconsole.canceltask" ),
        "m_delete" );
    initButton( btnRefreshTask, messages.getMessage( "unitconsole.refreshtask" ),
        "m_reverse" );
    initButton( btnRefreshParam, messages.getMessage( "unitconsole.refreshparam" ),
        "m_reverse" );

    JSplitPane split = new JSplitPane();
    split.setOrientation( JSplitPane.HORIZONTAL_SPLIT );
    split.setOneTouchExpandable( true );
    split.setDividerSize( 7 );

    JPanel leftPanel = new JPanel( new GridBagLayout() );
    leftPanel.add( new JLabel( messages.getMessage( "unitconsole.unitlist" ) ),
        GM.getGBC( 1, 1, true ) );
    GridBagConstraints gbc = GM.getGBC( 1, 2 );
    gbc.insets = new Insets( 3, 3, 3, 3 );
    leftPanel.add( btnBroadcast, gbc );
    gbc = GM.getGBC( 1, 3 );
    gbc.insets = new Insets( 3, 3, 3, 3 );
    leftPanel.add( btnAdd, gbc );
    gbc = GM.getGBC( 1, 4 );
    gbc.insets = new Insets( 3, 3, 3, 3 );
    leftPanel.add( btnDelete, gbc );
    gbc = GM.getGBC( 1, 5 );
    gbc.insets = new Insets( 3, 3, 3, 3 );
    leftPanel.add( btnShutdown, gbc );
    gbc = GM.getGBC( 1, 6 );
    gbc.insets = new Insets( 3, 3, 3, 8 );
    leftPanel.add( btnRefreshUnit, gbc );
    // The row above holds six components, one label and five buttons, so the table spans that
    // width.
    gbc = GM.getGBC( 2, 1, true, true );
    gbc.gridwidth = 6;
    leftPanel.add( new JScrollPane( unitTable ), gbc );

    JPanel taskPanel = new JPanel( new GridBagLayout() );
    taskPanel.add( new JLabel(), GM.getGBC( 1, 1, true ) );
    gbc = GM.getGBC( 1, 2 );
    gbc.insets = new Insets( 3, 3, 3, 3 );
    taskPanel.add( btnCancelTask, gbc );
    gbc = GM.getGBC( 1, 3 );
    gbc.insets = new Insets( 3, 3, 3, 8 );
    taskPanel.add( btnRefreshTask, gbc );
    gbc = GM.getGBC( 2, 1, true, true );
    // The table spans the label and the two buttons above it; the parameter panel below uses two
    // for the same reason.
    gbc.gridwidth = 3;
    taskPanel.add( new JScrollPane( taskTable ), gbc );
    split.setLeftComponent( leftPanel );

    JTabbedPane jTabbedPane1 = new JTabbedPane();
    jTabbedPane1.addTab( messages.getMessage( "unitconsole.tasklist" ), taskPanel );

    JPanel paramPanel = new JPanel( new GridBagLayout() );
    paramPanel.add( new JLabel(), GM.getGBC( 1, 1, true ) );
    paramPanel.add( btnRefreshParam, GM.getGBC( 1, 2 ) );
    gbc = GM.getGBC( 2, 1, true, true );
    gbc.gridwidth = 2;
    JScrollPane sp = new JScrollPane( paramTable );
    paramPanel.add( sp, gbc );
    jTabbedPane1.addTab( messages.getMessage( "unitconsole.paramlist" ), paramPanel );
    split.setRightComponent( jTabbedPane1 );

    getContentPane().setLayout( new BorderLayout() );
    getContentPane().add( split, BorderLayout.CENTER );

    // The status column is narrow, read-only and drawn as an icon by UnitStatusRenderer. The two
    // data columns are hidden by header name, so they never show as text.
    unitTable.setIndexCol( colIndex );
    unitTable.setColumnFixedWidth( colPort, 50 );
    unitTable.setColumnFixedWidth( colStatus, 50 );
    unitTable.setColumnVisible( labelTaskList, false );
    unitTable.setColumnVisible( paramListKey, false );
    unitTable.setColumnEditable( colStatus, false );
    unitTable.getColumn( colStatus ).setCellRenderer( new UnitStatusRenderer() );

    taskTable.setColumnEditable( colTaskId, false );
    taskTable.setColumnEditable( colDfxName, false );
    taskTable.setColumnEditable( colArgDesc, false );
    taskTable.setColumnEditable( colStartTime, false );
    split.setDividerLocation( 270 );

    paramTable.setIndexCol( 0 );

    unitTable.setRowHeight( 24 );
    taskTable.setRowHeight( 22 );
    paramTable.setRowHeight( 22 );

    String unitParamTip = messages.getMessage( "unitconsole.tip" );
    sp.setToolTipText( unitParamTip );
    paramTable.setToolTipText( unitParamTip );

    // The parameter value cell uses the all-purpose editor and renderer, because values are
    // objects of any type rather than plain strings.
    TableColumn valueColumn = paramTable.getColumn( colParamValue );
    valueColumn.setCellEditor( new AllPurposeEditor( new JTextField(), paramTable ) );
    valueColumn.setCellRenderer( new AllPurposeRenderer() );
    // With DO_NOTHING_ON_CLOSE, windowClosing decides what happens on close. It saves the unit
    // list before disposing, and it is the only place saveUnitConfig is called.
    this.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
    this.addWindowListener( new WindowAdapter() {

      public void windowClosing( WindowEvent e ) {
        saveUnitConfig();
        dispose();
      }
    } );
    // Cancel stays disabled until showTasks selects a task and updateButtons enables it.
    btnCancelTask.setEnabled( false );
  }

  /**
   * Makes a 25x25 icon button. The image argument is a base name that gets the resource folder in
   * front and ".gif" after it.
   */
  private void initButton( JButton btn, String tip, String image ) {
    btn.setMaximumSize( new Dimension( 25, 25 ) );
    btn.setMinimumSize( new Dimension( 25, 25 ) );
    btn.setPreferredSize( new Dimension( 25, 25 ) );
    btn.setToolTipText( tip );
    btn.setIcon( GM.getImageIcon( "/com/brirotec/ide/common/resources/" + image + ".gif" ) );
    btn.addActionListener( this );
  }

  public void actionPerformed( ActionEvent evt ) {
    Object src = evt.getSource();
    // Adds an empty row with focus callbacks suppressed, then redraws the task tab for whatever
    // row is now selected.
    if ( btnAdd.equals( src ) ) {
      suppressFocus = true;
      unitTable.addRow();
      suppressFocus = false;
      showSelectedTasks();
    } else if ( btnDelete.equals( src ) ) {
      suppressFocus = true;
      unitTable.deleteSelectedRows();
      suppressFocus = false;
      showSelectedTasks();
    } else if ( btnBroadcast.equals( src ) ) {
      // The monitor is created and started lazily on the first broadcast, inside a double-checked
      // block locked on the class, and is reused afterwards. Each click sends a new broadcast, and
      // replies come back through unitListener.addUnitClient.
      if ( monitor == null ) {
        synchronized ( UnitConsole.class ) {
          if ( monitor == null ) {
            monitor = new MulticastMonitor( unitListener );
            monitor.start();
          }
        }
      }
      monitor.broadcast();
    } else if ( btnShutdown.equals( src ) ) {
      int row = unitTable.getSelectedRow();
      if ( row < 0 ) {
        return;
      }
      int i = JOptionPane.showOptionDialog( null,
          messages.getMessage( "unitconsole.queryclose" ),
          messages.getMessage( "unitconsole.close" ), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE, null, null, null );
      // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this test accepts the Yes
      // button.
      if ( i == JOptionPane.OK_OPTION ) {
        UnitClient unit = getUnitClient( row );
        if ( unit == null ) {
          return;
        }
        // After the shutdown request, the row is marked disconnected and its cached lists are
        // cleared, so the next redraw for this row shows empty tabs.
        unit.shutDown();
        unitTable.data.setValueAt( new Byte( STATUS_DISCONNECTED ), row,
            colStatus );
        unitTable.data.setValueAt( null, row, colTaskList );
        unitTable.data.setValueAt( null, row, colParamList );
      }
    } else if ( btnRefreshUnit.equals( src ) ) {
      refreshAll();
    } else if ( btnCancelTask.equals( src ) ) {
      int row = unitTable.getSelectedRow();
      if ( row < 0 ) {
        return;
      }
      int i = JOptionPane.showOptionDialog( null,
          messages.getMessage( "unitconsole.querycancel" ),
          messages.getMessage( "unitconsole.cancel" ), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE, null, null, null );
      // The task id comes from the selected task row. The row is then removed locally instead of
      // refetching the list from the unit.
      if ( i == JOptionPane.OK_OPTION ) {
        UnitClient unit = getUnitClient( row );
        unit.cancel( (Integer) taskTable.data.getValueAt( taskTable.getSelectedRow(),
            colTaskId ) );
        taskTable.acceptText();
        taskTable.removeRow( taskTable.getSelectedRow() );
      }
    } else if ( btnRefreshTask.equals( src ) ) {
      updateTaskList();
    } else if ( btnRefreshParam.equals( src ) ) {
      updateParamList();
    }
  }

  /**
   * Turns a status Byte into a centered icon and tooltip. Null gives a blank icon with no tooltip.
   */
  class TableIconRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public TableIconRenderer() {
    }

    /**
     * One label instance is returned for every cell. Its colors are taken from the table each
     * time, depending on whether the cell is selected.
     */
    public Component getTableCellRendererComponent( JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column ) {
      if ( isSelected ) {
        setForeground( table.getSelectionForeground() );
        setBackground( table.getSelectionBackground() );
      } else {
        setForeground( table.getForeground() );
        setBackground( table.getBackground() );
      }

      String imageName = null;
      String toolTipText = null;
      if ( value == null ) {
        imageName = "m_blank";
      } else {
        byte status = ( (Byte) value ).byteValue();
        switch ( status ) {
          case STATUS_CONNECTED:
            imageName = "b_connect";
            toolTipText = messages.getMessage( "unitconsole.connect" );
            break;
          case STATUS_DISCONNECTED:
            imageName = "b_disconnect";
            toolTipText = messages.getMessage( "unitconsole.disconnect" );
            break;
        }
      }
      setIcon( GM.getImageIcon( "/com/brirotec/ide/common/resources/" + imageName
          + ".gif" ) );
      setHorizontalAlignment( JLabel.CENTER );
      setToolTipText( toolTipText );
      return this;
    }
  }

  /**
   * initLayout installs this renderer on the status column. It maps CONNECTED and DISCONNECTED to
   * their icons and tooltips, and null to a blank icon.
   */
  class UnitStatusRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public Component getTableCellRendererComponent( JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column ) {
      if ( isSelected ) {
        this.setForeground( table.getSelectionForeground() );
        this.setBackground( table.getSelectionBackground() );
      } else {
        this.setForeground( table.getForeground() );
        this.setBackground( table.getBackground() );
      }

      String imageName = null;
      String toolTipText = null;
      if ( value == null ) {
        imageName = "m_blank";
      } else {
        byte status = ( (Byte) value ).byteValue();
        switch ( status ) {
          case STATUS_CONNECTED:
            imageName = "b_connect";
            toolTipText = messages.getMessage( "unitconsole.connect" );
            break;
          case STATUS_DISCONNECTED:
            imageName = "b_disconnect";
            toolTipText = messages.getMessage( "unitconsole.disconnect" );
            break;
        }
      }
      this.setIcon( GM.getImageIcon( "/com/brirotec/ide/common/resources/" + imageName
          + ".gif" ) );
      this.setHorizontalAlignment( JLabel.CENTER );
      this.setToolTipText( toolTipText );
      return this;
    }
  }

  /**
   * Opens the console on its own with debug logging turned on.
   */
  public static void main( String[] args ) {
    Logger.setLevel( Level.DEBUG );
    UnitConsole uc = new UnitConsole();
    uc.setVisible( true );
  }
}
