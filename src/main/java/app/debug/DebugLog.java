/*
 * Writes Android log lines filtered by an integer level, each prefixed with a label and the file,
 * method and line of one stack frame. A message is written only when its level is at most
 * debugLevel, and a debugLevel of -1 suppresses every message. Each level maps to a Log severity
 * call under one fixed tag.
 */
package app.debug;

import android.util.Log;

public class DebugLog {
	
	private static LogLevel[] levels = {
		new LogLevel( "[ERROR]", 0 ),
		new LogLevel( "[WARN]", 1 ),
		new LogLevel( "[INFO]", 2 ),
		new LogLevel( "[DBG]", 3 ),
		new LogLevel( "[MISC]", 4 ),
		new LogLevel( "[NULL]", 5 ),
		new LogLevel( "[LIVE]", 6 )
		};
	
	/**
	 * The default of 2 passes levels 0 to 2. For example, level 3 is dropped because 3 > 2.
	 */
	private static int debugLevel = 2;
	public static void setDebugLevel( int level ){
		// This runs before the assignment, so the old threshold decides whether this warning
		// itself appears.
		DebugLog.log( "setup debug level(" + DebugLog.debugLevel + ") as " + level, 1 );
		debugLevel = level;
	}
		
	
	public static void log(String msg, int level) {
		DebugLog.logAtDepth( msg, level, 5 );
	}

	// Logs at the misc level (4)
	public static void logMisc( String msg ) {
		DebugLog.logAtDepth( msg, 4, 5 );
	}

	// depth selects the stack frame whose file, method and line are printed
	public static void logAtDepth( String msg, int level, int depth ) {
		if ( debugLevel == -1 || level > debugLevel )
			return;

	    StringBuilder buffer = new StringBuilder();

	    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
	    
        // The level is used directly as an index into levels, so level 0 picks "[ERROR]".
        buffer.append( levels[ level ].getLabel() )
            .append( "[" ).append( stack[ depth ].getFileName() ).append( " , " )
    	    .append( stack[ depth ].getMethodName() ).append( " , " ).append( stack[ depth ].getLineNumber() )
    	    .append( "] ::: " ).append( msg );

        switch ( level ) {
        case 0: Log.e( "[ABC]", buffer.toString() ); break;
        case 1: Log.w( "[ABC]", buffer.toString() ); break;
        case 2: Log.i( "[ABC]", buffer.toString() ); break;
        case 3: Log.d( "[ABC]", buffer.toString() ); break;
        case 4: Log.v( "[ABC]", buffer.toString() ); break;
		// Level 5 builds the text but writes nothing, while level 6 writes at the same verbose
		// severity as level 4.
		case 5: break;
		case 6: Log.v( "[ABC]", buffer.toString() ); break;

		}


  }

	private static class LogLevel {
		public LogLevel( String label, int level ) { this.label = label; this.level = level; }
		
		public String getLabel() { return label; }
		
		public String label;
		public int level;
	}

}
