/*
 * Declares a callback that receives one success flag when work ends.
 */
package com.cytavex.hss;

/**
 * Completion callback carrying a success flag.
 */
interface BooleanRunnable {
	void run(boolean result);
}
