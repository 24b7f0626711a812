package telrinia;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerPool {
	
	private static Player players[] = new Player[8];

	
	/*
         * Stops the specified player if it exists.
         */
	public static synchronized void stopPlayer(int i)
	{
		//If the player is null then calling stop on it will cause NPE.
		if(players[i]!=null){
			try{
				players[i].stop();
			}catch(MediaException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public static void releaseAll()
	{
		for ( int i = 0; i < players.length; i++)
		{
			stopPlayer(i);
			if (players[i] != null)
				players[i].deallocate();
		}
	}

	/**
	 * Not instantiable
	 */
	private PlayerPool()
	{
	}

}
