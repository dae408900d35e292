package com.gallavan.foot.messages;

/**
 * A simple class for debugging. Output may be switched on and off globally.
 */
public class Debug {

    /**
     * Off by default, so debug() and error() print nothing until setDebug(true) is called.
     */
    private static boolean bDebug = false;

    /**
     * On by default. print() and println() write to System.out, not System.err.
     */
    private static boolean bPrint = true;

    /** 
     *  Output a line of text if in debug mode. Writes to System.err.
     *  @param s    the text to print
     */
    public static void debug(String s) {
        if (bDebug)
            System.err.println(s);
    }    

    /** 
     *  Print a text.
     *  @param s    the text to print
     */
    public static void print(String s) {
        if (bPrint)
            System.out.print(s);
    }    

    /** 
     *  Print a line of text.
     *  @param s    the text to print
     */
    public static void println(String s) {
        if (bPrint)
            System.out.println(s);
    }    

    /** 
     *  Output a line of text (if in debug mode). Writes to System.err.
     *  @param s    the text to print
     */
    public static void error(String s) {
        // Uses the same gate as debug(), so errors stay silent unless debug mode is on.
        if (bDebug)
            System.err.println(s);
    }    

    /** 
     *  Print the stack trace of an exception (if in debug mode)
     *  @param e    the exception
     */
    public static void error(Exception e) {
        if (bDebug)
            e.printStackTrace(System.err);
    }
    
    /** 
     *  Print the stack trace of an error (if in debug mode)
     *  @param e    the error
     */
    public static void error(Error e) {
        if (bDebug)
            e.printStackTrace(System.err);
    }

    /**
     * Are we in debug mode?
     * @return true if in debug mode.
     */
    public static boolean isDebug() {
        return bDebug;
    }

    /**
     * Switch on/off debug mode.
     * @param bDebug true if debug mode is to be switched on. 
     */
    public static void setDebug(boolean bDebug) {
        // The flag is static, so this switches output for every caller at once.
        Debug.bDebug = bDebug;
    }

    /**
     * Returns whether print() should write text.
     * @return whether print() should write text.
     */
    public static boolean isPrint() {
        return bPrint;
    }
    
    /**
     * Sets whether print() should write text.
     * @param bPrint whether print() should write text.
     */
    public static void setPrint(boolean bPrint) {
        Debug.bPrint = bPrint;
    }
}
