/*
 * Writes timestamped lines to standard output and, when an AWT List is present, inserts them at
 * its top, keeping at most 100 entries. Exceptions are logged as their message plus stack frames
 * joined with " / ". Both methods lock the instance, and LogException calls LogMessage under the
 * same reentrant lock.
 */
package util;

import java.awt.List;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
	
	public List windowLog = null;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside synchronized methods.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss:SSS");
	private int maxLogItemsInView = 100;
	
	public Logging(List logList) {
		this.windowLog = logList;
	}
	
	public synchronized void LogException(Exception e) {
		if(e != null) {
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < e.getStackTrace().length; i++) {
				sb.append(e.getStackTrace()[i].toString());
				if( i != (e.getStackTrace().length-1) )
					sb.append(" / ");
			}
			this.LogMessage("Exception: " + e.getMessage() + " | " + "Stacktrace: " + sb.toString());

		}
	}
	
	public synchronized void LogMessage(String message) {
		Date dt = new Date();
		String formatted = String.format("%1$s > %2$s", this.df.format(dt), message);
		System.out.println(formatted);
		if(this.windowLog != null) {
			// The newest line goes to index 0, so trimming from the end drops the oldest; at 101
			// items, the last one is removed.
			this.windowLog.add(formatted, 0);
			if(this.windowLog.getItemCount() > this.maxLogItemsInView) {
				while(this.windowLog.getItemCount() > this.maxLogItemsInView)
					this.windowLog.remove(this.windowLog.getItemCount()-1);
			}
		}
	}

}
