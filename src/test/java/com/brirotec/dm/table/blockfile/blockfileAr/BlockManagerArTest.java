/*
 * Tests a block file manager built over a temp file. Data is held in links of blocks:
 * saveBlockData writes bytes into a link's blocks, and a reader returns a link's whole content. A
 * free link can be built from only the first block index of another link's chain. One link must
 * read back unchanged while another thread keeps clearing and rewriting a second link in the same
 * file.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import com.brirotec.dm.table.blockfile.BlockReaderBase;

public class BlockManagerArTest {
	private static BlockManagerAr create() throws Exception {
		File f = File.createTempFile("blk", ".dat");
		f.deleteOnExit();
		BlockManagerAr m = new BlockManagerAr();
		m.initByFile(f.getPath(), true);
		return m;
	}

	private static byte[] readAll(BlockManagerAr m, BlockLinkAr link) throws Exception {
		BlockReaderBase r = m.createBlockReader(link);
		// getUnreadDataLen sizes the buffer to the link's whole content, so one getData call reads
		// it all.
		byte[] b = new byte[r.getUnreadDataLen()];
		r.getData(b, 0, b.length);
		return b;
	}

	@Test
	public void saveBlockDataOnLinkedBlocksWithoutData() throws Exception {
		BlockManagerAr m = create();
		int bs = m.getBlockSize();
		byte[] data = new byte[bs];
		// A pattern that is not all zeros, so reading a block that was never written would not
		// match.
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7 + 1);
		BlockLinkAr link = m.addLink();
		link.addBlock(m.getBlock(1));
		// The link holds one block but no data yet; the whole block of bytes must read back as
		// written.
		link.saveBlockData(data, 1);
		assertArrayEquals(data, readAll(m, link));
		m.getBlockFile().close();
	}

	@Test
	public void saveBlockDataTwiceKeepsTheFirstBlock() throws Exception {
		BlockManagerAr m = create();
		int bs = m.getBlockSize();
		byte[] data = new byte[2 * bs];
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7 + i / 251);
		BlockLinkAr link = m.addLink();
		link.addBlock(m.getBlock(2));
		link.saveBlockData(data, 1);
		// The second call rewrites only the second block's bytes, and the first block must still
		// hold the first half.
		link.saveBlockData(Arrays.copyOfRange(data, bs, 2 * bs), 1);
		assertArrayEquals(data, readAll(m, link));
		m.getBlockFile().close();
	}

	@Test
	public void addFreeLinkOfAChainOnALinkWithoutCount() throws Exception {
		BlockManagerAr m = create();
		BlockLinkAr link = m.addLink();
		m.addData(link, new byte[2 * m.getBlockSize()], 0, 2 * m.getBlockSize());
		BlockIndexAr first = (BlockIndexAr)link.first();
		long second = link.getBlockPos(1);
		BlockLinkAr free = new BlockLinkAr(m, null);
		// Given only the first block index of a two-block chain, the free link must find both
		// blocks, with the second at the same position as in the source link.
		free.addFreeLink(first);
		assertEquals(2, free.getBlockCount());
		assertEquals(second, free.getBlockPos(1));
		m.getBlockFile().close();
	}
	@Test(timeout = 60000)
	public void readingALinkWhileAnotherIsRewritten() throws Exception {
		BlockManagerAr m = create();
		byte[] x = new byte[4 * m.getBlockSize()];
		byte[] y = new byte[x.length];
		Arrays.fill(x, (byte)1);
		Arrays.fill(y, (byte)2);
		BlockLinkAr lx = m.addLink();
		m.addData(lx, x, 0, x.length);
		BlockLinkAr ly = m.addLink();
		m.addData(ly, y, 0, y.length);
		// The writer clears and refills lx 2000 times while the test thread keeps reading ly; the
		// 60-second timeout ends the test if this hangs.
		Thread w = new Thread(() -> {
			try {
				for (int i = 0; i < 2000; i++) {
					lx.clearData();
					m.addData(lx, x, 0, x.length);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		w.start();
		boolean readRight = true;
		do {
			// With &= the flag stays false after any wrong read, and the loop goes on until the
			// writer thread has ended.
			readRight &= Arrays.equals(y, readAll(m, ly));
		} while (w.isAlive());
		assertTrue(readRight);
		assertArrayEquals(y, readAll(m, ly));
		// Once the writer is done, lx must hold its last full rewrite.
		assertArrayEquals(x, readAll(m, lx));
		m.getBlockFile().close();
	}
}
