/**
 * Calls Rng.secondTick roughly every second until Rng.tickRunning turns false.
 */
final class TickLoop implements Runnable {

	public TickLoop() 
	{
	}

	public final void run() 
	{	
		while(Rng.tickRunning) 
		{			
			Rng.secondTick();

			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
			}
		}
	}
	
}
