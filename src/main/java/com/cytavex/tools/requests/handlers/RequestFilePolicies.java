package com.cytavex.tools.requests.handlers;

/**
 * What a request does with a target file that already exists.
 */
public enum RequestFilePolicies
{
	/** append to the file and ask the server for the rest with a Range header */
	RESUME,
	/** delete the file and download it again */
	OVERRIDE
}
