package com.torvevio.ommkeltoumm;

/**
 * The ServiceCacheListener of a loaded cache, reached through the loader receiver's service.
 */
public class ReceiverCacheListener extends ServiceCacheListener {
	public ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver loaderReceiver) {
		super(loaderReceiver.service);
	}
}
