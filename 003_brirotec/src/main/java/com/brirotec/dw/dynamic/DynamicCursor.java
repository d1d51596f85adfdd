/*
 * Drives generated grouping code over a Cursor's column blocks: for each block it opens one reader
 * per column at that block's start and hands them, with the block's row count, to the subclass.
 * The filtered call also gets the cursor's column readers, block positions, seqs and FindFilters.
 * After the last block, every member of the group result is given the result's data structure.
 */
package com.brirotec.dw.dynamic;

import java.io.IOException;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.op.GroupsResult;
import com.brirotec.dw.BlockLinkReader;
import com.brirotec.dw.BufferReader;
import com.brirotec.dw.Cursor;
import com.brirotec.dw.FindFilter;
import com.brirotec.dw.IFilter;

/**
 * Base of the generated group-by classes: groups the rows of a Cursor block by block, groups1
 * without filters, groups2 with them.
 */
public abstract class DynamicCursor {
	public abstract void groups1(GroupsResult groupResult, BufferReader[] bufReaders, Context ctx, int count) throws IOException;

	public void groups2(GroupsResult groupResult, BufferReader[] bufReaders, BlockLinkReader[] colReaders, IFilter[] filters,
			long[] positions, int[] seqs, FindFilter[] findFilters, Context ctx, int colCount, int recordCount,
					int filterCount) throws IOException {
	}

	public void groups(Cursor cs, GroupsResult groupResult, Context ctx) {
		BlockLinkReader[] crs = cs.getColReaders();
		IFilter[] filters = cs.getFilters();
		int n = crs.length;
		BufferReader[] brs = new BufferReader[n];
		long[] pos = new long[n];
		try {
			for (int b = 0, bc = crs[0].getBlockCount(); b < bc; ++b) {
				for (int f = 0; f < n; ++f) {
					pos[f] = crs[f].getBlockPos(b);
					brs[f] = crs[f].readBlockData(pos[f]);
				}
				int count = crs[0].getRecordCount(b);
				if (filters == null) {
					groups1(groupResult, brs, ctx, count);
				} else {
					groups2(groupResult, brs, crs, filters, pos, cs.getSeqs(), cs.getFindFilters(), ctx, n, count,
							filters.length);
				}
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		// Members are DynamicRecords made with an empty structure, so the result's structure is
		// set on each one here.
		ListBase1 mems = groupResult.getResult().getMems();
		for (int i = 1; i <= mems.size(); ++i) {
			((DynamicRecord)mems.get(i)).setDataStruct(groupResult.getResult().dataStruct());
		}
	}

	/** Position (from 1) of the record with r's key in the list sorted by key, or minus the place to insert it. */
	public static int bsearch_r(ListBase1 list, DynamicRecord r) {
		// Bisects 1-based positions by the sign of the member's compareTo against r; with keys 10,
		// 20, 30 and r 25 it ends with low 3 and returns -3. A match is never 0, so the sign alone
		// tells found from not found.
		int low = 1, high = list.size();
		while (low <= high) {
			int mid = (low + high) >>> 1, c = ((DynamicRecord)list.get(mid)).compareTo(r);
			if (c < 0) {
				low = mid + 1;
			} else if (c > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -low;
	}
}
