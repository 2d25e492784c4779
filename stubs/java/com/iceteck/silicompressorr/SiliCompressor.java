package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for SiliCompressor (not served by the registries the build uses): the video is copied
 * to the destination folder as it is.
 */
public class SiliCompressor {

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /** Returns the path of the copy. */
    public String compressVideo(String videoPath, String destinationDirectory) throws URISyntaxException {
        File source = new File(videoPath), copy = new File(destinationDirectory, source.getName());
        try {
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return copy.getPath();
    }
}
