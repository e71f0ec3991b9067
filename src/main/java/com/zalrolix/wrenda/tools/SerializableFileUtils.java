/*
 * Saves one Serializable object to an app-private file using Java serialization and reads it back
 * by file name. Every failure is caught and dropped: a failed save reports nothing, a failed read
 * returns null, and a failed delete does nothing.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;

import com.zalrolix.wrenda.PurpleRainApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableFileUtils {

    public static void saveSerializableObjectToFile(Serializable object,String filepath){
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name.
            fos = PurpleRainApp.getLastInstance().openFileOutput(filepath, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            fos.getFD().sync();
        } catch (IOException e) {
        } catch (Exception e){
        } finally {
            // Closing the ObjectOutputStream also closes fos, so fos is closed directly only when
            // the wrapper was never created.
            if(oos != null)
                try {
                    oos.close();
                } catch (IOException e) {
                }
            else if(fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                }
        }
    }

    public static Serializable readSerializableObjectFromFile(String filepath){
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Serializable returnObj = null;
        try {
            fis = PurpleRainApp.getLastInstance().openFileInput(filepath);
            ois = new ObjectInputStream(fis);
            // Returns null for a missing file, corrupt data or an unknown class, the same as for a
            // stored null object. Callers cast the result to the type they expect.
            returnObj = (Serializable)ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } catch (Exception e){
        } finally {
            if(ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                }
            else if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                }
        }

        return returnObj;
    }

    public static void deleteFile(String filepath){
        try {
            PurpleRainApp.getLastInstance().deleteFile(filepath);
        } catch (Exception e){
        }
    }

}
