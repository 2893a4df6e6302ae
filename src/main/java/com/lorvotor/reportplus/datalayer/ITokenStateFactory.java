/*
 * Declares creation of a TokenState from a data layer request context.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.TokenState;

public interface ITokenStateFactory
{
	TokenState tokenState(IDataLayerRequestContext request);
}
