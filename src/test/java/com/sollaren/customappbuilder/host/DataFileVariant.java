/*
 * Reads a JSON data file, lets the caller edit the parsed object in place, and writes the result
 * to a new temporary file. It returns that file's path, so a test can run the server on a changed
 * setup while the original file stays as it is.
 */
package com.sollaren.customappbuilder.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

/** A copy of the stand-in server's data file with a change, for a test that needs another setup. */
public final class DataFileVariant {

    private DataFileVariant() {
    }

    public static String of(String dataFile, Consumer<JsonObject> change) {
        try {
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
            change.accept(data);
            Path file = Files.createTempFile("data", ".json");
            // The copy is removed when the JVM exits, so every call leaves its own file until
            // then.
            file.toFile().deleteOnExit();
            return Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8)).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
