/*
 * Loads classes and resources, behind a parent loader, from a set of class directories and from
 * the .jar files lying directly inside a set of library directories. The constructors turn paths
 * into Files and call addDirs, which keeps only readable directories and opens each jar once.
 * loadClass tries classes already loaded, then the parent (or the system loader when parent is
 * null), then reads bytes from the class directories before the jars and defines them. Resources
 * follow the same parent-first, directories-then-jars order. main uses the loader to launch
 * another class's main.
 */
package com.brirotec.ide.dfx.query.webutil.starter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 该类的主要作用就是加载指定classDirs下面的class文件以及libDirs下面的所有
 * jar文件中的类。
 */
public class RunqianClassLoader extends ClassLoader {
  /** class文件目录 */
  File[] classDirs = null;

  /** 所有的jar文件 */
  File[] jarFiles = null;

  /** 所有已打开的jar文件 */
  JarFile[] jars = null;

  /**
   * Target of every delegated class and resource lookup; the system class loader when no parent is
   * given.
   */
  ClassLoader loader=null;
  
  /**
   * 返回所有jar文件的绝对路径
   * @return String[]
   */
  public String[] getJarFiles() {
    // jarFiles is set only when the constructor got non-null libDirs; otherwise it is still null
    // here.
    String[] theJars = new String[jarFiles.length];
    for (int i = 0; i < jarFiles.length; i++) {
      theJars[i] = jarFiles[i].getAbsolutePath();
    }
    return theJars;
  }

  /**
   * 返回class文件目录的绝对路径
   * @return String[]
   */
  public String[] getClassDirs() {
    String[] classes = new String[classDirs.length];
    for (int i = 0; i < classes.length; i++) {
      classes[i] = classDirs[i].getAbsolutePath();
    }
    return classes;
  }

  /**
   * 判断指定目录是不是真的存在，是一个目录，有读权限
   * @param dir File
   * @return File 合法时返回该目录，否则返回null
   */
  private static File checkDir(File dir) {
    // Each failed check prints a message and returns null, so addDirs skips that entry rather than
    // failing; null entries come from null strings passed to the String[] constructor.
    if( dir == null) {
      System.out.println(dir+"为空");
      return null;
    }
    if (!dir.isDirectory()) {
      System.out.println(dir + "不是一个目录" + dir.isFile());
      return null;
    }
    if (!dir.exists()) {
      System.out.println(dir + "或不存在");
      return null;
    }
    if (!dir.canRead()) {
      System.out.println(dir + "或无读权限");
      return null;
    }
    return dir;
  }

  /**
   * 获取文件内容的字节
   * @param file File
   * @return byte[]
   */
  private byte[] getFileBytes(File file) {
    try {
      // Reads until len bytes are in or read returns -1; an IOException prints a message and
      // returns null, which loadFromClassDirs treats as not found before trying the next
      // directory.
      int len = (int)file.length();
      byte[] data = new byte[len];
      BufferedInputStream bis = new BufferedInputStream(new
          FileInputStream(file));
      int offset = 0, i = 0;
      while (i >= 0 && offset < len) {
        i = bis.read(data, offset, len - offset);
        offset += i;
      }
      bis.close();
      return data;
    }catch(IOException e){
      System.out.println("读以下文件时出错："+file);
      return null;
    }
  }

  /**
   * 获取指定jar文件中指定文件的字节
   * @param jar JarFile
   * @param name String
   * @return byte[]
   */
  private static byte[] getFileBytes(JarFile jar, String name) {
    try {
      // A missing entry returns null so loadFromJars moves on to the next jar; the buffer size
      // comes from the entry's recorded size.
      JarEntry entry = jar.getJarEntry(name);
      if (entry == null) {
        return null;
      }
      int len = (int) entry.getSize();
      byte[] data = new byte[len];
      BufferedInputStream bis = new BufferedInputStream(jar.getInputStream(
          entry));
      int offset = 0, i = 0;
      while (i >= 0 && offset < len) {
        i = bis.read(data, offset, len - offset);
        offset += i;
      }
      bis.close();
      return data;
    }catch(IOException e){
      System.out.println("读以下文件时出错："+jar);
      return null;
    }
  }

  /**
   *
   * @param parent ClassLoader
   * @param classDir String
   * @param libDir String
   */
  public RunqianClassLoader(ClassLoader parent,String classDir, String libDir) {
    // Wraps each single path in a one-element array; a null classDir or libDir becomes a null
    // element that checkDir later rejects.
    this(parent,new String[]{classDir},new String[]{libDir});
  }

  /**
   *
   * @param parent ClassLoader
   * @param classDirs String[]
   * @param libDirs String[]
   */
  public RunqianClassLoader(ClassLoader parent, String[] classDirs,
                            String[] libDirs) {
    super(parent);
    loader=parent==null? ClassLoader.getSystemClassLoader() :parent;
    File[] classFiles=null;
    if(classDirs!=null){
      classFiles= new File[classDirs.length];
      for(int i=0; i<classDirs.length;i++) {
        classFiles[i]=classDirs[i]==null ? null : new File(classDirs[i]);
      }
    }
    File[] libFiles=null;
    if(libDirs!=null){
      libFiles= new File[libDirs.length];
      for(int i=0; i<libDirs.length;i++) {
        libFiles[i]=libDirs[i]==null ? null : new File(libDirs[i]);
      }
    }
    addDirs(classFiles, libFiles);
  }

  /**
   * 需指定一个父加载器，classDir是放class文件的目录，libDir是放jar文件的目录
   * @param classDir File
   * @param libDir File
   */
  public RunqianClassLoader(ClassLoader parent, File classDir, File libDir) {
    this(parent,new File[]{classDir},new File[]{libDir});
  }

  public RunqianClassLoader(ClassLoader parent, File[] classDirs,
                            File[] libDirs) {
    super(parent);
    loader=parent==null? ClassLoader.getSystemClassLoader() :parent;
    addDirs(classDirs,libDirs);
  }

  private void addDirs(File[] classDirs, File[] libDirs) {
    // classList is reused: first for checked class directories, then, after clear, for opened
    // JarFile objects. A null classDirs or libDirs leaves the matching field null.
    ArrayList classList=new ArrayList();
    int i;
    if (classDirs!=null) {
      for(i=0;i<classDirs.length;i++){
        File f=checkDir(classDirs[i]);
        if(f!=null)classList.add(f);
      }
      this.classDirs=(File[])classList.toArray(new File[classList.size()]);
    }
    classList.clear();
    ArrayList jarFileList=new ArrayList();
    if (libDirs!=null) {
      for (i = 0; i < libDirs.length; i++) {
        File libDir=checkDir(libDirs[i]);
        if(libDir!=null) {
          // Only the top level of each lib directory is scanned; subdirectories are skipped and
          // the .jar suffix must match in lower case.
          File[] files=libDir.listFiles();
          for(int j=0; j<files.length; j++) {
            String name=files[j].getName();
            if(!files[j].isDirectory() && files[j].canRead() && name.endsWith(".jar")) {
              try {
                jarFileList.add(files[j]);
                classList.add(new JarFile(files[j]));
              }catch(IOException e){
                System.out.println("不能加载jar文件"+name);
              }
            }
          }
        }
      }
      jarFiles=(File[])jarFileList.toArray(new File[jarFileList.size()]);
      jars=(JarFile[])classList.toArray(new JarFile[classList.size()]);
    }
  }
  
  /**
   * Parent first; otherwise the whole resource is read into memory from the class directories,
   * then the jars, and returned as a stream. The name is used as given, with no class-name
   * conversion.
   */
  public InputStream getResourceAsStream(String name) {
      InputStream stream = loader.getResourceAsStream(name);
      if (stream == null) {
    	  byte [] bytes=loadBytes(name, false);
    	  if(bytes!=null)stream=new ByteArrayInputStream(bytes);
      }
      return stream;
  }
  
  /**
   * 查找资源：先委托父加载器，再依次查找所有class目录和所有jar文件，
   * 找到就返回该资源的URL，否则返回null
   * @param name String
   * @return URL 以file:///或jar:file:///开头的资源地址
   */
  protected URL findResource(String name) {
    URL url=loader.getResource(name);
    if(url!=null) return url;
    if(classDirs!=null){
      for(int i=0;i<classDirs.length;i++) {
        File file=new File(classDirs[i],name);
        if (file.isFile() || file.exists() || file.canRead()){
          String urlString;
          try {
            urlString="file:///"+file.getCanonicalPath();
            return new URL(urlString);
          }catch(IOException e){
            System.err.println("url error");
            return null;
          }
        }
      }
    }
    if(jars!=null){
      for(int i=0;i<jars.length;i++){
        JarEntry entry=jars[i].getJarEntry(name);
        if(entry!=null){
          try {
            String urlString="jar:file:///"+jarFiles[i].getCanonicalPath()+"!/"+name;
            return new URL(urlString);
          }catch(IOException e){
            System.err.println("url error");
            return null;
          }
        }
      }
    }else return null;
    return null;
  }

  /**
   * 类加载入口：先查找已加载的类，再委托父加载器，最后从class目录和jar文件中加载；
   * 都找不到时抛出ClassNotFoundException
   * @param name String 类全名，包名以"."分隔，内部类以"$"分隔
   * @param resolve boolean
   * @return Class
   * @throws ClassNotFoundException
   */
  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException{
    // Parent first: a class the parent can load wins over a copy in the class directories or jars.
    // Any Throwable from the parent is swallowed so the local search still runs.
    Class clazz=null;
    clazz = findLoadedClass(name); // 该类是否已加载进来？
    if (clazz == null) {
      try {
        clazz=loader.loadClass(name);
      }catch(Throwable t){}
    }
    if(clazz==null){
      // Only Exceptions are caught here, so Errors from defineClass, such as ClassFormatError,
      // propagate; a class found nowhere ends in the ClassNotFoundException below.
      try{
        byte[] bytes=loadBytes(name,true);
        if(bytes!=null)clazz=findClassEx(name, bytes);
      }catch(Exception e){
      }
    }

    if(clazz==null)throw new ClassNotFoundException(name);
    if (resolve && clazz != null) resolveClass(clazz);
    return clazz;
  }

  /**
   * 用给定的字节定义类，该类已加载时直接返回
   * @param name String
   * @param bytes byte[]
   * @return Class
   */
  private synchronized Class findClassEx(String name, byte[] bytes) throws
      ClassNotFoundException {
    // Rechecks under the loader's lock so two threads that both got here for one name do not
    // define it twice, which defineClass would reject with a LinkageError.
    Class clazz = findLoadedClass(name);
    if(clazz!=null) return clazz;
    if(bytes==null) throw new ClassNotFoundException(name);
    return defineClass(name, bytes, 0, bytes.length);
  }

  /**
   * 加载字节，把资源换成字节数组，如果加载不到返回null
   * @param name class的名字
   * @return byte[]
   */
  private byte[] loadBytes(String name, boolean isClass){
    // Class directories are searched before any jar, so a loose class file shadows the same class
    // in a jar.
    byte[] bytes=loadFromClassDirs(name, isClass);
   if(bytes!=null) return bytes;
    return loadFromJars(name, isClass);
  }

  /**
   * 从class目录里加载字节，如果加载不到返回null
   * @param name String
   * @return byte[]
   */
  private byte[] loadFromClassDirs(String name, boolean isClass) {
    if(classDirs==null) return null;
    if (isClass) {
      // For example, com.x.A$B becomes com/x/A$B.class with the platform separator, resolved
      // against each directory in turn.
      name = name.replace('.', File.separatorChar) + ".class";
    }
    for(int i=0;i<classDirs.length;i++){
      File file=new File(classDirs[i],name);
      if(!file.isFile() && !file.exists() && !file.canRead())continue;
      byte[] bytes=getFileBytes(file);
      if(bytes!=null)return bytes;
    }
    return null;
  }

  /**
   * 从jar中加载字节，如果找不到资源返回null
   * @param name String class的名字，注意是平常的名字（如果是内部类则是xx$xx这种形式）
   * @return byte[]
   */
  private byte[] loadFromJars(String name, boolean isClass) {
    if (jars == null) {
      return null;
    }

    if (isClass) {
      // Jar entry names always use '/', whatever the platform.
      name = name.replace('.', '/') + ".class";
    }

    for (int i = 0; i < jars.length; i++) {
      byte[] bytes = getFileBytes(jars[i], name);
      if (bytes != null) {
        return bytes;
      }
    }
    return null;
  }
  /**
   * Builds a loader over classes, lib and web/WEB-INF/lib relative to the working directory and
   * makes it the thread's context loader. It then loads args[0] and calls that class's static main
   * with the full args array, args[0] included.
   */
  public static void main(String[] args) {
    try{
      String[] classDir=new String[1];
      classDir[0]="classes";
      String[] libDir=new String[2];
      libDir[0]="lib";
      libDir[1]="web/WEB-INF/lib";
      RunqianClassLoader classLoader = new
      RunqianClassLoader(ClassLoader.getSystemClassLoader(),classDir,libDir);
      Thread.currentThread().setContextClassLoader(classLoader);
      Class clazz=classLoader.loadClass(args[0]);
      Class[] mainArgType={String[].class};
      Method mainMethod=clazz.getMethod("main", mainArgType);
      mainMethod.invoke(null,new Object[]{args});
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
}
