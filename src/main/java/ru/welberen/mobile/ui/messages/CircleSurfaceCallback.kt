package ru.welberen.mobile.ui.messages

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

/** SurfaceHolder.Callback для предпросмотра кружка с фронтальной камеры. */
internal class CircleSurfaceCallback(
    private val sv: SurfaceView,
  private val onSurfaceReady: (Camera) -> Unit,
  private val onSurfaceFailed: (String) -> Unit,
) : SurfaceHolder.Callback {
  override fun surfaceCreated(holder: SurfaceHolder) {
    var cam: Camera? = null
    try {
      cam = openFrontCamera()
        ?: throw IllegalStateException("Камера недоступна")
      // Turns the preview 90 degrees for portrait display.
      cam.setDisplayOrientation(90)
      cam.setPreviewDisplay(holder)
      cam.startPreview()
      // The open camera is kept in the view's tag for whoever stops and releases it.
      sv.tag = cam
      onSurfaceReady(cam)
    } catch (e: Exception) {
      // A camera opened before the failure is released, so it is not left locked.
      cam?.release()
      onSurfaceFailed(e.message ?: "Ошибка камеры")
    }
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
  /**
   * Neither stops the preview nor releases the camera.
   */
  override fun surfaceDestroyed(holder: SurfaceHolder) {}
}

/** Фронтальная камера или null, если её нет или она занята. */
@Suppress("DEPRECATION")
internal fun openFrontCamera(): Camera? {
    val info = Camera.CameraInfo()
    for (id in 0 until Camera.getNumberOfCameras()) {
        Camera.getCameraInfo(id, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return runCatching { Camera.open(id) }.getOrNull()
    }
    return null
}
