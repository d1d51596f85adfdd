/*
 * Stores a column of DMBGObject values and answers distinct-count, middle-row and per-group
 * quantile queries over them. Values are buffered in memData until max_seq_size rows arrive.
 * divide then sorts them and cuts them into segments that never split a run of equal values. From
 * those segments it builds a binary tree of DMBGNode, whose leaves either keep one repeated value
 * with a count or write their rows to a disk column through an open writer. Once root exists, new
 * values go to root.add, and pending writers are finished before data is read. The Iterator walks
 * the leaves in sorted order, and its group methods treat rows that share index and index2 as one
 * group.
 */
package com.brirotec.dm.table;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

public class DMBGColumn {
	/**
	 * Row limit for memData before the tree is built, and the largest segment divide makes; divide
	 * also uses one hundredth of it (41943 with the default 4194304) as the run length that earns
	 * its own segment.
	 */
	public int max_seq_size = 4 * 1024 * 1024;
	/**
	 * Null while all data still sits in memData; every method branches on this to choose the
	 * in-memory or tree path.
	 */
	protected DMBGNode root = null;
	/**
	 * Distinct-value count filled in by calculate; the tree path adds to it with += rather than
	 * assigning.
	 */
	protected int resICount = 0;
	/**
	 * Middle row found by calculate, at 1-based position (total + 1) / 2.
	 */
	protected DMBGObject resMiddle = null;
	protected Sequence memData = null;
	protected DMBGTable table = null;

	public DMBGColumn(DMBGTable table) {
		this.table = table;
	}

	/**
	 * Walks the leaves left to right; curNode is the current leaf, stack holds its ancestors with
	 * the parent on top, and seq holds the sorted rows of a disk leaf or of memData.
	 */
	public class Iterator {
		DMBGNode curNode = null;
		Stack stack = null;
		Sequence seq = null;
		int iterReadCount = 0;// number of values returned so far
		int nodeReadCount = 0;// read position inside the current node

		public boolean hasNext() throws IOException, Exception {
			// skip sets curNode to root once the last leaf is passed, so root doubles as the end
			// marker.
			if (root != null && root == curNode)
				return false;
			// A null stack means skip has never run; the first skip loads the leftmost leaf or
			// sorts memData.
			if (curNode == null && stack == null) {// initiation
				skip();
			}

			if (seq != null) {
				if (nodeReadCount < seq.length())
					return true;
				else
					skip();
			}

			// A leaf without a disk column yields its single value mid once for each of its count
			// rows.
			if (curNode != null && curNode.count > 0) {
				if (nodeReadCount < curNode.count)
					return true;
				else
					skip();
			}

			if (root != curNode)
				return true;

			return false;
		}

		public DMBGObject next() throws IOException, Exception {
			// The boundary condition judgment
			if (root != null && root == curNode)
				return null;
			if (curNode == null && stack == null) {// first read
				skip();
				if (curNode == null && seq == null)
					return null;
			}

			if (seq != null) {
				if (nodeReadCount < seq.length()) {
					// Sequence positions are 1-based, so read position nodeReadCount maps to
					// element nodeReadCount + 1.
					DMBGObject obj = (DMBGObject) seq.get(nodeReadCount + 1);
					nodeReadCount++;
					iterReadCount++;
					return obj;
				} else {
					skip();
				}
			}

			if (curNode != null && curNode.count > 0) {
				if (nodeReadCount < curNode.count) {
					nodeReadCount++;
					iterReadCount++;
					return curNode.mid;
				} else {
					skip();
				}
			}

			// Reached only after skip moved to a new leaf; the first row of that leaf is returned
			// here.
			if (seq != null) {
				nodeReadCount++;
				iterReadCount++;
				return (DMBGObject) seq.get(1);
			}

			if (root != curNode) {
				nodeReadCount++;
				iterReadCount++;
				return curNode.mid;
			}
			return null;
		}

		// Iterative return a set of different values in the column
		public int iCountNextGroup() throws IOException, Exception {

			// Counts distinct values in the current group (rows sharing index and index2), leaving
			// the iterator at the first row of the next group.
			if (!hasNext())// Determine whether there are more
				return 0;

			int count = 0;// The number of different
			DMBGObject cmpObj = null;
			DMBGObject obj;
			while (true) {
				// A leaf without a disk column is one value, so it adds one and moves on unless it
				// belongs to another group.
				if (curNode != null && curNode != root && curNode.column == null) {
					if (cmpObj != null && curNode.mid.compareIndex(cmpObj) != 0)
						return count;
					count++;
					cmpObj = curNode.mid;

					skip();
					continue;
				}

				if (seq != null) {
					if (cmpObj == null) {
						cmpObj = (DMBGObject) seq.get(nodeReadCount + 1);
						nodeReadCount++;
						count++;
					}

					for (int i = nodeReadCount + 1; i <= seq.length(); i++) {
						obj = (DMBGObject) seq.get(i);
						// A change of index or index2 ends the group; the rows already counted
						// stay consumed.
						if (obj.index != cmpObj.index
								|| obj.index2 != cmpObj.index2)
							return count;

						// Rows in seq are sorted, so a new value is counted only where compare
						// reports a change from the previous one.
						if (obj.compare(cmpObj) != 0) {
							count++;
							cmpObj = obj;
						}

						nodeReadCount++;
					}

					skip();
				}

				// A null curNode or the root sentinel means the data is exhausted.
				if (curNode == null || curNode == root)
					return count;
			}
		}

		protected Sequence transDMSeqToDBObj(Sequence seq) {
			Sequence resSeq = new Sequence();
			DMBGObject o;
			o = new DMBGObject();
			for (int i = 0; i < seq.length(); i++) {
				o = (DMBGObject) seq.get(i + 1);
				resSeq.add(o.objData);
			}
			return resSeq;
		}

		protected Object medianDMBGObject(Sequence seq, int start, int end,
				int k, int n) {
			Sequence resSeq = null;
			double vset = 0;

			// k 0 with n of 2 or more asks for all n - 1 cut points, collected in resSeq.
			if (2 <= n && k == 0) {
				resSeq = new Sequence();
			} else if (n == 0 && k == 0) {// median==median(0,0)
				n = 1;
				k = 2;
			}

			Object firObj = null;
			Object secObj = null;
			int len = end - start + 1;

			try {
				if (resSeq == null) {
					// A position past the end of seq is clamped to its last element.
					if ((start + len * k / n - 1) >= seq.length()) {
						firObj = seq.get(seq.length());
						return ((DMBGObject) firObj).objData;
					} else if ((len * k % n) != 0) {
						firObj = seq.get(start + len * k / n);
						return ((DMBGObject) firObj).objData;
					} else {
						firObj = seq.get(start + len * k / n - 1);
						secObj = seq.get(start + len * k / n);
						return Variant.divide(Variant.add(
								((DMBGObject) firObj).objData,
								((DMBGObject) secObj).objData), 2);
					}

				} else {
					for (int i = 1; i < n; i++) {
						if ((start + len * i / n - 1) >= seq.length()) {
							firObj = seq.get(seq.length());
							resSeq.add(((DMBGObject) firObj).objData);
						} else if ((len * i % n) != 0) {
							firObj = seq.get(start + len * i / n);
							resSeq.add(((DMBGObject) firObj).objData);
						} else {
							firObj = seq.get(start + len * i / n - 1);
							secObj = seq.get(start + len * i / n);
							Object obj = Variant.divide(Variant.add(
									((DMBGObject) firObj).objData,
									((DMBGObject) secObj).objData), 2);
							resSeq.add(obj);
						}
					}
					return resSeq;
				}
			} catch (Exception e) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(
						"median" + mm.getMessage("function.invalidParam"));
			}

		}

		/**
		 * Returns the k/n quantile of the current group, or a Sequence of all n - 1 cut points
		 * when k is 0. Afterwards the iterator is positioned at the next group.
		 */
		public Object medianNextGroup(int k, int n) throws IOException,
				Exception {

			// startNode is the node the group starts in;
			// endNode is the node the group ends in;
			// endSeq holds the data of endNode when it is stored on disk;
			// leftCount is the data count from the start node up to the common parent;
			// rightCount is the data count from the common parent down to endNode
			DMBGNode endNode, proNode;
			Sequence endSeq, proSeq;
			int endReadCount = 0, proReadCount = 0;
			int dataCount = 0;
			Stack proStack, endStack;
			proSeq = endSeq = null;
			endNode = proNode = null;
			proStack = endStack = null;

			if (!hasNext())// Determine whether there are more
				return null;

			Sequence resSeq = null;// return the median result;
			double vset = 0;

			if (2 <= n && k == 0) {
				resSeq = new Sequence();
			} else if (n == 0 && k == 0) {// median==median(0,0)
				n = 2;
				k = 1;
			}

			// Data held only in memory: compute the result directly.
			if (seq != null && (root == null)) {
				DMBGObject cmpObj = (DMBGObject) seq.get(nodeReadCount + 1);
				int set = 0;
				for (int i = nodeReadCount; i < seq.length(); i++) {
					DMBGObject obj = (DMBGObject) seq.get(i + 1);
					if (obj.index != cmpObj.index
							|| obj.index2 != cmpObj.index2) {
						// i is 0-based, so the group occupies 1-based positions nodeReadCount + 1
						// through i; set stays 0 when the group runs to the end.
						set = i;
						break;
					}
				}
				Object obj = null;
				if (set != 0) {
					obj = medianDMBGObject(seq, nodeReadCount + 1, set, k, n);
				} else {
					set = seq.length();
					obj = medianDMBGObject(seq, nodeReadCount + 1,
							seq.length(), k, n);
				}
				nodeReadCount = set;// the next call starts at the following group
				return obj;
			}

			/*
			 * The group starts either in a node whose values are all equal
			 * (seq==null) or in a disk block (seq!=null)
			 */
			DMBGNode startNode = curNode;// start node
			DMBGObject cmpObj = null;
			Object res = null;
			if (seq != null) {
				cmpObj = (DMBGObject) seq.get(nodeReadCount + 1);// first value of the group
			} else {// seq==null
				cmpObj = curNode.mid;
			}

			// Walk up to the node where the group can end
			Stack upStack = (Stack) stack.clone();
			DMBGNode prvNode = (DMBGNode) upStack.pop();
			DMBGNode node = curNode;
			while (prvNode != root
					&& (node != prvNode.left || prvNode.mid.index == cmpObj.index
							&& prvNode.mid.index2 == cmpObj.index2)) {
				node = prvNode;
				prvNode = (DMBGNode) upStack.pop();
			}

			DMBGNode rootNode = null;// Common parent node of the start and end nodes
			Stack downStack = (Stack) upStack.clone();

			// If the stopping ancestor's separator is in the group, the group reaches into its
			// right subtree and the search descends from it. Otherwise it descends from the left
			// child reached by the climb.
			if (prvNode.mid.index == cmpObj.index
					&& prvNode.mid.index2 == cmpObj.index2) {
				rootNode = prvNode;
				node = prvNode;
			} else {
				upStack.push(prvNode);
				rootNode = node;
			}
			// Descends to the last leaf that can hold the group, going right whenever the
			// separator's index pair is not greater than the group's.
			while (node.left != null) {
				downStack.push(node);
				// A right child without mid, which is how divide builds a disk leaf, is entered
				// without a comparison and ends the descent.
				if (node.right.mid == null) {
					node = node.right;
					break;
				}
				int cmp = node.mid.compareIndex(cmpObj);
				if (cmp <= 0) {
					node = node.right;
				} else {
					node = node.left;
				}
			}
			endNode = node;// find the end node

			// The group ends in the leaf it starts in: a single-value leaf returns its value, and
			// a disk leaf is scanned like the in-memory case.
			if (endNode == curNode) {
				if (node.column == null) {
					skip();
					return node.mid;
				}
				int set = 0;
				for (int i = nodeReadCount; i < seq.length(); i++) {
					DMBGObject obj = (DMBGObject) seq.get(i + 1);
					if (obj.index != cmpObj.index
							|| obj.index2 != cmpObj.index2) {
						set = i;
						break;
					}
				}
				Object obj = null;
				if (set != 0) {
					obj = medianDMBGObject(seq, nodeReadCount + 1, set, k, n);
				} else {
					set = seq.length();
					obj = medianDMBGObject(seq, nodeReadCount + 1,
							seq.length(), k, n);
				}
				nodeReadCount = set;// the next call starts at the following group
				return obj;
			}

			// Calculate the number of rows of the group in the start node
			int startCount = 0;
			// Group rows in the start leaf: all of a single-value leaf, or the unread rest of a
			// disk leaf.
			if (curNode.column == null) {
				startCount = curNode.count;
			} else {
				startCount = (seq.length() - nodeReadCount);
			}

			int endCount = 0;
			endNode = node;
			if (endNode.column != null) {
				// loadNodeData also resets the iterator's nodeReadCount to 0 as a side effect.
				endSeq = loadNodeData(endNode);
				// Only the leading rows of the end leaf that match the group's index pair belong
				// to the group.
				for (int i = 0; i < endSeq.length(); i++) {
					DMBGObject obj = (DMBGObject) endSeq.get(i + 1);
					if (cmpObj.index != obj.index
							|| cmpObj.index2 != obj.index2)
						break;
					endCount++;
				}
			} else {
				endCount = endNode.count;
			}

			endReadCount = endCount;
			int rightCount = endCount;
			int leftCount = startCount;

			// Number of cut points to produce: n - 1 when all are asked for, else one.
			int loop = (k == 0 ? n - 1 : 1);

			upStack = (Stack) stack.clone();
			endStack = (Stack) downStack.clone();
			node = endNode;
			prvNode = (DMBGNode) downStack.pop();
			// Climbing from the end leaf to the common parent, each step taken from a right child
			// adds the rows of the left sibling, all of which lie inside the group.
			while (rootNode != prvNode) {
				if (prvNode.right == node)
					rightCount += prvNode.left.count;
				node = prvNode;
				prvNode = (DMBGNode) downStack.pop();
			}

			node = startNode;
			prvNode = (DMBGNode) upStack.pop();
			// Symmetrically, climbing from the start leaf adds each right sibling's rows.
			while (rootNode != prvNode) {
				if (prvNode.left == node)
					leftCount += prvNode.right.count;
				node = prvNode;
				prvNode = (DMBGNode) upStack.pop();
			}

			dataCount = leftCount + rightCount;// number of rows in the group

			// Offsets are counted from the start of the group. Example: 10 rows with k = 1, n = 2
			// divide evenly, so offFirst = 4 and offSecond = 5 and the two values are averaged.
			// With 9 rows, 9 % 2 = 1, so both offsets are 4 and one value is used. k == n selects
			// the last row.
			int offFirst = 0, offSecond = 0;
			int sepSet = 0;
			if (k == 0) {
				sepSet = 1;
			} else {
				sepSet = k;
			}
			// k equal to n asks for the maximum, the last row of the group.
			if (sepSet == n) {

				offFirst = dataCount - 1;
				offSecond = offFirst;

			} else {

				if (dataCount * sepSet % n > 0) {
					offFirst = (dataCount * sepSet / n);
					offSecond = (dataCount * sepSet / n);
				} else {
					offFirst = (dataCount * sepSet / n) - 1;
					offSecond = offFirst + 1;
				}

			}

			int proPrevSet = 0;
			proStack = (Stack) stack.clone();
			// i is the next cut index. proPrevSet remembers the last offset read, so the next skip
			// only advances by the difference.
			for (int i = 2; i <= (loop + 1); i++) {

				// dataCount - offFirst is the number of group rows from the offset to the group
				// end. If endNode holds fewer group rows than that, the iterator skips forward;
				// otherwise it indexes endNode's loaded data directly.
				if ((dataCount - offFirst) > endCount) {
					// The offset lies before the rows of the end leaf, so the iterator is moved
					// forward offFirst - proPrevSet rows.
					skip(offFirst - proPrevSet);
				} else {
					curNode = endNode;
					seq = endSeq;
					nodeReadCount = endReadCount - (dataCount - offFirst);
				}

				if (curNode.column != null) {
					res = ((DMBGObject) seq.get(nodeReadCount + 1)).objData;
					// Uneven offsets mean an even split: the following row is read through next()
					// and the two values are averaged.
					if (offFirst != offSecond) {
						nodeReadCount++;
						res = Variant.divide(
								Variant.add(next().objData, res), 2);
					}
				} else {
					res = curNode.mid.objData;
				}

				// For a single quantile the iterator is restored to the end leaf, just past the
				// group, so the next call starts at the next group.
				if (resSeq == null) {
					stack = endStack;
					curNode = endNode;
					seq = endSeq;
					nodeReadCount = endReadCount;
					return res;
				} else {
					resSeq.add(res);
				}

				proPrevSet = offSecond;
				// Example for the next cut: 10 rows, n 4, i 2 gives 20 % 4 = 0, so offsets 4 and 5
				// are averaged; i 3 gives 30 % 4 = 2, so offset 7 is used alone.
				if (dataCount * (i) % n > 0) {
					offFirst = (dataCount * (i) / n);
					offSecond = (dataCount * (i) / n);
				} else {
					offFirst = (dataCount * (i) / n) - 1;
					offSecond = offFirst + 1;
				}

			}

			curNode = endNode;
			seq = endSeq;
			nodeReadCount = endReadCount;
			stack = endStack;
			return resSeq;
		}

		/**
		 * Returns the in-order leaf after node using the given ancestor stack, or the leftmost
		 * leaf when node is null; null means no tree or the end was passed.
		 */
		protected DMBGNode getNextNode(Stack stack, DMBGNode node) {
			if (root == null)
				return null;
			DMBGNode temp;
			if (node == null) {
				temp = root;
				stack.push(temp);
				while (true) {
					if (temp.left == null) {
						return temp;
					} else {
						temp = temp.left;
						stack.push(temp);
					}
				}
			} else {
				DMBGNode preNode = null;
				DMBGNode tempNode = node;
				preNode = (DMBGNode) stack.pop();
				while (true) {
					// Climbs past every ancestor reached from its right side; reaching root that
					// way means node was the last leaf.
					if (tempNode == preNode.right) {
						tempNode = preNode;
						if (root == tempNode)
							return null;
						preNode = (DMBGNode) stack.pop();
					} else {
						break;
					}
				}
				stack.push(preNode);
				while (true) {
					if (tempNode.left == null) {
						return tempNode;
					} else {
						stack.push(tempNode);
						tempNode = tempNode.left;
					}
				}
			}
		}

		// Read the disk data into memory
		protected Sequence loadNodeData(DMBGNode node) throws IOException,
				Exception {
			// The writer is finished before reading so that every row written to this leaf can be
			// read back.
			if (node.writer != null) {
				node.writer.finish();
				node.writer = null;
			}
			Sequence temp = new Sequence();
			DMDataColReader reader = new DMDataColReader(node.column);
			for (int i = 0; i < node.count; i++) {
				DMBGObject obj = new DMBGObject();
				obj.load(reader);
				temp.add(obj);
			}
			// Disk rows are sorted after loading, so positions within seq follow the same order as
			// memData.
			temp.sort("o");
			nodeReadCount = 0;
			return temp;
		}

		// Move to the next leaf node
		protected void skip() throws IOException, Exception {
			// Without a tree, the first call sorts memData and serves it as one sequence; any
			// later call ends the data by clearing seq.
			if (root == null) {
				if (stack == null && memData != null) {// first read of in-memory data
					stack = new Stack();
					memData.sort("o");
					seq = memData;
				} else {
					seq = null;
				}
				curNode = null;
				nodeReadCount = 0;
				return;
			}
			DMBGNode node;
			DMBGNode prvNode;
			if (stack == null) {// read first node
				stack = new Stack();
				node = root;
				// The leftmost leaf holds the smallest values; its ancestors are pushed, but the
				// leaf itself is not.
				while (node.left != null) {
					stack.push(node);
					node = node.left;
				}
				curNode = node;
				if (node.column == null) {
					seq = null;
					nodeReadCount = 0;
				} else {
					seq = loadNodeData(curNode);
				}
				return;
			}

			node = curNode;
			prvNode = (DMBGNode) stack.pop();
			while (node != null) {
				// The first ancestor reached from its left side has the next leaf somewhere in its
				// right subtree.
				if (node == prvNode.left) {
					stack.push(prvNode);
					stack.push(prvNode.right);
					curNode = prvNode.right;
					break;
				} else if (prvNode == root && node == prvNode.right) {
					curNode = root;
					seq = null;
					nodeReadCount = 0;
					return;
				} else {
					node = prvNode;
					prvNode = (DMBGNode) stack.pop();
				}
			}

			while (curNode.left != null) {
				curNode = curNode.left;
				stack.push(curNode);
			}

			// The descent pushed the leaf itself; it is popped so the stack again ends with the
			// parent.
			stack.pop();
			if (curNode.column == null) {
				nodeReadCount = 0;
				seq = null;
			} else {
				seq = loadNodeData(curNode);

			}
		}

		/**
		 * Skip the specified number of rows
		 * 
		 * @param off
		 * @throws IOException
		 * @throws Exception
		 */
		public void skip(int off) throws IOException, Exception {
			// Example: a leaf of 100 rows read up to 90 with off 30 gives 120, which is past the
			// leaf, so off becomes 20 rows counted from the next leaf.
			if (off + nodeReadCount < curNode.count) {// still inside the current node
				nodeReadCount += off;
				return;
			}
			off -= (curNode.count - nodeReadCount);
			DMBGNode node = curNode;
			DMBGNode prvNode = (DMBGNode) stack.pop();
			while (node != null) {
				if (node == prvNode.left) {
					// The right sibling's subtree holds the target row, so the descent continues
					// there.
					if (prvNode.right.count > off) {
						stack.push(prvNode);
						node = prvNode.right;
						stack.push(node);
						break;
					} else if (prvNode == root) {
						if (off < prvNode.right.count) {
							stack.push(node);
							node = prvNode;
							break;
						} else {
							curNode = root;
							seq = null;
							nodeReadCount = 0;
							return;
						}
					} else {
						// The whole right subtree is skipped, and its rows come off the remaining
						// offset.
						off -= prvNode.right.count;
						node = prvNode;
						prvNode = (DMBGNode) stack.pop();
					}
				} else {
					if (prvNode == root && node == prvNode.right) {
						// reached the end of the tree
						curNode = root;
						seq = null;
						nodeReadCount = 0;
						return;
					} else {
						node = prvNode;
						prvNode = (DMBGNode) stack.pop();
					}
				}
			}

			while (node.left != null) {
				// Subtree counts steer the descent: go left if the row falls within the left
				// subtree, else subtract the left subtree's rows and go right.
				if (off < node.left.count) {
					node = node.left;
					stack.push(node);
				} else {
					off -= node.left.count;
					node = node.right;
					stack.push(node);
				}
			}
			stack.pop();
			curNode = node;
			if (curNode.column == null) {
				seq = null;
			} else {
				seq = loadNodeData(curNode);
			}
			// What is left of off is the read position inside the landing leaf.
			nodeReadCount = off;
		}

	}
	

	public Iterator getIterator() {
		try {
			// Pending disk writes must be completed before reading; on failure no iterator is
			// returned and the stack trace is printed.
			finishWrite();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new Iterator();
	}

	public void add(DMBGObject obj) throws Exception {
		// First insert the data into memory;The disk data is written when it
		// reaches a certain amount.
		if (root == null) {
			if (memData == null)
				memData = new Sequence();
			memData.add(obj);
			// When the buffer reaches the limit, it is sorted into the tree and dropped; later
			// values go through root.add.
			if (memData.length() >= getMaxSeqSize()) {
				divide();
				memData = null;
			}
		} else {
			root.add(obj);
		}

	}

	public void add(Sequence seq) throws Exception {
		// Only valid on an empty column; the given sequence becomes memData and is divided at
		// once, whatever its size.
		if (memData != null || root != null)
			throw new Exception("DMBGColumn.add表里有数据的时候不能调用该函数");
		if (seq == null)
			throw new Exception("DMBGColumn.add参数错误");
		memData = seq;
		divide();
	}

	// Get the block data records
	public int getRecordCount() {
		if (root == null)
			return memData == null ? 0 : memData.length();
		// Once the tree exists, root.count is the row total.
		return root.count;
	}

	// Finish the pending writes of all disk blocks
	public void finishWrite() throws IOException, Exception {
		if (root == null)
			return;
		DMBGNode node = root;
		DMBGNode prvNode;
		Stack stack = new Stack();
		// Iterative in-order walk over every node so that each open writer is finished.
		while (node != null) {
			stack.push(node);
			node = node.left;
		}
		node = (DMBGNode) stack.pop();
		prvNode = null;
		while (node != null) {
			if (node.writer != null) {
				node.writer.finish();
				node.writer = null;
			}
			if (stack.isEmpty())
				return;
			prvNode = (DMBGNode) stack.pop();
			// Climb while coming back from a right child; finishing root's right side ends the
			// walk.
			while (node == prvNode.right) {
				if (root == prvNode) {
					if (node == root.right)
						return;
				}
				node = prvNode;
				prvNode = (DMBGNode) stack.pop();
			}
			node = prvNode.right;
			stack.push(prvNode);
			while (node.left != null) {
				stack.push(node);
				node = node.left;
			}
		}
	}

	public void calculate(boolean icount, boolean middle) throws IOException,
			Exception {
		if (root == null) {
			calmem(icount, middle);
		} else {
			calculate(root, icount, middle, 0, root.count);
		}
	}

	protected void calmem(boolean icount, boolean middle) {
		if (memData == null || memData.length() == 0)
			return;
		memData.sort("o");
		// Middle of the sorted buffer at 1-based position (len + 1) / 2; for both 9 and 10 rows
		// that is row 5.
		resMiddle = (DMBGObject) memData.get((memData.length() + 1) / 2);
		if (icount) {
			DMBGObject objCmp = (DMBGObject) memData.get(1);
			DMBGObject obj = null;
			// The first value starts the count at 1, and comparing it with itself adds nothing.
			int count = 1;
			for (int i = 0; i < memData.length(); i++) {
				obj = (DMBGObject) memData.get(i + 1);
				if (obj.compare(objCmp) != 0) {
					count++;
					objCmp = obj;
				}
			}
			resICount = count;
		}
	}

	/**
	 * left is the number of rows before this subtree. The middle is at row (total + 1) / 2; for total 10
	 * that is row 5. Distinct counting visits every leaf, while a middle-only search follows just
	 * the side that holds the middle.
	 */
	protected void calculate(DMBGNode node, boolean icount, boolean middle,
			int left, int total) throws IOException, Exception {
		boolean lm = false, rm = false;
		if (node.left != null) {
			if (middle) {
				// The left side is chosen whenever its rows reach the middle row, including when
				// they end exactly on it.
				if (left + node.left.count > (total + 1) / 2) {
					lm = true;
				} else if (left + node.left.count == (total + 1) / 2) {
					lm = true;
				} else {
					rm = true;
				}
			}
			// Distinct counting needs every leaf, so both children are visited, and only the side
			// holding the middle is searched for it.
			if (icount) {
				calculate(node.left, icount, lm, left, total);
				calculate(node.right, icount, rm, left + node.left.count, total);
			} else {
				if (lm)
					calculate(node.left, icount, lm, left, total);
				if (rm)
					calculate(node.right, icount, rm, left + node.left.count,
							total);
			}
		} else {
			if (icount || middle) {
				if (node.column != null) {
					if (node.writer != null) {
						node.writer.finish();
						node.writer = null;
					}
					resICount += countValue(node.column, icount, middle, left,
							total);
				} else {
					// Example: total 10 gives middle row 5; a leaf with left 3 and count 4 holds
					// rows 4 to 7, so its value is the middle.
					if (left < (total + 1) / 2 && left + node.count >= (total + 1) / 2) {
						resMiddle = node.mid;
					}
					// A leaf without a disk column holds one value and adds exactly one to the
					// distinct count.
					resICount++;
				}
			}
		}
	}

	/**
	 * Reads a disk block in its stored order. It counts rows that differ from the last distinct
	 * one and, while middle is set, records the row at the middle position.
	 */
	protected int countValue(DMDataColumn col, boolean icount, boolean middle,
			int left, int total) throws IOException, Exception {
		DMDataColReader reader = new DMDataColReader(col);
		int difCount = 0;
		DMBGObject obj = null, objr;
		int i = 0;
		while (reader.hasNext()) {
			objr = new DMBGObject();
			objr.load(reader);
			// Counts rows from left and records the row at position (total + 1) / 2, once.
			if (middle) {
				left++;
				if (left == (total + 1) / 2) {
					resMiddle = objr;
					middle = false;
				}
			}

			if (i == 0 && obj == null && objr == null) {
				difCount++;
				i++;
				continue;
			} else if (i != 0 && obj == null && objr == null) {
				i++;
				continue;
			} else if (obj == null && objr != null) {
				obj = objr;
				difCount++;
				i++;
				continue;
			} else if (obj.equals(objr)) {
				i++;
				continue;
			} else {
				obj = objr;
				difCount++;
				i++;
				continue;
			}
		}
		return difCount;
	}

	/**
	 * Same scan as the version above, without tracking the middle.
	 */
	protected int countValue(DMDataColumn col) throws IOException, Exception {
		DMDataColReader reader = new DMDataColReader(col);
		int difCount = 0;
		DMBGObject obj = null, objr;
		int i = 0;
		while (reader.hasNext()) {
			objr = new DMBGObject();
			objr.load(reader);

			if (i == 0 && obj == null && objr == null) {
				difCount++;
				i++;
				continue;
			} else if (i != 0 && obj == null && objr == null) {
				i++;
				continue;
			} else if (obj == null && objr != null) {
				difCount++;
				i++;
				continue;
			} else if (obj != null && objr == null) {
				difCount++;
				i++;
				continue;
			} else if (obj.equals(objr)) {
				i++;
				continue;
			} else {
				obj = objr;
				difCount++;
				i++;
				continue;
			}
		}
		return difCount;
	}

	public int resICount() {
		return resICount;
	}

	public Object resMiddle() {
		return resMiddle;
	}

	protected void divide() throws Exception {
		memData.sort("o");
		// The table's block file is created the first time a column spills to disk.
		if (table.getBlockFile() == null) {// create the block file on first use
			table.initByFile(table.strFileName, true);
		}
		divide(memData);
	}

	// 按照最大段的大小，将内存中的数据顺序切成段，同一段不切开，
	// 满段后开始新的段
	protected void divide(Sequence seq) throws Exception {

		ArrayList<TempSeqNode> seqList = new ArrayList<TempSeqNode>();

		int count = 0;
		// count is the rows gathered into the current segment; repeatCount is the length of the
		// current run of equal values.
		int repeatCount = 0;
		int start = 1;
		TempSeqNode node;
		DMBGObject obj, objCmp;

		objCmp = (DMBGObject) seq.get(1);
		for (int i = 1; i <= seq.length(); i++) {
			obj = (DMBGObject) seq.get(i);
			if (obj.compare(objCmp) != 0) {
				// Example with max 1000 (threshold 10): values a, b, c then twelve d and then e;
				// at e, count is 15 and repeatCount 12, giving a segment of rows 1-3 and a segment
				// of rows 4-15.
				if (repeatCount >= getMaxSeqSize() / 100) {
					if (count != repeatCount) {
						// the values before the repeated run form their own segment
						node = new TempSeqNode();
						node.start = start;
						node.count = count - repeatCount;
						node.end = start + node.count - 1;
						seqList.add(node);
					}

					node = new TempSeqNode();
					node.start = i - repeatCount;
					node.count = repeatCount;
					node.end = node.start + node.count - 1;
					seqList.add(node);

					count = 0;
					start = i;
				} else if (count >= getMaxSeqSize()) {
					node = new TempSeqNode();
					node.start = start;
					node.count = count;
					node.end = start + node.count - 1;
					seqList.add(node);
					count = 0;
					start = i;
				}

				count++;
				repeatCount = 1;
				objCmp = obj;
			} else {
				count++;
				repeatCount++;
			}
		}

		// The scan ends without a value change, so the last run or the remaining rows are closed
		// here.
		if (repeatCount >= getMaxSeqSize() / 100) {
			if (count != repeatCount) {
				// the values before the repeated run form their own segment
				node = new TempSeqNode();
				node.start = start;
				node.count = count - repeatCount;
				node.end = start + node.count - 1;
				seqList.add(node);
			}
			node = new TempSeqNode();
			node.start = seq.length() - repeatCount + 1;
			node.count = repeatCount;
			node.end = node.start + node.count - 1;
			seqList.add(node);
		} else {
			node = new TempSeqNode();
			node.start = start;
			node.count = count;
			node.end = start + node.count - 1;
			seqList.add(node);
		}

		// The tree is built over the segment list; total is memData's length, which equals seq
		// whenever divide() is the caller.
		root = new DMBGNode();
		divide(root, seq, seqList, 0, seqList.size() - 1,
				memData.length());
	}

	// Recursive classification
	protected void divide(DMBGNode node, Sequence seq,
			ArrayList<TempSeqNode> list, int start, int end, int total)
			throws Exception {

		int nodeCount;
		TempSeqNode seqStart = list.get(start);
		TempSeqNode seqEnd = list.get(end);

		if (start == end) {
			DMBGObject objStart = (DMBGObject) seq.get(seqStart.start);// first record of the block
			DMBGObject objEnd = (DMBGObject) seq.get(seqStart.end);// last record of the block

			// A segment of a single value needs no disk storage, because mid and count describe
			// it.
			if (objStart.compare(objEnd) == 0) {
				// All the data is the same, only the value and count are kept
				node.mid = (DMBGObject) seq.get(seqStart.start);
				node.count = seqStart.end - seqStart.start + 1;
			} else {
				// Generate disk files
				node.column = table.addColumn();
				node.table = table;
				// The writer stays open after the rows are written; finishWrite or loadNodeData
				// finishes it later.
				node.writer = new DMDataColWriter(node.column);
				node.count = addData(node.writer, seq, seqStart.start, seqEnd.end);
			}

			node.table = table;
			node.vcolumn = this;
			return;
		}

		int count = 0;
		for (int i = start; i <= end; i++) {
			nodeCount = list.get(i).count;
			count += nodeCount;
			// Segments are gathered until they hold at least half the rows. Example: 30, 30 and 40
			// rows (total 100) split after the second, leaving 60 rows on the left and 40 on the
			// right.
			if (count < total / 2)
				continue;

			// If half is only reached at the last segment, that segment alone goes right so that
			// neither side is empty.
			if (i == end) {
				node.right = new DMBGNode();
				divide(node.right, seq, list, end, end, nodeCount);
				node.left = new DMBGNode();
				divide(node.left, seq, list, start, end - 1, total - nodeCount);
				node.mid = (DMBGObject) seq.get(list.get(i).start);
			} else {
				node.left = new DMBGNode();
				node.right = new DMBGNode();
				divide(node.left, seq, list, start, i, count);
				divide(node.right, seq, list, i + 1, end, total - count);
				// mid is the first row of the right side; medianNextGroup compares against it to
				// choose a direction.
				node.mid = (DMBGObject) seq.get(list.get(i + 1).start);
			}
			node.count = total;
			node.table = table;
			break;
		}
	}

	protected int addData(DMDataColWriter writer, Sequence seq, int start,
			int end) throws IOException, Exception {
		DMBGObject obj;
		for (int i = start; i <= end; i++) {
			obj = (DMBGObject) seq.get(i);
			obj.save(writer);
		}
		// Returns the number of rows written, counting both ends.
		return (end - start + 1);
	}

	public void setMaxSeqSize(int size) {
		// Only later divide calls and buffer checks see the new limit; a tree already built is not
		// changed.
		max_seq_size = size;
	}

	public int getMaxSeqSize() {
		return max_seq_size;
	}
}
