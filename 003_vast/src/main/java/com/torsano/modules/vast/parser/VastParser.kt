/*
 * Turns a VAST XML string into a VastDocument of InLine and Wrapper ads, using one forward-only
 * pull parser. parse configures the parser and maps parser and I/O failures to VastException, then
 * readVast walks the root and hands each child element to a reader for that element. Each reader
 * starts with the cursor on its element's start tag and must consume everything through that
 * element's own end tag. Readers build mutable lists while they walk and return read-only copies.
 * An InLine takes its media and clicks from only its first Linear creative, while a Wrapper
 * collects tracking and icons from every Linear it contains.
 */
package com.torsano.modules.vast.parser

import com.torsano.modules.vast.error.MalformedXml
import com.torsano.modules.vast.error.UnsupportedVersion
import com.torsano.modules.vast.error.VastException
import com.torsano.modules.vast.model.AdItem
import com.torsano.modules.vast.model.Delivery
import com.torsano.modules.vast.model.TrackingEventType
import com.torsano.modules.vast.model.VastAdUi
import com.torsano.modules.vast.model.VastClosedCaptionFile
import com.torsano.modules.vast.model.VastDocument
import com.torsano.modules.vast.model.VastExtension
import com.torsano.modules.vast.model.VastIcon
import com.torsano.modules.vast.model.VastInline
import com.torsano.modules.vast.model.VastMediaFile
import com.torsano.modules.vast.model.VastPricing
import com.torsano.modules.vast.model.VastTrackingEvent
import com.torsano.modules.vast.model.VastWrapper
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * VAST XML parser built on the platform XmlPullParser. Builds a [VastDocument] tree.
 *
 * DOCTYPE declarations, external general/parameter entities and external DTD loading are
 * disabled wherever the parser implementation supports the corresponding feature.
 */
class VastParser : VastDocumentParser {

    /** Parses [xml]; throws [VastException] on malformed XML / invalid root / unsupported version. */
    override fun parse(xml: String): VastDocument {
        // A new factory and parser are created on every call, so one VastParser keeps no parsing
        // state between documents.
        val factory = XmlPullParserFactory.newInstance()
        // With namespaces off, element names are compared with any prefix included, so a prefixed
        // tag such as v:Ad does not match "Ad" and is skipped.
        factory.isNamespaceAware = false
        factory.isValidating = false
        val parser = factory.newPullParser()
        // XXE / entity-explosion / DTD-loading hardening. Each feature may be unsupported by a given
        // parser impl, so each is set best-effort.
        fun disable(name: String, value: Boolean) { runCatching { parser.setFeature(name, value) } }
        // runCatching swallows the exception an implementation throws for an unknown or
        // unsupported feature, so parsing still proceeds with whichever of these four settings
        // were accepted.
        disable("http://xml.org/sax/features/external-general-entities", false)
        disable("http://xml.org/sax/features/external-parameter-entities", false)
        disable("http://apache.org/xml/features/disallow-doctype-decl", true)          // reject <!DOCTYPE …>
        disable("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        return try {
            // setInput is inside the try so that an XmlPullParserException it raises is also
            // reported as MalformedXml.
            parser.setInput(StringReader(xml))
            readVast(parser)
        } catch (e: VastException) {
            // A VastException thrown by the readers is rethrown as it is, so its error is not
            // wrapped a second time; only XmlPullParserException and IOException are wrapped, and
            // any other exception escapes unchanged.
            throw e
        } catch (e: XmlPullParserException) {
            throw VastException(MalformedXml(e))
        } catch (e: IOException) {
            throw VastException(MalformedXml(e))
        }
    }

    /** Cursor is at the root start tag (or the first non-prolog token) on entry. */
    private fun readVast(p: XmlPullParser): VastDocument {
        // Skips the prolog, such as the XML declaration, comments and whitespace, until the first
        // start tag or the end of input.
        while (p.eventType != XmlPullParser.START_TAG && p.eventType != XmlPullParser.END_DOCUMENT) {
            p.next()
        }
        // Reaching END_DOCUMENT first means the input held no element at all.
        if (p.eventType != XmlPullParser.START_TAG) {
            throw VastException(MalformedXml(IllegalStateException("No root element found")))
        }
        if (p.name != "VAST") {
            throw VastException(MalformedXml(IllegalStateException("Expected <VAST>, got <${p.name}>")))
        }
        // The version must be listed as supported and have a 2.x, 3.x or 4.x major.
        val rawVersion = p.getAttributeValue(null, "version")
        // A missing attribute becomes an empty string here, and the error below then reports it as
        // "missing".
        val version = rawVersion?.trim() ?: ""
        // A version passes only if it is in SUPPORTED_VERSIONS and starts with a digit from 2 to
        // 4.
        if (version !in VastVersions.SUPPORTED_VERSIONS || version.first() !in '2'..'4') {
            throw VastException(UnsupportedVersion(version.ifEmpty { "missing" }))
        }
        // The stored version is the raw attribute value, so surrounding whitespace is kept, while
        // the check above used the trimmed value.
        val documentVersion = rawVersion!!

        val ads = ArrayList<AdItem>()
        val vastErrorTags = ArrayList<String>()
        // Every child is fully consumed by the reader it is given to, so the first END_TAG reached
        // here is the root's own end tag; anything after the root is never read.
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
            if (event != XmlPullParser.START_TAG) continue
            when (p.name) {
                "Ad" -> readAd(p)?.let { ads += it }  // null when the Ad has no InLine/Wrapper
                "Error" -> readText(p).takeIf { it.isNotBlank() }?.let { vastErrorTags += it }
                else -> skipElement(p)
            }
        }
        // Ads stay in document order; Ads that had neither InLine nor Wrapper are left out.
        return VastDocument(documentVersion, ads.toList(), vastErrorTags.toList())
    }

    /** Cursor is at the `Ad` start tag. Returns the first InLine/Wrapper child. */
    private fun readAd(p: XmlPullParser): AdItem? {
        // A missing id becomes an empty string, and a sequence that is not an integer, such as
        // "1a", becomes null.
        val id = p.getAttributeValue(null, "id").orEmpty()
        val sequence = p.getAttributeValue(null, "sequence")?.toIntOrNull()
        // Only the first InLine or Wrapper is kept. For example, an Ad holding Wrapper then InLine
        // yields the Wrapper, and the InLine is skipped.
        var child: AdItem? = null
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
            if (event != XmlPullParser.START_TAG) continue
            when (p.name) {
                "InLine" -> if (child == null) child = readInLine(p, id, sequence) else skipElement(p)
                "Wrapper" -> if (child == null) child = readWrapper(p, id, sequence) else skipElement(p)
                else -> skipElement(p)
            }
        }
        // Null when the Ad held neither element, and readVast then drops it.
        return child
    }

    /**
     * Single-valued text fields such as AdSystem and AdTitle are overwritten by each later
     * occurrence, and a blank value resets them to null; list fields gather every non-blank entry
     * in order.
     */
    private fun readInLine(p: XmlPullParser, id: String, sequence: Int?): VastInline {
        var adSystem: String? = null
        var adTitle: String? = null
        var advertiser: String? = null
        var pricing: VastPricing? = null
        var survey: String? = null
        // Stays ZERO when no Creatives element holds a Linear with a parseable Duration.
        var duration = Duration.ZERO
        var skipOffset: Long? = null
        var clickThrough: String? = null
        val mediaFiles = ArrayList<VastMediaFile>()
        val impressionTags = ArrayList<String>()
        val trackingAtTop = ArrayList<VastTrackingEvent>()
        val errorTags = ArrayList<String>()
        val clickTrackingTags = ArrayList<String>()
        val customClickTags = ArrayList<String>()
        val icons = ArrayList<VastIcon>()
        val captions = ArrayList<VastClosedCaptionFile>()
        val extensions = ArrayList<VastExtension>()
        // Guards the first-Creatives-only rule, so later Creatives elements cannot add a second
        // creative's media or tracking.
        var creativesSeen = false

        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
            if (event != XmlPullParser.START_TAG) continue
            when (p.name) {
                "AdSystem" -> adSystem = readText(p).ifBlank { null }
                "AdTitle" -> adTitle = readText(p).ifBlank { null }
                "Impression" -> readText(p).takeIf { it.isNotBlank() }?.let { impressionTags += it }
                "Error" -> readText(p).takeIf { it.isNotBlank() }?.let { errorTags += it }
                "Survey" -> survey = readText(p).ifBlank { null }
                "Advertiser" -> advertiser = readText(p).ifBlank { null }
                "Pricing" -> {
                    // Attributes are read before readText, because readText moves the cursor off
                    // the start tag and attributes can be read only there.
                    val model = p.getAttributeValue(null, "model")
                    val currency = p.getAttributeValue(null, "currency")
                    // A non-numeric or empty amount gives null, but a VastPricing is still stored;
                    // a later Pricing element replaces it.
                    val amount = readText(p).toDoubleOrNull()
                    pricing = VastPricing(model, currency, amount)
                }
                "Extensions" -> extensions.addAll(readExtensions(p))
                "Creatives" -> {
                    // Only the FIRST Creatives element (per ad) is parsed.
                    if (!creativesSeen) {
                        creativesSeen = true
                        // Returns LinearParts.EMPTY when there is no usable Linear, so all fields
                        // below still receive values and the lists receive nothing.
                        val linear = readFirstLinearCreative(p)
                        duration = linear.duration
                        skipOffset = linear.skipOffsetMs
                        mediaFiles += linear.mediaFiles
                        trackingAtTop += linear.trackingEvents
                        // The clickThrough is changed only when the Linear supplied one.
                        linear.clickThrough?.let { clickThrough = it }
                        clickTrackingTags += linear.clickTracking
                        customClickTags += linear.customClicks
                        icons += linear.icons
                        captions += linear.captions
                    } else {
                        skipElement(p)
                    }
                }
                else -> skipElement(p)
            }
        }
        // Arguments are positional, so their order must match the VastInline constructor.
        return VastInline(
            id, sequence, adSystem, adTitle, advertiser, pricing, survey,
            duration, skipOffset, mediaFiles.toList(), clickThrough,
            clickTrackingTags.toList(), customClickTags.toList(), icons.toList(), captions.toList(),
            impressionTags.toList(), trackingAtTop.toList(), errorTags.toList(), extensions.toList(),
        )
    }

    /** The parts an InLine ad takes from its first Linear creative. */
    private class LinearParts(
        val duration: Duration, val skipOffsetMs: Long?, val mediaFiles: List<VastMediaFile>,
        val trackingEvents: List<VastTrackingEvent>, val clickThrough: String?,
        val clickTracking: List<String>, val customClicks: List<String>, val icons: List<VastIcon>,
        val captions: List<VastClosedCaptionFile>,
    ) {
        /**
         * Stands for "no Linear": zero duration, no skip offset, no click-through and empty lists.
         */
        companion object { val EMPTY = LinearParts(Duration.ZERO, null, emptyList(), emptyList(), null, emptyList(), emptyList(), emptyList(), emptyList()) }
    }

    /** Cursor is at the `Creatives` start tag. Only the first Creative is read; its first Linear supplies the parts. */
    private fun readFirstLinearCreative(p: XmlPullParser): LinearParts {
        // Non-null as soon as the first Creative has been read, which makes later Creatives be
        // skipped through the check below.
        var selected: LinearParts? = null
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            // Children other than Creative are skipped, and so is every Creative after the first.
            if (p.name != "Creative" || selected != null) { skipElement(p); continue }
            // Walks the first Creative's children, such as Linear, CompanionAds or NonLinearAds,
            // until its end tag.
            while (true) {
                val c = p.next()
                if (c == XmlPullParser.END_DOCUMENT || c == XmlPullParser.END_TAG) break
                if (c != XmlPullParser.START_TAG) continue
                // Only the first Linear inside that Creative is parsed; any later Linear or other
                // child is skipped.
                if (p.name == "Linear" && selected == null) selected = readLinearBody(p) else skipElement(p)
            }
            // A first Creative without a Linear still ends the selection.
            if (selected == null) selected = LinearParts.EMPTY
        }
        // Gives EMPTY when the Creatives element held no Creative at all.
        return selected ?: LinearParts.EMPTY
    }

    /** Reads a `<Linear>`'s children (cursor at `<Linear>`): Duration/VideoClicks/MediaFiles/Captions/Icons/TrackingEvents. */
    private fun readLinearBody(p: XmlPullParser): LinearParts {
        // Read while the cursor is still on <Linear>; it is turned into milliseconds only after
        // the loop, because a percentage needs the final duration.
        val skipoffsetRaw = p.getAttributeValue(null, "skipoffset")
        // Each Duration element replaces the previous value, and an unparseable one resets it to
        // ZERO instead of keeping an earlier good value.
        var duration = Duration.ZERO
        val media = ArrayList<VastMediaFile>()
        val tracking = ArrayList<VastTrackingEvent>()
        var clickThrough: String? = null
        val clickTracking = ArrayList<String>()
        val customClicks = ArrayList<String>()
        val icons = ArrayList<VastIcon>()
        val captions = ArrayList<VastClosedCaptionFile>()
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            when (p.name) {
                "Duration" -> duration = parseDuration(readText(p)) ?: Duration.ZERO
                // single Duration (no throw); last wins
                // ---- VideoClicks is the ONLY source of ClickThrough/ClickTracking/CustomClick (first ClickThrough wins) ----
                "VideoClicks" -> {
                    // Within one VideoClicks only the first non-blank ClickThrough is kept,
                    // because a blank one leaves vct null and a later one can still fill it.
                    var vct: String? = null; val vclk = ArrayList<String>(); val vcust = ArrayList<String>()
                    while (true) {
                        val v = p.next(); if (v == XmlPullParser.END_DOCUMENT || v == XmlPullParser.END_TAG) break
                        if (v != XmlPullParser.START_TAG) continue
                        when (p.name) {
                            "ClickThrough" -> if (vct == null) vct = readText(p).ifBlank { null } else skipElement(p)
                            "ClickTracking" -> readText(p).takeIf { it.isNotBlank() }?.let { vclk += it }
                            "CustomClick" -> readText(p).takeIf { it.isNotBlank() }?.let { vcust += it }
                            else -> skipElement(p)
                        }
                    }
                    // ClickTracking and CustomClick URLs add up across every VideoClicks element
                    // in this Linear.
                    clickTracking += vclk.toList(); customClicks += vcust.toList()
                    // A later VideoClicks with its own ClickThrough replaces the one taken from an
                    // earlier block.
                    vct?.let { clickThrough = it }
                }
                "MediaFiles" -> { val mf = ArrayList<VastMediaFile>(); val cc = ArrayList<VastClosedCaptionFile>(); mediaContainer(p, mf, cc); media += mf; captions += cc }
                "ClosedCaptionFiles" -> captions += readClosedCaptions(p)
                "Icons" -> icons += readIcons(p)
                "TrackingEvents" -> tracking += readTrackingEvents(p)
                else -> skipElement(p)
            }
        }
        // skipoffset is either a percentage of the duration or an HH:MM:SS(.mmm) time; anything invalid → null.
        val skipOffsetMs: Long? = when {
            // Both a missing and an empty skipoffset attribute mean the ad has no skip offset.
            skipoffsetRaw.isNullOrEmpty() -> null
            else -> {
                val t = skipoffsetRaw.trim()
                // Percent form: for example, "25%" with a 30000 ms duration gives round(30000 ×
                // 0.25) = 7500 ms.
                if (t.endsWith("%")) {
                    // Values outside 0 to 100, and text that is not a number, give null.
                    t.dropLast(1).trim().toDoubleOrNull()?.takeIf { it in 0.0..100.0 }?.let {
                        // With a zero duration a percentage cannot be resolved, so the result is
                        // null.
                        if (duration.isPositive()) (duration.inWholeMilliseconds * (it / 100.0)).roundToLong() else null
                    }
                } else parseDuration(t)?.inWholeMilliseconds?.takeIf { it >= 0 }
            }
        }
        // Arguments are positional and must follow the LinearParts constructor order.
        return LinearParts(duration, skipOffsetMs, media.toList(), tracking.toList(), clickThrough, clickTracking.toList(), customClicks.toList(), icons.toList(), captions.toList())
    }

    /** Cursor is at `<MediaFiles>`: reads its MediaFile entries and any nested `<ClosedCaptionFiles>`. */
    private fun mediaContainer(p: XmlPullParser, media: MutableList<VastMediaFile>, captions: MutableList<VastClosedCaptionFile>) {
        // Fills the lists passed in by the caller rather than returning new ones, so media files
        // and any captions nested in MediaFiles go into separate lists in a single pass.
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            when (p.name) {
                "MediaFile" -> {
                    // All attributes are taken before readText advances the cursor past this start
                    // tag.
                    val type = p.getAttributeValue(null, "type")
                    val bitrate = p.getAttributeValue(null, "bitrate")?.toIntOrNull()
                    val width = p.getAttributeValue(null, "width")?.toIntOrNull()
                    val height = p.getAttributeValue(null, "height")?.toIntOrNull()
                    // Matching ignores case, so "Progressive" is accepted; any other value or a
                    // missing one gives a null delivery.
                    val delivery = when (p.getAttributeValue(null, "delivery")?.lowercase()) {
                        "progressive" -> Delivery.PROGRESSIVE; "streaming" -> Delivery.STREAMING; else -> null
                    }
                    val codec = p.getAttributeValue(null, "codec")
                    val url = readText(p)
                    // A MediaFile with a blank URL is dropped even if its attributes are valid.
                    if (url.isNotBlank()) media += VastMediaFile(url, type, bitrate, width, height, delivery, codec)
                }
                "ClosedCaptionFiles" -> captions += readClosedCaptions(p)
                else -> skipElement(p)
            }
        }
    }

    /** Cursor is at `<ClosedCaptionFiles>`: reads each `<ClosedCaptionFile>` with a non-blank URL. */
    private fun readClosedCaptions(p: XmlPullParser): List<VastClosedCaptionFile> {
        // Caption type and language are copied as raw attribute strings; only a blank URL causes
        // an entry to be dropped.
        val captions = ArrayList<VastClosedCaptionFile>()
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            // Children other than ClosedCaptionFile are consumed whole, so their contents never
            // reach the list.
            if (p.name != "ClosedCaptionFile") { skipElement(p); continue }
            val type = p.getAttributeValue(null, "type")
            val language = p.getAttributeValue(null, "language")
            val url = readText(p)
            if (url.isNotBlank()) captions += VastClosedCaptionFile(url, type, language)
        }
        return captions.toList()
    }

    /**
     * Cursor is at `<Icons>`: reads each `<Icon>`. The first non-blank Static/Iframe/HTML resource and
     * IconClickThrough win; tracking URLs are collected in order.
     */
    private fun readIcons(p: XmlPullParser): List<VastIcon> {
        // Every Icon element produces one VastIcon, even when it has no resource or click data.
        val icons = ArrayList<VastIcon>()
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            if (p.name != "Icon") { skipElement(p); continue }
            // Width and height become null when absent or not integers; position values are kept
            // as raw strings.
            val program = p.getAttributeValue(null, "program")
            val width = p.getAttributeValue(null, "width")?.toIntOrNull()
            val height = p.getAttributeValue(null, "height")?.toIntOrNull()
            val xPosition = p.getAttributeValue(null, "xPosition")
            val yPosition = p.getAttributeValue(null, "yPosition")
            // A present but unparseable time attribute counts as 0 ms.
            val durationMs = p.getAttributeValue(null, "duration")?.let { (parseDuration(it) ?: Duration.ZERO).inWholeMilliseconds }
            // Uses the same rule as duration: null only when the attribute is absent, so an Icon
            // offset of "bad" becomes 0 rather than null.
            val offsetMs = p.getAttributeValue(null, "offset")?.let { (parseDuration(it) ?: Duration.ZERO).inWholeMilliseconds }
            var staticResource: String? = null
            var iframeResource: String? = null
            var htmlResource: String? = null
            var clickThrough: String? = null
            val clickTracking = ArrayList<String>()
            val iconViewTracking = ArrayList<String>()
            // Each resource kind is filled at most once: a blank one leaves its field null, so a
            // later element of the same kind can still supply a value.
            while (true) {
                val child = p.next()
                if (child == XmlPullParser.END_DOCUMENT || child == XmlPullParser.END_TAG) break
                if (child != XmlPullParser.START_TAG) continue
                when (p.name) {
                    "StaticResource" -> if (staticResource == null) staticResource = readText(p).ifBlank { null } else skipElement(p)
                    "IframeResource" -> if (iframeResource == null) iframeResource = readText(p).ifBlank { null } else skipElement(p)
                    "HTMLResource" -> if (htmlResource == null) htmlResource = readText(p).ifBlank { null } else skipElement(p)
                    "IconClicks" -> {
                        // Walks IconClicks until its end tag; it has the same first-non-blank rule
                        // for the click-through, and tracking URLs are gathered in order.
                        while (true) {
                            val c = p.next()
                            if (c == XmlPullParser.END_DOCUMENT || c == XmlPullParser.END_TAG) break
                            if (c != XmlPullParser.START_TAG) continue
                            when (p.name) {
                                "IconClickThrough" -> if (clickThrough == null) clickThrough = readText(p).ifBlank { null } else skipElement(p)
                                "IconClickTracking" -> readText(p).takeIf { it.isNotBlank() }?.let { clickTracking += it }
                                else -> skipElement(p)
                            }
                        }
                    }
                    "IconViewTracking" -> readText(p).takeIf { it.isNotBlank() }?.let { iconViewTracking += it }
                    else -> skipElement(p)
                }
            }
            // Arguments are positional in the VastIcon constructor order.
            icons += VastIcon(program, width, height, xPosition, yPosition, durationMs, offsetMs,
                staticResource, iframeResource, htmlResource, clickThrough, clickTracking.toList(), iconViewTracking.toList())
        }
        return icons.toList()
    }

    /**
     * Parses `<Tracking>` entries with a non-blank URL. The trimmed `event` attribute is matched
     * case-sensitively; unknown or missing events map to [TrackingEventType.UNKNOWN].
     */
    private fun readTrackingEvents(p: XmlPullParser): List<VastTrackingEvent> {
        // Events keep document order, and repeats of the same event type are all kept.
        val out = ArrayList<VastTrackingEvent>()
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            if (p.name != "Tracking") { skipElement(p); continue }
            // event and offset are read before readText moves off the start tag; offset is stored
            // as its raw string, including null.
            val eventAttr = p.getAttributeValue(null, "event")
            val offset = p.getAttributeValue(null, "offset")
            val url = readText(p)
            if (url.isNotBlank()) {
                // For example, " start " is trimmed and becomes START, while "Start" becomes
                // UNKNOWN because the comparison is case-sensitive.
                val event = when (eventAttr?.trim()) {
                    "creativeView" -> TrackingEventType.CREATIVE_VIEW
                    "start" -> TrackingEventType.START
                    "skip" -> TrackingEventType.SKIP
                    "pause" -> TrackingEventType.PAUSE
                    "resume" -> TrackingEventType.RESUME
                    "mute" -> TrackingEventType.MUTE
                    "unmute" -> TrackingEventType.UNMUTE
                    "complete" -> TrackingEventType.COMPLETE
                    "close" -> TrackingEventType.CLOSE
                    "otherAdInteraction" -> TrackingEventType.OTHER_AD_INTERACTION
                    "firstQuartile" -> TrackingEventType.FIRST_QUARTILE
                    "midpoint" -> TrackingEventType.MIDPOINT
                    "thirdQuartile" -> TrackingEventType.THIRD_QUARTILE
                    "progress" -> TrackingEventType.PROGRESS
                    "rewind" -> TrackingEventType.REWIND
                    // closeLinear → CLOSE.
                    "closeLinear" -> TrackingEventType.CLOSE
                    // Any other event is accepted as UNKNOWN.
                    else -> TrackingEventType.UNKNOWN
                }
                // Only entries with a non-blank URL reach this point.
                out.add(VastTrackingEvent(event, url, offset))
            }
        }
        return out.toList()
    }

    /** Cursor is at the `Linear` start tag. Collects TrackingEvents + Icons from its children. */
    private fun readLinearTrackAndIcons(p: XmlPullParser): Pair<List<VastTrackingEvent>, List<VastIcon>> {
        // Used only for Wrapper creatives, where nothing but tracking and icons is taken from a
        // Linear.
        val tracking = ArrayList<VastTrackingEvent>()
        val icons = ArrayList<VastIcon>()
        // Duration, MediaFiles, VideoClicks and any other Linear children are consumed and
        // discarded.
        while (true) {
            val e = p.next()
            if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG) break
            if (e != XmlPullParser.START_TAG) continue
            when (p.name) {
                "TrackingEvents" -> tracking += readTrackingEvents(p)
                "Icons" -> icons += readIcons(p)
                else -> skipElement(p)
            }
        }
        return tracking to icons
    }

    /**
     * A Wrapper's Creatives are not limited to the first one: every Linear in every Creative of
     * every Creatives element adds its tracking events and icons.
     */
    private fun readWrapper(p: XmlPullParser, id: String, sequence: Int?): VastWrapper {
        // followAdditionalWrappers defaults to true; allowMultipleAds and fallbackOnNoAd default to false.
        val following = p.getAttributeValue(null, "followAdditionalWrappers")?.toBoolean() ?: true
        // String.toBoolean is true only for "true" in any letter case, so a present value such as
        // "1" or "yes" gives false.
        val multiple = p.getAttributeValue(null, "allowMultipleAds")?.toBoolean() ?: false
        val fallback = p.getAttributeValue(null, "fallbackOnNoAd")?.toBoolean() ?: false
        // The last VASTAdTagURI wins and is stored even when blank; it stays empty when the
        // element is absent.
        var wrapperUrl = ""
        val impressions = ArrayList<String>()
        val errors = ArrayList<String>()
        val trackingEvents = ArrayList<VastTrackingEvent>()
        val icons = ArrayList<VastIcon>()
        val extensions = ArrayList<VastExtension>()
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
            if (event != XmlPullParser.START_TAG) continue
            when (p.name) {
                "VASTAdTagURI" -> wrapperUrl = readText(p)
                "Impression" -> readText(p).takeIf { it.isNotBlank() }?.let { impressions += it }
                "Error" -> readText(p).takeIf { it.isNotBlank() }?.let { errors += it }
                "Extensions" -> extensions += readExtensions(p)
                "Creatives" -> {
                    // Results from each Creatives element are appended, so several Creatives
                    // elements add up.
                    val (tracking, iconItems) = readCreatives(p)
                    trackingEvents += tracking
                    icons += iconItems
                }
                else -> skipElement(p)
            }
        }
        // Arguments are positional in the VastWrapper constructor order.
        return VastWrapper(
            id, sequence, wrapperUrl,
            following, multiple, fallback,
            impressions.toList(), trackingEvents.toList(), icons.toList(),
            errors.toList(), extensions.toList(),
        )
    }

    /** Cursor is at `<Creatives>`. Collects each Creative>Linear's TrackingEvents + Icons. */
    private fun readCreatives(p: XmlPullParser): Pair<List<VastTrackingEvent>, List<VastIcon>> {
        // Unlike readFirstLinearCreative, this reads every Creative and every Linear within each
        // one.
        val tracking = ArrayList<VastTrackingEvent>()
        val icons = ArrayList<VastIcon>()
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
            if (event != XmlPullParser.START_TAG) continue
            // Non-Creative children of Creatives are consumed whole.
            if (p.name != "Creative") { skipElement(p); continue }
            while (true) {
                val c = p.next()
                if (c == XmlPullParser.END_DOCUMENT || c == XmlPullParser.END_TAG) break
                if (c != XmlPullParser.START_TAG) continue
                // Children of a Creative other than Linear, such as companions, are skipped.
                if (p.name == "Linear") readLinearTrackAndIcons(p).let { tracking += it.first; icons += it.second }
                else skipElement(p)
            }
        }
        return tracking.toList() to icons.toList()
    }

    /**
     * Cursor is at `<Extensions>`. Flattens each `<Extension>` (mixed text + `<tag>text</tag>` children)
     * into a space-joined value. For `storyteller:ad-ui` extensions, `<StorytellerAdUi>` children also
     * fill a [VastAdUi]; values from an earlier `<StorytellerAdUi>` take precedence.
     */
    private fun readExtensions(p: XmlPullParser): List<VastExtension> {
        // One VastExtension is produced for each Extension element in document order, even when
        // its value is null.
        val out = ArrayList<VastExtension>()
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
            if (event != XmlPullParser.START_TAG) continue
            if (p.name != "Extension") { skipElement(p); continue }
            val type = p.getAttributeValue(null, "type")
            val attributes = mutableMapOf<String, String>()
            // Every attribute except type is copied; type is kept in its own field.
            for (i in 0 until p.attributeCount) {
                val name = p.getAttributeName(i)
                if (name != "type") attributes[name] = p.getAttributeValue(i)
            }
            // Stays null unless this Extension's type is storyteller:ad-ui and it holds at least
            // one StorytellerAdUi.
            var adUi: VastAdUi? = null
            // Collects the trimmed text pieces that become the space-joined value; for example,
            // <Extension> hi <a>b</a></Extension> gives "hi b".
            val parts = ArrayList<String>()
            while (true) {
                // The first END_TAG reached is the Extension's own end tag, because each child
                // element is consumed by its branch below.
                when (p.next()) {
                    XmlPullParser.END_DOCUMENT, XmlPullParser.END_TAG -> break
                    // StorytellerAdUi is treated specially only under the storyteller:ad-ui type;
                    // under any other type it is flattened like any other child element.
                    XmlPullParser.START_TAG -> if (type == "storyteller:ad-ui" && p.name == "StorytellerAdUi") {
                        var cta: String? = null
                        var advertiser: String? = null
                        val uiParts = ArrayList<String>()
                        while (true) {
                            val c = p.next()
                            if (c == XmlPullParser.END_DOCUMENT || c == XmlPullParser.END_TAG) break
                            if (c != XmlPullParser.START_TAG) continue
                            when (p.name) {
                                "LogoUrl" -> skipElement(p)
                                "AdvertiserName" -> nullIfBlank(readText(p))?.let { if (advertiser == null) advertiser = it; uiParts += it }
                                "CtaText" -> nullIfBlank(readText(p))?.let { if (cta == null) cta = it; uiParts += it }
                                else -> nullIfBlank(readJoinedText(p))?.let { uiParts += it }
                            }
                        }
                        // Within one StorytellerAdUi the first non-blank AdvertiserName and
                        // CtaText are kept; LogoUrl never enters the value text.
                        val parsedUi = VastAdUi(cta, advertiser)
                        // Merges field by field: a field already set by an earlier StorytellerAdUi
                        // is kept, and only null fields take the new values.
                        adUi = VastAdUi(adUi?.ctaText ?: parsedUi.ctaText, adUi?.advertiserName ?: parsedUi.advertiserName)
                        // Advertiser and CTA text also go into the flattened value, in the order
                        // they appeared.
                        parts += uiParts.toList()
                    } else {
                        // Any other child element adds its whole subtree text, joined, as a single
                        // piece.
                        nullIfBlank(readJoinedText(p))?.let { parts += it }
                    }
                    // Text directly inside the Extension is trimmed, and whitespace-only text
                    // between child elements is ignored.
                    XmlPullParser.TEXT, XmlPullParser.CDSECT -> p.text?.let { nullIfBlank(it.trim()) }?.let { parts += it }
                }
            }
            // With no text pieces the joined string is blank, so the value is null.
            out += VastExtension(type, attributes.toMap(), nullIfBlank(parts.joinToString(" ")), adUi)
        }
        return out.toList()
    }

    /** Concatenates an element's direct TEXT/CDATA (nested elements are skipped), consumes through its end tag, trims. */
    private fun readText(p: XmlPullParser): String {
        // Only direct text is kept: for <a>x<b>y</b>z</a> the result is "xz", because <b> is
        // skipped along with its text.
        val out = StringBuilder()
        while (true) {
            when (p.next()) {
                // Trims the whole result once; inner whitespace between text pieces is kept.
                XmlPullParser.END_DOCUMENT, XmlPullParser.END_TAG -> return out.toString().trim()
                // Skipping nested elements keeps this loop from meeting their END_TAGs, so the
                // next END_TAG it reads is this element's own.
                XmlPullParser.START_TAG -> skipElement(p)
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> p.text?.let { out.append(it) }
            }
        }
    }

    /** Cursor at a START_TAG that we don't model — consume it and its entire subtree. */
    private fun skipElement(p: XmlPullParser) {
        // Starts at 1 for the start tag already under the cursor; the loop ends when the matching
        // end tag brings depth back to 0.
        var depth = 1
        while (depth > 0) {
            when (p.next()) {
                // Stops at end of input for a truncated document, instead of looping on
                // END_DOCUMENT.
                XmlPullParser.END_DOCUMENT -> return
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                else -> {}
            }
        }
    }

    /**
     * Non-blank TEXT/CDATA of an element's whole subtree, each trimmed and joined with " ".
     * Consumes through the element's end tag.
     */
    private fun readJoinedText(parser: XmlPullParser): String {
        // Unlike readText, this keeps text from every nesting level, so <a> x <b>y</b></a> gives
        // "x y".
        val parts = ArrayList<String>()
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                // Setting depth to 0 ends the loop at end of input, and whatever was gathered is
                // returned.
                XmlPullParser.END_DOCUMENT -> depth = 0
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> parser.text?.takeIf { it.isNotBlank() }?.let { parts += it.trim() }
            }
        }
        // An element with no non-blank text yields an empty string, and callers then turn it into
        // null.
        return parts.joinToString(" ")
    }

    /**
     * Parses `HH:MM:SS` with an optional fraction of which the first three digits are milliseconds
     * (right-padded with zeros). Returns null when the value is empty or malformed.
     */
    private fun parseDuration(s: String): Duration? {
        // Leading and trailing whitespace is removed before the value is split into hours, minutes
        // and seconds.
        val clean = s.trim()
        if (clean.isEmpty()) return null
        val p = clean.split(":")
        // Exactly three colon-separated fields are needed, so "01:30" returns null; field widths
        // are not checked, so "1:2:3" is accepted.
        if (p.size != 3) return null
        val hh = p[0].toLongOrNull() ?: return null
        val mm = p[1].toLongOrNull() ?: return null
        // Anything after a second dot is ignored, so "30.5.9" reads like "30.5".
        val sPieces = p[2].split(".")
        // sPieces always has at least one element, so index 0 is safe; the fraction is empty when
        // there is no dot.
        val (secPart, fracPart) = sPieces[0] to (sPieces.getOrNull(1) ?: "")
        val ss = secPart.toLongOrNull() ?: return null
        // For example, ".5" pads to "500" and gives 500 ms, ".12345" keeps "123", and a fraction
        // that is not numeric gives 0 ms.
        val ms = if (fracPart.isEmpty()) 0L else fracPart.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        // For example, "00:01:30.5" gives (1×60 + 0×3600 + 30) × 1000 + 500 = 90500 ms.
        return ((mm * 60L + hh * 3600L + ss) * 1000L + ms).toDuration(DurationUnit.MILLISECONDS)
    }

    private fun nullIfBlank(s: String): String? = s.ifBlank { null }

    companion object
}
