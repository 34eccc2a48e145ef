/*
 * Base for interstitial ad helpers. show stores a callback and runs it before the ad, after it, on
 * dismissal or on failure, depending on the subclass's getState value, and then refreshes
 * AdBanner. Subclasses implement loading and showing, and call onDismissed or onFailed from their
 * ad callbacks. Static state shared by all helpers holds one receiver for audio-service
 * broadcasts. When awaitingCurrentItem is set and a Paused state arrives, the receiver captures
 * the current AudioItem.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase{

	static Context appContext;
	static boolean audioServiceFound;
	static AudioItem currentItem;
	static boolean awaitingCurrentItem;
	
	// receiver of broadcast messages from AudioService
	private static AudioServiceReceiver receiver;
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				// Only STATE_CHANGED is handled; valueOf throws if the state extra is null or is
				// not the name of a PlaybackState constant.
				if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					String strState = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
			
					switch(state) {
					case Paused:
						if (awaitingCurrentItem){
							//get the current audio item for the most up to date current position
							currentItem = (AudioItem)intent.getParcelableExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.CURRENT_ITEM");
							awaitingCurrentItem = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	
	// registers a single shared receiver for audio state broadcasts
	static void registerStateReceiver(Context context){
		// The guard keeps a single receiver across calls until unregisterStateReceiver clears it.
		if (receiver == null){
			//register the receiver which handles the paused state change
			String ACTION_ON_BROADCAST = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED";
			IntentFilter intentFilter = new IntentFilter(ACTION_ON_BROADCAST);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, intentFilter);
		}
	}

	// Context required because local or global context is needed for unregisterReceiver
	static void unregisterStateReceiver(Context context){
		if (receiver != null){
			try {
				context.unregisterReceiver(receiver);
			}catch(IllegalArgumentException e){
				//no problem
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so the next register call builds a new
			// receiver.
			receiver = null;
		}
	}
	
	boolean enabled = true;

	protected abstract int getState();
	protected abstract boolean loadAd(final Activity activity);
	
	/**
	 * Drops the current ad; the next one is made by loadAd.
	 */
	protected abstract void dropAd();
	protected abstract boolean isLoaded();
	protected abstract boolean showAd(final Activity activity);
	protected void onHidden(){}

	private Runnable pendingAction;

	protected final void onDismissed(){
		if (getState() == AdTypeConstants.RUN_ON_DISMISS || getState() == AdTypeConstants.RUN_ON_DISMISS_OR_FAILURE){
			runPendingAction();
		}
		AdBanner.update();
	}
	
	protected final void onFailed(){
		if (getState() == AdTypeConstants.RUN_ON_DISMISS_OR_FAILURE){
			runPendingAction();
		}
		AdBanner.update();
	}
	
	/**
	 * Nulling the action after the run makes each stored action run at most once; a second call
	 * finds nothing.
	 */
	private void runPendingAction(){
		if (pendingAction != null){
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	public final boolean show(final Activity activity, Runnable runOnDismissOrFailure){
		this.pendingAction = runOnDismissOrFailure;
			
		if (getState() == AdTypeConstants.RUN_BEFORE_SHOW){
			runPendingAction();
			AdBanner.update();
		}

		boolean result = showAd(activity);
		
		// Example: with RUN_BEFORE_SHOW and showAd returning false, the action runs once before
		// showAd and is null here, but AdBanner is updated twice. With RUN_ON_DISMISS and a later
		// failure, the action stays pending until the next show overwrites it.
		if (!result || getState() == AdTypeConstants.RUN_AFTER_SHOW){
			runPendingAction();
			AdBanner.update();
		}
		return result;
    }
}
