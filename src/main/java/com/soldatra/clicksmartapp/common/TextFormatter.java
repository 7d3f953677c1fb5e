/*
 * Builds styled text. styleBetween turns a tag-delimited section into spans, and formatCelsius
 * renders a temperature with a small raised °C unit.
 */
package com.soldatra.clicksmartapp.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextFormatter {

	private static DecimalFormat decimalFormat;
	
	static {
		decimalFormat = new DecimalFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		decimalFormat.setDecimalFormatSymbols(symbols);
	}
	
	/**
	 * The first occurrence of openingTag opens the section and the next one closes it. With fewer
	 * than two occurrences, end is -1 and s is returned unchanged.
	 */
	public static CharSequence styleBetween (CharSequence s, String openingTag, CharacterStyle... styles) {
		int tagLength = openingTag.length();
		int start = s.toString().indexOf(openingTag) + tagLength;
		int end = s.toString().indexOf(openingTag, start);
		if (start > -1 && end > -1) {
			SpannableStringBuilder newString = new SpannableStringBuilder(s);
		    for (CharacterStyle span : styles)
		    	newString.setSpan(span, start, end, 0);
		    // remove the closing tag, then the opening tag
		    newString.delete(end, end+tagLength);
		    // Deleting the closing tag first keeps start valid. For example, with tag "*",
		    // "a*bold*c" has start 2 and end 6 and ends up as "aboldc" with the spans on "bold".
		    newString.delete(start-tagLength, start);
		    return newString;
		}
		else return s;
	}
	
	public static CharSequence formatCelsius(String temp){
		SpannableStringBuilder sb = new SpannableStringBuilder(temp + "°C");
		sb.setSpan(new SuperscriptSpan(), temp.length(), temp.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(.6f), temp.length(), temp.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}
}
