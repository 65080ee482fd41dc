/*
 * Names the seven octaves, indices 0 (subcontra) to 6, either as a scientific digit or by the
 * traditional name. The traditional names are in Russian when the default locale language is "ru".
 */
package com.lantatia.android.guitarnotetrainer;

import java.util.Locale;

public class Octave {
	public final static int NR_OF_OCTAVES = 7;
	public final static int SUBCONTRA = 0;
	public final static int CONTRA = 1;
	public final static int GREAT = 2;
	public final static int SMALL = 3;
	public final static int LINE1 = 4;
	public final static int LINE2 = 5;
	public final static int LINE3 = 6;

	private final static String [] traditionalOctaveNaming = {"Subcontra","Contra","Great","Small","1 Line","2 Line","3 Line"};
	private final static String [] traditionalOctaveNamingRU = {"Субконтр","Контр","Большая","Малая","Первая","Вторая","Третья"};	
	private final static String [] scientificOctaveNaming = {"0","1","2","3","4","5","6"};
	
	/**
	 * namingType 1 selects the digit and any other value the traditional name. octave must be
	 * 0..6, or the array lookup throws.
	 */
	public static String getName(int octave, int namingType) {
		String name;
		// 1: scientific naming
		if (namingType == 1) name = scientificOctaveNaming[octave];
		else name = Locale.getDefault().getLanguage().equals("ru") ? traditionalOctaveNamingRU[octave] : traditionalOctaveNaming[octave];
		return name;
	}

}
