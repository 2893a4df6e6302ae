package com.lorvotor.controls;

/**
 * A function of five arguments. The (target, methodName) constructor names the method that the
 * subclass's invoke calls; invoke does the call itself.
 */
public abstract class Func__6<T1, T2, T3, T4, T5, R> {
	public Func__6() {
	}

	public Func__6(Object target, String methodName) {
	}

	public abstract R invoke(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
}
