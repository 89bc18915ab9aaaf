// Stand-in for the device camera behind CameraX: Robolectric shadows of the camera provider, the preview view and image capture, serving the page the test puts before the camera.
package ai.belmelor.stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The back camera: [page] is what it sees. Tests use it with
 * `@Config(shadows = [ShadowProcessCameraProviderCompanion::class, ShadowProcessCameraProvider::class, ShadowPreviewView::class, ShadowImageCapture::class])`.
 */
object CameraDevice {
    /** The image in front of the camera: each preview frame and each picture shows it. */
    @Volatile var page: Bitmap? = null

    /** The use cases bound to the camera now. */
    internal val bound: MutableSet<UseCase> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** Forgets the page and the bindings, for the next test. */
    fun reset() {
        page = null
        bound.clear()
    }
}

/** The provider is ready at once: the device has its back camera. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
        @Suppress("UNCHECKED_CAST")
        val impl = Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl") as Class<Any>
        val provider = ReflectionHelpers.callConstructor(ProcessCameraProvider::class.java, ClassParameter.from(impl, ReflectionHelpers.callConstructor(impl)))
        return Futures.immediateFuture(provider)
    }
}

/** Binding opens the camera: a bound preview's view starts streaming; unbinding stops it. */
@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    /** The screen keeps no handle on the camera, so none is given. */
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        useCases.forEach { useCase ->
            CameraDevice.bound.add(useCase)
            stream(useCase, PreviewView.StreamState.STREAMING)
        }
        return null
    }

    @Implementation
    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { useCase ->
            CameraDevice.bound.remove(useCase)
            stream(useCase, PreviewView.StreamState.IDLE)
        }
    }

    @Implementation
    fun unbindAll() = unbind(*CameraDevice.bound.toTypedArray())

    private fun stream(useCase: UseCase, state: PreviewView.StreamState) {
        val view = ((useCase as? Preview)?.surfaceProvider as? PreviewSurface)?.view ?: return
        Shadow.extract<ShadowPreviewView>(view).streamState.value = state
    }
}

/** A preview view's surface: it shows the camera's page as the view's FILL_CENTER scale type does. */
class PreviewSurface(val view: PreviewView) : Preview.SurfaceProvider {
    override fun onSurfaceRequested(request: SurfaceRequest) {
        request.willNotProvideSurface()
    }
}

@Implements(value = PreviewView::class, isInAndroidSdk = false)
class ShadowPreviewView : ShadowViewGroup() {
    @RealObject private lateinit var previewView: PreviewView
    internal val streamState = MutableLiveData(PreviewView.StreamState.IDLE)
    private val surface by lazy { PreviewSurface(previewView) }

    @Implementation
    fun getSurfaceProvider(): Preview.SurfaceProvider = surface

    @Implementation
    fun getPreviewStreamState(): LiveData<PreviewView.StreamState> = streamState

    /** The frame on screen: the page scaled to cover the view, centred; null while nothing streams. */
    @Implementation
    fun getBitmap(): Bitmap? {
        val page = CameraDevice.page
        if (page == null || streamState.value != PreviewView.StreamState.STREAMING || previewView.width == 0 || previewView.height == 0) return null
        val scale = maxOf(previewView.width.toFloat() / page.width, previewView.height.toFloat() / page.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((previewView.width - page.width * scale) / 2f, (previewView.height - page.height * scale) / 2f)
        }
        return Bitmap.createBitmap(previewView.width, previewView.height, Bitmap.Config.ARGB_8888).also { Canvas(it).drawBitmap(page, matrix, null) }
    }
}

/** A picture is the whole page as a JPEG, as ImageCapture delivers it by default. */
@Implements(value = ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    @RealObject private lateinit var realCapture: ImageCapture

    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val page = CameraDevice.page
        executor.execute {
            if (realCapture !in CameraDevice.bound || page == null) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid camera", null))
            } else {
                val jpeg = ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
                callback.onCaptureSuccess(JpegImageProxy(jpeg, page.width, page.height))
            }
        }
    }
}

/** A JPEG picture: its one plane holds the encoded file. */
class JpegImageProxy(jpeg: ByteArray, private val width: Int, private val height: Int) : ImageProxy {
    private val plane = object : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(jpeg)
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = buffer
    }
    private val info = object : ImageInfo {
        private val timestamp = System.nanoTime()
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = timestamp
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    private var cropRect = Rect(0, 0, width, height)

    override fun close() {}
    override fun getCropRect() = cropRect
    override fun setCropRect(rect: Rect?) { cropRect = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = ImageFormat.JPEG
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null
}
