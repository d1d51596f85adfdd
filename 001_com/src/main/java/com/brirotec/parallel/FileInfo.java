/*
 * A partition file entry sent by the unit for p.list; it has no setters, and identity is partition
 * plus fileName, so dir and time play no part in equals or hashCode.
 */
package com.brirotec.parallel;

import java.io.Serializable;

/** A file or folder in a unit's partition; fileName is the path inside the partition. */
public class FileInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private int partition;
  private String fileName;
  private boolean dir;
  private long lastModified;

  public FileInfo(int partition, String fileName, boolean dir, long lastModified) {
    this.partition = partition;
    this.fileName = fileName;
    this.dir = dir;
    this.lastModified = lastModified;
  }

  public int getPartition() {
    return partition;
  }

  public String getFileName() {
    return fileName;
  }

  public boolean isDir() {
    return dir;
  }

  public long lastModified() {
    return lastModified;
  }

  public boolean equals(Object o) {
    // fileName must not be null: equals and hashCode call methods on it.
    return o instanceof FileInfo && ((FileInfo) o).partition == partition && ((FileInfo) o).fileName.equals(fileName);
  }

  public int hashCode() {
    // e.g. "a" in partitions 1 and 2 hashes to 98 and 99; equal entries always hash alike.
    return fileName.hashCode() + partition;
  }

  public String toString() {
    return fileName;
  }
}
