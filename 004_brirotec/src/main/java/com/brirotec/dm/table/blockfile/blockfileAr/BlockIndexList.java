/*
 * Keeps a doubly linked chain of BlockIndexAr entries whose prev and next fields hold positions in
 * a BlockIndexTable's entry list, with -1 meaning no neighbour, and resolves each link through
 * table.getIndex. The list caches the first and last entry and a count. The constructor and
 * setFirstIndex find the tail by walking next links but leave count unchanged; only add and
 * delete(BlockIndexAr) change it, so a chain attached through them reports a count of zero.
 */
package com.brirotec.dm.table.blockfile.blockfileAr;

/**
 * 块索引链表
 *
 */
public class BlockIndexList {
    /**
     * 索引对应的表
     */
    protected BlockIndexTable table = null;
    /**
     * 数据链的第一个成员
     */
    protected BlockIndexAr first = null;
    /**
     * 数据链的最后一个成员
     */
    protected BlockIndexAr tail = null;
    /**
     * 数据链的长度
     */
    protected int count = 0;

    /**
     * 链表的构造函数
     * @param table
     * @param index
     */
    public BlockIndexList(BlockIndexTable table, BlockIndexAr index) {
        this.table = table;
        //链的第一个块
        first = index;
        BlockIndexAr temp = index;
        if (temp != null) {
            while (-1 != temp.next) {
                temp = table.getIndex(temp.next);
            }
        }
        tail =  temp;
    }

    /**
     * Walks number links from the head and returns null once the chain runs out, e.g. position 3
     * on a two-entry chain.
     */
    public BlockIndexAr getIndex(int number) {
        BlockIndexAr p = first;
        for (int i = 0; i < number; i++) {
            if (p == null) {
                return null;
            }
            p = table.getIndex(p.next);
        }
        return p;
    }


    public void setFirstIndex(BlockIndexAr index) {
        first = index;
        BlockIndexAr temp = index;
        while (-1 != temp.next) {
            temp = table.getIndex(temp.next);
        }
        tail = temp;
    }

    public BlockIndexAr first() {
        return first;
    }

    public BlockIndexAr next(BlockIndexAr index) {
        return table.getIndex(index.next);
    }

    /**
     * 把数据块从当前链中删除
     *
     */
    public void delete(BlockIndexAr index) {
        //从索引链中删除
        BlockIndexAr pre = table.getIndex(index.prev);
        BlockIndexAr post = table.getIndex(index.next);
        // Neighbours are relinked by their loc positions before the removed entry's own links are
        // cleared; either neighbour may be absent at the ends of the chain.
        if (pre != null) pre.next = post != null ? post.loc : -1;
        if (post != null ) post.prev = pre != null ? pre.loc : -1;
        if (first == index) first = post;
        if (tail == index) tail = pre;
        if (count > 0) count--;

        index.prev = -1;
        index.next = -1;
    }

    /**
     * 往块索引链中添加块
     * @param index
     */
    public void add(BlockIndexAr index) {
        // Appends at the tail. The entry's loc must already be its position in the table, because
        // the old tail's next stores that value.
        if (first == null) {
            first = index;
            index.prev = -1;
            index.next = -1;
            tail = index;
        } else {
            tail.next = index.loc;
            index.prev = tail.loc;
            index.next = -1;
            tail = index;
        }
        count++;
    }


    public void delete() {
        // Hands every entry to the table's free list. next is read before delIndex because adding
        // to the free list resets that entry's next to -1. first, tail and count are left as they
        // were.
        BlockIndexAr p = first;
        while (p != null) {
            BlockIndexAr temp = p;
            p = table.getIndex(p.next);
            table.delIndex(temp);
        }
    }

    /**
     * 判断链表是否为空
     * @return
     */
    public boolean ifEmpty() {
        if (first == null) {
            return true;
        }
        return false;
    }

    public int getCount() {
        return count;
    }
}
