/*
 * Draws an editable diagram of the relations held in an ExportDefine: each relation's destination
 * source becomes a box (View), placed in columns by tree level, and lines link joined fields.
 * resetViews rebuilds the srcViews array from ed whenever the model changes. paint draws the
 * boxes, the join lines and the selection frame, and drawView also updates each box's position and
 * height, which the mouse hit tests then use. Mouse presses select boxes or toggle expansion,
 * double clicks and the popup menu edit or delete relations, and dropping a string adds a table.
 * setConfig must supply ed before any drop, paint with views, or click.
 */
package com.brirotec.ide.btx.tree;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.btx.dialog.DialogRelation;
import com.brirotec.ide.btx.meta.Consts;
import com.brirotec.ide.btx.meta.ExportDefine;
import com.brirotec.ide.btx.meta.Relation;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.EditListener;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.tree.DefaultMutableTreeNode;

public class PanelView extends JPanel {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	/**
	 * Fill colour of each box's header row; the other colour constants below set the header text
	 * colour, the field row colours and the selection frame.
	 */
	private final Color TABLE_HEADER_BACK_COLOR = new Color(128, 160, 192).brighter();
	private final Color TABLE_HEADER_FORE_COLOR = Color.BLACK;
	private final Color BODY_BACK_COLOR = Color.WHITE;
	private final Color BODY_FORE_COLOR = Color.BLACK;
	private final Color COLOR_SELECT = Color.DARK_GRAY;
	/**
	 * Every row, header or field, is ROW_HEIGHT pixels tall, and the expand icon cell at the right
	 * end of the header is ICON_SIZE pixels wide.
	 */
	private final int ICON_SIZE = 20;
	private final int ROW_HEIGHT = 20;
	public static int VIEW_WIDTH = 200; // 表身宽度
	public static int SEP_SIZE = 30; // 表身间距
	public static int CENTER_SEP = 100;
	private JScrollPane parent;
	/**
	 * Null when ed has no relations; otherwise ordered level by level in breadth-first tree order,
	 * which resetViews relies on when indexing.
	 */
	private View[] srcViews;
	/**
	 * Kept across rebuilds by its display name, because resetViews creates new View objects each
	 * time.
	 */
	private View selView = null;
	private Font font;
	transient ExportDefine ed;
	transient EditListener listener;

	/**
	 * Keeps the scroll pane because its viewport rectangle drives painting, sizing and scrolling.
	 * It then installs the mouse handlers and a drop target for dragged table names.
	 */
	public PanelView(JScrollPane parent) {
		this.parent = parent;
		this.font = GC.font;
		init();
		DropTargetAdapter dta = new DropTargetAdapter() {
			public void drop(DropTargetDropEvent dtde) {
				String dsName = null;
				try {
					// If the transfer cannot be read as a string, dsName stays null and the drop
					// is ignored below.
					dsName = (String) (dtde.getTransferable().getTransferData(DataFlavor.stringFlavor));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (dsName == null || dsName.trim().length() == 0)
					return;

				List<Relation> joins = ed.getRelations();
				// The first dropped table becomes the root relation, with only a destination name
				// and no source, so no dialog is needed.
				if (joins == null) {
					joins = new ArrayList<Relation>();
					Relation relation =new Relation();
					relation.setDestName(dsName);
					
					joins.add(relation);
					ed.setRelations(joins);
				} else {
					// Later drops open the relation dialog to define the join; cancelling leaves
					// the relations untouched.
					DialogRelation dr = new DialogRelation(dsName, ed);
					dr.setVisible(true);
					if (dr.getOption() != JOptionPane.OK_OPTION)
						return;
					Relation relation = dr.getRelation();
					// With a single view instance, the dialog's relation overwrites entry 0
					// instead of being appended.
					if(getViewCount()==1){
						joins.set(0,relation);
					}else{
						joins.add(relation);
					}
					ed.setRelations(joins);
				}
				// Views are rebuilt before repainting so the new box and its lines appear, and
				// only then is the listener told.
				resetViews();
				repaint();
				if (listener != null)
					listener.editChanged(null);
			}
		};
		DropTarget target = new DropTarget(this, dta);
		this.setDropTarget(target); // 设置拖放目标
	}

	/**
	 * 设置监听器接口
	 */
	public void setEditListener(EditListener el) {
		this.listener = el;
	}

	/**
	 * 设置配置信息，并根据配置信息构建图形
	 */
	public void setConfig(ExportDefine ed) {
		// Rebuilds the views but does not repaint, unlike refresh.
		this.ed = ed;
		resetViews();
	}

	public void refresh() {
		resetViews();
		repaint();
	}

	/**
	 * 编辑表关系
	 */
	private void editRelation() {
		if (this.selView == null)
			return;
		// The selected box's display name identifies its relation; the index is taken before the
		// dialog so the edited copy is written back in the same slot.
		Relation relation = ed.getRelation(this.selView.dispName);
		if (relation == null)
			return;
		DialogRelation dr = new DialogRelation(ed);
		int index = ed.relationIndex(relation);
		dr.setRelation(relation);
		dr.setVisible(true);
		if (dr.getOption() != JOptionPane.OK_OPTION)
			return;
		relation = dr.getRelation();

		ed.setRelation(index, relation);
		resetViews();
		repaint();
		if (listener != null)
			listener.editChanged(null);
	}

	/**
	 * 删除表关系
	 */
	private void deleteRelation() {
		if (selView == null)
			return;
		// Deleting the root box removes every relation, so resetViews leaves srcViews null and
		// paint shows the drag tip.
		if (selView.level == 0) { // 删除第一个表时清空所有关系
			int o = JOptionPane.showConfirmDialog(GV.appFrame, mm.getMessage("label.askdelete", selView.name),
					mm.getMessage("label.caution"), JOptionPane.YES_NO_OPTION);
			if (o != JOptionPane.OK_OPTION)
				return;
			ed.setRelations(null);
			selView = null;
		} else {
			Relation relation = ed.getRelation(selView.dispName);
			int o = JOptionPane.showConfirmDialog(GV.appFrame, mm.getMessage("label.askdelete", selView.dispName),
					mm.getMessage("label.caution"), JOptionPane.YES_NO_OPTION);
			if (o != JOptionPane.OK_OPTION)
				return;
			
			// When this is the last relation it is not removed; it is replaced by a bare relation
			// whose destination is the deleted relation's source, so that table remains as the
			// lone root box.
			if (ed.getRelations().size() == 1) {
				Relation r = new Relation();
				r.setDestName(relation.getSrcName());
				ed.setRelation(0,r);
			} else {
				ed.deleteRelation(relation);
			}
			selView = null;
		}
		resetViews();
		repaint();
		if (listener != null)
			listener.editChanged("refreshFields");
	}

	/**
	 * 用户选择表身
	 */
	public void selectView(String name) {
		// An unknown or null name clears the selection.
		this.selView = getView(name);
		scroll2SelectedView();
	}

	/**
	 * 在主界面上滚到当前表头
	 */
	private void scroll2SelectedView() {
		// Revalidating first lets the scroll pane pick up the current preferred size before the
		// viewport is moved.
		revalidate();
		repaint();
		if (selView != null) {
			Rectangle rect = new Rectangle(selView.x, selView.y, PanelView.VIEW_WIDTH, selView.h);
			if (scrollToVisible(parent.getViewport(), rect)) {
				repaint();
			}
		}
	}

	/**
	 * 将视窗移动到选择点
	 */
	private boolean scrollToVisible(JViewport viewport, Rectangle fieldArea) {
		// Returns false without moving when the area is already fully shown. Example: view rect x
		// 0 width 400, area x 500 width 200; the right edge 700 exceeds 400, so pos.x = 700-400+30
		// = 330. That is not past 500, so it stays, and then it is clamped so the viewport does
		// not run past the panel width.
		Rectangle viewArea = viewport.getViewRect();
		if (viewArea.contains(fieldArea)) {
			return false;
		}
		Point pos = new Point();
		int sep = SEP_SIZE;
		pos.x = viewArea.x;
		if (fieldArea.x + fieldArea.width > viewArea.x + viewArea.width) {
			pos.x = (fieldArea.x + fieldArea.width - viewArea.width) + sep;
		}
		// If the right-edge adjustment left the area's left edge hidden, the left edge is shown
		// instead, with a SEP_SIZE margin.
		pos.x = (pos.x > fieldArea.x) ? fieldArea.x - sep : pos.x;
		if (pos.x + viewArea.width > viewport.getView().getWidth()) {
			pos.x = viewport.getView().getWidth() - viewArea.width;
		}
		pos.y = viewArea.y;
		if (fieldArea.y + fieldArea.height > viewArea.y + viewArea.height) {
			pos.y = fieldArea.y + fieldArea.height - viewArea.height + sep;
		}
		pos.y = (pos.y > fieldArea.y) ? fieldArea.y - sep : pos.y;
		if (pos.y + viewArea.height > viewport.getView().getHeight()) {
			pos.y = (viewport.getView().getHeight() - viewArea.height);
		}
		viewport.setViewPosition(pos);
		return true;
	}

	public void paint(Graphics g) {
		// Clears far beyond the preferred size so remnants of boxes drawn before a shrink are
		// erased.
		Dimension d = getPreferredSize(); // 使其显示区域比需要显示的大
		g.clearRect(0, 0, d.width + 9999, d.height + 9999);
		Rectangle dispWin = parent.getViewport().getViewRect();
		// The font size comes from ConfigOptions.iColCount, the tool's font size option. drawText
		// measures truncation with this font too.
		g.setFont(new Font("Dialog", Font.PLAIN, ConfigOptions.iColCount));
		// Boxes outside the visible viewport rectangle are skipped for both the boxes and their
		// lines.
		if (srcViews != null) {
			for (int i = 0; i < srcViews.length; i++) {
				if (isDisplayView(srcViews[i], dispWin)) {
					drawView(g, srcViews[i]);
				}
			}

			// 划连线
			if (srcViews != null) {
				g.setColor(Color.BLACK);
				for (int i = 0; i < srcViews.length; i++) {
					if (isDisplayView(srcViews[i], dispWin)) {
						SrcConfig t = ed.getSrcConfig(srcViews[i].name);
						String[] fields = srcViews[i].fields;
						// A view whose source config has no field list draws no lines.
						List<String> fl = t.getFields();
						if (fl == null || fields == null) {
							continue;
						}

						// Counts visible fields up to the current one, so an expanded
						// destination's line starts at that field's row.
						int visibleFieldCount = 0;
						for (int j = 0; j < fields.length; j++) {
							if (!srcViews[i].isFieldVisible(fields[j])) {
								continue;
							}
							visibleFieldCount++;
							// A line runs from the destination box's left edge to the source box's
							// right edge; with collapsed boxes both ends sit at mid-header.
							int x1 = srcViews[i].x;
							int y1 = srcViews[i].y + ROW_HEIGHT / 2; // 画到表头高度居中
							List<Join> fjoins = srcViews[i].getFieldJoins(fields[j]);
							if (fjoins == null) {
								continue;
							}
							for (Join join : fjoins) {
								View srcView = join.srcView;
								int x2 = srcView.x + VIEW_WIDTH;
								int y2 = srcView.y + ROW_HEIGHT / 2;

								if (srcView.isExpand) { // 目标为展开表身
									// getFieldVisibleCount is the 1-based row of the field among
									// visible fields. Example: source field third visible, y2 = y
									// + 10 + 60, the middle of that row.
									y2 += ROW_HEIGHT * srcView.getFieldVisibleCount(join.srcField);
								}
								if (srcViews[i].isExpand) { // 主表为展开表身
									y1 = srcViews[i].y + ROW_HEIGHT / 2 + ROW_HEIGHT * visibleFieldCount;
								}
								g.drawLine(x1, y1, x2, y2);
							}
						}
					}
				}
			}

			// 标记当前点
			if (selView != null && isDisplayView(selView, dispWin)) {
				// Three nested rectangles, 1 to 3 pixels outside the box, form a thick selection
				// frame.
				g.setColor(COLOR_SELECT);
				g.drawRect(selView.x - 1, selView.y - 1, VIEW_WIDTH + 2, selView.h + 2);
				g.drawRect(selView.x - 2, selView.y - 2, VIEW_WIDTH + 4, selView.h + 4);
				g.drawRect(selView.x - 3, selView.y - 3, VIEW_WIDTH + 6, selView.h + 6);
			}
		} else {
			g.drawString(Consts.DRAG_TIPS, 50, 300);
		}
	}

	/**
	 * 判断表身是否在显示层内
	 */
	private boolean isDisplayView(View v, Rectangle dispWin) {
		// A null view or window is treated as visible, so it is drawn.
		if (v == null || dispWin == null) {
			return true;
		}
		int x1 = (int) dispWin.getX();
		int x2 = (int) dispWin.getX() + (int) dispWin.getWidth();
		int y1 = (int) dispWin.getY();
		int y2 = (int) dispWin.getY() + (int) dispWin.getHeight();
		// Shown when the view's rectangle overlaps the window horizontally and vertically.
		if ((v.x <= x2 && x1 <= v.x + VIEW_WIDTH)
				&& (v.y <= y2 && y1 <= v.y + v.h)) {
			return true;
		} else {
			return false;
		}
	}

	// 根据实际表身最大宽度和高度，调整PanelView大小
	public Dimension getPreferredSize() {
		// Sizes the panel to the bounding box of all views plus a SEP_SIZE margin, and never
		// smaller than the viewport. Example: a view at x 260 with w 200 gives w 490.
		if (srcViews == null)
			return new Dimension(1, 1);
		Rectangle dispWin = parent.getViewport().getViewRect();
		int w = 1, h = 1;
		for (View view : srcViews) {
			w = Math.max(view.x + view.w + SEP_SIZE, w);
			h = Math.max(view.y + view.h + SEP_SIZE, h);
		}
		if (dispWin != null) {
			w = Math.max((int) dispWin.getWidth(), w);
			h = Math.max((int) dispWin.getHeight(), h);
		}
		return new Dimension(w, h);
	}

	/**
	 * 绘制表身
	 * @param g
	 * @param view
	 */
	private void drawView(Graphics g, View view) {
		// Draws the header with the truncated display name, or the name when there is no display
		// name, plus an expand or collapse icon. When expanded, it also draws one row per visible
		// field. The box's stored geometry is rewritten as it is drawn.
		Color hbc = TABLE_HEADER_BACK_COLOR;
		Color hfc = TABLE_HEADER_FORE_COLOR;

		int x = view.x;
		int y = view.y;
		g.setColor(hbc);
		g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);

		g.setColor(hfc);
		drawText(g, (view.dispName != null ? view.dispName : view.name), x, y, true);

		String sIcon;
		if (view.isExpand) {
			sIcon = "delete.gif";
		} else {
			sIcon = "add.gif";
		}
		int iconX = x + VIEW_WIDTH - ICON_SIZE;
		g.setColor(Color.WHITE);
		g.fillRect(iconX, y, ICON_SIZE, ROW_HEIGHT);
		g.setColor(Color.BLACK);
		g.drawRect(iconX, y, ICON_SIZE, ROW_HEIGHT);

		Image img = GM.getImageIcon(IMAGES_PATH + sIcon).getImage();
		g.drawImage(img, iconX + 1, y + 1, ICON_SIZE, ROW_HEIGHT, null);
		g.setColor(Color.BLACK);
		g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
		// Resets h to one row, so a collapsed box is hit-tested as its header only; the expanded
		// branch adds a row per visible field.
		view.setPosition(x, y, VIEW_WIDTH, ROW_HEIGHT);

		if (view.isExpand) { // 展开表身角度
			String[] fields = view.fields;
			// With no field list, an expanded box stays header-only.
			if (fields == null) {
				return;
			}

			int size = fields.length;
			view.h = ROW_HEIGHT;
			img = GM.getImageIcon(IMAGES_PATH + "pk.png").getImage();
			String[] disps = view.fieldDisps;
			for (int i = 0; i < size; i++) {
				if (!view.isFieldVisible(fields[i])) {
					continue; // 字段不显示
				}
				y += ROW_HEIGHT;
				view.h += ROW_HEIGHT;
				g.setColor(BODY_BACK_COLOR);
				g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
				if (view.isPK(fields[i]))
					g.drawImage(img, x + 3, y + 3, 14, 14, null);
				g.setColor(BODY_FORE_COLOR);
				String dispField = fields[i];
				// A display label stored at the same index replaces the raw field name.
				if (disps != null && disps[i] != null) {
					dispField = disps[i];
				}
				// Text starts 15 pixels in, leaving room for the key icon drawn at x+3.
				drawText(g, dispField, x + ICON_SIZE - 5, y, true);
				g.setColor(Color.BLACK);
				g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
			}
		}
	}

	/**
	 * 绘制文字的方法
	 * @param g 画笔
	 * @param text 文本串
	 * @param x 开始的x坐标
	 * @param y 开始的y坐标
	 * @param hasIcon 是否留出图标宽度
	 */
	private void drawText(Graphics g, String text, int x, int y, boolean hasIcon) {
		// Width budget is VIEW_WIDTH minus 3 of padding, minus the icon cell when asked: 200-3-20
		// = 177 pixels.
		int width = VIEW_WIDTH - 3;
		if (hasIcon) { // 是否有图标
			width -= ICON_SIZE;
		}
		drawText(g, text, x, y, width);
	}

	private void drawText(Graphics g, String text, int x, int y, int maxWidth) {
		if (text == null || text.length() == 0)
			return;
		// Line breaks and tabs become spaces so the text stays on a single row.
		text = text.replaceAll("\r\n", " ");
		text = text.replaceAll("\r", " ");
		text = text.replaceAll("\n", " ");
		text = text.replaceAll("\t", " ");
		text = text.trim();
		FontMetrics fm = g.getFontMetrics();
		int width = 0, index = -1;
		// Sums character widths until one exceeds maxWidth. Example: 10-pixel characters with max
		// 177 overflow at i=17 (180 pixels), so index is 16 and the first 16 characters are kept.
		for (int i = 0; i < text.length(); i++) {
			width += fm.charWidth(text.charAt(i));
			if (width > maxWidth) {
				index = i - 1;
				break;
			}
		}
		if (index > -1) {
			text = text.substring(0, index);
		}
		// Baseline is 4 pixels above the row's bottom edge.
		g.drawString(text, x + 3, y + ROW_HEIGHT - 4);
	}

	/**
	 * 根据表名取表身
	 */
	private View getView(String name) {
		// Matches on display name, not table name, and returns the first match.
		if (srcViews == null || name == null) {
			return null;
		}
		for (int i = 0; i < srcViews.length; i++) {
			if (name.equals(srcViews[i].dispName))
				return srcViews[i]; // 表名唯一
		}

		return null;
	}

	/**
	 * 点击表身图标时展开/折叠表身
	 */
	private View clickViewIcon(View[] views, int x, int y) {
		// Hit-tests the header icon cells only, with strict bounds. A hit flips the expansion flag
		// stored in the relation model, not on the View, so the caller must rebuild the views to
		// see it.
		if (views == null) {
			return null;
		}

		for (int i = 0; i < views.length; i++) {
			int x2 = views[i].x + VIEW_WIDTH;
			int x1 = x2 - ICON_SIZE;
			int y1 = views[i].y;
			int y2 = y1 + ROW_HEIGHT;
			if (x1 < x && x < x2 && y1 < y && y < y2) {
				expandView(views[i], views[i].isExpand ? false : true);
				listener.editChanged(null);
				return views[i];
			}
		}
		return null;
	}

	private View getView(View[] views, int x, int y) {
		return getView(views, x, y, false);
	}

	// 根据x,y坐标获取选择的表身
	// caseIcon:是否过滤掉图标点
	private View getView(View[] views, int x, int y, boolean caseIcon) {
		if (views == null) {
			return null;
		}

		for (int i = 0; i < views.length; i++) {
			if (caseIcon) {
				int x2 = views[i].x + VIEW_WIDTH;
				int x1 = x2 - ICON_SIZE;
				int y1 = views[i].y;
				int y2 = y1 + ROW_HEIGHT;
				if (x1 < x && x < x2 && y1 < y && y < y2) { // 点在图标上
					return null;
				}
			}

			// Uses w and h as last set by drawView; strict comparisons make border pixels miss.
			int x1 = views[i].x;
			int x2 = x1 + views[i].w;
			int y1 = views[i].y;
			int y2 = y1 + views[i].h;
			if (x1 < x && x < x2 && y1 < y && y < y2) {
				return views[i];
			}
		}
		return null;
	}

	/**
	 * 根据坐标取表身
	 */
	private View getSrcView(int x, int y) {
		View view = getView(srcViews, x, y);
		return view;
	}
	
	/**
	 * Walks ed's tree breadth-first and collects the nodes at one level, each carrying a Relation.
	 * The destination's config is deep-cloned so each relation can give its copy its own display
	 * name, which lets one table appear as several boxes.
	 */
	private ArrayList<SrcConfig> getLevelConfigs(int level) {
		Enumeration allNodes = ed.getTreeRoot().breadthFirstEnumeration();
		ArrayList<SrcConfig> levelConfigs = new ArrayList<SrcConfig>();
		while (allNodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)allNodes.nextElement();
			if (node.getLevel() == level) {
				Relation r = (Relation)node.getUserObject();
				String viewName = r.getDestName();
				SrcConfig sc = ed.getSrcConfig(viewName);
				sc = (SrcConfig)sc.deepClone();
				sc.setDispName(r.getDispName());
				levelConfigs.add(sc);
			}
		}

		return levelConfigs;
	}
	
	/**
	 * Must equal the total node count over all levels, since resetViews fills the array by running
	 * index.
	 */
	private int getViewCount() {
		return ed.countViewInstance();
	}

	/**
	 * 根据配置信息更新所有的节点信息
	 */
	private void resetViews() {
		// Views are dropped first, so an empty or null relation list leaves nothing to draw.
		this.srcViews = null;
		List<Relation> relations = ed.getRelations();
		if (relations == null || relations.isEmpty()) {
			return;
		}

		int size = getViewCount();
		srcViews = new View[size];
		int depth = ed.getTreeRoot().getDepth();
		int countView = 0;
		// 初始化视图，按层级排列坐标
		for (int level = 0, lastX = 0; level <= depth; level++) {
			if (level > 0)
				lastX = srcViews[countView - 1].x + srcViews[countView - 1].w;
			ArrayList<SrcConfig> levelConfigs = getLevelConfigs(level);
			int levelSize = levelConfigs.size();
			for (int k = 0; k < levelSize; k++) {
				SrcConfig sc = levelConfigs.get(k);
				int i = k + countView;
				srcViews[i] = new View(sc);
				srcViews[i].level = level;
				int lastY = 0;
				if (k > 0) {
					lastY = srcViews[i - 1].y + srcViews[i - 1].h;
				}
				srcViews[i].x = lastX + SEP_SIZE; // 第一表偏移
				srcViews[i].y = lastY + SEP_SIZE; // 第一表偏移
				srcViews[i].w = VIEW_WIDTH;
				// At this point isExpand still holds the View default (true), so the height counts
				// all visible fields; the loop below then sets the flags from the relations.
				srcViews[i].h = getSrcViewHeight(srcViews[i]);
			}
			countView += levelSize;
		}
		
		// Second pass: applies each relation's expansion flags and joins, looking up boxes by
		// display name and by source name. A relation with no source is the root and carries no
		// joins.
		for (Relation relation : relations) {
			String srcName = relation.getSrcName();
			String dispName = relation.getDispName();
			
			View dstView = getView(dispName);
			dstView.isExpand = relation.isExpand(); // 目标表身展开
			if (srcName == null)continue;
			View srcView = getView(srcName);
			// Root boxes have no relation naming them as destination, so their state is read from
			// the srcExpand of relations leaving them.
			if (srcView.level == 0) {
				srcView.isExpand = relation.isSrcExpand();
			}
			ArrayList<String> fields = relation.getDestFields();
			ArrayList<String> srcFields = relation.getSrcFields();
			// Destination and source field lists are paired by index; addJoin drops a pair when
			// either field is hidden.
			for (int i = 0; i < fields.size(); i++) {
				dstView.addJoin(fields.get(i), srcView, srcFields.get(i));
			}
		}

		// 刷新选择的表身位置(移动位置会有修改)
		if (this.selView != null) {
			String dispName = this.selView.dispName;
			selectView(dispName);
		}
		return;
	}

	/**
	 * 取表身高度
	 */
	private int getSrcViewHeight(View view) {
		// Header plus one row per visible field when expanded. Example: 5 fields with 2 hidden
		// gives 20 + 3*20 = 80.
		int h = ROW_HEIGHT; // 表头
		if (view.isExpand && view.fields != null) {
			int fs = view.fields.length;
			if (view.fieldsVisible != null) {
				for (int v = 0; v < view.fieldsVisible.length; v++) {
					if (!view.fieldsVisible[v]) {
						fs--;
					}
				}
			}
			h += fs * ROW_HEIGHT;
		}
		return h;
	}

	// 调整面板大小
	public void resizePanel() {

	}

	private void init() {
		addMouseListener(new MouseAdapter() {
			/**
			 * 鼠标点击
			 */
			public void mouseClicked(MouseEvent e) {
				// A press precedes each click, so the selection is already updated when a double
				// click opens the editor.
				if (e.getClickCount() == 2) {
					editRelation();
				}
			}

			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// An icon hit toggles expansion and rebuilds the views; otherwise the box under
				// the point becomes selected, and empty space clears the selection.
				View view = clickViewIcon(srcViews, x, y);
				if (view != null) {
					resetViews(); // 有展开收缩
				} else {
					view = getView(srcViews, x, y);
					selView = view;
				}
				refresh();
			}

			/**
			 * 处理鼠标的右键菜单
			 */
			public void mouseReleased(MouseEvent e) {
				// Only the right button opens the popup.
				if (e.getButton() != MouseEvent.BUTTON3) {
					return;
				}
				// 如果不是右键，忽略。（按了鼠标中或者左键等几种可能）
				JPopupMenu pop = new JPopupMenu();
				JMenuItem mi = new JMenuItem(mm.getMessage("label.expand")); // 展开
				mi.setIcon(GM.getImageIcon(IMAGES_PATH + "m_append.gif"));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						expandTables(true);
					}
				});
				pop.add(mi);

				mi = new JMenuItem(mm.getMessage("label.collapse")); // 折叠
				mi.setIcon(GM.getImageIcon(IMAGES_PATH + "m_delete.gif"));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						expandTables(false);
					}
				});
				pop.add(mi);

				// Editing is not offered for root boxes, which have no join of their own to edit.
				if (selView != null && selView.level > 0) { // 选择表身不能为第一表身
					mi = new JMenuItem(mm.getMessage("button.edit")); // 编辑关系
					mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							editRelation();
						}
					});
					pop.add(mi);
				}
				if (selView != null) {
					mi = new JMenuItem(mm.getMessage("button.delete")); // 删除表身
					mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							deleteRelation();
						}
					});
					pop.add(mi);
				}
				if (pop != null) {
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Stores expansion on the relation model. Root boxes set srcExpand on every relation leaving
	 * them, or when there are none, expand on the first relation, which is then the lone root.
	 * Other boxes use the relation found by display name.
	 */
	private void expandView(View view, boolean expand) {
		if (view.level == 0) { // 第一层关系字段是null
			List<Relation> relations = ed.getRelationBySrc(view.dispName);
			if(!relations.isEmpty()) {
				for(Relation relation : relations) {
					relation.setSrcExpand(expand);
				}
			}else {
				Relation r = ed.getRelations().get(0);
				r.setExpand(expand);
			}
		} else {
			Relation relation = ed.getRelation(view.dispName);
			if (relation != null)
				relation.setExpand(expand);
		}
	}

	/**
	 * 展开/折叠所有表身
	 */
	private void expandTables(boolean isExpand) {
		if (srcViews == null)
			return;

		// Applies the flag to every box, then rebuilds the layout and sets this panel again as the
		// viewport's view.
		for (int i = 0; i < srcViews.length; i++) {
			expandView(srcViews[i], isExpand);
		}
		resetViews();
		parent.getViewport().setView(this);
		listener.editChanged(null);
		repaint();
	}

	/**
	 * One box in the diagram for one relation instance; x, y, w and h come from the layout and are
	 * overwritten by drawView.
	 */
	class View {
		String name;
		String dispName;
		boolean isSelected = false; // 是否选择
		boolean isVisible = true; // 是否显示
		boolean isExpand = true; // 是否展开

		String[] fields;
		String[] fieldDisps;
		private boolean[] fieldsVisible;
		int level = 0; // 表身所在层级数
		/**
		 * Key flags indexed like fields.
		 */
		List<Boolean> keys; // 键列表

		List<Join> joins; // 连接关系列表
		transient int x; // 界面表身x坐标
		transient int y; // 界面表身y坐标
		transient int w; // 界面表身宽度
		transient int h; // 界面表身高度

		public View(SrcConfig src) {
			name = src.getName();
			dispName = src.getDispName();
			List<String> fl = src.getFields();
			if (fl == null)
				return;
			fields = new String[fl.size()];
			for (int i = 0; i < fields.length; i++)
				fields[i] = fl.get(i);
		}

		/**
		 * 取字段是否为主键
		 */
		public boolean isPK(String field) {
			// Uses the first field with this name; a keys list shorter than that index gives
			// false.
			if (field == null || keys == null)
				return false;
			for (int i = 0; i < fields.length; i++) { // 当字段名相同时，只取第一个
				// 的主键状态
				if (!field.equals(fields[i]))
					continue;
				if (keys.size() > i)
					return keys.get(i);
			}
			return false;
		}

		/**
		 * 对应字段是否显示
		 */
		public boolean isFieldVisible(String fieldName) {
			// With no visibility array every field is visible, while a name not in fields counts
			// as hidden.
			if (this.fieldsVisible == null)
				return true;
			int fieldIndex = getFieldIndex(fieldName);
			if (fieldIndex < 0) {
				return false;
			}
			return fieldsVisible[fieldIndex];
		}

		/**
		 * 添加表身连接关系
		 */
		public void addJoin(String field, View srcView, String srcField) {
			// Joins to a hidden field on either side are skipped, so no line points at an undrawn
			// row.
			if (!isFieldVisible(field)) {
				return;
			}
			if (!srcView.isFieldVisible(srcField)) {
				return;
			}
			if (this.joins == null) {
				this.joins = new ArrayList<Join>();
			}
			joins.add(new Join(field, srcView, srcField));
		}

		/**
		 * 取字段连接列表
		 */
		public List<Join> getFieldJoins(String field) {
			// Returns null rather than an empty list when nothing matches; paint checks for null.
			if (joins == null)
				return null;
			List<Join> fieldJoins = new ArrayList<Join>();
			for (Join join : joins) {
				if (field.equals(join.field))
					fieldJoins.add(join);
			}
			if (fieldJoins.isEmpty())
				return null;
			return fieldJoins;
		}

		public int getFieldIndex(String fieldName) {
			if (fieldName == null || fields == null)
				return -1;
			for (int i = 0; i < fields.length; i++) {
				if (fieldName.equals(fields[i]))
					return i;
			}
			return -1;
		}

		/**
		 * 1-based position among visible fields, or 0 when the field is absent or hidden. Example:
		 * fields a, b, c with b hidden gives 2 for c.
		 */
		public int getFieldVisibleCount(String fieldName) {
			if (fieldName == null || fields == null)
				return -1;
			int count = 0;
			for (int i = 0; i < fields.length; i++) {
				if (fieldsVisible != null && !fieldsVisible[i])
					continue;
				count++;
				if (fieldName.equals(fields[i]))
					return count;
			}
			return 0;
		}

		/**
		 * 取可见字段数
		 */
		public int getVisibleFieldCount() {
			// Counts all fields when no visibility array is set.
			if (fields == null)
				return 0;
			if (fieldsVisible == null)
				return fields.length;
			int count = 0;
			for (int i = 0; i < fieldsVisible.length; i++) {
				if (fieldsVisible[i])
					count++;
			}
			return count;
		}

		public void setPosition(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	/**
	 * Links a field of the owning destination view to srcField of srcView; paint turns each one
	 * into a line.
	 */
	class Join {
		String field; // 字段名
		View srcView; // 目标表
		String srcField; // 目标表字段名

		public Join(String field, View srcView, String srcField) {
			this.field = field;
			this.srcView = srcView;
			this.srcField = srcField;
		}
	}

	/**
	 * 图片路径
	 */
	private static final String IMAGES_PATH = "/com/brirotec/ide/btx/resources/";
}
