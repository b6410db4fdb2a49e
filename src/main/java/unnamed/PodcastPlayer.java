package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import nc.NewsCopier;

/**
* Podcast player
*/
public final class PodcastPlayer implements PlayerListener {

    //##################################################################
    //#                                                                #
    //# VARIABLES                                                      #
    //#                                                                #
    //##################################################################

    /**
    * The player
    */
    private Player player = null;
    
    /**
    * Current state
    */
    public int state = 0;
    
    /**
    * The Displayable to show updates on
    */
    private Displayable displayable = null;


    //##################################################################
    //#                                                                #
    //# INTERROGATION                                                  #
    //#                                                                #
    //##################################################################

    /**
    * Checks if the requested type is supported
    * @param requestedType The content type to look for
    * @return <code>true</code> if the type is supported,
    * <code>false</code> otherwise
    */
    public static boolean isContentTypeSupported(String requestedType) {
        
        //Get supported content types
        String[] supportedTypes = Manager.getSupportedContentTypes(null);
        
        //Check supported types
        for(int i = supportedTypes.length - 1; i >= 0; i--) {
            //Perform match
            if(supportedTypes[i].equals(requestedType) == true) {
                // Matching is exact and case-sensitive against the types for all protocols, since
                // the protocol argument is null.
                return true;
            }
        }
        
        return false;
    }


    //##################################################################
    //#                                                                #
    //# PLAYBACK CONTROL                                               #
    //#                                                                #
    //##################################################################

    /**
    * Plays
    * @param requestedURL The URL to play from
    * @param requestedType The content type that determines the method to
    * load the podcast
    * @param requestedDisplayable The Displayable to issue updates on
    * @return The operation's success
    */
    public final boolean play(String requestedURL, String requestedType,
        Displayable requestedDisplayable) {
        
        return startPlayback(requestedURL, requestedType,
            requestedDisplayable);
    }

    /**
    * Stops playback
    */
    public final void stop() {

        //Close player
        closePlayer();

        return;
    }


    //##################################################################
    //#                                                                #
    //# PLAYER CALLBACK                                                #
    //#                                                                #
    //##################################################################

    /**
    * Called to inform the object of player events
    * @param player The player
    * @param event The event ID
    * @param eventData Any custom data
    */
    public final void playerUpdate(Player player, String event, Object
        eventData) {

        //Playback started
        if(event == PlayerListener.STARTED) {

            //Show status
            NewsCopier.showStatus("Playing Podcast...", 
                displayable);
        }
        else if(event == PlayerListener.STOPPED) {

            //Clear status
            NewsCopier.showStatus("", displayable);
        }
        else if(event == PlayerListener.END_OF_MEDIA) {

            //Clear status
            NewsCopier.showStatus("", displayable);
        }

        return;
    }


    //##################################################################
    //#                                                                #
    //# UTILITY                                                        #
    //#                                                                #
    //##################################################################

    /**
    * Starts playback of a podcast
    * @param playbackURL The URL to load from
    * @param playbackType The content type that determines the method
    * to load the podcast
    * @param requestedDisplayable The Displayable to issue updates on
    * @return <code>true</code> when the podcast is playing,
    * <code>false</code> otherwise
    */
    private boolean startPlayback(String playbackURL, String playbackType,
        Displayable requestedDisplayable) {

        //Check content type
        if(isContentTypeSupported(playbackType) == false) {
            // An unsupported type is rejected before any state changes, so the previous
            // displayable is kept.
            return false;
        }
        
        //Update state
        this.displayable = requestedDisplayable;

        try {

            //Refuse while a player is already started
            if(player != null) {
                // Only a started player blocks a new one. A closed or stopped player is closed
                // and replaced by the new one.
                if(player.getState() == Player.STARTED) {
                    return false;
                }
                closePlayer();
            }

            //The stored podcast's bytes, as stored
            byte[] podcastData = ContentFilter.read(playbackURL);

            //Get podcast
            if(podcastData == null) {
                return false;
            }
            
            //Create player
            player = Manager.createPlayer(new 
                ByteArrayInputStream(podcastData),
                playbackType);
            
            //Add listener
            player.addPlayerListener(this);

            //Realize
            player.realize();

            //Prefetch
            player.prefetch();

            //Play
            player.start();

            return true;
        }
        catch(Exception e) {
            //Release a player that could not start
            closePlayer();
            return false;
        }
    }

    /**
    * Closes a player
    */
    private void closePlayer() {

        // Stop comes before close. Exceptions from either call are ignored, and the field still
        // refers to the closed player afterwards.
        if(player != null) {
            try {
                //Stop player
                player.stop();

                //Close player
                player.close();
            }
            catch(Exception e) {
                //Ignore
            }
        }

        return;
    }
}
