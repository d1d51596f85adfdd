package com.brirotec.docker.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Wire format of the docker server: big-endian ints, UTF strings, serialized objects. */
public class DataType {
	public static int readInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}

	public static void writeInt(OutputStream os, int v) throws IOException {
		new DataOutputStream(os).writeInt(v);
	}

	public static String readString(InputStream is) throws IOException {
		return new DataInputStream(is).readUTF();
	}

	public static void writeString(OutputStream os, String s) throws IOException {
		new DataOutputStream(os).writeUTF(s);
	}

	public static Object readSerial(InputStream is) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(is);
		// Only the user object that the clients send, with its list of buddies, is read.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.brirotec.docker.utils.ImUserInfo;"
				+ "com.brirotec.docker.utils.ImUserInfo$Buddy;java.util.ArrayList;java.lang.Object;!*"));
		return ois.readObject();
	}

	public static void writeSerial(OutputStream os, Object o) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(o);
		oos.flush();
	}
}
