@file:Suppress("DEPRECATION")

package com.zaldetor.presencia.ui.screens

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live preview of the back camera that decodes QR codes from the NV21 preview frames and
 * reports the first text read, once, on the main thread. The camera is released on dispose.
 */
@Composable
internal fun CameraLivePreview(onQrDecoded: (String) -> Unit) {
    val onDecoded by rememberUpdatedState(onQrDecoded)
    val scope = rememberCoroutineScope()
    val camera = remember { openBackCamera() }

    DisposableEffect(camera) {
        var busy = false
        var done = false
        camera?.let { cam ->
            val size = cam.parameters.previewSize
            // One frame is decoded at a time, off the main thread; frames arriving meanwhile are skipped.
            cam.setPreviewCallback { data, _ ->
                if (busy || done) return@setPreviewCallback
                busy = true
                scope.launch {
                    val text = withContext(Dispatchers.Default) { decodeQr(data, size.width, size.height) }
                    busy = false
                    if (text != null && !done) {
                        done = true
                        onDecoded(text)
                    }
                }
            }
        }
        onDispose {
            camera?.run {
                setPreviewCallback(null)
                stopPreview()
                release()
            }
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        try {
                            camera?.setPreviewTexture(surface)
                            camera?.startPreview()
                        } catch (e: Exception) {
                            Log.e("PresenciaQR", "Aperçu caméra impossible: ${e.message}")
                        }
                    }
                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
                }
            }
        }
    )
}

/** Opens the first back-facing camera, turned for a portrait screen, or null when there is none. */
private fun openBackCamera(): Camera? = try {
    val info = Camera.CameraInfo()
    (0 until Camera.getNumberOfCameras())
        .firstOrNull { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK }
        ?.let { Camera.open(it).apply { setDisplayOrientation(info.orientation) } }
} catch (e: Exception) {
    Log.e("PresenciaQR", "Caméra indisponible: ${e.message}")
    null
}

/** The QR text in the luminance (Y) plane of an NV21 frame, or null when none is read. */
private fun decodeQr(data: ByteArray, width: Int, height: Int): String? = try {
    val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (_: Exception) {
    null // NotFoundException, ChecksumException, FormatException: no QR in this frame
}

/** The viewfinder drawn over the preview: four corner brackets, white and blue. */
@Composable
internal fun CameraViewfinderOverlay() {
    Canvas(Modifier.fillMaxSize()) {
        val inset = size.minDimension * 0.12f
        val arm = size.minDimension * 0.14f
        val right = size.width - inset
        val bottom = size.height - inset
        listOf(
            Offset(inset, inset) to Offset(arm, arm),
            Offset(right, inset) to Offset(-arm, arm),
            Offset(inset, bottom) to Offset(arm, -arm),
            Offset(right, bottom) to Offset(-arm, -arm)
        ).forEachIndexed { i, (corner, dir) ->
            val color = if (i % 3 == 0) Color.White else Color(0xFF2563EB)
            drawLine(color, corner, corner + Offset(dir.x, 0f), 4.dp.toPx(), StrokeCap.Round)
            drawLine(color, corner, corner + Offset(0f, dir.y), 4.dp.toPx(), StrokeCap.Round)
        }
    }
}
