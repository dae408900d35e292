/*
 * Splits each argument at its first '=' into option and value, so "a=b=c" gives option "a" with
 * value "b=c".
 */
package com.gallavan.utils;

import java.util.HashMap;

public class Params {
	
	HashMap<String, String> optionsHash = new HashMap<String, String>();
	
	public Params(String[] args) {
		for (String s : args) {
			int index = s.indexOf('=');
			if ( index != -1 )
				optionsHash.put(s.substring(0,index), s.substring(index+1));
			else
				optionsHash.put(s, "");
		}
	}
	
	public boolean isOptionAvailable(String option) {
		return optionsHash.containsKey(option);
	}
	
	public String getValueFor(String option) {
		return optionsHash.get(option);
	}

}
