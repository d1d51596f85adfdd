/*
 * Orders Field objects by one attribute chosen at construction: name or source, compared with the
 * default locale's Collator; the primary-key flag; or the data type number. Null fields and null
 * names or sources sort after non-null ones, and a data type of -1 sorts after all others. When
 * desc is set, the final result is negated.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.Field;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 字段比较 简化版比较器
 */
public class FieldComparator implements Comparator {

	/*
	 * 序列化值
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 比较字段名称
	 */
	public static final byte TYPE_NAME = 0;
	/**
	 * 比较是否是主键
	 */
	public static final byte TYPE_PK = 1;
	/**
	 * 比较字段来源
	 */
	public static final byte TYPE_SRC = 2;
	/**
	 * 比较数据类型
	 */
	public static final byte TYPE_DATA_TYPE = 3;


	/**
	 * A value other than the four TYPE_ constants matches no case, so compare returns 1 (or -1
	 * when desc is set) for every pair of non-null fields.
	 */
	protected byte type;
	protected boolean desc;

	/**
	 * 创建一个字段比较器
	 * @param type
	 * @param desc
	 */
	public FieldComparator(byte type, boolean desc) {
		this.type = type;
		this.desc = desc;
	}

	/**
	 * 创建一个字段比较器 这里 全部设置为升序排行
	 * @param type
	 */
	public FieldComparator(byte type) {
		this.type = type;
		this.desc =false;
	}
	
	/*
	 * 如果 o1 小于 o2 返回负值
	 * 如果 o1 大于 o2 返回正值
	 * 如果 o1 等于 o2 返回零
	 */
	public int compare(Object o1, Object o2) {
		int result = 1;
		if (o1 == null) {
			result = (o2 == null ? 0 : 1);   // null总是排在非null之后
		}
		else if (o2 == null) {
			result = -1;  // null总是排在非null之后
		}
		else {
			Field f1 = (Field)o1;
			Field f2 = (Field)o2;
			switch (type) {
				case TYPE_NAME:
					String s1 = f1.getName();
					String s2 = f2.getName();
					if (s1 == null) {
						result = (s2 == null ? 0 : 1);
					}
					else if (s2 == null) {
						result = -1;
					}
					else {
						result = Collator.getInstance(Locale.getDefault()).compare(s1, s2);
					}
					break;
				case TYPE_PK:
					boolean b1 = f1.isPrimary();
					boolean b2 = f2.isPrimary();
					result = compareBoolean(b1, b2);
					break;
				case TYPE_SRC:
					s1 = f1.getSource();
					s2 = f2.getSource();
					if (s1 == null) {
						result = (s2 == null ? 0 : 1);
					}
					else if (s2 == null) {
						result = -1;
					}
					else {
						result = Collator.getInstance(Locale.getDefault()).compare(s1, s2);
					}
					break;
				case TYPE_DATA_TYPE:
					int i1 = f1.getDataType();
					int i2 = f2.getDataType();
					// -1 is placed like a missing value: types 5 and -1 give -1, so 5 comes first.
					if (i1 == -1) {
						result = (i2 == -1 ? 0 : 1);
					}
					else if (i2 == -1) {
						result = -1;
					}
					else {
						result = compareInt(i1, i2);
					}
					break;
			}
		}
		// Negation also flips the null-last rule: with desc true, a null o1 and a non-null o2 give
		// -1.
		if (desc) {
			result = -result;
		}
		return result;
	}

	//true为大
	private int compareBoolean(boolean b1, boolean b2) {
		if (b1 == b2) {
			return 0;
		}
		return (b1 ? 1 : -1);
	}

	private int compareInt(int i1, int i2) {
		if (i1 == i2) {
			return 0;
		}
		return (i1 > i2 ? 1 : -1);
	}
	
}
