/*
 * Tests the block manager's write, reopen and read cycle. Several links are written through block
 * writers so that their blocks interleave in one file. saveFileInfo records the links before
 * close, and a manager opened again with false as the second argument must find them. A link whose
 * last block was exactly full must grow correctly after a reopen, and a second saveBlockData on a
 * link must leave its first block intact.
 */
package com.brirotec.dm.table.blockfile.blockfileLI;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockReaderBase;
import com.brirotec.dm.table.blockfile.BlockWriterBase;

public class BlockManagerLITest {
	@Test
	public void writeAndReadBack() throws Exception {
		File f = File.createTempFile("blk", ".dat");
		f.deleteOnExit();
		BlockManagerLI m = new BlockManagerLI();
		m.initByFile(f.getPath(), true);
		byte[] data = new byte[30000];
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);
		for (int l = 0; l < 3; l++) { // several links, interleaved blocks
			BlockLinkBase link = m.addLink();
			BlockWriterBase w = m.createBlockWriter(link);
			// Each link is 100 bytes shorter than the one before it, so the lengths 30000, 29900
			// and 29800 tell the links apart on reading.
			w.write(data, 0, data.length - l * 100);
			w.finish();
		}
		// Saving the file info before close is what lets the reopened manager report three links.
		m.saveFileInfo();
		m.getBlockFile().close();
		m = new BlockManagerLI();
		m.initByFile(f.getPath(), false);
		assertEquals(3, m.getLinkCount());
		for (int l = 0; l < 3; l++) {
			BlockReaderBase r = m.createBlockReader(m.getBlockLink(l));
			byte[] b = new byte[r.getUnreadDataLen()];
			assertEquals(data.length - l * 100, b.length);
			// Reads in chunks of at most 5000 bytes and adds the count that getData returns, so
			// reads that cross block boundaries are covered.
			for (int n = 0; n < b.length;) n += r.getData(b, n, Math.min(5000, b.length - n));
			for (int i = 0; i < b.length; i++) assertEquals(data[i], b[i]);
		}
		m.getBlockFile().close();
	}

	@Test
	public void appendAfterReopenAtABlockBoundary() throws Exception {
		File f = File.createTempFile("blk", ".dat");
		f.deleteOnExit();
		BlockManagerLI m = new BlockManagerLI();
		m.initByFile(f.getPath(), true);
		// 40 * 4096 + 100 = 163940 bytes: the first link takes the first 163840 of them, and the
		// last 100 are appended after the reopen.
		byte[] data = new byte[40 * 4096 + 100];
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);
		m.addData(m.addLink(), data, 0, 40 * 4096); // more blocks than one file extension, ends on a block
		m.addData(m.addLink(), data, 0, 100); // allocates after those blocks
		m.saveFileInfo();
		m.getBlockFile().close();
		m = new BlockManagerLI();
		m.initByFile(f.getPath(), false);
		// Link 0 ended exactly on a block, so this append needs a new block, and the read below
		// must return all 163940 bytes in order.
		m.addData(m.getBlockLink(0), data, 40 * 4096, 100);
		BlockReaderBase r = m.createBlockReader(m.getBlockLink(0));
		byte[] b = new byte[r.getUnreadDataLen()];
		assertEquals(data.length, b.length);
		for (int n = 0; n < b.length;) n += r.getData(b, n, b.length - n);
		for (int i = 0; i < b.length; i++) assertEquals(data[i], b[i]);
		m.getBlockFile().close();
	}
	@Test
	public void saveBlockDataTwiceKeepsTheFirstBlock() throws Exception {
		File f = File.createTempFile("blk", ".dat");
		f.deleteOnExit();
		BlockManagerLI m = new BlockManagerLI();
		m.initByFile(f.getPath(), true);
		int bs = m.getBlockSize();
		byte[] data = new byte[2 * bs];
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7 + i / 251);
		BlockLinkLI link = (BlockLinkLI)m.addLink();
		link.addBlock(m.getBlock(2));
		link.saveBlockData(data, 1);
		// Rewriting only the second block's bytes must leave the first block's bytes in place.
		link.saveBlockData(java.util.Arrays.copyOfRange(data, bs, 2 * bs), 1);
		BlockReaderBase r = m.createBlockReader(link);
		byte[] b = new byte[r.getUnreadDataLen()];
		r.getData(b, 0, b.length);
		assertArrayEquals(data, b);
		m.getBlockFile().close();
	}
}
