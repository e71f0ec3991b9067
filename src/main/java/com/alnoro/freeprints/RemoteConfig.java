package com.alnoro.freeprints;

/**
 * The remote config under the name the shopping cart screen imports; all of it is
 * com.alnoro.freeprints.remoteconfig.RemoteConfig's.
 */
public class RemoteConfig extends com.alnoro.freeprints.remoteconfig.RemoteConfig {

	private RemoteConfig() {
	}
}
