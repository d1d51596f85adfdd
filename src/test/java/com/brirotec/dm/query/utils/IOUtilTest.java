/*
 * Tests that the sample model, with a pseudo field and a reverse function added, survives being
 * written by IOUtil.writeLogicMetaData and also by plain Java serialization. readLogicMetaData
 * reads either file by folder and file name. Each model read back is compared by its JSON text,
 * then by following the links between tables, foreign keys, dimensions and levels.
 */
package com.brirotec.dm.query.utils;

import static org.junit.Assert.*;

import com.brirotec.dm.query.dql.DqlSample;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void glmdRoundTripKeepsModelAndLinks() throws Exception {
		LogicMetaData lmd = DqlSample.write(tmp.getRoot());
		// The lower-case lookup finds Orders, so table names match without regard to case; the
		// later lookup of "grp" does the same for level functions.
		Table orders = lmd.getTableByName("orders");
		PseudoField tax = new PseudoField(lmd);
		tax.setName("Tax");
		tax.setSource("Amount*0.1");
		orders.getPseudoFieldList().add(tax);
		RvsFunction rf = new RvsFunction(lmd);
		rf.setFormula("?*10");
		rf.setRvsFormula("?/10");
		lmd.getTableByName("Id_P").getFieldByName("Id_P").setRvsFunction(rf);

		String json = new File(tmp.getRoot(), "a.glmd").getPath();
		IOUtil.writeLogicMetaData(json, lmd);
		String bin = new File(tmp.getRoot(), "b.glmd").getPath();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bin))) {
			out.writeObject(lmd);
		}
		for (String path : new String[] { json, bin }) {
			LogicMetaData back = IOUtil.readLogicMetaData(tmp.getRoot().getPath(), new File(path).getName());
			// Equal JSON text checks the contents; assertSame below checks that the foreign key
			// points at the same table object the read model holds.
			assertEquals(lmd.toJsonString(), back.toJsonString());
			assertTrue(back.getReady());
			Table o = back.getTableByName("Orders");
			assertSame(back.getTableByName("Persons"), o.getForeignKeyByName("Id_P").getRefTable());
			assertEquals("Id_P", o.getFieldByName("Id_P").getDim().getTable().getName());
			assertEquals("Amount*0.1", o.getPseudoFieldByName("Tax").getSource());
			assertEquals("?/10", back.getTableByName("Id_P").getPKFieldList().get(0).getRvsFunction().getRvsFormula());
			assertEquals("Grp", o.getFieldByName("Id_P").getLevelFunctionByName("grp").getDestDim().getTable().getName());
			// Three dimensions, the same as in the list dim result of LogicListTest.
			assertEquals(3, back.getDimList().size());
		}
	}
}
