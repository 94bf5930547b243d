/*
 * Copies every entry listed directly under an asset folder into an existing directory on the file
 * system, keeping each name and overwriting any file already there. Each entry is streamed through
 * a small buffer, and the finally block closes both streams whether the copy succeeds or throws.
 */
package net.bradalin.smw.wear;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopyUtil {

    public static void copyAssetsToExternal(Context context, String assetPath, String targetDir) throws IOException {
        AssetManager assetManager = context.getAssets();
        // get all files
        String[] files = assetManager.list(assetPath);
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(assetPath + File.separator + filename); // open files with required filename
                out = new FileOutputStream(targetDir + File.separator + filename); // open the target file for writing filename
                // transfer bytes from in to out
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 only at end of stream, and only the bytes actually read are
                // written, so a short last chunk is not padded.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
        }
    }
}
