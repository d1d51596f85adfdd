package com.brirotec.dm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

import com.brirotec.dm.cursor.BFileCursor;

public class DmStreamTest {
	@Test
	public void recordRoundTrip() throws Exception {
		Record r = new Record(new DataStruct(new String[] {"a", "b", "c", "d"}),
			new Object[] {7, "text", new BigDecimal("1.50"), new Sequence(new Object[] {1L, null, 2.5})});
		DmObjectOutputStream out = new DmObjectOutputStream();
		out.writeObject(r);
		out.writeObject(new Timestamp(1000));
		DmObjectInputStream in = new DmObjectInputStream(new ByteArrayInputStream(out.toByteArray()));
		Record r2 = (Record)in.readObject();
		assertArrayEquals(r.getFieldNames(), r2.getFieldNames());
		assertEquals(new BigDecimal("1.50"), r2.getFieldValue("c"));
		assertEquals("[1,null,2.5]", r2.getFieldValue("d").toString());
		assertEquals(new Timestamp(1000), in.readObject());
		assertEquals(0, in.available());
	}

	@Test
	public void binaryFileBlocks() throws Exception {
		File f = File.createTempFile("dmtest", ".btx");
		f.deleteOnExit();
		Table t = new Table(new String[] {"k", "v"});
		for (int i = 0; i < FileObject.BLOCK_RECORDS + 5; ++i) t.newLast(new Object[] {i, "v" + i});
		FileObject fo = new FileObject(f.getPath());
		fo.exportSeries(t, "b", null);
		Table back = fo.importSeries("b");
		assertEquals(t.length(), back.length());
		assertEquals("v" + FileObject.BLOCK_RECORDS, back.getRecord(FileObject.BLOCK_RECORDS + 1).getFieldValue("v"));
		// seeking from the middle of the file finds the second block
		DmObjectInputStream in = new DmObjectInputStream(fo.getBlockInputStream(1024));
		in.readHeader();
		assertTrue(in.seekToBlockMark(f.length() / 2));
		assertEquals(5, in.readInt());
		in.close();
		// the two segments of the file together give every record once
		Table s1 = new BFileCursor(fo, null, 1, 2, "z").fetch(), s2 = new BFileCursor(fo, new String[] {"v"}, 2, 2, "z").fetch();
		assertEquals(FileObject.BLOCK_RECORDS, s1.length());
		assertEquals("v" + FileObject.BLOCK_RECORDS, s2.getRecord(1).getFieldValue("v"));
	}
}
