/*
 * Runs a named script file in-process and turns its first result into a two-dimensional array for
 * a caller such as a spreadsheet add-in. callDfx first sets the home property. It then builds a
 * context from the XML config under the start.home directory and opens a job space under a random
 * id. Next it flattens each argument to a string, computes the cell set and reshapes the result.
 * On every path it then closes the auto-connected databases and the job space. A static flag
 * shared by all callers records whether the last call got past the gate check and evaluation, and
 * isRetCheckCallDfx reads it.
 */
package org.alvorix.app;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.Logger;
import com.brirotec.common.Sentence;
import com.brirotec.common.StringUtils;
import com.brirotec.common.UUID;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.JobSpace;
import com.brirotec.dm.JobSpaceManager;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.util.CellSetUtil;
import com.brirotec.util.DatabaseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Ralbetix {
	/**
	 * Shared by all calls and threads. It is reset to true at the start of each run and set false
	 * when the function-point check fails or anything is thrown.
	 */
	private static boolean m_bRetCheckCallDfx=true;
	/**
	 * A failure while loading the config or connecting databases is only logged, and a bare
	 * Context is returned so the script can still run without auto-connected databases. A null
	 * config likewise skips the connections.
	 */
	private static Context prepareEnv() {
		Context ctx;
		try {
			String envFile = getAbsolutePath("/config/brirotecConfig.xml");
			BrirotecConfig config = ConfigUtil.load(envFile, (byte) 1);
			ctx = new Context();
			if (config != null) {
				DatabaseUtil.connectAutoDBs(ctx, config.getAutoConnectList());
			}
			
		} catch (Exception x) {
			Logger.debug(x);
			ctx = new Context();
		}
		return ctx;
	}

	public static String getAbsolutePath(String path) {
		String home = System.getProperty("start.home");
		return getAbsolutePath(path, home);
	}

	/**
	 * Strips one trailing slash or backslash from home, makes path start with a slash, joins them
	 * and turns every separator into the platform one. For example, home C:\app\ and path
	 * config/x.xml give C:\app\config\x.xml on Windows.
	 */
	public static String getAbsolutePath(String path, String home) {
		if (home != null && (home.endsWith("\\")||home.endsWith("/")))
			home = home.substring(0, home.length() - 1);

		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		String filePath = home + path;
		String separator = System.getProperty("file.separator");
		if (separator.equals("\\")) {
			filePath = Sentence.replace(filePath, "/", separator, Sentence.IGNORE_CASE);
		} else {
			filePath = Sentence.replace(filePath, "\\", separator, Sentence.IGNORE_CASE);
		}
		return filePath;
	}
	
	/**
	 * Copies start.home into the second home property, falling back to the user's home directory
	 * when start.home is missing or not a valid string.
	 */
	private static void initEnv(){
		String startHome = System.getProperty("start.home");
		if (!StringUtils.isValidString(startHome))
		{
			System.setProperty("brirotec.home", System.getProperty("user.home"));
		}else{
			System.setProperty("brirotec.home", startHome + "");
		}
	}
	
	/**
	 * Accepts the value only if formatting the parsed result gives back the exact input, so text
	 * the lenient parser rolls over, or text without zero padding, is rejected. Null, empty or
	 * unparsable input gives false.
	 */
	public static boolean isDateString(String datevalue,String dateFormat) {

	       if(datevalue==null||datevalue.isEmpty()) return false;
	       try{
	          SimpleDateFormat fmt=new SimpleDateFormat(dateFormat);
	          Date dd=fmt.parse(datevalue);
	          if(datevalue.equals(fmt.format(dd))) return true;
	          return false;
	        }catch(Exception e){
	             return false;
	           }
	}
	
	public static boolean isRetCheckCallDfx(){
		return m_bRetCheckCallDfx;
	}

	public static Object[][] callDfx(String funcName,Object[] args) {
		Logger.info("call dfx start...."+System.getProperty("start.home"));
	    String dfxFile=funcName+".dfx";
		StringBuffer sb =new StringBuffer();
		  initEnv();
		  String  uuid=null;
		  Context context =null;
		  Object[][] obb=null;
		  try {
		        context =Ralbetix.prepareEnv();
		         uuid = UUID.randomUUID().toString();
		         JobSpace js = JobSpaceManager.getSpace(uuid);
		            context.setJobSpace(js);
		            
		        // Reset on each call so that a success after an earlier failure reports true
		        // again.
		        m_bRetCheckCallDfx=true;
		       // The whole run is gated on this check. On false the flag is cleared before
		       // returning, and the finally block still closes the job space.
		       boolean isDfx= Sequence.getFunctionPoint(3);
		        if(!isDfx){
		        	m_bRetCheckCallDfx=false;
		        	System.err.println("The current license doesn't support Excel add-ins.");
		        	return null;
		        }else{
		        	System.err.println("The current license support Excel add-ins.");
		        }
		            
					FileObject fo = new FileObject(dfxFile,"s");
		
					PgmCellSet pcs = fo.readPgmCellSet();
					pcs.setContext(context);

					// 传入参数值
					
		            String[] argArr=null;
		            String dfx="";
					
					if(args!=null){
						
						 argArr=new String[args.length];
						// Each argument becomes one string parameter, in the same order as args.
						for(int n=0;n<args.length;n++){	
						
							 if(args[n] instanceof Object[][]){// jdbc
								  Object[][] table=(Object[][])args[n];
								  // Nested arrays become bracketed rows: {{1,2},{3,4}} builds
								  // [[1,2],[ then [[1,2],[3,4],[, the last two characters are cut
								  // and a closing bracket is added, giving [[1,2],[3,4]].
								  dfx = "[[";
								  for(int i=0; i< table.length; ++i)
								  {
									  Object[] lines = table[i];
									  for(int j = 0; j < lines.length; j++)
									  {
										  dfx += lines[j]+",";
									  }
									  dfx+="],[";
									  dfx=dfx.replace(",],", "],"); 
								  }
								  dfx = dfx.substring(0, dfx.length() - 2);
								  dfx+="]";
								  argArr[n]=dfx;
							 }else if(args[n] instanceof Object[]){
								 
									 dfx = "[";
									 Object[] lines = (Object[])args[n];
									  for(int i = 0; i < lines.length; i++)
									  {						 
										  // Values that round-trip under either date pattern are
										  // quoted so they stay text, and all others are written
										  // raw. {1,2} builds [1,2, ] and the replace turns the
										  // trailing comma into [1,2 ].
										  if(isDateString(lines[i].toString(),"yyyy-MM-dd") || isDateString(lines[i].toString(),"yyyy/MM/dd"))
										  {
											  dfx += "\"" + lines[i].toString()+"\",";
										  }
										  else
										  {
											  dfx += lines[i].toString()+",";
										  }
									  }
									  dfx+=" ]";
									  dfx=dfx.replace(", ]", " ]"); 
									  argArr[n]=dfx;
							 }else{
								 
								 argArr[n]=args[n].toString();
							 }
						}
					}else{
						Logger.debug("object is null");
					}
					
					CellSetUtil.putArgStringValue(pcs, argArr);
		             long startTime=System.currentTimeMillis();
					pcs.calculateResult();
					List<Object[]> ls = new ArrayList<>();
					int nColSize = 1;
					Object[] colNames = null;
					// Only the first result is read; any further results are left unread.
					if (pcs.hasNextResult()) {
						Object result = pcs.nextResult();
						if (result instanceof Sequence) {
							Sequence atoms = (Sequence) result;
							for (int i = 1; i <= atoms.length(); i++) {
								Object element = atoms.get(i);
								if (element instanceof Record) {
									Record r = (Record) element;
									// A header row of field names is added whenever a record's
									// names differ from the previous record's. Two records with
									// fields a,b give rows [a,b],[v1,v2],[v3,v4], and nColSize
									// follows the latest header.
									if (colNames == null || !Arrays.equals(colNames, r.getFieldNames())) {
										ls.add(r.getFieldNames());
										colNames = r.getFieldNames();
										nColSize = r.getFieldCount();
									}
									ls.add(r.getFieldValues());
								} else {
									ls.add(new Object[] { element });
								}
							}
						} else {
							ls.add(new Object[] { result });
						}
					}
					if (ls.size() > 0) {
						// The preallocated rows are replaced by the list rows, so each row's
						// length follows the data rather than nColSize.
						obb = new Object[ls.size()][nColSize];
						for (int i = 0; i < ls.size(); i++) {
							obb[i] = ls.get(i);
						}
					}
			} catch (Throwable x) {
			     x.printStackTrace();
				Logger.error(x.getMessage(), x);
				m_bRetCheckCallDfx=false;
				System.err.println("The current license doesn't support Excel add-ins.");
			} finally {
				// Runs on every path, including the early null return; the job space is closed
				// only if its id was created.
				DatabaseUtil.closeAutoDBs(context);
				if(uuid!=null)
				JobSpaceManager.closeSpace(uuid);
			}
		    if(obb!=null)
			System.err.println("obb size = " + obb.length);
		    
			return obb;
	}
	

}
