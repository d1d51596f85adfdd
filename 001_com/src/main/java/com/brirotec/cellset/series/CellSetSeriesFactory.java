/*
 * Builds a Sequence from a CellSetSeriesConfig. It reads the program file, copies the program's
 * parameters into the context, then either evaluates the config's expression or runs the program
 * and gathers its results. A value that is not a Sequence is wrapped in a one-element Sequence. An
 * optional listener, created by reflection, receives afterCreate with the result. When neither
 * path returns, beforeCreate is called, and a context parameter named after the config is returned
 * if it holds a Sequence.
 */
package com.brirotec.cellset.series;

import com.brirotec.cellset.datamodel.CellSet;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.Param;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.SpaceManager;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.resources.DataSetMessage;
import com.brirotec.util.EnvUtil;

public class CellSetSeriesFactory implements ISeriesFactory {

	@Override
	public Sequence create(Context ctx, ISeriesConfig sc, boolean foreServerCompute) {
		// Any other config type yields null rather than an exception.
		if(!(sc instanceof CellSetSeriesConfig)){
			return null;
		}
		CellSetSeriesConfig cssc = (CellSetSeriesConfig)sc;
		ISeriesFactoryListener listener = null;
		MessageManager mm = DataSetMessage.get();
		String listenerClass = sc.getListenerClass();
		if(listenerClass != null && listenerClass.trim().length() > 0){
			try{
				// The listener class needs a public no-argument constructor, and any failure to
				// load or create it is rethrown as an RQException with the error.noListener
				// message.
				listener = (ISeriesFactoryListener)Class.forName(listenerClass).newInstance();
			}catch(Exception ex){
				throw new RQException(mm.getMessage("error.noListener", listenerClass));
			}
		}
		String name = cssc.getName();
		
		SpaceManager sm = new SpaceManager();
		String fileName = cssc.getFileName();
		
		LocalFile lf = new LocalFile(fileName,
									 "s");
		CellSet cs = lf.readPgmCellSet();
		// If no cell set is read, the parameter step is skipped and the later PgmCellSet branch
		// cannot match.
		if(cs != null){
			cs.setContext(ctx);
			cs.setParamToContext();
		}
		
		String exp = cssc.getExp();
		if(exp != null && exp.trim().length() > 0){
			Expression e = new Expression(cs, ctx, exp);
			Object obj = e.calculate(ctx);
			if(obj instanceof Sequence){
				if(obj instanceof Table){
					Table table = (Table)obj;
				}
				Sequence result = (Sequence)obj;
				if(listener != null){
					listener.afterCreate(ctx, cssc, result);
				}
				return result;
			}else{
				Sequence result = new Sequence();
				result.add(obj);
				if(listener != null){
					listener.afterCreate(ctx, cssc, result);
				}
				return result;
			}
		}else{
			if(cs instanceof PgmCellSet){
				PgmCellSet pcs = (PgmCellSet)cs;
				try{
					pcs.setContext(ctx);
					pcs.calculateResult();
					
					// A single result goes through toSequence and is returned unchanged if it is
					// already a Sequence; with results A and B, each becomes one member, giving
					// the Sequence [A, B].
					while(pcs.hasNextResult()){
						Sequence result;
						Object pcsobj = pcs.nextResult();
						if(pcs.hasNextResult()){
							if(pcsobj instanceof Table){
								Table table = (Table)pcsobj;
							}
							result = new Sequence();
							result.add(pcsobj);
						}else{
							return this.toSequence(pcsobj, cssc, listener, ctx);
						}
						
						while(pcs.hasNextResult()){
							pcsobj = pcs.nextResult();
							if(pcsobj instanceof Table){
								Table table = (Table)pcsobj;
							}
							result.add(pcsobj);
						}
						
						if(listener != null){
							listener.afterCreate(ctx, cssc, result);
						}
						return result;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		if(listener != null){
			listener.beforeCreate(ctx, sc);
		}
		
		// A missing parameter or a value that is not a Sequence gives null.
		Param p = EnvUtil.getParam(cssc.getName(), ctx);
		if(p != null){
			Object v = p.getValue();
			if(v instanceof Sequence){
				if(v instanceof Table){
					Table t = (Table)v;
				}
				return (Sequence)v;
			}
		}
		return null;
	}
	
	private Sequence toSequence(Object obj, CellSetSeriesConfig cssc, ISeriesFactoryListener listener, Context ctx){
		if(obj instanceof Sequence){
			if(obj instanceof Table){
				Table table = (Table)obj;
			}
			Sequence result = (Sequence)obj;
			if(listener != null){
				listener.afterCreate(ctx, cssc, result);
			}
			return result;
		}else{
			Sequence result = new Sequence();
			result.add(obj);
			if(listener != null){
				listener.afterCreate(ctx, cssc, result);
			}
			return result;
		}
	}

}
