package com.zalvaza.im2sms.util

import android.content.Intent
import android.content.pm.ShortcutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.im2sms.MainActivity
import com.zalvaza.im2sms.ManageDisplayNamesActivity
import com.zalvaza.im2sms.R
import com.zalvaza.im2sms.TestSupport
import com.zalvaza.im2sms.TestSupport.chat
import com.zalvaza.im2sms.TestSupport.waitFor
import com.zalvaza.im2sms.chat_preview.ChatConversationAdapter
import com.zalvaza.im2sms.chat_preview.ChatDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutUtilsTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.onboarded(folder.root)

    private fun shortcuts() = TestSupport.app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.rank }

    @Test
    fun openedChatsBecomeShortcutsThatMainActivityOpens() {
        val names = listOf("Ann", "Bob", "Cy", "Di")
        names.forEachIndexed { i, name ->
            val text = chat("1$i/03/2023, 10:00 - $name: Hi")
            // Bob's chat comes in a ZIP, so his shortcut carries the extracted path as well.
            if (name == "Bob") folder.newFile("WhatsApp Chat with Bob.zip").writeBytes(TestSupport.zip("WhatsApp Chat with Bob.txt" to text.toByteArray()))
            else folder.newFile("WhatsApp Chat with $name.txt").writeText(text)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.conversations_recyclerview)
        waitFor { (list.adapter as ChatConversationAdapter).currentList.size == 4 }
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        fun open(name: String) {
            val position = (list.adapter as ChatConversationAdapter).currentList.indexOfFirst { it.displayName == name }
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }

        open("Ann")
        assertEquals(listOf("browse_folder", "set_display_name", "chat_${"Ann".hashCode()}"), shortcuts().map { it.id })
        listOf("Bob", "Cy", "Di").forEach(::open)
        assertEquals(listOf("Di", "Cy", "Bob"), shortcuts().drop(2).map { it.shortLabel })

        fun launch(index: Int): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, Intent(shortcuts()[index].intent)).setup().get()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(launch(0)).nextStartedActivityForResult.intent.action)
        assertEquals(ManageDisplayNamesActivity::class.java.name, shadowOf(launch(1)).nextStartedActivity.component!!.className)
        val chat = shadowOf(launch(2)).nextStartedActivityForResult.intent
        assertEquals(ChatDetailActivity::class.java.name, chat.component!!.className)
        assertEquals("Di", chat.getStringExtra("CHAT_DISPLAY_NAME"))
        assertEquals("root/WhatsApp Chat with Di.txt", android.net.Uri.parse(chat.getStringExtra("CHAT_FILE_URI")).lastPathSegment)
        val preview = Robolectric.buildActivity(ChatDetailActivity::class.java, chat).setup().get()
        waitFor { preview.currentMessages.map { it.content } == listOf("Hi") }

        // Bob's chat opens once, and a rotation does not open it again.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit
        val bob = Robolectric.buildActivity(MainActivity::class.java, Intent(shortcuts()[4].intent)).setup()
        assertEquals("Bob", shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("CHAT_DISPLAY_NAME"))
        assertNull(shadowOf(main).nextStartedActivityForResult)
        bob.recreate()
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
