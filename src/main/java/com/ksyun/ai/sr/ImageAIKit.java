/*
 * Runs a bitmap through a native model selected by modelType, using a fresh native wrapper per
 * call that is sized to the input, run, then closed; every failure returns the original bitmap.
 */
package com.ksyun.ai.sr;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * ImageAIKit呈现给外部的API集合，例如图片处理相关接口
 **/

public class ImageAIKit {

    private static final String TAG = "ImageAIKit";

    // 处理图片主函数
    public static synchronized Bitmap processImage(@NonNull Bitmap input, int modelType) {
        // Either side above 1080 is rejected, so 1080x1080 is processed while 1920x1080 is
        // returned as is.
        if (input.getWidth() > 1080 || input.getHeight() > 1080) {
            Log.e(TAG, "input size too large, return original pic!");
            return input;
        }

        // Declared outside the try so the catch can close it.
        NativeInterpreterWrapper wrapper = null;
        try {
            // 单次输入即销毁
            wrapper = new NativeInterpreterWrapper(modelType);
            if (!wrapper.allocateSpace(modelType, input.getWidth(), input.getHeight())) {
                Log.e(TAG, "alloc Space failed, return original pic!");
                wrapper.close();
                return input;
            }

            Bitmap out = wrapper.runWithBitmap(input, modelType);
            // Closed before the null check so the handles are freed either way.
            wrapper.close();
            if (out != null) {
                return out;
            }
            Log.e(TAG, "processImage got null result, return original pic!");
        } catch (Exception e) {
            Log.e(TAG, "processImage with exception: " + e.getMessage());
            if (wrapper != null) {
                wrapper.close();
            }
        }
        return input;
    }

    // ImageAIKit的版本号
    public static String getVersion() {
        return NativeInterpreterWrapper.getVersion();
    }


}
