/*
 * Plays MIDI music resources one at a time: playTrack releases any current player, builds a new
 * one from the track's path plus ".mid", realizes and prefetches it, sets looping and optionally
 * the shared volume, then starts it. Every failure is swallowed, so a missing resource simply
 * leaves no player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   private String[] trackNames;
   private Player player;
   private VolumeControl volumeControl;
   public byte musicEnabled;
   /**
    * Shared by all instances and applied only when a track is loaded, so a change takes effect
    * from the next playTrack.
    */
   public static int volume = 100;

   public MusicPlayer() {
      // playTrack's index selects from this array, so 0 loads "/title.mid"; an index outside 0..10
      // throws inside the caught block and nothing plays.
      this.trackNames = new String[]{"/title", "/map", "/library", "/skyscraper", "/street", "/hotel", "/sewer", "/win", "/lose", "/timeattack", "/GluTheme"};
      this.player = null;
      this.musicEnabled = 0;
   }

   public final void createPlayer(int track) {
      // Any nonzero value allows creation here, but playTrack proceeds only when the value is
      // exactly 1.
      if(this.musicEnabled != 0) {
         try {
            this.player = Manager.createPlayer(GameMIDlet.instance.getClass().getResourceAsStream(this.trackNames[track] + ".mid"), "audio/midi");
         } catch (Exception e) {
            ;
         }
      }
   }

   public final void playTrack(int track) {
      if(this.musicEnabled == 1) {
         // Releasing the old player first keeps at most one player open.
         this.stopPlayer();

         try {
            this.createPlayer(track);
            if(this.player != null) {
               this.player.realize();
               this.player.prefetch();
               // Win, lose and theme tracks play once, the rest loop
               if(track == 7 || track == 8 || track == 10) {
                  this.player.setLoopCount(1);
               } else {
                  this.player.setLoopCount(200);
               }

               if(GameScreen.volumeEnabled) {
                  this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                  this.volumeControl.setLevel(volume);
               }

               this.player.start();
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   public final void stopPlayer() {
      try {
         // This 50 ms wait happens even when no player exists.
         Thread.sleep(50L);
         if(this.player != null) {
            this.player.stop();
            this.player.close();
            this.player = null;
         }
      } catch (Exception e) {
         ;
      }

   }
}
