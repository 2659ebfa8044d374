/*
 * Gives static logging shortcuts, one for each android.util.Log priority, each with and without a
 * tag; the untagged forms pass a null tag. Every call ends in postToLog, whose empty body drops
 * the tag, level and text, so callers still build the message string but nothing is written.
 */
package de.briredex.ife.bc.logger;

import android.util.Log;

public enum L
{

   /**
    * Sole enum constant; the logging methods are static and do not use it.
    */
   I;

   public static void d(String text)
   {
      postToLog(null, Log.DEBUG, text);
   }

   public static void i(String text)
   {
      postToLog(null, Log.INFO, text);
   }

   public static void w(String text)
   {
      postToLog(null, Log.WARN, text);
   }

   public static void a(String text)
   {
      postToLog(null, Log.ASSERT, text);
   }

   public static void e(String text)
   {
      postToLog(null, Log.ERROR, text);
   }

   public static void v(String text)
   {
      postToLog(null, Log.VERBOSE, text);
   }

   public static void d(String tag, String text)
   {
      postToLog(tag, Log.DEBUG, text);
   }

   public static void i(String tag, String text)
   {
      postToLog(tag, Log.INFO, text);
   }

   public static void w(String tag, String text)
   {
      postToLog(tag, Log.WARN, text);
   }

   public static void a(String tag, String text)
   {
      postToLog(tag, Log.ASSERT, text);
   }

   public static void e(String tag, String text)
   {
      postToLog(tag, Log.ERROR, text);
   }

   public static void v(String tag, String text)
   {
      postToLog(tag, Log.VERBOSE, text);
   }

   // Logging output is disabled in this build
   private static void postToLog(String tag, int level, String text)
   {
   }
}
