/*
 * Turns a 320 by 320 RGB crop into a per-pixel foreground alpha mask with an ONNX model. infer
 * packs the pixels through input, runs the model in a session it opens and closes on each call,
 * and passes the first output to normalize. Failures throw from require, or throw
 * InterruptedIOException on interrupt.
 */
package com.belnefen.lightcontrol.devices

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.InterruptedIOException
import java.nio.FloatBuffer

internal object DeviceAvatarMatte {
  const val SIZE = 320

  /**
   * Checked between infer's stages so that an interrupted thread stops early.
   */
  fun checkInterrupted() {
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("抠图已取消，原图已保留")
  }

  /**
   * Packs SIZE x SIZE RGB pixels into a normalized 1x3xSIZExSIZE float tensor. Crops whose channels barely
   * vary are rejected before inference.
   */
  fun input(pixels: IntArray): FloatArray {
    require(pixels.size == SIZE * SIZE)
    val mins = IntArray(3) { 255 }
    val maxes = IntArray(3) { 0 }
    pixels.forEach { pixel ->
      repeat(3) { channel ->
        val value = (pixel ushr (16 - channel * 8)) and 0xff
        mins[channel] = minOf(mins[channel], value)
        maxes[channel] = maxOf(maxes[channel], value)
      }
    }
    // Rejects crops where no channel spans 12 levels, for example when every channel stays within
    // 100..110.
    val spread = (0..2).maxOf { maxes[it] - mins[it] }
    require(spread >= 12) { "没有识别到清晰主体，请换一张主体更明显的图片。" }
    // Divides by the brightest value in any channel rather than 255, so a crop peaking at 200 maps
    // 200 to 1.0.
    val scale = maxOf(maxes.max(), 1).toFloat()
    val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
    val std = floatArrayOf(0.229f, 0.224f, 0.225f)
    return FloatArray(pixels.size * 3) { index ->
      val channel = index / pixels.size
      val value = ((pixels[index % pixels.size] ushr (16 - channel * 8)) and 0xff) / scale
      (value - mean[channel]) / std[channel]
    }
  }

  fun normalize(values: FloatArray): FloatArray {
    require(values.size == SIZE * SIZE && values.all(Float::isFinite)) { "主体识别失败，原图已保留。" }
    val minimum = values.min()
    val maximum = values.max()
    require(maximum >= 0.70f && maximum - minimum > 0.10f) { "没有识别到清晰主体，请换一张主体更明显的图片。" }
    // Stretches values to 0..1, then clips the outer 5% at each end: 0.5 stays 0.5, while 0.97
    // becomes 1.
    val alpha = FloatArray(values.size) { (((values[it] - minimum) / (maximum - minimum) - 0.05f) / 0.90f).coerceIn(0f, 1f) }
    val high = alpha.count { it > 0.50f }
    val low = alpha.count { it < 0.10f }
    // Needs more than 1024 of the 102400 pixels clearly foreground and more than 1024 clearly
    // background.
    require(high > alpha.size / 100 && low > alpha.size / 100) { "没有识别到清晰主体，请换一张主体更明显的图片。" }
    return alpha
  }

  fun infer(model: ByteArray, pixels: IntArray): FloatArray {
    checkInterrupted()
    val input = input(pixels)
    val environment = OrtEnvironment.getEnvironment()
    return OrtSession.SessionOptions().use { options ->
      options.setIntraOpNumThreads(2)
      options.setInterOpNumThreads(1)
      options.setCPUArenaAllocator(false)
      environment.createSession(model, options).use { session ->
        checkInterrupted()
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), longArrayOf(1, 3, SIZE.toLong(), SIZE.toLong())).use { tensor ->
          session.run(mapOf(session.inputNames.first() to tensor), setOf(session.outputNames.first())).use { result ->
            checkInterrupted()
            normalize(FloatArray(SIZE * SIZE).also { (result[0] as OnnxTensor).floatBuffer.get(it) })
          }
        }
      }
    }
  }
}
