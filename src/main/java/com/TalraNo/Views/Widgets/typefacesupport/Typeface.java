/*
 * Names three weights with integer codes 0 to 2; valueOf(int) finds one by its code and throws for
 * any other code.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

public enum Typeface {
	LIGHT(0), MEDIUM(1), BOLD(2);

	int code;

	private Typeface(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static Typeface valueOf(int code) {
		for (Typeface t : Typeface.values()) {
			if (t.getCode() == code) {
				return t;
			}
		}
		throw new IllegalArgumentException();
	}
}
