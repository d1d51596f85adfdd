/*
 * Draws an interactive diagram of the relation tree held by an ExportDefine. Each tree node
 * becomes a table box, and the boxes are laid out in columns by tree level, with lines from each
 * joined destination field to its source field. resetViews rebuilds the View and Join objects from
 * ed's relations and tree, and paint and drawView render them and recompute each box's drawn
 * height. The mouse and drop handlers change the relations in ed, then call refresh so the boxes
 * are rebuilt and repainted, and edits are reported through editChanged. setConfig must run before
 * the model-reading paths are used.
 */
package com.brirotec.ide.btx.tree;

import com.brirotec.chart.Para;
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

/**
 * Expects to be the view of the given scroll pane, whose viewport drives visibility culling,
 * preferred size and scrolling.
 */
public class PanelView extends JPanel {
  private static final long serialVersionUID = 1L;

  static MessageManager mm = BtxMessage.get();

  private final Color TABLE_HEADER_BACK_COLOR = new Color(128, 160, 192).brighter();
  private final Color TABLE_HEADER_FORE_COLOR = Color.BLACK;
  private final Color BODY_BACK_COLOR = Color.WHITE;
  private final Color BODY_FORE_COLOR = Color.BLACK;
  private final Color COLOR_SELECT = Color.DARK_GRAY;
  /**
   * Width of the expand/collapse square at the right end of each header; it also shortens header
   * text and sets the icon click area.
   */
  private final int ICON_SIZE = 20;
  /**
   * Height of the header and of every field row; box heights, row positions and line end points
   * are built from multiples and halves of it.
   */
  private final int ROW_HEIGHT = 20;

  /**
   * Shared, mutable layout sizes: box width, and the gap used between columns, between stacked
   * boxes, at the panel edge and as scroll margin.
   */
  public static int VIEW_WIDTH = 200;
  public static int SEP_SIZE = 30;
  public static int CENTER_SEP = 100;

  private JScrollPane parent;

  /**
   * Boxes ordered level by level, and within a level in breadth-first tree order; null while ed
   * has no relations.
   */
  private View[] srcViews; // 来源表

  /**
   * Every join of every box in creation order; a join's position here picks its row color, so rows
   * tied to the same source field share one color.
   */
  private ArrayList<Join> srcJoins; // 连接关系
  /**
   * Kept across rebuilds by looking its display name up again in resetViews.
   */
  private View selView = null;

  private Font font;
  private static final String IMAGES_PATH = "/com/brirotec/ide/btx/resources/";

  transient ExportDefine ed;
  transient EditListener listener;
  
  //构造函数
  public PanelView(JScrollPane parent) {
    this.parent = parent;
    font = GC.font;
    init();

    DropTargetAdapter dta = new DropTargetAdapter() {
      // Dropping a string adds a table: the first drop with no relations creates a relation
      // holding only that destination name, which becomes the lone root box; later drops ask for
      // the join in a DialogRelation.
      public void drop(DropTargetDropEvent dtde) {
		String dsName = null;
		try {
			// A failed transfer leaves dsName null, so the drop is ignored below.
			dsName = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (dsName == null || dsName.trim().length() == 0) {
			return;
		}

		List<Relation> joins = ed.getRelations();
		Relation relation;
		if (joins == null) {
			joins = new ArrayList<Relation>();
			relation = new Relation();
			relation.setDestName(dsName);
			joins.add(relation);
			ed.setRelations(joins);
		} else {
			DialogRelation dr = new DialogRelation(dsName, ed);
			dr.setVisible(true);
			if (dr.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			relation = dr.getRelation();
			// 只有一个视图时，替换第一个连接
			if (getViewCount() == 1) {
				// The lone relation at index 0 is then the placeholder with no source, so the new
				// relation takes its place instead of sitting beside it.
				joins.set(0, relation);
			} else {
				joins.add(relation);
			}
			ed.setRelations(joins);
		}

		refresh();

		if (listener != null) {
			listener.editChanged(null);
		}
      }
    };
    DropTarget target = new DropTarget(this, dta);
    this.setDropTarget(target);
  }

  public void setEditListener(EditListener el) {
    listener = el;
  }

  /**
   * Rebuilds the boxes at once, so ed must already hold its relations and tree.
   */
  public void setConfig(ExportDefine ed) {
    this.ed = ed;
    resetViews();
  }

  public void refresh() {
    resetViews();
    repaint();
  }

  /**
   * Returns quietly when no relation carries the selected box's display name.
   */
  private void editRelation() {
    if (selView == null) {
      return;
    }
    Relation relation = ed.getRelation(selView.dispName);
    if (relation == null) {
      return;
    }

    DialogRelation dr = new DialogRelation(ed);

    // The index is taken before the dialog so the edited relation replaces the original at the
    // same position.
    int index = ed.relationIndex(relation);
    dr.setRelation(relation);
    dr.setVisible(true);
    if (dr.getOption() == JOptionPane.OK_OPTION) {
      relation = dr.getRelation();
      ed.setRelation(index, relation);
      refresh();
      if (listener != null) {
        listener.editChanged(null);
      }
    }
  }

  private void deleteRelation() {
    if (selView == null) return;
    // Deleting the root box clears every relation, which empties the diagram.
    if (selView.level == 0) {
      int o = JOptionPane.showConfirmDialog(GV.appFrame, mm.getMessage("label.askdelete", selView.name), mm.getMessage("label.caution"), JOptionPane.YES_NO_OPTION);
      if (o != JOptionPane.YES_OPTION) {
        return;
      }
      ed.setRelations(null);
      selView = null;
    } else {
      Relation relation = ed.getRelation(selView.dispName);
      int o = JOptionPane.showConfirmDialog(GV.appFrame, mm.getMessage("label.askdelete", selView.dispName), mm.getMessage("label.caution"), JOptionPane.YES_NO_OPTION);
      if (o != JOptionPane.YES_OPTION) {
        return;
      }
      
      // 如果只有一个view（两个table），则逻辑删除（srcName = null）
      if (ed.getRelations().size() == 1) {
    	// The replacement keeps the deleted relation's source as its lone destination, so that
    	// table stays as the root box; e.g. a relation from A into B becomes a relation for A
    	// alone.
    	Relation r = new Relation();
    	r.setDestName(relation.getSrcName());
    	ed.setRelation(0, r);
      } else {
        ed.deleteRelation(relation);
      }
      selView = null;
    }
    refresh();
    if (listener != null) {
      // Field changes are signalled with "refreshFields", unlike the other edits, which pass null.
      listener.editChanged("refreshFields");
    }
  }

  /**
   * Matches by display name; an unknown name clears the selection and nothing scrolls.
   */
  public void selectView(String name) {
    selView = getView(name);
    scroll2SelectedView();
  }

  private void scroll2SelectedView() {
    // Revalidating first lets the viewport's view size used for clamping reflect the current
    // boxes.
    revalidate();
    repaint();
    if (selView != null) {
      Rectangle rect = new Rectangle(selView.x, selView.y, VIEW_WIDTH, selView.h);
      if (scrollToVisible(parent.getViewport(), rect)) {
        repaint();
      }
    }
  }

  /**
   * Returns false and leaves the viewport alone when the area already fits; otherwise moves it so
   * the area shows with a SEP_SIZE margin, clamped to the panel size. Example: view rect x 0 width
   * 400, area x 500 width 200 gives pos.x = 500 + 200 - 400 + 30 = 330, kept unless 330 + 400
   * exceeds the panel width.
   */
  private boolean scrollToVisible(JViewport viewport, Rectangle fieldArea) {
    Rectangle viewArea = viewport.getViewRect();

    if (viewArea.contains(fieldArea)) {
      return false;
    }

    Point pos = new Point();
    int sep = SEP_SIZE;

    // 左右
    pos.x = viewArea.x;
    if (fieldArea.x + fieldArea.width > viewArea.x + viewArea.width) {
      pos.x = fieldArea.x + fieldArea.width - viewArea.width + sep;
    }
    // When the area's left edge would be hidden, or the area lies left of the view, aligning to
    // its left edge wins over showing its right edge.
    pos.x = pos.x > fieldArea.x ? fieldArea.x - sep : pos.x;
    if (pos.x + viewArea.width > viewport.getView().getWidth()) {
      pos.x = viewport.getView().getWidth() - viewArea.width;
    }

    // 上下
    pos.y = viewArea.y;
    // Vertical placement repeats the same three steps with heights.
    if (fieldArea.y + fieldArea.height > viewArea.y + viewArea.height) {
      pos.y = fieldArea.y + fieldArea.height - viewArea.height + sep;
    }
    pos.y = pos.y > fieldArea.y ? fieldArea.y - sep : pos.y;
    if (pos.y + viewArea.height > viewport.getView().getHeight()) {
      pos.y = viewport.getView().getHeight() - viewArea.height;
    }

    viewport.setViewPosition(pos);

    return true;
  }

  /**
   * Boxes are drawn first, lines over them, then the selection frame; only boxes overlapping the
   * visible window are drawn, using positions laid out by resetViews.
   */
  public void paint(Graphics g) {
    Dimension d = getPreferredSize();
    g.clearRect(0, 0, d.width + 9999, d.height + 9999); // 滚动中需处理，否则前面的界面回留现影响
    Rectangle dispWin = parent.getViewport().getViewRect(); // 可见区域
    // The font size is taken from ConfigOptions.iColCount.
    g.setFont(new Font("Dialog", Font.PLAIN, ConfigOptions.iColCount));
    if (srcViews != null) {
      for (int i = 0; i < srcViews.length; i++) {
        if (!isDisplayView(srcViews[i], dispWin)) {
          continue;
        }
        drawView(g, srcViews[i]); // 绘制表
      }

      /* 绘制连接线 */
      if (srcViews != null) {
        g.setColor(Color.BLACK);
        for (int i = 0; i < srcViews.length; i++) {
          if (!isDisplayView(srcViews[i], dispWin)) {
            continue;
          }
          // Rows come from the box's own fields; the config's field list is only checked so boxes
          // whose config lacks one are skipped.
          SrcConfig t = ed.getSrcConfig(srcViews[i].name);
          String[] fields = srcViews[i].fields;
          List<String> fl = t.getFieldNames();
          if (fl == null || fields == null) {
            continue;
          }
          // 1-based row of the current field among visible fields, used for the line start of an
          // expanded box.
          int visibleFieldCount = 0;
          for (int j = 0; j < fields.length; j++) {
            if (!srcViews[i].isFieldVisible(fields[j])) {
              continue;
            }
            
            visibleFieldCount++;

            // A line starts at this box's left edge and ends at the source box's right edge; for a
            // collapsed box its end stays at the middle of the header row.
            int x1 = srcViews[i].x;
            int y1 = srcViews[i].y + ROW_HEIGHT / 2;
            List<Join> fjoins = srcViews[i].getFieldJoins(fields[j]);
            if (fjoins != null) {
              for (Join join : fjoins) {
                View srcView = join.srcView;
                int x2 = srcView.x + VIEW_WIDTH;
                int y2 = srcView.y + ROW_HEIGHT / 2;

                // 收缩行由于行序号的对应而调整
                if (srcView.isExpand) {
                  // getFieldVisibleCount gives the 1-based visible row, or 0 when the field is not
                  // found, which leaves the end on the header. Example: source y 30, field in
                  // second visible row gives y2 = 30 + 10 + 40 = 80.
                  y2 += ROW_HEIGHT * srcView.getFieldVisibleCount(join.srcField);
                }
                if (srcViews[i].isExpand) {
                  // Example: box y 30 and third visible field give y1 = 30 + 10 + 60 = 100.
                  y1 = srcViews[i].y + ROW_HEIGHT / 2 + ROW_HEIGHT * visibleFieldCount;
                }

                g.drawLine(x1, y1, x2, y2);
              }
            }

          }
        }
      }
      
      if (selView != null && isDisplayView(selView, dispWin)) {
        g.setColor(COLOR_SELECT);
        // Three frames 1, 2 and 3 pixels outside the box form a thick border that leaves the box
        // itself uncovered.
        g.drawRect(selView.x - 1, selView.y - 1, VIEW_WIDTH + 2, selView.h + 2);
        g.drawRect(selView.x - 2, selView.y - 2, VIEW_WIDTH + 4, selView.h + 4);

        g.drawRect(selView.x - 3, selView.y - 3, VIEW_WIDTH + 6, selView.h + 6);
      }
    } else { // 绘制拖拽提示
      // With no boxes, only the drop hint is drawn.
      g.drawString(Consts.DRAG_TIPS, 50, 300);
    }
  }

  private boolean isDisplayView(View v, Rectangle dispWin) {
    if (v == null || dispWin == null) {
      return true;
    }
    int x1 = dispWin.x;
    int x2 = dispWin.x + dispWin.width;
    int y1 = dispWin.y;
    int y2 = dispWin.y + dispWin.height;
    // A view counts as visible when its bounds overlap the window both horizontally and
    // vertically. A null view or window always counts as visible.
    if (!((v.x <= x2 && x1 <= v.x + VIEW_WIDTH) &&
          (v.y <= y2 && y1 <= v.y + v.h))) {
      return false;
    }
    return true;
  }

  /**
   * Covers the farthest box plus a SEP_SIZE margin but is never smaller than the visible window,
   * so the panel fills the viewport; 1x1 when empty. Example: a box at x 260 with w 200 gives
   * width 490.
   */
  public Dimension getPreferredSize() {
    if (srcViews == null) {
      return new Dimension(1, 1);
    }
    Rectangle dispWin = parent.getViewport().getViewRect(); // 可见区域
    int w = 1;
    int h = 1;
    for (View view : srcViews) {
      w = Math.max(view.x + view.w + SEP_SIZE, w);
      h = Math.max(view.y + view.h + SEP_SIZE, h);
    }
    if (dispWin != null) {
      w = Math.max(dispWin.width, w);
      h = Math.max(dispWin.height, h);
    }
    return new Dimension(w, h);
  }

  /**
   * Stores the drawn position and height back into the View, so after a paint the box height
   * follows its current expand state.
   */
  private void drawView(Graphics g, View view) {
    Color hbc, hfc;
    hbc = TABLE_HEADER_BACK_COLOR;
    hfc = TABLE_HEADER_FORE_COLOR;

    int x = view.x;
    int y = view.y;
    // 绘制表头
    g.setColor(hbc);
    g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
    g.setColor(hfc);
    drawText(g, view.dispName != null ? view.dispName : view.name, x, y, true);

    Image img;

    String sIcon;
    if (view.isExpand) {
      sIcon = "delete.gif";
    } else {
      sIcon = "add.gif";
    }

    /* 绘制收缩框 */
    int iconX = x + VIEW_WIDTH - ICON_SIZE;

    // 用白色填充图标背景
    g.setColor(Color.WHITE);
    g.fillRect(iconX, y, ICON_SIZE, ROW_HEIGHT);

    // 绘制边框
    g.setColor(Color.BLACK);
    g.drawRect(iconX, y, ICON_SIZE, ROW_HEIGHT);

    // 绘制图标
    img = GM.getImageIcon(IMAGES_PATH + sIcon).getImage();
    // The icon is scaled into the ICON_SIZE by ROW_HEIGHT square, one pixel in from its corner.
    g.drawImage(img, iconX + 1, y + 1, ICON_SIZE, ROW_HEIGHT, null);

    // 绘制表体
    g.setColor(Color.BLACK);
    g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
    // Resets h to the header alone; each drawn field row adds ROW_HEIGHT below, so a collapsed box
    // or one without fields stays one row high.
    view.setPosition(x, y, VIEW_WIDTH, ROW_HEIGHT);

    if (view.isExpand) {
      String[] fields = view.fields;
      if (fields == null) {
        return;
      }
      int size = fields.length;
      view.h = ROW_HEIGHT;

      img = GM.getImageIcon(IMAGES_PATH + "pk.png").getImage();

      String[] disps = view.fieldDisps;
      for (int i = 0; i < size; i++) {
        if (!view.isFieldVisible(fields[i])) {
          continue;
        }
        /* 绘制表列 */
        y += ROW_HEIGHT;
        view.h += ROW_HEIGHT;

        // 查找连接属性
        List<Join> ls = view.getFieldJoins(fields[i]);
        // Only a field's first join decides its color.
        Join join = null;
        if (ls != null) {
          join = ls.get(0);
        }

        String srcViewName;
        String srcViewField;
        if (join == null) {
          // An unjoined field is looked up under its own box and name, so a field that serves as a
          // join source gets that join's color as well.
          srcViewName = view.dispName;
          srcViewField = fields[i];
        } else {
          srcViewName = join.srcView.dispName;
          srcViewField = join.srcField;
        }

        // 配置连接时取得区序号，根据区域号设置颜色
        int joinIndex = getJoinIndex(srcViewName, srcViewField);

        if (joinIndex < 0) {
          g.setColor(BODY_BACK_COLOR);
        } else {
          // The color number is the join's position plus one, so the first join uses color 1.
          g.setColor(Para.defColorValue(joinIndex + 1));
        }
        g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);

        if (view.isPK(fields[i])) {
          g.drawImage(img, x + 3, y + 3, 14, 14, null);
        }

        g.setColor(BODY_FORE_COLOR);
        String dispField = fields[i];
        if (disps != null && disps[i] != null) {
          dispField = disps[i];
        }
        // Text starts 15 pixels in, plus 3 more in drawText, clearing the 14-pixel key icon drawn
        // at x + 3.
        drawText(g, dispField, x + ROW_HEIGHT - 5, y, true);

        g.setColor(Color.BLACK);
        g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
      }
    }
  }

  /**
   * 查找已有的连接属性，如果找到则返回其索引，用于设置绘图时表体的绘制颜色
   * 
   * @param srcName
   * @param srcField
   * @return 索引
   */
  private int getJoinIndex(String srcName, String srcField) {
    // Returns the first match, so several joins from one source field all take the earliest join's
    // color.
    for (int i = 0; i < srcJoins.size(); i++) {
      Join tmp = srcJoins.get(i);
      if (tmp.srcView.dispName.equals(srcName) && tmp.srcField.equals(srcField)) {
        return i;
      }
    }
    return -1;
  }

  private void drawText(Graphics g, String text, int x, int y, boolean hasIcon) {
    // With the icon the text may use VIEW_WIDTH - 3 - ICON_SIZE, which is 177 pixels at the
    // default sizes.
    int width = VIEW_WIDTH - 3; // 留三个空方便编辑框显示
    if (hasIcon) {
      width -= ICON_SIZE;
    }
    drawText(g, text, x, y, width);
  }

  private void drawText(Graphics g, String text, int x, int y, int maxWidth) {
    if (text == null || text.length() == 0) {
      return;
    }

    // 清除字符串中换行等特殊功能字词，本方法认为一个字词是获取文本的最小单位
    text = text.replaceAll("\r\n", " ");
    text = text.replaceAll("\r", " ");
    text = text.replaceAll("\n", " ");
    text = text.replaceAll("\t", " ");
    text = text.trim();

    FontMetrics fm = g.getFontMetrics();
    int width = 0;
    int index = -1;
    // Sums character widths until the limit is passed. Example: 10-pixel characters and a 177
    // limit first exceed at i = 17 (180), index becomes 16 and the first 16 characters are kept;
    // if the first character alone is too wide, index stays -1 and the text is drawn whole.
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
    // The baseline sits 4 pixels above the row's bottom edge.
    g.drawString(text, x + 3, y + ROW_HEIGHT - 4);
  }

  /**
   * Finds boxes by display name and returns the first match, or null.
   */
  private View getView(String name) {
    if (srcViews == null || name == null) {
      return null;
    }
    for (int i = 0; i < srcViews.length; i++) {
      if (name.equals(srcViews[i].dispName)) {
        return srcViews[i];
      }
    }
    return null;
  }

  /**
   * Hit test on each box's header icon square, borders excluded; a hit flips the expand flag in
   * the relation model rather than in the View, so the caller must rebuild the boxes to see the
   * change.
   */
  private View clickViewIcon(View[] views, int x, int y) {
    if (views == null) {
      return null;
    }
    for (int i = 0; i < views.length; i++) {
      int x1, x2, y1, y2;

      /* 选择伸缩图标 */
      x2 = views[i].x + VIEW_WIDTH;
      x1 = x2 - ICON_SIZE;
      y1 = views[i].y;
      y2 = y1 + ROW_HEIGHT;
      if (x1 < x && x < x2 && y1 < y && y < y2) {
        expandView(views[i], !views[i].isExpand);

        listener.editChanged(null);
        return views[i];
      }
    }
    return null;
  }

  private View getView(View[] views, int x, int y) {
	return getView(views, x, y, false);
  }

  /**
   * With caseIcon, a point on a box's icon square returns null instead of that box; the box test
   * uses w and h as set by layout and drawing.
   */
  private View getView(View[] views, int x, int y, boolean caseIcon) {
	if (views == null) {
	  return null;
	}
	for (int i = 0; i < views.length; i++) {
		if (caseIcon) {
	    int x1, x2, y1, y2;

	    /* 选择伸缩图标 */
	    x2 = views[i].x + VIEW_WIDTH;
	    x1 = x2 - ICON_SIZE;
	    y1 = views[i].y;
	    y2 = y1 + ROW_HEIGHT;
	    if (x1 < x && x < x2 && y1 < y && y < y2) {
	      return null;
	    }
	  }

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

  private View getSrcView(int x, int y) {
    return getView(srcViews, x, y);
  }

  private ArrayList<SrcConfig> getLevelConfigs(int level) {
	// Walks the whole tree breadth first and keeps nodes at the given depth in enumeration order;
	// each node's user object must be a Relation whose destination names a config in ed.
	Enumeration allNodes = ed.getTreeRoot().breadthFirstEnumeration();
	ArrayList<SrcConfig> levelConfigs = new ArrayList<SrcConfig>();
	while (allNodes.hasMoreElements()) {
	  DefaultMutableTreeNode node = (DefaultMutableTreeNode)allNodes.nextElement();
	  if (node.getLevel() == level) {
	    Relation r = (Relation)node.getUserObject();
	    String viewName = r.getDestName();
	    SrcConfig sc = ed.getSrcConfig(viewName);
	    // The clone, not the config held by ed, receives the relation's display name.
	    sc = (SrcConfig) sc.deepClone();
	    sc.setDispName(r.getDispName());
	    levelConfigs.add(sc);
	  }
	}
	return levelConfigs;
  }

  private int getViewCount() {
    // srcViews is sized by this count, which must cover every tree node placed by resetViews.
    return ed.countViewInstance();
  }

  /**
   * 根据视图数量，为每个视图对象分配内存
   */
  private void resetViews() {
    // Cleared first so an empty model leaves no old boxes and paint shows the drop hint.
    srcViews = null;
    srcJoins = null;

	List<Relation> relations = ed.getRelations();
	if (relations == null || relations.isEmpty()) {
	  return;
	}

    int size = getViewCount();
    srcViews = new View[size];
    srcJoins = new ArrayList<Join>();
    
	int depth = ed.getTreeRoot().getDepth();

	int countView = 0;
	int lastX = 0;
	// 逐层计算视图位置
	for (int level = 0; level <= depth; level++) {
	  if (level > 0) {
	    // Boxes in one level share an x, so the last box placed gives the previous column's right
	    // edge. Example: level 0 at x 30 with w 200 puts level 1 at 230 + 30 = 260.
	    lastX = srcViews[countView - 1].x + srcViews[countView - 1].w;
	  }
	  
	  ArrayList<SrcConfig> levelConfigs = getLevelConfigs(level);
	  int levelSize = levelConfigs.size();
	  for (int k = 0; k < levelSize; k++) {
	    SrcConfig sc = levelConfigs.get(k);
	    
	    int i = k + countView;
	    srcViews[i] = new View(sc);
	    srcViews[i].level = level;
	  
	    int lastY = 0;
	    if (k > 0) {
	      // Boxes in a column stack with SEP_SIZE gaps; e.g. a first box at y 30 with h 120 puts
	      // the next at 30 + 120 + 30 = 180.
	      lastY = srcViews[i - 1].y + srcViews[i - 1].h;
	    }
	    
	    srcViews[i].x = lastX + SEP_SIZE;
	    srcViews[i].y = lastY + SEP_SIZE;
	    srcViews[i].w = VIEW_WIDTH;
	    // Uses the View's expand flag as it stands when the box is built; drawView recomputes h on
	    // the next paint.
	    srcViews[i].h = getSrcViewHeight(srcViews[i]);
	  }
	  
	  countView += levelSize;
	}

	// 计算连接关系
	for (Relation relation : relations) {
      String srcName = relation.getSrcName();
      String dispName = relation.getDispName();
      View dstView = getView(dispName);
      // Each relation's expand flag applies to its destination box; a root box used as a source
      // takes isSrcExpand instead.
      dstView.isExpand = relation.isExpand();
      if (srcName == null) {
        continue; // 没有来源表的关系不建立连接
      }
      View srcView = getView(srcName);
      if (srcView.level == 0) {
    	  srcView.isExpand = relation.isSrcExpand();
      }

      ArrayList<String> fields = relation.getDestFields();
      ArrayList<String> srcFields = relation.getSrcFields();

      // Destination and source field lists are paired by index, so the source list must be at
      // least as long as the destination list.
      for (int i = 0; i < fields.size(); i++) {
    	dstView.addJoin(fields.get(i), srcView, srcFields.get(i), srcJoins);
      }
    }

	// New View objects replaced the old ones, so the selection is looked up again by display name,
	// which also scrolls to it.
	if (selView != null) {
	  String dispName = selView.dispName;
	  selectView(dispName);
	}
  }
  
  /**
   * Header row plus one row per visible field when expanded; e.g. 5 fields with none hidden give
   * 20 + 100 = 120.
   */
  private int getSrcViewHeight(View view) {
	int h = ROW_HEIGHT;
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

  public void resizePanel() {
  }

  private void init() {
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // mousePressed has already run for this click, so selView is the box under the pointer
        // when editing starts.
        if (e.getClickCount() == 2) {
          editRelation();
        }
      }

      public void mousePressed(MouseEvent e) {
        View view;
        int x = e.getX();
        int y = e.getY();

        // An icon hit toggles expansion and rebuilds; any other press selects the box under the
        // pointer, or clears the selection on empty space.
        if ((view = clickViewIcon(srcViews, x, y)) != null) {
          resetViews(); // 缩放视图
        } else {
          view = getView(srcViews, x, y);
          selView = view;
        }
        refresh();
      }

      public void mouseReleased(MouseEvent e) {
    	  // The popup opens on right-button release; expand and collapse act on all boxes, edit
    	  // only on a selected non-root box, delete on any selected box.
    	  if (e.getButton() != MouseEvent.BUTTON3) return;
    	  JPopupMenu pop = new JPopupMenu();
    	  
    	  JMenuItem mi = new JMenuItem(mm.getMessage("label.expand"));
    	  mi.setIcon(GM.getImageIcon(IMAGES_PATH + "m_append.gif"));
    	  mi.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          expandTables(true);
	        }
    	  });
    	  pop.add(mi);
    	  
    	  mi = new JMenuItem(mm.getMessage("label.collapse"));
    	  mi.setIcon(GM.getImageIcon(IMAGES_PATH + "m_delete.gif"));
    	  mi.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          expandTables(false);
	        }
    	  });
    	  pop.add(mi);
    	  
    	  if (selView != null && selView.level > 0) {
    		  mi = new JMenuItem(mm.getMessage("button.edit"));
    		  mi.addActionListener(new ActionListener() {
    			  public void actionPerformed(ActionEvent e) {
    				  editRelation();
    			  }
    		  });
    		  pop.add(mi);
    	  }
    	  
    	  if (selView != null) {
    		  mi = new JMenuItem(mm.getMessage("button.delete"));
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
   * 设置视图对应关系的展开状态
   * @param view
   * @param expand
   */
  private void expandView(View view, boolean expand) {
	// The root box's state lives in isSrcExpand of every relation using it as source; when none
	// does, the root stands alone and its state is the first relation's expand flag, which
	// resetViews reads for that box.
	if (view.level == 0) {
      List<Relation> relations = ed.getRelationBySrc(view.dispName);
      if (!relations.isEmpty()) {
        for (Relation relation : relations) {
          relation.setSrcExpand(expand);
        }
      } else {
        Relation r = ed.getRelations().get(0);
        r.setExpand(expand);
      }
	} else {
	  // Other boxes keep the state in their own relation, found by display name.
	  Relation relation = ed.getRelation(view.dispName);
	  if (relation != null) {
		relation.setExpand(expand);
	  }
	}
  }

  /**
   * Writes the flag into every box's relation, rebuilds the boxes and installs this panel again as
   * the viewport's view before notifying.
   */
  private void expandTables(boolean isExpand) {
	if (srcViews == null) {
	  return;
	}

    for (int i = 0; i < srcViews.length; i++) {
      expandView(srcViews[i], isExpand);
    }
    
	resetViews();
    parent.getViewport().setView(this);
    listener.editChanged(null);
    repaint();
  }

  /**
   * One link from a field of the box that owns it to srcField of srcView; the same object sits in
   * the box's joins list and in srcJoins.
   */
  class Join {
    String field; // 字段
    View srcView; // 来源表
    String srcField; // 来源字段

    public Join(String field, View srcView, String srcField) {
      this.field = field;
      this.srcView = srcView;
      this.srcField = srcField;
    }
  }

  /**
   * Table box built from a SrcConfig copy; resetViews sets level, isExpand and the initial
   * position, and drawView rewrites position and height on each paint.
   */
  class View {
    String name;
    String dispName;
    boolean isSelected = false;
    boolean isVisible = true;
    boolean isExpand = true;
    String[] fields;
    String[] fieldDisps;
    /**
     * Parallel to fields by index; null means every field shows.
     */
    private boolean[] fieldsVisible;
    int level = 0; // 层，第一个数据库为根为第0层，子节点依次加一
    /**
     * Key flags parallel to fields by index, read by isPK.
     */
    List<Boolean> keys;
    List<Join> joins;

    transient int x, y, w, h;

    public View(SrcConfig src) {
      name = src.getName();
      dispName = src.getDispName();
      List<String> fl = src.getFieldNames();
      // A config without a field list leaves fields null, and the box then shows only its header.
      if (fl != null) {
        fields = new String[fl.size()];
        for (int i = 0; i < fields.length; i++) {
          fields[i] = fl.get(i);
        }
      }
    }

    public boolean isPK(String field) {
      if (field == null || keys == null) return false;

      // True only when the first field with this name has a key flag set at the same index.
      for (int i = 0; i < fields.length; i++) {
        if (field.equals(fields[i]) && keys.size() > i) {
          return keys.get(i);
        }
      }
      return false;
    }

    /**
     * 指定字段是否可见
     * 
     * @param fieldName 字段
     * @return
     */
    public boolean isFieldVisible(String fieldName) {
      if (fieldsVisible == null) {
        return true;
      }

      // With a visibility array, a name not among the fields counts as hidden.
      int fieldIndex = getFieldIndex(fieldName);
      if (fieldIndex < 0) {
        return false;
      }

      return fieldsVisible[fieldIndex];
    }

    /**
     * 指定字段是否已被连接属性指定
     * 
     * @param fieldName 字段
     * @return
     */
    public boolean isJoinField(String fieldName) {
      if (joins == null) {
        return false;
      }
      for (Join j : joins) {
        if (j.field.equals(fieldName)) {
          return true;
        }
      }
      return false;
    }

    public void addJoin(String field, View srcView, String srcField, ArrayList<Join> srcJoins) {
      // 忽略不可见字段
      if (!isFieldVisible(field)) {
        return;
      }

      if (!srcView.isFieldVisible(srcField)) {
        return;
      }

      if (joins == null) {
        joins = new ArrayList<Join>();
      }
      Join j = new Join(field, srcView, srcField);
      joins.add(j);

      // 加到全局连接集合中
      srcJoins.add(j);
    }

    /**
     * 获得指定字段的连接属性，如果没有连接后返回空
     * 
     * @param field
     * @return
     */
    public List<Join> getFieldJoins(String field) {
      // Returns null rather than an empty list when the field has no join, and callers test for
      // null.
      if (joins == null) return null;

      List<Join> fieldJoins = new ArrayList<Join>();
      for (Join join : joins) {
        if (field.equals(join.field)) {
          fieldJoins.add(join);
        }
      }

      if (fieldJoins.isEmpty()) {
        return null;
      }

      return fieldJoins;
    }

    /**
     * 获取指定字段号，如果是非法名称，返回-1，不可见字段也要返回
     * 
     * @param fieldName 字段名
     * @return
     */
    public int getFieldIndex(String fieldName) {
      if (fieldName == null || fields == null) {
        return -1;
      }

      for (int i = 0; i < fields.length; i++) {
        if (fieldName.equals(fields[i])) {
          return i;
        }
      }

      // 没找到
      return -1;
    }

    /**
     * 计算指定字段在当前视图的行号，该行号是除去不可见字段的，如果不可见字段返回0
     * 
     * @param fieldName
     * @return
     */
    public int getFieldVisibleCount(String fieldName) {
      // -1 for a null name or missing field list, apart from the 0 returned for a hidden or
      // unknown field.
      if (fieldName == null || fields == null) {
        return -1;
      }

      int count = 0;
      for (int i = 0; i < fields.length; i++) {
        if (fieldsVisible != null && !fieldsVisible[i]) {
          continue;
        }
        count++;

        if (fieldName.equals(fields[i])) {
          return count;
        }
      }
      return 0;
    }

    /**
     * 获取可见字段个数
     * 
     * @return
     */
    public int getVisibleFieldCount() {
      if (fields == null) {
        return 0;
      }
      if (fieldsVisible == null) return fields.length;

      int count = 0;
      for (int i = 0; i < fieldsVisible.length; i++) {
        if (fieldsVisible[i]) {
          count++;
        }
      }
      return count;
    }

    /**
     * drawView calls this to reset the box to its header row before field rows add to h.
     */
    public void setPosition(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
  }

}
