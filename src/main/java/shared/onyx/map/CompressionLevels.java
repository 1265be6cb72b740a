/*
 * Maps zoom levels to integer compression values parsed from a comma-separated spec. A bare number
 * becomes a default stored under key "x"; otherwise each entry is keyed by a level, "<n" or ">n",
 * and the ranges are expanded into one entry per level. getCompression looks up the level, then
 * the "x" default, and otherwise returns null.
 */
package shared.onyx.map;

import shared.onyx.util.ParameterHash;

public class CompressionLevels {
	private static int MAX_ZOOM_LEVELS = 24;
	
	private ParameterHash params;
	
	public CompressionLevels(String values) {
		if(values != null && values.length() > 0) {
			if(values.indexOf('=') < 0) {
				// Throws NumberFormatException for non-numeric text; "5" becomes "x=5".
				int value = Integer.valueOf(values);
				params = new ParameterHash("x="+value, ',');
			} else {
				// For "<3=10,7=20", levels 1 and 2 map to 10 and level 7 maps to 20.
				params = fillGtLt(new ParameterHash(values, ','));
			}
		}
	}
	
	/** supports values like '<12', '>12' */
	private ParameterHash fillGtLt(ParameterHash params) {
		ParameterHash ret = new ParameterHash();
		ParameterHash normalValues = new ParameterHash();
		for (Object k : params.keySet()) {
			String strKey = k.toString();
			String value = (String)params.get(k);
			if(strKey.startsWith("<")) {
				int limit = Integer.valueOf(strKey.substring(1));
				// "<n" covers levels 1 to n-1, so level 0 is never filled; ">n" covers n+1 up to
				// 24.
				for(int i=1; i<limit;i++) {
					ret.putTyped(""+i, value);
				}
			} else if(strKey.startsWith(">")) {
				int limit = Integer.valueOf(strKey.substring(1));
				for(int i=limit+1; i<=MAX_ZOOM_LEVELS;i++) {
					ret.putTyped(""+i, value);
				}
			} else // usual value
				normalValues.putTyped(strKey, value);
		}
		ret.add(normalValues); // add the plain values after expanding the < and > ranges
		return ret;
	}
	
	public Integer getCompression(int level) {
		if(params == null)
			return null;
		
		final int notSet = -1;
		// -1 doubles as the not-set marker, so a configured -1 falls through to the "x" default.
		int value = params.getInt(String.valueOf(level), notSet);
		if(value != notSet)
			return value;
		
		value = params.getInt("x", notSet);
		if(value != notSet)
			return value;
		return null;
	}

	public String toString() {
		if(params != null) {
			return params.toString();
		}
		// An empty string means no spec was given.
		return "";
	}
}
