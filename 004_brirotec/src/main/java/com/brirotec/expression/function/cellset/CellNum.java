/*
 * Counts cells related to a given cell in the calculated cell set, optionally relative to a second
 * parameter cell, and returns the count as an Integer. setParameter stores the cell set, swapping
 * a DataCalc for its CalcCellSet, so that calculate can cast the field to CalcCellSet. calculate
 * accepts either a single cell argument or a cell:pcell pair. It then delegates the counting to
 * the one-argument or two-argument form of getCellCount.
 */
package com.brirotec.expression.function.cellset;

import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.expression.Function;
import com.brirotec.expression.IParam;
import com.brirotec.expression.Node;
import com.brirotec.resources.EngineMessage;

/**
 * 求子格的个数
 * 语法:num(单元格[:参数格])
 *
 */
public class CellNum extends Function {
	/**
	 * Holds either the cell set passed to setParameter or, for a DataCalc, the CalcCellSet it
	 * exposes; calculate reads this field rather than the one in Function.
	 */
	private ICellSet cs;

	public void setParameter(ICellSet cs, Context ctx, String param) {
		super.setParameter(cs, ctx, param);
		if (cs instanceof DataCalc) {
			this.cs = ((DataCalc)cs).getCalcCellSet();
		} else {
			this.cs = cs;
		}
	}

	public Object calculate(Context ctx) {
		CalcCellSet ccs = (CalcCellSet)cs;
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("num" + mm.getMessage("function.missingParam"));
		}
		
		CalcNormalCell cell;
		NormalCell pcell = null;
		if (param.isLeaf()) {
			// calculateCell resolves the argument to a cell reference rather than to the cell's
			// value; a null result means the argument does not name a cell.
			cell = (CalcNormalCell)param.getLeafExpression().calculateCell(ctx);
			if (cell == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("num" + mm.getMessage("function.paramTypeError"));
			}
		} else {
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("num" + mm.getMessage("function.invalidParam"));
			}
			
			IParam cellParam = param.getSub(0);
			// In the pair form, the first part must be a single expression that names the cell to
			// count.
			if (cellParam == null || !cellParam.isLeaf()) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("num" + mm.getMessage("function.invalidParam"));				
			}
			
			cell = (CalcNormalCell)cellParam.getLeafExpression().calculateCell(ctx);
			if (cell == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("num" + mm.getMessage("function.paramTypeError"));
			}
			
			IParam pcellParam = param.getSub(1);
			// The second part may be left empty, as in num(A1:), which then counts exactly as
			// num(A1) does.
			if (pcellParam != null) {
				if (!pcellParam.isLeaf()) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("num" + mm.getMessage("function.invalidParam"));				
				}
				
				// The parameter cell is read through getSourceCell instead of calculateCell, so it
				// is obtained as a NormalCell rather than a CalcNormalCell.
				pcell = (NormalCell)pcellParam.getLeafExpression().getSourceCell();
			}
		}
		
		int count;
		// A null pcell covers both the single-argument form and a pair whose second part is empty.
		if (pcell == null) {
			count = ccs.getCellCount(cell);
		} else {
			count = ccs.getCellCount(cell, pcell);
		}
		
		return new Integer(count);
	}
	
	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}
		
		return this;
	}
}
