package com.lantatia.android.guitarnotetrainer;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the phone's microphone (a device), which the tuner and the practicum's note
 * detection record through AudioRecord. Under Robolectric ShadowAudioRecord reads from this
 * source: it hears a steady tone of the given frequency (or silence) and hands it out as
 * AudioRecord.read gives it in the format TunerEngine opens it: 16-bit mono PCM at 11025 Hz, the
 * first rate TunerEngine tries. The tone is string-like, the fundamental with four overtones of
 * falling strength, as TunerEngine's harmonic summation expects of a played note. Like a real
 * recorder, a read blocks for as long as its samples last (1024 samples, about 93 ms).
 */
public final class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {

	public static final int SAMPLE_RATE = 11025;
	private static final double AMPLITUDE = 6000;
	private static final int HARMONICS = 5;
	private static final ToneMicrophone MIC = new ToneMicrophone();

	private volatile double frequency;
	private double phase;

	private ToneMicrophone() {
	}

	/** From now on the microphone hears a tone of this frequency in Hz (0: silence). */
	public static void hear(double hz) {
		MIC.frequency = hz;
		ShadowAudioRecord.setSource(MIC);
	}

	/** The frequency of a note: octave and note (0 = C) as the app counts them, A4 = 440 Hz. */
	public static double pitch(int octave, int note) {
		return 440 * Math.pow(2, (octave * 12 + note - 57) / 12.0);
	}

	@Override
	public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		double step = 2 * Math.PI * frequency / SAMPLE_RATE;
		for (int i = 0; i < size; i++) {
			double v = 0;
			for (int h = 1; h <= HARMONICS; h++)
				v += Math.sin(h * phase) / h;
			data[offset + i] = (short) Math.round(frequency > 0 ? AMPLITUDE * v : 0);
			phase = (phase + step) % (2 * Math.PI);
		}
		// Ignores blocking and always sleeps for the samples' length; a non-blocking AudioRecord
		// read returns at once with whatever is buffered.
		try {
			Thread.sleep(size * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
