/*
 * Runs a script call on a server over a socket, using a binary request/response protocol, and
 * returns its first result set as a two-dimensional array. callDfx connects and sends a command
 * with credentials to get a connection id. It then sends the statement text built from the
 * arguments to get a statement id and asks for the result ids. It reads the column names and pages
 * of rows of the first result, then closes the result and the connection. Each request is a
 * command code followed by ids, and each reply starts with an int that response reads, where -1
 * carries an error message.
 */
package org.alvorix.app;

import com.brirotec.common.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestODBC 
{
	public static int socketBufSize = 10240;
	
	/**
	 * Returns the int unchanged, including -1, so callers must check it. On -1 the following error
	 * string is read and printed, which keeps the stream aligned for the next reply.
	 */
	private static int response(InputStream is) throws Exception{
		DataInputStream dis = new DataInputStream(is);
		int result = dis.readInt();
		if(result==-1){
			Logger.error("response readInt error");
			String errMsg = DataType.readString(is);
			System.out.println(errMsg);
		}
		return result;
	}
	
	/**
	 * Requests the next page of rows for one result. A negative status marks the end and gives
	 * null; otherwise the page table follows on the stream.
	 */
	private static Object[][] retrieve(OutputStream os,
			InputStream is,int conId,int stateId,int resultId) throws Exception{
		DataType.writeInt(os, 1011);
		DataType.writeInt(os, conId);
		DataType.writeInt(os, stateId);
		DataType.writeInt(os, resultId);
		DataType.writeInt(os, 1024);
		int status = response(is);
		if(status<0){
			return null;
		} else{
			return DataType.readTable(is);
		}
	}
	
	/**
	 * Prints every page until retrieve returns null, then sends the 1020 command with the same ids
	 * and reads its reply.
	 */
	private static void retrieveAll(OutputStream os,
			InputStream is, int conId, int stateId, int resultId) throws Exception {
		Object[][] data = retrieve(os,is, conId,stateId,resultId);
		while(data != null){
			for(int r=0;r<data.length;r++){
				for(int c=0;c<data[r].length;c++){
					System.out.print(data[r][c] + " ");
				}
				System.out.println();
			}
			data = retrieve(os,is, conId,stateId,resultId);
		}
		DataType.writeInt(os, 1020);
		DataType.writeInt(os, conId);
		DataType.writeInt(os, stateId);
		DataType.writeInt(os, resultId);
		response(is);
	}
    
	/**
	 * Pages like retrieveAll but copies each row into ls after any header row already there, so
	 * the caller gets the headers and then the data in order.
	 */
	private static void retrieveValues(OutputStream os,
			InputStream is, int conId, int stateId, int resultId, List<Object[]> ls) throws Exception {
		Object[][] data = retrieve(os,is, conId,stateId,resultId);
		while(data != null){
			for(int r=0;r<data.length;r++){
				Object [] objs=new Object[data[r].length];
				for(int c=0;c<data[r].length;c++){
					objs[c]=data[r][c];
				}
				ls.add(objs);
			}
			data = retrieve(os,is, conId,stateId,resultId);
		}
		DataType.writeInt(os, 1020);
		DataType.writeInt(os, conId);
		DataType.writeInt(os, stateId);
		DataType.writeInt(os, resultId);
		response(is);
	}
	
	/**
	 * Same round-trip check as in Ralbetix: input counts as a date only if reformatting the parsed
	 * value reproduces it exactly.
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
	

	public static Object[][]  callDfx(String fun, Object[]  args) {
		{
		String sbit=	System.getProperty("sun.arch.data.model");
		Logger.debug(" callDfx1000 ="+sbit);		
		Socket s = null;
		OutputStream os = null;
		InputStream is = null;
		Object[][]  result=null;
		try
		{
			String host="127.0.0.1";
			int port=8501;
			s= new Socket();
			// Gives up connecting after 1000 ms; a failure lands in the catch and null is
			// returned.
			s.connect(new InetSocketAddress(host, port),1000);
			  os = s.getOutputStream();
			is = s.getInputStream();
			DataOutputStream dos = new DataOutputStream( os );		
			String line = null;
			
			int cmd=1000;
			String user = "user0";
			String password = "<password>";
			
			// The reply to the credentials is the connection id that every later request carries.
			DataType.writeInt( os, cmd );
			DataType.writeString( os, user );
			DataType.writeString( os, password );
			
			int conId = response(is);
			
			cmd=1001;
			 line="";
			String dfx ="call demo(3,5)";
		
              // Builds the statement text. With fun tsum and args {3, "abc", {1,2}} it becomes
              // call tsum( 3,abc,[1,2 ]), and with null args it becomes call tsum().
              if(args!=null){
        
            	  Logger.debug("total = " +args.length);
			    		    		 
			         boolean bNeedFlag=false;
			       	 dfx ="call " +fun+"( " ;
			      // Stops at the first null argument; bNeedFlag puts a comma before every argument
			      // after the first.
			      for(int  n=0;n<args.length;n++){
			             
			              if( args[n]==null){
			            	   break;
			            	 
			            	              	
			              }
			            
			              Logger.debug("index = " + (n+1));
			              
			              // Nested arrays are written as [[..],[..]] using the same
			              // append-then-trim steps as the in-process runner.
			              if( args[n] instanceof Object[][]){
			            	   
			            	    Object[][]    table=(Object[][]) args[n];
			            		  
			            	    Logger.debug("jdbc object[][] = " +  table.length);
			 				  if(bNeedFlag)
							      	 dfx+=",[[";	
			 				  else
			 					dfx += "[[";
							  for(int i=0; i< table.length; ++i)
							  {
								  Object[] lines = table[i];
								  Logger.debug("object["+i+"] = " +   lines.length);
								  for(int j = 0; j < lines.length; j++)
								  {
									  dfx += lines[j]+",";
								  }
								  dfx+="],[";
								  dfx=dfx.replace(",],", "],"); 
							  }
							  dfx=dfx.substring(0, dfx.length() - 2);
			 				  dfx+="]";
			             
			             }else if( args[n] instanceof Object[]){
			            	 
			            	 //继续解析数组
			            	 
			            	   Logger.debug("object[] = " +  args.length);
							  Object[] lines =(Object[])args[n];
							  if(bNeedFlag)
							      	 dfx+=",[";
							  else
								  dfx+="[";
							  for(int i = 0; i < lines.length; i++)
							  {
									  
								  // Date-shaped strings are quoted and other values are written
								  // with toString. The replace turns the trailing comma of [1,2, ]
								  // into [1,2 ].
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
							  
			             }
			              else{
			            	Logger.debug("object = " +  args.length);
							
			            	if(bNeedFlag)
			            	    dfx+=",";
			            	 line=  args[n].toString();
				             // A scalar that matches either date pattern is quoted so the server
				             // sees a string; anything else is appended unquoted.
				             if(isDateString(line,"yyyy-MM-dd") || isDateString(line, "yyyy/MM/dd"))
				             {
				            	 dfx +="\""+line+"\"";
				             }
				             else{
				            	 dfx +=args[n]; 
				             }	
			             }
			              
			              bNeedFlag=true;
			      	            
			       }
			
             
              }else{
            	  Logger.debug("object is null");
            	
            	  dfx="call "+fun+"(";
              }
              dfx+=")";
             Integer[] paras=null; 
		
			   Logger.debug(" callDfx= " +dfx);
			   
			DataType.writeInt( os, cmd );
			DataType.writeInt( os, conId );
			DataType.writeString( os, dfx );
			// Sends the statement with no bound row parameters.
			DataType.writeRowData( os, paras );
			
			int stateId = response(is);
			
			
			cmd=1002;
			DataType.writeInt( os, cmd );
			DataType.writeInt( os, conId );
			DataType.writeInt( os, stateId );
			
			// The reply is the number of result ids, which follow as ints. A -1 skips fetching,
			// but the connection is still closed with 1111.
			int resultSize = response( is );
			
	         if(resultSize!=-1){
			
			
			int[] resultIds = new int[resultSize];
			for ( int i = 0; i < resultSize; i++ )
			{
				int id = DataType.readInt( is );
				resultIds[i] = id;
			}
			
			cmd=1010;
			
			// only the first result is fetched
			List<Object[]> ls=new ArrayList<>();
			if(resultIds.length>0)
			{
				DataType.writeInt( os, cmd );
				DataType.writeInt( os, conId );
				DataType.writeInt( os, stateId );
				DataType.writeInt( os, resultIds[0] );
				
				// The reply is the column count, followed by that many strings that are read as
				// the header row.
				int colSize = response( is );	
				
				if(colSize>0){
					Object[] objs=new Object[colSize];
					for(int n=0;n<colSize;n++){
						String val=DataType.readString( is );
								objs[n]=val;
								}
					ls.add(objs);
				}
				retrieveValues( os, is, conId, stateId, resultIds[0], ls );	
				
				int rowSize=ls.size();
				
				// One column with two rows means a header plus one value, so only the value is
				// returned as a 1x1 array; any other shape keeps the header as row 0.
				if(colSize==1&&rowSize==2){
					//标量
					result=new Object[1][colSize];
					Object[] lines=ls.get(1);
					result[0][0]=lines[0];
			
				}else{
					result=new Object[rowSize][colSize];
					for(int n=0;n<ls.size();n++){
						Object[] lines=ls.get(n);
						for(int j=0;j<colSize;j++){
						     result[n][j]=lines[j];	
						}
					}
				}
			
			}	
            
	         }
		
			
			// Sent on the normal path only. An earlier exception skips it, and the finally block
			// just closes the streams and the socket.
			DataType.writeInt( os, 1111 );
			DataType.writeInt( os, conId );
		response(is);
			
		}
		catch( Exception x )
		{
			// If the failure comes after result is built, such as at the final close request, the
			// filled result is still returned.
			x.printStackTrace();
			Logger.error("Exception readInt error");	
		}
		finally
		{
			// Close errors are swallowed so they cannot replace the result.
			try
			{
				if( os != null )
					os.close();
				if( is != null )
					is.close();
				if( s != null )
					s.close();
			}
			catch( Exception x )
			{
			}
		}
		if(result!=null)
	    Logger.info("resultSize = "+   result.length);
		return result;
		
	}
	}
}
