/*
 * Switches Android audio output between speakerphone and earpiece modes through AudioManager, and
 * keeps static copies of the earlier speaker and mode settings. saveAudioState has to run before
 * any routing change for restoreAudioState to put the device back; both use the same static
 * fields, which every caller in the process shares.
 */
package app.chat.view;

import android.content.Context;
import android.media.AudioManager;

public abstract class AudioRouteHelper {

	// Saved audio state (static, persists across instances)

	public static int savedAudioMode;
	public static boolean wiredHeadsetOn;
	public static boolean savedSpeakerOn;

	// Queries

	public static boolean isWiredHeadsetOn(Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		return am.isWiredHeadsetOn();
	}

	// Routing

	public static void setAudioRoute(int mode, Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Route 0 turns the speakerphone on with MODE_IN_COMMUNICATION, 1 turns it off with
		// MODE_NORMAL, and 2 turns it off with MODE_IN_CALL; any other value changes nothing.
		switch (mode) {
		case 0: // speakerphone on
			am.setSpeakerphoneOn(true);
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			break;
		case 1: // speakerphone off, normal mode
			am.setSpeakerphoneOn(false);
			am.setMode(AudioManager.MODE_NORMAL);
			break;
		case 2: // speakerphone off, in-call mode
			am.setSpeakerphoneOn(false);
			am.setMode(AudioManager.MODE_IN_CALL);
			break;
		}
	}

	/**
	 * With speakerOn set, a wired headset picks route 1 and no headset picks route 2; with it
	 * cleared, route 0 is used whether or not a headset is plugged in.
	 */
	public static void routeAudioFor(ChatViewState refs, Context ctx) {
		boolean speaker = refs.speakerOn;
		boolean wired = isWiredHeadsetOn(ctx);
		if (speaker) {
			if (wired) {
				setAudioRoute(1, ctx);
			} else {
				setAudioRoute(2, ctx);
			}
		} else {
			if (wired) {
				setAudioRoute(0, ctx);
			} else {
				setAudioRoute(0, ctx);
			}
		}
	}

	// State save/restore

	public static void saveAudioState(Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		savedSpeakerOn = am.isSpeakerphoneOn();
		savedAudioMode = am.getMode();
	}

	public static void restoreAudioState(Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(savedSpeakerOn);
		am.setMode(savedAudioMode);
	}

	public static void refreshWiredHeadset(Context ctx) {
		wiredHeadsetOn = isWiredHeadsetOn(ctx);
	}

}
