/*
 * Static log sink: a static initializer opens three append-mode files once, and every write is
 * flushed immediately. println and print echo through Debug and write a timestamped entry to the
 * server log. error writes to System.err and the error log, and printClientException writes only
 * to its own file. If opening one file fails, it and any later files keep their discard streams,
 * while earlier ones stay open.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.Debug;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes to server log file and shows it on the command line.
 */
public class ServerLogger
{
    // Where a log file can't be opened, its lines go nowhere; the command line still shows them.
    private static PrintWriter out = new PrintWriter(OutputStream.nullOutputStream());
    /**
     * Discarding writers are the fallback until the static initializer replaces them.
     */
    private static PrintWriter err = new PrintWriter(OutputStream.nullOutputStream());
    private static PrintWriter clientExceptionOut = new PrintWriter(OutputStream.nullOutputStream());
    /**
     * Counts entries written to the client exception log.
     */
    private static int clientExceptionNr = 0;
    static {
    	try {
	    	// The true flag appends to existing logs instead of truncating them.
	    	out = new PrintWriter(new FileOutputStream(FootConfig.LOG_DIRECTORY_SERVER+"/"+FootConfig.SERVER_LOG_FILE, true));
	    	err = new PrintWriter(new FileOutputStream(FootConfig.LOG_DIRECTORY_SERVER+"/"+FootConfig.SERVER_ERROR_LOG_FILE, true));
	    	clientExceptionOut = new PrintWriter(new FileOutputStream(FootConfig.LOG_DIRECTORY_SERVER+"/"+FootConfig.SERVER_CLIENT_EXCEPTION_LOG_FILE, true));
    	}
    	catch (FileNotFoundException e){
    		// Writers not yet reassigned keep discarding output.
    		System.err.println("Can't write the server logs: " + e.getMessage());
    	}
    }
    
    public static void println(String text) {
        Debug.println(text);
        // Timestamps come from StatisticsLogger.getDate and have minute resolution.
        out.println(StatisticsLogger.getDate()+": "+text);
        out.flush();
    }

    public static void print(String text) {
        Debug.print(text);
        out.print(StatisticsLogger.getDate()+": "+text);
        out.flush();
    }
    
    public static void error(String message)
    {
    	System.err.println(message);
    	err.println(StatisticsLogger.getDate()+": "+message);
    	err.flush();
    }
    
    public static void error(Exception e)
    {
    	// The stack trace goes both to standard error and, with a date line, to the error log.
    	e.printStackTrace();
    	err.println(StatisticsLogger.getDate()+":");
    	e.printStackTrace(err);
    	err.flush();
    }
    

	public static void printClientException(String exceptionText)
	{
		clientExceptionOut.println(StatisticsLogger.getDate()+":");
		clientExceptionOut.println(exceptionText);
    	clientExceptionOut.flush();
    	clientExceptionNr++;
	}
}
