/*
 * Stores and reads small text values as files named after a key inside the application's cache
 * directory, which is fetched from RuntimeController on every call. save overwrites the whole
 * file, exists checks whether it is there, and load returns the text, or null when the file is
 * absent.
 */
package et.cqnl.cqmobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileCacheTools {
    public static void save(String name, String value) throws IOException {
        File cacheFolder = getCacheFolder();
        // The name is a path relative to the cache folder, so a name containing separators points
        // into a subfolder.
        File textFile = new File(cacheFolder, name);

        if (!textFile.exists()) {
            textFile.createNewFile();
        }

        // Opened without append, so earlier contents are replaced. Writer and reader both use the
        // platform default charset, which keeps them in step.
        FileOutputStream fileStream = new FileOutputStream(textFile);
        OutputStreamWriter stream = new OutputStreamWriter(fileStream);
        stream.write(value);
        stream.close();
        fileStream.close();
    }

    public static boolean exists(String name) {
        File cacheFolder = getCacheFolder();
        File textFile = new File(cacheFolder, name);

        return textFile.exists();
    }

    public static String load(String name) throws IOException {
        File cacheFolder = getCacheFolder();
        File textFile = new File(cacheFolder, name);

        if (!textFile.exists()) {
            return null;
        }

        FileInputStream fileStream = new FileInputStream(textFile);
        InputStreamReader streamReader = new InputStreamReader(fileStream);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuilder builder = new StringBuilder();
        String line;

        // readLine strips line breaks and the lines are joined without them, so a saved "a\nb"
        // loads as "ab".
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        reader.close();
        streamReader.close();
        fileStream.close();
        return builder.toString();
    }

    public static File getCacheFolder() {
        // Android may delete cache files when storage runs low, so a value saved here can later be
        // missing and load then returns null.
        return RuntimeController.getInstance().getApplicationContext().getCacheDir();
    }
}
