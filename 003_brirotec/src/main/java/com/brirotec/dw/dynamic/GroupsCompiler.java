/*
 * Groups a cursor's rows by generating, compiling and running Java classes fitted to the column,
 * key and aggregate types found on the first row. The first row is evaluated once to choose long,
 * double or Object for each key and gather field. Those choices name a record class, and together
 * with the cursor's hash code they name a cursor class, so a matching class already compiled is
 * reused from Compiler's cache. The generated cursor loops over raw column buffers and writes each
 * value into the record on the compute stack. It then builds the key in a temporary record and
 * finds or inserts the group in a bucket of groupResult's table, either starting its aggregates or
 * folding the row into them. Compiling is serialized on Compiler.map.
 */
package com.brirotec.dw.dynamic;

import com.brirotec.common.RQException;
import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.op.GroupsResult;
import com.brirotec.dw.Cursor;
import com.brirotec.dw.FindFilter;
import com.brirotec.dw.IFilter;
import com.brirotec.expression.Constant;
import com.brirotec.expression.Expression;
import com.brirotec.expression.FieldId;
import com.brirotec.expression.Node;
import com.brirotec.expression.UnknownSymbol;
import com.brirotec.expression.function.Average;
import com.brirotec.expression.function.Count;
import com.brirotec.expression.function.Sum;
import com.brirotec.util.Variant;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Holds only static helpers; each to...Str method returns a fragment of generated Java source
 * chosen by the runtime class of a sample value.
 */
public class GroupsCompiler {
	// the record on top of the compute stack: the gather nodes that are not inlined compute on it
	private static final String CUR_DECL = "com.brirotec.dm.Record cur = (com.brirotec.dm.Record)"
			+ "((com.brirotec.dm.Sequence.Current)ctx.getComputeStack().getStackList().getFirst()).getCurrent();";

	/**
	 * Groups the rows of cs into groupResult, returning without touching the result when the
	 * cursor yields no first row; groupResult must already hold the key expressions, gather nodes,
	 * result table and bucket array read here and by the generated code.
	 */
	public static void groups(Cursor cs, GroupsResult groupResult, Context ctx) {
		ComputeStack stack = ctx.getComputeStack();

		Sequence seq = null;
		try {
			// Only the first row is sampled, to learn column, key and gather types; cs.reset()
			// below runs before the generated cursor reads the rows.
			seq = cs.peek(1);
			if (seq == null || seq.length() == 0) return;
			
			Record currentRecord = (Record)seq.get(1);
			Expression []exps = groupResult.getExps();
			Node []gathers = groupResult.getGathers();
			int keyLen = exps == null ? 0 : exps.length;
			int valLen = gathers == null ? 0 : gathers.length;

			Object []cols = new Object[keyLen];
			// Each key and gather appends its index and type letter, e.g. an Integer key, a String
			// key and a Long gather give DynamicRecord_k0L_k1O_g0L_.
			String RecordClsName = "DynamicRecord_";
			// Position 1 makes the key expressions and gathers below evaluate against the first
			// row; the finally block pops this entry.
			Sequence.Current current = seq.new Current();
			stack.push(current);
			current.setCurrent(1);
			for (int k = 0; k < keyLen; ++k) {
				cols[k] = exps[k].calculate(ctx);
				RecordClsName += "k" + k + toTypeName(cols[k]) + "_";
			}
			
			int [] calcAvg = new int[valLen];
			Object []vals = new Object[valLen];
			for (int v = 0; v < valLen; ++v) {
				// The first-row value of each aggregate decides, by its class, the field type of
				// g_ and the calcAvg code.
				vals[v] = gathers[v].gather(ctx);
				RecordClsName += "g" + v + toTypeName(vals[v]) + "_";
			}
			
			String []clss = new String[2];
			String []srcs = new String[2];
			// cs.hashCode() in the name ties the cursor class to this cursor, whose column types,
			// filters and field positions the generated loop hard-codes.
			String groupsClassName = "DynamicCursor" + cs.hashCode() + "_" + RecordClsName;
			Class<?> groupsClass = null;
			
			// Lookup, generation and compile happen under one lock, so two threads cannot both
			// compile the same class name.
			synchronized(Compiler.map) {
				groupsClass = Compiler.findClass("com.brirotec.dw.dynamic." + groupsClassName);
	
				String src, field;
				// srcs[0]
				if (groupsClass == null) {
					StringBuffer sb = new StringBuffer();
					src = "package com.brirotec.dw.dynamic;\n"
						+ " import com.brirotec.dw.dynamic.*;\n"
						+ " public class " + RecordClsName + " extends DynamicRecord{\n";
					sb.append(src);
					
					for (int k = 0; k < keyLen; ++k) {
						field = "public " + toFieldStr(cols[k], k) + ";\n";
						sb.append(field);
					}
					
					for (int v = 0; v < valLen; ++v) {
						calcAvg[v] = 0;
						field = "";
						// calcAvg[v] records how the gather is held: 0 is a plain long, 3 a plain double, 1 is an
						// average kept as a primitive sum plus a g_count, 2 is an AvgValue object,
						// and -1 is any other Object.
						String f = toFieldStr2(vals[v], v, calcAvg);
						field = "public " + f + ";\n";
						sb.append(field);
						// A primitive average needs its own row count so that formatValues can
						// wrap sum and count in an AvgValue.
						if (calcAvg[v] == 1) {
							field = "public int g" + v + "_count;\n";
							sb.append(field);
						}
					}
	
					int count = valLen + keyLen;
					// formatValues copies the typed fields into the generic values array, keys
					// first and then gathers, e.g. two keys and one gather fill values[0],
					// values[1] and values[2].
					field = "public void formatValues() {values = new Object[" + count + "];";
					for (int k = 0; k < keyLen; ++k) {
						field += "values[" + k + "] = k" + k + ";";
					}
					for (int v = 0; v < valLen; ++v) {
						String g = "g" + v;
						if (calcAvg[v] == 1) {
							field += "values[" + (v + keyLen) + "] = new com.brirotec.expression.function.Average.AvgValue(" + g + ", " + g + "_count);";
						} else field += "values[" + (v + keyLen) + "] = " + g + ";";
					}
					field += "}\n";
					sb.append(field);
	
					// Records are ordered key by key; the first nonzero comparison decides, and 0
					// means all keys are equal.
					field = "public int compareTo(com.brirotec.dw.dynamic.DynamicRecord rec) {int cmp=0;"
						+ RecordClsName + " r = (" + RecordClsName + ")rec;";
					for (int k = 0; k < keyLen; ++k) {
						String k0 = "k" + k;
						if (cols[k] instanceof Integer || cols[k] instanceof Long || cols[k] instanceof Double) {
							// Numeric keys use primitive comparisons, e.g. long keys 5 and 3 give
							// 1.
							field += "cmp = " + k0 + " == r." + k0 + " ? 0 : (" + k0 + " > r." + k0 + " ? 1 : -1);if (cmp != 0) return cmp;";
						} else {
							field += "cmp = com.brirotec.util.Variant.compare("+ k0 + ", r." + k0 + ");if (cmp != 0) return cmp;";
						}
					}
					field += "return cmp;}\n";
					sb.append(field);
	
					// Per-key hashes combine as 31*hash + h, e.g. long keys 2 and 3 give 31*2+3 =
					// 65; with no keys the hash is 0.
					field = "public int hashCode() {int hash = 0;";
					for (int k = 0; k < keyLen; ++k) {
						field += "hash = 31 * hash +"+ toFieldHashStr(cols[k], k) + ";";
					}
					field += "return hash;}\n";
					sb.append(field);
	
					sb.append("}\n");
					clss[0] = "com.brirotec.dw.dynamic." + RecordClsName;
					srcs[0] = sb.toString();
				}
	
				// srcs[1]
				if (groupsClass == null) {
					StringBuffer sb = new StringBuffer();
					src = "package com.brirotec.dw.dynamic;\n" 
						+ "import com.brirotec.dm.*;\nimport com.brirotec.dm.op.*;\n" 
						+ " import com.brirotec.dw.*; \n"
						+ " import com.brirotec.dw.dynamic." + RecordClsName + ";\n"
						+ " public class " + groupsClassName + " extends DynamicCursor{\n";
					sb.append(src);
					
					// onlyOne keeps the single group used when there are no key expressions, so it
					// persists across calls to groups1 on the same instance.
					sb.append(RecordClsName + " onlyOne;");
	
					// groups1 handles count rows read sequentially from bufReaders, one reader per
					// column in the first record's field order.
					field = "public void groups1(GroupsResult groupResult, BufferReader []bufReaders, Context ctx, int count) throws java.io.IOException {"
						+ "com.brirotec.dm.Table result = groupResult.getResult();"
						+ "com.brirotec.dm.ListBase1 []groups = groupResult.getGroups();"
						+ "com.brirotec.expression.Node[] gathers = groupResult.getGathers();";
					
					// temp or r
					if (keyLen > 0) {
						field += RecordClsName + " temp = new " + RecordClsName + "();";
					} else {
						field += RecordClsName + " r = onlyOne;";
					}
					// cur is fetched once before the loop, so it must stay the top entry of the
					// compute stack while groups1 runs.
					field += CUR_DECL + "for (int c = 0; c < count; c++) {";
					// f0 = ...readBaseLong(); ... Each value also goes into the record on the stack,
					// where the gather nodes read the row.
					int len = currentRecord.getFieldCount();
					for (int k = 0; k < len; ++k) {
						field += toFieldInitStr(currentRecord.getFieldValues(), k);
						field += "cur.setNormalFieldValue(" + k + ",f" + k + ");";
					}
					// temp.k0 = ...;
					for (int k = 0; k < keyLen; ++k) {
						field += "temp.k" + k + "=" + toExpStr(exps[k]) + ";";
					}
					if (keyLen > 0) {
						// temp.hash
						field += "int hash = temp.hashCode();hash = (hash + (hash >> 16)) % 204047;if(hash<0)hash=-hash;";
						// An empty bucket means the key is new: the record joins the result table
						// and becomes the bucket's first entry.
						field += "if (groups[hash] == null) {groups[hash] = new com.brirotec.dm.ListBase1(3);";
						// it's first, g0 = ...;
						field += RecordClsName + " r = new " + RecordClsName + "();";
						field += "result.getMems().add(r);";
						
						field += "groups[hash].add(r);";
						for (int v = 0; v < valLen; ++v) {
							field += to1stGatherExpStr(gathers[v], v, calcAvg[v]);
						}
						for (int k = 0; k < keyLen; ++k) {
							field += "r.k" + k + "=temp.k" + k + ";";
						}
						
						// else
						field += "} else {int index = com.brirotec.dw.dynamic.DynamicCursor.bsearch_r(groups[hash], temp);"
							+ "if (index < 1) {" + RecordClsName + " r = new " + RecordClsName + "();"
							+ "result.getMems().add(r);";
						field += "groups[hash].add(-index, r);";
						for (int v = 0; v < valLen; ++v) {
							field += to1stGatherExpStr(gathers[v], v, calcAvg[v]);
						}
						for (int k = 0; k < keyLen; ++k) {
							field += "r.k" + k + "=temp.k" + k + ";";
						}
						
						// An existing group folds the row into its aggregates, and the key copy
						// overwrites keys that compareTo found equal.
						field += "\t\t\t\t} else {" + RecordClsName + " r = (" + RecordClsName + ")groups[hash].get(index);";
						for (int v = 0; v < valLen; ++v) {
							field += to2ndGatherExpStr(gathers[v], v, calcAvg[v]);
						}
						for (int k = 0; k < keyLen; ++k) {
							field += "r.k" + k + "=temp.k" + k + ";";
						}
						field += "}}}}";
					} else {
						// Without keys, every row goes to one record created on the first row
						// seen.
						field += "if (r==null) { r = onlyOne = new " + RecordClsName + "();";
						field += "result.getMems().add(r);";
						for (int v = 0; v < valLen; ++v) {
							field += to1stGatherExpStr(gathers[v], v, calcAvg[v]);
						}
						
						field += "\t\t\t\t} else {";
						for (int v = 0; v < valLen; ++v) {
							field += to2ndGatherExpStr(gathers[v], v, calcAvg[v]);
						}
						for (int k = 0; k < keyLen; ++k) {
							field += "r.k" + k + "=temp.k" + k + ";";
						}
						field += "}}}\n";
					}
					sb.append(field);
	
					// groups2 is generated only when the cursor has filters; it reads columns
					// lazily, so a row rejected by a filter never decodes the remaining columns.
					if (cs.getFilters() != null) {
						field = "public void groups2(GroupsResult groupResult, BufferReader []bufReaders, BlockLinkReader []colReaders,";
						sb.append(field);
						field = "IFilter []filters, long []positions, int []seqs, FindFilter []findFilters,";
						sb.append(field);
						field = "Context ctx, int colCount, int recordCount, int filterCount) throws java.io.IOException {";
						sb.append(field);
						src = "com.brirotec.dm.Table result = groupResult.getResult();";
						sb.append(src);
						src = "com.brirotec.dm.ListBase1 []groups = groupResult.getGroups();";
						sb.append(src);
						src = "com.brirotec.expression.Node[] gathers = groupResult.getGathers();";
						sb.append(src);
						if (keyLen > 0) {
							src = RecordClsName + " temp = new " + RecordClsName + "();";
							sb.append(src);
						} else {
							src = RecordClsName + " r = onlyOne;";
							sb.append(src);
						}
						src = "int []nextRows = new int[colCount];";
						sb.append(src);
						src = "Object []fvalues = new Object[colCount];";
						sb.append(src);
						src = "int f;" + CUR_DECL;
						sb.append(src);
						src = "for (f = 0; f < colCount; ++f) {";
						sb.append(src);
						// Each column reader starts unloaded, and its block is read only when a
						// row first reaches that column.
						src = "bufReaders[f] = null;";
						sb.append(src);
						src = "}";
						sb.append(src);
						src = "Next:";
						sb.append(src);
						src = "for (int i = 0; i < recordCount; ++i) {";
						sb.append(src);
						src = "for (f = 0; f < filterCount; ++f) {";
						sb.append(src);
						src = "if (bufReaders[f] == null) {";
						sb.append(src);
						src = "bufReaders[f] = colReaders[f].readBlockData(positions[f]);";
						sb.append(src);
						src = "}";
						sb.append(src);
						// nextRows[f] is the next row this column's reader stands on; e.g. with
						// nextRows[f] = 3 and i = 5, rows 3 and 4, rejected earlier on another
						// column, are skipped.
						src = "for (int j = nextRows[f]; j < i; ++j) {";
						sb.append(src);
						src = "bufReaders[f].skipObject();";
						sb.append(src);
						src = "}";
						sb.append(src);
						src = "nextRows[f] = i + 1;";
						sb.append(src);
						src = "fvalues[f] = bufReaders[f].readObject();";
						sb.append(src);
						// A failed filter jumps to the next row, leaving later columns unread for
						// it.
						src = "if (!filters[f].match(fvalues[f])) {";
						sb.append(src);
						src = "continue Next;";
						sb.append(src);
						src = "}";
						sb.append(src);
						src = "}";
						sb.append(src);
	
						IFilter []filters = cs.getFilters();
						FindFilter []findFilters = cs.getFindFilters();
						int []seqs = cs.getSeqs();
						int filterCount = filters.length;
						int colCount = cs.getColReaders().length;
						int f;
						for (f = 0; f < filterCount; ++f) {
							// A seqs entry of -1 marks a filter column that is tested but not
							// stored in the record.
							if (seqs[f] == -1) continue;
							if ( findFilters == null || findFilters[f] == null){
								src = "Object f" + seqs[f] + "=fvalues[" + f + "];";
							}else{
								// A find filter supplies its own lookup result in place of the raw
								// column value.
								src = "Object f" + seqs[f] + "=findFilters[" + f + "].getFindResult();";
							}
							sb.append(src + "cur.setNormalFieldValue(" + seqs[f] + ",f" + seqs[f] + ");");
						}
						// Columns after the filters are caught up and read only for rows that
						// passed every filter; seqs maps each column to its field position in the
						// first record.
						for (; f < colCount; ++f) {
							src = "if (bufReaders[" + f + "] == null) {";
							sb.append(src);
							src = "\tbufReaders[" + f + "] = colReaders[" + f + "].readBlockData(positions[" + f +"]);";
							sb.append(src);
							src = "}";
							sb.append(src);
							src = "for (int j = nextRows[" + f + "]; j < i; ++j) {";
							sb.append(src);
							// Skipped rows are consumed with the read width of the target field's
							// type, so the reader stays on row boundaries.
							src = toFieldSkipStr(currentRecord.getFieldValues(), seqs[f], f);
							sb.append(src);
							src = "}";
							sb.append(src);
							src = "nextRows[" + f + "] = i + 1;";
							sb.append(src);
	
							if (seqs[f] != -1) {
								src = toFieldInitStr2(currentRecord.getFieldValues(), seqs[f], f);
								sb.append(src + "cur.setNormalFieldValue(" + seqs[f] + ",f" + seqs[f] + ");");
							} else {
								// A column without a field position is still consumed, so its
								// reader stays aligned with the row counter.
								src = toFieldSkipStr(currentRecord.getFieldValues(), seqs[f], f);
								sb.append(src);
							}
						}
						
						// temp.k0 = ...;
						field = "";
						for (int k = 0; k < keyLen; ++k) {
							field += "temp.k" + k + "=" + toExpStr(exps[k]) + ";";
						}
						if (keyLen > 0) {
							// temp.hash
							field += "int hash = temp.hashCode();hash = (hash + (hash >> 16)) % 204047;if(hash<0)hash=-hash;";
							field += "if (groups[hash] == null) {groups[hash] = new com.brirotec.dm.ListBase1(3);";
							
							field += RecordClsName + " r = new " + RecordClsName + "();";
							field += "result.getMems().add(r);";
							field += "groups[hash].add(r);";
							for (int v = 0; v < valLen; ++v) {
								field += to1stGatherExpStr(gathers[v], v, calcAvg[v]);
							}
							for (int k = 0; k < keyLen; ++k) {
								field += "r.k" + k + "=temp.k" + k + ";";
							}
							
							// else
							field += "} else {int index = com.brirotec.dw.dynamic.DynamicCursor.bsearch_r(groups[hash], temp);"
									+ "if (index < 1) {" 
									+ RecordClsName + " r = new " + RecordClsName + "();"
									+ "result.getMems().add(r);";
							field += "groups[hash].add(-index, r);";
							for (int v = 0; v < valLen; ++v) {
								field += to1stGatherExpStr(gathers[v], v, calcAvg[v]);
							}
							for (int k = 0; k < keyLen; ++k) {
								field += "r.k" + k + "=temp.k" + k + ";";
							}
							
							field += "\t\t\t\t} else {" + RecordClsName + " r = (" + RecordClsName + ")groups[hash].get(index);";
							for (int v = 0; v < valLen; ++v) {
								field += to2ndGatherExpStr(gathers[v], v, calcAvg[v]);
							}
							for (int k = 0; k < keyLen; ++k) {
								field += "r.k" + k + "=temp.k" + k + ";";
							}
							field += "}}}}";
							sb.append(field);
						} else {
							field += "if (r == null) { r = onlyOne = new " + RecordClsName + "();";
							field += "result.getMems().add(r);";
							for (int v = 0; v < valLen; ++v) {
								field += to1stGatherExpStr(gathers[v], v, calcAvg[v]);
							}
							
							field += "\t\t\t\t} else {";
							for (int v = 0; v < valLen; ++v) {
								field += to2ndGatherExpStr(gathers[v], v, calcAvg[v]);
							}
							for (int k = 0; k < keyLen; ++k) {
								field += "r.k" + k + "=temp.k" + k + ";";
							}
							sb.append(field);
							sb.append("}}}");
						}
					}
					sb.append("\n}");
					clss[1] = "com.brirotec.dw.dynamic." + groupsClassName;
					srcs[1] = sb.toString();
				}
	
				if (groupsClass == null) {
					Compiler.compile(clss, srcs);
					groupsClass = Compiler.findClass("com.brirotec.dw.dynamic." + groupsClassName);
				}
			}

			// The cursor is rewound before the generated class reads it from the start.
			cs.reset();
			DynamicCursor dynamic = (DynamicCursor) groupsClass.newInstance();
			dynamic.groups(cs, groupResult, ctx);
			
			ListBase1 mems = groupResult.getResult().getMems();
			// Results hold their keys and aggregates only in typed fields until formatValues fills
			// values; ListBase1 is 1-based, hence i runs from 1 to size.
			for (int i = 1; i <= mems.size(); ++i) {
				DynamicRecord r = (DynamicRecord)mems.get(i);
				r.formatValues();
			}
			cs.close();
		} catch (Exception e) {
			e.printStackTrace();
			cs.reset();
			// The cursor is reset before rethrowing, and the cause is kept inside the RQException.
			throw new RQException(e.getMessage(), e);
		} finally {
			// Pops only when a row was found, matching the push made after the empty check.
			if (seq != null && seq.length() > 0) {
				stack.pop();
			}
		}
	}

	/**
	 * Collects symbol and field leaves depth-first through left and right children; inner nodes
	 * themselves are not kept.
	 */
	private static void parseNode(Node node, ArrayList<Node> out) {
		if (node == null) return;
		
	    if(node instanceof UnknownSymbol || node instanceof FieldId) {
	        out.add(node);
	    } else {
	        parseNode(node.getLeft(), out);
	        parseNode(node.getRight(), out);
	    }
	}

	/**
	 * Integer and Long share L because both are held as long fields.
	 */
	private static String toTypeName(Object obj) {
		String field;
		if (obj instanceof Integer || obj instanceof Long) {
			field = "L";
		} else if (obj instanceof Double) {
			field = "D";
		} else {
			field = "O";
		}
		return field;
	}
	
	/**
	 * Integer keys widen to long, so Integer and Long keys share one field type.
	 */
	private static String toFieldStr(Object obj, int idx) {
		String field = "";
		if (obj instanceof Integer || obj instanceof Long) {
			field = "long k" + idx;
		} else if(obj instanceof Double) {
			field = "double k" + idx;
		} else {
			field = "Object k" + idx;
		}
		return field;
	}

	// declares the gather field g_ and records in calcAvg how an average is accumulated
	private static String toFieldStr2(Object obj, int idx, int []calcAvg) {
		String field = "";
		if (obj instanceof Integer || obj instanceof Long) {
			field = "long g" + idx;
			calcAvg[idx] = 0;
		} else if (obj instanceof Double) {
			field = "double g" + idx;
			calcAvg[idx] = 3;
		} else if (obj instanceof com.brirotec.expression.function.Average.AvgValue) {
			calcAvg[idx] = 1;
			// An average's field type follows its current value: a numeric value gets a primitive
			// sum with a count (code 1), and any other value stays an AvgValue object (code 2).
			Object avgValue = ((com.brirotec.expression.function.Average.AvgValue)obj).getAvgValue();
			if (avgValue instanceof Integer || avgValue instanceof Long) {
				field = "long g" + idx;
			} else if (avgValue instanceof Double) {
				field = "double g" + idx;
			} else {
				field = "com.brirotec.expression.function.Average.AvgValue g" + idx;
				calcAvg[idx] = 2;
			}
		} else {
			field = "Object g" + idx;
			calcAvg[idx] = -1;
		}
		return field;
	}

	/**
	 * Declares f<idx> and reads it from the column reader of the same index, choosing the read
	 * call by the sample's class.
	 */
	private static String toFieldInitStr(Object []objs, int idx) {
		Object obj = objs[idx];
		String field = "";
		if (obj instanceof Integer || obj instanceof Long) {
			field = "long f" + idx + " = bufReaders[" + idx + "].readBaseLong();";
		} else if (obj instanceof Double) {
			field = "double f" + idx + " = bufReaders[" + idx + "].readBaseDouble();";
		} else {
			field = "Object f" + idx + " = bufReaders[" + idx + "].readObject();"; 
		}
		return field;
	}
	
	/**
	 * Like toFieldInitStr, but the variable is named by field position idx while reading from
	 * column reader f, since groups2 columns can differ from field order.
	 */
	private static String toFieldInitStr2(Object []objs, int idx, int f) {
		Object obj = objs[idx];
		String field = "";
		if (obj instanceof Integer || obj instanceof Long) {
			field = "long f" + idx + " = bufReaders[" + f + "].readBaseLong();";
		} else if (obj instanceof Double) {
			field = "double f" + idx + " = bufReaders[" + f + "].readBaseDouble();";
		} else {
			field = "Object f" + idx + " = bufReaders[" + f + "].readObject();"; 
		}
		return field;
	}
	
	private static String toFieldSkipStr(Object []objs, int idx, int f) {
		// A negative idx has no sample value, so the value is skipped as an object.
		Object obj = idx < 0 ? null : objs[idx];
		String field = "";
		if (obj instanceof Integer || obj instanceof Long) {
			field = "bufReaders[" + f + "].skipBaseLong();";
		} else if (obj instanceof Double) {
			field = "bufReaders[" + f + "].skipBaseDouble();";
		} else {
			field = "bufReaders[" + f + "].skipObject();"; 
		}
		return field;
	}
	
	/**
	 * Long keys are truncated to their low 32 bits, and Objects.hashCode gives 0 for a null key.
	 */
	private static String toFieldHashStr(Object obj, int idx) {
		String field = "";
		if (obj instanceof Integer || obj instanceof Long) {
			field = "(int) k" + idx;
		} else if(obj instanceof Double) {
			field = "Double.hashCode( k" + idx + ")";
		} else {
			field = "java.util.Objects.hashCode(k" + idx + ")";
		}
		return field;
	}

	// converts the Object returned by a gather node to the type of the g_ field
	private static String toGatherValueStr(String value, int calcAvg) {
		if (calcAvg == 0) return "((Number)" + value + ").longValue()";
		if (calcAvg == 3) return "((Number)" + value + ").doubleValue()";
		if (calcAvg == 2) return "(com.brirotec.expression.function.Average.AvgValue)" + value;
		// Codes 1 and -1 pass the expression through unchanged.
		return value;
	}

	// #i -> f_
	private static String toExpStr(Expression exp) {
		ArrayList<Node> list = new ArrayList<Node>(10);
		Node home = exp.getHome();
		parseNode(home, list);
		
		String str = exp.toString();
		for (Node n : list) {
			if (n instanceof UnknownSymbol) {
				UnknownSymbol us = (UnknownSymbol) n;
				// Lookarounds keep a name from matching inside a longer identifier, e.g. x is not
				// replaced in xy or $x.
				str = str.replaceAll("(?<![\\w$])" + Pattern.quote(us.getName()) + "(?![\\w$])", "f" + us.getCol());
			} else {
				FieldId fi = (FieldId) n;
				// FieldId indexes are 0-based while #n is 1-based; (?!\d) stops #1 from matching
				// inside #12, so #2+#12 with index 1 becomes f1+#12.
				str = str.replaceAll("#" + (fi.getFieldIndex() + 1) + "(?!\\d)", "f" + (fi.getFieldIndex()));
			}
		}
		return str;
	}

	/**
	 * Emits the code that starts a new group's aggregate from its first row.
	 */
	private static String to1stGatherExpStr(Node gather, int idx, int calcAvg) {
		if (gather instanceof Average) {
			Expression exp = ((Average)gather).getExp();
			String expStr = toExpStr(exp);
			// A primitive average starts its sum at the row's inlined value with a count of 1;
			// other averages call the gather node at run time.
			if (calcAvg == 1) {
				String s = "r.g" + idx + "=" + expStr + ";";
				s += "r.g" + idx + "_count=1;";
				return s;
			} else {
				return "r.g" + idx + "=" + toGatherValueStr("gathers[" + idx + "].gather(ctx)", calcAvg) + ";";
			}
		} else if (gather instanceof Count) {
			Expression exp = ((Count)gather).getExp();
			// A constant true counting expression counts every row, so the count starts at 1
			// without calling the node; the constant is evaluated with no context.
			if (exp.getHome() instanceof Constant && Variant.isTrue(exp.calculate(null))) {
				return "r.g" + idx + "=1;";
			} else {
				return "r.g" + idx + "=((Long)(gathers[" + idx + "].gather(ctx))).longValue();";
			}
		} else if (gather instanceof Sum) {
			Expression exp = ((Sum)gather).getExp();
			String expStr = toExpStr(exp);
			// A sum is inlined as its expression over the f_ variables, with no call to the gather
			// node.
			return "r.g" + idx + "=" + expStr + ";";
		} else {
			return "r.g" + idx + "=" + toGatherValueStr("gathers[" + idx + "].gather(ctx)", calcAvg) + ";";
		}
	}
	
	/**
	 * Emits the code that folds one more row into an existing group, passing the current field
	 * value to each gather node that is not inlined.
	 */
	private static String to2ndGatherExpStr(Node gather, int idx, int calcAvg) {
		if (gather instanceof Average) {
			Expression exp = ((Average)gather).getExp();
			String expStr = toExpStr(exp);
			if (calcAvg == 1) {
				String s = "r.g" + idx + "+=" + expStr + ";";
				s += "r.g" + idx + "_count++;";
				return s;
			} else {
				return "r.g" + idx + "=" + toGatherValueStr("gathers[" + idx + "].gather(r.g" + idx + ",ctx)", calcAvg) + ";";
			}
		} else if (gather instanceof Count) {
			Expression exp = ((Count)gather).getExp();
			if (exp.getHome() instanceof Constant && Variant.isTrue(exp.calculate(null))) {
				return "r.g" + idx + "++;";
			} else {
				// The count is boxed for the node, and the node's Long result is unboxed into the
				// long field.
				return "r.g" + idx + "=(Long)(gathers[" + idx + "].gather(new Long(r.g" + idx + "),ctx));";
			}
		} else if (gather instanceof Sum) {
			Expression exp = ((Sum)gather).getExp();
			String expStr = toExpStr(exp);
			// Each row's inlined value is added onto the running sum.
			return "r.g" + idx + "+=" + expStr + ";";
		} else {
			return "r.g" + idx + "=" + toGatherValueStr("gathers[" + idx + "].gather(r.g" + idx + ",ctx)", calcAvg) + ";";
		}
	}
}
