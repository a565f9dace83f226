// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfDocument's native part), which
// Robolectric lacks; registered for tests and the launcher in robolectric.properties. Pages are
// drawn on Robolectric's canvas, and writeTo writes a valid PDF with one blank page per finished
// page, in the page sizes the app asked for.
package de.torbevio.kensaudioapp.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pageSizes = mutableListOf<Pair<Int, Int>>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        pageSizes += startedPageSize
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, output: OutputStream, chunk: ByteArray) {
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = mutableListOf<Int>()
        fun addObject(body: String) {
            offsets += pdf.length
            pdf.append("${offsets.size} 0 obj\n$body\nendobj\n")
        }
        addObject("<< /Type /Catalog /Pages 2 0 R >>")
        addObject("<< /Type /Pages /Kids [${pageSizes.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pageSizes.size} >>")
        pageSizes.forEach { (width, height) ->
            addObject("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << >> >>")
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        output.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    companion object {
        private var startedPageSize = 0 to 0

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            startedPageSize = width to height
            // A canvas handle that Robolectric's own canvas registered, so PdfCanvas can draw and
            // release it.
            return Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, 0L) as Long
        }
    }
}
