/*
 * Acts as an IDE client for a remote report server, exchanging Java-serialized ServerAsk and
 * ServerReply objects over HTTP POST. login builds the one shared ServerAsk, chooses the product
 * tag and stores the session cookie. open, both save methods, listFiles, getDBConfigList and
 * logout then reuse that ask: each changes its action and attributes and passes it to getReply.
 * getReply opens a fresh connection per request, resets the message buffer and returns the decoded
 * reply or null. Each caller turns a reply error or throwable into a RuntimeException after
 * appending the details to message, and login must run before any other request because it creates
 * the ask.
 */
package com.brirotec.ide.custom.server;

import com.brirotec.common.DBConfig;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.custom.FileInfo;
import com.brirotec.ide.custom.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.swing.JOptionPane;

public class ReportCenterServer implements Server {

	public String CHARTSET = "UTF-8";

	private String name;
	private String url;
	private String user;
	private String pwd;
	/**
	 * Starts as LOGOUT; only a successful login sets LOGIN and only a successful logout sets it
	 * back.
	 */
	private byte loginState = LOGOUT;

	public static final byte LOGOUT = 0;
	public static final byte LOGIN = 1;

	/**
	 * Action codes are sent as decimal strings through String.valueOf, so ACTION_OPEN travels as
	 * "18".
	 */
	public static final int ACTION_LOGIN = 3;
	public static final int ACTION_LOGOUT = 5;
	public static final int ACTION_DELETE = 8;

	public static final int ACTION_OPEN = 18;
	public static final int ACTION_SAVE = 19;
	public static final int ACTION_DATASOURCES = 20;
	public static final int ACTION_FILES = 21;
	public static final int ACTION_UPLOAD = 22;

	/**
	 * Static, so every instance shares the most recent connection; login and logout read headers
	 * from, or disconnect, whatever getReply opened last.
	 */
	private static HttpURLConnection uc;
	/**
	 * Holds only the name=value part of the Set-Cookie header, and getConnection sends it back as
	 * Cookie on every request once it is set.
	 */
	private String sessionID;
	private String product;

	public byte getLoginState() {
		return loginState;
	}

	public boolean isLogin() {
		if (loginState == ReportCenterServer.LOGIN)
			return true;
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	public ReportCenterServer() {
		this(null);
	}

	public ReportCenterServer(String url) {
		this.url = url;
	}

	/**
	 * The ask is created in login and reused by every later request, each of which overwrites its
	 * action and attributes. getReply replaces message on each call, and it gathers the text shown
	 * to the user.
	 */
	ServerAsk ask;
	StringBuffer message;

	/**
	 * Each request opens a new POST connection that writes one serialized object and reads one
	 * back; before login succeeds sessionID is null, so no Cookie header is sent.
	 */
	private HttpURLConnection getConnection(String url) throws IOException {
		URL u = new URL(url);
		uc = (HttpURLConnection) u.openConnection();
		uc.setDoOutput(true);
		uc.setDoInput(true);
		uc.setRequestMethod("POST");
		uc.setUseCaches(false);
		uc.setRequestProperty("Content-type", "application/x-java-serialized-object");
		if(sessionID != null) {
			uc.setRequestProperty("Cookie", sessionID);
		}
		return uc;
	}

	/**
	 * 登录，返回是否登录成功
	 */
	@Override
	public boolean login(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
		// url, user and password must all be valid strings, otherwise no request is sent and false
		// is returned.
		if (!(StringUtils.isValidString(url) && StringUtils.isValidString(this.user) && StringUtils.isValidString(this.pwd))) {
			return false;
		}
		
		ask = new ServerAsk(String.valueOf(ACTION_LOGIN));
		ask.setUser(user);
		ask.setPassword(pwd);
		// The product tag depends only on whether Sequence reports a name for code 3: "rpt" when
		// it does, "dfx" otherwise. getReply copies it into every later request.
		if(Sequence.getProductName((byte) 3) != null) {
			product = "rpt";
		} else {
			product = "dfx";
		}
		ask.setAttr("product", product);
		ask.setAttrMap(null);
		
		ServerReply reply = null;
		reply = getReply(ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (StringUtils.isValidString(error) || reply.getThrowable() != null) {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			} else {
				loginState = LOGIN;
				message.append("登录成功！");
				// uc still refers to the login connection here, so its Set-Cookie header is read;
				// for a header such as "JSESSIONID=abc; Path=/" the split keeps "JSESSIONID=abc".
				String session_value = uc.getHeaderField("Set-Cookie");
				String[] sessionId = session_value.split(";");
				sessionID = sessionId[0];
				return true;
			}
		} else {
			// A null reply means the server answered with a non-OK status, which getReply recorded
			// in message.
			if (StringUtils.isValidString(message.toString())) {
				showThrowable();
			}
			return false;
		}
	}

	/**
	 * 打开文件
	 */
	@Override
	public InputStream open(String fileName) {
		
		ask.setAction(String.valueOf(ACTION_OPEN));
		ask.setAttrMap(null);
		ask.setAttr("filename", fileName);
		ServerReply reply = getReply(ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (!StringUtils.isValidString(error) && th == null) {
				// The file content arrives as a byte array under the same "filename" key used in
				// the request, and is wrapped in an in-memory stream.
				byte[] b = (byte[]) reply.getAttr("filename");
				InputStream fis = null;
				try {
					fis = new ByteArrayInputStream(b);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (fis != null) {
					message.append("获取到文件！");
					return fis;
				} else {
					message.append("未获取到文件！");
					if (StringUtils.isValidString(message.toString())) {
						showThrowable();
					}
					return null;
				}
			} else {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			}
		} else {
			throw new RuntimeException("未获取到文件！");
		}
	}

	/**
	 * 保存文件
	 */
	@Override
	public void save(String fileName, byte[] fileBytes) {
		ask.setAction(String.valueOf(ACTION_SAVE));
		ask.setAttrMap(null);
		ask.setAttr("filename", fileName);
		ask.setAttr("data", fileBytes);
		ServerReply reply = getReply(ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (!StringUtils.isValidString(error) && th == null) {
				// Success text is shown through the same GM.showException path used for errors.
				message.append("文件"
						+ fileName
						+ "保存成功！");
				if (StringUtils.isValidString(message.toString())) {
					showThrowable();
				}
			} else {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			}
		} else {
			throw new RuntimeException("保存失败");
		}
	}

	/**
	 * 上传文件
	 */
	@Override
	public void save(String fileName, File localFile) {
		InputStream fileIn = null;
		byte[] fileBytes = (byte[]) null;
		ByteArrayOutputStream bao = null;
		ask.setAction(String.valueOf(ACTION_UPLOAD));
		ask.setAttrMap(null);
		// fileName must contain '@', and the part from the last '@' holds the options. For
		// "dir/a.rpt@c", opt is "@c", the name sent is "dir/a.rpt", and isCover is true because
		// opt contains 'c'.
		String opt = fileName.substring(fileName.lastIndexOf('@'));
		fileName = fileName.substring(0,fileName.lastIndexOf('@'));
		if(opt.contains("c")){
			ask.setAttr("isCover", true);
		}else {
			ask.setAttr("isCover", false);
		}
		ask.setAttr("filename", fileName);
		try {
			if (localFile.exists()) {
				fileIn = new FileInputStream(localFile);
				bao = new ByteArrayOutputStream();
				byte[] b = new byte[1024];//缓冲区
				int len;  
				// Reads in 1024-byte chunks until end of stream. If reading fails, the exception
				// is shown and fileBytes stays null, yet the upload request is still sent. A
				// missing file instead throws, since that RuntimeException is not caught here.
				while((len = fileIn.read(b,0,1024)) != -1) {  
		            bao.write(b,0,len);  
		        }  
		        fileBytes = bao.toByteArray();
			} else {
				throw new RuntimeException("未找到文件：" + localFile.getAbsolutePath());
			}
		} catch (FileNotFoundException e) {
			GM.showException(e);
		} catch (IOException e) {
			GM.showException(e);
		}
		ask.setAttr("data", fileBytes);
		ServerReply reply = getReply(ask);

		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (!StringUtils.isValidString(error) && th == null) {
				message.append("文件"
						+ fileName
						+ "上传服务器" + name
						+ "成功！");
				if (StringUtils.isValidString(message.toString())) {
					showThrowable();
				}
			} else {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			}
		} else {
			throw new RuntimeException("上传失败");
		}

	}

	/**
	 * 列出目录下的所有文件信息
	 * 
	 * @return 目录下的所有文件信息列表
	 */
	@Override
	public List<FileInfo> listFiles(String path) {
		ask.setAction(String.valueOf(ACTION_FILES));
		ask.setAttrMap(null);
		ask.setAttr("path", path);
		ServerReply reply = getReply(ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (!StringUtils.isValidString(error) && th == null) {
				// A null list is reported to the user and returned as null rather than thrown,
				// unlike a null reply.
				List<FileInfo> files = (List<FileInfo>) reply.getAttr("files");
				if (files != null) {// 成功获取到文件
					return files;
				} else {// 没有文件
					message.append("未获取到" + path
							+ "下的文件或者该路径下无文件！");
					if (StringUtils.isValidString(message.toString())) {
						showThrowable();
					}
					return null;
				}
			} else {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			}
		} else {// 未获取到文件
			throw new RuntimeException("未获取到" + path
					+ "下的文件或者该路径下无文件！");
		}

	}

	/**
	 * 获取服务器上的JDBC数据源
	 * 
	 * @return List<DBConfig> 数据源列表
	 * */
	@Override
	public List<DBConfig> getDBConfigList() {

		ask.setAction(String.valueOf(ACTION_DATASOURCES));
		ask.setAttrMap(null);
		ServerReply reply = getReply(ask);
		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (!StringUtils.isValidString(error) && th == null) {
				List<DBConfig> dbs = (List<DBConfig>) reply.getAttr("datasources");
				if (dbs != null) {// 成功获取到数据源
					message.append("成功获取到" + name
							+ "下的数据源！");
					return dbs;
				} else {// 没有数据源
					message.append("未获取到" + name
							+ "下的数据源或者该服务器无数据源！");
					if (StringUtils.isValidString(message.toString())) {
						showThrowable();
					}
					return null;
				}
			} else {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			}
		} else {// 未获取到数据源
			throw new RuntimeException("未获取到" + name
					+ "下的数据源或者该服务器无数据源！");
		}

	}

	/**
	 * 注销
	 */
	@Override
	public void logout() {
		ask.setAction(String.valueOf(ACTION_LOGOUT));
		ask.setAttrMap(null);
		ServerReply reply = getReply(ask);

		if (reply != null) {
			String error = reply.getError();
			Throwable th = reply.getThrowable();
			if (!StringUtils.isValidString(error) && th == null) {
				loginState = LOGOUT;
				message.append("注销成功！");
				// The session is dropped locally only after the server confirms, so later
				// connections carry no Cookie header.
				uc.disconnect();
				sessionID = null;
				if (StringUtils.isValidString(message.toString())) {
					// Logout reports success in a plain dialog rather than through
					// GM.showException.
					JOptionPane.showMessageDialog(GV.appFrame, message.toString());
				}
			} else {
				message.append(error);
				if (th != null) {
					message.append(getStackTrace(th));
				}
				throw new RuntimeException(error, th);
			}
		} else {
			throw new RuntimeException("注销失败！");
		}
	}

	/**
	 * 向服务器发送请求并读取回复
	 * 
	 */
	private ServerReply getReply(ServerAsk ask) {
		// Setting product here means every request carries the value login chose. message is reset
		// so it reflects this request alone.
		ask.setAttr("product", product);
		message = new StringBuffer();
		OutputStream os = null;
		ObjectOutputStream oos = null;
		InputStream is = null;
		ObjectInputStream ois = null;

		ServerReply reply = null;

		try {
			uc = getConnection(url);
			if (uc == null) {
				message.append("连接服务”+name+“失败");
				showThrowable();
				return null;
			}
			os = uc.getOutputStream();
			oos = new ObjectOutputStream(os);
			oos.writeObject(ask);
			oos.flush();

			// Reading the response code sends the request. Only HTTP 200 is decoded; any other
			// code leaves reply null and records the code in message.
			int responseCode = uc.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = uc.getInputStream();
				ois = new ObjectInputStream(is);
				reply = (ServerReply) (ois.readObject());
				return reply;
			} else {
				message.append("服务请求失败："
						+ responseCode);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {

				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ioe) {

				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {

				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ioe) {

				}
			}

		}
		return reply;
	}

	/**
	 * Passes the accumulated message, not a Throwable, to GM.showException, so both success and
	 * error texts reach the user through it.
	 */
	private void showThrowable() {
		GM.showException(message);
	}

	/**
	 * 异常栈信息
	 * 
	 * @param th
	 *            异常对象
	 * @return 返回该异常对象的异常栈信息
	 */
	public static String getStackTrace(Throwable th) {
		// Returns an empty string for null, which also ends the recursion over causes.
		if (th == null)
			return "";
		StringBuffer buf = new StringBuffer();
		buf.append(th.toString());
		StackTraceElement[] trace = th.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			buf.append("\r\n");
			buf.append(trace[i]);
		}
		// The cause chain is walked recursively. For an exception with two frames whose cause has
		// one frame, the result is the exception text, each frame on its own CRLF line, then a
		// line starting "Caused by:" directly followed by the cause's text and its frame.
		Throwable cause = th.getCause();
		if (cause != null) {
			buf.append("\r\n");
			buf.append("Caused by:");
			String ct = getStackTrace(cause);
			buf.append(ct);
		}
		return buf.toString();
	}
}
