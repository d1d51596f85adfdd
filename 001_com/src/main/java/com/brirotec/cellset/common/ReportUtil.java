/*
 * Rewrites the cell references inside formula-like expression strings so they stay correct after
 * rows or columns are inserted, deleted, shifted, moved, swapped or renumbered. Every public
 * method runs the same left-to-right scan. Quoted text and symbols are copied as they are. Each
 * identifier of two or more characters that starts with an uppercase letter or '$', and is not a
 * member name after a dot, is split into column, optional '$' and row. The new number then comes
 * from a small helper: relativeRow/relativeCol, shiftRow/shiftCol or adjustRow. Output goes into a
 * StringBuffer created only at the first changed reference, so an expression with nothing to
 * change comes back as the same string; methods taking a result array mark a reference that falls
 * off the sheet or into a deleted row or column by setting result[0] and prefixing the whole input
 * with ErrorRefPrefix.
 */
package com.brirotec.cellset.common;

import com.brirotec.common.CellLocation;
import com.brirotec.common.Sentence;
import com.brirotec.dm.KeyWord;

import java.util.Arrays;

/**
 * 格式表达式调整类
 *
 */
public final class ReportUtil {
	/**
	 * Prefix put in front of an expression that lost a reference; every public method returns
	 * input that starts with it unchanged, so an expression already marked is never rewritten or
	 * marked a second time.
	 */
	public static final String ErrorRefPrefix = "#REF!";
	
	/**
	 * ASCII digits only; the first digit after the column letters marks where the row part of a
	 * reference begins.
	 */
	private static boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Only ASCII capitals count, so a lowercase identifier such as a1 is never taken for a cell
	 * reference.
	 */
	private static boolean isUpperLetter(char ch) {
		return ch >= 'A' && ch <= 'Z';
	}
	
	/**
	 * Walks left from pos past whitespace and answers true when the first other character is '.',
	 * so an identifier like x.A1 or x . A1 is treated as a member name, not a cell; reaching the
	 * start of the string gives false.
	 */
	private static boolean precededByDot(String exp, int pos) {
		for (int i = pos - 1; i >= 0; --i) {
			char ch = exp.charAt(i);
			if (ch == '.') {
				return true;
			} else if (!Character.isWhitespace(ch)) {
				return false;
			}
		}
		
		return false;
	}

	/**
	 * 移行用
	 * @param r int 
	 * @param pos int 行号
	 * @param len int
	 * @param rc int 
	 * @return String
	 */
	private static String relativeRow(int r, int pos, int len, int rc) {
		// Returns the row text after inserting rows (len > 0) or deleting -len rows (len < 0)
		// starting at pos, while pos == -1 only checks the range; a row outside 1..rc or inside
		// the deleted block gives null, which every caller turns into an error, and the range is
		// checked on the old number only.
		if (r <= 0 || r > rc) {
			return null;
		} else {
			if (pos != -1) {
				// The deleted block is pos..pos-len-1. Example: pos 5, len -2 deletes rows 5 and
				// 6, so row 6 gives null and row 8 becomes 6; with pos 5, len 3, row 5 becomes 8
				// while row 4 stays 4.
				if (len < 0 && r >= pos && r <= pos - len - 1) {
					return null;
				} else if (r >= pos) {
					r += len;
				}
			}
			
			return CellLocation.toRow(r);
		}
	}

	/**
	 * 移列用
	 * @param c int
	 * @param pos int 列号
	 * @param len int
	 * @param cc int
	 * @return String
	 */
	private static String relativeCol(int c, int pos, int len, int cc) {
		// Same rule as relativeRow, applied to column numbers against the column count cc.
		if (c <= 0 || c > cc) {
			return null;
		} else {
			if (pos != -1) {
				if (len < 0 && c >= pos && c <= pos - len - 1) {
					return null;
				} else if (c >= pos) {
					c += len;
				}
			}
			
			return CellLocation.toCol(c);
		}
	}
	
	/**
	 * 按偏移量调整行号，越界返回null
	 * @param r int
	 * @param delta int
	 * @param rc int
	 * @return String
	 */
	private static String shiftRow(int r, int delta, int rc) {
		// Unlike relativeRow, the moved number is checked again, so shifting row 2 by -3, or row
		// rc by +1, yields null.
		if (r <= 0 || r > rc) {
			return null;
		} else {
			r += delta;
			if (r <= 0 || r > rc) {
				return null;
			} else {
				return CellLocation.toRow(r);
			}
		}
	}

	/**
	 * 按偏移量调整列号，越界返回null
	 * @param c int
	 * @param delta int
	 * @param cc int
	 * @return String
	 */
	private static String shiftCol(int c, int delta, int cc) {
		// Column twin of shiftRow: both the original and the shifted column must lie in 1..cc, so
		// with cc 10, column 9 shifted by 2 gives null.
		if (c <= 0 || c > cc) {
			return null;
		} else {
			c += delta;
			if (c <= 0 || c > cc) {
				return null;
			} else {
				return CellLocation.toCol(c);
			}
		}
	}
	
	/**
	 * 移行移列调用
	 * @param expString String
	 * @param rPos int 行号
	 * @param rLen int
	 * @param cPos int 列号
	 * @param cLen int
	 * @param rc int
	 * @param cc int
	 * @param result boolean[]
	 * @return String
	 */
	public static String relativeRegulateString(
			String expString,
			int rPos, int rLen, int cPos, int cLen,
			int rc, int cc, boolean []result) {
		// Callers read result[0] as the error flag, so it is cleared before any early return; the
		// array must have at least one element.
		result[0] = false;
		// Null, empty or already-marked input is returned as it is, without scanning.
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		// Stays null until a reference actually changes; then the untouched prefix [0, i) is
		// copied in once and every later token is appended, which is why each pass-through branch
		// appends only when sb already exists.
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			// Text in single or double quotes is literal content and is never scanned for
			// references; the index scanQuotation returns is made exclusive by end++, and a
			// negative result copies the rest of the string and ends the scan.
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch)) {
				if (sb != null) sb.append(ch);
				i++;
				continue;
			}
			
			// '~' followed by an identifier is a column-only reference, optionally written with
			// '$'; only the column is moved by cPos/cLen, and the '$' does not stop the move.
			if (ch == '~') {
				int k = i + 1;
				int end = KeyWord.scanId(expString, k);
				// A bare '~', or one whose following letters are not a column in 1..cc, is copied
				// as a single character, and the identifier after it is examined on the next pass
				// like any other token.
				if (k == end) {
					if (sb != null) sb.append(ch);
					i++;
					continue;
				} else {
					if (expString.charAt(k) == '$') {
						k++;
					}
					
					int c = CellLocation.parseCol(expString.substring(k, end));
					if (c <= 0 || c > cc) {
						if (sb != null) sb.append(ch);
						i++;
						continue;
					}
	
					// relativeCol applies the column insertion or deletion; null means the column
					// was deleted or out of range, which makes the whole expression an error.
					String colString = relativeCol(c, cPos, cLen, cc);
					if (colString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					// substring(i, k) keeps the '~' and any '$' ahead of the new column letters.
					sb.append(expString.substring(i, k));
					sb.append(colString);
					i = end;
					continue;
				}
			}
			
			// Tokens that are a single character, start with something other than a capital or
			// '$', or follow a dot are copied whole up to the end that scanId reports.
			int end = KeyWord.scanId(expString, i + 1);
			if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}

			// 去掉标识符末尾的#
			if (expString.charAt(end - 1) == '#') {
				// The '#' is left outside [i, end), so the next pass copies it unchanged after the
				// rewritten reference.
				end--;
			}
			
			// 找出列号后的$和行号开始的位置
			int refPos = -1;
			int rowPos = -1;
			// Scans past the column letters: a '$' marks the B$1 form, with refPos at that '$' and
			// the row right after it; a digit starts the row of the B1 form; any other character
			// ends the search with no row. For $AB$12 with i at the first '$', refPos is i+3 and
			// rowPos is i+4.
			for (int k = i + 1; k < end; ++k) {
				ch = expString.charAt(k);
				if (ch == '$') {
					refPos = k;
					rowPos = k + 1;
					break;
				} else if (isDigit(ch)) {
					rowPos = k;
					break;
				} else if (!isUpperLetter(ch)) {
					break;
				}
			}
			
			// 纯字母组合的不是单元格地址
			if (rowPos == -1) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}
			
			// The loop above overwrote ch, so the first character is read again to choose among
			// the four forms $B1, $B$1, B1 and B$1.
			ch = expString.charAt(i);			
			if (ch == '$') {
				if (refPos == -1) { // $B1
					// The leading '$' is skipped for parsing; in this overload both parts of every
					// form are moved, and the '$' markers are only written back where they were
					// found.
					CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
					if (cl == null) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					String colString = relativeCol(cl.getCol(), cPos, cLen, cc);
					if (colString == null) {
						// One reference landing in a deleted row or column turns the whole
						// expression into ErrorRefPrefix plus the original text, discarding any
						// rewrites already made in sb.
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					String rowString = relativeRow(cl.getRow(), rPos, rLen, rc);
					if (rowString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append('$');
					sb.append(colString);
					sb.append(rowString);
					i = end;
					continue;
				} else { // $B$1
					// Column letters lie between the two '$' signs and the row digits follow the
					// second; parseCol and parseRow yield -1 for text they reject, which is then
					// copied as a non-reference.
					int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
					int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
					
					// 不合法的，纯字母加$加字母开始的不是单元格地址
					if (c == -1 || rowIndex == -1) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					String colString = relativeCol(c, cPos, cLen, cc);
					if (colString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					String rowString = relativeRow(rowIndex, rPos, rLen, rc);
					if (rowString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append('$');
					sb.append(colString);
					sb.append('$');
					sb.append(rowString);
					i = end;
					continue;
				}
			} else if (refPos == -1) {
				// B1 form: parse reads column and row together, and text that is not an address is
				// copied unchanged.
				CellLocation cl = CellLocation.parse(expString.substring(i, end));
				if (cl == null) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				String colString = relativeCol(cl.getCol(), cPos, cLen, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				String rowString = relativeRow(cl.getRow(), rPos, rLen, rc);
				if (rowString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(colString);
				sb.append(rowString);
				i = end;
				continue;
			} else {
				// B$1 form: the column runs from i to the '$', and the row runs from rowPos to
				// end.
				int c = CellLocation.parseCol(expString.substring(i, refPos));
				int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
				
				// 不合法的，纯字母加$加字母开始的不是单元格地址
				if (c == -1 || rowIndex == -1) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				String colString = relativeCol(c, cPos, cLen, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				String rowString = relativeRow(rowIndex, rPos, rLen, rc);
				if (rowString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(colString);
				sb.append('$');
				sb.append(rowString);
				i = end;
				continue;
			}
		}
		
		// With no change anywhere, the original instance is returned.
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}
	
	/**
	 * 调整行号在rows中的单元格引用的列坐标
	 * @param expString String
	 * @param rows int[]
	 * @param cPos int
	 * @param cLen int
	 * @param cc int
	 * @param result boolean[]
	 * @return String
	 */
	public static String relativeRegulateString(
			String expString, int []rows,
			int cPos, int cLen, int cc, boolean []result) {
		// Only references whose row appears in rows get their column moved by cPos/cLen, and the
		// row text is copied as written; rows must be sorted ascending for Arrays.binarySearch to
		// find entries.
		result[0] = false;
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '~') {
				if (sb != null) sb.append(ch);
				i++;
				continue;
			}
			
			int end = KeyWord.scanId(expString, i + 1);
			if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}

			// 去掉标识符末尾的#
			if (expString.charAt(end - 1) == '#') {
				end--;
			}

			// 找出列号后的$和行号开始的位置
			int refPos = -1;
			int rowPos = -1;
			for (int k = i + 1; k < end; ++k) {
				ch = expString.charAt(k);
				if (ch == '$') {
					refPos = k;
					rowPos = k + 1;
					break;
				} else if (isDigit(ch)) {
					rowPos = k;
					break;
				} else if (!isUpperLetter(ch)) {
					break;
				}
			}
			
			// 纯字母组合的不是单元格地址
			if (rowPos == -1) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}
			
			ch = expString.charAt(i);			
			if (ch == '$') {
				if (refPos == -1) { // $B1
					CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
					// A reference whose row is not listed is left untouched even if its column
					// lies in the moved range.
					if (cl == null || Arrays.binarySearch(rows, cl.getRow()) < 0) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					String colString = relativeCol(cl.getCol(), cPos, cLen, cc);
					if (colString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append('$');
					sb.append(colString);
					// rowPos..end is the original row digits, so only the column letters change.
					sb.append(expString.substring(rowPos, end));
					i = end;
					continue;
				} else { // $B$1
					int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
					int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
					
					// 不合法的，纯字母加$加字母开始的不是单元格地址
					if (c == -1 || rowIndex == -1 || Arrays.binarySearch(rows, rowIndex) < 0) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					String colString = relativeCol(c, cPos, cLen, cc);
					if (colString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append('$');
					sb.append(colString);
					// refPos..end keeps the second '$' and the row digits as written.
					sb.append(expString.substring(refPos, end));
					i = end;
					continue;
				}
			} else if (refPos == -1) {
				CellLocation cl = CellLocation.parse(expString.substring(i, end));
				if (cl == null || Arrays.binarySearch(rows, cl.getRow()) < 0) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				String colString = relativeCol(cl.getCol(), cPos, cLen, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(colString);
				sb.append(expString.substring(rowPos, end));
				i = end;
				continue;
			} else {
				int c = CellLocation.parseCol(expString.substring(i, refPos));
				int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
				
				// 不合法的，纯字母加$加字母开始的不是单元格地址
				if (c == -1 || rowIndex == -1 || Arrays.binarySearch(rows, rowIndex) < 0) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				String colString = relativeCol(c, cPos, cLen, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(colString);
				sb.append(expString.substring(refPos, end));
				i = end;
				continue;
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}
	
	/**
	 * 增删行时调整行号，不处理~取列
	 * @param expString String
	 * @param rows int[]
	 * @param isInsert boolean
	 * @param rc int
	 * @param cc int
	 * @param result boolean[]
	 * @return String
	 */
	public static String relativeRegulateString(
			String expString, int []rows, boolean isInsert, int rc, int cc, boolean []result) {
		// Each value in rows is one inserted or deleted row position, and rows must be ascending
		// because adjustRow stops at the first larger entry; only the row part changes, and the
		// column text with any '$' is copied. '~' and '#' are copied as single characters, and
		// references with a row above rc or a column above cc are left alone.
		result[0] = false;
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '~' || ch == '#') {
				if (sb != null) sb.append(ch);
				i++;
				continue;
			}
			
			int end = KeyWord.scanId(expString, i + 1);
			if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}

			// 找出列号后的$和行号开始的位置
			int refPos = -1;
			int rowPos = -1;
			for (int k = i + 1; k < end; ++k) {
				ch = expString.charAt(k);
				if (ch == '$') {
					refPos = k;
					rowPos = k + 1;
					break;
				} else if (isDigit(ch)) {
					rowPos = k;
					break;
				} else if (!isUpperLetter(ch)) {
					break;
				}
			}
			
			// 纯字母组合的不是单元格地址
			if (rowPos == -1) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}
			
			ch = expString.charAt(i);			
			if (ch == '$') {
				if (refPos == -1) { // $B1
					CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
					// Out-of-range references are not errors here; they are copied unchanged.
					if (cl == null || cl.getRow() > rc || cl.getCol() > cc) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					int row = cl.getRow();
					// A negative index means the referenced row was deleted; an unchanged index
					// leaves the token as written, so sb is still created only for a real change.
					int index = adjustRow(row, rows, isInsert);
					if (index < 0) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					} else if (index != row) {
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						// substring(i, rowPos) is the '$' marker and the column letters, followed
						// by the new row digits.
						sb.append(expString.substring(i, rowPos));
						sb.append(CellLocation.toRow(index));
					} else {
						if (sb != null) sb.append(expString.substring(i, end));
					}
					
					i = end;
					continue;
				} else { // $B$1
					int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
					int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
					
					// 不合法的，纯字母加$加字母开始的不一定是单元格地址
					if (c <= 0 || rowIndex <= 0 || c > cc || rowIndex > rc) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					int index = adjustRow(rowIndex, rows, isInsert);
					if (index < 0) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					} else if (index != rowIndex) {
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						sb.append(expString.substring(i, rowPos));
						sb.append(CellLocation.toRow(index));
					} else {
						if (sb != null) sb.append(expString.substring(i, end));
					}
					
					i = end;
					continue;
				}
			} else if (refPos == -1) {
				CellLocation cl = CellLocation.parse(expString.substring(i, end));
				if (cl == null || cl.getRow() > rc || cl.getCol() > cc) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				int row = cl.getRow();
				int index = adjustRow(row, rows, isInsert);
				if (index < 0) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				} else if (index != row) {
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append(expString.substring(i, rowPos));
					sb.append(CellLocation.toRow(index));
				} else {
					if (sb != null) sb.append(expString.substring(i, end));
				}
				
				i = end;
				continue;
			} else {
				int c = CellLocation.parseCol(expString.substring(i, refPos));
				int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
				
				// 不合法的，纯字母加$加字母开始的不一定是单元格地址
				if (c <= 0 || rowIndex <= 0 || c > cc || rowIndex > rc) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				int index = adjustRow(rowIndex, rows, isInsert);
				if (index < 0) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				} else if (index != rowIndex) {
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append(expString.substring(i, rowPos));
					sb.append(CellLocation.toRow(index));
				} else {
					if (sb != null) sb.append(expString.substring(i, end));
				}
				
				i = end;
				continue;
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}
	
	/**
	 * Maps a row through the ascending positions in rows, where i counts the entries below row
	 * once the first entry not below it is reached. On insert each entry at or below row adds one;
	 * on delete each entry below subtracts one, and -1 means row itself was deleted. Example rows
	 * {3, 5}: insert maps 2→2, 4→5, 5→7, 6→8; delete maps 4→3, 5→-1, 6→4.
	 */
	private static int adjustRow(int row, int []rows, boolean isInsert) {
		int len = rows.length;
		for (int i = 0; i < len; ++i) {
			int r = rows[i];
			if (r > row) {
				if (isInsert) {
					return row + i;
				} else {
					return row - i;
				}
			} else if (r == row) {
				if (isInsert) {
					return row + i + 1;
				} else {
					return -1;
				}
			}
		}
		
		// Every entry is below row, so row moves by the full count; an empty rows array leaves row
		// unchanged.
		if (isInsert) {
			return row + len;
		} else {
			return row - len;
		}
	}
	
	/**
	 * 按行列偏移量调整单元格引用
	 * @param expString String
	 * @param rowDelta int
	 * @param colDelta int
	 * @param rc int
	 * @param cc int
	 * @param result boolean[]
	 * @return String
	 */
	public static String relativeRegulateString(
			String expString, int rowDelta, int colDelta, int rc, int cc, boolean []result) {
		// Moves references by a fixed offset, as a copied formula follows its cell: a '$' before a
		// part keeps that part fixed, so B1 shifts both parts, $B1 only the row, B$1 only the
		// column and $B$1 neither. Either part leaving 1..rc or 1..cc makes the whole expression
		// an error.
		result[0] = false;
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch)) {
				if (sb != null) sb.append(ch);
				i++;
				continue;
			}
			
			// A column-only reference ~B shifts by colDelta; for ~$B only the '~' is copied, and
			// the "$B" that follows is copied on the next pass because it has no row.
			if (ch == '~') {
				int k = i + 1;
				int end = KeyWord.scanId(expString, k);
				if (k == end) {
					if (sb != null) sb.append(ch);
					i++;
					continue;
				} else if (expString.charAt(k) == '$') {
					if (sb != null) sb.append(ch);
					i++;
					continue;
				}
				
				int c = CellLocation.parseCol(expString.substring(k, end));
				// A column outside 1..cc is not treated as a reference, so it is copied rather
				// than reported as an error.
				if (c <= 0 || c > cc) {
					if (sb != null) sb.append(ch);
					i++;
					continue;
				}

				// Unlike the ~ range test just above, the shifted column is also checked, so ~J
				// with cc 10 and colDelta 1 turns the expression into an error.
				String colString = shiftCol(c, colDelta, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(ch);
				sb.append(colString);
				i = end;
				continue;
			}
			
			int end = KeyWord.scanId(expString, i + 1);
			if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}

			// 去掉标识符末尾的#
			if (expString.charAt(end - 1) == '#') {
				end--;
			}
			
			// 找出列号后的$和行号开始的位置
			int refPos = -1;
			int rowPos = -1;
			for (int k = i + 1; k < end; ++k) {
				ch = expString.charAt(k);
				if (ch == '$') {
					refPos = k;
					rowPos = k + 1;
					break;
				} else if (isDigit(ch)) {
					rowPos = k;
					break;
				} else if (!isUpperLetter(ch)) {
					break;
				}
			}
			
			// 纯字母组合的不是单元格地址
			if (rowPos == -1) {
				if (sb != null) sb.append(expString.substring(i, end));
				i = end;
				continue;
			}
			
			ch = expString.charAt(i);			
			if (ch == '$') {
				if (refPos == -1) { // $B1
					CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
					if (cl == null) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					String rowString = shiftRow(cl.getRow(), rowDelta, rc);
					if (rowString == null) {
						result[0] = true;
						return ErrorRefPrefix + expString;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					// Keeps the '$' and the column letters and replaces only the row digits.
					sb.append(expString.substring(i, rowPos));
					sb.append(rowString);
					i = end;
					continue;
				} else { // $B$1
					// Both parts are fixed, so the token is copied as it is.
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
			} else if (refPos == -1) {
				CellLocation cl = CellLocation.parse(expString.substring(i, end));
				if (cl == null) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				String colString = shiftCol(cl.getCol(), colDelta, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				String rowString = shiftRow(cl.getRow(), rowDelta, rc);
				if (rowString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(colString);
				sb.append(rowString);
				i = end;
				continue;
			} else {
				int c = CellLocation.parseCol(expString.substring(i, refPos));
				int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
				
				// 不合法的，纯字母加$加字母开始的不是单元格地址
				if (c == -1 || rowIndex == -1) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				String colString = shiftCol(c, colDelta, cc);
				if (colString == null) {
					result[0] = true;
					return ErrorRefPrefix + expString;
				}
				
				if (sb == null) {
					sb = new StringBuffer(64);
					sb.append(expString.substring(0, i));
				}
				
				sb.append(colString);
				// B$1: the shifted column is followed by the original '$' and row.
				sb.append(expString.substring(refPos, end));
				i = end;
				continue;
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}

	/**
	 * 把对源格的引用改为对目标格的引用
	 * @param expString String
	 * @param cell CellLocation 源格
	 * @param dest CellLocation 目标格
	 * @return String
	 */
	public static String relativeRegulateString(String expString, CellLocation cell, CellLocation dest) {
		// Retargets every reference to cell so it points at dest, keeping the '$' markers the
		// reference had; this overload has no error flag and no range limits, and '~' and '#' are
		// copied as single characters.
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				if (sb != null) sb.append(ch);
				i++;
			} else {
				int end = KeyWord.scanId(expString, i + 1);
				if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}

				// 找出列号后的$和行号开始的位置
				int refPos = -1;
				int rowPos = -1;
				for (int k = i + 1; k < end; ++k) {
					ch = expString.charAt(k);
					if (ch == '$') {
						refPos = k;
						rowPos = k + 1;
						break;
					} else if (isDigit(ch)) {
						rowPos = k;
						break;
					} else if (!isUpperLetter(ch)) {
						break;
					}
				}
				
				// 纯字母组合的跳过
				if (rowPos == -1) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				ch = expString.charAt(i);			
				if (ch == '$') {
					if (refPos == -1) { // $B1
						CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
						// Only an exact column-and-row match is rewritten, with the '$' written
						// back in front of dest's text.
						if (cell.equals(cl)) {
							if (sb == null) {
								sb = new StringBuffer(64);
								sb.append(expString.substring(0, i));
							}
							
							sb.append('$');
							sb.append(dest.toString());
						} else {
							if (sb != null) sb.append(expString.substring(i, end));
						}
						
						i = end;
						continue;
					} else { // $B$1
						int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
						int r = CellLocation.parseRow(expString.substring(rowPos, end));
						if (c == cell.getCol() && r == cell.getRow()) {
							if (sb == null) {
								sb = new StringBuffer(64);
								sb.append(expString.substring(0, i));
							}
							
							// For $B$1 both markers are rebuilt around dest's column letters and
							// row digits, so a fully fixed reference stays fixed after the move.
							sb.append('$');
							sb.append(CellLocation.toCol(dest.getCol()));
							sb.append('$');
							sb.append(CellLocation.toRow(dest.getRow()));
							i = end;
						} else {
							if (sb != null) sb.append(expString.substring(i, end));
						}

						i = end;
						continue;
					}
				} else if (refPos == -1) {
					// B1 form: the token is replaced by dest's text when it parses to the same
					// location as cell.
					if (cell.equals(CellLocation.parse(expString.substring(i, end)))) {
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						sb.append(dest.toString());
					} else {
						if (sb != null) sb.append(expString.substring(i, end));
					}
					
					i = end;
					continue;
				} else {
					int c = CellLocation.parseCol(expString.substring(i, refPos));
					int r = CellLocation.parseRow(expString.substring(rowPos, end));
					if (c == cell.getCol() && r == cell.getRow()) {
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						// B$1 keeps its '$' between dest's column and dest's row.
						sb.append(CellLocation.toCol(dest.getCol()));
						sb.append('$');
						sb.append(CellLocation.toRow(dest.getRow()));
						i = end;
					} else {
						if (sb != null) sb.append(expString.substring(i, end));
					}

					i = end;
					continue;
				}
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}

	/**
	 * 把对oldRow行中列号不超过cc的单元格的引用改为对row行的引用
	 * @param expString String
	 * @param oldRow int
	 * @param row int
	 * @param cc int
	 * @return String
	 */
	public static String relativeRegulateString(String expString, int oldRow, int row, int cc) {
		// Renumbers references in row oldRow whose column is at most cc so they point at row
		// instead, with the column letters and '$' markers copied as written. Example with oldRow
		// 4, row 9, cc 5: A4 becomes A9, $E$4 becomes $E$9, and F4 and A5 stay.
		if (expString == null || expString.length() == 0 || expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				if (sb != null) sb.append(ch);
				i++;
			} else {
				int end = KeyWord.scanId(expString, i + 1);
				if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}

				// 找出列号后的$和行号开始的位置
				int refPos = -1;
				int rowPos = -1;
				for (int k = i + 1; k < end; ++k) {
					ch = expString.charAt(k);
					if (ch == '$') {
						refPos = k;
						rowPos = k + 1;
						break;
					} else if (isDigit(ch)) {
						rowPos = k;
						break;
					} else if (!isUpperLetter(ch)) {
						break;
					}
				}
				
				// 纯字母组合的不是单元格地址
				if (rowPos == -1) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				ch = expString.charAt(i);			
				if (ch == '$') {
					if (refPos == -1) { // $B1
						CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
						// The row must equal oldRow exactly; any other row, or a column beyond cc,
						// leaves the token untouched.
						if (cl == null || cl.getRow() != oldRow || cl.getCol() > cc) {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						}
						
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						sb.append(expString.substring(i, rowPos));
						sb.append(CellLocation.toRow(row));
						i = end;
						continue;
					} else { // $B$1
						int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
						int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
						
						// 不合法的，纯字母加$加字母开始的不一定是单元格地址
						if (c == -1 || rowIndex != oldRow || c > cc) {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						}
						
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						// The copied prefix here holds both '$' signs and the column, so only the
						// row digits are replaced.
						sb.append(expString.substring(i, rowPos));
						sb.append(CellLocation.toRow(row));
						i = end;
						continue;
					}
				} else if (refPos == -1) {
					CellLocation cl = CellLocation.parse(expString.substring(i, end));
					if (cl == null || cl.getRow() != oldRow || cl.getCol() > cc) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append(expString.substring(i, rowPos));
					sb.append(CellLocation.toRow(row));
					i = end;
					continue;
				} else {
					int colIndex = CellLocation.parseCol(expString.substring(i, refPos));
					int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
					
					// 不合法的，纯字母加$加字母开始的不一定是单元格地址
					if (colIndex == -1 || rowIndex != oldRow || colIndex > cc) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append(expString.substring(i, rowPos));
					sb.append(CellLocation.toRow(row));
					i = end;
					continue;
				}
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}

	/**
	 * 交换对col列和col1列的引用，只处理行号不超过r的单元格
	 * 
	 * @param expString String
	 * @param col int
	 * @param col1 int
	 * @param r int
	 * @return String
	 */
	public static String exchangeColString(String expString, int col, int col1, int r) {
		// Swaps references between columns col and col1 when the reference's row is at most r; '~'
		// column-only references are swapped whatever the row. Rows and '$' markers are kept.
		// Example col 2, col1 4, r 10: B3 becomes D3, $D$7 becomes $B$7, B11 stays, ~B becomes ~D.
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#') {
				if (sb != null) sb.append(ch);
				i++;
			} else {
				if (ch == '~') {
					int k = i + 1;
					int end = KeyWord.scanId(expString, k);
					if (k == end) {
						if (sb != null) sb.append(ch);
						i++;
						continue;
					} else {
						if (expString.charAt(k) == '$') {
							k++;
						}
						
						int cn = CellLocation.parseCol(expString.substring(k, end));
						// A column number below 1 is not a column reference: only '~' is copied,
						// and the following text is scanned again on the next pass.
						if (cn < 1) {
							if (sb != null) sb.append(ch);
							i++;
							continue;
						}
		
						if (cn == col) {
							if (sb == null) {
								sb = new StringBuffer(64);
								sb.append(expString.substring(0, i));
							}
							
							// substring(i, k) keeps '~' and any '$', and the column letters are
							// replaced by the partner column.
							sb.append(expString.substring(i, k));
							sb.append(CellLocation.toCol(col1));
							i = end;
							continue;
						} else if (cn == col1) {
							if (sb == null) {
								sb = new StringBuffer(64);
								sb.append(expString.substring(0, i));
							}
							
							sb.append(expString.substring(i, k));
							sb.append(CellLocation.toCol(col));
							i = end;
							continue;
						} else {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						}
					}
				}
				
				int end = KeyWord.scanId(expString, i + 1);
				if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				// 找出列号后的$和行号开始的位置
				int refPos = -1;
				int rowPos = -1;
				for (int k = i + 1; k < end; ++k) {
					ch = expString.charAt(k);
					if (ch == '$') {
						refPos = k;
						rowPos = k + 1;
						break;
					} else if (isDigit(ch)) {
						rowPos = k;
						break;
					} else if (!isUpperLetter(ch)) {
						break;
					}
				}
				
				// 纯字母组合的不是单元格地址
				if (rowPos == -1) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				ch = expString.charAt(i);			
				if (ch == '$') {
					if (refPos == -1) { // $B1
						CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
						// The row limit r applies only to full cell references, and only columns
						// col and col1 qualify.
						if (cl == null || cl.getRow() > r || (cl.getCol() != col && cl.getCol() != col1)) {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						} else {
							if (sb == null) {
								sb = new StringBuffer(64);
								sb.append(expString.substring(0, i));
							}
							
							// The parsed location's column is switched to the partner, and its
							// text, after the '$', replaces the token.
							if (cl.getCol() == col) {
								cl.setCol(col1);
							} else {
								cl.setCol(col);
							}
							
							sb.append('$');
							sb.append(cl.toString());
							i = end;
							continue;
						}
					} else { // $B$1
						int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
						if (CellLocation.parseRow(expString.substring(rowPos, end)) > r ||
								(c != col && c != col1)) {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						}
						
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						sb.append('$');
						if (c == col) {
							sb.append(CellLocation.toCol(col1));
						} else {
							sb.append(CellLocation.toCol(col));
						}
						
						// The second '$' and the row digits are copied from refPos, so only the
						// column letters change.
						sb.append(expString.substring(refPos, end));
						i = end;
						continue;
					}
				} else if (refPos == -1) {
					CellLocation cl = CellLocation.parse(expString.substring(i, end));
					if (cl == null || cl.getRow() > r || (cl.getCol() != col && cl.getCol() != col1)) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					if (cl.getCol() == col) {
						cl.setCol(col1);
					} else {
						cl.setCol(col);
					}
					
					sb.append(cl.toString());
					i = end;
					continue;
				} else {
					int c = CellLocation.parseCol(expString.substring(i, refPos));
					if (CellLocation.parseRow(expString.substring(rowPos, end)) > r ||
							(c != col && c != col1)) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					// B$1: the partner column is written, then the original '$' and row.
					if (c == col) {
						sb.append(CellLocation.toCol(col1));
					} else {
						sb.append(CellLocation.toCol(col));
					}
					
					sb.append(expString.substring(refPos, end));
					i = end;
					continue;
				}
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}

	/**
	 * 按rows中的新行号调整行引用，不处理~取列
	 * @param expString String
	 * @param rows int[]
	 * @param cc int
	 * @return String
	 */
	public static String relativeRegulateRowString(String expString, int []rows, int cc) {
		// Renumbers rows through a lookup table where rows[old] holds the new row for a reference
		// in row old, and index 0 is unused. An entry of zero or less, a row not below rows.length
		// or a column above cc leaves the reference unchanged. Example rows {0, 3, 1, 2}: A1
		// becomes A3, A2 becomes A1, $B$3 becomes $B$2, A4 stays. '~' and '#' are copied as single
		// characters.
		if (expString == null || expString.length() == 0 ||
				expString.startsWith(ErrorRefPrefix)) {
			return expString;
		}
		
		int ul = rows.length; // 可映射的行号上限
		StringBuffer sb = null;
		int len = expString.length();
		int i = 0;
		while (i < len) {
			char ch = expString.charAt(i);
			if (ch == '\'' || ch == '"') {
				int end = Sentence.scanQuotation(expString, i);
				if (end >=0) {
					end++;
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
				} else {
					if (sb != null) sb.append(expString.substring(i));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				if (sb != null) sb.append(ch);
				i++;
			} else {
				int end = KeyWord.scanId(expString, i + 1);
				if (end - i < 2 || (!isUpperLetter(ch) && ch != '$') || precededByDot(expString, i)) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}

				// 找出列号后的$和行号开始的位置
				int refPos = -1;
				int rowPos = -1;
				for (int k = i + 1; k < end; ++k) {
					ch = expString.charAt(k);
					if (ch == '$') {
						refPos = k;
						rowPos = k + 1;
						break;
					} else if (isDigit(ch)) {
						rowPos = k;
						break;
					} else if (!isUpperLetter(ch)) {
						break;
					}
				}
				
				// 纯字母组合的不是单元格地址
				if (rowPos == -1) {
					if (sb != null) sb.append(expString.substring(i, end));
					i = end;
					continue;
				}
				
				ch = expString.charAt(i);			
				if (ch == '$') {
					if (refPos == -1) { // $B1
						CellLocation cl = CellLocation.parse(expString.substring(i + 1, end));
						// A failed parse becomes row 0, which fails the first test, so cl.getCol()
						// is only reached with a parsed location.
						int rowIndex = cl == null ? 0 : cl.getRow();
						if (rowIndex <= 0 || rowIndex >= ul || rows[rowIndex] <= 0 || cl.getCol() > cc) {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						}
						
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						sb.append(expString.substring(i, rowPos));
						// Column text and '$' markers are kept; only the row digits come from the
						// table.
						sb.append(CellLocation.toRow(rows[rowIndex]));
						i = end;
						continue;
					} else { // $B$1
						int c = CellLocation.parseCol(expString.substring(i + 1, refPos));
						int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
						// The bounds tests run before rows[rowIndex], so the table is indexed only
						// within 1..ul-1.
						if (c == -1 || rowIndex <= 0 || rowIndex >= ul || rows[rowIndex] <= 0 || c > cc) {
							if (sb != null) sb.append(expString.substring(i, end));
							i = end;
							continue;
						}
						
						if (sb == null) {
							sb = new StringBuffer(64);
							sb.append(expString.substring(0, i));
						}
						
						sb.append(expString.substring(i, rowPos));
						sb.append(CellLocation.toRow(rows[rowIndex]));
						i = end;
						continue;
					}
				} else if (refPos == -1) {
					CellLocation cl = CellLocation.parse(expString.substring(i, end));
					int rowIndex = cl == null ? 0 : cl.getRow();
					if (rowIndex <= 0 || rowIndex >= ul || rows[rowIndex] <= 0 || cl.getCol() > cc) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append(expString.substring(i, rowPos));
					sb.append(CellLocation.toRow(rows[rowIndex]));
					i = end;
					continue;
				} else {
					int c = CellLocation.parseCol(expString.substring(i, refPos));
					int rowIndex = CellLocation.parseRow(expString.substring(rowPos, end));
					if (c == -1 || rowIndex <= 0 || rowIndex >= ul || rows[rowIndex] <= 0 ||
							c > cc) {
						if (sb != null) sb.append(expString.substring(i, end));
						i = end;
						continue;
					}
					
					if (sb == null) {
						sb = new StringBuffer(64);
						sb.append(expString.substring(0, i));
					}
					
					sb.append(expString.substring(i, rowPos));
					sb.append(CellLocation.toRow(rows[rowIndex]));
					i = end;
					continue;
				}
			}
		}
		
		if (sb == null) {
			return expString;
		} else {
			return sb.toString();
		}
	}
}
