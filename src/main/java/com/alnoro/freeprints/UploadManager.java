package com.alnoro.freeprints;

/**
 * The cart manager under the name the address screens use to ask whether all uploads are done.
 * Never built itself.
 */
public class UploadManager extends CartManager {

	private UploadManager() {
	}
}
