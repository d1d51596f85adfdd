/*
 * Exposes methods through the ReflectAddin base for a spreadsheet add-in. These are small sample
 * functions, a setter for the start.home directory and the status flag of the last in-process
 * call. They also include dfx, which forwards a script name with up to fifty positional arguments
 * either to the socket client or to the in-process runner.
 */
package org.alvorix.app;

import com.brirotec.common.Logger;

import org.alvorix.reflect.ReflectAddin;

public class RalbetixXll extends ReflectAddin {
    /**
     * Selects the socket client when true; otherwise dfx runs scripts in-process.
     */
    private static boolean mBClientServer =false;

	public  String MyFunc(String in)
	{
	  return "Hello 中文aaaa";
	}
	public  int MyAdd(int a, int b)
	{
	  return a+b;
	}
	public  int MySum(int[] a)
	{
	  int n=0;
	  for (int i=0; i <a.length; i++)
	   n=n+a[i];
    
	  return n;

	}
	
	public static class Test
	{
	  String first;
	  String second;
	}
	
	public Test CreateTest(String aa)
	{
	  Test test=new Test();
	  test.first="Hello 中";
	  test.second="World!文";
	  
	  return test;
	
	}
	
	/**
	 * Lays a Test out as two label/value rows for a sheet range.
	 */
	public String[][] DumpTest(Test t)
	{
	  return new String[][]{{"A",t.first},{"B",t.second}};
	
	}
 
	/**
	 * Must run before dfx on the in-process path, because the config location and the home
	 * property are resolved from start.home at call time.
	 */
	public void SetStartHome( String path){
		Logger.info("start.home=" + path);
		System.setProperty("start.home", path);
	}
    public boolean IsValidCallDfx(){
    	 return Ralbetix.isRetCheckCallDfx();
    }
	

	public  Object[][] dfx(String f,
			Object c1, Object c2, Object c3, Object c4, Object c5,
			Object c6, Object c7, Object c8, Object c9, Object c10,
			Object c11, Object c12, Object c13, Object c14, Object c15,
			Object c16, Object c17, Object c18, Object c19, Object c20,
			Object c21, Object c22, Object c23, Object c24, Object c25,
			Object c26, Object c27, Object c28, Object c29, Object c30,
			Object c31, Object c32, Object c33, Object c34, Object c35,
			Object c36, Object c37, Object c38, Object c39, Object c40,
			Object c41, Object c42, Object c43, Object c44, Object c45,
			Object c46, Object c47, Object c48, Object c49, Object c50
			)
	{
			  Logger.info("callDfx001="+f);
			  Object[] params = {c1,c2,c3,c4,c5,c6,c7,c8,c9,c10
						,c11, c12, c13, c14, c15, c16, c17, c18,c19,c20
						,c21, c22, c23, c24, c25, c26, c27, c28,c29,c30
			  			,c31, c32, c33, c34, c35, c36, c37, c38,c39,c40
			  			,c41, c42, c43, c44, c45, c46, c47, c48,c49,c50};
			  // arguments end at the first null
			  int n=0;
			  // For example c1=5, c2="x", c3=null, c4=7 gives {5,"x"}, so c4 is dropped even
			  // though it is set.
			  for(n=0; n < params.length; ++n)
			  {
				  if(params[n]==null)
					  break;
			  }
			  Object[] c = new Object[n];
			  for(int i = 0; i < n; i++)
				  c[i] = params[i];
			  Logger.debug("callFunc = " + f);
			 
			  if( mBClientServer )
			  {
				  return TestODBC.callDfx(f, c);
			  }
			  else
			  {
				  return Ralbetix.callDfx(f, c);
			  }
	}

	
	private void printResult(Object[][] tbl ) {
		if (tbl != null) {
       

			for (Object[] objs : tbl) {
				for (Object obj : objs) {
					System.err.print(obj + "\t");
				}
				System.err.println();
			}
		} else {
			System.err.println("table is null");
		}
	}

	/**
	 * Only the last value of fun reaches the call, which goes to the socket client with no
	 * arguments.
	 */
	public static void main(String[] argv){ 
	   String fun="tsum";
		   fun="testdate";
		Object[][] data=null;
		
		RalbetixXll instance=new RalbetixXll();	
        
		fun="tsum";

		 Integer[]  ret2 = {1,2,2};
	        
		 
		 data=TestODBC.callDfx(fun,null);

		System.out.println("ok");


	}

}
