/*
 * Something that can push JSON parse events into a handler.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.JsonPushEventHandler;

public interface JSONTreeSource
{
	void feed(JsonPushEventHandler handler);
}
