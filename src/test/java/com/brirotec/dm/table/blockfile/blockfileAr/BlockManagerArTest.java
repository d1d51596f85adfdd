package com.brirotec.dm.table.blockfile.blockfileAr;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.junit.Test;

import com.brirotec.dm.table.blockfile.BlockReaderBase;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

public class BlockManagerArTest {
	@Test
	public void writeAndReadBack() throws Exception {
		File f = File.createTempFile("blk", ".dat");
		f.deleteOnExit();
		byte[][] data = { new byte[10000], new byte[8192] }; // the second ends on a block boundary
		new Random(1).nextBytes(data[0]);
		new Random(2).nextBytes(data[1]);
		BlockManagerAr m = new BlockManagerAr();
		m.initByFile(f.getPath(), true);
		for (byte[] d : data) {
			BlockWriterBase w = m.createBlockWriter(m.addLink());
			w.write(d, 0, 3000); // blocks of the two links interleave
			w.write(d, 3000, d.length - 3000);
			w.finish();
		}
		m.saveFileInfo();
		m.getBlockFile().close();
		m = new BlockManagerAr();
		m.initByFile(f.getPath(), false);
		assertEquals(2, m.getLinkCount());
		for (int l = 0; l < 2; l++) {
			BlockReaderBase r = m.createBlockReader(m.getBlockLink(l));
			byte[] b = new byte[data[l].length];
			assertEquals(b.length, r.getUnreadDataLen());
			assertEquals(5000, r.getData(b, 0, 5000));
			assertEquals(b.length - 5000, r.getData(b, 5000, b.length));
			assertArrayEquals(data[l], b);
		}
		m.getBlockFile().close();
	}
}
