/*
 * Wraps a SoundPool of up to 8 streams, built with SoundPool.Builder from Lollipop on and with the
 * music-stream constructor before that. load registers a sound resource through pContext and
 * returns the id that play takes.
 */
package com.raldano.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundManager 
{ 
	@SuppressWarnings("FieldCanBeLocal")
	private SoundPool sndPool; 
	private Context pContext;
	private float rate = 1;
	private float leftVolume = 1;
	private float rightVolume = 1;

	 
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public SoundManager(Context appContext) 

	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			sndPool = new SoundPool.Builder()
					.setMaxStreams(8)
					.build();
		}
		else         sndPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		pContext = appContext;
	}
	 
	public int load(int idSonido) 
	{ 
		return sndPool.load(pContext, idSonido, 1);
	} 
	 
	public int play(int soundId)
	{ 
		// Plays at full volume on both sides, with priority 1, no loop and normal rate.
		return sndPool.play(soundId, leftVolume, rightVolume, 1, 0, rate); 
	} 
}
