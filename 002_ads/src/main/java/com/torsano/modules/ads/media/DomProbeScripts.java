/*
 * Holds JavaScript that, when run as a page expression, gathers up to 80 visible DOM elements that
 * match the class, id, aria-label, button, role=button, video or canvas selectors, and returns one
 * JSON string. Each item records tag, id, className, ariaLabel, role, the computed cursor,
 * pointerEvents and opacity, and the bounding rect. The payload adds ok: true, href, title,
 * viewport size and count, while any thrown error yields ok: false with the error text.
 */
package com.torsano.modules.ads.media;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Elements with zero or negative width or height are skipped and do not count toward the cap of
 * 80. Nodes are visited in querySelectorAll document order, so later elements are dropped once the
 * cap is reached. className is read inside a try because it is not a plain string on every
 * element.
 */
public abstract class DomProbeScripts {
    /**
     * Two button ids kept as a Kotlin read-only set. The probe script never reads this set, so the
     * items it collects can still include elements with these ids.
     */
    public static final Set ignoredButtonIds = SetsKt.setOf("play_pause_button", "mute_unmute_button");
    // Collects visible DOM elements with their bounds and styles and returns them as JSON.
    public static final String domProbeScript = ("(function() {\n" +
            "  try {\n" +
            "    var selectors = [\n" +
            "      '[class]',\n" +
            "      '[id]',\n" +
            "      '[aria-label]',\n" +
            "      'button',\n" +
            "      '[role=\"button\"]',\n" +
            "      'video',\n" +
            "      'canvas'\n" +
            "    ].join(',');\n" +
            "    var nodes = document.querySelectorAll(selectors);\n" +
            "    var maxNodes = 80;\n" +
            "    var items = [];\n" +
            "    for (var i = 0; i < nodes.length && items.length < maxNodes; i++) {\n" +
            "      var node = nodes[i];\n" +
            "      if (!node || !node.getBoundingClientRect) continue;\n" +
            "      var rect = node.getBoundingClientRect();\n" +
            "      if (!rect || rect.width <= 0 || rect.height <= 0) continue;\n" +
            "      var style = window.getComputedStyle ? window.getComputedStyle(node) : null;\n" +
            "      var className = '';\n" +
            "      try { className = (node.className || '').toString(); } catch (e) { className = ''; }\n" +
            "      items.push({\n" +
            "        tag: (node.tagName || '').toLowerCase(),\n" +
            "        id: node.id || '',\n" +
            "        className: className,\n" +
            "        ariaLabel: node.getAttribute ? (node.getAttribute('aria-label') || '') : '',\n" +
            "        role: node.getAttribute ? (node.getAttribute('role') || '') : '',\n" +
            "        cursor: style ? (style.cursor || '') : '',\n" +
            "        pointerEvents: style ? (style.pointerEvents || '') : '',\n" +
            "        opacity: style ? (style.opacity || '') : '',\n" +
            "        rect: {\n" +
            "          left: rect.left,\n" +
            "          top: rect.top,\n" +
            "          right: rect.right,\n" +
            "          bottom: rect.bottom,\n" +
            "          width: rect.width,\n" +
            "          height: rect.height\n" +
            "        }\n" +
            "      });\n" +
            "    }\n" +
            "    return JSON.stringify({\n" +
            "      ok: true,\n" +
            "      href: String(window.location && window.location.href ? window.location.href : ''),\n" +
            "      title: String(document && document.title ? document.title : ''),\n" +
            "      viewport: {\n" +
            "        width: Number(window.innerWidth || 0),\n" +
            "        height: Number(window.innerHeight || 0)\n" +
            "      },\n" +
            "      count: items.length,\n" +
            "      items: items\n" +
            "    });\n" +
            "  } catch (error) {\n" +
            "    return JSON.stringify({\n" +
            "      ok: false,\n" +
            "      error: String(error)\n" +
            "    });\n" +
            "  }\n" +
            "})();");
}
