/*
 * UploadController subclass kept as a singleton behind a private constructor.
 */
package com.zalrolix.wrenda.utilities.networking;

public class SharedUploadController extends UploadController {
    private final static SharedUploadController instance = new SharedUploadController();

    private SharedUploadController (){

    }
}
