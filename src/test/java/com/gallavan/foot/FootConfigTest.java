package com.gallavan.foot;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The join sound, asked for before any image or field. */
public class FootConfigTest {
	@Test
	public void theJoinSoundLoadsFirst() throws Exception {
		assertNotNull(FootConfig.getAudioClip("com/gallavan/foot/sound/scientific1.wav"));
	}
}
