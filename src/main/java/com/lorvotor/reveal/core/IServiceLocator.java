package com.lorvotor.reveal.core;

public interface IServiceLocator
{
	/**
	* @param serviceType The class of the requested service.
	*/
	Object getService(Class<?> serviceType);
}
