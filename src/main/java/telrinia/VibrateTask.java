/*
 * Runs on a thread from Platform.vibrate. It vibrates repeatCount times for vibrateMillis each,
 * pauses pauseMillis only between pulses, and ends by stopping vibration. Interrupted sleeps are
 * ignored, so the pattern always finishes, and a count of 0 only issues the stop.
 */
package telrinia;

final class VibrateTask implements Runnable {
	private final int vibrateMillis;
	private final int pauseMillis;
	private final int repeatCount;
	
	VibrateTask(final int times, final int vibrateDuration, final int pauseDuration) {
		this.repeatCount = times;
		this.vibrateMillis = vibrateDuration;
		this.pauseMillis = pauseDuration;
	}
	
	public final void run() {
		
		int i;
		for (i = 0; i < repeatCount; i++) {
			
			Platform.getDisplay().vibrate(vibrateMillis);
			try { 
				Thread.sleep(vibrateMillis); 
			}
			catch (InterruptedException e) { 

			}
			
			if (i < (repeatCount-1)) {
				Platform.getDisplay().vibrate(0);
				
				try { 
					Thread.sleep(pauseMillis); 
				}
				catch(InterruptedException e) { 
			
				}
			}
		
		}
		
		Platform.getDisplay().vibrate(0);
	
	}
	
}
