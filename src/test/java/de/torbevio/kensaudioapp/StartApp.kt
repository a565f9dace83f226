/*
 * Starts MainActivity under Robolectric with native graphics on a fixed 411×891 dp xhdpi screen.
 * For each AppTab, it clicks the tab's label, lets the main looper run for half a second, prints
 * the texts of every semantics node and saves a PNG of the decor view. The Compose root is found
 * by searching the view tree for a ViewRootForTest. Its semantics tree is flattened depth first,
 * so both the tab label and all printed texts come from one list.
 */
package de.torbevio.kensaudioapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Launcher, run only by name: starts MainActivity, prints each tab's texts and writes
 * target/screenshot-<tab>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, so the decor view is laid
        // out with a real size before drawing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        // The root and its nodes are looked up again for each tab, because the tree changes after
        // each click.
        AppTab.entries.forEach { tab ->
            nodes(root(decor).semanticsOwner.rootSemanticsNode)
                .first { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == tab.label } == true }
                .config[SemanticsActions.OnClick].action?.invoke()
            // Half a second of looper time lets the tab switch compose before anything is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            println("== ${tab.label}")
            nodes(root(decor).semanticsOwner.rootSemanticsNode).forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                if (texts.isNotEmpty()) println(texts.joinToString(" | "))
            }
            // The bitmap takes the decor view's size, which is only non-zero once the activity has
            // been laid out.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The path is relative to the working directory; the target directory is not created
            // here.
            File("target/screenshot-${tab.name.lowercase()}.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    private fun root(view: View): ViewRootForTest =
        view as? ViewRootForTest ?: (0 until (view as ViewGroup).childCount).firstNotNullOf {
            runCatching { root(view.getChildAt(it)) }.getOrNull()
        }

    /**
     * Pre-order: each node comes before all of its descendants.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
}
