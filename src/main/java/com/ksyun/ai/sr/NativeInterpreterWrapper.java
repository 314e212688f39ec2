package com.ksyun.ai.sr;

import android.graphics.Bitmap;

/**
 * A wrapper for native implementation of KsySuperResolution(KSY-SR).
 *
 * <p><b>WARNING:</b>Resources consumed by this wrapper are held by native handles.
 * The user needs to call the {@code close} method when the {@code NativeInterpreterWrapper}
 * is no longer used.
 */
final class NativeInterpreterWrapper implements AutoCloseable {

  private static final String LIBNAME = "ksy_sr";

  /**
   * Native pointers; all three are 0 once closed.
   */
  private long errorHandle;
  private long modelHandle;
  private long interpreterHandle;
  private int mModelType = 0;

  NativeInterpreterWrapper(int modelType) {
    // 初始化ModelType
    mModelType = modelType;

    // The error reporter comes first because the model and interpreter creation both take its
    // handle, and the interpreter also needs the model handle.
    errorHandle = createErrorReporter(ERROR_BUFFER_SIZE);
    modelHandle = createModel(modelType, errorHandle);

    interpreterHandle = createInterpreter(modelHandle, errorHandle);
  }

  /** Releases resources associated with this {@code NativeInterpreterWrapper}. */
  @Override
  public void close() {
    // The handles are zeroed afterwards, so a second close passes 0 for each instead of stale
    // pointers.
    delete(errorHandle, modelHandle, interpreterHandle);

    errorHandle = 0;
    modelHandle = 0;
    interpreterHandle = 0;
  }

  /**
   * The model type is passed per call and may differ from the one given to the constructor.
   */
  Bitmap runWithBitmap(Bitmap input, int modelType) {
    if (input == null) {
      throw new IllegalArgumentException("Invalid inputs. Inputs should not be null or empty.");
    }

    // A null native result is cast to a null Bitmap, which callers treat as failure.
    return (Bitmap) run_with_bitmap(interpreterHandle, errorHandle, input, modelType);
  }

  /** 调用native实现的space分配接口 */
  boolean allocateSpace(int modelType, int width, int height) {
    // Callers in this package allocate space for an input's width and height before running it.
    return allocate_space(interpreterHandle, errorHandle, modelType, width, height);
  }

  /** Turns on/off Android NNAPI. */
  void setUseNNAPI(boolean useNNAPI) {
    useNNAPI(interpreterHandle, useNNAPI);
  }

  /**
   * Initializes the native library.
   */
  private static native boolean init();

  /**
   * Allocate space
   */
  private static native boolean allocate_space(long interpreterHandle, long errorHandle,
      int modelType, int width, int height);

  /**
   * Runs model inference.
   */
  private static native long[] run(
      long interpreterHandle, long errorHandle, Object[] inputs,
      int[] dataTypes, int[] sizes, Object[] outputs);

  /**
   * Runs model inference with bitmap input.
   */
  private static native Object run_with_bitmap(long interpreterHandle, long errorHandle,
                                               Object input, int modelType);

  /**
   * Resizes dimensions of a input.
   */
  private static native void resizeInput(
      long interpreterHandle, long errorHandle, int inputIdx, int[] dims);

  /**
   * Resizes dimensions of a input provided the tensor name.
   */
  private static native void resizeTensorByName(
      long interpreterHandle, long errorHandle, String inputName, int[] dims);

  private static native String[] getInputNames(long interpreterHandle);

  private static native String[] getOutputNames(long interpreterHandle);

  /** Turns on/off Android NNAPI for hardware acceleration when it is available. */
  private static native void useNNAPI(long interpreterHandle, boolean state);

  /**
   * Creates an error reporter with a buffer of the given size.
   *
   * @return A pointer used to reference the error reporter.
   */
  private static native long createErrorReporter(int size);

  /** Creates a model for the given model type and returns a handle. */
  private static native long createModel(
          int modelType, long errorHandle);

  /**
   * Creates an interpreter instance with the provided model.
   *
   * @return A pointer used to reference the calling interpreter.
   */
  private static native long createInterpreter(long modelHandle, long errorHandle);

  /**
   * Deletes an interpreter instance.
   *
   * @param interpreterHandle A pointer that reference an interpreter instance created by {@link
   *     #createInterpreter(long, long)}.
   * @param modelHandle A pointer that references a model instance created by {@link #createModel}.
   */
  private static native void delete(long errorHandle, long modelHandle, long interpreterHandle);

  /** Returns the shape of an input. */
  private static native int[] getInputDims(long interpreterHandle, int inputIdx, int numBytes);

  /** 获得KSY-SR版本号 */
  public static native String getVersion();

  // 用来接收错误信息的buffer大小
  private static final int ERROR_BUFFER_SIZE = 512;

  // 加载native library
  static boolean initLibrary() {
    // A load failure is only printed and reported as false. Later native calls then throw
    // UnsatisfiedLinkError.
    boolean loaded = true;
    try {
      System.loadLibrary(LIBNAME);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(
          "TensorFlowLite: failed to load native library: " + e.getMessage());
      loaded = false;
    }
    return loaded;
  }

  // 静态代码块，类加载时加载NativeLibrary
  static {
    // This runs once when the class loads, before any constructor can reach a native method; the
    // returned flag is discarded here.
    initLibrary();
  }

}
