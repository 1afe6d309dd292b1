package com.melmevia.android.haicambox.ai;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The YOLOv4 object detector's model and COCO labels, loaded once from the models dir.
 */
public class Yolov4 {
    private static Yolov4 instance;

    final ByteBuffer model;
    final List<String> labels;

    private Yolov4(String modelsDir) throws Exception {
        model = AudioDetector.loadModel(modelsDir + "yolov4-192-fp32.tflite");
        labels = AudioDetector.loadLabels(modelsDir + "coco.txt");
    }

    public static synchronized Yolov4 getInstance(String modelsDir) throws Exception {
        if (instance == null) {
            instance = new Yolov4(modelsDir);
        }
        return instance;
    }
}
