/*
 * Plays one looping background track through players[0] and short effects through a SoundPool.
 * playResource looks for a track first as a raw resource of activity, then as name plus .ogg in
 * owner.service's archive, then as a file in the app's files directory or external files
 * directory. Track gain is volume times currentVolume, both on a 0 to 100 scale. With ticks above
 * 0, fadeTo only sets the target and the per-tick step. activity must be set before a track can
 * play, and playSound returns -1 until initSoundPool has run.
 */
package jp.co.cymevan.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

//BGMと効果音の再生
public final class SoundPlayer implements MediaPlayer.OnCompletionListener {
	private TouchManager owner;
    private Context context;
    private int currentPlayer;
    public MediaPlayer[] players;
    public int volume;
    public int effectVolume;
    public boolean restartPending;
    public SoundPool pool;
    public String currentSound;
    public boolean useExternalDir;
    public float volumeStep;
    public float currentVolume;
    public float targetVolume;
    public Vibrator vibrator;

    public int soundCount;
    public int loopCount;
    public int[] soundIds;
    public int[] streamIds;
    public Activity activity;

    private final String resourceType = "raw";
    private final String audioType = "raw";
    private final String fallbackType  = "raw";

    public String resumeTrack = null;
    public int resumePosition;

    public SoundPlayer(Context context, TouchManager touchManager) {
        currentSound = null;
        useExternalDir = false;
        loopCount = 0;
        resumeTrack = null;
        players = new MediaPlayer[5];
        this.context = context;
        this.owner = touchManager;
        currentPlayer = 0;
        volume = 100;
        effectVolume = 100;
        volumeStep = 0;
        currentVolume = 100;
        targetVolume = 100;
        this.vibrator = ((Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE));
        restartPending = false;
        this.useExternalDir = false;
    }
    
    public final void onCompletion(MediaPlayer mediaplayer) {
        // Restarts the track from the beginning. If that throws, restartPending records the
        // failure.
        if(players[0] != null) {
            try {
                players[0].seekTo(0);
                players[0].start();
            } catch(Exception _ex) {
                restartPending = true;
            }
        }
    }
    
    public final void stop() {
    	// Resets the fade to full volume at once, then releases the player. Exceptions are
    	// swallowed.
    	fadeTo(100, 0);
        if(players[0] != null) {
            try {
                players[0].setOnCompletionListener(null);
                players[0].release();
                players[0] = null;
                currentSound = null;
                restartPending = false;
            }
            catch(Exception _ex) { }
        }
    }
    
    /** Builds the sound-effect pool, with room for 32 effects. */
    public final void initSoundPool() {
        // At most 8 effect streams play at once.
        pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[32];
        streamIds = new int[32];
        soundCount = 0;
    }

    public final void applyVolume(int level) {
        volume = level;
        if(players[0] != null) {
            // Both values run from 0 to 100, so dividing by 10000 gives a gain from 0 to 1. For
            // example, volume 80 at fade level 50 gives 0.4.
            players[0].setVolume(level * currentVolume / 10000F, level * currentVolume / 10000F);
        }
    }

    public final void fadeTo(int target, int ticks) {
        targetVolume = target;
        if(ticks > 0) {
            // When the two volumes are equal, the previous volumeStep is kept. Ticks of 0 or less
            // jump straight to the target.
            if(currentVolume > targetVolume) {
                // The step is a fixed 100 percent over the ticks whatever the distance. For
                // example, 20 ticks move 5 per tick.
                volumeStep = -100F / ticks;
            } else
            if(currentVolume < targetVolume) {
                volumeStep = 100F / ticks;
            } 
        } else {
            currentVolume = target;
            volumeStep = 0.0F;
        }
    }

    public final void play(String name) {
        // A single space as the name stops the track. name must not be null.
        if(name.equals(" ")) stop();
        else playFrom(name, 0);
    }

    public final void playFrom(String name, int positionMs) {
    	stop();
    	fadeTo(100, 0);
        playResource(name, positionMs);
    }

    public final int playSound(int index) {
        if(soundIds == null) {
            return -1;
        }
        // index must be below 32 and its sound must be loaded. effectVolume from 0 to 100 becomes
        // a gain from 0 to 1 on both channels.
        streamIds[index] = pool.play(soundIds[index], (float)effectVolume / 100F, (float)effectVolume / 100F, 0, 0, 1.0F);
        return streamIds[index];
    }

    public final void stopAll() {
        if(soundIds != null) {
            // Only the first soundCount stream slots are stopped.
            for(int i = 0; i < soundCount; i++) {
            	pool.stop(streamIds[i]);
            }
        } 
    }



    //リソース・アーカイブ・ファイルの順に探して再生する
    public final void playResource(String name, int positionMs) {
        try {
        	com.a.a.b.a.a.Entry entry = null;
        	// getIdentifier returns 0 when no raw resource has that name, and that sends the
        	// lookup to the archive or file paths.
        	int resId = this.activity.getResources().getIdentifier(name, "raw", this.activity.getPackageName());
        	if(resId == 0 && owner.service != null){
        		this.players[0] = new MediaPlayer();
        		com.a.a.b.a.a archive = this.owner.service;
        		String fileName = name + ".ogg";
        		entry = archive.a.get(fileName);
        		AssetFileDescriptor descriptor = null;
	            if (entry != null)
	              descriptor = entry.a();
	            // Not in the archive either: the unprepared player is not kept.
	            if (descriptor == null) { this.players[0].release(); this.players[0] = null; return; }
	            this.players[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
	            this.players[0].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	            this.players[0].prepare();
        	}else if (resId == 0) {
                this.players[0] = new MediaPlayer();
                String filePath;
                if (this.useExternalDir)
                {
                  // getExternalFilesDir can return null when external storage is unavailable. The
                  // outer catch then absorbs the failure and nothing plays.
                  filePath = this.context.getExternalFilesDir(null).getAbsolutePath() + "/";
                }
                else
                {
                	filePath = this.context.getFileStreamPath("").getAbsolutePath() + "/";
                }
                File file = new File(filePath + name);
                FileInputStream inputStream = null;
                try
                {
                  // Failures while opening or preparing the file are ignored here. The player
                  // stays in players[0], and the later seekTo or start fails into the outer catch.
                  inputStream = new FileInputStream(file);
                  this.players[0].setDataSource(inputStream.getFD());
                  this.players[0].prepare();
                }
                catch (Exception localException)
                {
                }
                finally {
                	if(inputStream != null)inputStream.close();
                }
            }else{
                // MediaPlayer.create returns a prepared player, or null, which the outer catch
                // absorbs.
                this.players[0] = MediaPlayer.create(this.activity, resId);
            }
            
            // Volume is applied before start so the track begins at the current level.
            this.applyVolume(this.volume);
            
            // Looping is also set on the player as well as the completion restart.
            this.players[0].seekTo(positionMs);
            this.players[0].start();
            this.players[0].setLooping(true);
            // currentSound is only updated after start has succeeded.
            this.currentSound = name;
          }
          catch (Exception localException) {
          }
    }
}
