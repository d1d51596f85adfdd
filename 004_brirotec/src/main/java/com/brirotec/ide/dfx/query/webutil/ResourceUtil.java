package com.brirotec.ide.dfx.query.webutil;

import java.io.InputStream;

import javax.swing.ImageIcon;

/**
 * 获取资源的文件流或将资源转为数组。
 * 
 * 
 */
public class ResourceUtil {
	/**
	 * 获取制定路径的资源图片
	 * 
	 * @param resourcePath
	 *            图片路径
	 * @return 图片icon
	 * @throws Exception
	 */
	public static ImageIcon getImage(String resourcePath) throws Exception {
		return new ImageIcon(getBytes(resourcePath));
	}

	/**
	 * 将指定文件转成字符流
	 * 
	 * @param resourcePath
	 *            资源文件所在路径
	 * @return 对应的字符流
	 */
	public static InputStream getResourceAsStream(String resourcePath) {
		// The leading slash makes the path absolute on the classpath instead of relative to this
		// package.
		if (!(resourcePath.startsWith("/"))) {
			resourcePath = "/" + resourcePath;
		}
		// The whole path is lowercased, e.g. "Img/Open.GIF" becomes "/img/open.gif", so resources
		// must be stored under lowercase names. Returns null if not found.
		return ResourceUtil.class.getResourceAsStream(
				resourcePath.toLowerCase());
	}

	/**
	 * 将指定文件流转换成字节数组
	 * 
	 * @param resourcePath
	 *            文件路径
	 * @return 字节数组表示的文件
	 * @throws Exception
	 */
	public static byte[] getBytes(String resourcePath) throws Exception {
		return getBytes(getResourceAsStream(resourcePath));
	}

	/**
	 * 将指定文件流转成字节数组
	 * 
	 * @param is
	 *            文件流
	 * @return 对应的字节数组
	 * @throws Exception
	 */
	public static byte[] getBytes(InputStream is) throws Exception {
		int off = 0;
		int len = 1024;
		// The stream must hold at most 102400 bytes. It is read in chunks of up to 1024 bytes.
		byte[] b = new byte[102400];
		for (int readBytes = is.read(b, off, len);readBytes > 0;readBytes = is.read(b, off, len))
			off += readBytes;
		byte[] bb = new byte[off];
		System.arraycopy(b, 0, bb, 0, bb.length);
		return bb;
	}

}
