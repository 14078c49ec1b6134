/*
 * Loads three looping MIDI tracks into a lazily created singleton and switches between them by
 * scene name. The constructor fills the shared static players array, which stopAll and
 * playForScene then index, so getInstance must run before either. playForScene stops every track,
 * then starts the one mapped to the scene at a volume taken from CodeTables.flagByteG.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

   /**
    * Slot i holds resource /sound/(i+1).mid, so track number n plays from players[n-1].
    */
   public static Player[] players = new Player[3];
   public int currentTrack;
   private static MusicPlayer instance = null;

   public static MusicPlayer getInstance()
   {
      if(instance == null)
         instance = new MusicPlayer();
      return instance;
   }

   private MusicPlayer()
   {
      try
      {
         for(int i = 0; i < 3; i++)
         {
            InputStream inputstream = "o".getClass().getResourceAsStream((new StringBuffer("/sound/")).append(i + 1).append(".mid").toString());
            players[i] = Manager.createPlayer(inputstream, "audio/midi");
            // A loop count of -1 makes each track repeat indefinitely.
            players[i].setLoopCount(-1);
         }

      }
      catch(IOException ioexception)
      {
         ioexception.toString();
         ioexception.printStackTrace();
      }
      catch(MediaException mediaexception)
      {
         mediaexception.toString();
         mediaexception.printStackTrace();
      }
   }

   public static void stopAll()
   {
      try
      {
         // 400 is Player.STARTED, so only running players are stopped.
         for(int i = 0; i < 3; i++)
            if(players[i].getState() == 400)
               players[i].stop();

      }
      catch(MediaException mediaexception)
      {
         // The first failing stop ends the loop, leaving later players untouched.
         return;
      }
   }

   public final void playForScene(String s)
   {
      int i = 0;
      // A zero flagByteG stops all tracks and plays nothing.
      if(CodeTables.flagByteG == 0)
         try
         {
            for(int j = 0; j < 3; j++)
               players[j].stop();

            return;
         }
         catch(MediaException mediaexception)
         {
            return;
         }
      if(s.equals("ending") || s.equals("intro") || s.equals("worldmap"))
      {
         // For example, "intro" maps to 3 and starts players[2].
         i = 3;
         try
         {
            for(int k = 0; k < 3; k++)
               players[k].stop();

         }
         catch(MediaException mediaexception1) { }
      } else
      if(s.equals("prologue") || s.equals("town_back0") || s.equals("win_select"))
      {
         i = 1;
         try
         {
            for(int l = 0; l < 3; l++)
               players[l].stop();

         }
         catch(MediaException mediaexception2) { }
      } else
      if(s.equals("war_back0") || s.equals("war_back1"))
      {
         i = 2;
         try
         {
            for(int i1 = 0; i1 < 3; i1++)
               players[i1].stop();

         }
         catch(MediaException mediaexception3) { }
      }
      try
      {
         // Unlisted scene names leave i at 0 and return here without stopping anything, so the
         // current track keeps playing.
         if(i != 1 && i != 2 && i != 3)
            return;
         if(i == 0)
            return;
         currentTrack = i;
         // Volume is flagByteG times 30, so a value of 2 gives level 60.
         players[i - 1].start();
         ((VolumeControl)players[i - 1].getControl("VolumeControl")).setLevel(CodeTables.flagByteG * 30);
         return;
      }
      catch(Exception exception)
      {
         exception.printStackTrace();
      }
   }
}
