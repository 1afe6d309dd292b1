package com.melmevia.android.haicambox.ai;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The sound classifier's model and labels, loaded once from the models dir. A file that is not
 * there yet (no app has copied it) leaves that part empty.
 */
public class AudioDetector {
    private static AudioDetector instance;

    final ByteBuffer model;
    final List<String> labels;

    private AudioDetector(String modelsDir) throws Exception {
        model = loadModel(modelsDir + "audio.tflite");
        labels = loadLabels(modelsDir + "audio.txt");
    }

    public static synchronized AudioDetector getInstance(String modelsDir) throws Exception {
        if (instance == null) {
            instance = new AudioDetector(modelsDir);
        }
        return instance;
    }

    static ByteBuffer loadModel(String path) throws Exception {
        File file = new File(path);
        return file.exists() ? ByteBuffer.wrap(Files.readAllBytes(file.toPath())) : null;
    }

    static List<String> loadLabels(String path) throws Exception {
        File file = new File(path);
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }
}
