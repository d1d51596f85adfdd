/*
 * Runs a dfx cell-set file from the command line. Arguments are parsed first: an option starting
 * with -r asks for results to be printed, the first plain argument names the file and later ones
 * become its parameters. The run then sets brirotec.home and builds a Context with configured
 * database sessions. It gives that Context a fresh job space and either calculates and prints each
 * result or just runs the file. The job space is closed in a finally block and the process exits
 * with status 0.
 */
package com.brirotec.ide.dfx;

import com.brirotec.app.common.ConfigBean;
import com.brirotec.app.common.Section;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.ISessionFactory;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.common.UUID;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.JobSpaceManager;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.GM;
import com.brirotec.util.CellSetUtil;
import com.brirotec.util.Variant;

import java.util.Calendar;
import java.util.List;


/* DFX文件的命令行计算客户端
 */

public class Ralbetix{
	
	/**
	 * Always returns a non-null Context; if reading the config throws, a bare Context with no
	 * database sessions is returned.
	 */
	private static Context loadContext(){
		
		Context context = null;
		try{
			String configFileName = GM.getAbsolutePath(ConfigUtilIde.CONFIG_FILE);
			
			ConfigBean con = ConfigUtilIde.loadConfig(configFileName);

			context = new Context();
			if(con != null){
				startAutoRecent(context, con.getAutoConnectList());
			}
		}catch(Exception e){
			Logger.debug(e);
			context = new Context();
		}
		
		return context;
	}

	private static void initHome() {
		// brirotec.home falls back to user.home when start.home is unset or empty.
		String startHome = System.getProperty("start.home");
		if (!StringUtils.isValidString(startHome)) {
			System.setProperty("brirotec.home", System.getProperty("user.home"));
		} else {
			System.setProperty("brirotec.home", startHome+"");
		}
	}
	/**
	 * 启动时连接
	 * @param autoConnectList
	 */
	public static void startAutoRecent(Context ctx,List autoConnectList){
		// Each list entry must be a String session name, and names with no registered factory are
		// skipped. Any Throwable is swallowed, which also skips the remaining names, so startup
		// still continues.
		try{
			if(autoConnectList != null){
				for (int i = 0; i < autoConnectList.size(); i++) {
					String dbsession_name = (String)autoConnectList.get(i);
					ISessionFactory sessionFactory = Env.getDBSessionFactory(dbsession_name);
					if(sessionFactory!=null){
						ctx.setDBSession(dbsession_name,sessionFactory.getSession());
					}
				}
			}
		}
		catch(Throwable e){
		}
	}
	
	public static void main(String[]args) throws Exception{
		String usage = 
			"Usage: \r\n" 
			+"  esprocx <options> <dfxFile> [arg0] [arg1]...\r\n"
			+"  where possible <options> include:\r\n"
			+"  -R                        Print out the return value of the dfx file.\r\n"
			+"  arg[n]s are dfx parameters, arg[n]s need or not refer to the dfx.\r\n"
			+"  Example:\r\n"
			+"  esprocx C:\\c.dfx";
		
		boolean debugMode = false;
		
		// debugMode is fixed at false, so running with no arguments prints usage and exits.
		if( (!debugMode) && (args.length == 0) ){
			System.err.println(usage);
			System.exit(0);
		}
		
		String dfxFile = "" ;
		String showResultWhenCalcOver = "";
		
		StringBuffer loadReferenceFilesArg = new StringBuffer();
		boolean dfxFileNameInput = false; 
		boolean printMode = false;
		
		//特殊处理esprocx 如果参数只有1个，先根据空格切分
		if(args.length == 1){
			String parameter_operator1 = args[0].trim();
			// For example, a single argument "-R c.dfx 5" is split into "-R", "c.dfx" and "5" and
			// parsed as usual.
			if (parameter_operator1.trim().indexOf(" ") > 0) {
				args = new Section(parameter_operator1, ' ').toStringArray();
			}
		}
		
		if(args.length > 0){
						
			for (int i=0;i<args.length;i++) {
				// Lower-casing is used only for option matching; the file name and parameters keep
				// the original case from args[i].
				String operator = args[i].toLowerCase();
				
				if(operator.equals("com.brirotec.ide.dfx.ralbetix")){
					//如果根据命令行启动，则第一个参数为类名称
					continue;
				}
				// Any argument starting with -r, such as -R, turns on printing. Other dash options
				// besides -help and -? are ignored.
				if (operator.startsWith("-r")) {
					printMode = true;
				} else if (!operator.startsWith("-")){
					if (StringUtils.isValidString(args[i])) {
						if (dfxFileNameInput) {
							// Parameters are joined with ';'. For example, "a" and "b" give
							// "a;b;", and split later yields ["a","b"] because the trailing empty
							// piece is dropped.
							loadReferenceFilesArg.append(args[i] + ";");
						} else {
							dfxFile = args[i];
							dfxFileNameInput = true;
						}
					}
				} else if(operator.startsWith("-help") || operator.startsWith("-?")){
					System.err.println(usage);
					System.exit(0);
				}
			}
		}
		
		initHome();
		String initSpaceId = null;
		try{
			Context ctx = null;
			if (debugMode) {
				dfxFile = "d:\\p2.dfx";
			} 
			ctx = loadContext();
			// A random id gives this run its own job space, which the finally block closes.
			initSpaceId = UUID.randomUUID().toString();
			ctx.setJobSpace(JobSpaceManager.getSpace(initSpaceId));
			
			if (!GMDfx.isCmdEnabled()){
				System.err.println("The command-line mode is not supported in the current version.");
				System.exit(0);				
			}

			PgmCellSet dfx = CellSetUtil.readPgmCellSet(dfxFile);
			dfx.setContext(ctx);
			String arg = loadReferenceFilesArg.toString();
			String[] parameters = null;
			if (StringUtils.isValidString(arg)) {
				// parameters stays null when no extra arguments were given.
				parameters = arg.split(";");
			}
			CellSetUtil.putArgStringValue(dfx,parameters);

			Logger.debug("Before calculating:"+Calendar.getInstance().getTime());
			
			if( printMode ){
				dfx.calculateResult();
				
				// Each result location goes to stderr, while values go to stdout, each preceded by
				// a blank line. A Sequence prints one element per line, with records formatted via
				// toString("t").
				while(dfx.hasNextResult()){
					System.out.println();
					System.err.println("Result in "+dfx.nextResultLocation()+":");
					
					Object result = dfx.nextResult();
					if(result instanceof Sequence){
						Sequence seq = (Sequence) result;
						for(int i1 = 1;i1 <= seq.length(); i1++){
							Object object = seq.get(i1);
							if(object instanceof Record){
								Record r = (Record) object;
								System.out.println(r.toString("t"));
							}else{
								System.out.println(Variant.toString(object));
							}
						}
						
					}else{
						
						System.out.println(Variant.toString(result));
					}
				}
			}else{
				// Without -R the file runs and nothing is printed.
				dfx.run();
			}
			Logger.debug("After calculated:"+Calendar.getInstance().getTime());
		}catch(Throwable th){
			// Errors are printed and logged but not rethrown, so the exit status below is still 0.
			th.printStackTrace();
			GM.writeLog(th);
		}finally{
			if(initSpaceId!=null){
				JobSpaceManager.closeSpace(initSpaceId);
			}
		}
		System.exit(0);
	}
}
