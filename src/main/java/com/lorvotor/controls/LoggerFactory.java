/*
 * Gives out ILogger objects backed by java.util.logging: each getLogger call wraps
 * Logger.getLogger(name) in a new JulLogger, whose debug, info, warn and error map to FINE, INFO,
 * WARNING and SEVERE.
 */
package com.lorvotor.controls;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write to java.util.logging.
 */
public class LoggerFactory {
	private static final LoggerFactory instance = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return instance;
	}

	public ILogger getLogger() {
		return getLogger("Global");
	}

	public ILogger getLogger(String name) {
		return new JulLogger(Logger.getLogger(name));
	}

	private static class JulLogger implements ILogger {
		private final Logger logger;

		JulLogger(Logger logger) {
			this.logger = logger;
		}

		public boolean getIsDebugEnabled() {
			return logger.isLoggable(Level.FINE);
		}

		public void debug(String message, Object... args) {
			log(Level.FINE, message, args);
		}

		public void info(String message, Object... args) {
			log(Level.INFO, message, args);
		}

		public void warn(String message, Object... args) {
			log(Level.WARNING, message, args);
		}

		public void error(String message, Object... args) {
			log(Level.SEVERE, message, args);
		}

		private void log(Level level, String message, Object[] args) {
			// Checking the level first skips building the message when it would be dropped.
			if (!logger.isLoggable(level))
				return;
			StringBuilder sb = new StringBuilder();
			int argIndex = 0;
			int pos = 0;
			String text = String.valueOf(message);
			while (true) {
				// Placeholders are filled left to right: "a {} b {}" with one argument 1 gives "a
				// 1 b {}"; surplus arguments are not written into the text.
				int p = text.indexOf("{}", pos);
				if (p < 0 || args == null || argIndex >= args.length)
					break;
				sb.append(text, pos, p).append(args[argIndex++]);
				pos = p + 2;
			}
			sb.append(text.substring(pos));
			Throwable thrown = null;
			// A trailing Throwable is also passed as the thrown value, so ("failed {}", ex) logs
			// ex.toString() in the text plus its stack trace.
			if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
				thrown = (Throwable)args[args.length - 1];
			logger.log(level, sb.toString(), thrown);
		}
	}
}
