/*
 * Client helpers and the unit-side handler for file operations on a unit's numbered partition
 * folders. Each public method sends an Object[] {"p.<op>", partition, arguments...} through ask,
 * which opens one UnitClient per call. The server hands the array to local, which finds the
 * partition root in the unit XML and runs the operation. Every path is resolved by file against
 * the canonical root and refused when it lands outside. Syncing moves byte maps of relative path
 * to content, read on one unit and written on another.
 */
package com.brirotec.parallel;

import com.brirotec.common.RQException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.w3c.dom.NodeList;

/**
 * Files of a unit's partitions ({@code <Partitions><Partition name="0" path="..."/>} in config/unit.xml),
 * handled by its UnitServer ("p.*" requests). Paths are relative to the partition and stay inside it.
 */
public class PartitionUtil {
  /** The partition numbers of the unit's own config/unit.xml. */
  @SuppressWarnings("unchecked")
  public static List<Integer> listPartitions(String host, int port) {
    return (List<Integer>) ask(host, port, "p.parts");
  }

  @SuppressWarnings("unchecked")
  public static List<FileInfo> listChildren(String host, int port, int part, String path) {
    return (List<FileInfo>) ask(host, port, "p.list", part, path);
  }

  public static void mkdir(String host, int port, int part, String path) {
    ask(host, port, "p.mkdir", part, path);
  }

  /** Sends local files into the folder path of the partition. */
  public static void upload(String host, int port, List<String> files, int part, String path) throws Exception {
    // Keys are bare file names, which the server joins onto path. Of two files with the same name,
    // only the later one stays in the map.
    HashMap<String, byte[]> m = new HashMap<String, byte[]>();
    for (String f : files) {
        m.put(new File(f).getName(), Files.readAllBytes(new File(f).toPath()));
    }
    ask(host, port, "p.write", part, path, m);
  }

  /** Copies the paths (whole partitions when null) from this unit to the others. */
  public static void syncTo(String host, int port, String[] hosts, int[] ports, List<Integer> parts, List<String> paths) {
    // Each partition is read once from the source unit and the same map goes to every target. A
    // null path list makes the server read the whole partition. The write passes null as its
    // folder so each key lands at its own relative path.
    for (Integer p : parts) {
      Object data = ask(host, port, "p.read", p, paths);
      for (int i = 0; i < hosts.length; i++) {
          ask(hosts[i], ports[i], "p.write", p, null, data);
      }
    }
  }

  /** Copies the paths (whole partitions when null) from the other units to this one. */
  public static void syncFrom(String host, int port, String[] hosts, int[] ports, List<Integer> parts, List<String> paths) {
    // Each other unit is read and written here in turn, so when two units hold the same relative
    // path, the one later in hosts wins.
    for (Integer p : parts) {
      for (int i = 0; i < hosts.length; i++) {
          ask(host, port, "p.write", p, null, ask(hosts[i], ports[i], "p.read", p, paths));
      }
    }
  }

  public static void rename(String host, int port, List<Integer> parts, String path, String newName) {
    for (Integer p : parts) {
        ask(host, port, "p.rename", p, path, newName);
    }
  }

  public static void delete(String host, int port, List<Integer> parts, List<String> paths) {
    for (Integer p : parts) {
        ask(host, port, "p.delete", p, paths);
    }
  }

  public static void move(String host, int port, Integer srcPart, List<String> srcPaths, Integer dstPart, String dstPath) {
    ask(host, port, "p.copy", srcPart, srcPaths, dstPart, dstPath, true);
  }

  public static void copy(String host, int port, Integer srcPart, List<String> srcPaths, Integer dstPart, String dstPath) {
    ask(host, port, "p.copy", srcPart, srcPaths, dstPart, dstPath, false);
  }

  /**
   * Any exception from connecting or asking is rethrown as RQException with the same message and
   * cause.
   */
  private static Object ask(String host, int port, Object... req) {
    try {
      return new UnitClient(host, port).ask(req);
    } catch (Exception e) {
      throw new RQException(e.getMessage(), e);
    }
  }

  /** Serves a "p.*" request on the unit. */
  @SuppressWarnings("unchecked")
  static Object local(Object[] r) throws Exception {
    // Only p.parts carries no partition number. It turns each Partition element's name attribute
    // into an Integer, so a non-numeric name fails with NumberFormatException.
    if (r[0].equals("p.parts")) {
      List<Integer> parts = new ArrayList<Integer>();
      NodeList nl = UnitContext.readUnitXml().getElementsByTagName("Partition");
      for (int i = 0; i < nl.getLength(); i++) {
        parts.add(Integer.valueOf(XmlUtil.getAttribute(nl.item(i), "name")));
      }
      return parts;
    }
    // Every other request has the partition number at r[1]. root throws before any file is touched
    // when the unit XML lacks that partition.
    int part = (Integer) r[1];
    File root = root(part);
    String op = (String) r[0];
    if (op.equals("p.list")) {
      List<FileInfo> list = new ArrayList<FileInfo>();
      // listFiles gives null when the path is not a folder, and the reply is then an empty list.
      File[] fs = file(root, (String) r[2]).listFiles();
      for (int i = 0; fs != null && i < fs.length; i++)
        list.add(new FileInfo(part, rel(root, fs[i]), fs[i].isDirectory(), fs[i].lastModified()));
      return list;
    } else if (op.equals("p.mkdir")) {
      return file(root, (String) r[2]).mkdirs();
    } else if (op.equals("p.read")) {
      HashMap<String, byte[]> m = new HashMap<String, byte[]>();
      List<String> paths = (List<String>) r[2];
      // The empty path is the root itself. Files.walk descends into subfolders, and keys are
      // root-relative with '/' so the receiving unit rebuilds the same tree. A file reached
      // through two listed paths is stored once.
      for (String p : paths == null ? List.of("") : paths) {
        try (Stream<java.nio.file.Path> s = Files.walk(file(root, p).toPath())) {
          for (Object o : s.filter(Files::isRegularFile).toArray()) {
              m.put(rel(root, ((java.nio.file.Path) o).toFile()), Files.readAllBytes((java.nio.file.Path) o));
          }
        }
      }
      return m;
    } else if (op.equals("p.write")) {
      for (Map.Entry<String, byte[]> e : ((Map<String, byte[]>) r[3]).entrySet()) {
        // r[2] is the target folder or null. Keys may hold subfolders, and file checks each joined
        // path, so a key that climbs out of the partition stops the write with an exception; files
        // written before it stay.
        File f = file(root, r[2] == null ? e.getKey() : r[2] + "/" + e.getKey());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), e.getValue());
      }
    } else if (op.equals("p.rename")) {
      File f = file(root, (String) r[2]);
      // The new name is joined to the parent's relative path and checked by file, so it cannot
      // leave the partition. renameTo's false comes back as the reply.
      return f.renameTo(file(root, rel(root, f.getParentFile()) + "/" + r[3]));
    } else if (op.equals("p.delete")) {
      for (String p : (List<String>) r[2]) {
          delete(file(root, p));
      }
    } else if (op.equals("p.copy")) {
      // The destination may be in another partition of the same unit. Each source is copied under
      // dst by its own name, so copying a/b into c yields c/b.
      File dst = file(root((Integer) r[3]), (String) r[4]);
      for (String p : (List<String>) r[2]) {
        File src = file(root, p);
        try (Stream<java.nio.file.Path> s = Files.walk(src.toPath())) {
          for (Object o : s.toArray()) {
            // relativize gives the empty path for src itself, so a plain file lands at dst/name.
            // The walk visits each folder before its contents, so mkdirs runs before the files
            // inside are copied.
            File to = new File(dst, src.getName() + "/" + src.toPath().relativize((java.nio.file.Path) o));
            if (((java.nio.file.Path) o).toFile().isDirectory()) {
                to.mkdirs();
            } else {
                Files.copy((java.nio.file.Path) o, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        // For a move, the source is deleted only after all of it was copied; a failure mid-copy
        // leaves it in place.
        if ((Boolean) r[5]) {
            delete(src);
        }
      }
    } else {
      throw new Exception("Unknown request: " + op);
    }
    return Boolean.TRUE;
  }

  /**
   * The root is made canonical so the startsWith test in file compares it with an equally
   * canonical path.
   */
  private static File root(int part) throws Exception {
    NodeList nl = UnitContext.readUnitXml().getElementsByTagName("Partition");
    for (int i = 0; i < nl.getLength(); i++) {
      if (String.valueOf(part).equals(XmlUtil.getAttribute(nl.item(i), "name")))
        return new File(UnitServer.getAbsolutePath(XmlUtil.getAttribute(nl.item(i), "path"))).getCanonicalFile();
    }
    throw new Exception("No partition " + part);
  }

  private static File file(File root, String path) throws Exception {
    File f = new File(root, path == null ? "" : path).getCanonicalFile();
    // Canonicalizing removes .. and resolves links before the test. Path.startsWith compares whole
    // name elements, so a sibling folder whose name merely begins with the root's name is outside.
    if (!f.toPath().startsWith(root.toPath())) {
        throw new Exception("Outside the partition: " + path);
    }
    return f;
  }

  /**
   * Relative paths always use '/', so units on different systems exchange the same keys.
   */
  private static String rel(File root, File f) {
    return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
  }

  private static void delete(File f) throws Exception {
    try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
      // Reverse order puts every child path before its parent, so each folder is already empty
      // when it is deleted; a plain file walks to just itself.
      for (Object o : s.sorted(Comparator.reverseOrder()).toArray()) {
          Files.delete((java.nio.file.Path) o);
      }
    }
  }
}
