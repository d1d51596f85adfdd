/*
 * compile sends each source to javac through a file manager whose output files are byte streams
 * keyed by class name, then copies those bytes into map. findClass later asks a private loader,
 * whose findClass defines a class from map's bytes. Both hold map's lock while reading or writing
 * it; javac itself runs outside the lock.
 */
package com.brirotec.dw.dynamic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.brirotec.common.RQException;

/**
 * Compiles generated sources in memory with the JDK's compiler (javax.tools) and loads the
 * classes; map holds the bytes of every class compiled so far, by class name.
 */
public class Compiler {
	/**
	 * Bytes stay here after a class is defined, and a stored name is never replaced.
	 */
	public static final HashMap<String, byte[]> map = new HashMap<String, byte[]>();
	private static final ClassLoader loader = new ClassLoader(Compiler.class.getClassLoader()) {
		// Reached only when the parent loader cannot find the name, because loadClass asks the
		// parent first.
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			byte[] b = map.get(name);
			if (b == null) {
				throw new ClassNotFoundException(name);
			}
			return defineClass(name, b, 0, b.length);
		}
	};

	/** The compiled class, null if it was not compiled. */
	public static Class<?> findClass(String name) {
		synchronized (map) {
			// A name not compiled here gives null without asking the parent loader.
			if (!map.containsKey(name)) {
				return null;
			}
			try {
				// loadClass returns a class this loader already defined, so repeated calls give
				// the same Class.
				return loader.loadClass(name);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}

	/** Compiles the sources srcs of the classes names (names null are skipped). */
	public static void compile(String[] names, String[] srcs) {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null) {
			throw new RQException("No Java compiler: a JDK is needed");
		}
		List<JavaFileObject> units = new ArrayList<JavaFileObject>();
		for (int i = 0; i < names.length; ++i) {
			if (names[i] == null) {
				continue;
			}
			final String src = srcs[i];
			// The path follows the class name, which javac needs to accept a public class from
			// this source.
			units.add(new SimpleJavaFileObject(URI.create("string:///" + names[i].replace('.', '/') + ".java"),
					JavaFileObject.Kind.SOURCE) {
				public CharSequence getCharContent(boolean b) {
					return src;
				}
			});
		}
		final HashMap<String, ByteArrayOutputStream> out = new HashMap<String, ByteArrayOutputStream>();
		JavaFileManager fm = new ForwardingJavaFileManager<JavaFileManager>(javac.getStandardFileManager(null, null, null)) {
			public JavaFileObject getJavaFileForOutput(Location l, final String name, JavaFileObject.Kind k, FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + ".class"), k) {
					public OutputStream openOutputStream() {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						out.put(name, bos);
						return bos;
					}
				};
			}
		};
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		List<String> opts = Arrays.asList("-nowarn", "-proc:none", "-classpath", classPath());
		// On failure the compiler's diagnostics become the message and nothing is stored in map.
		if (!javac.getTask(new java.io.OutputStreamWriter(err), fm, null, opts, null, units).call()) {
			throw new RQException(err.toString());
		}
		synchronized (map) {
			for (String name : out.keySet()) {
				// putIfAbsent keeps the first bytes for a name, so compiling a class again does
				// not change what findClass loads.
				map.putIfAbsent(name, out.get(name).toByteArray());
			}
		}
	}

	// the class path of this program, with the folders or jars that the loader of this class reads
	private static String classPath() {
		String cp = System.getProperty("java.class.path");
		try {
			// Adding the place this class was loaded from lets generated sources refer to this
			// program's classes; any failure leaves only java.class.path.
			File f = new File(Compiler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			cp = f.getPath() + File.pathSeparator + cp;
		} catch (Exception e) {
		}
		return cp;
	}
}
