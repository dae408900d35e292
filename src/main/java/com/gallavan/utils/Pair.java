/*
 * Mutable holder for two values of possibly different types.
 */
package com.gallavan.utils;

public class Pair<S,T> {
	public S first;
	public T second;
	
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}	
}
