/*
 * Static helpers for the Cassandra layer: a timed wait on a monitor, thread-tagged log prefixes,
 * length-capped printing of queries, and conversion of textual sizes or byte counts into megabytes
 * using powers of 1024.
 */
package com.talrazo.cassandra.util;

import java.text.DecimalFormat;
import java.util.logging.Level;

public class Utility {

    private static DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Holds waitForLock's monitor, as Object.wait requires, and returns after waitTime
     * milliseconds, a notify, or a spurious wakeup. A waitTime of 0 waits until notified, and an
     * interrupt is logged and swallowed rather than rethrown.
     */
    public static void waitLock(Object waitForLock,Long waitTime){
        synchronized (waitForLock){
            try {
                waitForLock.wait(waitTime);
            } catch (InterruptedException ie) {
            	LoggerUtil.cassandraLogger.log(Level.INFO,threadPrint()+"Thread interrupted"+LoggerUtil.getStackTrace(ie));
            }
        }
    }


    public static String threadPrint(){
        return "THREAD====>"+Thread.currentThread().getId()+" ==== CASS ====";
    }

    public static String truncateQuery(Object s) {
        return truncate(s, CassandraConstants.queryPrintlength);
    }


    /**
     * Null gives "" and shorter strings come back whole, so a 300-character query with len 250
     * returns its first 250 characters. A negative len makes substring throw, and the catch then
     * returns the whole string.
     */
    public static String truncate(Object s, int len)
    {
        String query=null;
        try
        {
            if(s==null) return "";
            else query=s.toString();
            if (query.length()<=len) return query;
            else return query.substring(0,len);
        }
        catch(Exception e)
        {
            return query;
        }
    }
    /**
     * Upper-cases the text, removes the first recognised unit and scales the number by 1024 to a
     * power. For example, "1.5 GiB" gives 1.5 * 1024 = 1536.0, "512 KB" gives 0.5 and "2097152
     * bytes" gives 2.0; KB and KiB both count as 1024 bytes.
     */
    public static double getNodeLoadSizeInMegaBytes(String loadStr) throws Exception{
        int powerFactor = 0;

        loadStr = loadStr.toUpperCase().trim();

        if (loadStr.contains("TIB")){
            powerFactor=2;
            loadStr = loadStr.replaceFirst("TIB","");
        }
        else if (loadStr.contains("GIB")){
            powerFactor=1;
            loadStr = loadStr.replaceFirst("GIB","");
        }
        else if (loadStr.contains("MIB")){
            powerFactor=0;
            loadStr = loadStr.replaceFirst("MIB","");
        }
        else if (loadStr.contains("KIB")){
            powerFactor=-1;
            loadStr = loadStr.replaceFirst("KIB","");
        }
        else if (loadStr.contains("TB")){
            powerFactor=2;
            loadStr=loadStr.replaceFirst("TB","");
        }
        else if (loadStr.contains("GB")){
            powerFactor=1;
            loadStr=loadStr.replaceFirst("GB","");
        }
        else if (loadStr.contains("MB")){
            powerFactor=0;
            loadStr=loadStr.replaceFirst("MB","");
        }
        else if (loadStr.contains("KB")){
            powerFactor=-1;
            loadStr=loadStr.replaceFirst("KB","");
        }
        else if (loadStr.contains("BYTES")){
            powerFactor=-2;
            loadStr=loadStr.replaceFirst("BYTES","");
        }else{
        	throw new Exception("Unrecognized custom Data Size Metric");
        }
        loadStr = loadStr.trim();
        // Throws NumberFormatException if anything but a number is left once the unit is removed.
        double result = new Double(loadStr);
        return result * Math.pow(1024, powerFactor);
    }

    /**
     * Divides by 1024 squared, so 5242880 bytes gives 5.0; a null input becomes the text "null"
     * and fails to parse.
     */
    public static double convertTablesLoadSizeInMbFromBytes(Long tableLoad) {
    	return new Double(String.valueOf(tableLoad)) * Math.pow(1024, -2);
    }

}
