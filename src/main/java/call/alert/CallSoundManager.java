/*
 * Plays call ringtones and steers call audio through Android's AudioManager and one shared
 * MediaPlayer. getInstance must run before the other methods, because it fills the static
 * audioManager and the two volume levels they use. A ringtone call saves the current mode, speaker
 * and music volume, switches to speaker mode, and loops a raw sound chosen from the contact's
 * notification rule. stopPlayback stops and releases the player, and restoreAudioState puts the
 * saved state back once. routeAudio picks Bluetooth, speaker or earpiece output for a call through
 * setAudioMode.
 */
package call.alert;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import app.alerts.NotificationUtil;
import app.alerts.NotifyRule;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import res.RawSounds;
import app.util.VibrationUtil;

import java.io.IOException;

import ws.cysano.im.ui.KexinApp;

public class CallSoundManager
{
  public static CallSoundManager instance;
  public MediaPlayer mediaPlayer;
  /**
   * Guarded by this object's monitor; the prepared listener only starts playback while it is true,
   * so clearing it first keeps a pending start from happening.
   */
  public boolean playing;
  private boolean loopPlayback;
  // -99999 means no audio state has been saved
  public int savedMode = -99999;
  public boolean savedSpeakerOn = false;
  public static AudioManager audioManager;

  public static int highVolume;
  public static int lowVolume;

  /**
   * Last mode passed to setAudioMode; restartResource reapplies it.
   */
  public int mode = AudioManager.MODE_IN_CALL;
  public int savedVolume;

  /**
   * Not synchronized, unlike the other manager's getInstance.
   */
  public static CallSoundManager getInstance()
  {
    if (instance == null)
    {
      instance = new CallSoundManager();
      Context context = AppSession.getInstance().getContext();
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Derives the speaker and call volume levels from the music stream maximum; with a maximum
      // of 15, highVolume is ceil(11.25) = 12 and lowVolume is ceil(6.0) = 6.
      highVolume = (int) Math.ceil(max * 0.75f);
      lowVolume = (int) Math.ceil(max * 0.4f);
    }

    return instance;
  }

  /**
   * Each call overwrites the previous snapshot, so saving twice before a restore loses the state
   * captured first.
   */
  public void saveAudioState()
  {
    savedMode = audioManager.getMode();
    savedSpeakerOn = audioManager.isSpeakerphoneOn();
    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * Only cancels vibration; it leaves the player and the audio routing as they are.
   */
  public void releaseAudio()
  {
    VibrationUtil.cancelVibration();

  }

  public boolean isHeadsetPlugged()
  {
    // Only wired headphones and wired headsets count; the first match returns true.
    AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    for (AudioDeviceInfo deviceInfo : audioDevices)
    {
      if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
          || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
      {
        Log.i("cSoundManager", "check headset on");
        return true;
      }
    }
    Log.i("cSoundManager", "check headset off");
    return false;
  }

  public void playSoundForContact(Context context, long contactId)
  {
    NotificationUtil notUtil = new NotificationUtil();
    // The contact id is passed as a string; nothing plays or vibrates when no notification is
    // needed.
    if (notUtil.needNotification(String.valueOf(contactId), 3))
    {
      // The state is saved before any mode change, so it is saved even when the rule selects
      // "off".
      saveAudioState();
      NotifyRule ruleSet =
          notUtil.getNotificationSettings(String.valueOf(contactId), 3);
      // A named sound is honored only with a rule, a non-"default" sound and premium in use; any
      // other case, including a missing rule, plays defaultTone.
      if (ruleSet != null && ruleSet.sound != null
          && !ruleSet.sound.equalsIgnoreCase("default")
          && FeatureGate.isPremiumInUse())
      {
        if (ruleSet.sound.equalsIgnoreCase("ring"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.ring);
        }
        else if (ruleSet.sound.equalsIgnoreCase("chords"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.chords);
        }
        else if (ruleSet.sound.equalsIgnoreCase("brisk"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.brisk);
        }
        else if (ruleSet.sound.equalsIgnoreCase("rhythm"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.rhythm);
        }
        else if (ruleSet.sound.equalsIgnoreCase("relax"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.relax);
        }
        else if (ruleSet.sound.equalsIgnoreCase("taiko"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.taiko);
        }
        else if (ruleSet.sound.equalsIgnoreCase("beach"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.beach);
        }
        else if (ruleSet.sound.equalsIgnoreCase("humor"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.humor);
        }
        else if (ruleSet.sound.equalsIgnoreCase("lady dy"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.ladyDy);
        }
        else if (ruleSet.sound.equalsIgnoreCase("les premiers"))
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.lesPremiers);
        }
        else if (ruleSet.sound.equalsIgnoreCase("off"))
        {
        }
      }
      else
      {
        setAudioMode(AudioManager.MODE_NORMAL);
        playLoopedResource(context, RawSounds.defaultTone);
      }
      // Vibration depends only on the rule, not on the sound branch; a missing rule still
      // vibrates.
      if (ruleSet == null || ruleSet.vibrate)
      {
        VibrationUtil.vibratePattern();
      }
    }

  }

  /**
   * Plays a sound once; loopPlayback is false, and the prepared listener reads it to set looping.
   */
  public void playResource(Context context, int resourceId)
  {
    AssetFileDescriptor afd = null;
    synchronized (this)
    {
      playing = true;
      loopPlayback = false;
    }
    try
    {
      // The listener is registered only when a new player is created; the reuse branch resets the
      // existing player and relies on the listener already set.
      if (mediaPlayer == null)
      {
        mediaPlayer = new MediaPlayer();
        afd = context.getResources().openRawResourceFd(resourceId);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

          @Override
          public void onPrepared(MediaPlayer mp)
          {
            synchronized (CallSoundManager.this)
            {
              if (playing)
              {
                mediaPlayer.setLooping(loopPlayback);
                mediaPlayer.start();
              }
            }
          }
        });
      }
      else
      {
        mediaPlayer.reset();
        afd = context.getResources().openRawResourceFd(resourceId);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

      }
      // IllegalStateException and IOException are ignored, so the caller gets no signal and
      // playing stays true.
      mediaPlayer.prepare();
    }
    catch (IllegalStateException e)
    {
    }
    catch (IOException e)
    {
    }
    finally
    {
      // The descriptor is closed on every path; MediaPlayer does not need it after setDataSource
      // returns.
      try
      {
        if (afd != null)
          afd.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Saves state first, so restoreAudioState can undo the mode change made here.
   */
  public void restartResource(Context context, int resourceId)
  {
    saveAudioState();
    setAudioMode(mode);
    playLoopedResource(context, resourceId);
  }

  /**
   * Same selection as playSoundForContact, but keyed on cipherHelper.label. A missing rule plays
   * defaultTone and still vibrates.
   */
  public void playMyRingtone(Context context)
  {
    // With no cipherHelper nothing is saved, played or vibrated.
    if (AppSession.getInstance().cipherHelper != null)
    {
      NotificationUtil notUtil = new NotificationUtil();
      if (notUtil.needNotification(AppSession.getInstance().cipherHelper.label, 8))
      {
        saveAudioState();
        NotifyRule ruleSet =
            notUtil.getNotificationSettings(AppSession.getInstance().cipherHelper.label, 8);
        if (ruleSet != null && ruleSet.sound != null && !ruleSet.sound.equalsIgnoreCase("default")
            && FeatureGate.isPremiumInUse())
        {
          if (ruleSet.sound.equalsIgnoreCase("ring"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.ring);
          }
          else if (ruleSet.sound.equalsIgnoreCase("chords"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.chords);
          }
          else if (ruleSet.sound.equalsIgnoreCase("brisk"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.brisk);
          }
          else if (ruleSet.sound.equalsIgnoreCase("rhythm"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.rhythm);
          }
          else if (ruleSet.sound.equalsIgnoreCase("relax"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.relax);
          }
          else if (ruleSet.sound.equalsIgnoreCase("taiko"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.taiko);
          }
          else if (ruleSet.sound.equalsIgnoreCase("beach"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.beach);
          }
          else if (ruleSet.sound.equalsIgnoreCase("humor"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.humor);
          }
          else if (ruleSet.sound.equalsIgnoreCase("lady dy"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.ladyDy);
          }
          else if (ruleSet.sound.equalsIgnoreCase("les premiers"))
          {
            setAudioMode(AudioManager.MODE_NORMAL);
            playLoopedResource(context, RawSounds.lesPremiers);
          }
          else if (ruleSet.sound.equalsIgnoreCase("off"))
          {
          }
        }
        else
        {
          setAudioMode(AudioManager.MODE_NORMAL);
          playLoopedResource(context, RawSounds.defaultTone);
        }
        if (ruleSet == null || ruleSet.vibrate)
        {
          VibrationUtil.vibratePattern();
        }
      }
    }
  }

  /**
   * Same steps as playResource, except loopPlayback is set to true so the sound repeats until
   * stopPlayback.
   */
  public void playLoopedResource(Context context, int resourceId)
  {
    AssetFileDescriptor afd = null;
    synchronized (this)
    {
      playing = true;
      loopPlayback = true;
    }
    try
    {
      if (mediaPlayer == null)
      {
        mediaPlayer = new MediaPlayer();
        afd = context.getResources().openRawResourceFd(resourceId);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

          @Override
          public void onPrepared(MediaPlayer mp)
          {
            synchronized (CallSoundManager.this)
            {
              if (playing)
              {
                mediaPlayer.setLooping(loopPlayback);
                mediaPlayer.start();
              }
            }
          }
        });
      }
      else
      {
        mediaPlayer.reset();
        afd = context.getResources().openRawResourceFd(resourceId);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      }
      mediaPlayer.prepare();
    }
    catch (IllegalStateException e)
    {
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        if (afd != null)
          afd.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  public static boolean isBluetoothHeadsetConnected()
  {
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Returns false before touching the adapter when the BLUETOOTH_CONNECT permission is missing.
    if (PermissionManager.isPermissionMissing(KexinApp.getInstance().getBaseContext(),
        Manifest.permission.BLUETOOTH_CONNECT))
    {
      return false;
    }
    // Also false when the device has no adapter, Bluetooth is off, or no headset-profile device is
    // connected.
    return mBluetoothAdapter != null
        && (mBluetoothAdapter.isEnabled() && mBluetoothAdapter
            .getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);

  }

  public void restoreAudioState()
  {
    // A local that shadows the field mode; only the saved value is read here.
    int mode = savedMode;
    // The sentinel check makes the restore happen once per save: savedMode is reset, so a second
    // call does nothing.
    if (mode != -99999)
    {
      audioManager.setMode(savedMode);
      audioManager.setSpeakerphoneOn(savedSpeakerOn);
      savedMode = -99999;
      // Flag 0 sets the volume without showing system volume UI.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

    }
  }

  public void setAudioMode(int mode)
  {
    // Does nothing until getInstance has set audioManager.
    if (audioManager == null)
      return;
    // Stored before the switch, so unknown values are remembered even though the default case
    // changes nothing.
    this.mode = mode;

    Log.i("cSoundManager", "mode:" + mode);
    switch (mode)
    {
      case AudioManager.MODE_NORMAL:
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        // Speaker mode always forces highVolume, even lowering a louder setting.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, highVolume, 0);
        Log.i("cSoundManager", "MODE_NORMAL Ceil:" + highVolume);
        break;
      case AudioManager.MODE_IN_CALL:
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        // MODE_IN_CALL is applied as the system's MODE_IN_COMMUNICATION with the earpiece instead
        // of the speaker.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i("cSoundManager", "MODE_IN_CALL currentVolume call:" + current);
        // The volume is only raised to lowVolume, never lowered; with lowVolume 6, a current 4
        // becomes 6 and a current 9 stays 9.
        if (current < lowVolume)
        {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lowVolume, 0);
          Log.i("cSoundManager", "MODE_IN_CALL Ceil:" + lowVolume);
        }
        break;
      // app-specific mode: route the call through a Bluetooth headset
      case 9:
        audioManager.setBluetoothScoOn(true);
        // Unlike the other cases, this starts Bluetooth SCO, then applies the same volume floor as
        // MODE_IN_CALL.
        audioManager.startBluetoothSco();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i("cSoundManager", "MODE_IN_CALL currentVolume call:" + currentVol);
        if (currentVol < lowVolume)
        {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lowVolume, 0);
          Log.i("cSoundManager", "MODE_IN_CALL Ceil:" + lowVolume);
        }

        break;
      // Routes to the earpiece without touching the volume.
      case AudioManager.MODE_IN_COMMUNICATION:
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        break;
      default:
        break;
    }
  }

  /**
   * Does not restore the saved audio state; callers need restoreAudioState for that.
   */
  public void stopPlayback()
  {
    FileLogger.logStackTrace();
    VibrationUtil.cancelVibration();
    synchronized (this)
    {
      // Cleared under the lock that the prepared listener holds, so a start still pending sees
      // false and skips playback.
      playing = false;
    }

    if (mediaPlayer != null)
    {
      try
      {
        mediaPlayer.stop();
        mediaPlayer.release();
        // Set to null only if stop and release both succeed; after an exception the old player
        // stays and the next play calls reset on it.
        mediaPlayer = null;
      }
      catch (Exception ex)
      {
      }
    }
  }

  public void routeAudio(boolean isSpeakerPhoneOn)
  {

    // A connected Bluetooth headset overrides the speaker flag.
    if (isBluetoothHeadsetConnected())
      setAudioMode(9);
    else
    {
      if (isSpeakerPhoneOn)
        setAudioMode(AudioManager.MODE_NORMAL);
      else
        setAudioMode(AudioManager.MODE_IN_CALL);
    }

  }
}
