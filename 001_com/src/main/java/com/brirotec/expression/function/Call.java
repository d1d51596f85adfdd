/*
 * Loads a script by name, assigns the remaining arguments to the script's parameters by position,
 * runs it in a new compute context and collects every result it produces.
 */
package com.brirotec.expression.function;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Function;
import com.brirotec.expression.IParam;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.CellSetUtil;

/**
 * call(dfx,arg1,...)：按位置给脚本参数赋值后计算，返回其结果(多个结果时返回序列)。
 * callx(dfx,arg1,...;nodes)：在本机计算，返回结果组成的序列
 */
public class Call extends Function {
	public Object calculate(Context ctx) {
		IParam args = param;
		// Only the part before ';' is read, for both call and callx.
		if (args != null && args.getType() == ';') {
			args = args.getSub(0); // callx的节点机部分
		}
		ArrayList<Expression> exps = new ArrayList<Expression>();
		if (args != null) {
			args.getAllLeafExpression(exps);
		}
		if (exps.isEmpty() || exps.get(0) == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(name + mm.getMessage("function.missingParam"));
		}
		Object dfx = exps.get(0).calculate(ctx);
		if (!(dfx instanceof String)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(name + mm.getMessage("function.paramTypeError"));
		}
		PgmCellSet pcs;
		try (InputStream is = open((String)dfx)) {
			pcs = CellSetUtil.readPgmCellSet(is);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		// Extra arguments beyond the script's parameter count are ignored and missing ones leave
		// parameters as they were: three arguments after the name for a two-parameter script set
		// only the first two.
		for (int i = 1, count = Math.min(exps.size() - 1, pcs.getParamList().count()); i <= count; ++i) {
			pcs.getParamList().get(i - 1).setValue(exps.get(i) == null ? null : exps.get(i).calculate(ctx));
		}
		pcs.setContext(ctx.newComputeContext());
		pcs.calculateResult();
		Sequence results = new Sequence();
		while (pcs.hasNextResult()) {
			results.add(pcs.nextResult());
		}
		if (name.equals("callx")) {
			return results;
		}
		// call unwraps its results: none gives null, one gives that value and several give the
		// sequence; callx always returns the sequence.
		return results.length() == 0 ? null : results.length() == 1 ? results.get(1) : results;
	}

	/** 在主目录、寻址路径中找脚本，找不到时从类路径找 */
	public static InputStream open(String name) throws IOException {
		// A file found through LocalFile takes precedence over a class-path resource of the same
		// name.
		LocalFile lf = new LocalFile(name, "s");
		if (lf.exists()) {
			return lf.getInputStream();
		}
		InputStream is = Call.class.getClassLoader().getResourceAsStream(name);
		if (is == null) {
			throw new FileNotFoundException(name);
		}
		return is;
	}
}
