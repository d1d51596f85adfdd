/*
 * Implements select as a member function on three kinds of source: a Sequence is filtered by one
 * expression or by field:value pairs, a cursor is wrapped in a SelectCursor, and a FileObject is
 * searched by bisecting its bytes. For a file, calculate splits the parameters into a search
 * expression, output column names and an optional separator. The static select then reads the
 * first line to build a DataStruct, and findBeginPos and findEndPos each run their own binary
 * search with that structure. Both searches need the expression to return a number: negative for a
 * record before the wanted range, zero inside it and positive after it. The bisection relies on
 * records appearing through the file in that order.
 */
package com.brirotec.expression.function.series;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.IFile;
import com.brirotec.dm.LineImporter;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.FileCursor;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.SelectCursor;
import com.brirotec.expression.Expression;
import com.brirotec.expression.IParam;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.expression.UnknownMemFunction;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 查询满足条件的成员
 * 序列：x.select(filter) 或 x.select(field:value,...)，返回满足条件的成员
 * 
 * 游标
 * cs.select(filter) 返回满足条件的记录的游标
 * 
 * 文件
 * f.select(exp,col ... ; fileSeparator) 按exp折半查找满足条件的记录区间，返回文件游标
 */
public class SerSelect extends UnknownMemFunction {
	public Object calculate(Context ctx) {
		if (srcObj instanceof Sequence) {
			if (param == null) {
				return ((Sequence)srcObj).select(null, option, ctx);
			} else if (param.isLeaf()) {
				Expression exp0 = param.getLeafExpression();
				return ((Sequence)srcObj).select(exp0, option, ctx);
			} else {
				// Non-leaf parameters are field:value pairs; the first parts become expressions
				// and the second parts are evaluated now into the values to compare against.
				ParamInfo2 pi = ParamInfo2.parse(param, "select", true, true);
				Expression []exps = pi.getExpressions1();
				Object []objs = pi.getValues2(ctx);
				return ((Sequence)srcObj).select(exps, objs, option, ctx);
			}
		} else if (srcObj instanceof ICursor) {
			if (param == null) {
				// Without a filter the source cursor itself is returned, not a wrapping cursor.
				return srcObj;
			} else if (param.isLeaf()) {
				Expression exp0 = param.getLeafExpression();
				return new SelectCursor((ICursor) srcObj, exp0, option, ctx);
			} else {
				// A cursor takes only a single filter expression, so field:value pairs are
				// rejected here.
				MessageManager mm = EngineMessage.get();
				throw new RQException("select" + mm.getMessage("function.invalidParam"));
			}
		} else if (srcObj instanceof FileObject) {
			if (param == null) {
				// A file search needs at least the search expression.
				MessageManager mm = EngineMessage.get();
				throw new RQException("select" + mm.getMessage("function.missingParam"));
			}
			
			IParam colsParam;
			String sep = null;
			// With a semicolon, the part before it holds the expression and columns and the part
			// after it holds the separator; f.select(exp,name,age;"|") gives exp, the columns name
			// and age, and the separator "|".
			if (param.getType() == ';') {
				if (param.getSubSize() != 2) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("select" + mm.getMessage("function.invalidParam"));
				}
				
				colsParam = param.getSub(0);
				if (colsParam == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("select" + mm.getMessage("function.invalidParam"));
				}
				
				IParam sepParam = param.getSub(1);
				// An empty separator part leaves sep null, so select falls back to the separator
				// chosen by the options.
				if (sepParam != null) {
					if (!sepParam.isLeaf()) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("select" + mm.getMessage("function.invalidParam"));
					}
					
					Object obj0 = sepParam.getLeafExpression().calculate(ctx);
					if (!(obj0 instanceof String)) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("select" + mm.getMessage("function.paramTypeError"));
					}
					
					sep = (String)obj0;
				}
			} else {
				colsParam = param;
			}
			
			String []colNames = null;
			Expression exp = null;
			// A single leaf is only the search expression and colNames stays null; otherwise sub 0
			// is the expression and each further leaf is read as a bare identifier naming an
			// output column, so three subs yield two names.
			if (colsParam.isLeaf()) {
				exp = colsParam.getLeafExpression();
			} else {
				IParam sub0 = colsParam.getSub(0);
				if (sub0 == null || !sub0.isLeaf()) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("select" + mm.getMessage("function.invalidParam"));
				}
				
				exp = sub0.getLeafExpression();
				int count = colsParam.getSubSize();
				colNames = new String[count - 1];
				
				for (int i = 1; i < count; ++i) {
					IParam sub = colsParam.getSub(i);
					if (sub == null || !sub.isLeaf()) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("select" + mm.getMessage("function.invalidParam"));
					}
					
					colNames[i - 1] = sub.getLeafExpression().getIdentifierName();
				}
			}
			
			return select((FileObject)srcObj, exp, colNames, sep, option, ctx);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("\".\"" + mm.getMessage("dot.seriesLeft"));
		}
	}

	/**
	 * 查找满足条件的记录区间，返回该区间的游标
	 * @param fo 文本文件
	 * @param exp 表达式
	 * @param colNames 选出的列名
	 * @param sep 列分隔符
	 * @param opt
	 * @param ctx
	 * @return ICursor
	 */
	public static ICursor select(FileObject fo, Expression exp, String []colNames, String sep, 
			String opt, Context ctx) {
		// Option 't' means the first line is a title row; option 'c' selects a comma when no
		// explicit separator is given.
		boolean hasTitle = false;
		boolean isComma = false;
		
		if (opt != null) {
			if (opt.indexOf('t') != -1) {
				hasTitle = true;
			}
			
			if (opt.indexOf('c') != -1) {
				isComma = true;
			}
		}
		
		String charset = fo.getCharset();
		byte[] bs;
		// An explicit separator is encoded in the file's own charset so it matches the raw bytes
		// the importer splits on; an empty string counts as absent.
		if (sep != null && sep.length() > 0) {
			try {
				bs = sep.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				throw new RQException(e.getMessage(), e);
			}
		} else {
			if (isComma) {
				bs = new byte[] {','};
			} else {
				bs = FileObject.COL_SEPARATOR;
			}
		}
		
		InputStream is = null;
		Object []vals = null;
		
		// Only the first line is read here, to learn the column count and, with a title, the field
		// names; the stream is closed at once because each bisection probe opens its own reader.
		try {
			is = fo.getInputStream();
			LineImporter importer = new LineImporter(is, charset, bs, 1024);
			vals = importer.readLine();
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}

		// 文件中无记录返回null
		if (vals == null || vals.length == 0) {
			return null;
		}
		
		int colCount = vals.length;
		DataStruct ds;
		if (hasTitle) {
			String[] fields = new String[colCount];
			for (int i = 0; i < colCount; ++i) {
				fields[i] = Variant.toString(vals[i]);
			}
			
			ds = new DataStruct(fields);
		} else {
			// Without a title the structure still gets one slot per column of the first line, with
			// the names left null.
			String []fields = new String[colCount];
			ds = new DataStruct(fields);
		}
		
		// The begin search runs first; a negative result means no record matched, so the end
		// search is skipped.
		long start = findBeginPos(fo, ds, exp, bs, hasTitle, ctx);
		if (start < 0) {
			return null;
		}
		
		long end = findEndPos(fo, ds, exp, bs, hasTitle, ctx);
		if (end < 0) {
			return null;
		}
		
		// The cursor gets the byte offsets start and end, the start of the first and of the last
		// matching record, together with the caller's sep string and options rather than the
		// encoded bytes.
		return new FileCursor(fo, start, end, colNames, null, sep, opt);
	}

	/**
	 * 根据起始表达式折半查找满足条件的第一条记录的开始位置
	 * @param file
	 * @param ds
	 * @param exp
	 * @param bs 列分隔符
	 * @param hasTitle
	 * @param ctx
	 * @return long
	 */
	private static long findBeginPos(FileObject file, DataStruct ds, Expression exp, byte[] bs, boolean hasTitle, Context ctx) {
		/**
		 * 根据表达式判断记录在该开始位置的前面还是后面
		 *        后面<--|-->前面
		 *        -1    0    1
		 * low                                high
		 *  |------------------------------------|
		 */
		IFile fl = file.getFile();
		// low and high are byte offsets, not record numbers; each probe tests the first line that
		// starts at or after the midpoint.
		long low = 0;
		long high = fl.size();
		// 空文件无记录
		if (high == 0) {
			return -1;
		}
		
		String charset = file.getCharset();
		LineImporter importer = null;
		int fcount = ds.getNormalFieldCount();

		try {
			while (low <= high) {
				if (importer != null) {
					importer.close();
				}
				
				// A new reader over the whole file is opened for every probe after closing the
				// previous one; the finally block closes the last reader.
				importer = new LineImporter(fl.getInputStream(), charset, bs, 1024);
				// For a 100-byte file the first probe is mid = 50, which seekLine moves to the
				// start of the line that begins at or after byte 50.
				long mid = (low + high) >> 1;
				seekLine(importer, mid);
				long pos = importer.getCurrentPosition();
				int result = 0;
				// At offset 0 with a title, the title row is skipped and treated as lying before
				// the range, so the negative branch below tests the first data row.
				if (hasTitle && mid == 0) {
					importer.skipLine();
					result = -1;
				} else {
					Object []vals = importer.readLine();
					if (vals == null) {
						// Reading past the last line counts as after the range and pulls high
						// down.
						result = 1;
					} else {
						Record r;
						// Rows with more values than the structure has fields are cut to its field
						// count; shorter rows are passed as they are.
						if (vals.length <= fcount) {
							r = new Record(ds, vals);
						} else {
							r = new Record(ds);
							for (int i = 0; i < fcount; ++i) {
								r.setNormalFieldValue(i, vals[i]);
							}
						}
						
						Object obj = r.calc(exp, ctx);
						if (obj instanceof Number) {
							// The number is truncated to an int, so 0.5 becomes 0 and counts as a
							// match.
							result = ((Number)obj).intValue();
						} else {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntExp"));
						}
					}
				}

				// A negative probe means the range starts later, and the next record decides where
				// the boundary is: negative again moves low right, positive means no record
				// between them gave zero so nothing matches, and zero is the first match.
				if (result < 0) {
					pos = importer.getCurrentPosition(); // start of the next record
					Object []vals = importer.readLine();
					if (vals == null) {
						// No record after a negative one means nothing in the file matches.
						return -1;
					}
					
					Record r;
					if (vals.length <= fcount) {
						r = new Record(ds, vals);
					} else {
						r = new Record(ds);
						for (int i = 0; i < fcount; ++i) {
							r.setNormalFieldValue(i, vals[i]);
						}
					}
					
					Object obj = r.calc(exp, ctx);
					if (obj instanceof Number) {
						result = ((Number)obj).intValue();
						if (result < 0) {
							low = mid + 1;
						} else if (result > 0) {
							return -1;
						} else {
							return pos;
						}
					} else {
						MessageManager mm = EngineMessage.get();
						throw new RQException(mm.getMessage("engine.needIntExp"));
					}
				} else if (result > 0) {
					high = mid - 1;
				} else {
					// A match at offset 0 is the first record of the file; elsewhere the search
					// keeps moving left, because an earlier record may also match.
					if (mid == 0) {
						return 0;
					} else {
						high = mid - 1;
					}
				}
			}

			// The loop can end without a boundary, for instance when every probed record is
			// positive; this is reported as no match.
			return -1;
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			try {
				importer.close();
			} catch (Exception e) {
			}
		}
	}
	
	/** Moves to the start of the first line at or after byte pos (seek goes to the exact byte). */
	private static void seekLine(LineImporter importer, long pos) throws IOException {
		// Offset 0 is already a line start. Seeking to pos - 1 rather than pos lets a line that
		// begins exactly at pos be found, because the byte before it ends the previous line and
		// skipLine finishes only that line.
		if (pos == 0) return;
		importer.seek(pos - 1);
		importer.skipLine();
	}

	/**
	 * 根据结束表达式折半查找满足条件的最后一条记录的开始位置
	 * @param file
	 * @param ds
	 * @param exp
	 * @param bs 列分隔符
	 * @param hasTitle
	 * @param ctx
	 * @return long
	 */
	private static long findEndPos(FileObject file, DataStruct ds, Expression exp, byte[] bs, boolean hasTitle, Context ctx) {
		/**
		 * 根据表达式判断记录在该开始位置的前面还是后面或相等：
		 *       后面<--|-->前面/后面
		 *       -1    0   1|+       
		 * low                                high
		 *  |------------------------------------|
		 */
		IFile fl = file.getFile();
		long low = 0;
		long high = fl.size();
		// 空文件无记录
		if (high == 0) {
			return -1;
		}
		
		String charset = file.getCharset();
		LineImporter importer = null;
		int fcount = ds.getNormalFieldCount();
		
		try {
			while (low <= high) {
				if (importer != null) {
					importer.close();
				}
				
				importer = new LineImporter(fl.getInputStream(), charset, bs, 1024);
				long mid = (low + high) >> 1;
				seekLine(importer, mid);
				long pos = importer.getCurrentPosition();
				int result = 0;
				// The title row is not skipped here, because a negative result only moves low past
				// it and this reader is then discarded.
				if (hasTitle && mid == 0) {
					result = -1;
				} else {
					Object []vals = importer.readLine();
					if (vals == null) {
						result = 1;
					} else {
						Record r;
						if (vals.length <= fcount) {
							r = new Record(ds, vals);
						} else {
							r = new Record(ds);
							for (int i = 0; i < fcount; ++i) {
								r.setNormalFieldValue(i, vals[i]);
							}
						}
						
						Object obj = r.calc(exp, ctx);
						if (obj instanceof Number) {
							result = ((Number)obj).intValue();
						} else {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntExp"));
						}
					}
				}

				if (result < 0) {
					// Negative probes move right and positive ones move left, as in an ordinary
					// bisection.
					low = mid + 1;
				} else if (result > 0) {
					high = mid - 1;
				} else {
					// On a match the next record decides: if there is none, or it no longer
					// matches, the probed record is the last match and its start pos is returned;
					// if it also matches, the search moves right. With results 0, 0, 1 on three
					// consecutive lines, probing the second line returns its start.
					Object []vals = importer.readLine();
					if (vals == null) {
						return pos;
					} else {
						Record r;
						if (vals.length <= fcount) {
							r = new Record(ds, vals);
						} else {
							r = new Record(ds);
							for (int i = 0; i < fcount; ++i) {
								r.setNormalFieldValue(i, vals[i]);
							}
						}
						
						Object obj = r.calc(exp, ctx);
						if (obj instanceof Number) {
							result = ((Number)obj).intValue();
						} else {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntExp"));
						}
						
						if (result == 0) {
							low = mid + 1;
						} else {
							return pos;
						}
					}
				}
			}

			return -1;
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			try {
				importer.close();
			} catch (Exception e) {
			}
		}
	}
}
