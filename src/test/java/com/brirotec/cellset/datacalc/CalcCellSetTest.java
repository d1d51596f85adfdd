/*
 * Drives CalcCellSet through calculation, paging, editing with undo, grouping, selection, charts
 * and serialization. Every grid comes from make, so row and value numbers below refer to it.
 */
package com.brirotec.cellset.datacalc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.Test;

import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.cellset.graph.StatisticGraph;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.DmObjectOutputStream;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;

public class CalcCellSetTest {
	// 第1行表头，中间各行由源第2行扩展，末行表尾；A列是数据，B2为=A2*2
	private CalcCellSet make(Object... vals) {
		// For make(3,1,2) this gives 5 rows: row 1 header, rows 2–4 data expanded from source row
		// 2, row 5 footer.
		CalcCellSet cs = new CalcCellSet(vals.length + 2, 2, new Context());
		cs.getDataCalc().getNormalCell(2, 2).setExpString("=A2*2");
		for (int i = 0; i < vals.length; i++) cs.getCalcCell(i + 2, 1).setRealValue(vals[i]);
		return cs;
	}

	private String col(CalcCellSet cs, int c) {
		StringBuilder sb = new StringBuilder();
		// Lists only the data rows 2..rowCount-1, each value followed by a comma.
		for (int r = 2; r < cs.getRowCount(); r++) sb.append(cs.getCalcCell(r, c).getValue(false)).append(',');
		return sb.toString();
	}

	@Test
	public void calculateAndPage() {
		CalcCellSet cs = make(3, 1, 2);
		Pager p = new Pager() {
			public int getPageCount() { return 2; }
			public int getXPageCount() { return 1; }
			public int getYPageCount() { return 2; }
			public int getCurrentPageNo() { return 1; }
			public int[] getCurrentPageRows() { return new int[] {2, 3}; }
			public int[] getCurrentPageCols() { return new int[] {1, 2}; }
		};
		cs.getDataCalc().getNormalCell(3, 2).setExpString("=pgno()");
		// Only the page's rows 2 and 3 are calculated, so B4 stays null until calculate runs.
		cs.calcCurrentPage(p);
		assertSame(p, cs.getPager());
		assertEquals("6,2,null,", col(cs, 2));
		// The footer cell B5 takes pgno() from the pager's current page number, 1.
		assertEquals(1, cs.getCalcCell(5, 2).getValue());
		cs.calculate();
		assertEquals("6,2,4,", col(cs, 2));
	}

	@Test
	public void editsAreUndone() {
		CalcCellSet cs = make(3, 1, 2);
		cs.calculate();
		// Sorts data rows 2–4 by A2; the B values move with their rows, giving 2,4,6.
		UndoHandler u = cs.sort(cs.getCalcCell(2, 1), 2, 4, false, null);
		assertEquals("1,2,3,", col(cs, 1));
		assertEquals("2,4,6,", col(cs, 2));
		u.undo();
		assertEquals("3,1,2,", col(cs, 1));

		Sequence seq = new Sequence();
		seq.add(7);
		seq.add(8);
		cs.getCalcCell(3, 1).setRealValue(seq);
		// Expanding the sequence [7,8] in A3 replaces that row with one row per member.
		u = cs.expand(cs.getCalcCell(3, 1), 2, 4);
		assertEquals("3,7,8,2,", col(cs, 1));
		u.undo();
		assertEquals(5, cs.getRowCount());
		assertEquals("3,[7,8],2,", col(cs, 1));

		cs.getCalcCell(3, 1).setRealValue(false);
		// With a null expression, the row whose value is false is dropped.
		u = cs.filter(cs.getCalcCell(2, 1), null, 2, 4, false);
		assertEquals("3,2,", col(cs, 1));
		u.undo();
		assertEquals("3,false,2,", col(cs, 1));

		u = cs.insertCol(1);
		assertEquals(3, cs.getColCount());
		assertEquals("3,false,2,", col(cs, 2));
		u.undo();
		u = cs.removeCol(1);
		assertEquals(1, cs.getColCount());
		u.undo();
		assertEquals("3,false,2,", col(cs, 1));

		// Inserts 2 data rows after row 3, so 5 rows become 7.
		u = cs.insertData(3, 2, true);
		assertEquals(7, cs.getRowCount());
		u.undo();
		assertEquals("3,false,2,", col(cs, 1));

		// 按给定的值对齐数据区：没有的值补上新区
		u = cs.align(new Object[] {2, 3, 9}, cs.getCalcCell(2, 1), 2, 4, "a");
		// 2 and 3 are reordered to the front, 9 gets a new row, and the unmatched false row
		// follows.
		assertEquals("2,3,9,false,", col(cs, 1));
		u.undo();
		// Removes data rows 2 and 4 and leaves only the middle row.
		u = cs.removeDataBands(new int[] {2, 4}, false);
		assertEquals("false,", col(cs, 1));
		u.undo();
		assertEquals("3,false,2,", col(cs, 1));
	}

	private String rows(CalcCellSet cs) {
		StringBuilder sb = new StringBuilder();
		// Each token is the source row followed by the level, for example "32" is source row 3 at
		// level 2.
		for (int r = 1; r <= cs.getRowCount(); r++) sb.append(cs.getCalcRowCell(r).getSourceRow()).append(cs.getCalcRowCell(r).getLevel()).append(' ');
		return sb + "/" + cs.getDataCalc().getRowCount();
	}

	@Test
	public void groupBandsAndUndo() {
		CalcCellSet cs = make("x", "x", "y");
		String before = rows(cs);
		// Groups on A2: the two "x" rows share one head, and "y" gets its own.
		UndoHandler u = cs.group(cs.getCalcCell(2, 1));
		// 组头行(源第2行,第1层)后跟明细行(源第3行,第2层)
		assertEquals("10 21 32 32 21 32 40 /4", rows(cs));
		CalcNormalCell d3 = cs.getCalcCell(3, 1), d4 = cs.getCalcCell(4, 1), d6 = cs.getCalcCell(6, 1);
		NormalCell head = cs.getCalcCell(2, 1).getSourceCell();
		assertTrue(cs.isSameParent(d3, d4));
		assertFalse(cs.isSameParent(d4, d6));
		// d3's group under head has 2 cells (rows 3 and 4).
		assertEquals(2, cs.getCellCount(d3, head));
		// d6 is the first, and only, detail row of the second group.
		assertEquals(1, cs.getCellSeq(d6, head));
		// The head row of d6's group is row 5.
		assertEquals(5, cs.getCell(head, d6).getRow());
		u.undo();
		assertEquals(before, rows(cs));

		// Adds a slave row of source row 3, level 1, after each row expanded from source row 2.
		u = cs.insertSlaveAfterRow(2, 1);
		assertEquals("10 21 31 21 31 21 31 40 /4", rows(cs));
		u.undo();
		assertEquals(before, rows(cs));
	}

	@Test
	public void selectComparesWithTheNextExpandedRow() {
		CalcCellSet cs = make(3, 1, 2);
		cs.calculate();
		// A4>A3 seen from A3 is A2[1]>A2[0]: each row against the next row expanded from A2
		assertArrayEquals(new int[] {3}, cs.select(cs.getCalcCell(3, 1), "A4>A3", 2, 4));
		// A3 is 1: A4 (2) > 1 and A2 (3) > 1 both hold only at row 3.
		assertArrayEquals(new int[] {3}, cs.select(cs.getCalcCell(3, 1), "A2>A3", 2, 4)); // A2[-1]>A2[0]
	}

	@Test
	public void graphValuesAreDrawn() throws Exception {
		CalcCellSet cs = make(3, 1, 2);
		cs.calculate();
		GraphProperty gp = new GraphProperty();
		gp.setCategory("A2");
		gp.setValue("B2");
		Table t = cs.getGraphValues(gp);
		assertEquals(3, t.length());
		// Field 2 of the first record is B2 = 3 * 2.
		assertEquals(6, ((Record)t.getMem(1)).getFieldValue(2));
		// Draws every type from TYPE_PIE3DOBJ down to TYPE_COL; the loop ends with gp left at
		// TYPE_COL.
		for (byte type = GraphProperty.TYPE_PIE3DOBJ; type >= GraphProperty.TYPE_COL; type--) {
			gp.setType(type);
			assertNotNull(ImageIO.read(new ByteArrayInputStream(StatisticGraph.calcImage(cs, gp))));
		}
		// 柱形图用第一种颜色画柱
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(StatisticGraph.calcImage(cs, gp)));
		int bar = 0;
		// Counts pixels of exactly one RGB value along the line y = 200.
		for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, 200) & 0xffffff) == 0x4f81bd) bar++;
		assertTrue(bar > 20);
		gp.setImageFormat(GraphProperty.IMAGE_SVG);
		assertTrue(new String(StatisticGraph.calcImage(cs, gp), "UTF-8").startsWith("<svg"));
	}

	@Test
	public void writeAndReadBack() throws Exception {
		CalcCellSet cs = make(3, 1, 2);
		cs.calculate();
		// Only the level-1 password flag is checked after reading back.
		cs.setPassword(1, "x");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DmObjectOutputStream out = new DmObjectOutputStream(bos);
		cs.write(out);
		out.flush();
		CalcCellSet cs2 = new CalcCellSet();
		cs2.read(new DmObjectInputStream(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(5, cs2.getRowCount());
		assertEquals("3,1,2,", col(cs2, 1));
		assertEquals("6,2,4,", col(cs2, 2));
		// The source row of each expanded row survives serialization.
		assertEquals(2, cs2.getCalcRowCell(4).getSourceRow());
		assertTrue(cs2.isPasswordSet(1));
	}

	@Test
	public void lastRowGroupColumnSwapAndInfinity() {
		// 两行格页：第2行的组一直到末行
		CalcCellSet cs = new CalcCellSet(2, 2, new Context());
		CalcNormalCell a2 = cs.getCalcCell(2, 1);
		a2.setRealValue(1.0 / 0);
		cs.setCurrent(a2);
		// Moving the only data cell gives a sequence of one.
		assertEquals(1, cs.moves(a2.getSourceCell(), 0, null, false).length());
		assertEquals("Infinity", a2.getDispValue());
		// 列左移：格式表达式的列引用随之交换，行号不变
		DataCalc dc = cs.getDataCalc();
		dc.getNormalCell(2, 2).setFormatExp("A1+B2");
		dc.moveColLeft(2);
		assertEquals("B1+A2", dc.getNormalCell(2, 1).getFormatExp());
	}

	// 没有无参构造函数，读回时无法创建
	public static class ArgStyle implements EditStyle {
		public ArgStyle(int x) {}
		public byte getEditStyleType() { return 1; }
		public byte[] serialize() { return new byte[] {1, 2, 3}; }
		public void fillRecord(byte[] buf) {}
	}

	@Test
	public void unreadableEditStyleIsSkipped() throws Exception {
		// make(3) gives 3 rows, so source cell (2,1) exists.
		NormalCell c = make(3).getDataCalc().getNormalCell(2, 1);
		c.setEditStyle(new ArgStyle(0));
		c.setBackColor(0x123456);
		NormalCell c2 = new NormalCell();
		c2.fillRecord(c.serialize());
		// Fields written after the unreadable edit style still load.
		assertEquals(0x123456, c2.getBackColor());
	}
}
