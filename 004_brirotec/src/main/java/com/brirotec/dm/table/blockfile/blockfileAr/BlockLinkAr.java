/*
 * Treats a chain of file blocks, listed in a BlockIndexList, as one byte stream that is written
 * and read through the shared BlockFile under its fileLock. The write position is tailDataBlock,
 * the chain position of the last block holding data, plus tailData, the bytes used in that block.
 * The sentinel 1342177279 means nothing has been written yet. Reader and writer flags guarded by a
 * ReentrantLock make lockRead and lockWrite throw rather than wait. The class also acts as a pool
 * of spare block indexes, taken by getBlocks and returned by addFreeBlock and addFreeLink.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

import com.brirotec.dm.table.blockfile.BlockFile;
import com.brirotec.dm.table.blockfile.BlockIndex;
import com.brirotec.dm.table.blockfile.BlockLinkBase;
import com.brirotec.dm.table.blockfile.BlockManagerBase;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 块链，数据文件的连接，即链连接产生了数据块
 *
 */
public class BlockLinkAr implements BlockLinkBase {
    /**
     * 索引块的块索引大小
     */
    public static int INDEX_SIZE = 10;
    public int enlarge_size = 0;
    /**
     * 块链对应的块文件
     */
    protected BlockFile file;
    /**
     * 对应的管理器
     */
    protected BlockManagerAr manager;
    /**
     * 对应的索引表
     */
    protected BlockIndexTable indexTable = null;
    /**
     * 块的整体锁
     */
    protected ReentrantLock lock = new ReentrantLock();
    /**
     * 写信号量
     */
    protected volatile boolean writeSign = false;
    /**
     * 读信号量计数
     */
    protected volatile int readCount = 0;
    /**
     * 记录块链数据块的个数
     */
    protected int blockCount = 0;
    /**
     * 块链尾数据块的编号，1342177279表示还没有数据尾块
     */
    protected int tailDataBlock = 1342177279;
    /**
     * 块链尾数据块尾的末位置
     */
    protected int tailData = 0;
    /**
     * 块链数据的总字节
     */
    protected int dataLen = 0;
    /**
     * 块链对应的块引链表
     */
    protected BlockIndexList indexList = null;

    /**
     * 块链的构造函数
     * @param m 块管理器
     * @param first 第一个块的索引
     * @param count 块的个数
     */
    public BlockLinkAr(BlockManagerBase m, BlockIndex first, int count) {
        // The given chain is attached as it stands, but its list count starts at 0, so
        // getBlockCount counts only blocks added afterwards. count is kept in blockCount, which
        // the count getters do not read. tailData starts at the block size alongside the no-data
        // sentinel, so a first prevBlockCount sees no free space.
        manager = (BlockManagerAr)m;
        file = manager.getBlockFile();
        //初始化对应的索引表
        indexTable = manager.indexTable;
        indexList = new BlockIndexList(manager.getIndexTable(), (BlockIndexAr)first);
        blockCount = count;
        tailData = manager.getBlockSize();
    }

    /**
     * 块链的构造函数
     * @param m 块管理器
     * @param first 第一个块的索引
     */
    public BlockLinkAr(BlockManagerBase m, BlockIndex first) {
        // Same start state as the constructor above, with blockCount left at 0.
        manager = (BlockManagerAr)m;
        file = manager.getBlockFile();
        //初始化对应的索引表
        indexTable = manager.indexTable;
        indexList = new BlockIndexList(manager.getIndexTable(), (BlockIndexAr)first);
        tailData = manager.getBlockSize();
    }

    /**
     * 返回该链对应的管理器
     */
    @Override
    public BlockManagerBase getManager() {
        return manager;
    }

    /**
     * 返回块链块的个数
     */
    @Override
    public int getBlockCount() {
        // Both count getters return the list's count, not blockCount.
        return indexList.getCount();
    }

    /**
     * 返回块链块的个数
     */
    public int getDBlockCount() {
        return indexList.getCount();
    }

    /**
     * 设置数据块的个数
     *
     */
    public void setDBlockCount(int count) {
        blockCount = count;
    }

    /**
     * 返回块链的数据尾块的索引
     */
    public int getTailBlock() {
        // The sentinel is also returned whenever the chain holds no blocks, whatever tailDataBlock
        // holds.
        if (indexList.getCount() == 0) {
            return 1342177279;
        }
        return tailDataBlock;
    }

    /**
     * 返回块链数据在尾块中的大小
     */
    public int getDataTail() {
        if (indexList.getCount() == 0) {
            return 1342177279;
        }
        return tailData;
    }

    /**
     * 获取块链中第i个块在文件中的位置
     */
    public long getBlockPos(int blockIndex) {
        // Positions at or beyond the chain length give -1.
        if (blockIndex >= indexList.getCount()) {
            return -1;
        }
        return indexList.getIndex(blockIndex).blockPos;
    }

    /**
     * Counts how many blocks must still be added to append size bytes. Bytes beyond the tail
     * block's free space are rounded up to whole blocks, then the blocks already linked after the
     * tail are subtracted. Example: block size 4096, tailData 4000, tail at position 2 of 5, size
     * 10000: 96 bytes fit, 9904 need 3 blocks, and 2 follow the tail, giving 1. The result is zero
     * or negative when enough blocks follow.
     */
    public int prevBlockCount(int size) {
        int freeSize = manager.getBlockSize() - tailData;
        if (freeSize >= size) {
            return 0;
        }
        int needSize = (size - freeSize)/manager.getBlockSize();
        if ((size - freeSize)%manager.getBlockSize() != 0) {
            needSize++;
        }
        if (1342177279 != tailDataBlock) {
            needSize -= indexList.getCount() - 1 - tailDataBlock;
        }
        return needSize;
    }

    protected BlockIndex createBlockIndex() {
        return new BlockIndex();
    }

    /**
     * Block positions are stored as 6-byte, 48-bit values; both converters return the number of
     * bytes used.
     */
    protected int blockIndexToBuffer(BlockIndex index, byte[] buf, int off) throws IOException {
        BlockManagerBase.writeLong48(index.blockPos, buf, off);
        return 6;
    }

    protected int bufferToBlockIndex(byte[] buf, int pos, BlockIndex index) throws IOException {
        index.blockPos = BlockManagerBase.readLong48(buf, pos);
        return 6;
    }

    /*********** 锁的函数 ****************/

    /**
     * 块链获得写锁
     * @throws Exception
     */
    @Override
    public void lockWrite() throws Exception {
        // The flags are checked and set while holding lock, and the lock is released before any
        // conflict exception is thrown.
        lock.lock();
        if (readCount > 0) {
            lock.unlock();
            throw new Exception("BlockLink.lockWrite读列数据的时候不允许同时写列数据");
        }
        if (writeSign) {
            lock.unlock();
            throw new Exception("BlockLink.lockWrite写列数据的时候不允许同时写列数据");
        }
        writeSign = true;
        lock.unlock();
    }

    /**
     * 块链释放写锁
     */
    @Override
    public void unlockWrite() {
        lock.lock();
        writeSign = false;
        lock.unlock();
    }

    /**
     * 判断块链是否被写锁锁住
     * @return
     */
    @Override
    public boolean ifLockWrite() {
        // Read without taking lock; because the field is volatile the latest value is seen, but it
        // may change right after.
        return writeSign;
    }

    /**
     * 块链获得读锁
     * @throws Exception
     */
    @Override
    public void lockRead() throws Exception {
        lock.lock();
        if (writeSign) {
            lock.unlock();
            throw new Exception("BlockLink.lockWrite写列数据的时候不允许同时读列数据");
        }
        readCount++;
        lock.unlock();
    }

    /**
     * 块链释放读锁
     */
    @Override
    public void unlockRead() {
        lock.lock();
        readCount--;
        lock.unlock();
    }

    /**
     * 判断块链是否被读锁锁住
     * @return
     */
    @Override
    public boolean ifLockRead() {
        return readCount > 0;
    }

    /**
     * 判断块链是否被锁住
     * @return
     */
    @Override
    public boolean ifLock() {
        if (readCount > 0  || writeSign) {
            return true;
        }
        return false;
    }

    /*********** 文件创建函数 ****************/
    /**
     * 添加块索引到当前列中
     * @param index
     */
    public void addBlock(BlockIndex index) {
        indexList.add((BlockIndexAr)index);
    }

    /**
     * 添加块索引数组到当前的块链中
     * @param indexNums 块索引数组
     */
    public void addBlock(BlockIndex[] indexNums) {
        for (int i = 0; i < indexNums.length; i++) {
            indexList.add((BlockIndexAr)indexNums[i]);
        }
    }

    /**
     * 添加块链索引到当前列中
     * @param index 块索引链
     */
    public void addLink(BlockIndex index) {
        BlockIndexAr in = (BlockIndexAr) index;
        while (-1 != in.next) {
            //加入链后next会被重置，先取下一个
            BlockIndexAr nextIn = indexTable.getIndex(in.next);
            addBlock(in);
            in = nextIn;
        }
        addBlock(in);
    }

    /**
     * 向文件一次性写入数据
     */
    @Override
    public void saveBlockData(byte[] data, int count) throws IOException {
        // Writes count whole blocks, so data must hold count times the block size. The no-data
        // sentinel counts as an empty block 0. An empty tail (tailData 0, only ever at block 0)
        // starts at block 0, otherwise at the block after the tail. Afterwards the tail block is
        // full.
        file.fileLock.lock();
        try {
        int bufPos = 0;
        int start = 0;
        if (1342177279 == tailDataBlock) {
            tailDataBlock = 0;
            tailData = 0;
        }
        if (tailData == 0) {
            start = 0;
        } else {
            start = tailDataBlock + 1;
        }
        // The chain must already hold blocks from start to start + count - 1; they are reached by
        // following next links.
        BlockIndexAr index = indexList.getIndex(start);
        for (int i = start; i < start + count; i++) {
            file.seek(index.blockPos);
            file.write(data, bufPos, manager.getBlockSize());
            bufPos += manager.getBlockSize();
            index = indexList.next(index);
        }
        // Example: a full tail at position 2 with count 3 writes positions 3 to 5 and leaves the
        // tail at 5. From an empty tail, count 3 writes 0 to 2 and leaves the tail at 2.
        if (tailData == 0) {
            tailDataBlock = count - 1;
        } else {
            tailDataBlock += count;
        }
        tailData = manager.getBlockSize();
        dataLen += manager.getBlockSize() * count;
        } finally {
            file.fileLock.unlock();
        }
    }
    
    /**
     * 向文件一次性写入数据
     */
    @Override
    public void saveBufData(byte[] data, int off, int count) throws IOException {
        // Zero bytes return before taking the file lock and leave the sentinel state untouched.
        if (count == 0) return;
        file.fileLock.lock();
        try {
        int bufPos = off;
        // The sentinel becomes an empty block 0, and a full tail moves writing to the start of the
        // next block. Every block written must already be in the chain; prevBlockCount gives how
        // many are missing.
        if (1342177279 == tailDataBlock) {
            tailDataBlock = 0;
            tailData = 0;
        }
        if (tailData == manager.getBlockSize()) {
            tailDataBlock++;
            tailData = 0;
        }
        int maxPos = count + off;
        // Data is split at block boundaries. For example, with block size 4096, tailData 4000 and
        // count 200, 96 bytes finish the tail block and 104 go to the next one, leaving tailData
        // 104. An exact fit stays in its block, leaving tailData at the block size.
        while (bufPos < maxPos) {
            int size = manager.getBlockSize() - tailData;
            int nosave = maxPos - bufPos;
            if (size >= nosave) {
                file.seek(indexList.getIndex(tailDataBlock).blockPos + tailData);
                file.write(data, bufPos, nosave);
                tailData += nosave;
                bufPos += nosave;
            } else {
                file.seek(indexList.getIndex(tailDataBlock).blockPos + tailData);
                file.write(data, bufPos, size);
                bufPos += size;
                tailDataBlock++;
                tailData = 0;
            }
        }
        dataLen += count;
        } finally {
            file.fileLock.unlock();
        }
    }

    /**
     * 从文件读取数据
     */
    @Override
    public void loadBlockData(byte[] data, int startBlock, int count) throws IOException {
        //此时对应的块已经加锁
        file.fileLock.lock();
        try {
        int pos = 0;
        // Reads count whole blocks from chain position startBlock onward, so data must hold count
        // times the block size.
        BlockIndexAr index = indexList.getIndex(startBlock);
        for (int i = 0; i < count; i++) {
            file.seek(index.blockPos);
            file.read(data, pos, manager.getBlockSize());
            pos += manager.getBlockSize();
            index = indexList.next(index);
            startBlock++;
        }
        } finally {
            file.fileLock.unlock();
        }
    }

    /**
     * 从文件读取数据
     */
    @Override
    public int loadBufferData(byte[] data, int off, int startBlock, int blockOff, int count) throws IOException {
        //此时对应的块已经加锁
        BlockIndexAr index = indexList.getIndex(startBlock);
        int blockSize = manager.getBlockSize();
        if (index == null) {
            return 0;
        }
        int bufPos = off;
        int relCount = count;

        file.fileLock.lock();
        try {
        // Reading starts blockOff bytes into the first block and at 0 in later ones, stops early
        // if the chain ends, and returns the bytes read. Example: block size 4096, blockOff 4000,
        // count 200: 96 bytes come from the first block and 104 from the next, returning 200.
        while(relCount > 0 && index != null) {
            file.seek(index.blockPos + blockOff);
            if (relCount >= blockSize - blockOff) {
                file.readFully(data, bufPos, blockSize - blockOff);
                relCount -= blockSize - blockOff;
                bufPos += blockSize - blockOff;
                index = indexList.next(index);
            } else {
                file.readFully(data, bufPos, relCount);
                relCount = 0;
            }
            blockOff = 0;
        }
        } finally {
            file.fileLock.unlock();
        }

        return count - relCount;
    }

    /**
     * 清除块链中的数据
     * @throws Exception 
     */
    public void clearData() throws Exception {
        // Rewinds the write position to an empty block 0 without releasing blocks, so later writes
        // reuse the same blocks. It does nothing on an empty chain and throws from lockWrite while
        // the chain is read or written.
        if (indexList.getCount() == 0) return;
        lockWrite();
        tailDataBlock = 0;
        tailData = 0;
        dataLen = 0;
        unlockWrite();
    }

    /**
     * 将块链中的所有索引块索引都回收
     */
    protected void clear() {
        // Every block index goes to the index table's free list, and the tail returns to its
        // constructed state: the sentinel, with tailData at the block size.
        indexList.delete();
        tailDataBlock = 1342177279;
        tailData = manager.getBlockSize();
        blockCount = 0;
    }
    
    /**
     * 得到块中的数据长度,该处如果需在函数中加块链锁则，需要做相应的改动
     * @return
     */
    @Override
    public int getDataLength() {
        // Derived from the tail position, not from dataLen. Example: tail at position 2 with 100
        // bytes and block size 4096 gives 2 × 4096 + 100 = 8292.
        if (indexList.getCount() == 0 || 1342177279 == tailDataBlock) return 0;
        return tailDataBlock * manager.getBlockSize() + tailData;
    }

    /**
     * 设置该块链的容积
     */
    public void setDataLen(int len) {
        // Inverse of getDataLength. An exact multiple keeps the last block full: len 8192 with
        // block size 4096 gives position 1 with tailData 4096, not position 2 with 0. len 0 gives
        // position 0 with tailData 0.
        tailDataBlock = len/manager.getBlockSize();
        tailData = len%manager.getBlockSize();
        dataLen = len;
        if (tailData == 0 && len > 0) {
            tailDataBlock--;
            tailData = manager.getBlockSize();
        }
    }
    
    protected int freeBlockIndex = 0;
    /**
     * 空闲的索引的个数
     */
    protected int freeIndexIndex = 0;

    /**
     * 从该块链上获取指定个数的块索引,充分位块索引的复用
     * @param count
     * @return
     */
    public BlockIndex[] getBlocks(int count) {
        // Detaches up to count entries from the head of the chain and returns them in chain order,
        // so asking for 5 from a 3-block chain returns 3. A zero request or an empty chain returns
        // null.
        int realCount = indexList.getCount();
        if (count == 0 || realCount == 0) return null;
        lock.lock();
        //获取当前的可用的块的个数
        realCount = realCount > count ? count : realCount;
        BlockIndexAr index = indexList.first();
        BlockIndex[] res = new BlockIndex[realCount];
        for (int i = 0; i < realCount; i++) {
            res[i] = index;
            // Read next before deleting, because delete resets the links of index.
            BlockIndexAr temp = indexList.next(index);
            //需要从当前链上删除掉该块
            indexList.delete(index);
            index = temp;
        }
        lock.unlock();
        return res;
    }

    /**
     * 加入空闲索引
     * @param blocks
     */
    public void addFreeBlock(BlockIndex[] blocks) {
        // The add methods append under lock so they do not interleave with getBlocks on the same
        // chain.
        lock.lock();
        addBlock(blocks);
        lock.unlock();
    }

    /**
     * 加入空闲索引
     * @param block
     */
    public void addFreeBlock(BlockIndex block) {
        lock.lock();
        addBlock(block);
        lock.unlock();
    }

    /**
     * 加入块链到free区列中
     * @param block
     */
    public void addFreeLink(BlockIndex block) {
        lock.lock();
        addLink(block);
        lock.unlock();
    }

    /**
     * 返回块链的索引头
     */
    @Override
    public BlockIndex first() {
        return indexList.first();
    }

    /**
     * 当前块链的下一个块索引
     * @param index
     * @return
     * @throws Exception
     */
    @Override
    public BlockIndex next(BlockIndex index) throws Exception {
        // Only BlockIndexAr entries carry the links this chain follows; any other BlockIndex is
        // rejected with an exception.
        if (index instanceof BlockIndexAr) {
            return indexList.next((BlockIndexAr) index);
        } else {
            throw new Exception("BlockLinkAr.next函数参数类型不匹配");
        }
    }

    /**
     * Walks from the head. Negative positions give null, and so do positions past the end, because
     * the walk finishes on a null entry.
     */
    @Override
    public BlockIndex getBlock(int index) {
        if (index < 0) return null;
        BlockIndexAr inAr = indexList.first();
        int count = 0;
        while (inAr != null) {
            if (count >= index) {
                return inAr;
            }
            count++;
            inAr = indexList.next(inAr);
        }
        return inAr;
    }

}
