/*
 * Contract for a logging backend receiving level, location, message and optional exception.
 */
package com.midara.core.log;

public interface LoggerInterface {

	void log(int logLevel, String traceStack, String traceMsg, Throwable traceException);
}
