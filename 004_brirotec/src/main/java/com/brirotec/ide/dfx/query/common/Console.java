/*
 * Sends System.out and System.err into a JTextArea. The constructor wraps a ConsoleOutputStream in
 * one PrintStream and installs it for both streams. The stream buffers bytes until a newline, then
 * appends them to the area and keeps it near MAX_LINES.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

public class Console {
	private int MAX_LINES = 1000;

	JTextArea jta = null;

	class ConsoleOutputStream extends OutputStream {
		byte LF = (byte) '\n';

		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				17);

		JTextArea jta = null;

		public ConsoleOutputStream(JTextArea jta) {
			this.jta = jta;
		}

		/**
		 * Bytes collect until a newline, so a whole line, including any multi-byte characters, is
		 * decoded at once. Text with no trailing newline waits for an explicit flush.
		 */
		public void write(int b) throws IOException {
			baos.write(b);
			if (b == LF)
				flush();
		}

		public void flush() throws IOException {
			// Removes just the first line per flush, so the area stays at about MAX_LINES plus one
			// line.
			if (jta.getLineCount() > MAX_LINES) {
				try {
					int rowEnd = jta.getLineEndOffset(0);
					jta.getDocument().remove(0, rowEnd);
				} catch (Exception ignores) {
				}
			}
			jta.append(baos.toString());
			baos.reset();
		}

	}

	public Console(JTextArea jta) {
		this.jta = jta;
		ConsoleOutputStream cos = new ConsoleOutputStream(jta);
		PrintStream ps = new PrintStream(cos);
		System.setOut(ps);
		System.setErr(ps);
	}

	public static void main(String[] args) throws Exception {

		JTextArea jta = new JTextArea();
		new Console(jta);
		String s = "";
		for (int i = 0; i < 10; i++) {
			s = "数字小写：" + i;
			Logger.debug(s);
		}
		PrintStream ps = new PrintStream(new FileOutputStream("d:\\console.txt"));
		ps.println(jta.getText());
		ps.close();

	}

}
