/*
 * Holds every BlockIndexAr in memory in one list where each entry's loc is its position, so the
 * integer links used by BlockIndexList resolve by list lookup. init reserves two blocks from the
 * manager as entries 0 and 1 and starts dataLink, the chain into which save serialises the whole
 * list. load rebuilds the list from the file by following that chain from entry 1. getIndex()
 * reuses the free list first; otherwise it takes room in the current index block, tracked by
 * freeOff, and asks indexLink for a new block when the room runs out. delIndex returns entries to
 * the free list.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockIndex;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 表的索引表
 *
 */
public class BlockIndexTable {
    /**
     * 块管理器，索引表对应一个管理器
     */
    protected BlockManagerAr manager = null;
    /**
    * 磁盘数据文件
    */
   protected BlockFile blockFile = null;
    /**
     * 索引的空闲链
     */
    protected BlockIndexList freeList = new BlockIndexList(this, null);
    /**
     * 索引数据块的链接
     */
    protected BlockLinkAr dataLink = null;
    /**
     * 索引数据的链接转换
     */
    protected IndexBlockLink indexLink = null;
    /**
     * 内存索引数组
     */
    protected ArrayList<BlockIndexAr> indexList = new ArrayList<BlockIndexAr>();
    /**
     * 分配索引的位置
     */
    protected BlockIndexAr curIndexBlock = null;
    /**
     * 分配索引在当前块的偏移
     */
    protected int freeOff = 0;


    /**
     * 索引表的构造函数
     * @param manager 块管理器
     */
    public BlockIndexTable(BlockManagerAr manager) {
        this.manager = manager;
        blockFile = manager.getBlockFile();
    }

    /**
     * 初始化表索引
     * @throws IOException
     */
    public void init() throws IOException {
        BlockIndex[] blocks = manager.getBlock(1);
        BlockIndexAr first = (BlockIndexAr)blocks[0];
        first.prev = -1;
        first.next = -1;
        first.loc = indexList.size();
        indexList.add(first);

        // Entry 1 opens the chain that holds the serialised table; load follows next links
        // starting from it.
        blocks = manager.getBlock(1);
        BlockIndexAr nn = (BlockIndexAr)blocks[0];
        nn.prev = -1;
        nn.next = -1;
        nn.loc = indexList.size();
        indexList.add(nn);
        //索引数据链接
        dataLink = new BlockLinkAr(manager, nn);
        dataLink.addBlock(nn);
        indexLink = new IndexBlockLink(dataLink);
    }

    /**
     * 载入表的索引
     * @param len 索引的个数
     */
    public void load(int len) throws IOException {
        byte[] buf = new byte[manager.getBlockSize()];
        BlockIndexAr blockIndex = null;
        //重新设置数组长度
        setLength(len);
        // The first chunk of entries comes from the block at a file offset of one block size.
        // Later blocks are found through next links from entry 1, which is parsed from that first
        // block before it is needed, provided a block holds at least two entries.
        blockFile.seek(manager.getBlockSize());
        blockFile.read(buf);
        // temp is how many entries fit in one index-size chunk. After each full chunk the leftover
        // indexSize % entry-size bytes are skipped, matching the padding save leaves. Example:
        // with indexSize 100 and 30-byte entries, 3 entries are read, then 10 bytes are skipped.
        int temp = manager.getIndexSize()/BlockIndexAr.size();
        int off = 0;
        for (int i = 0; i < len; i++) {
            BlockIndexAr index = indexList.get(i);
            index.load(buf, off);
            off += BlockIndexAr.size();
            if (i%temp == temp-1) {
                off += manager.getIndexSize()%BlockIndexAr.size();
            }
            // When the rest of the buffer can't hold another entry, the next block of the chain is
            // read and parsing restarts at offset 0.
            if (buf.length - off < BlockIndexAr.size()) {
                if (blockIndex == null) {
                    blockIndex = indexList.get(1);
                }
                blockIndex = indexList.get(blockIndex.next);
                blockFile.seek(blockIndex.blockPos);
                blockFile.read(buf);
                off = 0;
            }
        }
    }

    /**
     * 保存表的索引
     * @throws IOException
     */
    public void save() throws IOException {
        // Entries are packed into chunks of index size. A chunk is written whole once it can't
        // take another entry, so its tail bytes are padding. The last partial chunk is also
        // written at full length and carries bytes left from the previous chunk after its own
        // entries.
        byte[] buf = new byte[manager.getIndexSize()];
        int off = 0;
        BlockWriterAr writer = new BlockWriterAr(dataLink);
        for (int i = 0; i < indexList.size(); i++) {
            BlockIndexAr index = indexList.get(i);
            index.save(buf, off);
            off += BlockIndexAr.size();
            if (manager.getIndexSize() - off < BlockIndexAr.size()) {
                writer.addData(buf, 0, buf.length);
                off = 0;
            }
        }
        if (off > 0) {
            writer.addData(buf, 0, buf.length);
            off = 0;
        }
        writer.finish();
    }

    /**
     * 设置表索引的空闲索引链
     * @param first
     */
    protected void setFirstFreeIndex(BlockIndexAr first) {
        freeList.setFirstIndex(first);
    }

    /**
     * 得到空闲索引链的第一个索引
     * @return
     */
    protected BlockIndex getFirstFreeIndex() {
        return freeList.first();
    }

    /**
     * 初始化表索引
     * @param len
     */
    protected void setLength(int len) {
        //重新设置数组长度
        indexList.clear();
        // Each entry gets a loc equal to its position, which the lookups in getIndex(int) rely on.
        for (int i = 0; i < len; i++) {
            BlockIndexAr index = new BlockIndexAr();
            index.loc = i; 
            indexList.add(index);
        }
    }

    /**
     * 返回表索引的长度
     * @return
     */
    public int getLength() {
        return indexList.size();
    }

    /**
     * 返回索引表的第i行数据
     * @param index 行号，负数表示没有索引
     * @return
     */
    public BlockIndexAr getIndex(int index) {
        // Negative numbers, such as the -1 link sentinel, give null, which ends chain walks.
        if (index < 0) {
            return null;
        }
        return indexList.get(index);
    }

    /**
     * 得到一行索引数据
     * @return
     * @throws IOException
     */ 
    public BlockIndex getIndex() throws IOException {
        // The free list is used only when its count is positive, and that count changes only
        // through add and delete on that list.
        if (freeList.getCount() > 0) {
            //有空闲索引则直接分配
            BlockIndexAr index = freeList.getIndex(0);
            freeList.delete(index);
            return index;
        } else {
            // freeOff counts the bytes of the current index block already handed out. When less
            // than one entry fits, indexLink supplies the next block. Its index entry, plus the
            // extra block entry when block.blockPos is set, are appended to the list, and their
            // space is counted in the new block before the requested entry's.
            if (manager.getBlockSize() - freeOff < BlockIndexAr.size()) {
                BlockIndexAr index = new BlockIndexAr();
                BlockIndexAr block = new BlockIndexAr();
                //获取下一个索引行的数据块的索引
                index = indexLink.getBlock(index, block);
                curIndexBlock = index;
                index.loc = indexList.size();
                indexList.add(index);
                freeOff = 0;
                freeOff += BlockIndexAr.size();
                //48位位置的最大值表示没有分配块
                if (281474976710655L != block.blockPos) {
                    block.loc = indexList.size();
                    indexList.add(block);
                    freeOff += BlockIndexAr.size();
                }
            }
            // Reaching the null return below means even the fresh block has no room left for the
            // requested entry.
            if (manager.getBlockSize() - freeOff >= BlockIndexAr.size()) {
                //有多余的空间则分配
                freeOff += BlockIndexAr.size();
                BlockIndexAr index = new BlockIndexAr();
                index.loc = indexList.size();
                indexList.add(index);
                return index;
            }
        }
        return null;
    }
    

    /**
     * 释放索引
     * @param index
     */
    public void delIndex(int index) {
        //将索引添加入空闲索引链
        freeList.add(getIndex(index));
    }

    /**
     * Both overloads append to the tail of the free list, while getIndex() takes from its head, so
     * freed entries are reused in the order they were freed.
     */
    public void delIndex(BlockIndexAr index) {
        freeList.add(index);
    }

}
