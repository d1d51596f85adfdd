/*
 * Orders strings by length, longest first, so sorting a list puts longer names ahead of shorter
 * ones, and names of equal length count as equal.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;

import java.util.Comparator;

/**
 * 字符串比较器，按长度降序
 **/
public class NameComprator implements Comparator<String> {

    /**
     * @param NameA String
     * @param NameB String
     * @return int
     */
    @Override
    public int compare(String NameA, String NameB) {
        // A null on either side throws instead of sorting nulls first or last.
        if (NameA == null || NameB == null) {
            throw new RQException("字符串为空值无法比较大小");
        }

        // A positive result for the shorter string puts it after the other one: "ab" against "abc"
        // gives 1.
        if (NameA.length() < NameB.length()) {
            return 1;
        } else if (NameA.length() > NameB.length()) {
            return -1;
        } else {
            return 0;
        }
    }
}
