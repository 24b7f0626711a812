/*
 * Flashes the backlight on a thread started by Platform.flashBacklight: repeatCount flashes of
 * flashMillis each, with pauseMillis gaps between flashes but none after the last, then the light
 * is switched off. For 3, 200 and 100 this takes about 800 ms.
 */
package telrinia;

final class FlashTask implements Runnable {
	
	private final int flashMillis;
	private final int pauseMillis;
	private final int repeatCount;
	
	FlashTask(final int times, final int flashDuration, final int pauseDuration) {
		this.repeatCount = times;
		this.flashMillis = flashDuration;
		this.pauseMillis = pauseDuration;
	}
	
	public final void run() {
		
		int i;
		for (i = 0; i < repeatCount; i++) {
			
			Platform.getDisplay().flashBacklight(flashMillis);
			try { 
				Thread.sleep(flashMillis); 
			}
			catch (InterruptedException e) { 

			}
			
			if (i < (repeatCount-1)) {
				Platform.getDisplay().flashBacklight(0);
				
				try { 
					Thread.sleep(pauseMillis); 
				}
				catch(InterruptedException e) { 
			
				}
			}
		
		}
		
		Platform.getDisplay().flashBacklight(0);
	
	}
	
}
