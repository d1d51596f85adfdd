/*
 * Tests that deleting from a composite table file created with zero key columns removes nothing:
 * after two rows are appended and a delete is given one matching row, both rows are still there.
 */
package com.brirotec.dm.table;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.brirotec.dm.Table;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;

public class GroupTableTest {
	@Test
	public void deleteWithoutPrimaryKeyKeepsTheRows() throws Exception {
		File f = File.createTempFile("grp", ".ctx");
		f.deleteOnExit();
		TableMetaData t = GroupTable.create(f, new String[] {"a", "b"}, 0).getBaseTable();
		Table rows = new Table(new String[] {"a", "b"});
		rows.newLast(new Object[] {1, "x"});
		rows.newLast(new Object[] {2, "y"});
		t.append(rows);
		Table del = new Table(new String[] {"a", "b"});
		del.newLast(new Object[] {2, "y"});
		t.delete(del, null);
		assertEquals(2, t.cursor().fetch().length());
	}
}
