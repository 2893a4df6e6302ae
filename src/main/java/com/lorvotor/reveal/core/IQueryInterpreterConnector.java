/*
 * Gives a connector's query loader and its map of disabilities.
 */
package com.lorvotor.reveal.core;

import java.util.HashMap;

public interface IQueryInterpreterConnector
{
	IQueryLoader getQueryLoader();
	HashMap getDisabilities();
}
