/*
 * Holds one process-wide SoundPool loaded with a sample for each octave and semitone of the chosen
 * sound type, plus six game-event sounds. getSound creates the single instance on its first call
 * and returns that same instance later whatever arguments it gets, so changing the sound type goes
 * through reload. Samples are found by resource name when loaded and played by the ids SoundPool
 * returned for them.
 */
package com.lantatia.android.guitarnotetrainer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class Sound {

	public static final int GAME_OVER = 0;
	public static final int END_OF_TOUR = 1;
	public static final int NEW_LEVEL = 2;
	public static final int BONUS = 3;
	public static final int WRONG = 4;
	public static final int YOU_WIN = 5;
	
	@SuppressLint("StaticFieldLeak")
	private static Sound thisInstance = null;
	
	private final int NR_OF_GAME_SOUNDS_TOTAL = 6;
	
	private final Context context;
	private int soundType;
	private final SoundPool sp;
	private final int spNoteId[][];
	private final int gameSounds[];

	private Sound(Context context, int soundType) {
		super();
		
		this.context = context;
		this.soundType = soundType;
		// Up to 20 sounds can play at once on the music stream.
		sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		// Room for octaves 0 to 6 and 12 semitones each, so the octaveBegin and octaveEnd
		// resources must stay within 0 to 6.
		spNoteId = new int[7][12];
		gameSounds = new int[NR_OF_GAME_SOUNDS_TOTAL];
		init();
	}
	
	public static Sound getSound(Context context, int soundType) {
		if (thisInstance == null) {
			thisInstance = new Sound(context, soundType);
		}
		
		return thisInstance;
	}
	
	private void init() {
		int resSound;
		int octaveBegin = context.getResources().getInteger(R.integer.octaveBegin);
		int octaveEnd = context.getResources().getInteger(R.integer.octaveEnd);
		
		for (int octave = octaveBegin; octave <= octaveEnd; octave++) {
			for (int note = 0; note <= 11; note++) {
				// The name joins type, octave and note with no separator; type 1, octave 3, note
				// 11 gives "raw/s_1311".
				String resName = "raw/s_"+soundType+octave+note;
				resSound = context.getResources().getIdentifier(resName, null, context.getPackageName());
				spNoteId[octave][note] = sp.load(context, resSound, 1);
			}
		}
		
		String resPath = "raw/";
		
		// Each game sound is stored at the index of its public constant, which playGameSoundById
		// uses as the array index.
		for (int gameSound = 0; gameSound < NR_OF_GAME_SOUNDS_TOTAL; gameSound++) {
			switch (gameSound) {
			case GAME_OVER:
				resSound = context.getResources().getIdentifier(resPath+"game_over", null, context.getPackageName());
				gameSounds[gameSound] = sp.load(context, resSound, 1);
				break;
			case END_OF_TOUR:
				resSound = context.getResources().getIdentifier(resPath+"disp", null, context.getPackageName());
				gameSounds[gameSound] = sp.load(context, resSound, 1);
				break;
			case NEW_LEVEL:
				resSound = context.getResources().getIdentifier(resPath+"new_level", null, context.getPackageName());
				gameSounds[gameSound] = sp.load(context, resSound, 1);
				break;
			case BONUS:
				resSound = context.getResources().getIdentifier(resPath+"bonus", null, context.getPackageName());
				gameSounds[gameSound] = sp.load(context, resSound, 1);
				break;
			case WRONG:
				resSound = context.getResources().getIdentifier(resPath+"wrong", null, context.getPackageName());
				gameSounds[gameSound] = sp.load(context, resSound, 1);
				break;
			case YOU_WIN:
				resSound = context.getResources().getIdentifier(resPath+"you_win", null, context.getPackageName());
				gameSounds[gameSound] = sp.load(context, resSound, 1);
				break;
			}
		}
	}
	
	/**
	 * Reloads only when the type changes, unloading and overwriting the note ids; the game sounds
	 * are loaded again too.
	 */
	public void reload(int soundType) {
		if (this.soundType != soundType) {
			this.soundType = soundType;
			for (int[] octaveIds : spNoteId) {
				for (int id : octaveIds) {
					sp.unload(id);
				}
			}
			for (int id : gameSounds) {
				sp.unload(id);
			}
			init();
		}
	}
	
	public void playSoundById(int octave, int note) {
		// Plays the preloaded sample once at full volume on both channels and normal speed; the
		// octave must lie in the loaded range.
		sp.play(spNoteId[octave][note], 1, 1, 0, 0, 1);
	}

	public void playGameSoundById(int type, float volume) {
		// The same volume goes to both channels; type must be one of the six game sound constants.
		sp.play(gameSounds[type], volume, volume, 0, 0, 1);
	}
}
