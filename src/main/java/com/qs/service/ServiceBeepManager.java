package com.qs.service;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 扫描提示音. The service vibrates on its own after the beep.
 */
public class ServiceBeepManager {

	private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);

	public void playBeepSoundAndVibrate() {
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}
}
