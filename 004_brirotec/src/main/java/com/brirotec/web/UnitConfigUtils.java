/*
 * Converts the servlet's shared cluster-unit settings and application settings between live config
 * objects and JSON text. The two getters read NodeServerServlet.unitConfig and
 * NodeServerServlet.brirotecConfig and build a JSON string. The two setters write a parsed
 * JSONObject back into those same shared instances, field by field. Because the setters change the
 * live objects directly, a missing or mistyped key stops a setter partway, and only the fields set
 * before that key stay changed.
 */
package com.brirotec.web;

import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.ide.dfx.ServerConsole;
import com.brirotec.parallel.UnitConfig;
import com.brirotec.parallel.UnitConfig.Host;
import com.brirotec.parallel.UnitConfig.Partition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves the servlet's shared UnitConfig and BrirotecConfig to and from JSON. Each getter uses the
 * same keys as its setter, so a getter's output can be fed back to the matching setter.
 */
public class UnitConfigUtils {

	public static String getUnitConfigJson() {
		UnitConfig uc = NodeServerServlet.unitConfig;
		JSONObject jo=new JSONObject();
		jo.put("lsgq", uc.getTempTimeOutHour());  //临时过期时间
		jo.put("dlgq", uc.getProxyTimeOutHour());  //代理过期时间
		jo.put("jcgqjg", uc.getInterval());  //检查过期间隔
		List<Host> lhosts=uc.getHosts();
		JSONArray hosts=new JSONArray();
		for(int i=0;i<lhosts.size();i++){
			Host host=lhosts.get(i);
			JSONObject joHost=new JSONObject();
			// The xh values here and below are 1-based row numbers for display; setUnitConfig
			// never reads them back.
			joHost.put("xh", i+1);
			joHost.put("host", host.getIp());
			joHost.put("maxTask", host.getMaxTaskNum());
			joHost.put("shTask", host.getPreferredTaskNum());
			// The sfbj flag is output only: it is "是" when the host's IP is local to this machine
			// and "否" otherwise.
			String sfbj=ServerConsole.isLocalIP(host.getIp())? "是":"否";
			joHost.put("sfbj", sfbj);
			ArrayList<Partition> lparts=host.getPartitions();
			JSONArray parts=new JSONArray();
			for(int k=0;k<lparts.size();k++){
				Partition part=lparts.get(k);
				JSONObject joPart=new JSONObject();
				joPart.put("xh", k+1);
				// Partition names are held as Integer objects and written as plain ints;
				// setUnitConfig reads them back with getInt.
				joPart.put("name", part.getName().intValue());
				joPart.put("path", part.getPath());
				parts.put(k, joPart);
			}
			joHost.put("parts", parts);
			ArrayList<Integer> lunits=host.getUnits();
			JSONArray units=new JSONArray();
			for(int k=0;k<lunits.size();k++){
				JSONObject joUnit=new JSONObject();
				joUnit.put("xh", k+1);
				joUnit.put("port", lunits.get(k).intValue());
				// Only the first unit in each host's list gets "是"; this flag is derived from list
				// position and is not read back.
				joUnit.put("sfzjc", (k==0? "是":"否"));
				units.put(k, joUnit);
			}
			joHost.put("units", units);
			hosts.put(i, joHost);
		}
		jo.put("hosts", hosts);
		jo.put("qiyong", uc.isCheckClients());
		List<String> lstart= uc.getEnabledClientsStart();
		List<String> lend=uc.getEnabledClientsEnd();
		JSONArray bmds=new JSONArray();
		// The start and end lists are paired by index, so entry i of each forms one client IP
		// range.
		for(int i=0;i<lstart.size();i++){
			JSONObject joBmd=new JSONObject();
			joBmd.put("xh", i+1);
			joBmd.put("startIp", lstart.get(i));
			joBmd.put("endIp", lend.get(i));
			bmds.put(i, joBmd);
		}
		jo.put("bmds", bmds);
		return jo.toString();
	}
	
	public static String getBrirotecConfigJson() {
		BrirotecConfig rc = NodeServerServlet.brirotecConfig;
		JSONObject jo=new JSONObject();
		jo.put("sqwjmc", rc.getRalbetixLicense());  //授权文件名称
		String xzlj="";
		List<String> paths=rc.getDfxPathList();
		// Joins the path list with ';' and puts no separator before the first entry, so ["a", "b"]
		// gives "a;b" and an empty list gives "".
		for(int i=0;i<paths.size();i++){
			if(xzlj.length()>0){
				xzlj+=";";
			}
			xzlj+=paths.get(i);
		}
		jo.put("xzlj", xzlj);
		jo.put("zml",rc.getMainPath());
		jo.put("rqgs",rc.getDateFormat());
		jo.put("sjgs",rc.getTimeFormat());
		jo.put("rqsjgs",rc.getDateTimeFormat());
		jo.put("qszfj",rc.getCharSet());
		jo.put("rzjb", rc.getLogLevel());
		jo.put("wjhcq", rc.getBufSize());
		jo.put("zbqkdx", rc.getBlockSize());
		return jo.toString();
	}
	
	public static void setUnitConfig(JSONObject jouc){
		UnitConfig uc = NodeServerServlet.unitConfig;
		uc.setTempTimeOutHour(jouc.getInt("lsgq"));
		uc.setProxyTimeOutHour(jouc.getInt("dlgq"));
		uc.setInterval(jouc.getInt("jcgqjg"));
		// Builds a new host list and then replaces the old one as a whole, so any host missing
		// from the JSON is dropped.
		JSONArray hosts=jouc.getJSONArray("hosts");
		List<Host> lhosts = new ArrayList<Host>();
		for(int i=0;i<hosts.length();i++){
			JSONObject johost=hosts.getJSONObject(i);
			Host host = new Host(johost.getString("host"));
			host.setMaxTaskNum(johost.getInt("maxTask"));
			host.setPreferredTaskNum(johost.getInt("shTask"));
			JSONArray parts=johost.getJSONArray("parts");
			ArrayList<Partition> lparts = new ArrayList<Partition>();
			for(int k=0;k<parts.length();k++){
				JSONObject jopart=parts.getJSONObject(k);
				Partition part = new Partition();
				part.setName(jopart.getInt("name"));
				part.setPath(jopart.getString("path"));
				lparts.add(part);
			}
			host.setPartitions(lparts);
			JSONArray units=johost.getJSONArray("units");
			ArrayList<Integer> lunits = new ArrayList<Integer>();
			for(int k=0;k<units.length();k++){
				JSONObject jounit=units.getJSONObject(k);
				// Each unit keeps only its port; the other keys written by the getter are ignored.
				Integer port=new Integer(jounit.getInt("port"));
				lunits.add(port);
			}
			host.setUnits(lunits);
			lhosts.add(host);
		}
		uc.setHosts(lhosts);
		uc.setCheckClients(jouc.getBoolean("qiyong"));
		JSONArray bmds=jouc.getJSONArray("bmds");
		ArrayList<String> starts=new ArrayList<String>();
		ArrayList<String> ends=new ArrayList<String>();
		// Each range object adds to both lists at the same index, which keeps starts and ends the
		// same length.
		for(int i=0;i<bmds.length();i++){
			JSONObject jobmd=bmds.getJSONObject(i);
			starts.add(jobmd.getString("startIp"));
			ends.add(jobmd.getString("endIp"));
		}
		uc.setEnabledClientsStart(starts);
		uc.setEnabledClientsEnd(ends);
	}
	
	public static void setBrirotecConfig(JSONObject jorc){
		BrirotecConfig rc = NodeServerServlet.brirotecConfig;
		rc.setRalbetixLicense(jorc.getString("sqwjmc"));
		String xzlj=jorc.getString("xzlj");
		ArrayList<String> paths=new ArrayList<String>();
		ArgumentTokenizer at = new ArgumentTokenizer( xzlj, ';' );
		while ( at.hasMoreTokens() ) paths.add(at.nextToken().trim());
		rc.setDfxPathList(paths);
		rc.setMainPath(jorc.getString("zml"));
		rc.setDateFormat(jorc.getString("rqgs"));
		rc.setTimeFormat(jorc.getString("sjgs"));
		rc.setDateTimeFormat(jorc.getString("rqsjgs"));
		rc.setCharSet(jorc.getString("qszfj"));
		rc.setLogLevel(jorc.getString("rzjb"));
		// Buffer size and block size are kept as strings here, matching what the getter writes.
		rc.setBufSize(jorc.getString("wjhcq"));
		rc.setBlockSize(jorc.getString("zbqkdx"));
	}
}
