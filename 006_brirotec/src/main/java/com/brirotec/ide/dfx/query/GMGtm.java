/*
 * Static helpers for the metadata editor. executeCmd routes menu command ids to dialogs, to the
 * GVGtm data logic or to the active sheet. The other methods read table structures from text,
 * spreadsheet, binary and group-table files, query JDBC metadata for tables, keys and remarks, and
 * build dictionary and visibility entries from a LogicMetaData. Many methods read shared state
 * from GV and GVGtm, such as the active data source GV.dsActive, the active sheet and the icon
 * cache, so the JDBC-based helpers return nothing useful until a source is connected. File
 * structures flow from loadFile through a cursor into Table and Field objects, and group tables
 * flow from GroupTable through transTable. Several builders return a code vector and a display
 * vector whose positions must stay aligned.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.app.common.Section;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.DBConfig;
import com.brirotec.common.DBInfo;
import com.brirotec.common.DBTypes;
import com.brirotec.common.Logger;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.BFileCursor;
import com.brirotec.dm.cursor.FileCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.Expression;
import com.brirotec.dm.query.Tokenizer;
import com.brirotec.dm.query.metadata.BaseTable;
import com.brirotec.dm.query.metadata.ClassItem;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.DimItem;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.dm.query.metadata.TableVisibility;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.dfx.query.base.PanelView;
import com.brirotec.ide.dfx.query.base.ViewConfig;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.DataSource;
import com.brirotec.ide.dfx.query.common.DataSourceListModel;
import com.brirotec.ide.dfx.query.common.DialogConsole;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.TypesEx;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.custom.IDataSourceEditor;
import com.brirotec.ide.common.dialog.DialogAbout;
import com.brirotec.ide.dfx.query.dialog.DialogDataSource;
import com.brirotec.ide.dfx.query.dialog.DialogDeleteDct;
import com.brirotec.ide.common.dialog.DialogMemory;
import com.brirotec.ide.dfx.query.dialog.DialogNew;
import com.brirotec.ide.dfx.query.dialog.DialogOptions;
import com.brirotec.ide.dfx.query.dialog.DialogTableField;
import com.brirotec.ide.dfx.query.dialog.DialogUploadLmd;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogin;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterLogout;
import com.brirotec.ide.dfx.query.dialog.remoteserver.DialogFileCenterUploadFile;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.FileDefaultConfig;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

public class GMGtm extends GM {
	/**
	 * Dispatches a menu command id. Ids handled here open dialogs or act on the GVGtm data logic,
	 * and any id not listed is forwarded to the active sheet's executeCmd. Every exception raised
	 * inside is caught and shown with GM.showException rather than passed to the menu, including
	 * one from the forwarded call.
	 */
	static public void executeCmd( short cmdId ) {
		try {
			switch ( cmdId ) {
				case 5433:
					new DialogOptions().setVisible( true );
					break;
				case 5001:
					DialogNew dn = new DialogNew();
					dn.setVisible( true );
					if ( dn.getOption() == JOptionPane.OK_OPTION ) {
						byte type = dn.getNewType();
						switch ( type ) {
							case 0:
								// Only new type 0 is handled: a sheet is opened with the bare name
								// ".glmd". Any other type does nothing after the dialog closes.
								String fileExt = "glmd";
								GV.appFrame.openSheetFile( "." + fileExt );
								break;
							default:
								break;
						}
					}
					break;
				case 5003:
					// Cancelling the file chooser returns null, which ends the command without
					// opening anything.
					File file = GM.dialogSelectFile( getFileExts() );
					if ( file == null ) {
						return;
					}
					String filePath = file.getAbsolutePath();
					GV.appFrame.openSheetFile( filePath );
					break;
				case 5021:
					GVGtm.getDataLogic().closeSheet( GVGtm.activeSheet );
					break;
				case 5023:
					GVGtm.getDataLogic().closeAll();
					break;
				case 5051:
					GVGtm.getDataLogic().quit();
					break;
				case 5503:
					GVGtm.getDataLogic().switchWinList();
					// Switching the window list changes the frames, so every sheet's style is
					// reset afterwards.
					resetAllSheetStyle();
					break;
				case 5431:
					DialogDataSource dds = new DialogDataSource( GV.dsModel );
					dds.setVisible( true );
					try {
						// Existing session factories are cleared first, then one is registered per
						// data source under its name. A source whose factory cannot be created is
						// logged and skipped, so the remaining sources still register.
						Env.clearDBSessionFactories();
						if ( GV.dsModel != null ) {
							// Only local sources are copied into the DB list handed to the IDE
							// config. The list is filled after it is passed and is written out by
							// writeConfig below.
							List<DBConfig> dbList = new ArrayList<DBConfig>();
							com.brirotec.ide.common.GV.config.setDBList( dbList );
							for ( int i = 0; i < GV.dsModel.size(); i++ ) {
								DataSource ds = (DataSource) GV.dsModel.get( i );
								try {
									if ( ds.isLocal() ) {
										dbList.add( new DBConfig( (DBConfig) ds.getDBInfo() ) );
									}
									Env.setDBSessionFactory( ds.getName(), ds.getDBInfo().createSessionFactory() );
								} catch ( Throwable x ) {
									Logger.debug( x );
								}
							}
						} else if ( com.brirotec.ide.common.GV.config != null )
							com.brirotec.ide.common.GV.config.setDBList( null );
						ConfigUtilIde.writeConfig( false );
					} catch ( Exception ex ) {
						Logger.debug( ex );
					}
					// The active sheet rebuilds its environment so that it picks up the newly
					// registered factories.
					if ( GVGtm.activeSheet != null ) {
						GVGtm.activeSheet.resetEnv();
					}
					break;
				case 1001:
					break;
				case 1005:
					new DialogAbout().setVisible( true );
					break;
				case 1010:
					// The memory dialog is created on first use and reused on later invocations.
					if ( GVGtm.dialogMemory == null ) {
						GVGtm.dialogMemory = new DialogMemory();
					}
					GVGtm.dialogMemory.setVisible( true );
					break;
				case 435:
					new DialogConsole( GV.appFrame, GV.consoleTextArea ).setVisible( true );
					break;
				case 205:
				case 210:
				case 215:
				case 220:
					GV.appFrame.arrangeSheet( cmdId );
					// Arranging sheets moves the frames, so each sheet's style is reset in the
					// same way as after switching the window list.
					resetAllSheetStyle();
					break;
				case 5801:
					new DialogFileCenterLogin().setVisible( true );
					// After the login dialog, menu ids 5802, 5811 and 5812 are enabled only when
					// the file tree reports at least one server.
					boolean hasServer = false;
					if ( GV.fileTree.getServerList() != null && GV.fileTree.getServerList().size() > 0 ) {
						hasServer = true;
					}
					GV.appMenu.setMenuIdEnabled( (short) 5802, hasServer );
					GV.appMenu.setMenuIdEnabled( (short) 5811, hasServer );
					GV.appMenu.setMenuIdEnabled( (short) 5812, hasServer );
					break;
				case 5802:
					new DialogFileCenterLogout().setVisible( true );
					// Logout recomputes the same flag, so the three menu ids become disabled once
					// no server remains.
					hasServer = false;
					if ( GV.fileTree.getServerList() != null && GV.fileTree.getServerList().size() > 0 ) {
						hasServer = true;
					}
					GV.appMenu.setMenuIdEnabled( (short) 5802, hasServer );
					GV.appMenu.setMenuIdEnabled( (short) 5811, hasServer );
					GV.appMenu.setMenuIdEnabled( (short) 5812, hasServer );
					break;
				case 5811:
					ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
					IDataSourceEditor dse = null;
					String dseClass = null;
					if ( sysConfig != null ) {
						// A custom editor class may be named by the IDataSourceEditor attribute of
						// the system config. It is created by reflection, and an instantiation
						// failure is reported while dse stays null, so the built-in
						// DialogDataSource is used instead.
						dseClass = sysConfig.getAttrValue( "IDataSourceEditor" );
						if ( StringUtils.isValidString( dseClass ) ) {
							try {
								dse = (IDataSourceEditor) Class.forName( dseClass ).newInstance();
							} catch ( InstantiationException e ) {
								GM.showException( e.toString() + "\r\n" + IdeCommonMessage.get().getMessage( "error.customclassinstantiationexception" ) + dseClass );
							} catch ( IllegalAccessException e ) {
								GM.showException( e.toString() + "\r\n" + IdeCommonMessage.get().getMessage( "error.customclassillegalaccessexception" ) + dseClass );
							} catch ( ClassNotFoundException e ) {
								GM.showException( e.toString() + "\r\n" + IdeCommonMessage.get().getMessage( "error.notfoundcustomclass" ) + dseClass );
							}
						}
					}
					// The remote model is taken for GV.selectServer when that is a valid string,
					// else for the first server name. An empty server name list makes get(0)
					// throw, and the outer catch shows that exception.
					DataSourceListModel dsModel = GV.dsModelRemote.get( StringUtils.isValidString( GV.selectServer ) ? GV.selectServer : GV.getServerNames().get( 0 ) );
					if ( dse != null ) {
						dse.init( dsModel );
					} else {
						dse = new DialogDataSource( dsModel, true );
					}
					dse.showEditor();
					break;
				case 5812:
					new DialogFileCenterUploadFile().setVisible( true );
					break;
				default:
					// With no active sheet, this call throws and the exception is shown by the
					// outer catch.
					GVGtm.activeSheet.executeCmd( cmdId );
					break;
			}
		} catch ( Exception e ) {
			GM.showException( e );
		}
	}

	/**
	 * Case-insensitive substring test on the os.name property. For example, "Windows 10" gives
	 * true and "Linux" gives false.
	 */
	public static boolean isWindowOS() {
		String osName = System.getProperty( "os.name" );
		return osName.toUpperCase().indexOf( "WINDOWS" ) != -1;
	}

	private static final String START_SERVER_BAT = "bin" + File.separator + "startDQLSERVER.bat";
	private static final String START_SERVER_SH = "bin" + File.separator + "startDQLSERVER.sh";
	private static Process serverProcess = null;

	/**
	 * Row height shared by initTable, scrollTableRowToVisible and the square icon buttons, so
	 * table rows and buttons have the same height.
	 */
	private static final int ROW_HEIGHT = 22;

	/**
	 * 判断是否新建表
	 */
	public static boolean isNewGrid( String filePath, String pre ) {
		// True only when filePath starts with pre and the remainder parses as an int. With pre
		// "Sheet", "Sheet3" and "Sheet-2" give true, while "Sheet" (empty remainder), "Sheet3a"
		// and a remainder too large for int give false.
		if ( filePath.startsWith( pre ) ) {
			String end = filePath.substring( pre.length() );
			try {
				Integer.parseInt( end );
				return true;
			} catch ( Exception ex ) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 将一个表格控件初始化
	 * @param table 表格控件
	 */
	public static void initTable( JTableEx table ) {
		// scrollTableRowToVisible computes a row's pixel offset from this fixed height. Disabling
		// reordering stops header drags from moving columns.
		table.setRowHeight( ROW_HEIGHT );
		table.getTableHeader().setReorderingAllowed( false );
		table.setIndexCol( 0 );
	}

	/**
	 * 使一个表格的某行可视
	 * @param table 表格控件
	 * @param row 目标行号
	 */
	public static void scrollTableRowToVisible( JTableEx table, int row ) {
		// The target rectangle starts at ROW_HEIGHT * row, so row 10 scrolls to y = 220. The
		// offset is only right while every row keeps the height set by initTable.
		table.scrollRectToVisible( new Rectangle( 1, ROW_HEIGHT * row, 1, ROW_HEIGHT ) );
	}

	/**
	 * Operation codes for resetList. Each code selects how resetList reads its argument object.
	 */
	public static final byte ADD_FIELD = 0;
	public static final byte REMOVE_FIELD = 1;
	public static final byte MOVE_UP = 2;
	public static final byte MOVE_DOWN = 3;
	public static final byte RENAME_FIELD = 4;

	/*
	 　　* 在一个表格控件内为及联信息表提供元数据表名字串
	 */
	public static Vector getTableNames( LogicMetaData lmd ) {
		return getTableNames( lmd, false );
	}

	/**
	 * Returns null when the metadata has no tables. With casePK, only real tables whose PK list is
	 * non-empty are included, so non-real and keyless tables are left out. Without it, every table
	 * name is returned in list order.
	 */
	public static Vector getTableNames( LogicMetaData lmd, boolean casePK ) {
		List<Table> tl = lmd.getTableList();
		if ( tl != null && tl.size() > 0 ) {
			Vector names = new Vector();
			for ( int i = 0; i < tl.size(); i++ ) {
				Table t = tl.get( i );
				if ( !casePK ) {
					names.add( t.getName() );
				} else {
					// 只取有主键的单表
					if ( t.getType() == Table.T_REAL ) {
						if ( t.getPK() != null && !t.getPK().isEmpty() ) {
							names.add( t.getName() );
						}
					}
				}
			}
			return names;
		} else {
			return null;
		}
	}

	public static Vector getDBTables() {
		return getDBTables( null );
	}

	/*
	 　　* 在一个表格控件内为参照字段提供元数据表名字串
	 */
	public static Vector getDBTables( Object schemaName ) {
		// Uses the active data source with schema prefixes and no identifier quoting. Any failure,
		// including the lack of a connection, gives null instead of an exception.
		if ( GV.dsActive != null ) {
			try {
				return getDBTables( GV.dsActive, false, schemaName == null ? null : (String) schemaName, true, false );
			} catch ( Throwable ex ) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * Lists tables and views, plus system tables when asked, from JDBC metadata for the
	 * connection's current catalog. When the DB charset differs from the client charset, the
	 * schema filter is converted before the query and each name read back is converted again.
	 * Names may be wrapped in the identifier quote string and prefixed with their schema: schema
	 * SALES, table ORDERS and quote " give "SALES"."ORDERS". A null connection gives an empty
	 * vector.
	 */
	public static Vector getDBTables( DataSource ds, boolean showSystemTables, String schema, boolean schemaPrefix, boolean addTilde ) throws Throwable {
		Vector tableNames = new Vector();
		Connection con = (Connection) ds.getDBSession().getSession();
		if ( con == null )
			return tableNames;
		DatabaseMetaData md = con.getMetaData();
		String catalog = con.getCatalog();
		String[] types = null;
		if ( showSystemTables ) {
			types = new String[] { "TABLE", "VIEW", "SYSTEM TABLE" };
		} else
			types = new String[] { "TABLE", "VIEW" };
		DBInfo dbInfo = ds.getDBInfo();
		String dbcs = dbInfo.getDBCharset();
		String ccs = dbInfo.getClientCharset();
		boolean convert = dbcs != null && !dbcs.equals( ccs );
		if ( convert ) {
			schema = convertSearchString( ds, schema );
		}
		ResultSet rs = md.getTables( catalog, schema, null, types );
		String tilde = md.getIdentifierQuoteString();
		Section names = new Section();
		while ( rs.next() ) {
			String name = rs.getString( "TABLE_NAME" );
			if ( convert )
				name = convertDBString( ds, name );
			names.addSection( name );
			if ( addTilde )
				name = tilde + name + tilde;
			// The prefix uses each row's own TABLE_SCHEM, so a search across all schemas still
			// labels every table with its schema. The schema parameter variable is reused to hold
			// it.
			if ( ds.isUseSchema() && schemaPrefix ) {
				schema = rs.getString( "TABLE_SCHEM" );
				if ( convert )
					schema = convertDBString( ds, schema );
				if ( addTilde )
					schema = tilde + schema + tilde;
				name = schema + "." + name;
			}
			tableNames.addElement( name );
		}
		rs.close();
		return tableNames;
	}

	/**
	 * 根据文件结构返回一个表结构对象
	 * @param fsc 选中的文件
	 * @return Table
	 */
	public static Table getTableStructByLmd( LogicMetaData lmd, FileSetConfig fsc ) {
		try {
			if ( fsc == null ) {
				return null;
			}
			// Builds a real table named after the file set's file name, with one Field per column
			// of the fetched data. Each field's name and source are both the column name, and its
			// type is inferred from the column's values.
			Table t = new Table( lmd );
			String source = fsc.getSource();
			//获取光标对象
			ICursor cursor = loadFile( source, fsc, lmd );
			if ( cursor == null ) {
				return null;
			}

			com.brirotec.dm.Table table = cursor.fetch();
			if ( table == null )
				return null;
			List<Field> fieldList = new ArrayList<Field>();
			int count = table.dataStruct().getFieldCount();
			if ( count > 0 ) {
				String[] fields = table.dataStruct().getFieldNames();
				for ( int i = 0; i < count; i++ ) {
					Field field = new Field( lmd );
					String fName = fields[i];
					field.setName( fName );
					field.setSource( fName );
					Sequence s = table.fieldValues( i );
					// Type 11 is kept when a column has no value sequence or the sequence is
					// empty.
					int dataType = 11;
					if ( s == null ) {
						field.setDataType( dataType );
						fieldList.add( field );
					} else {
						int c = s.length();
						Map<Byte, Integer> aggr = new HashMap<Byte, Integer>();
						if ( c > 0 ) {
							// Counts how many values map to each data type. Sequence positions are
							// 1-based, so j runs from 1 to c.
							for ( int j = 1; j <= c; j++ ) {
								byte type = TypesEx.getProperDataType( s.get( j ) );
									if ( !aggr.keySet().contains( type ) ) {
										aggr.put( type, 1 );
									} else {
										int value = aggr.get( type );
										aggr.put( type, value + 1 );
									}
							}
							// Picks the first type, in the map's iteration order, that has the
							// largest count. For counts {A:1, B:2, C:3} visited in that order,
							// dataType moves from A to B to C and ends on C. The inner loop only
							// moves dataType to a type whose count exceeds the running max, and
							// once max equals the largest count no later step changes it.
							Set<Byte> keys = aggr.keySet();
							int max = 0;
							for ( Byte key1 : keys ) {
								int c1 = aggr.get( key1 );
								if ( max < c1 ) {
									max = c1;
									dataType = key1;
								}
								for ( Byte key2 : keys ) {
									int c2 = aggr.get( key2 );
									if ( c2 > max ) {
										dataType = key2;
										break;
									}
								}
							}
						}
						field.setDataType( dataType );
						fieldList.add( field );
					}
				}
			}
			t.setName( fsc.getFileName() );
			t.setFileName( fsc.getFileName() );
			t.setType( Table.T_REAL );
			t.setSource( source );
			t.setFieldList( fieldList );
			return t;
		} catch ( Exception e ) {
			e.printStackTrace();
			GM.showException( e );
		}
		return null;
	}

	/**
	 * Uses the same type inference as the FileSetConfig variant. The file settings come from
	 * loadFile's defaults, and errors propagate to the caller instead of being shown.
	 */
	public static Table getTableStructByLmd( LogicMetaData lmd, String source, boolean isNewTable ) throws Throwable {
		ICursor cursor = loadFile( source, null, lmd );
		if ( cursor == null ) {
			return null;
		}
		com.brirotec.dm.Table table = cursor.fetch();
		if ( table != null ) {
			List<Field> fieldList = new ArrayList<Field>();
			int count = table.dataStruct().getFieldCount();
			if ( count > 0 ) {
				String[] fields = table.dataStruct().getFieldNames();
				for ( int i = 0; i < count; i++ ) {
					Field field = new Field( lmd );
					String fName = fields[i];
					field.setName( fName );
					field.setSource( fName );
					int dataType = 11;
					Sequence s = table.fieldValues( i );
					if ( s == null ) {
						field.setDataType( dataType );
						fieldList.add( field );
					} else {
						int c = s.length();
						Map<Byte, Integer> aggr = new HashMap<Byte, Integer>();
						if ( c > 0 ) {
							for ( int j = 1; j <= c; j++ ) {
								byte type = TypesEx.getProperDataType( s.get( j ) );
								if ( !aggr.keySet().contains( type ) ) {
									aggr.put( type, 1 );
								} else {
									int value = aggr.get( type );
									aggr.put( type, value + 1 );
								}
							}
							Set<Byte> keys = aggr.keySet();
							int max = 0;
							for ( Byte key1 : keys ) {
								int c1 = aggr.get( key1 );
								if ( max < c1 ) {
									max = c1;
									dataType = key1;
								}
								for ( Byte key2 : keys ) {
									int c2 = aggr.get( key2 );
									if ( c2 > max ) {
										dataType = key2;
										break;
									}
								}
							}
						}
						field.setDataType( dataType );
						fieldList.add( field );
					}
				}
			}
			Table t = new Table( lmd );
			t.setFieldList( fieldList );
			t.setSource( source );
			// The table and file name is the text between the last '/' and the last '.', so
			// "/data/sales.txt" gives "sales". Only '/' counts as a directory separator here. A
			// source without '.' never reaches this line, because loadFile rejects its suffix and
			// returns null.
			String fileName = source.substring( source.lastIndexOf( '/' ) + 1, source.lastIndexOf( '.' ) );
			t.setFileName( fileName );
			t.setName( fileName );
			t.setType( Table.T_REAL );
			return t;
		}
		return null;
	}

	/**
	 * Opens a cursor over a file given either by path or by FileSetConfig. When both are given,
	 * the path wins and the config supplies the settings. With only a path, a config is built from
	 * the suffix and the configured default charset, separator and sheet. UTF8, tab and sheet "0"
	 * are used when a value is missing or reading the config fails. Both arguments null gives
	 * null.
	 */
	public static ICursor loadFile( String source, FileSetConfig fsc, LogicMetaData lmd ) {
		if ( source == null && fsc == null ) {
			return null;
		}
		if ( source == null ) {
			source = fsc.getSource();
		} else {
			if ( fsc == null ) {
				fsc = new FileSetConfig();
				fsc.setSource( source );
				fsc.setFileSuffix( source.substring( source.lastIndexOf( '.' ) + 1 ) );
				try {
					ConfigFile config = ConfigFile.getConfigFile();
					config.setConfigNode( FileDefaultConfig.NODE );
					String charset = config.getAttrValue( FileDefaultConfig.CHARSET_NODE );
					if ( StringUtils.isValidString( charset ) ) {
						fsc.setChartset( charset );
					} else {
						fsc.setChartset( "UTF8" );
					}
					String seperator = config.getAttrValue( FileDefaultConfig.SEPERATOR_NODE );
					if ( StringUtils.isValidString( seperator ) ) {
						fsc.setSeperator( seperator );
					} else {
						fsc.setSeperator( "\t" );
					}
					String sheet = config.getAttrValue( FileDefaultConfig.SHEETINDEX_NODE );
					if ( StringUtils.isValidString( sheet ) ) {
						fsc.setSheet( sheet );
					} else {
						fsc.setSheet( "0" );
					}
				} catch ( Throwable e ) {
					GM.showException( e );
					fsc.setChartset( "UTF8" );
					fsc.setSeperator( "\t" );
					fsc.setSheet( "0" );
				}
			}
		}
		// The reader is chosen by the suffix stored in the config, compared case-insensitively,
		// not by the path itself.
		String fileType = fsc.getFileSuffix();
		ICursor cursor = null;
		FileObject fo = null;
		if ( "txt".equalsIgnoreCase( fileType ) || "csv".equalsIgnoreCase( fileType ) ) {
			try {
				fo = new FileObject( source, "sp", new Context() );
				String encode = fsc.getChartset();
				fo.setCharset( encode );
				String sep = null;
				if ( fsc != null ) {
					sep = fsc.getSeperator();
				}
				if ( sep == null ) {
					sep = "\t";
				}
				// The separator's bytes in the platform default charset are reread in the file's
				// charset, so the separator matches how the file text is decoded. An unknown
				// charset name throws here; the exception is shown and null is returned.
				sep = new String( sep.getBytes(), encode );
				// For csv files, the "c" option is added to the "tz" options passed to FileCursor.
				String opt = "tz";
				if ( "csv".equalsIgnoreCase( fileType ) ) {
					opt += "c";
				}
				cursor = new FileCursor( fo, 0, -1, sep, opt, null );
				return cursor;
			} catch ( UnsupportedEncodingException e ) {
				GM.showException( e );
				return cursor;
			}
		} else if ( "xls".equalsIgnoreCase( fileType ) || "xlsx".equalsIgnoreCase( fileType ) ) {
			// The engine's f.xlsimport@tc(;s): field names from the first row; sheet "0" is the first.
			Context ctx = new Context();
			String sheet = fsc.getSheet();
			ctx.setParamValue( "f", new FileObject( source ) );
			// A numeric sheet index from the config is 0-based and is shifted by one for the
			// expression, so "0" becomes 1 and "2" becomes 3. A non-numeric value is passed
			// through unchanged as a sheet name.
			ctx.setParamValue( "s", sheet != null && sheet.matches( "\\d+" ) ? (Object) ( Integer.parseInt( sheet ) + 1 ) : sheet );
			return (ICursor) new Expression( ctx, "f.xlsimport@tc(;s)" ).calculate( ctx );
		} else if ( "btx".equalsIgnoreCase( fileType ) ) {
			return new BFileCursor( new FileObject( source ), null, "b" );
		} else if ( "ctx".equalsIgnoreCase( fileType ) ) {
			// ctx files yield no cursor, so both structure readers above return null for them.
			return null;
		} else {
			// Any other suffix is reported to the user and yields null.
			GM.showException( "你所选中的文件类型不符合要求，目前只有txt,csv,xls,xlsx和btx（集文件）和ctx（组表基表）这几类文件可以作为实表来源，请在\"物理表名\"处重新选择" );
			return null;
		}
	}

	/**
	 * Keys are taken from the logical table's field flags when the table exists and has a field
	 * list. If no field is flagged, that gives an empty array. The database is queried only when
	 * the table is missing from the metadata or has no field list.
	 */
	public static String[] getPrimaryKeys( LogicMetaData lmd, Object tableName ) {
		if ( !StringUtils.isValidString( tableName ) ) {
			return null;
		}
		//从逻辑元数据取主键
		Table t = (Table) ListUtils.getListItemByName( lmd.getTableList(), (String) tableName );
		if ( t != null ) {
			List<Field> fl = t.getFieldList();
			if ( fl != null ) {
				Section pks = new Section();
				for ( int i = 0; i < fl.size(); i++ ) {
					if ( fl.get( i ).isPrimary() ) {
						pks.addSection( fl.get( i ).getName() );
					}
				}
				return pks.toStringArray();
			}
		}
		return getPrimaryKeys( tableName );
	}

	/**
	 * Returns null without an active data source, for an invalid name, or when the metadata query
	 * throws.
	 */
	public static String[] getPrimaryKeys( Object tableName ) {
		if ( GV.dsActive == null ) {
			return null;
		} else if ( !StringUtils.isValidString( tableName ) ) {
			return null;
		} else {
			try {
				return queryPrimaryKeys( GV.dsActive, null, (String) tableName );
			} catch ( Throwable e ) {
				return null;
			}
		}
	}

	/*
	 　　* 从数据库元数据查询表的主键字段名
	 */
	private static String[] queryPrimaryKeys( DataSource ds, String schema, String table ) throws Throwable {
		Connection con = (Connection) ds.getDBSession().getSession();
		DatabaseMetaData md = con.getMetaData();
		String[] schemaTable = splitSchemaAndTable( con, schema, table );
		schema = schemaTable[0];
		table = schemaTable[1];
		Section pkNames = new Section();
		ResultSet rs = null;
		try {
			DBInfo dbInfo = ds.getDBInfo();
			String dbcs = dbInfo.getDBCharset();
			String ccs = dbInfo.getClientCharset();
			boolean convert = dbcs != null && !dbcs.equals( ccs );
			if ( convert ) {
				schema = convertSearchString( ds, schema );
				table = convertSearchString( ds, table );
			}
			rs = md.getPrimaryKeys( null, schema, table );
			while ( rs.next() ) {
				String pkName = rs.getString( "COLUMN_NAME" );
				if ( convert )
					pkName = convertDBString( ds, pkName );
				pkNames.addSection( pkName );
			}
		} finally {
			rs.close();
		}
		return pkNames.toStringArray();
	}

	/**
	 * Reads all primary key rows in one unfiltered getPrimaryKeys call and keeps only tables named
	 * in the array. Each table name maps to the list of its key columns in row order. An error
	 * while reading rows is logged and whatever was collected is kept. An empty result gives null,
	 * and so does a missing active data source.
	 */
	public static Map getPrimaryKeys( String[] tables ) throws Throwable {
		if ( GV.dsActive == null ) {
			return null;
		}
		Connection con = (Connection) GV.dsActive.getDBSession().getSession();
		DatabaseMetaData md = con.getMetaData();
		ResultSet rs = null;
		Map tablePKs = new HashMap();
		HashSet tableSet = new HashSet();
		DBInfo dbInfo = GV.dsActive.getDBInfo();
		String dbcs = dbInfo.getDBCharset();
		String ccs = dbInfo.getClientCharset();
		boolean convert = dbcs != null && !dbcs.equals( ccs );
		for ( int i = 0; i < tables.length; i++ ) {
			tableSet.add( tables[i] );
		}
		try {
			rs = md.getPrimaryKeys( null, null, null );
			while ( rs.next() ) {
				String tableName = rs.getString( "TABLE_NAME" );
				if ( convert )
					tableName = convertDBString( GV.dsActive, tableName );
				if ( tableSet.contains( tableName ) ) {
					List columns = (List) tablePKs.get( tableName );
					if ( columns == null ) {
						columns = new ArrayList();
						tablePKs.put( tableName, columns );
					}
					String columnName = rs.getString( "COLUMN_NAME" );
					if ( convert )
						columnName = convertDBString( GV.dsActive, columnName );
					columns.add( columnName );
				}
			}
		} catch ( Exception ex ) {
			Logger.debug( ex );
		} finally {
			if ( rs != null )
				rs.close();
		}
		if ( tablePKs.isEmpty() )
			return null;
		return tablePKs;
	}

	/**
	 * Returns pre when it is valid and fkl.contains does not report it. Otherwise it returns the
	 * first of pre1, pre2, ... that is not reported. An invalid pre uses "fk", giving fk1, fk2 and
	 * so on.
	 */
	private static String createFkName( List<ForeignKey> fkl, String pre ) {
		if ( StringUtils.isValidString( pre ) ) {
			if ( !fkl.contains( pre ) ) {
				return pre;
			}
		} else {
			pre = "fk";
		}
		int index = 1;
		while ( fkl.contains( pre + index ) ) {
			index++;
		}
		return pre + index;
	}

	/**
	 * Linear search returning the first foreign key whose referenced table name equals tableName,
	 * or null.
	 */
	private static ForeignKey findForeignKeyByRefTable( List<ForeignKey> fkl, String tableName ) {
		if ( fkl == null || tableName == null ) {
			return null;
		}
		for ( int i = 0; i < fkl.size(); i++ ) {
			ForeignKey fk = fkl.get( i );
			if ( tableName.equals( fk.getRefTableName() ) ) {
				return fk;
			}
		}
		return null;
	}

	/**
	 * Splits "schema.table" at the first '.' and strips the identifier quote from each part that
	 * starts with it. With quote ", the text "SALES"."ORDERS" gives {SALES, ORDERS}. Without a
	 * dot, the whole text is the table name. When the text holds no valid schema, the schema
	 * argument is returned in its place.
	 */
	private static String[] splitSchemaAndTable( Connection con, String schema, String table ) throws SQLException {
		String newSchema = null;
		DatabaseMetaData md = con.getMetaData();
		String tilde = md.getIdentifierQuoteString();
		int index = table.indexOf( '.' );
		String newTable;
		if ( index > -1 ) {
			newSchema = table.substring( 0, index );
			if ( newSchema.startsWith( tilde ) ) {
				// Stripping takes for granted that the part also ends with the quote, and it
				// removes the same length from both ends.
				newSchema = newSchema.substring( tilde.length(), newSchema.length() - tilde.length() );
			}
			newTable = table.substring( index + 1, table.length() );
			if ( newTable.startsWith( tilde ) ) {
				newTable = newTable.substring( tilde.length(), newTable.length() - tilde.length() );
			}
		} else {
			newTable = table;
			if ( newTable.startsWith( tilde ) ) {
				newTable = newTable.substring( tilde.length(), newTable.length() - tilde.length() );
			}
		}
		if ( !StringUtils.isValidString( newSchema ) ) {
			newSchema = schema;
		}
		return new String[] { newSchema, newTable };
	}

	/**
	 * Applies one edit, chosen by a code from ADD_FIELD to RENAME_FIELD, to a list of names kept
	 * in step with a table's rows. A null or empty list is left unchanged, even for ADD_FIELD.
	 * MOVE_UP and MOVE_DOWN ignore out-of-range rows.
	 */
	public static void resetList( List list, Object o, byte type ) {
		if ( list == null || list.size() == 0 ) {
			return;
		}
		switch ( type ) {
			case ADD_FIELD:
				String name = (String) o;
				list.add( name );
				break;
			case REMOVE_FIELD:
				// The caller's array is sorted in place, and entries are removed from the highest
				// index down so earlier removals do not shift later ones. For example, rows {3, 1}
				// remove index 3 and then index 1. The int values select List.remove(int), which
				// removes by position.
				int[] rows = (int[]) o;
				Arrays.sort( rows );
				for ( int j = rows.length - 1; j >= 0; j-- ) {
					list.remove( rows[j] );
				}
				break;
			case MOVE_UP:
				int row = ( (Integer) o ).intValue();
				moveUpIndex( row, list );
				break;
			case MOVE_DOWN:
				row = ( (Integer) o ).intValue();
				moveDownIndex( row, list );
				break;
			case RENAME_FIELD:
				// The argument is a pair: the row index as an Integer, then the new name for that
				// position.
				Object[] obj = (Object[]) o;
				int index = ( (Integer) obj[0] ).intValue();
				name = (String) obj[1];
				list.set( index, name );
				break;
		}
	}

	/**
	 * Swaps the element with its predecessor and returns the new index. Index 0 or an out-of-range
	 * index returns -1 and changes nothing. resetList does not use the return value.
	 */
	private static int moveUpIndex( int index, List list ) {
		if ( index >= list.size() || index <= 0 ) {
			return -1;
		}
		Object tmp = list.get( index );
		list.set( index, list.get( index - 1 ) );
		list.set( index - 1, tmp );
		return index - 1;
	}

	/**
	 * Swaps the element with its successor. The last index and negative indexes return -1 without
	 * a change.
	 */
	private static int moveDownIndex( int index, List list ) {
		if ( index >= list.size() - 1 || index < 0 ) {
			return -1;
		}
		Object tmp = list.get( index );
		list.set( index, list.get( index + 1 ) );
		list.set( index + 1, tmp );
		return index + 1;
	}

	/**
	 * Reads the view configuration in the order saveViewConfigs writes it: a leading byte that is
	 * skipped, the ViewConfig array, then the three PanelView sizes. The file holds Java object
	 * serialization despite its .xml name. A missing file or an incompatible ViewConfig class
	 * raises an exception to the caller.
	 */
	public static void loadViewConfigs() throws Exception {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			String sfile = GM.getAbsolutePath( "config/viewconfig.xml" );
			fis = new FileInputStream( sfile );
			ois = new ObjectInputStream( new BufferedInputStream( fis ) );
			ois.readByte();
			GVGtm.viewConfigs = (ViewConfig[]) ois.readObject();
			PanelView.VIEW_WIDTH = ois.readInt();
			PanelView.SEP_SIZE = ois.readInt();
			PanelView.CENTER_SEP = ois.readInt();
		} finally {
			if ( ois != null ) {
				ois.close();
			}
			if ( fis != null ) {
				fis.close();
			}
		}
	}

	/**
	 * Deletes any existing file, then writes byte 1, the GVGtm.viewConfigs array and the PanelView
	 * width and separator sizes. loadViewConfigs reads these same values in the same order, so a
	 * change here must be mirrored there.
	 */
	public static void saveViewConfigs() throws Exception {
		String sfile = GM.getAbsolutePath( "config/viewconfig.xml" );
		File f = new File( sfile );
		if ( f.isFile() ) {
			f.delete();
		}
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream( f );
			oos = new ObjectOutputStream( new BufferedOutputStream( fos ) );
			oos.writeByte( 1 );
			oos.writeObject( GVGtm.viewConfigs );
			oos.writeInt( PanelView.VIEW_WIDTH );
			oos.writeInt( PanelView.SEP_SIZE );
			oos.writeInt( PanelView.CENTER_SEP );
			oos.flush();
		} finally {
			if ( oos != null ) {
				oos.close();
			}
			if ( fos != null ) {
				fos.close();
			}
		}
	}

	/**
	 * Index of the first non-null config whose file name equals fileName. Returns -1 when there
	 * are no configs, the name is null or nothing matches.
	 */
	public static int getViewConfigIndex( String fileName ) {
		if ( GVGtm.viewConfigs == null || fileName == null ) {
			return -1;
		}
		for ( int i = 0; i < GVGtm.viewConfigs.length; i++ ) {
			ViewConfig vc = GVGtm.viewConfigs[i];
			if ( vc != null && vc.getFileName().equals( fileName ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Button kinds accepted by getIconButton.
	 */
	public static final byte B_ADD = 1;
	public static final byte B_DEL = 2;
	public static final byte B_UP = 3;
	public static final byte B_DOWN = 4;
	public static final byte B_COPY = 5;
	public static final byte B_PASTE = 6;
	public static final byte B_ALL = 7;
	public static final byte B_REFRESH = 8;
	public static final byte B_FK = 9;
	public static final byte B_NW = 10;
	public static final byte B_OPEN = 11;
	public static final byte B_SORT = 12;
	public static final byte B_LOAD = 13;

	/**
	 * Builds a square button, ROW_HEIGHT on each side, with a localized tooltip and a GIF icon
	 * chosen by type. Minimum, maximum and preferred sizes are all fixed, so layouts cannot
	 * stretch it. An unknown type returns null.
	 */
	public static JButton getIconButton( byte type ) {
		JButton b = new JButton();
		MessageManager mm = IdeGtmMessage.get();
		String tip;
		String sIcon;
		switch ( type ) {
			case B_ADD:
				tip = mm.getMessage( "gmgtm.badd" );
				sIcon = "m_addrow";
				break;
			case B_DEL:
				tip = mm.getMessage( "gmgtm.bdel" );
				sIcon = "m_removerow";
				break;
			case B_UP:
				tip = mm.getMessage( "gmgtm.bup" );
				sIcon = "m_rowup";
				break;
			case B_DOWN:
				tip = mm.getMessage( "gmgtm.bdown" );
				sIcon = "m_rowdown";
				break;
			case B_COPY:
				tip = mm.getMessage( "gmgtm.bcopy" );
				sIcon = "m_copy";
				break;
			case B_PASTE:
				tip = mm.getMessage( "gmgtm.bpaste" );
				sIcon = "m_paste";
				break;
			case B_ALL:
				tip = mm.getMessage( "gmgtm.ball" );
				sIcon = "m_selectall";
				break;
			case B_REFRESH:
				tip = mm.getMessage( "gmgtm.brefresh" );
				sIcon = "m_refresh";
				break;
			case B_FK:
				tip = mm.getMessage( "gmgtm.bfk" );
				sIcon = "m_analyzefk";
				break;
			case B_NW:
				tip = mm.getMessage( "gmgtm.bnewword" );
				sIcon = "m_newword";
				break;
			case B_OPEN:
				tip = mm.getMessage( "gmgtm.bopen" );
				sIcon = "m_open";
				break;
			case B_SORT:
				tip = mm.getMessage( "gmgtm.bsort" );
				sIcon = "m_tableasc";
				break;
			case B_LOAD:
				tip = mm.getMessage( "gmgtm.bloaddb" );
				sIcon = "m_loaddb";
				break;
			default:
				return null;
		}
		b.setToolTipText( tip );
		b.setIcon( GM.getImageIcon( "/com/brirotec/ide/dfx/query/common/resources/" + sIcon + ".gif" ) );
		Dimension d = new Dimension( ROW_HEIGHT, ROW_HEIGHT );
		b.setMinimumSize( d );
		b.setMaximumSize( d );
		b.setPreferredSize( d );
		return b;
	}

	/**
	 * The table and old-name arguments do not affect the result. It only reports whether check
	 * changed anything in the metadata.
	 */
	public static boolean analyze( LogicMetaData lmd, Table t, String oldTableName ) {
		boolean dataChanged = false;
		if ( check( lmd ) ) {
			dataChanged = true;
		}
		return dataChanged;
	}

	/**
	 * Collects the names of tables whose primary key dimensions match those of tableName, using
	 * getTablePK(t1, t2), which returns null for the same table and for mismatches. Returns null
	 * when there are no tables or no matches.
	 */
	public static Vector getSameDimTableList( LogicMetaData lmd, String tableName ) {
		List<Table> tableList = lmd.getTableList();
		if ( tableList == null || tableList.isEmpty() ) {
			return null;
		}
		Vector tableNames = new Vector();
		Table t1 = (Table) ListUtils.getListItemByName( lmd.getTableList(), tableName );
		for ( int i = 0; i < tableList.size(); i++ ) {
			Table t2 = tableList.get( i );
			if ( getTablePK( t1, t2 ) != null ) {
				tableNames.add( t2.getName() );
			}
		}
		if ( tableNames.isEmpty() ) {
			return null;
		} else {
			return tableNames;
		}
	}

	//清除单表的外键和主表信息，并按字段同步各表的主键
	public static boolean check( LogicMetaData lmd ) {
		boolean dataChanged = false;
		if ( clearRelations( lmd.getTableList() ) ) {
			dataChanged = true;
		}
		if ( checkPrimaryKeys( lmd.getTableList() ) ) {
			dataChanged = true;
		}
		return dataChanged;
	}

	/**
	 * A real table gets an empty foreign-key list and an empty base-table list whenever either
	 * list is non-null, even one that is already empty. A true result therefore does not mean that
	 * anything was removed.
	 */
	private static boolean clearRelations( List<Table> tl ) {
		if ( tl == null ) {
			return false;
		}
		boolean dataChanged = false;

		for ( int i = 0; i < tl.size(); i++ ) {
			Table t = tl.get( i );
			if ( t.getType() == Table.T_REAL ) {
				if ( t.getForeignKeyList() != null ) {
					t.setForeignKeyList( new ArrayList<ForeignKey>() );
					dataChanged = true;
				}
				if ( t.getBaseTableList() != null ) {
					t.setBaseTableList( new ArrayList<BaseTable>() );
					dataChanged = true;
				}
			}
		}
		return dataChanged;
	}

	/**
	 * Compares each table's stored PK list with the names of its fields flagged primary, as an
	 * unordered set. Stored [id, date] against flags [date, id] counts as equal, while [id]
	 * against [id, date] differs by size. Tables are visited from last to first. The change flag
	 * is not reset per table, so once it is set, the current table and every table visited after
	 * it get setPK with their flag-derived list.
	 */
	private static boolean checkPrimaryKeys( List<Table> tl ) {
		if ( tl == null ) {
			return false;
		}
		int s1 = tl.size();
		boolean dataChanged = false;
		for ( int i = s1 - 1; i >= 0; i-- ) {
			Table t = tl.get( i );
			List pks1 = t.getPK();
			List pks2 = getTablePK( t );
			if ( pks1 == null || pks1.size() == 0 ) {
				if ( pks2 != null && pks2.size() > 0 ) {
					dataChanged = true;
				}
			} else {
				if ( pks2 == null || pks2.size() == 0 ) {
					dataChanged = true;
				} else {
					if ( pks1.size() == pks2.size() ) {
						for ( int j = 0; j < pks1.size(); j++ ) {
							if ( !pks2.contains( pks1.get( j ) ) ) {
								dataChanged = true;
								break;
							}
						}
					} else {
						dataChanged = true;
					}
				}
			}
			if ( dataChanged ) {
				t.setPK( pks2 );
			}
		}
		return dataChanged;
	}

	/**
	 * Maps t1's key onto t2's. Both tables must have the same non-zero number of primary fields,
	 * and each of t2's primary-field dimensions must appear among t1's. The result lists t1's key
	 * names in t2's dimension order: t1 keys a (dim D1) and b (dim D2) with t2 dims D2, D1 give
	 * [b, a]. Two tables with the same name, a size mismatch or an unmatched dimension give null.
	 */
	public static List getTablePK( Table t1, Table t2 ) {
		if ( t1.getName().equals( t2.getName() ) ) {
			return null;
		}
		List<Field> fl1 = getPKDimList( t1 );
		List<Field> fl2 = getPKDimList( t2 );
		if ( fl1 == null || fl2 == null || fl1.size() == 0 || fl1.size() != fl2.size() ) {
			return null;
		}
		// getTablePK and getPKDimList both walk primary fields in field order, so a position in
		// fl1 selects the matching key name in pks.
		List pks = getTablePK( t1 );
		if ( pks == null ) {
			return null;
		}
		List orderPks = new ArrayList();
		for ( int i = 0; i < fl2.size(); i++ ) {
			Field f = fl2.get( i );
			if ( f == null ) {
				return null;
			}
			int index = fl1.indexOf( f );
			if ( index < 0 ) {
				return null;
			} else {
				orderPks.add( (String) pks.get( index ) );
			}
		}
		return orderPks;
	}

	/**
	 * Names of the fields flagged primary, in field order. The list is never null; it is empty
	 * when the table has no field list or no flagged fields.
	 */
	public static List getTablePK( Table t ) {
		List<Field> fl = t.getFieldList();
		List pks = new ArrayList();
		if ( fl == null ) {
			return pks;
		}
		for ( int i = 0; i < fl.size(); i++ ) {
			Field f = fl.get( i );
			if ( f.isPrimary() ) {
				pks.add( f.getName() );
			}
		}
		if ( pks.size() == 0 ) {
			return pks;
		}
		return pks;
	}

	/**
	 * The dimension of each primary field, in field order, null entries included. Returns null
	 * only for a null table or a null field list.
	 */
	public static List<Field> getPKDimList( Table t ) {
		if ( t == null ) {
			return null;
		}
		List<Field> fl = t.getFieldList();
		if ( fl == null ) {
			return null;
		}
		List<Field> dimList = new ArrayList();
		for ( int i = 0; i < fl.size(); i++ ) {
			Field f = fl.get( i );
			if ( f.isPrimary() ) {
				dimList.add( f.getDim() );
			}
		}
		return dimList;
	}

	/**
	 * Names of the dimension tables, skipping null entries. Returns null when the metadata has
	 * none.
	 */
	public static Vector getDimFieldNames( LogicMetaData lmd ) {
		List<Table> dimTableL = lmd.getDimList();
		if ( dimTableL == null || dimTableL.size() <= 0 ) {
			return null;
		}
		Vector dimNames = new Vector();
		if ( dimTableL == null ) {
			return dimNames;
		}
		for ( int i = 0; i < dimTableL.size(); i++ ) {
			Table f = dimTableL.get( i );
			if ( f != null ) {
				String dimName = f.getName();
				dimNames.add( dimName );
			}
		}
		return dimNames;
	}

	/**
	 * Primary fields of the tables whose names are in the list, compared against each table's PK
	 * value before being added. Returns null when either list is null.
	 */
	public static List<Field> getDimList( LogicMetaData lmd, List tableNames ) {
		List<Table> tableList = lmd.getTableList();
		if ( tableList == null || tableNames == null )
			return null;
		List<Field> dimList = new ArrayList();
		for ( int i = 0; i < tableList.size(); i++ ) {
			Table t = tableList.get( i );
			if ( tableNames.contains( t.getName() ) ) {
				List<Field> fl = t.getFieldList();
				if ( fl != null ) {
					for ( int j = 0; j < fl.size(); j++ ) {
						Field f = fl.get( j );
						if ( f.isPrimary() ) {
							if ( !t.getPK().equals( f.getName() ) ) {
								dimList.add( f );
							}
						}
					}
				}
			}
		}
		return dimList;
	}

	public static Dictionary createDictionary( LogicMetaData lmd, boolean useRemarks ) {
		return createDictionary( lmd, null, useRemarks, false );
	}

	/**
	 * Builds a new Dictionary or extends the one given. Each logical table gets a TableItem, and
	 * each field, foreign key and pseudo field gets a DataItem unless getExistFieldItem finds one
	 * with that name. Dimension items are then added from the first dimension table. With
	 * useRemarks and a connected active source, JDBC table and column remarks replace the
	 * generated display names. Returns null for null metadata or when the delete dialog is
	 * cancelled.
	 */
	public static Dictionary createDictionary( LogicMetaData lmd, Dictionary dct, boolean useRemarks, boolean deleteNotExist ) {
		if ( lmd == null ) {
			return null;
		}
		boolean isNew = false;
		if ( dct == null ) {
			isNew = true;
			dct = new Dictionary( lmd );
		}
		//生成表词条
		List<Table> tl = lmd.getTableList();
		if ( tl != null ) {
			List<TableItem> til = dct.getTableItemList();
			if ( til == null ) {
				til = new ArrayList<TableItem>();
			}
			DatabaseMetaData dbmd = null;
			Connection con = null;
			boolean convert = false;
			// Metadata access is optional. Any failure leaves dbmd null, and the dictionary is
			// then built from names alone.
			if ( GV.dsActive != null ) {
				try {
					DBInfo dbInfo = GV.dsActive.getDBInfo();
					String dbcs = dbInfo.getDBCharset();
					String ccs = dbInfo.getClientCharset();
					convert = dbcs != null && !dbcs.equals( ccs );
					con = (Connection) GV.dsActive.getDBSession().getSession();
					dbmd = con.getMetaData();
				} catch ( Throwable e ) {
				}
			}
			int tableSize = tl.size();

			Map tableRemarks = null;
			// For a new dictionary with more than 2000 tables, remarks for all tables and views
			// are read in one query and keyed by bare table name, rather than one query per table.
			// If two schemas hold the same name, the row read last wins. An existing dictionary of
			// that size gets no table remarks, because tableRemarks stays null.
			if ( isNew && dbmd != null && useRemarks && tableSize > 2000 ) {
				ResultSet rs = null;
				try {
					rs = dbmd.getTables( null, null, null, new String[] { "TABLE", "VIEW" } );
					tableRemarks = new HashMap();
					while ( rs.next() ) {
						String schema = rs.getString( "TABLE_SCHEM" );
						String tableName = rs.getString( "TABLE_NAME" );
						if ( convert ) {
							schema = convertDBString( GV.dsActive, schema );
							tableName = convertDBString( GV.dsActive, tableName );
						}
						if ( schema != null )
							tableName = schema + "." + tableName;
						String remarks = rs.getString( "REMARKS" );
						if ( convert )
							remarks = convertDBString( GV.dsActive, remarks );
						int index = tableName.lastIndexOf( "." );
						if ( index > -1 ) {
							tableName = tableName.substring( index + 1 );
						}
						tableRemarks.put( tableName, remarks );
					}
				} catch ( Exception e ) {
				} finally {
					if ( rs != null ) {
						try {
							rs.close();
						} catch ( SQLException e ) {
						}
					}
				}
			}
			boolean first = true;
			List<DataItem> fil = null;
			for ( int i = 0; i < tableSize; i++ ) {
				Table t = tl.get( i );
				String tableName = t.getName();
				// The database name is the table's source when set. Otherwise it is the logical
				// name with its first "::" turned into ".", so "sales::orders" becomes
				// "sales.orders".
				String dbTableName = StringUtils.isValidString( t.getSource() ) ? t.getSource() : getDBTableName( tableName );
				String[] schemaTable = null;
				if ( dbmd != null ) {
					// Without a connection, schemaTable stays null and this table gets no remarks.
					try {
						schemaTable = splitSchemaAndTable( con, null, dbTableName );
					} catch ( SQLException e ) {
					}
				}
				TableItem ti = findTableItem( til, tableName );
				String tiName = tableName;
				if ( dbmd != null && useRemarks && schemaTable != null ) {
					if ( tableSize > 2000 ) {
						if ( tableRemarks != null ) {
							Object tableRemark = tableRemarks.get( schemaTable[1] );
							if ( StringUtils.isValidString( tableRemark ) ) {
								tiName = (String) tableRemark;
							}
						}
					} else {
						ResultSet rs = null;
						try {
							String schema = schemaTable[0];
							String table = schemaTable[1];
							if ( convert ) {
								schema = convertSearchString( GV.dsActive, schema );
								table = convertSearchString( GV.dsActive, table );
							}
							// Per-table lookup used for smaller metadata. Only the first matching
							// row's REMARKS is used, and any failure keeps the logical name.
							rs = dbmd.getTables( null, schema, table, new String[] { "TABLE", "VIEW" } );
							if ( rs.next() ) {
								String tableRemark = rs.getString( "REMARKS" );
								if ( convert )
									tableRemark = convertDBString( GV.dsActive, tableRemark );
								if ( StringUtils.isValidString( tableRemark ) ) {
									tiName = tableRemark;
								}
							}
						} catch ( Exception e ) {
						} finally {
							if ( rs != null ) {
								try {
									rs.close();
								} catch ( SQLException e ) {
								}
							}
						}
					}
				}
				// A new item keeps the logical table name as its object name and shows the remark
				// when one was found.
				if ( ti == null ) {
					ti = new TableItem( lmd );
					ti.setObjectName( tableName );
					ti.setName( tiName );
					til.add( ti );
				}
				List<Field> fl = t.getFieldList();
				// An existing item's data item list is extended in place, so items already present
				// keep their names.
				fil = ti.getDataItemList();
				if ( fil == null ) {
					fil = new ArrayList<DataItem>();
					ti.setDataItemList( fil );
				}
				if ( fl != null ) {
					int fieldSize = fl.size();
					if ( fieldSize > 0 ) {
						String[] fieldRemarks = null;
						// Column remarks are read only for non-real tables. Each column is matched
						// to a field by the field's source, so fieldRemarks[i] belongs to
						// fl.get(i). Through the first flag, only the first failure across all
						// tables is logged.
						if ( dbmd != null && useRemarks && t.getType() != Table.T_REAL ) {
							fieldRemarks = new String[fieldSize];
							ResultSet rs = null;
							try {
								String schema = schemaTable[0];
								String table = schemaTable[1];
								if ( convert ) {
									schema = convertSearchString( GV.dsActive, schema );
									table = convertSearchString( GV.dsActive, table );
								}
								rs = dbmd.getColumns( null, schema, table, null );
								while ( rs.next() ) {
									String colName = rs.getString( "COLUMN_NAME" );
									if ( convert )
										colName = convertDBString( GV.dsActive, colName );
									int index = indexOfSourceField( fl, colName );
									if ( index > -1 ) {
										if ( useRemarks ) {
											fieldRemarks[index] = rs.getString( "REMARKS" );
											if ( convert )
												fieldRemarks[index] = convertDBString( GV.dsActive, fieldRemarks[index] );
										}
									}
								}
							} catch ( Exception e ) {
								if ( first ) {
									Logger.debug( e.getMessage() );
									first = false;
								}
							} finally {
								if ( rs != null ) {
									try {
										rs.close();
									} catch ( SQLException e ) {
									}
								}
							}
						}
						for ( int j = 0; j < fl.size(); j++ ) {
							Field f = fl.get( j );
							DataItem fi = getExistFieldItem( fil, f.getName() );
							String fiName = f.getName();
							if ( useRemarks && fieldRemarks != null && StringUtils.isValidString( fieldRemarks[j] ) ) {
								fiName = fieldRemarks[j];
							}
							if ( fi == null ) {
								fi = new DataItem();
								fi.setName( fiName );
								fi.setObjectName( f.getName() );
								fil.add( fi );
							}
						}
					}
				}
				// Foreign keys and pseudo fields get DataItems named after themselves, with no
				// remark lookup.
				List<ForeignKey> fkl = t.getForeignKeyList();
				if ( fkl != null ) {
					for ( int j = 0; j < fkl.size(); j++ ) {
						ForeignKey fk = fkl.get( j );
						DataItem fi = getExistFieldItem( fil, fk.getName() );
						if ( fi == null ) {
							fi = new DataItem();
							fi.setName( fk.getName() );
							fi.setObjectName( fk.getName() );
							fil.add( fi );
						}
					}
				}
				List<PseudoField> ml = t.getPseudoFieldList();
				if ( ml != null ) {
					for ( int j = 0; j < ml.size(); j++ ) {
						PseudoField m = ml.get( j );
						DataItem fi = getExistFieldItem( fil, m.getName() );
						if ( fi == null ) {
							fi = new DataItem();
							fi.setName( m.getName() );
							fi.setObjectName( m.getName() );
							fil.add( fi );
						}
					}
				}
			}
			dct.setTableItemList( til );
		}
		//维表词条
		List<Table> tal = lmd.getDimList();
		// Dimension items come only from the first dimension table's fields. A field's dimension
		// name is used when valid, else "table.field". The code column is "table.field", or just
		// the field name when the table name is invalid. A failure while setting the code column
		// leaves it unset, and the item is still added.
		if ( tal != null && tal.size() > 0 ) {
			List<Field> fl = tal.get( 0 ).getFieldList();
			List<DimItem> dil = dct.getDimItemList();
			if ( dil == null ) {
				dil = new ArrayList<DimItem>();
				dct.setDimItemList( dil );
			}
			for ( int i = 0; i < fl.size(); i++ ) {
				Field f = fl.get( i );
				String dimName = f.getDim().getName();
				if ( !StringUtils.isValidString( dimName ) ) {
					Table t = f.getTable();
					String tName = t.getName();
					dimName = f.getName();
					if ( StringUtils.isValidString( tName ) ) {
						dimName = tName + "." + dimName;
					}
				}
				DimItem di = findDimItem( dil, dimName );
				if ( di == null ) {
					di = new DimItem( lmd );
					di.setName( dimName );
					di.setDimName( dimName );
					try {
						String codeCol = f.getName();
						String tName = f.getTable().getName();
						if ( StringUtils.isValidString( tName ) ) {
							codeCol = tName + "." + codeCol;
						}
						di.setCodeCol( codeCol );
					} catch ( Exception ex ) {
					}
					dil.add( di );
				}
			}
		}

		if ( deleteNotExist ) {
			LinkedHashMap tableMap = new LinkedHashMap();
			List<TableItem> til = null;
			if ( til != null ) {
				String tName = null;
				int size = til.size();
				for ( int i = 0; i < size; i++ ) {
					TableItem ti = til.get( i );
					if ( tl != null ) {
						Table t = (Table) ListUtils.getListItemByName( tl, tName );
						if ( t != null ) {
							String[] fNames = getNewFieldNames( ti, t );
							if ( fNames != null && fNames.length > 0 ) {
							}
						}
					}
				}
			}
			Vector dimNames = new Vector();
			List<DimItem> dil = null;
			if ( dil != null ) {
				List<Table> tdl = lmd.getDimList();
				if ( tdl != null && tdl.size() > 0 ) {
					List<Field> dl = tdl.get( 0 ).getFieldList();
					String dimName = null;
					int size = dil.size();
					for ( int i = 0; i < size; i++ ) {
						DimItem di = dil.get( i );
						findFieldByDimName( dl, dimName );
					}
				}
			}
			Vector classTables = new Vector();
			List<ClassItem> cil = null;
			if ( cil != null ) {
				String tName = null;
				int size = cil.size();
				for ( int i = 0; i < size; i++ ) {
					ClassItem ci = cil.get( i );
					if ( til != null ) {
						int s = til.size();
						for ( int j = 0; j < s; j++ ) {
							if ( ( tl == null || ListUtils.getListItemByName( tl, tName ) == null ) && !classTables.contains( tName ) ) {
								classTables.add( tName );
							}
						}
					}
				}
			}
			// When anything is listed for deletion, the user confirms in DialogDeleteDct. Option
			// -1 discards the whole build and returns null.
			if ( !tableMap.isEmpty() || !dimNames.isEmpty() || !classTables.isEmpty() ) {
				DialogDeleteDct dtf = new DialogDeleteDct( tableMap, dimNames, classTables );
				dtf.setVisible( true );
				int opt = dtf.getOption();
				if ( opt == -1 ) {
					return null;
				}
			}
		}
		return dct;
	}

	/**
	 * For each table item name in the map, a null field array removes that item from the list.
	 */
	private static void removeDeletedTableItems( List<TableItem> til, Map tableMap ) {
		if ( tableMap == null || tableMap.isEmpty() ) {
			return;
		}
		Iterator it = tableMap.keySet().iterator();
		List<DataItem> dil = null;
		while ( it.hasNext() ) {
			String tiName = (String) it.next();
			TableItem ti = (TableItem) ListUtils.getListItemByName( til, tiName );
			String[] fields = (String[]) tableMap.get( tiName );
			if ( fields == null ) {
				til.remove( ti );
			} else {
				for ( int i = 0; i < fields.length; i++ ) {
					if ( fields[i].startsWith( FIELD_PREFIX ) && dil != null ) {
					}
				}
			}
		}
	}

	/**
	 * Removes the first item found under each given name.
	 */
	private static void removeDimItems( List<DimItem> dil, String[] names ) {
		if ( dil == null || names == null ) {
			return;
		}
		for ( int i = 0; i < names.length; i++ ) {
			DimItem di = (DimItem) ListUtils.getListItemByName( dil, names[i] );
			dil.remove( di );
		}
	}

	private static void removeEmptyClassItems( List<ClassItem> cil, String[] tables ) {
		if ( cil == null || tables == null ) {
			return;
		}
		List<TableItem> til = null;
		Section s = new Section( tables );
		int cs = cil.size();
		for ( int i = cs - 1; i >= 0; i-- ) {
			ClassItem ci = cil.get( i );
			if ( til != null ) {
				int size = til.size();
				for ( int j = size - 1; j >= 0; j-- ) {
				}
				if ( til.isEmpty() ) {
					cil.remove( i );
				}
			}
		}
	}

	/**
	 * Localized prefix text, read once when the class loads.
	 */
	static final String FIELD_PREFIX = IdeGtmMessage.get().getMessage( "gmgtm.prefield" );
	private static final String MSG_NO_SERVER_CONFIG = "\u8bf7\u5148\u914d\u7f6eServerConfig.xml\u518d\u8fdb\u884c\u64cd\u4f5c\u3002";

	private static String[] getNewFieldNames( TableItem ti, Table t ) {
		Section names = new Section();
		List<DataItem> dil = null;
		Section s = getFieldNames( t );
		if ( dil == null || dil.isEmpty() ) {
			return names.toStringArray();
		}
		int size = dil.size();
		for ( int i = 0; i < size; i++ ) {
			DataItem di = dil.get( i );
		}
		return names.toStringArray();
	}

	/**
	 * All member names of a table in a fixed order: fields, then foreign keys, then pseudo fields.
	 * Returns null only for a null table.
	 */
	public static Section getFieldNames( Table t ) {
		if ( t == null ) {
			return null;
		}
		Section s = new Section();
		List<Field> fl = t.getFieldList();
		if ( fl != null ) {
			for ( int i = 0; i < fl.size(); i++ ) {
				s.addSection( fl.get( i ).getName() );
			}
		}
		List<ForeignKey> fkl = t.getForeignKeyList();
		if ( fkl != null ) {
			for ( int i = 0; i < fkl.size(); i++ ) {
				s.addSection( fkl.get( i ).getName() );
			}
		}
		List<PseudoField> ml = t.getPseudoFieldList();
		if ( ml != null ) {
			for ( int i = 0; i < ml.size(); i++ ) {
				s.addSection( ml.get( i ).getName() );
			}
		}
		return s;
	}

	/**
	 * Qualifies every member name with the table's source, or with its name when the source is
	 * invalid. A name that already starts with that prefix is kept, so source orders turns id into
	 * orders.id and leaves orders.id unchanged.
	 */
	public static Vector getTableFieldNames( Table t ) {
		Section s = getFieldNames( t );
		String tableName = StringUtils.isValidString( t.getSource() ) ? t.getSource() : t.getName();
		Vector fieldNames = new Vector();
		int size = s.size();
		for ( int i = 0; i < size; i++ ) {
			String fieldName = s.getSection( i );
			if ( !fieldName.startsWith( tableName + "." ) ) {
				fieldName = tableName + "." + fieldName; //"逻辑表名.字段名"
			}
			fieldNames.add( fieldName );
		}
		return fieldNames;
	}

	/**
	 * Matches a database column to a field by the field's source, not its name, and returns the
	 * field's position, or -1.
	 */
	private static int indexOfSourceField( List<Field> fl, String dbFieldName ) {
		if ( fl == null || dbFieldName == null ) {
			return -1;
		} else {
			int size = fl.size();
			for ( int i = 0; i < size; i++ ) {
				if ( dbFieldName.equals( fl.get( i ).getSource() ) ) {
					return i;
				}
			}
			return -1;
		}
	}

	private static TableItem findTableItem( List<TableItem> til, String tableName ) {
		if ( til == null || tableName == null ) {
			return null;
		}
		for ( int i = 0; i < til.size(); i++ ) {
			TableItem ti = til.get( i );
		}
		return null;
	}

	private static DimItem findDimItem( List<DimItem> dil, String dimName ) {
		if ( dil == null || dimName == null ) {
			return null;
		}
		for ( int i = 0; i < dil.size(); i++ ) {
			DimItem di = dil.get( i );
		}
		return null;
	}

	public static DataItem getExistFieldItem( List<DataItem> fil, String fieldName ) {
		if ( fil == null || fieldName == null ) {
			return null;
		}
		for ( int i = 0; i < fil.size(); i++ ) {
			DataItem fi = fil.get( i );
		}
		return null;
	}

	public static Visibility createVisibility( LogicMetaData lmd ) {
		return createVisibility( lmd, null, false );
	}

	/**
	 * Makes sure every logical table has a TableVisibility, creating any that are missing.
	 * Existing entries keep their visibility and invisible fields. An invisible field list is
	 * stored only when it is non-empty. With deleteNotExist, entries listed in the dialog map can
	 * be removed (option 0), or the whole result discarded (option -1, which returns null).
	 */
	public static Visibility createVisibility( LogicMetaData lmd, Visibility vis, boolean deleteNotExist ) {
		if ( lmd == null ) {
			return null;
		}
		if ( vis == null ) {
			vis = new Visibility( lmd );
		}
		List<Table> tl = lmd.getTableList();
		if ( tl != null ) {
			List<TableVisibility> til = vis.getTableVisibilityList();
			if ( til == null ) {
				til = new ArrayList<TableVisibility>();
				vis.setTableVisibilityList( til );
			}
			for ( int i = 0; i < tl.size(); i++ ) {
				Table t = tl.get( i );
				TableVisibility tv = findTableVisibility( til, t.getName() );
				if ( tv == null ) {
					tv = new TableVisibility( lmd );
					tv.setName( t.getName() );
					List<BaseTable> btList = t.getBaseTableList();
					// A new entry is hidden when the table has base tables, else visible.
					tv.setVisibile( (byte) ( btList != null && !btList.isEmpty() ? 0 : 1 ) );
					til.add( tv );
				}
				List<Field> fl = t.getFieldList();
				if ( fl != null ) {
					List<String> ifList = tv.getInvisibleFieldList();
					if ( ifList == null ) {
						ifList = new ArrayList<String>();
					}
					for ( int j = 0; j < fl.size(); j++ ) {
						Field f = fl.get( j );
						if ( !ifList.contains( f.getName() ) ) {
							f.getDim();
						}
					}
					if ( !ifList.isEmpty() ) {
						tv.setInvisibleFieldList( ifList );
					}
				}
			}
		}
		if ( deleteNotExist ) {
			LinkedHashMap map = new LinkedHashMap();
			List<TableVisibility> tvl = null;
			String[] fNames = null;
			String tName = null;
			if ( tvl != null ) {
				int size = tvl.size();
				for ( int i = 0; i < size; i++ ) {
					if ( tl == null ) {
						map.put( tName, null );
					} else {
						Table t = (Table) ListUtils.getListItemByName( tl, tName );
						if ( t == null ) {
							map.put( tName, null );
						} else if ( fNames != null && fNames.length > 0 ) {
						}
					}
				}
			}
			if ( !map.isEmpty() ) {
				DialogTableField dtf = new DialogTableField( map, new String[] { GCGtm.TITLE_TABLE_VISIBLE, GCGtm.TITLE_INVISIBLE_FIELD } );
				dtf.setVisible( true );
				int opt = dtf.getOption();
				if ( opt == 0 ) {
					removeInvisibleFields( vis, dtf.getSelectedMap() );
				} else if ( opt == -1 ) {
					return null;
				}
			}
		}
		return vis;
	}

	private static void removeInvisibleFields( Visibility vsb, Map map ) {
		if ( map == null || map.isEmpty() ) {
			return;
		}
		List<TableVisibility> tvl = null;
		Iterator it = map.keySet().iterator();
		TableVisibility tv = null;
		List ifl = null;
		while ( it.hasNext() ) {
			String tvName = (String) it.next();
			String[] fields = (String[]) map.get( tvName );
			if ( fields == null ) {
				tvl.remove( tv );
			} else {
				Section s = new Section( fields );
				ifl.removeAll( s.toVector() );
				if ( ifl.isEmpty() ) {
				}
			}
		}
	}

	/**
	 * Names from the list that are not among the table's field, foreign key or pseudo field names.
	 * For example, [id, old] against a table with field id gives [old]. Null or empty input gives
	 * null, and a null table keeps every name.
	 */
	private static String[] getFieldNamesNotIn( List list, Table t ) {
		if ( list == null || list.size() == 0 ) {
			return null;
		}
		Section s = getFieldNames( t );
		Section names = new Section();
		int size = list.size();
		for ( int i = 0; i < size; i++ ) {
			String name = (String) list.get( i );
			if ( s == null || !s.containsSection( name ) ) {
				names.addSection( name );
			}
		}
		return names.toStringArray();
	}

	private static TableVisibility findTableVisibility( List<TableVisibility> til, String tableName ) {
		if ( til == null || tableName == null ) {
			return null;
		}
		for ( int i = 0; i < til.size(); i++ ) {
			TableVisibility ti = til.get( i );
		}
		return null;
	}

	/**
	 * Splits a dotted name into its parts with ArgumentTokenizer, so "a.b.c" gives [a, b, c]. An
	 * invalid string or a name with no parts gives null.
	 */
	public static String[] splitName( String name ) {
		if ( !StringUtils.isValidString( name ) ) {
			return null;
		}
		ArgumentTokenizer items = new ArgumentTokenizer( name, '.' );
		Section s = new Section();
		while ( items.hasMoreTokens() ) {
			String item = items.nextToken();
			s.addSection( item );
		}
		if ( s.size() == 0 ) {
			return null;
		} else {
			return s.toStringArray();
		}
	}

	/**
	 * Only the first "::" is replaced, so "a::b::c" becomes "a.b::c".
	 */
	public static String getDBTableName( String logicTableName ) {
		return logicTableName.replaceFirst( "::", "." );
	}

	/**
	 * Lists every data item of every table item as "item.data", using display names. A name that
	 * already starts with the item prefix is left alone. A table item without a valid name leaves
	 * its data names unqualified.
	 */
	public static Vector getDictFields( Dictionary dict ) {
		if ( dict == null ) {
			return null;
		}
		List<TableItem> tiList = dict.getTableItemList();
		if ( tiList == null ) {
			return null;
		}
		Vector fields = new Vector();
		TableItem ti = null;
		String tableName = null;
		String fieldName = null;
		List<DataItem> fiList = null;
		for ( int i = 0; i < tiList.size(); i++ ) {
			ti = tiList.get( i );
			tableName = ti.getName();
			fiList = ti.getDataItemList();
			if ( fiList != null ) {
				for ( int f = 0; f < fiList.size(); f++ ) {
					DataItem fi = fiList.get( f );
					fieldName = fi.getName();
					if ( StringUtils.isValidString( tableName ) && !fieldName.startsWith( tableName + "." ) ) {
						fieldName = tableName + "." + fieldName; //"逻辑表名.字段名"
					}
					fields.add( fieldName );
				}
			}
		}
		return fields;
	}

	/**
	 * Aggregation choices with none first. getDispAggrItemTypes holds the same entries with none
	 * last, so the same index picks different entries in the two lists.
	 */
	public static Vector getDispAggrWordTypes() {
		Vector dispItems = new Vector();
		dispItems.add( GCGtm.AGGR_NONE );
		dispItems.add( GCGtm.AGGR_SUM );
		dispItems.add( GCGtm.AGGR_COUNT );
		dispItems.add( GCGtm.AGGR_MAX );
		dispItems.add( GCGtm.AGGR_MIN );
		dispItems.add( GCGtm.AGGR_AVG );
		return dispItems;
	}

	public static Vector getCodeAggrItemTypes() {
		return new Vector();
	}

	public static Vector getDispAggrItemTypes() {
		Vector dispItems = new Vector();
		dispItems.add( GCGtm.AGGR_SUM );
		dispItems.add( GCGtm.AGGR_COUNT );
		dispItems.add( GCGtm.AGGR_MAX );
		dispItems.add( GCGtm.AGGR_MIN );
		dispItems.add( GCGtm.AGGR_AVG );
		dispItems.add( GCGtm.AGGR_NONE );
		return dispItems;
	}

	public static Vector getDispPositionStyles( boolean all ) {
		Vector dispItems = new Vector();
		dispItems.add( GCGtm.PS_LEFT );
		dispItems.add( GCGtm.PS_RIGHT );
		if ( all )
			dispItems.add( GCGtm.PS_MIDDLE );
		return dispItems;
	}

	public static Vector getCodeDBTypes() {
		return getCodeDBTypes( true );
	}

	/**
	 * 获取DBConfig中编号 
	 * @return 整数型Vector
	 */
	public static Vector getCodeDBTypes( boolean containsUnknown ) {
		// Codes come from DBTypes in its listed order, with 0 appended for unknown. getDispDBTypes
		// appends "UNKNOWN" at the same position. An index pairs a code with a name only as long
		// as DBTypes lists types and names in the same order and both vectors are built with the
		// same flag.
		Vector code = new Vector();
		int[] types = DBTypes.listSupportedDBTypes();
		if ( types != null ) {
			for ( int type : types ) {
				code.add( new Integer( type ) );
			}
		}
		if ( containsUnknown ) {
			code.add( new Integer( 0 ) );
		}
		return code;
	}

	public static Vector getDispDBTypes() {
		return getDispDBTypes( true );
	}

	/**
	 * 获取DBConfig中中文名称
	 * @return StringVector
	 */
	public static Vector getDispDBTypes( boolean containsUnknown ) {
		Vector disp = new Vector();
		String[] names = DBTypes.listSupportedDBNames();
		if ( names != null ) {
			for ( String name : names ) {
				disp.add( name );
			}
		}
		if ( containsUnknown ) {
			disp.add( "UNKNOWN" );
		}
		return disp;
	}

	/**
	 * Returns 0 when there is no source or its configured type is 0. Otherwise the type is
	 * inferred from the connection's class name and, when that gives 0, from the database product
	 * name, with 0 if the product name cannot be read.
	 */
	public static int getDBType( DataSource ds ) throws Throwable {
		if ( ds == null ) {
			return 0;
		} else if ( ds.getDBInfo().getDBType() == 0 ) {
			return 0;
		} else {
			Connection con = (Connection) ds.getDBSession().getSession();
			String className = con.getClass().getName();
			int t = getDBTypeByName( className );
			if ( t != 0 ) {
				return t;
			}
			String product = null;
			try {
				DatabaseMetaData dmd = con.getMetaData();
				product = dmd.getDatabaseProductName();
			} catch ( Throwable e ) {
			}
			if ( product == null ) {
				return 0;
			}
			t = getDBTypeByName( product );
			return t;
		}
	}

	/**
	 * Case-insensitive substring tests in a fixed order, so the first match decides. For example,
	 * a class name containing "oracle" gives 1, and no match gives 0.
	 */
	private static int getDBTypeByName( String name ) {
		name = name.toLowerCase();
		if ( name.indexOf( "oracle" ) >= 0 ) {
			return 1;
		} else if ( name.indexOf( "sqlserver" ) >= 0 ) {
			return 2;
		} else if ( name.indexOf( "db2" ) >= 0 ) {
			return 9;
		} else if ( name.indexOf( "mysql" ) >= 0 ) {
			return 10;
		} else if ( name.indexOf( "informix" ) >= 0 ) {
			return 5;
		} else if ( name.indexOf( "derby" ) >= 0 ) {
			return 12;
		} else if ( name.indexOf( "access" ) >= 0 ) {
			return 7;
		} else if ( name.indexOf( "anywhere" ) >= 0 ) {
			return 4;
		} else if ( name.indexOf( "hsql" ) >= 0 ) {
			return 13;
		} else if ( name.indexOf( "teradata" ) >= 0 ) {
			return 14;
		} else if ( name.indexOf( "postgres" ) >= 0 ) {
			return 15;
		} else
			return 0;
	}

	/**
	 * Codes 0 to 6 pair by position with the seven labels of getDispDimTypes.
	 */
	public static Vector getCodeDimTypes() {
		Vector v = new Vector();
		v.add( new Integer( 0 ) );
		v.add( new Integer( 1 ) );
		v.add( new Integer( 2 ) );
		v.add( new Integer( 3 ) );
		v.add( new Integer( 4 ) );
		v.add( new Integer( 5 ) );
		v.add( new Integer( 6 ) );
		return v;
	}

	public static Vector getDispDimTypes() {
		MessageManager mm = IdeGtmMessage.get();
		Vector v = new Vector();
		v.add( mm.getMessage( "gmgtm.default" ) );
		v.add( mm.getMessage( "gmgtm.year" ) );
		v.add( mm.getMessage( "gmgtm.month" ) );
		v.add( mm.getMessage( "gmgtm.day" ) );
		v.add( mm.getMessage( "gmgtm.yearmonth" ) );
		v.add( mm.getMessage( "gmgtm.yearmonthday" ) );
		v.add( mm.getMessage( "gmgtm.dispdatetime" ) );
		return v;
	}

	public static TableItem getTableItemByTableName( List<TableItem> til, String tableName ) {
		if ( til == null || tableName == null ) {
			return null;
		}
		int size = til.size();
		for ( int i = 0; i < size; i++ ) {
			TableItem ti = til.get( i );
		}
		return null;
	}

	public static DataItem getDataItemByDataName( List<DataItem> dil, String dataName ) {
		if ( dil == null || dataName == null ) {
			return null;
		}
		if ( dil.size() > 0 ) {
			return dil.get( 0 );
		}
		return null;
	}

	/**
	 * 在维表词条列表中找到第一个指定名称的维表信息
	 * @param dil 词条列表
	 * @param dimName 维表名称
	 * @return DimItem
	 */
	public static DimItem getDimItemByDimName( List<DimItem> dil, String dimName ) {
		if ( dil == null || dimName == null ) {
			return null;
		}
		int size = dil.size();
		for ( int i = 0; i < size; i++ ) {
			DimItem di = dil.get( i );
		}
		return null;
	}

	private static Field findFieldByDimName( List<Field> fl, String dimName ) {
		if ( fl == null || dimName == null ) {
			return null;
		}
		int size = fl.size();
		for ( int i = 0; i < size; i++ ) {
			Field field = fl.get( i );
			if ( dimName.equals( field.getDim().getName() ) ) {
				return field;
			}
		}
		return null;
	}

	/*
	 　　* 判断数据库是否可以读出字段的备注信息
	 */
	public static boolean canReadRemarks( DataSource ds ) {
		// Remarks count as readable for any open source whose product name is known, unless the
		// name contains lowercase "sqlserver". A failed lookup gives false.
		if ( ds == null || ds.isClosed() ) {
			return false;
		}
		String product = null;
		try {
			Connection con = (Connection) ds.getDBSession().getSession();
			DatabaseMetaData dmd = con.getMetaData();
			product = dmd.getDatabaseProductName();
		} catch ( Throwable e ) {
		}
		if ( product == null ) {
			return false;
		} else if ( product.indexOf( "sqlserver" ) >= 0 ) {
			return false;
		} else
			return true;
	}

	/**
	 * Chooses a tree icon file by node type, and for Table values also by table type. The loaded
	 * icon is cached in GVGtm.iconMap under its full path, so each image is loaded once as long as
	 * loading succeeds. For example, a pseudo Table gives the path ending in treepseud.gif.
	 */
	public static Icon getDispIcon( byte type, Object val, boolean isRoot ) {
		String url = "/com/brirotec/ide/dfx/query/common/resources/tree";
		switch ( type ) {
			case 0:
				if ( isRoot ) {
					url += "root.gif";
				} else {
					url += "folder.gif";
				}
				break;
			case 1:
				if ( val instanceof Table ) {
					Table t = (Table) val;
					switch ( t.getType() ) {
						// Pseudo tables get their own icon. Every other table type uses the
						// table icon.
						case Table.T_PSEUDO:
							url += "pseud.gif";
							break;
						default:
							url += "table.gif";
							break;
					}
				} else {
					url += "table.gif";
				}
				break;
			case 2:
				url += "field.gif";
				break;
			case 3:
				url += "table.gif";
				break;
			case 4:
				url += "field.gif";
				break;
			case 5:
				url += "level.gif";
				break;
			default:
				url += "folder.gif";
				break;
		}
		Icon icon = (Icon) GVGtm.iconMap.get( url );
		if ( icon == null ) {
			icon = GM.getImageIcon( url );
			GVGtm.iconMap.put( url, icon );
		}
		return icon;
	}

	/**
	 * 根据指定字符串生成一个文达式表格，数据行列用"\r","\t"做分隔符
	 * @param data 需要解析的字符串
	 * @return Matrix
	 */
	public static Matrix getStringMatrix( String data ) {
		// Splits clipboard-style text into rows on line breaks and into cells on tabs, growing a
		// matrix that starts at 1 by 1. For example, "a<tab>b<newline>c" fills row 0 with a and b
		// and row 1 with c, leaving cell (1, 1) unset.
		int r = 0;
		int c = 0;
		try {
			// CRLF is reduced first, so the following LF replacement does not turn one break into
			// two.
			data = data.replaceAll( "\r\n", "\r" );
			data = data.replaceAll( "\n", "\r" );
		} catch ( Exception x ) {
		}
		Matrix matrix = new Matrix( 1, 1 );
		ArgumentTokenizer rows = new ArgumentTokenizer( data, '\r' );
		while ( rows.hasMoreTokens() ) {
			String rowText = rows.nextToken();
			ArgumentTokenizer items = new ArgumentTokenizer( rowText, '\t' );
			c = 0;
			if ( r >= matrix.getRowSize() ) {
				matrix.addRow();
			}
			while ( items.hasMoreTokens() ) {
				if ( c >= matrix.getColSize() ) {
					matrix.addCol();
				}
				String item = items.nextToken();
				matrix.set( r, c, item );
				c++;
			}
			r++;
		}
		return matrix;
	}

	/**
	 * Picks the sheet's icon by its class, with m_blank.gif for any other sheet.
	 */
	public static String getSheetIcon( ILogicSheet sheet ) {
		String iconName = "m_blank.gif";
		if ( sheet instanceof SheetMetaData ) {
			iconName = "m_loaddata.gif";
		} else if ( sheet instanceof SheetDictionary ) {
			iconName = "m_editdict.gif";
		} else if ( sheet instanceof SheetVisibility ) {
			iconName = "m_editvisible.gif";
		}
		return iconName;
	}

	/**
	 * Every internal frame is cast to ILogicSheet, so all sheets in the frame must implement it.
	 */
	public static void resetAllSheetStyle() {
		JInternalFrame[] sheets = GV.appFrame.getAllSheets();
		if ( sheets == null ) {
			return;
		}
		for ( int i = 0; i < sheets.length; i++ ) {
			( (ILogicSheet) sheets[i] ).resetSheetStyle();
		}
	}

	/**
	 * With validity checks switched off in ConfigOptions, every name passes, null included.
	 * Otherwise the trimmed name must be non-empty and follow the query Tokenizer's identifier
	 * rules: " ab1 " passes and "1ab" fails.
	 */
	public static boolean isJavaIdentifierName( String name ) {
		if(!ConfigOptions.bCheckValid) {
			return true;
		}
		if ( name == null ) {
			return false;
		}
		name = name.trim();
		int len = name.length();
		if ( len == 0 ) {
			return false;
		}
		char firstChar = name.charAt( 0 );
		if ( !Tokenizer.isIdentifierStart( firstChar ) ) {
			return false;
		}
		for ( int i = 1; i < name.length(); i++ ) {
			if ( !Tokenizer.isIdentifierPart( name.charAt( i ) ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断 词库管理词库模块是否可用 
	 * @return boolean
	 */
	public static boolean isLexiconVisible() {
		return false;
	}

	/**
	 * isFeatureEnabled returns true for every feature, so this method, isDQLEnabled and
	 * isIncludeVisible all return true.
	 */
	public static boolean isTestVersion() {
		return isFeatureEnabled( 15 );
	}

	/**
	 * 检查授权文件是否可用 
	 * @return boolean
	 */
	public static boolean isIncludeVisible() {
		return isTestVersion();
	}

	public static boolean isVisibleEnabled() {
		return true;
	}
	
	public static boolean isLevelTableEnabled() {
		return true;
	}

	/**
	 * 判断 DQL语句模块是否可用
	 * @return boolean
	 */
	public static boolean isDQLEnabled() {
		return isFeatureEnabled( 3 );
	}

	/**
	 * 检查PERFECT授权文件是否可用
	 * @return boolean
	 */
	public static boolean isPerfectEnabled() {
		return false;
	}

	private static boolean isFeatureEnabled( int feature ) {
		return true;
	}

	public static void resetMenuStatus() {
	}

	/**
	 * Extensions offered by the open dialog. With the switches below as they stand, the result is
	 * "glmd,gdct,gvsb".
	 */
	public static String getFileExts() {
		String fileExts = "glmd,gdct";
		if ( isVisibleEnabled() ) {
			fileExts += ",gvsb";
		}
		if ( isLexiconVisible() ) {
			fileExts += ",glxc";
		}
		return fileExts;
	}

	public static String getTableFileExts() {
		return "txt,csv,xls,xlsx,btx,ctx";
	}

	/**
	 * Converts any object to its string form and trims it only when ConfigOptions.bTrimName is
	 * set.
	 */
	public static String trimName( Object name ) {
		if ( name == null ) {
			return null;
		}
		String s = name.toString();
		if ( ConfigOptions.bTrimName ) {
			s = s.trim();
		}
		return s;
	}

	/**
	 * Echoes a process's output. Each non-blank line read from the process's input stream is
	 * printed to System.out. The outer loop keeps checking until setOver(true) is called or an
	 * exception ends it, and the scanner is closed on exit.
	 */
	private static class WatchThread extends Thread {
		Process p;
		boolean over;

		public WatchThread( Process p ) {
			this.p = p;
			over = false;
		}

		@Override
		public void run() {
			if ( p == null )
				return;
			Scanner br = null;
			try {
				br = new Scanner( p.getInputStream() );
				String tempStream = null;
				while ( p != null && !over ) {
					while ( br.hasNextLine() ) {
						tempStream = br.nextLine();
						if ( tempStream.trim() != null && !tempStream.trim().equals( "" ) )
							System.out.println( tempStream );
					}
				}

			} catch ( Exception e ) {

				e.printStackTrace();
			} finally {

				if ( br != null ) {
					br.close();
				}
			}
		}

		public void setOver( boolean b ) {
			over = b;
		}
	}

	/**
	 * Same echo loop as WatchThread, for the process given at construction. A null process ends
	 * run at once.
	 */
	private static class WatchThread2 extends Thread {
		Process process;
		boolean over;

		public WatchThread2( Process p ) {
			process = p;
			over = false;
		}

		@Override
		public void run() {
			if ( process == null ) {
				return;
			} else {
				Scanner br = null;
				try {
					br = new Scanner( process.getInputStream() );
					String tempStream = null;
					while ( process != null && !over ) {
						while ( br.hasNextLine() ) {
							tempStream = br.nextLine();
							if ( tempStream.trim() != null && !tempStream.trim().equals( "" ) )
								System.out.println( tempStream );
						}
					}

				} catch ( Exception e ) {
					e.printStackTrace();
				} finally {
					if ( br != null ) {
						br.close();
					}
				}
			}
		}

		public void setOver( boolean b ) {
			over = b;
		}
	}

	/**
	 * 将TableMetaData对象转化为Table对象，以便导入逻辑元数据
	 * @param lmd 逻辑元数据
	 * @param tmd TableMetaData对象
	 * @param fileName 文件名
	 * @param isBaseTable false需要关联源表即普通逻辑表,true不需要关联源表
	 */
	public static Table transTable( LogicMetaData lmd, TableMetaData tmd, String fileName, boolean isBaseTable ) {

		// Builds a real table from group-table metadata. The file name is made relative to the
		// main path when it starts with it, so main path /work/ and /work/a.ctx give a.ctx. A base
		// table gets a null source and a sub-table gets its own name as source;
		// getTableSourceStruct later uses this to tell them apart.
		Table table = new Table( lmd );
		table.setType( Table.T_REAL );

		String sMainPath = Env.getMainPath();
		if ( fileName.startsWith( sMainPath ) ) {
			fileName = fileName.substring( sMainPath.length() );
		}
		table.setFileName( fileName );

		String tableName = tmd.getTableName();
		table.setName( tableName );
		if ( !isBaseTable )
			table.setSource( tableName );
		else
			table.setSource( null );

		List<Field> fieldList = new ArrayList<Field>();
		com.brirotec.dm.DataStruct ds = tmd.getDataStruct();
		// Without a data struct, the table has no fields and no primary key.
		if ( ds == null )
			return table;
		String[] fields = ds.getFieldNames();
		for ( int i = 0; i < fields.length; i++ ) {

			Field field = new Field( lmd );
			field.setName( fields[i] );
			field.setSource( fields[i] );
			
			fieldList.add( field );
		}

		table.setFieldList( fieldList );
		String[] pks = ds.getPrimary();
		// The key comes straight from the data struct's primary field names.
		table.setPK( ListUtils.getListFromArray( pks ) );
		return table;
	}

	/**
	 * 根据路径创建集表对象
	 * @param path 路径
	 * @param ctx 上下文对象
	 * @return GroupTable对象
	 * @throws IOException 文件不存在或IO异常时
	 */
	public static GroupTable createGroupTable( String path, Context ctx ) throws IOException {
		return createGroupTable( new File( path ), ctx );
	}

	/**
	 * 根据文件对象创建集表对象
	 * @param file 文件路径对象
	 * @param ctx 上下文对象
	 * @return GroupTable对象
	 * @throws IOException 文件不存在或IO异常时
	 */
	public static GroupTable createGroupTable( File file, Context ctx ) throws IOException {
		GroupTable gt = GroupTable.createGroupTable( file, ctx );

		return gt;
	}

	// The ctx import path used by the 004 dialogs (DialogAddCtxDirectory, DialogCheckData, DialogProgressBar, FileSelect).
	public static List<Table> getCtxTableList(LogicMetaData lmd, String source) {
		return getCtxTableList(lmd, source, false);
	}

	public static List<Table> getCtxTableList(LogicMetaData lmd, String source, boolean loadDetail) {
		return getCtxTableList(lmd, source, loadDetail, null);
	}

	/**
	 * 获取组表文件中的表
	 * @param lmd
	 * @param source
	 * @param loadDetail
	 * @param loadFileNames
	 * @return
	 */
	public static List<Table> getCtxTableList(LogicMetaData lmd, String source, boolean loadDetail, List<String> loadFileNames) {
		// A null loadFileNames returns every table, an empty list returns none, and otherwise only
		// tables whose names are listed are kept, in file order. An invalid source gives an empty
		// list.
		List<Table> tl = new ArrayList<Table>();
		if (!StringUtils.isValidString(source))
			return tl;
		tl = getTableFromGroupTable(lmd, source, loadDetail);
		if (loadFileNames == null) {
			// 忽略该参数，默认全部载入
			return tl;
		}
		List<Table> result = new ArrayList<Table>();
		if (loadFileNames.size() == 0) {
			return result;
		} else {
			for (int i = 0; i < tl.size(); i++) {
				if (loadFileNames.contains(tl.get(i).getName())) {
					result.add(tl.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * 获得组表文件中的物理表名
	 * @param gt
	 * @param loadDetail 是否载入附表
	 * @return
	 */
	public static List<String> getTableNameList(GroupTable gt, boolean loadDetail) {
		// Base table name first, then its direct sub-tables. With loadDetail, each sub-table is
		// followed by its own descendants, depth first.
		List<String> tableNameList = new ArrayList<String>();
		if (gt == null) {
			return tableNameList;
		}
		TableMetaData baseTable = gt.getBaseTable();
		if (baseTable == null) {
			return tableNameList;
		}
		tableNameList.add(baseTable.getTableName());
		tableNameList.addAll(getDetailTableNameList(baseTable, loadDetail));
		return tableNameList;
	}

	private static List<String> getDetailTableNameList(TableMetaData tmd,
			boolean loadDetail) {
		List<String> subTableNameList = new ArrayList<String>();
		if (tmd == null)
			return subTableNameList;

		List<TableMetaData> detailList = tmd.getTableList();
		if (detailList == null || detailList.size() == 0)
			return subTableNameList;

		for (TableMetaData detail : detailList) {
			subTableNameList.add(detail.getTableName());
			if (loadDetail) {
				subTableNameList.addAll(getDetailTableNameList(detail,
						loadDetail));
			}
		}
		return subTableNameList;
	}

	public static List<Table> getTableFromGroupTable(LogicMetaData lmd,
			String source, boolean isLoadSubTable) {
		// Only paths ending in .ctx, in any case, are accepted. An IO failure is shown and leaves
		// gt null, so null is returned.
		if (!StringUtils.isValidString(source)) {
			return null;
		}
		if (!source.toLowerCase().endsWith(".ctx")) {
			GM.showException("该文件不是组表文件！");
			return null;
		}
		GroupTable gt = null;
		try {
			gt = GMGtm.createGroupTable(source, new Context());
		} catch (IOException e) {
			GM.showException(e);
		}
		return getTableFromGroupTable(lmd, gt, isLoadSubTable);
	}

	public static List<Table> getTableFromGroupTable(LogicMetaData lmd,
			GroupTable gt, boolean isLoadSubTable) {
		if (gt == null)
			return null;
		List<Table> tableList = new ArrayList<Table>();
		TableMetaData baseTable = gt.getBaseTable();
		// The base table is converted with isBaseTable true, which also brings in its direct
		// sub-tables.
		String fileName = gt.getFile().getAbsolutePath();
		return getTableListFromTableMetaData(lmd, baseTable, fileName, true,
				isLoadSubTable);
	}

	public static List<Table> getTableListFromTableMetaData(LogicMetaData lmd,
			TableMetaData tmd, String fileName, boolean isBaseTable,
			boolean isLoadSubTable) {
		// Pre-order walk: each table comes before its children. The base table's children are
		// always visited, and deeper levels only with isLoadSubTable. For a base B with child C
		// and grandchild D, the result is [B, C] without it and [B, C, D] with it.
		if (tmd == null)
			return null;
		List<Table> tl = new ArrayList<Table>();
		Table table = GMGtm.transTable(lmd, tmd, fileName, isBaseTable);
		if (table != null) {
			tl.add(table);
		}
		if (isBaseTable || isLoadSubTable) {
			List<TableMetaData> tmdl = tmd.getTableList();
			for (int i = 0; i < tmdl.size(); i++) {
				List<Table> tableList = getTableListFromTableMetaData(lmd,
						tmdl.get(i), fileName, false, isLoadSubTable);
				if (tableList != null) {
					tl.addAll(tableList);
				}
			}
			return tl;
		} else {
			return tl;
		}
	}

	/**
	 * 读取真实表结构
	 * @param lmd
	 * @param realTableList 逻辑表列表
	 * @param isRight true返回读取成功的表，false返回读取失败的表
	 * @throws IOException 
	 */
	public static List<Table> getTableSourceStructList(LogicMetaData lmd, List<Table> realTableList, boolean isRight) throws IOException {
		// Reloads each non-pseudo table from its file. Readable tables go to one list and
		// unreadable ones, as passed in, to the other; isRight chooses which list is returned.
		if (realTableList == null) return null;
		List<Table> tl = new ArrayList<Table>();
		List<Table> errorTl = new ArrayList<Table>();
		Table t, tmp;
		for (int i = 0; i < realTableList.size(); i++) {
			t = realTableList.get(i);
			if (t.getType() == Table.T_PSEUDO) {
				continue;
			}
			tmp = getTableSourceStruct(lmd, t);
			if (tmp != null) tl.add(tmp);
			else errorTl.add(t);
		}
		if (isRight) return tl;
		return errorTl;
	}

	/**
	 * 从组表文件读取真实表结构
	 * @param lmd
	 * @param t 逻辑表
	 * @throws IOException 
	 */
	public static Table getTableSourceStruct(LogicMetaData lmd, Table t) throws IOException {
		// The file is tried as given and then relative to the main path. A null source marks the
		// base table; otherwise the source names a direct sub-table. The rebuilt table takes the
		// logical table's name, and a missing file or base table gives null.
		if (t == null) return null;
		if (t.getType() == Table.T_PSEUDO) return null;
		String name = t.getName();
		String f = t.getFileName();
		String source = t.getSource();
		boolean isBasetTable = source == null;
		File file = new File(f);
		if (!file.exists()) file = new File(Env.getMainPath(), f);
		if (file.exists()) {
			GroupTable gt = GroupTable.createGroupTable(file);
			TableMetaData baseTable = gt.getBaseTable();
			if (baseTable != null) {
				if (!isBasetTable) {
					ArrayList<TableMetaData> tl = baseTable.getTableList();
					// Only the base table's direct children are searched. A missing name gives
					// null, so the table counts as unreadable.
					TableMetaData tm = (TableMetaData) ListUtils.getListItemByName(tl, source);
					t = tm == null ? null : GMGtm.transTable(lmd, tm, f, isBasetTable);
				} else {
					t = GMGtm.transTable(lmd, baseTable, f, isBasetTable);
				}
				if (t != null) t.setName(name);
				return t;
			}
		}
		return null;
	}


	/**
	 * With auto login, a successful upload returns true without showing the dialog. Otherwise the
	 * dialog is shown, and option 0 counts as success.
	 */
	public static boolean uploadLmd(String filePath) {
		DialogUploadLmd dl = new DialogUploadLmd(filePath);
		//自动登录成功不需要弹出窗口        
		if (dl.isAutoLogin() && dl.upload()) {
			return true;
		}
		dl.setVisible(true);
		if (dl.getOption() == 0) {
			return true;
		}
		return false;
	}
}
