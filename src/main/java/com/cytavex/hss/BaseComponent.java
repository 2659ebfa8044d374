/*
 * Empty abstract base; its package-private constructor keeps subclasses inside this package.
 */
package com.cytavex.hss;

abstract class BaseComponent
{
	/**
	 * Constructor
	 */
	BaseComponent()
	{
	}

}
