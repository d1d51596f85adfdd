package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 带有数据计算单元格的数据集
 *
 */
public class CalcCellSet implements ICellSet
{
	private DataCalc _$13; // DataCalc对象，用于计算表达式
	private Matrix _$12; // 数据矩阵
	private Map _$7;
	private transient int _$6 = 0;
	private transient Context _$5 = new Context(); // 运算时使用的上下文
	private transient CalcNormalCell _$4;
	private transient LinkedList _$3 = new LinkedList();
	private transient Pager _$2; // 分页对象
	private transient boolean _$1 = false;

	/**
	 * 枚举字段值并生成相应的分组
	 * @param fieldExps 字段表达式数组
	 * @param labels 每个字段的分组标签
	 * @param field 当前字段单元格
	 * @param opt 选项
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler enumerate(String[] fieldExps, String[] labels, CalcNormalCell field, String opt)
	{
		boolean isNewLabel = false;
		boolean hasOtherwise = false;
		int fcount = fieldExps.length; //字段个数
		if (opt != null){
			if (opt.indexOf('1') != -1)
				isNewLabel = true;
			if (opt.indexOf('n') != -1)
				hasOtherwise = true;
		}

		Expression[] exps = new Expression[fcount]; //字段表达式
		Context ctx = getContext(); //上下文
		for(int f = 0; f < fcount; f++){
			exps[f] = new Expression(_$13, ctx, field.dispExpToCalcExp(fieldExps[f]));
		}

		int r = field.getSourceRow();
		Band band = _$13.getBand(r);
		int start = band.start, end = band.end;
		// The row just above the band start separates one run of bands from the next.
		int dataStart = start - 1;
		Matrix matrix = _$12;
		
		int size = matrix.getRowSize();
		int maxIndex = size - 1;
		// A permutation of matrix rows. Slot 0 keeps 0 and is never reordered.
		int []newRows = new int[size];
		for (int i = 1; i < size; ++i)
		{
			newRows[i] = i;
		}

		int col = field.getCol();
		List list = new ArrayList();
		IntArrayList newLabelRows = new IntArrayList();
		List newLabels = new ArrayList();
		IntArrayList moveRows = new IntArrayList();

		for (int i = 1; i < size; ++i)
		{
			CalcRowCell cell = (CalcRowCell)matrix.get(i, 0);
			int sr = cell.getSourceRow();
			if (sr == start)
			{
				BandCell bc = _$3(i, start, end, r, col);
				i = bc.end;
				list.add(bc);
			}

			// A run of bands ends at the row before the band start, or at the last matrix row.
			if (sr == dataStart || i == maxIndex)
			{
				int bsize = list.size();
				if (bsize == 0) continue;

				boolean []flags = new boolean[bsize]; //是否分组的标记数组
				BandCell []bcells = new BandCell[bsize];
				list.toArray(bcells);
				list.clear();

				int index = bcells[0].start;
				for (int f = 0; f < fcount; ++f)
				{
					boolean neww = false;
					if (!isNewLabel){
						// Each label's insert position is counted as if the rows in moveRows were
						// already removed. The removal runs before the labels are added.
						newLabelRows.addInt(index - moveRows.size());
						newLabels.add(labels[f]);
					}
					for (int line = 0; line < bsize; ++line)
					{
						// A band joins only the first field expression it satisfies, so field
						// order sets the priority.
						if (flags[line]){
							continue;
						}
						Object fieldObj = bcells[line].cell.calculate(exps[f]);
						if(!Variant.isTrue(fieldObj)){
							continue;
						}
						// With option '1' no label rows are added. Every band after the first
						// match of a field is placed in order but recorded for removal, keeping
						// one band per field.
						if (isNewLabel && neww){
							int endr = bcells[line].end;
							for (int jj = bcells[line].start; jj <= endr; jj++){
								newRows[index] = jj;
								moveRows.addInt(index);
								index++;
							}
						}else{
							int endr = bcells[line].end;
							for (int jj = bcells[line].start; jj <= endr; jj++){
								newRows[index++] = jj;
							}
						}
						neww = true;
						flags[line] = true;
					}
				}
				// Some bands matched no field. With 'n' they form an extra group labelled
				// labels[fcount], so labels needs fcount + 1 entries. Without 'n' they go to the
				// end and are removed.
				if (index <= bcells[bsize - 1].end){
					if (hasOtherwise){
						boolean neww = false;
						if (!isNewLabel){
							newLabelRows.addInt(index - moveRows.size());
							newLabels.add(labels[fcount]);
						}
						for (int line = 0; line < bsize; ++line){
							if (flags[line]){
								continue;
							}
							if (isNewLabel && neww){
								int endr = bcells[line].end;
								for (int jj = bcells[line].start; jj <= endr; jj++){
									newRows[index] = jj;
									moveRows.addInt(index);
									index++;
								}
							}else{
								int endr = bcells[line].end;
								for (int jj = bcells[line].start; jj <= endr; jj++){
									newRows[index++] = jj;
								}
							}
							neww = true;
						}
					}else{
						for (int line = 0; line < bsize; ++line)
						{
							if (flags[line]) continue;
							int endr = bcells[line].end;
							for (int jj = bcells[line].start; jj <= endr; jj++){
								newRows[index] = jj;
								moveRows.addInt(index);
								index++;
							}
						}
					}
					
				}
				else
				{
					if (hasOtherwise && !isNewLabel){
						newLabelRows.addInt(index - moveRows.size());
						newLabels.add(labels[fcount]);
					}
				}
			}
		}

		GroupUndoHandler undoHandler = new GroupUndoHandler();
		// The sort runs first. Removal and label insertion work on the reordered rows.
		undoHandler.setSortUndoHandler(_$1(newRows));
		if (moveRows.size() > 0)
		{
			RemoveDataUndoHandler removeHandler = _$3(moveRows.toIntArray());
			removeHandler.checkBandData(start, end);
			undoHandler.setRemoveDataUndoHandler(removeHandler);
		}
		//insert data row
		if (newLabelRows.size() > 0)
		{
			int [] newLabelIndexes = newLabelRows.toIntArray();
			undoHandler.setAddGroupUndoHandler(_$1(start, newLabelIndexes));
			int len = newLabelIndexes.length;
			for (int i = 0; i < len; ++i)
			{
				// Each label inserted earlier pushes later ones down one row, hence the + i. For
				// example, recorded positions 3 and 7 end up at rows 3 and 8. Column 1 of the
				// inserted row holds the label text.
				CalcNormalCell newLabel = (CalcNormalCell)matrix.get(newLabelIndexes[i] + i, 1);
				newLabel.setRealValue(newLabels.get(i));
			}

		}

		return undoHandler;
	}

	/**
	 * 取匹配的行
	 * @param field 当前字段单元格
	 * @param startRow 查找开始行号
	 * @param endRow 查找结束行号
	 * @param key 字段值
	 * @param opt 选项
	 * @return int[] 匹配的行集合
	 */
	public int[] select(CalcNormalCell field, int startRow, int endRow, Object key, boolean opt)
	{
		int r = field.getSourceRow();
		Band band = _$13.getBand(r);
		int start = band.start, end = band.end;
		int col = field.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = _$12;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == start)
			{
				BandValue bc = _$2(i, start, end, r, col);
				// Skipping to the band end tests each band once, and a match selects all of its
				// rows.
				i = bc.end;

				boolean isMatched = Variant.isEquals(key, bc.val);
				// opt true selects the bands equal to key; false selects the rest.
				if (isMatched == opt)
				{
					for (int index = bc.start; index <= i; ++index)
					{
						list.addInt(index);
					}
				}
			}
		}

		return list.toIntArray();
	}

	/**
	 * 过滤数据行
	 * @param field 当前字段单元格
	 * @param exp 过滤表达式
	 * @param startRow 查找开始行号
	 * @param endRow 查找结束行号
	 * @param isUndoRemove 选项
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler filter(CalcNormalCell field, String exp, int startRow, int endRow, boolean isUndoRemove)
	{
		Expression expObj = null;
		if (exp != null && exp.length() > 0)
		{
			expObj = new Expression(_$13, _$5,
								field.dispExpToCalcExp(exp));
		}

		int r = field.getSourceRow();
		Band band = _$13.getBand(r);
		int start = band.start, end = band.end;
		int col = field.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = _$12;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == start)
			{
				BandValue bc = null;

				if (expObj == null)
				{
					bc = _$2(i, start, end, r, col);
				}
				else
				{
					bc = _$1(i, start, end, r, col, expObj);
				}
				i = bc.end;

				// Bands whose value or expression result is false are removed. An empty exp tests
				// the field's own value.
				if (Variant.isFalse(bc.val))
				{
					for (int index = bc.start; index <= i; ++index)
					{
						list.addInt(index);
					}
				}
			}
		}

		int []delIndex = list.toIntArray();
		if (isUndoRemove)
		{
			UndoHandler undoHandler = _$2(delIndex);
			return undoHandler;
		}
		else
		{
			RemoveDataUndoHandler removeDataHandler = _$3(delIndex);
			removeDataHandler.checkBandData(start, end);
			return removeDataHandler;
		}
	}

	/**
	 * 取匹配的行集合
	 * @param field 当前字段单元格
	 * @param exp 过滤表达式
	 * @param startRow 查找开始行号
	 * @param endRow 查找结束行号
	 * @return int[] 匹配的行集合
	 */
	public int[] select(CalcNormalCell field, String exp, int startRow, int endRow)
	{
		Expression expObj = null;
		if (exp != null && exp.length() > 0)
		{
			expObj = new Expression(_$13, _$5,
					field.dispExpToCalcExp(exp));
		}

		int r = field.getSourceRow();
		int col = field.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = _$12;
		for (int i = startRow; i <= endRow; ++i)
		{
			// Only rows generated from the field's source row are tested. Each match adds one row
			// index.
			if (_$7(i) == r)
			{
				CalcNormalCell rc = (CalcNormalCell)matrix.get(i, col);
				Object value = null;
				if (expObj == null)
				{
					value = rc.getValue();
				}
				else
				{
					value = rc.calculate(expObj);
				}

				if (Variant.isTrue(value))
				{
					list.addInt(i);
				}
			}
		}

		return list.toIntArray();
	}

	/**
	 * 查找最值
	 * @param text 字段单元格
	 * @param startRow 开始行号
	 * @param endRow 结束行号
	 * @param isMax 是否最大值
	 * @return int[] 行集合
	 */
	public int[] selectMax(CalcNormalCell text, int startRow, int endRow, boolean isMax)
	{
		int r = text.getSourceRow();
		int col = text.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = _$12;
		Object val = null;
		for (int i = startRow; i <= endRow; ++i)
		{
			if (_$7(i) == r)
			{
				CalcNormalCell rc = (CalcNormalCell)matrix.get(i, col);
				Object value = rc.getValue();
				
				// Null values are skipped, so the result is empty when every value is null.
				if (value == null)
				{
					continue;
				}
				else if (val == null)
				{
					list.addInt(i);
					val = value;
				}
				else
				{
					int result = Variant.compare(value, val);
					if (result == 0)
					{
						list.addInt(i);
					}
					else if (result < 0 ? !isMax : isMax)
					{
						list.clear();
						val = value;
						list.addInt(i);
					}
				}
			}
		}
		return list.toIntArray();
	}
	
	/**
	 * 数据块内部分组，保留第一组
	 * @param row 数据块内任一行号
	 * @param startRow 删除范围开始行号
	 * @param endRow 删除范围结束行号
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler trimToOne(int row, int startRow, int endRow)
	{
		int r = _$7(row);
		Band band = _$13.getBand(r);
		int start = band.start, end = band.end;

		int dataStart = start - 1;
		boolean firstGroup = true;
		boolean startDelete = false;
		IntArrayList delRows = new IntArrayList(); //需要删除的数据行
		Matrix matrix = _$12;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			int currentRow = rc.getSourceRow();
			if (currentRow == start)
			{
				// Within each run the first band survives. Every later band start and its inner
				// rows are deleted.
				if (firstGroup)
				{
					firstGroup = false;
				}
				else
				{
					startDelete = true;
					delRows.addInt(i);
				}
			}
			else if (currentRow > start && currentRow <= end && startDelete)
			{
				delRows.addInt(i);
			}
			
			// The separator row starts a new run, whose first band is kept again.
			if (currentRow == dataStart)
			{
				firstGroup = true;
				startDelete = false;
			}
		}
		
		int []delRowsIndex = delRows.toIntArray();
		UndoHandler undoHandler = removeDataBands(delRowsIndex, false);
		return undoHandler;
	}
	
	/**
	 * 分组去重
	 * @param field 去重字段
	 * @param startRow 开始行号
	 * @param endRow 结束行号
	 * @param opt 选项
	 * @return UndoHandler 撤消对象
	 */
	private UndoHandler _$1(CalcNormalCell field, int startRow, int endRow, String opt)
	{
		boolean isDelRowData = false; // 是否删除没有重复的分组
		if (opt.indexOf('i') != -1){
			isDelRowData = true;
		}
		boolean keepConsecutive = opt.indexOf('c') != -1;  // 连续相同保留一个
		
		int mainRow = _$13.getBandStartRow(field.getSourceRow());
		BandStruct bs = _$13.getBandStruct(mainRow);
		// This writes the field's cell onto the shared band structure, so the collected band info
		// carries that cell's value for comparison.
		bs.mainCell = field.getSourceCell();
		
		BandStruct []subs = bs.subs;
		ArrayList curRows = new ArrayList();
		ArrayList delSubRows = new ArrayList();
		Matrix matrix = _$12;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == mainRow)
			{
				BandInfo []bis = _$1(i, endRow, bs);
				int size = bis.length;
				i = bis[size - 1].end;
				// The last band may run past endRow, and the replaced range grows to cover it.
				if (i > endRow) endRow = i;
				int []flags = _$1(bis, keepConsecutive);
				for (int k = 0; k < size; ++k)
				{
					// A band whose value occurs once is kept unless option 'i' asks to drop it.
					if (flags[k] == -1)
					{
						if (isDelRowData) continue;
						int start = bis[k].start;
						int end = bis[k].end;
						for (int j = start; j <= end; ++j)
						{
							curRows.add(matrix.getRow(j));
						}
					}
					else if (flags[k] == -2)
					{
						// Without sub-bands only the first of the repeated bands is kept. Later
						// duplicates are never added, so they drop out.
						if (subs == null)
						{
							int start = bis[k].start;
							int end = bis[k].end;
							for (int j = start; j <= end; ++j)
							{
								curRows.add(matrix.getRow(j));
							}
							continue;
						}
						
						// The first band and all its duplicates are collected so their sub-bands
						// can be combined into one.
						delSubRows.add(bis[k]);
						
						for (int j = k + 1; j < size; ++j)
						{
							if (flags[j] == k)
							{
								delSubRows.add(bis[j]);
							}
						}
						
						BandInfo []subBis = new BandInfo[delSubRows.size()];
						delSubRows.toArray(subBis);
						_$1(subs, subBis, curRows);
						delSubRows.clear();
					}
				}
			}
			else
			{
				// Rows outside the main band are copied through unchanged.
				curRows.add(matrix.getRow(i));
			}
		}
		
		// The old rows must be captured before replace so undo can restore them.
		Object [][]deletedRows = _$4(startRow, endRow);
		
		int size = curRows.size();
		Object [][]newRows = new Object[size][];
		curRows.toArray(newRows);
		matrix.replace(startRow, endRow, newRows);
		_$6(startRow);
		ReplaceUndoHandler replaceUndoHandler = new ReplaceUndoHandler();
		replaceUndoHandler.setDeletedRows(deletedRows);
		replaceUndoHandler.setAddInfo(startRow, size);
		
		if (isDelRowData)
		{
			replaceUndoHandler.checkBandData(mainRow, bs.endRow);
		}
		return replaceUndoHandler;
	}

	/**
	 * 根据指定单元格去重
	 * @param field 去重字段
	 * @param startRow 开始行号
	 * @param endRow 结束行号
	 * @param opt 选项
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler distinct(CalcNormalCell field, int startRow, int endRow, String opt)
	{
		// A null option, or one without u, f, a or i, changes nothing.
		if (opt == null)
		{
			return new NullUndoHandler();
		}
		
		if (opt.indexOf('u') != -1)
		{
			return _$1(field, startRow, endRow, opt);
		}

		boolean isKeepFirst = opt.indexOf('f') != -1; // 重复值只保留第一个
		boolean isDelAllRepeat = opt.indexOf('a') != -1; // 删除所有重复值
		boolean isDelRowData = opt.indexOf('i') != -1; // 删除没有重复的数据
		boolean keepConsecutive = opt.indexOf('c') != -1; // 连续相同保留一个
		
		if (!isKeepFirst && !isDelAllRepeat && !isDelRowData)
		{
			return new NullUndoHandler();
		}

		int r = field.getSourceRow();
		int col = field.getCol();
		Band band = _$13.getBand(r);
		int start = band.start, end = band.end;
		
		IntArrayList list = new IntArrayList();
		Matrix matrix = _$12;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == start)
			{
				BandValue[] bvs = _$1(i, start, end, r, col);
				int size = bvs.length;
				i = bvs[size - 1].end;

				int []flags = _$1(bvs, keepConsecutive);
				for (int k = 0; k < size; ++k){
					// Unique values are removed only with 'i', the first of repeats only with 'a',
					// and later repeats with 'f' or 'a'.
					if (flags[k] == -1){
						if (isDelRowData){
							for (int j = bvs[k].start; j <= bvs[k].end; ++j){
								list.addInt(j);
							}
						}
					}else if (flags[k] == -2){
						if (isDelAllRepeat){
							for (int j = bvs[k].start; j <= bvs[k].end; ++j){
								list.addInt(j);
							}
						}
					}else{
						if (isKeepFirst || isDelAllRepeat){
							for (int j = bvs[k].start; j <= bvs[k].end; ++j){
								list.addInt(j);
							}
						}
					}
				}
			}
		}

		RemoveDataUndoHandler removeHandler = _$3(list.toIntArray());
		// The band data check runs only when every value in a band could be removed.
		if (isDelAllRepeat && isDelRowData)
		{
			removeHandler.checkBandData(start, end);
		}
		return removeHandler;
	}

	/**
	 * 标记重复值
	 * @param bvs 数据项集合
	 * @param keepConsecutive 是否连续相同保留一个
	 * @return int[] 标记集合。-1：唯一值，-2：第一个重复值；其他：第一个的索引
	 */
	private int[] _$1(BandValue[] bvs, boolean keepConsecutive)
	{
		int size = bvs.length;
		int []flags = new int[size];
		for(int f = 0; f < size; f++){
			flags[f] = -1;
		}
		
		if (keepConsecutive){
			for (int k = 0; k < size; ++k){
				if (flags[k] != -1) continue;
				
				Object key = bvs[k].val;

				boolean endMark = false;
				for (int j = k + 1; j < size; ++j){
					if (Variant.isEquals(key, bvs[j].val)){
						// Flag codes: -1 means the value occurs once, -2 marks the first of a
						// repeated value, and any other number is the index of that first entry.
						// Example: values A A B A give [-2,0,-1,-1] with keepConsecutive, and
						// [-2,0,-1,0] without it.
						flags[k] = -2; // 第一个重复
						flags[j] = k;
					}else{
						// Ends the run. The outer ++k resumes at j, the first differing entry, so
						// k always lands on the start of a new run.
						k = j - 1;
						endMark = true;
						break;
					}
				}
				
				// The run reached the last entry, so nothing is left to compare.
				if (!endMark) break;
			}
		}else{
			for (int k = 0; k < size; ++k){
				if (flags[k] == -1){
					Object key = bvs[k].val;
					
					for (int j = k + 1; j < size; ++j){
						if (flags[j] == -1 && Variant.isEquals(key, bvs[j].val)){
							flags[k] = -2; // 第一个重复
							flags[j] = k;
						}
					}
				}
			}
		}
		
		return flags;
	}
	
	/**
	 * 取开始行号为list的结构在arry中的下标
	 * @param arry 结构数组
	 * @param list 开始行号
	 * @return 下标
	 */
	private int _$1(BandStruct []arry, int list) {
		for (int i = 0; i < arry.length; ++i)
		{
			if (arry[i].startRow == list)
			{
				return i;
			}
		}
		// Every sub-structure must start at a row that some structure in arry starts at.
		throw new RQException("getSub error");
	}
	
	/**
	 * 收集行路径的结构信息
	 * @param r 数据块开始行号
	 * @param bp 路径信息
	 * @return BandPathInfo[] 数据块结构信息集合
	 */
	private BandPathInfo[] _$1(int r, BandPath bp){
		BandStruct bs = bp.bs;
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		BandPath sub = bp.sub;
		int subStartRow = sub == null ? -1 : sub.bs.startRow;
		
		int mainRow = -1;
		int mainCol = -1;
		// Without a main cell, mainRow stays -1 and no value is read.
		if(bs.mainCell!=null){
			mainRow = bs.mainCell.getRow();
			mainCol = bs.mainCell.getCol();
		}
		
		Matrix matrix = _$12;
		int size = matrix.getRowSize();
		int maxIndex = size - 1;

		ArrayList list = new ArrayList();

		// Only consecutive instances of the same band are collected; any other row stops the scan.
		while (r <= maxIndex)
		{
			if (_$7(r) == startRow)
			{
				// The end defaults to the last matrix row when the band runs to the end of the
				// matrix.
				BandPathInfo bi = new BandPathInfo(r, maxIndex, bp); //数据块结构信息
				list.add(bi);
				
				if (startRow == mainRow){
					bi.val = ( (CalcNormalCell) matrix.get(r, mainCol)).getValue(); //取主格的值
				}
				
				int i = r + 1;
				r = i;
				while (i <= maxIndex){
					RowCell row = ( (CalcRowCell) matrix.get(i, 0)).getSourceCell();
					int sr = row.getRow();
					// A row at or above the band start, or below the band end, closes the current
					// band instance.
					if (sr <= startRow || sr > endRow){
						bi.end = i - 1;
						r = i;
						break;
					}
					else{
						if (sr == mainRow){ //主格
							bi.val = ( (CalcNormalCell) matrix.get(i, mainCol)).getValue(); //取主格的值
						}else if (sr == subStartRow){ //子格的第一行
							// Nested sub-band instances are collected recursively, and the scan
							// resumes after the last one.
							BandPathInfo []subs = this._$1(i, sub);
							bi.subs = subs;
							i = subs[subs.length - 1].end;
						}
					}
					i++;
				}
			}
			else{
				break;
			}
		}
		BandPathInfo[] biArr = new BandPathInfo[list.size()];
		list.toArray(biArr); //数据块结构信息数组
		return biArr;
	}
	
	/**
	 * 收集行路径的结构信息
	 * @param r 数据块开始行号
	 * @param end 数据块结束行号
	 * @param bp 路径信息
	 * @return BandPathInfo[] 数据块结构信息集合
	 */
	private BandPathInfo[] _$1(int r, int end, BandPath bp){
		BandStruct bs = bp.bs;
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		BandPath sub = bp.sub;
		int subStartRow = sub == null ? -1 : sub.bs.startRow;
		
		int mainRow = -1;
		int mainCol = -1;
		if(bs.mainCell!=null){
			mainRow = bs.mainCell.getRow();
			mainCol = bs.mainCell.getCol();
		}
		
		Matrix matrix = _$12;
		ArrayList list = new ArrayList();

		// Same walk as above, but bounded by end instead of the last matrix row.
		while (r <= end){
			if (_$7(r) == startRow){
				BandPathInfo bi = new BandPathInfo(r, end, bp); //数据块结构信息
				list.add(bi);
				
				if (startRow == mainRow){
					bi.val = ( (CalcNormalCell) matrix.get(r, mainCol)).getValue(); //取主格的值
				}
				
				int i = r + 1;
				r = i;
				while (i <= end){
					RowCell row = ( (CalcRowCell) matrix.get(i, 0)).getSourceCell();
					int sr = row.getRow();
					if (sr <= startRow || sr > endRow){
						bi.end = i - 1;
						r = i;
						break;
					}
					else{
						if (sr == mainRow){ //主格
							bi.val = ( (CalcNormalCell) matrix.get(i, mainCol)).getValue(); //取主格的值
						}
						else if (sr == subStartRow){ //子格的第一行
							BandPathInfo []subs = this._$1(i, sub);
							bi.subs = subs;
							i = subs[subs.length - 1].end;
						}
					}
					i++;
				}
			}
			else{
				break;
			}
		}
		
		BandPathInfo[] biArr = new BandPathInfo[list.size()];
		list.toArray(biArr); //数据块结构信息数组
		return biArr;
	}
	
	/**
	 * 收集数据块的结构信息
	 * @param r 数据块开始行号
	 * @param bs 数据块结构
	 * @return BandInfo[] 数据块结构信息集合
	 */
	private BandInfo[] _$1(int r, BandStruct bs){
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		BandStruct []subs = bs.subs;

		int level = _$13.getRowLevel(startRow);
		
		int mainRow = -1;
		int mainCol = -1;
		if(bs.mainCell!=null){
			mainRow = bs.mainCell.getRow();
			mainCol = bs.mainCell.getCol();
		}
		
		Matrix matrix = _$12;
		int size = matrix.getRowSize();
		int maxIndex = size - 1;

		ArrayList list = new ArrayList();
		while (r <= maxIndex){
			if (_$7(r) == startRow){
				BandInfo bi = new BandInfo(r, maxIndex, bs); //数据块结构信息
				list.add(bi);
				if (subs != null){
					bi.subs = new BandInfo[subs.length][];
				}
				
				if(startRow==mainRow){
					bi.val = ((CalcNormalCell)matrix.get(r, mainCol)).getValue(); //取主格的值
				}
				
				int i = r + 1;
				r = i;
				while (i <= maxIndex){
					RowCell row = ((CalcRowCell)matrix.get(i, 0)).getSourceCell();
					int sr = row.getRow();
					if (sr <= startRow || sr > endRow){
						bi.end = i - 1;
						r = i;
						break;
					}else{
						if(sr==mainRow){ //主格
							bi.val = ((CalcNormalCell)matrix.get(i, mainCol)).getValue(); //取主格的值
						}else{
							int subLevel = row.getLevel(); //子格所在的行层
							// Only rows at a deeper level start a sub-band. Other rows inside the
							// band are passed over.
							if (subLevel > level){
								int subIndex = _$1(subs, sr);
								BandInfo []subArr = _$1(i, subs[subIndex]);
								bi.subs[subIndex] = subArr;
								i = subArr[subArr.length - 1].end;
							}
						}
					}
					i++;
				}
			}else{
				break;
			}
		}
		
		BandInfo []bis = new BandInfo[list.size()];
		list.toArray(bis); //数据块结构信息数组
		return bis;
	}
	
	private class NullUndoHandler implements UndoHandler
	{
		public void undo()
		{
			// 无需撤消
		}
	}

	private class GroupUndoHandler implements UndoHandler //枚举成组的操作撤消对象
	{
		private UndoHandler sortHandler;
		private UndoHandler removeHandler;
		private UndoHandler addGroupHandler;

		public void setSortUndoHandler(UndoHandler handler)
		{
			sortHandler = handler;
		}
		
		public void setRemoveDataUndoHandler(UndoHandler handler)
		{
			removeHandler = handler;
		}
		
		public void setAddGroupUndoHandler(UndoHandler handler)
		{
			addGroupHandler = handler;
		}
		
		public void undo()
		{
			// Undo runs in reverse of how enumerate applied the steps (sort, remove, add labels).
			// The sort handler is always set there, so it is not null-checked.
			if (addGroupHandler != null) addGroupHandler.undo();
			if (removeHandler != null) removeHandler.undo();
			sortHandler.undo();
		}
	}
}
