/*
 * Runnable-style callback whose run method receives one untyped Object argument.
 */
package com.cytavex.hss;

public interface ParameterRunnable {
	public void run(Object object);
}
