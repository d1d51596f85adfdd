/*
 * Shows a small modal progress dialog while a background thread turns each table name from the
 * given map into a Table with copied field metadata. The map's keys are copied into tables, a
 * Swing timer redraws the bar every 500 ms from the shared index i, and the worker thread fills tl
 * and then hands it to the abstract saveTableList. The worker and the event thread share i, tl,
 * readAll and the volatile stop flags: stoped halts the loop, and stopSave decides whether a
 * stopped run still saves. When a run completes or the stop button halts it, close is scheduled on
 * the event thread.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.Logger;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class DialogProgressBar extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	private JProgressBar bar;
	
	private JButton bClose = new JButton();
	private Timer barTimer;
	private Thread registThread;
	private JLabel labelMsg = new JLabel();
	
	private String tables[];
	private boolean readAll = false;
	private volatile boolean stoped = false;
	private volatile boolean stopSave = false;
	
	private boolean isStop = false; //是否是终止功能
	
	/**
	 * 进度条构造函数
	 * @param lmd
	 * @param map
	 * @param isStop
	 */
	public DialogProgressBar( final LogicMetaData lmd,
							  final Map<String, FileSetConfig> map,
							  boolean isStop )
	{
		super(GV.appFrame, "登记表", true);
		
		// tables is empty when the map is null or empty.
		if( map != null && map.size() > 0 )
		{
			Set<String> set = map.keySet();
			if( set != null )
			{
				// The array follows the iteration order of the map's key set, which is also the
				// order in which tables are registered.
				tables = new String[set.size()];
				int i = 0;
				for( String s : set )
				{
					tables[i] = s;
					i++;
				}
			}
			else
			{
				tables = null;
			}
		}
		else
		{
			tables = null;
		}
		
		if( tables == null )
		{
			tables = new String[0];
		}
		this.isStop = isStop;
		this.lmd = lmd;
		
		setSize( 300, 90 );
		GM.centerWindow(this);
		setResizable(false);
		Container pane = getContentPane();
		
		bar = new JProgressBar( JProgressBar.HORIZONTAL, 0, 100 );
		bar.setValue(0);
		bar.setStringPainted(true);
		pane.add(bar, BorderLayout.CENTER);
		
		JPanel panel = new JPanel( new GridBagLayout() );
		
		bClose.setIcon( GM.getImageIcon( "/com/brirotec/ide/dfx/query/common/resources/m_quit.gif" ) );
		bClose.addActionListener( this );
		
		panel.add( labelMsg, GM.getGBC( 1, 1, true ) );
		panel.add( bClose, GM.getGBC( 1, 2 ) );
		
		setButtonSize( bClose );
		
		pane.add(panel, BorderLayout.SOUTH);
		
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		} );
		
		// The timer is started before the worker, so the bar updates from the first table.
		barTimer = getBarTimer();
		barTimer.start();
		
		// saveTableList is called from this worker thread, not from the Swing event thread.
		registThread = new Thread()
		{
			public void run()
			{
				tl = new ArrayList<Table>();
				Table t = null;
				FileSetConfig fsc = null;
				List<Table> tsList = null;
				
				// With more than 2000 names, all structures are read up front into tsList while
				// readAll switches the label to the batch-reading message; finally clears readAll
				// even if the bulk read throws.
				if( DialogProgressBar.this.tables.length > 2000 )
				{
					try
					{
						DialogProgressBar.this.readAll = true;
						tsList = new ArrayList<Table>();
						Set<String> keys = map.keySet();
						for( String key : keys )
						{
							fsc = map.get( key );
							if( fsc == null )
							{
								continue;
							}
							Table table = GMGtm.getTableStructByLmd( lmd, fsc );
							// When no structure is found and the source ends with "ctx", every
							// table that GMGtm returns for that source is added to the prefetched
							// list.
							if( table == null && fsc != null && fsc.getSource() != null && fsc.getSource().endsWith( "ctx" ) )
							{
								List<Table> tl = GMGtm.getCtxTableList( lmd, fsc.getSource() );
								tsList.addAll( tl );
							}
							tsList.add( table );
						}
					}
					catch( Throwable t1 )
					{
						Logger.debug( t1 );
					}
					finally
					{
						DialogProgressBar.this.readAll = false;
					}
				}
				
				// The loop uses the field i, not a local, so refreshBar can read how far it has
				// got.
				for( i = 0; i < DialogProgressBar.this.tables.length; i++ )
				{
					// stoped is set by close() or the stop button. It is checked once per table, so a
					// stop takes effect before the next table; only the stop button goes on to saveTableList.
					if( stoped )
					{
						if( !stopSave )
						{
							return;
						}
						break;
					}
					t = new Table( lmd );
					t.setType( Table.T_REAL );
					
					String tableName = DialogProgressBar.this.tables[i];
					fsc = map.get( tableName );
					
					t.setName( tableName );
					t.setSource( fsc.getSource() );
					
					Table ts = null;
					if( tsList != null )
					{
						// The prefetched list is searched by name first; only on a miss is the
						// structure fetched for this one table, with the ctx list as a fallback
						// matched by name.
						ts = (Table)ListUtils.getListItemByName( tsList, DialogProgressBar.this.tables[i] );
					}
					if( ts == null )
					{
						try
						{
							ts = GMGtm.getTableStructByLmd( lmd, fsc );
							if( ts == null && fsc.getSource().endsWith( "ctx" ) ) ts = (Table)ListUtils.getListItemByName( GMGtm.getCtxTableList( lmd, fsc.getSource() ), tableName );
						}
						catch( Throwable t1 )
						{
							Logger.debug( t1 );
						}
					}
					if( ts == null )
					{
						// A name whose structure cannot be found is skipped and does not appear in
						// tl.
						continue;
					}
					// The structure's own name replaces the map key, and each field is copied with
					// only its name, source and data type.
					t.setName( ts.getName() );
					List<Field> dbfl = ts.getFieldList();
					Field f = null;
					Field dbf = null;
					if( dbfl != null )
					{
						List<Field> fl = new ArrayList<Field>();
						for( int j = 0; j < dbfl.size(); j++ )
						{
							f = new Field(lmd);
							dbf = dbfl.get(j);
							
							f.setName(dbf.getName());
							f.setSource( dbf.getSource() );
							f.setDataType(dbf.getDataType());
							
							fl.add(f);
						}
						t.setFieldList(fl);
					}
					
					DialogProgressBar.this.tl.add(t);
				}
				
				// The timer stops before saving so the bar no longer changes; a stop without
				// stopSave has already returned above, so it skips both the save and this close.
				barTimer.stop();
				saveTableList( tl );
				
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						close();
					}
				});
			}
		};
		
		registThread.start();
	}
	
	private List<Table> tl;
	
	private int i = 0;
	
	public abstract void saveTableList(List<Table> tl);
	
	/**
	 * 获取计时器
	 * @return Timer
	 */
	private Timer getBarTimer()
	{
		return new Timer(500, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshBar();
			}
		});
	}
	
	private void setButtonSize(JButton b)
	{
		Dimension d = new Dimension(22, 22);
		b.setMaximumSize(d);
		b.setMinimumSize(d);
		b.setPreferredSize(d);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if( o.equals(bClose) )
		{
			if( isStop )
			{
				// stopSave is written before stoped; since both are volatile, a worker that sees
				// stoped also sees stopSave and so breaks out to save the tables already built.
				if( registThread.isAlive() )
				{
					stopSave = true;
					stoped = true;
				}
				else
				{
					// With isStop false, or once the worker has finished, the button just closes;
					// close sets stoped without stopSave, so a running worker returns without
					// saving.
					close();
				}
			}
			else
			{
				close();
			}
		}
	}
	
	private LogicMetaData lmd;

	/**
	 * 关闭窗口，停止登记和计时器
	 */
	private void close()
	{
		// Sets the flag the worker checks before each table; dispose does not wait for the worker
		// to finish.
		stoped = true;
		barTimer.stop();
		dispose();
	}
	
	private int j = 0;
	/**
	 * 刷进度条
	 */
	private void refreshBar()
	{
		if( tables.length == 0 )
		{
			return;
		}
		// The division is integer division before the float conversion: for i = 3 of 8 tables, 300
		// / 8 gives 37, shown as "37%"; with a single table, i = 0 already meets the last-index
		// check and shows 100.
		float percent = (i * 100) / tables.length;
		if( i >= tables.length - 1 )
		{
			percent = 100;
		}
		else if( percent > 100 )
		{
			percent = 100;
		}
		bar.setValue((int) (percent));
		bar.setString( String.valueOf( ( (int) percent ) ) + "%" );
		bar.repaint();
		
		if( readAll )
		{
			// The local i shadows the field; j grows each tick, so the number of appended dots
			// cycles through 0, 1, 2 and 3.
			StringBuffer sb = new StringBuffer("正在批量读取表字段");
			int max = 4;
			int i = j % max;
			for( int k = 0; k < i; k++ )
			{
				sb.append( "。" );
			}
			labelMsg.setText( sb.toString() );
			j++;
			return;
		}
		else
		{
			// At the last index the label reports the metadata update; otherwise it names the
			// table at the current index.
			if( i >= tables.length - 1 )
			{
				labelMsg.setText( "正在更新元数据。" );
			}
			else
			{
				labelMsg.setText( "正在登记表：" + tables[i] );
			}
		}
	}
}
