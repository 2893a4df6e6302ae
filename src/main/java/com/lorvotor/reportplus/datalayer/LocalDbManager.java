/*
 * Keeps process-wide database state in static fields: registered database paths and a cached
 * encryption password. Registration and password creation each run inside a
 * NativeDataLayerUtility.lock block with its own lock list. getDbEncryptionPassword uses a
 * password from the settings when one is set; otherwise it loads a stored key, creating and saving
 * a random one when none exists, and turns that key into a hashed password that later calls reuse.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeEncodingSupport;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;

public class LocalDbManager{

   /**
    * Created on first registration and holds each path at most once.
    */
   private static ArrayList registeredDatabases;

   protected static String dbPassword;

    /**
     * Used only as lock objects: locker guards the path list and dbPasswordLocker guards key
     * loading and password creation.
     */
    private static ArrayList locker = new ArrayList();
    private static ArrayList dbPasswordLocker = new ArrayList();

    public static void registerDatabase(final String path){
        
        final String databasePath = path;
        
        NativeDataLayerUtility.lock(locker, new DataLayerLockBlock(){
        @Override
        public void invoke()
        {
        if( registeredDatabases == null){


            registeredDatabases = new ArrayList();
        }

        // Paths are compared with equals, so registering the same path twice keeps a single entry.
        if(! registeredDatabases.contains( databasePath) ){

            registeredDatabases.add( databasePath);

        }
            
        } } );
        
    }
    public static boolean isDbEncryptionEnabled(IDataLayerContext context){
        
        return context.getSettings().getGeneral().getDbEncryptionEnabled();

    }

    public static String getDbEncryptionPassword(final IDataLayerContext dataLayerContext){

        // Once dbPassword is set, neither the settings nor the stored key are read again, so a
        // password changed in settings later takes effect only after dbPassword is cleared.
        if( dbPassword == null){

            // A non-empty cache encryption password from settings takes precedence over any stored
            // key and is used as given, without hashing.
            if( dataLayerContext.getSettings().getGeneral().getCacheEncryptionPassword() != null && !dataLayerContext.getSettings().getGeneral().getCacheEncryptionPassword().equals("") ){

                dbPassword = dataLayerContext.getSettings().getGeneral().getCacheEncryptionPassword();

                return dbPassword;

            }

            NativeDataLayerUtility.lock( dbPasswordLocker, new DataLayerLockBlock(){public void invoke(){

            String key = NativeEncodingSupport.loadEncryptionKey( dataLayerContext);

            if(key == null){

                SecureRandom generator = new SecureRandom();

                // 16 random bytes as Base64 text. Keys saved earlier are numbers from 1000 to
                // 999998, which still load and give the same password.
                byte[] newKeyBytes = new byte[16];
                generator.nextBytes( newKeyBytes );
                String newKey = Base64.getEncoder().encodeToString( newKeyBytes );

                // The new key is used only if saving it succeeds; otherwise key and dbPassword
                // stay null, the method returns null, and the next call tries again.
                if( NativeEncodingSupport.saveEncryptionKey( dataLayerContext, newKey )){

                    key = newKey;
                }
            }

            if( key != null){

                dbPassword = generateDbEncryptionPassword( key );
            }

            }});

        }

        return dbPassword;
    }

    private static String generateDbEncryptionPassword(final String input){

        // Non-numeric keys, such as the 24-character Base64 text of a new 16-byte key ending in
        // "==" padding, are hashed as they are.
        String stringBase = input;

        if( NativeStringUtility.isNumeric( input )){

            int keyNum = NativeDataLayerUtility.toInt( input, -1);

            if( keyNum != -1){

                // Numeric keys are the ones saved earlier. The largest, 999998, gives 42999914,
                // well inside int range. Example: key 1000 becomes 43000.
                int calcNum = keyNum * 43;

                stringBase = NativeDataLayerUtility.intToString(calcNum);
            }
        }

        // For example, the numeric key 1000 gives the text ReportPlus_43000_Reveal, which is
        // hashed and cut to its first 16 characters.
        String passwordBase = "ReportPlus_" + stringBase + "_Reveal";

        return NativeDataLayerUtility.stringSubstring( NativeEncodingSupport.sha256Hash( passwordBase), 0, 16);
    }


}
