/*
 * Runs as a thread that reads a stream line by line and appends each line plus the line separator
 * to a shared StringBuffer, until the stream ends.
 */
package com.brirotec.expression.function;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 把输入流中的文本按行收集到缓冲区
 * 
 */
class StreamCollector extends Thread
{
    StringBuffer buffer;
    InputStream stream;

    public StreamCollector(StringBuffer buffer, InputStream stream)
    {
        this.buffer = buffer;
        this.stream = stream;
    }

    public void run()
    {
        // A read error ends collection silently; whatever was already appended stays in the
        // buffer.
        try
        {
            String line;
            // Falls back to CRLF when the line.separator property is missing.
            String lineSep = System.getProperty("line.separator", "\r\n");
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isr);

            while ( (line = br.readLine()) != null)
            {
                // With a null buffer the stream is still read to its end, and the text is
                // discarded.
                if (buffer != null)
                {
                    buffer.append(line);
                    buffer.append(lineSep);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
