/*
 * Keeps one native wrapper for reuse and reallocates its space only when the input size changes,
 * so repeated same-sized bitmaps allocate once; after close any run throws.
 */
package com.ksyun.ai.sr;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

/** 实现一次输入尺寸只初始化一次space的能力 */

final class Interpreter implements AutoCloseable {

    private static final String TAG = "Interpreter";

    public Interpreter(int modelType) {
        mModelType = modelType;
        mWrapper = new NativeInterpreterWrapper(modelType);
    }

    public synchronized Bitmap runWithBitmap(@NonNull Bitmap input) {
        if (mWrapper == null) {
            throw new IllegalStateException("The Interpreter has already been closed.");
        }
        // The stored sizes start at 0, so the first call allocates; for example 640x480 then
        // 640x480 allocates once, and a following 800x600 reallocates.
        if (mLastWidth != input.getWidth() || mLastHeight != input.getHeight()) {
            // 尺寸改变时重新进行尺寸分配
            if (!mWrapper.allocateSpace(mModelType, input.getWidth(), input.getHeight())) {
                Log.e(TAG, "alloc Space failed, return original pic!");
                // The stored size is left unchanged, so the next call retries the allocation.
                return input;
            }
            mLastWidth = input.getWidth();
            mLastHeight = input.getHeight();
        }
        return mWrapper.runWithBitmap(input, mModelType);
    }

    @Override
    public void close() {
        mWrapper.close();
        mWrapper = null;
    }

    private NativeInterpreterWrapper mWrapper;
    private int mLastWidth, mLastHeight;
    private int mModelType;
}
