package com.galvivo.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Xml
import android.widget.ImageView
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors

/**
 * The app's resources looked up by name, and helpers around them.
 */
object Resource {
    private val imageExecutor = Executors.newFixedThreadPool(2) { Thread(it).apply { isDaemon = true } }

    private fun getId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    fun getLayoutId(context: Context, name: String): Int = getId(context, name, "layout")

    fun getViewId(context: Context, name: String): Int = getId(context, name, "id")

    /** The string in the game language, or null when the app has none of that name. */
    fun getString(name: String): String? {
        val context = Configuration.getResourceContext()
        val id = getId(context, name, "string")
        return if (id == 0) null else context.getString(id)
    }

    fun openRawResource(context: Context, name: String): InputStream? {
        val id = getId(context, name, "raw")
        return if (id == 0) null else context.resources.openRawResource(id)
    }

    /**
     * XML as JSON: {root name: root}. An element's attributes become "@name" members and its
     * child elements members by tag name, a repeated tag an array; an element with neither is its
     * trimmed text, and text beside them goes under "#text". Null when the XML cannot be read.
     */
    fun readXmlToJSON(input: InputStream): JSONObject? = try {
        input.use {
            val parser = Xml.newPullParser()
            parser.setInput(it, null)
            var event = parser.next()
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) null
            else JSONObject().put(parser.name, readElement(parser))
        }
    } catch (e: Exception) {
        LoggerImpl.w("[Resource] readXmlToJSON failed: $e")
        null
    }

    private fun readElement(parser: XmlPullParser): Any {
        val element = JSONObject()
        for (i in 0 until parser.attributeCount) {
            element.put("@" + parser.getAttributeName(i), parser.getAttributeValue(i))
        }
        val text = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    val child = readElement(parser)
                    when (val existing = element.opt(name)) {
                        null -> element.put(name, child)
                        is JSONArray -> existing.put(child)
                        else -> element.put(name, JSONArray().put(existing).put(child))
                    }
                }
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG -> break
                XmlPullParser.END_DOCUMENT -> throw IllegalStateException("unclosed <${parser.name}>")
            }
        }
        val value = text.toString().trim()
        if (element.length() == 0) return value
        if (value.isNotEmpty()) element.put("#text", value)
        return element
    }

    /** Loads the image at url off the main thread and shows it in imageView. */
    fun displayImage(url: String?, imageView: ImageView) {
        if (url.isNullOrBlank()) return
        imageView.tag = url
        imageExecutor.execute {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                LoggerImpl.w("[Resource] displayImage failed: $url $e")
                null
            }
            if (bitmap != null) Handler(Looper.getMainLooper()).post {
                if (imageView.tag == url) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
