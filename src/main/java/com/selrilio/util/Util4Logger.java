/*
 * Prints messages to standard output after the current time as HH:MM:SS; the second form also
 * shows, in parentheses, the milliseconds since a given start.
 */
package com.selrilio.util;

public class Util4Logger {
    
    public static String TIME_FORMATER = "%1$tH:%1$tM:%1$tS";
    public static String LINE_SEPERATOR = "\r\n\t|->";
    
    public static void printWithTime(Object msg){
        String time = String.format(TIME_FORMATER, System.currentTimeMillis());
        System.out.println(time+"|->"+msg);
    }
    
    public static void printWithTime(Object msg, long start){
        String time = String.format(TIME_FORMATER, System.currentTimeMillis());
        System.out.println(time+"("+(System.currentTimeMillis()-start)+")|->"+msg);
    }
}
