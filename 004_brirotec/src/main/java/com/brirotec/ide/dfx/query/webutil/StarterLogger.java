/*
 * Appends each message to log/stdout.log under the start home, opening and closing the file on
 * every call. Failures are printed rather than thrown.
 */
package com.brirotec.ide.dfx.query.webutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StarterLogger
{
    public static void log(String msg)
    {
        try
        {
            log2File(msg);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected static void log2File(String info)
        throws Exception
    {
        String runqian_base = StartUtil.getStartHome();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        PrintWriter out = null;
        if(out == null)
        {
            File logf = new File(new StringBuilder().append(runqian_base).append("/log/stdout.log").toString());
            // Once the log passes 10,000,000 bytes it is renamed to stdout plus a 14-digit
            // yyyyMMddHHmmss timestamp, and the append below starts a new stdout.log.
            if(logf.exists() && logf.length() > 10000000L)
            {
                File lastlogf = new File(new StringBuilder().append(runqian_base).append("/log/stdout").append(format.format(new Date())).append(".log").toString());
                logf.renameTo(lastlogf);
            }
            out = new PrintWriter(new FileOutputStream(logf, true));
        }
        out.println(info);
        out.close();
    }
}
