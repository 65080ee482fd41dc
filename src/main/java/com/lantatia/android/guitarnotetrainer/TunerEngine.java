/*
 * Listens to the microphone on a background thread and turns each block of audio into a recognized
 * note, which other code reads through rn and the getters. processAudio reads a block, band-limits
 * it with cascaded biquads, decimates it into a sliding 16384-sample window, runs a Hann-windowed
 * FFT with phase-based frequency refinement, optionally folds harmonics back onto their
 * fundamentals, and collects spectral peaks. ConsecutiveNote and three counters decide over
 * several frames when a note becomes, stays or stops being the one held in rn. Results and level
 * changes are posted through the two Handlers. The constructor must finish first, because it picks
 * the sample rate the filter coefficients depend on; close() ends the thread by clearing thread
 * and waiting for it to exit.
 */
package com.lantatia.android.guitarnotetrainer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

public class TunerEngine implements Runnable {
	
	/**
	 * sample is the rate initAudioRecord accepted (Hz); divisor is its paired decimation factor,
	 * so sample/divisor is 11025 or 8000 for every entry of the rate table.
	 */
	private int sample, divisor;
	/**
	 * G scales the input and K is the feedback coefficient of the extra first-order low-pass
	 * applied after decimation when filter is set.
	 */
	private static final double G = 30.23332184;
	private static final double K = 0.9338478249;
	/**
	 * Consecutive frames without a found note after which recognition is cleared (see the timer
	 * check near the end of processAudio).
	 */
	private static final long TIMER_COUNT = 24L;
	private short[] data;
	/**
	 * Biquad coefficients and per-section state; each state array holds the last two inputs then
	 * the last two outputs, and each filter runs twice with its own state (State1, State2), giving
	 * two cascaded sections.
	 */
	private double[] lowPassFeedback;
	private double[] lowPassFeedforward;
	private double[] lowPassState1;
	private double[] lowPassState2;
	private double[] highPassFeedback;
	private double[] highPassFeedforward;
	private double[] highPassState1;
	private double[] highPassState2;
	/**
	 * Sliding analysis window of SAMPLES decimated samples; every frame shifts it left by STEP and
	 * appends STEP new samples.
	 */
	private double[] buffer;
	private double[] lowPassInputHistory;
	private double[] lowPassOutputHistory;
	private double frequency;
	private double nearest;
	private double cents;
	/**
	 * Width of one FFT bin in Hz, e.g. 11025 / 16384 ≈ 0.673 Hz.
	 */
	private double fps;
	private double[] magnitudeSpectrum;
	/**
	 * Phase of each bin from the previous frame; it must persist across frames for the frequency
	 * refinement.
	 */
	private double[] previousPhase;
	private double[] binFrequencies;
	private double[] magnitudeSlope;
	private int count;
	private int noteCents;
	private int signalLevel;
	private int signalState;
	/**
	 * Reused every frame; only the first count entries are valid.
	 */
	private Maxima maxima;
	private Complex spectrum;
	/**
	 * Doubles as the run flag: processAudio loops while it is non-null, and stop() clears it.
	 */
	private volatile Thread thread;
	private static final int SAMPLES = 16384;
	private static final int STEP = 1024;
	private static final int SIZE = 4096;
	private static final int OVERSAMPLE = 16;
	/**
	 * SAMPLES / STEP equals OVERSAMPLE (16), the hop ratio the phase refinement assumes; RANGE is
	 * 6144 bins, about 4134 Hz at 11025 Hz effective rate or 3000 Hz at 8000.
	 */
	private static final int RANGE = SAMPLES * 3 / 8;
	private static final double MIN = 0.5;
	private static final int MAXIMA = 8;
	private static final int OCTAVE = 12;
	/**
	 * Added to the rounded semitone distance from reference, so the reference frequency itself
	 * maps to index 57.
	 */
	private static final int C5_OFFSET = 57;
	
	private AudioRecord audioRecord;
	/**
	 * Frames since the last frame with a found, in-tune note.
	 */
	private long timer;
	private double[] magnitudeSpectrum2;
	private double[] magnitudeSpectrum3;
	private double[] magnitudeSpectrum4;
	private double[] magnitudeSpectrum5;
	/**
	 * Loudest magnitude searched in the current frame; drives signalLevel and is compared with
	 * rn's magnitude.
	 */
	private double maxMagnitudeOfBundle;
	
	private final Handler handler;
	private final Runnable callback;
	
	private final Handler handler2;
	private final Runnable callbackSignalLevel;
	
	/**
	 * Index of the equal-tempered note nearest this frame's chosen frequency; 0 when none.
	 */
	private int note;
	private int signalLevelPrev;
	/**
	 * If true, skip collecting spectral peaks.
	 */
	private boolean lock;
	/**
	 * If true, down-sample over all harmonics.
	 */
	private boolean downsample;
	/**
	 * If true, apply the additional low-pass filter to the signal.
	 */
	private boolean filter;
	/**
	 * Reference A4 frequency (Hz)
	 */
	private double reference;
	
	
	private static final int CONSECUTIVE_LACK_OF_MAIN_NOTE_CNT = 3;
	private static final int CONSECUTIVE_RECEIVED_NOTE_CNT = 3;
	
	
	
	/**
	 * Candidate note (-1 when none) counted while the recognized note is missing from the bundle.
	 */
	private int newNoteDueLackOfMainNote;
	private int newNoteDueLackOfMainNoteCnt;
	
	private boolean isConsNoteOfFalseBundleEnable;
	private static final double VALID_BAND_MAGNITUDE = 0.2;
	private int consNoteOfFalseBundle;
	private int consNoteOfFalseBundleCnt;
	private static final int CONSECUTIVE_NOTE_OF_FALSE_BUNDLE_CNT = 3;
	
	private int consNoteMagnCorrection;
	private int consNoteMagnCorrectionCnt;
	private boolean isConsNoteMagnCorrectionEnable;
	private static final int CONSECUTIVE_NOTE_MAGN_CORRECTION_CNT = 20;
	
    /**
     * When set, a bundle of more than two peaks counts only if another peak shares the loudest
     * peak's pitch class.
     */
    private boolean isValidBundleEnable;
	
	
	private ConsecutiveNote consecutiveNote;
	
    /**
     * True while rn holds a note being followed outside quiz mode.
     */
    private boolean isNoteRecognized;
	public RecognizedNote rn;
	
	private int askedOctave;
	private int askedNote;
	private boolean isQuizzingMode;
	private boolean answerIsReady;
	
	private boolean isMicrophoneInitialized;
	private boolean isForcedIdle;
	
	/**
	 * Cutoffs (Hz) of the high-pass and low-pass filters, and the range a candidate's frequency
	 * must lie in before it is recognized.
	 */
	private int beginningFreq;
	private int endingFreq;
	
	/**
	 * The note published to listeners: idx is a note index on the scale where the reference is 57,
	 * with the magnitude and frequency that confirmed it.
	 */
	public class RecognizedNote {
	    int idx;
	    double magn;
	    double freq;
	    
	    private RecognizedNote() {
	        init();
	    }
	    
	    private void init() {
	        idx = -1;
	        magn = 0.0;
	        freq = 0.0;
	    }
	    
        /**
         * Clears all three outer counters, so each new recognition starts them fresh.
         */
        private void setRecognizedNote(int idx, double magn, double freq) {
            this.idx = idx;
            this.magn = magn;
            this.freq = freq;
            
            initAllConsecutiveCnt();
        }
	    
	    /**
	     * Index 57 gives note 9 and octave 4; the unset index -1 gives note -1 and octave 0,
	     * because Java's / and % truncate toward zero.
	     */
	    public int getNote() {
	        return idx % OCTAVE;
	    }
	    
	    public int getOctave() {
	        return idx / OCTAVE;
	    }
	    
	    private int getIdx() {
	        return idx;
	    }
	    
	    public double getFreq() {
	        return freq;
	    }
	    
	    private void setFreq(double freq) {
	        this.freq = freq;
	    }
	    
	    private double getMagn() {
	        return magn;
	    }
	    
	    private void setMagn(double magn) {
	        this.magn = magn;
	    }
	}
	
	/**
	 * Candidate note tracked over consecutive frames before it is recognized; cnt is the run
	 * length.
	 */
	private class ConsecutiveNote {
			private int cnt;
			private int idx;
			private double magn;
			private double freq;
		
		private ConsecutiveNote() {
			init();
		}
		
		private void init() {
			cnt = 0;
			idx = -1;
			magn = 0.0;
			freq = 0.0;
		}
		
		/**
		 * cnt starts at 1 because the frame that starts tracking counts.
		 */
		private void reinit(int noteIdx, double magn, double freq) {
			cnt = 1;
			idx = noteIdx;
			this.magn = magn;
			this.freq = freq;
		}
		
		private int getCnt() {
		    return cnt;
		}
		
		private void setCnt(int cnt) {
		    this.cnt = cnt;
		}
		
		/**
		 * Returns true only when cnt equals 3: reinit frame 1, next 2, third 3; a fourth frame
		 * gives 4 and false, so a candidate is tried once per run.
		 */
		private boolean incrCnt() {
		    cnt++;
			return cnt == CONSECUTIVE_RECEIVED_NOTE_CNT;
		}
		
		private int getIdx() {
			return idx;
		}
		
		private double getMagn() {
			return magn;
		}
		
		/**
		 * Sets a magnitude to magn if new magnitude is bigger than magn.
		 */
		private void setHigherMagn(double magn) {
			if (this.magn < magn) this.magn = magn;
		}
		
		private double getFreq() {
			return freq;
		}
		
		private void setFreq(double freq) {
			this.freq = freq;
		}
	}

	/**
	 * Spectral peaks of the current frame.
     */
    private class Maxima {
    	int size = -1;
    	double[] frequencies;
    	double[] roundedFrequencies;
    	int[] noteIndices;
    	double[] magnitudes;
    	/**
		 * Rank of each peak by magnitude, used for sorting in descending order.
		 */
		int[] sortOrder;
    	
    	private Maxima(int length) {
    		frequencies = new double[length];
    		roundedFrequencies = new double[length];
    		noteIndices = new int[length];
    		magnitudes = new double[length];
    		sortOrder = new int[length];
    		size = length;
    	}
    	
    	/**
    	 * Copies entry indexOfm of m into slot newIndex; used to build the magnitude-ordered copy
    	 * of the peaks.
    	 */
    	private void updateItem(int newIndex, Maxima m, int indexOfm) {
    	    frequencies[newIndex] = m.frequencies[indexOfm];
    	    roundedFrequencies[newIndex] = m.roundedFrequencies[indexOfm];
    	    noteIndices[newIndex] = m.noteIndices[indexOfm];
    	    magnitudes[newIndex] = m.magnitudes[indexOfm];
    	    sortOrder[newIndex] = m.sortOrder[indexOfm];
    	}
    }
    
    /**
     * Parallel real and imaginary arrays that fftr transforms in place.
     */
    private class Complex {
    	double[] real;
    	double[] imag;
    	private Complex(int length) {
    		real = new double[length];
    		imag = new double[length];
    	}
    }
    
    /**
     * Order matters: initAudioRecord sets sample and the cutoffs are stored before the
     * coefficients are computed, since both feed w0.
     */
    protected TunerEngine(Handler handler, Runnable callback, Handler handler2, Runnable callbackSignalLevel, int beginningFreq, int endingFreq) {
    	
    	divisor = 1;
    	lowPassFeedback = new double[2];
    	lowPassFeedforward = new double[3];
    	lowPassState1 = new double[4];
    	lowPassState2 = new double[4];
    	highPassFeedback = new double[2];
    	highPassFeedforward = new double[3];
    	highPassState1 = new double[4];
    	highPassState2 = new double[4];
    	
    	buffer = new double[SAMPLES];
    	lowPassInputHistory = new double[2];
    	lowPassOutputHistory = new double[2];
    	spectrum = new Complex(SAMPLES);
    	
    	maxima = new Maxima(MAXIMA);
    	magnitudeSpectrum = new double[RANGE];
    	previousPhase = new double[RANGE];
    	binFrequencies = new double[RANGE];
    	magnitudeSlope = new double[RANGE];
    	
    	magnitudeSpectrum2 = new double[RANGE / 2];
    	magnitudeSpectrum3 = new double[RANGE / 3];
    	magnitudeSpectrum4 = new double[RANGE / 4];
    	magnitudeSpectrum5 = new double[RANGE / 5];
    	
    	this.handler = handler;
    	this.callback = callback;
    	
    	this.handler2 = handler2;
    	this.callbackSignalLevel = callbackSignalLevel;
    	
    	consecutiveNote = new ConsecutiveNote();
    	rn = new RecognizedNote();
    	
    	// Sets the three counter targets to -1, meaning no candidate.
    	initAllConsecutiveCnt();
    	
    	isConsNoteOfFalseBundleEnable = true;
        isConsNoteMagnCorrectionEnable = true;
    	
    	isValidBundleEnable = false;
    	
    	askedOctave = -1;
    	askedNote = -1;
    	isQuizzingMode = false;
        answerIsReady = false;
    	
    	isMicrophoneInitialized = initAudioRecord();
    	
    	isForcedIdle = false;
    	
    	this.beginningFreq = beginningFreq;
    	this.endingFreq = endingFreq;
    	
    	signalLevel = 0;
    	signalLevelPrev = 0;
    	
    	lock = false;
    	downsample = true;
    	reference = 440;
		filter = true;
    	
    	computeSecondOrderLowPassParameters();
    	computeSecondOrderHighPassParameters();
    }
    
    /**
     * Starts a new thread running processAudio; thread must be non-null for its loop to run.
     */
    protected void start() {
        thread = new Thread(this, "Audio");
        thread.start();
    }
	
    @Override
    public void run() {
    	processAudio();
	}
	
	/**
	 * Clearing thread makes processAudio leave its loop after the current read; this then yields
	 * until that thread has exited and released the recorder.
	 */
	private void stop() {
		Thread t = thread;
        thread = null;

        // Wait for the thread to exit
        while (t != null && t.isAlive()) {
            Thread.yield();
        }
	}
	
	/**
	 * Tries rates in table order and keeps the first whose AudioRecord initializes; divisors pairs
	 * by position, e.g. 44100 with 4 gives 11025 effective. The buffer is at least SIZE*divisor
	 * bytes. Returns false on ERROR or when no rate initializes.
	 */
	private boolean initAudioRecord() {
		int rate, size = 0, state = 0, index = 0;
        int[] rates = new int[] {11025,22050,8000,16000,44100,32000};
        int[] divisors = new int[] {1,2,1,2,4,4};
        for (int i : rates) {
            size = AudioRecord.getMinBufferSize(i, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (size == AudioRecord.ERROR_BAD_VALUE) {
				// An unsupported rate is skipped; index must still advance so divisors stays
				// aligned with rates.
				index++;
			} else if (size == AudioRecord.ERROR) {
				// A general ERROR stops the search at once without trying other rates.
				thread = null;
				return false;
	 		} else {
	 			rate = i;
	 			divisor = divisors[index];
	 			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
	 					rate, AudioFormat.CHANNEL_IN_MONO,
	 					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SIZE * divisor));
	 			state = audioRecord.getState();
	 			if (state == AudioRecord.STATE_INITIALIZED) {
	 				sample = rate;
	 				break;
	 			} else {
	 				audioRecord.release();
	 			}
                index++;
			}
		}
		
		boolean isMicrophoneInitialized = true;
		
        // The loop breaks on success, so size and state describe the last attempt; either check
        // failing means no rate worked.
        if (size == AudioRecord.ERROR_BAD_VALUE) {
			thread = null;
			isMicrophoneInitialized = false;
		} else {
            if (state != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				thread = null;
				isMicrophoneInitialized = false;
			}
		}
        
        return isMicrophoneInitialized;
	}
    
    private void processAudio() {
    	// Bin width: decimated rate over window length.
    	fps = (double) sample / divisor / SAMPLES;
    	data = new short[STEP * divisor];
    	audioRecord.startRecording();
    	// Peak |sample| of the window, carried into the next frame as its normalizer.
    	double dmax = 0;
		while (thread != null) {
			int size = audioRecord.read(data, 0, STEP * divisor);
			if (size == 0) {
				thread = null; break;
			}
			// Drops the oldest STEP samples to make room at the end of the window.
			System.arraycopy(buffer, STEP, buffer, 0, SAMPLES - STEP);
			
			// Filter state is zeroed before every block, so each block is filtered from rest with
			// no carry-over from the previous one.
			lowPassState1[0] = 0.0;
			lowPassState1[1] = 0.0;
			lowPassState1[2] = 0.0;
			lowPassState1[3] = 0.0;
			lowPassState2[0] = 0.0;
			lowPassState2[1] = 0.0;
			lowPassState2[2] = 0.0;
			lowPassState2[3] = 0.0;
			highPassState1[0] = 0.0;
			highPassState1[1] = 0.0;
			highPassState1[2] = 0.0;
			highPassState1[3] = 0.0;
			highPassState2[0] = 0.0;
			highPassState2[1] = 0.0;
			highPassState2[2] = 0.0;
			highPassState2[3] = 0.0;
			
			// Each sample passes two low-pass then two high-pass sections at the recording rate,
			// before every divisor-th sample is kept; each result is cast back to short, dropping
			// the fraction.
			for (int i = 0; i < STEP * divisor; i++) {
				double ret = lowPassFeedforward[0] * data[i] + lowPassFeedforward[1] * lowPassState1[0] + lowPassFeedforward[2] * lowPassState1[1] - lowPassFeedback[0] * lowPassState1[2] - lowPassFeedback[1] * lowPassState1[3];
				lowPassState1[1] = lowPassState1[0];
				lowPassState1[0] = (double) data[i];
				lowPassState1[3] = lowPassState1[2];
				lowPassState1[2] = ret;
				data[i] = (short) ret;
				ret = lowPassFeedforward[0] * data[i] + lowPassFeedforward[1] * lowPassState2[0] + lowPassFeedforward[2] * lowPassState2[1] - lowPassFeedback[0] * lowPassState2[2] - lowPassFeedback[1] * lowPassState2[3];
				lowPassState2[1] = lowPassState2[0];
				lowPassState2[0] = (double) data[i];
				lowPassState2[3] = lowPassState2[2];
				lowPassState2[2] = ret;
				data[i] = (short) ret;
				ret = highPassFeedforward[0] * data[i] + highPassFeedforward[1] * highPassState1[0] + highPassFeedforward[2] * highPassState1[1] - highPassFeedback[0] * highPassState1[2] - highPassFeedback[1] * highPassState1[3];
				highPassState1[1] = highPassState1[0];
				highPassState1[0] = (double) data[i];
				highPassState1[3] = highPassState1[2];
				highPassState1[2] = ret;
				data[i] = (short) ret;
				ret = highPassFeedforward[0] * data[i] + highPassFeedforward[1] * highPassState2[0] + highPassFeedforward[2] * highPassState2[1] - highPassFeedback[0] * highPassState2[2] - highPassFeedback[1] * highPassState2[3];
				highPassState2[1] = highPassState2[0];
				highPassState2[0] = (double) data[i];
				highPassState2[3] = highPassState2[2];
				highPassState2[2] = ret;
				data[i] = (short) ret;
			}
			// Keeps data[i*divisor] for STEP samples; with filter set, y[n] = x[n-1] + x[n] +
			// K*y[n-1], where x is the sample divided by G.
			for (int i = 0; i < STEP; i++) {
				lowPassInputHistory[0] = lowPassInputHistory[1];
				lowPassInputHistory[1] = (double) data[i * divisor] / G;
				lowPassOutputHistory[0] = lowPassOutputHistory[1];
				lowPassOutputHistory[1] = lowPassInputHistory[0] + lowPassInputHistory[1] + K * lowPassOutputHistory[0];
				buffer[i + SAMPLES - STEP] = filter ? lowPassOutputHistory[1] : (double) data[i * divisor];
			}
			// Normalizes by the previous frame's peak, floored at SIZE: a peak of 20000 divides by
			// 20000, a peak of 1000 by 4096; dmax is then recomputed for the next frame.
			double norm = dmax < SIZE ? SIZE : dmax;
			dmax = 0.0;
			for (int i = 0; i < SAMPLES; i++) {
				if (dmax < Math.abs(buffer[i])) dmax = Math.abs(buffer[i]);
				// Hann window over the whole buffer.
				double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / SAMPLES);
				spectrum.real[i] = buffer[i] / norm * window;
			}
			// Only real parts are filled; fftr zeroes the imaginary parts itself.
			fftr(spectrum);
			// Bin 0 is never written, so magnitudeSpectrum[0] stays 0 and serves as the left
			// neighbour for bin 1's slope.
			for (int i = 1; i < RANGE; i++) {
				double real = spectrum.real[i];
				double imag = spectrum.imag[i];
				magnitudeSpectrum[i] = Math.hypot(real, imag);
				double p = Math.atan2(imag, real);
				// dp is previous minus current phase, less the advance expected at the bin centre,
				// i·π/8 per hop.
				double dp = previousPhase[i] - p;
				previousPhase[i] = p;
				dp -= i * (2 * Math.PI * STEP / SAMPLES);
				// Rounds to an even multiple so dp lands in [-π, π]: 3.5π gives qpd 3, raised to
				// 4, leaving -0.5π; 2.5π gives 2, leaving 0.5π.
				int qpd = (int) (dp / Math.PI);
				if (qpd >= 0) qpd += qpd & 1;
				else qpd -= qpd & 1;
				dp -= Math.PI * qpd;
				// Deviation in bins: dp = π/8 gives df = 1, so the estimate is one bin above bin
				// i.
				double df = OVERSAMPLE * dp / (2 * Math.PI);
				binFrequencies[i] = i * fps + df * fps;
				magnitudeSlope[i] = magnitudeSpectrum[i] - magnitudeSpectrum[i-1];
			}
			
			// Each shrunk array averages groups of k bins, so its entry i holds energy near bin
			// k·i, the kth harmonic of bin i; adding them to bin i boosts bins whose harmonics are
			// present, e.g. a fundamental at bin 200 gains bins 400, 600, 800 and 1000. The loop
			// bounds equal the lengths RANGE/k (1228 for k = 5, rounded down). All four arrays are
			// filled from unboosted magnitudes before the sum loop writes back.
			if (downsample) {
				// down-sample over all harmonics
				for (int i = 0; i < 3072; i++) { // FL/2, FL = 6144
					magnitudeSpectrum2[i] = 0.0;
					for (int j = 0; j < 2; j++) { // 2-th is for notes FL/2 = 3072 for example
						magnitudeSpectrum2[i] += magnitudeSpectrum[i * 2 + j] / 2;
					}
				}
				for (int i = 0; i < 2048; i++) {
					magnitudeSpectrum3[i] = 0.0;
					for (int j = 0; j < 3; j++) { // 3-th is for notes FL/3 = 2048 for example
						magnitudeSpectrum3[i] += magnitudeSpectrum[i * 3 + j] / 3;
					}
				}
				for (int i = 0; i < 1536; i++) {
					magnitudeSpectrum4[i] = 0.0;
					for (int j = 0; j < 4; j++) { // 4-th is for notes FL/4 = 1536 for example
						magnitudeSpectrum4[i] += magnitudeSpectrum[i * 4 + j] / 4;
					}
				}
				for (int i = 0; i < 1228; i++) {
					magnitudeSpectrum5[i] = 0.0;
					for (int j = 0; j < 5; j++) { // 5-th is for notes FL/5 = 1228 for example
						magnitudeSpectrum5[i] += magnitudeSpectrum[i * 5 + j] / 5;
					}
				}
				for (int i = 1; i < RANGE; i++) {
					
					if (i < 3072) {
						magnitudeSpectrum[i] += magnitudeSpectrum2[i];
					}
					if (i < 2048) {
						magnitudeSpectrum[i] += magnitudeSpectrum3[i];
					}
					if (i < 1536) {
						magnitudeSpectrum[i] += magnitudeSpectrum4[i];
					}
					if (i < 1228) {
						magnitudeSpectrum[i] += magnitudeSpectrum5[i];
					}
	
					// refresh the slope values;
					magnitudeSlope[i] = magnitudeSpectrum[i] - magnitudeSpectrum[i-1];
				}
			}
			
			double maxMagnitude = 0.0;
			count = 0;
			int limit = RANGE - 1;
			// The quarter-of-max test compares with the largest magnitude seen so far in lower
			// bins only, so a peak can be accepted before a louder higher bin is reached.
			for (int i = 1; i < limit; i++) {
				if (magnitudeSpectrum[i] > maxMagnitude) {
					maxMagnitude = magnitudeSpectrum[i];
					frequency = binFrequencies[i];
					maxMagnitudeOfBundle = maxMagnitude;
				}
				if (lock || count >= MAXIMA) continue;
				// A local maximum: rising into bin i and falling after it.
				if (magnitudeSpectrum[i] > MIN && magnitudeSpectrum[i] > (maxMagnitude / 4.0) && magnitudeSlope[i] > 0.0 && magnitudeSlope[i+1] < 0.0) {
					maxima.frequencies[count] = binFrequencies[i];
					maxima.magnitudes[count] = magnitudeSpectrum[i];
					// Semitones from reference: 880 Hz with reference 440 gives 12, index 69 and
					// rounded frequency 880.
					double cf = -OCTAVE * log2(reference / binFrequencies[i]);
					maxima.roundedFrequencies[count] = reference * Math.pow(2.0, Math.round(cf) / (double) OCTAVE);
					maxima.noteIndices[count] = (int) (Math.round(cf) + C5_OFFSET);
					// A negative index is clamped and not counted, so the next peak overwrites
					// this slot.
					if (maxima.noteIndices[count] < 0) maxima.noteIndices[count] = 0;
					else {
						// Do not consider peaks above two times of a frequency in the order to prevent of harmonics influence
						if (!downsample) {
							// With downsampling off, the first accepted peak at bin i ends the
							// search at 2i-1, excluding its octave and above; later peaks lie
							// below that limit and cannot lower it.
							if (limit > (2 * i)) limit = 2 * i - 1;
						}
						count++;
					}
				}
			}
			boolean found = false;
			boolean isFalseBundle = false;
			boolean isAudioVolumeAboveMinLimit = true;
			
			if (maxMagnitude > MIN) {
				found = true;
				// With downsampling off, the lowest accepted peak replaces the loudest bin.
				if (!downsample) frequency = maxima.frequencies[0];
				double cf = -OCTAVE * log2(reference / frequency);
				// NaN arises when frequency is negative, which phase refinement can produce in the
				// lowest bins.
				if (Double.isNaN(cf)) {
					cf = 0.0; found = false;
				}
				nearest = reference * Math.pow(2.0, Math.round(cf) / (double) OCTAVE);
				
	            note = (int) Math.round(cf) + C5_OFFSET;
	            if (note < 0) {
	                note = 0; found = false;
	            }
				
				// choose the closest midi frequency to the center
				double df = 1000;
				for (int i = 0; i < count; i++) {
					if (Math.abs(maxima.frequencies[i] - nearest) < df) {
						df = Math.abs(maxima.frequencies[i] - nearest);
						frequency = maxima.frequencies[i];
					}
				}
				// E.g. 445 Hz against 440 Hz gives about 19.56 cents.
				cents = -OCTAVE * log2(nearest / frequency) * 100;
				if (Double.isNaN(cents)) {
					cents = 0.0; found = false;
				}
				
				// Is center frequency in note deviation range
				if (Math.abs(cents) > 50) {
					isFalseBundle = true;
					cents = 0.0;
					found = false;
				}
			} else {
				resetNoteRecognition();
	            isAudioVolumeAboveMinLimit = false;
			}
			
			// Audio is still read and analysed, but the window and all recognition state are wiped
			// each frame; continue also skips timer++.
			if (isForcedIdle) {
				data = new short[STEP * divisor];
				buffer = new double[SAMPLES];
				consecutiveNote.init();
				rn.init();
				initAllConsecutiveCnt();
				resetSignalLevel();
				
				continue;
			}
			
			if (isAudioVolumeAboveMinLimit) {
				// Level bands: below 10 is 1, below 20 is 2, below 30 is 3, otherwise 4; the
				// listener is posted only on change.
				if (maxMagnitudeOfBundle < 10) {
					signalLevel = 1;
				} else if (maxMagnitudeOfBundle < 20){
					signalLevel = 2;
				} else if (maxMagnitudeOfBundle < 30){
					signalLevel = 3;
				} else {
					signalLevel = 4;
				}
				if (signalLevelPrev != signalLevel) {
					signalLevelPrev = signalLevel;
					handler2.post(callbackSignalLevel);
				}
			} else {
				resetSignalLevel();
			}
			
			// Matches on note alone, even on off-centre or not-found frames; the window is cleared
			// so the next answer is judged on fresh audio.
			if (isQuizzingMode && isAudioVolumeAboveMinLimit && note % OCTAVE == askedNote && note / OCTAVE == askedOctave) {
                answerIsReady = true;
                
                rn.setRecognizedNote(note, 0.0, 0.0);
                
                handler.post(callback);
                
                clearBuffer();
                consecutiveNote.init();
                
                continue;
            }
			
			if (isFalseBundle) {
				if (!isNoteRecognized) {
					// A candidate with at least two in-tune frames is accepted here;
					// recognizeNoteInValidDiapason uses the candidate's own index and frequency,
					// not this frame's note.
					if (consecutiveNote.getCnt() >= 2) {
						if (consecutiveNote.getIdx() == note) {
							consecutiveNote.setHigherMagn(maxMagnitudeOfBundle);
						}
						recognizeNoteInValidDiapason();
					}
				} else {
					if (note == rn.getIdx()) {
						rn.setMagn(maxMagnitudeOfBundle);
					} else {
						// Only continues a count already started by a valid frame; passing false
						// means it drops recognition only if this frame is louder than rn.
						if (newNoteDueLackOfMainNote != -1) {
							doNewNoteDueLackOfMainNote(!isFalseBundle);
						}
						// Another note louder than the recognized one in 3 consecutive off-centre
						// frames after the one that starts the count drops the recognition. A quieter
						// frame or a different note restarts the count.
						if (isConsNoteOfFalseBundleEnable) {
							boolean isResetCnt = false;
							if (consNoteOfFalseBundle == note) {
								if (rn.getMagn() < maxMagnitudeOfBundle) {
									consNoteOfFalseBundleCnt++;
									if (consNoteOfFalseBundleCnt >= CONSECUTIVE_NOTE_OF_FALSE_BUNDLE_CNT) {
										isNoteRecognized = false;
									}
								} else {
									isResetCnt = true;
								}
							} else {
								isResetCnt = true;
							}
							if (isResetCnt) {
								consNoteOfFalseBundle = note;
								consNoteOfFalseBundleCnt = 0;
							}
						}
					}
					// Keeps idx but zeroes the run, so a later matching in-tune frame counts from
					// 1 again.
					consecutiveNote.setCnt(0);
				}
			} else {
				if (found) {
					// Truncates toward zero: 19.56 gives 19, -19.56 gives -19.
					noteCents = (int) cents;
					// Rank is the number of strictly louder peaks: magnitudes 3, 5, 1 give ranks
					// 1, 0, 2, so m holds 5, 3, 1.
					for (int i = 0; i < count; i++) {
						int index = 0;
						for (int c = 0; c < count; c++) {
							if (maxima.magnitudes[i] < maxima.magnitudes[c]) index++;
						}
						maxima.sortOrder[i] = index;
					}
					int index = 0;
					// Fresh each frame; slots past count stay zero.
					Maxima m = new Maxima(MAXIMA);
					for (int c = 0; c < count; c++) {
						for (int i = 0; i < count; i++) {
							if (maxima.sortOrder[i] == index) {
								// sort descending order
								m.updateItem(c, maxima, i);
								index++;
								break;
							}
						}
					}
					boolean isValidBundle = true;
					// With more than two peaks, the bundle is rejected when no other peak shares
					// the loudest peak's pitch class (index mod 12).
					if (isValidBundleEnable && count > 2) { // Check a group of informative notes
						boolean isSingle = true;
						for (int i = 1; i < count; i++) {
							if (m.noteIndices[0] % OCTAVE == m.noteIndices[i] % OCTAVE) {
								isSingle = false; break;
							}
						}
						if (isSingle) {
							isValidBundle = false;
						}
					}
					if (!isNoteRecognized) {
						if (isValidBundle) {
							// A new loudest note restarts tracking at 1; the same note adds a
							// frame, and the third consecutive one tries recognition.
							if (consecutiveNote.getIdx() != m.noteIndices[0]) {
								consecutiveNote.reinit(m.noteIndices[0], m.magnitudes[0], m.frequencies[0]);
							} else {
								consecutiveNote.setHigherMagn(m.magnitudes[0]);
								consecutiveNote.setFreq(m.frequencies[0]);
								if (consecutiveNote.incrCnt()) {
									recognizeNoteInValidDiapason();
								}
							}
						} else {
							// A rejected bundle clears the candidate entirely.
							consecutiveNote.init();
						}
					} else {
						if (isNoteRecognized) {
							// Same note as rn: follow it with this frame's frequency and
							// magnitude.
							if (rn.getIdx() == note) {
								rn.setFreq(frequency);
								rn.setMagn(maxMagnitudeOfBundle);
								handler.post(callback);
							} else {
								if (isValidBundle) {
								    int pos = getPositionOfRecognizedNoteInBundle(m);
								    // While the loudest peak is weaker than the recognized note
								    // and that note is still listed, the engine keeps following
								    // it. After 20 more frames with the same other note, its stored
								    // magnitude is lowered to the current one.
								    if (m.magnitudes[0] < rn.getMagn()) {
								        if (pos != -1) {
								            rn.setFreq(m.frequencies[pos]);
								            handler.post(callback);
								            if (isConsNoteMagnCorrectionEnable) {
										        boolean isResetCnt = false;
										        if (consNoteMagnCorrection == note) {
										            consNoteMagnCorrectionCnt++;
								                    if (consNoteMagnCorrectionCnt >= CONSECUTIVE_NOTE_MAGN_CORRECTION_CNT) {
								                        rn.setMagn(m.magnitudes[pos]);
								                        isResetCnt = true;
								                    }
								                } else {
								                    isResetCnt = true;
								                }
								                if (isResetCnt) {
										            consNoteMagnCorrection = note;
										            consNoteMagnCorrectionCnt = 0;
										        }
								            }
								        } else {
								            if (newNoteDueLackOfMainNote != -1) {
								                doNewNoteDueLackOfMainNote(!isFalseBundle);
								            }
								        }
								    } else {
								        if (pos != -1) {
										    // Within 0.2 of rn's stored magnitude the note is
										    // followed; a larger drop ends recognition and starts
										    // a candidate from this frame with count 1.
										    if (rn.getMagn() - m.magnitudes[pos] < VALID_BAND_MAGNITUDE) {
									            rn.setFreq(m.frequencies[pos]);
									            rn.setMagn(m.magnitudes[pos]);
									            handler.post(callback);
										    } else {
										        isNoteRecognized = false;
												consecutiveNote.reinit(note, maxMagnitudeOfBundle, frequency);
										    }
										} else {
										    // rn is absent while the loudest peak is at least as
										    // loud: the third consecutive frame with the same
										    // other note ends recognition.
										    doNewNoteDueLackOfMainNote(!isFalseBundle);
										}
								    }
								}
							}
						}
					}
					timer = 0;
				} else {
					// The check sees k after k non-found frames, so the 25th clears recognition,
					// about 25·1024/11025 ≈ 2.3 s at 11025 Hz; it repeats every further non-found
					// frame while timer keeps growing.
					if (timer > TIMER_COUNT) {
						resetNoteRecognition();
						
						frequency = 0.0;
						nearest = 0.0;
						cents = 0.0;
						count = 0;
						note = 0;
					}
				}
			}
			timer++;
		}
		// Runs once the loop ends, on the audio thread, so stop() can wait for the release.
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
		}
    }
    
	/**
	 * In-place iterative radix-2 FFT; n must be a power of two (16384 here). The reordering pass
	 * also scales by 1/√n and zeroes the imaginary parts, since the input is real. Each element is
	 * scaled once: j > i swaps a pair, j == i scales the element itself, and j < i was handled
	 * when i was smaller.
	 */
	private void fftr(Complex complex) {
		int n = complex.real.length;
		// bit reverse reordering
		int j = 0;
		double norm = Math.sqrt(1.0 / n);
		for (int i = 0; i < n; i++) {
			if (j >= i) {
				double tr = complex.real[j] * norm;
				complex.real[j] = complex.real[i] * norm;
				complex.imag[j] = 0.0;
				complex.real[i] = tr;
				complex.imag[i] = 0.0;
			}
			int m = n / 2;
			while (m >= 1 && j >= m) {
				j -= m;
				m /= 2;
			}
			j += m;
		}
	    
		// transformation
		for (int mmax = 1, istep = 2 * mmax; mmax < n; mmax = istep, istep = 2 * mmax) {
			double delta = Math.PI / mmax;
	        for (int m = 0; m < mmax; m++) {
	        	double w = m * delta;
	        	double wr = Math.cos(w);
	        	double wi = Math.sin(w);
	        	for (int i = m; i < n; i += istep) {
	        		j = i + mmax;
	        		double tr = wr * complex.real[j] - wi * complex.imag[j];
	        		double ti = wr * complex.imag[j] + wi * complex.real[j];
	        		complex.real[j] = complex.real[i] - tr;
	        		complex.imag[j] = complex.imag[i] - ti;
	        		complex.real[i] += tr;
	        		complex.imag[i] += ti;
	        	}
	        }
		}
	}
	
	private double log2(double d) {
		// log[base b] n = (log[base a] n) / (log[base a] b)
		return Math.log(d) / Math.log(2.0);
	}
	
	/**
	 * Blocks until the audio thread has exited.
	 */
	public void close() {
		stop();
	}
	
	/**
	 * False when no rate in the table gave an initialized AudioRecord.
	 */
	public boolean getIsMicrophoneInitialized() {
	    return isMicrophoneInitialized;
	}
	
	/**
	 * Cents of the last found in-tune frame, truncated toward zero.
	 */
	public int getNoteCents() {
	    return noteCents;
	}
	
	/**
	 * 0 when the input is too quiet, otherwise 1 to 4.
	 */
	public int getSignalLevel() {
        return signalLevel;
    }
    
    public int getSignalState() {
        return signalState;
    }
	
	public void setIsForcedIdle(boolean forceIdle) {
	    isForcedIdle = forceIdle;
	}
	
	/**
	 * Biquad low-pass at endingFreq on the recording rate; alpha corresponds to Q = 1/√2, and all
	 * terms are divided by a0, so a0 is implied as 1.
	 */
	private void computeSecondOrderLowPassParameters() {
		double w0 = 2 * Math.PI * endingFreq / sample;
		double cosw0 = Math.cos(w0);
		double alpha = 0.5 * Math.sin(w0) * Math.sqrt(2);
		double a0 = 1 + alpha;
		lowPassFeedback[0] = - 2 * cosw0 / a0;
		lowPassFeedback[1] = (1 - alpha) / a0;
		lowPassFeedforward[0] = (1 - cosw0) / 2 / a0;
		lowPassFeedforward[1] = (1 - cosw0) / a0;
		lowPassFeedforward[2] = lowPassFeedforward[0];
	}
    
	/**
	 * Matching high-pass at beginningFreq, with b0 = b2 = (1+cos w0)/2 and b1 = -(1+cos w0),
	 * normalized by a0.
	 */
	private void computeSecondOrderHighPassParameters() {
		double w0 = 2 * Math.PI * beginningFreq / sample;
		double cosw0 = Math.cos(w0);
		double alpha = 0.5 * Math.sin(w0) * Math.sqrt(2);
		double a0 = 1 + alpha;
		highPassFeedback[0] = - 2 * cosw0 / a0;
		highPassFeedback[1] = (1 - alpha) / a0;
		highPassFeedforward[0] = (1 + cosw0) / 2 / a0;
		highPassFeedforward[1] = - (1 + cosw0) / a0;
		highPassFeedforward[2] = highPassFeedforward[0];
	}
	
	/**
	 * Stops following rn and clears the candidate; rn itself keeps its last values.
	 */
	private void resetNoteRecognition() {
	    isNoteRecognized = false;
        
        consecutiveNote.init();
	}
	
	/**
	 * Returns -1 if the recognized note wasn't found in the bundle.
	 */
	private int getPositionOfRecognizedNoteInBundle(Maxima m) {
	    int pos = -1;
	    for (int i = 0; i < count; i ++) {
            if (m.noteIndices[i] == rn.getIdx()) {
                pos = i; break;
            }
        }
        return pos;
	}
	
	/**
	 * A candidate outside [beginningFreq, endingFreq] is ignored. In quiz mode it becomes the
	 * answer, the window is cleared and isNoteRecognized stays false, so detection resumes from
	 * scratch.
	 */
	private void recognizeNoteInValidDiapason() {
		if (consecutiveNote.getFreq() >= beginningFreq && consecutiveNote.getFreq() <= endingFreq) {
			rn.setRecognizedNote(consecutiveNote.getIdx(), consecutiveNote.getMagn(), consecutiveNote.getFreq());
			if (isQuizzingMode) {
                answerIsReady = true;
                
                clearBuffer();
    			consecutiveNote.init();
			} else {
			    isNoteRecognized = true;
			}
			
			handler.post(callback);
		}
	}
	
	/**
	 * First call for a note sets its count to 1; the next two consecutive calls reach 3 and end
	 * recognition. With isValidBundle false it ends only when this frame is louder than rn, and
	 * clears the candidate instead of starting one.
	 */
	private void doNewNoteDueLackOfMainNote(boolean isValidBundle) {
	    if (newNoteDueLackOfMainNote == note) {
	        newNoteDueLackOfMainNoteCnt++;
	        if (newNoteDueLackOfMainNoteCnt >= CONSECUTIVE_LACK_OF_MAIN_NOTE_CNT) {
	            if (isValidBundle || (!isValidBundle && maxMagnitudeOfBundle > rn.getMagn())) {
	                isNoteRecognized = false;
					if (isValidBundle) {
						consecutiveNote.reinit(note, maxMagnitudeOfBundle, frequency);
					} else {
						consecutiveNote.init();
					}
				}
	        }
	    } else {
	        newNoteDueLackOfMainNote = note;
	        newNoteDueLackOfMainNoteCnt = 1;
	    }
	}
	
	private void initNewNoteDueLackOfNote() {
	    newNoteDueLackOfMainNote = -1;
	    newNoteDueLackOfMainNoteCnt = 0;
	}
	
	private void initConsNoteOfFalseBundle() {
	    consNoteOfFalseBundle = -1;
	    consNoteOfFalseBundleCnt = 0;
	}
	
	private void initConsNoteMagnCorrection() {
	    consNoteMagnCorrection = -1;
	    consNoteMagnCorrectionCnt = 0;
	}
	
	private void initAllConsecutiveCnt() {
	    initNewNoteDueLackOfNote();
        initConsNoteOfFalseBundle();
        initConsNoteMagnCorrection();
	}
	
	/**
	 * Posts to the level listener only when the level actually changes to 0.
	 */
	private void resetSignalLevel() {
		signalLevel = 0;
		signalState = 0;
		if (signalLevelPrev != signalLevel) {
			signalLevelPrev = signalLevel;
			handler2.post(callbackSignalLevel);
		}
	}
	
	/**
	 * Compared with note % 12 and note / 12 in processAudio.
	 */
	public void setAskedNote(int octave, int note) {
	    askedOctave = octave;
	    askedNote = note;
	}
	
	public void setIsQuizzingMode(boolean quiz) {
	    isQuizzingMode = quiz;
	}
	
	public void setAnswerIsReady(boolean answer) {
	    answerIsReady = answer;
	}
	
	public boolean getAnswerIsReady() {
	    return answerIsReady;
	}
	
	/**
	 * New zeroed arrays, so the next frames analyse mostly silence until STEP-sized blocks refill
	 * the window.
	 */
	private void clearBuffer() {
        data = new short[STEP * divisor];
        buffer = new double[SAMPLES];
	}
}
