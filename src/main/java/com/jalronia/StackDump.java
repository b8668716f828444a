/*
 * Turns a Throwable into one text string holding its toString() and one line per stack frame
 * (file, class, method, line number), built in the constructor and kept for later reads or
 * logging.
 */
package com.jalronia;

import android.util.Log;

public class StackDump {
		private String stackTrace;  // stack trace dump
		private String exceptionName;

		public StackDump(Throwable t) {
			stackTrace ="";
			exceptionName="";
			// With a null Throwable both fields stay empty strings, and logStackTrace logs an
			// empty message.
			if(t != null) {
				// capture the stack trace
				exceptionName=t.toString();
				StackTraceElement[] sta = t.getStackTrace(); // StackTraceElement Array
				stackTrace = exceptionName+", StackTrace:\n";
				for(int i=0;i<sta.length;i++) {
						StackTraceElement st = sta[i];
						stackTrace=stackTrace.concat("File: '"+st.getFileName()+"' Class: '"+st.getClassName()+"' Method: '"+st.getMethodName()+"' Line: ["+st.getLineNumber()+"]\n");
				}
			}
		}
		
		public String getStackTrace() {
			return stackTrace;
		}
		
		public String getExceptionName() {
			return exceptionName;
    	}

		public void logStackTrace() {
		 	// Logged at error level under the "jbh" tag.
		 	Log.e("jbh",stackTrace);
		}
}
