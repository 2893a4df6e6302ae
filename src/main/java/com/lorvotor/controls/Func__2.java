package com.lorvotor.controls;

/**
 * A function of one argument. The (target, methodName) constructor names the method that the
 * subclass's invoke calls; invoke does the call itself.
 */
public abstract class Func__2<T, R> {
	public Func__2() {
	}

	public Func__2(Object target, String methodName) {
	}

	public abstract R invoke(T arg);
}
