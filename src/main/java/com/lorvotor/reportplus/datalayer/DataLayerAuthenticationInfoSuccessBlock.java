/*
 * Success callback that receives an AuthenticationInfo object and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerAuthenticationInfoSuccessBlock {
	public abstract void invoke(AuthenticationInfo authenticationInfo);
}
