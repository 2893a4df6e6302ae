/*
 * Holds a parameter array, two integer counts and a double value in public fields, all set once by
 * the constructor.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class NelderMeadResult {
	public double[] parameters;
	public int k;
	public int evaluations;
	public double s;
	
	public NelderMeadResult(double[] parameters, int k, int evaluations, double s) {
		this.parameters = parameters;
		this.k = k;
		this.evaluations = evaluations;
		this.s = s;
	}
}
