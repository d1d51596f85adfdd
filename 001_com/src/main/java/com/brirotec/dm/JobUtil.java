/*
 * Looks up records by key in dimension tables that are kept as job-space variables, after checking
 * each partition's node against Env's local host and port. The public fetch walks the partitions
 * in order and hands each to the private fetch. That method indexes the whole table with
 * HashIndexTable and copies the requested fields of each match into a new record.
 */
package com.brirotec.dm;

import com.brirotec.common.RQException;
import com.brirotec.expression.Expression;

/**
 * Fetches records of partitioned dimension tables. A partition of this process (no hosts, or the
 * host and port of this node) is read from the job space of the Dims, where the table is the
 * value of the variable named dimName; other nodes are not reachable from here.
 */
public class JobUtil {
	/**
	 * For each partition i, the records whose key fields mkeys (the primary key when null) equal
	 * the keys in keys[i], as records of the fields opts; null where no record has the key.
	 */
	public static Sequence[] fetch(Dims dims, Sequence[] keys, String dimName, String[] mkeys, String[] opts) {
		String[] hosts = dims.getHosts();
		int[] ports = dims.getPorts();
		Sequence[] result = new Sequence[keys.length];
		for (int i = 0; i < keys.length; ++i) {
			// With no hosts every partition is local. Otherwise hosts and ports need an entry for
			// each key sequence, and the first remote partition stops the whole call.
			if (hosts != null && !(hosts[i].equals(Env.getLocalHost()) && ports[i] == Env.getLocalPort())) {
				throw new RQException(hosts[i] + ":" + ports[i] + ": node is not reachable");
			}
			result[i] = fetch(dims.getSpaceId(), keys[i], dimName, mkeys, opts);
		}
		return result;
	}

	private static Sequence fetch(String spaceId, Sequence keys, String dimName, String[] mkeys, String[] opts) {
		// getSpace makes a missing space, so an unknown space id also ends in the unknown-table
		// error.
		Param p = JobSpaceManager.getSpace(spaceId).getParam(dimName);
		if (p == null || !(p.getValue() instanceof Sequence)) {
			throw new RQException("Unknown dimension table: " + dimName);
		}
		Sequence dim = (Sequence)p.getValue();
		HashIndexTable index = new HashIndexTable(dim.length());
		if (mkeys == null) {
			index.create(dim, (Expression)null, null);
		} else {
			Expression[] exps = new Expression[mkeys.length];
			for (int k = 0; k < mkeys.length; ++k) {
				exps[k] = new Expression(mkeys[k]);
			}
			index.create(dim, exps, new Context());
		}
		DataStruct ds = new DataStruct(opts);
		Sequence out = new Sequence(keys.length());
		// The result matches keys position by position, and matching follows HashIndexTable, so a
		// key 3 finds a record whose key is 3.0.
		for (int i = 1, n = keys.length(); i <= n; ++i) {
			Record r = (Record)index.find(keys.getMem(i));
			Record v = null;
			if (r != null) {
				v = new Record(ds);
				for (int f = 0; f < opts.length; ++f) {
					v.setNormalFieldValue(f, r.getFieldValue(opts[f]));
				}
			}
			out.add(v);
		}
		return out;
	}
}
