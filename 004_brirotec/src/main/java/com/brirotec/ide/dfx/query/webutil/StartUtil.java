/*
 * Starts an application class inside its own class loader and builds paths from the start.home
 * system property. getClassLoader creates a RunqianClassLoader for each class name, using the
 * class and jar directories listed in the config under keys formed from the class's simple name,
 * and caches it. start loads the class through that loader and makes it the thread's context
 * loader. It then calls the class's public process(String[]) on a new instance with the arguments
 * after the first.
 */
package com.brirotec.ide.dfx.query.webutil;

import com.brirotec.ide.dfx.query.webutil.starter.ConfigFileManager;
import com.brirotec.ide.dfx.query.webutil.starter.RunqianClassLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class StartUtil
{

    private static Hashtable clsLoaders = new Hashtable();

    public static void start(String args[])
        throws Exception
    {
    	// args[0] is required and holds the fully qualified class name.
    	String startClass = args[0];
    	ClassLoader runqianClassLoader = getClassLoader(startClass);
		Thread.currentThread().setContextClassLoader(runqianClassLoader);
		Class mainArgType[] = {
			String[].class
		};
		Class clazz = runqianClassLoader.loadClass(startClass);
		Method processMethod = clazz.getMethod("process", mainArgType);
		String prgArgs[] = new String[0];
		if(args.length > 1)
		{
			prgArgs = new String[args.length - 1];
			for(int i = 1; i < args.length; i++)
				prgArgs[i - 1] = args[i];

		}
		processMethod.invoke(clazz.newInstance(), new Object[] {
			prgArgs
		});
    }

    public static String  getStartHome()
    {
    	String root = System.getProperty("start.home");
		// Backslashes become forward slashes, so C:\app gives C:/app.
		root = root.replaceAll("\\\\","/");
		return root;
    }
    public static ClassLoader getClassLoader(String startClass){
    	ClassLoader cl = (ClassLoader)clsLoaders.get(startClass);
    	if(cl == null){
    		// The key prefix is the text after the last dot: com.x.Designer gives the keys
    		// Designer_classes_dirs and Designer_jar_dirs.
    		String appname = startClass.substring(startClass.lastIndexOf(".")+1);
			System.out.println(" start "+appname+"...");
			List list = getJarClassDirs(appname+"_classes_dirs");
	    	String classDir[] = (String[])list.toArray(new String[0]);
	    	list = getJarClassDirs(appname+"_jar_dirs");
	    	String libDir[] = (String[])list.toArray(new String[0]);
	    	cl = new RunqianClassLoader(ClassLoader.getSystemClassLoader(),classDir,libDir);
	    	clsLoaders.put(startClass,cl);
    	}
    	return cl;
    }
	private static List getJarClassDirs(String key)
	{
		List list = new ArrayList();
		String report_home = getStartHome();
		String s = ConfigFileManager.getValue("classjardirs",key);
		if(s != null)
		{
			// Entries are separated by semicolons and each is joined to the home, so "lib;ext"
			// under /home/app gives /home/app/lib and /home/app/ext. A missing key yields an empty
			// list.
			StringTokenizer st = new StringTokenizer(s,";");
			for(; st.hasMoreElements(); list.add(new StringBuilder().append(report_home).append("/").append(st.nextElement()).toString()));
		}
		return list;
	}
}
