package com.torsano.modules.vast.error

/**
 * Carries a [ValidationError] as an exception; the message and cause are
 * derived from the error.
 */
class VastException(val error: ValidationError) :
    RuntimeException(messageOf(error), causeOf(error)) {

    companion object {
        /**
         * ValidationError is a Java class, so the compiler cannot see that every subtype has a
         * branch here; a new subtype must still get one, or it is described by its toString.
         */
        private fun messageOf(error: ValidationError): String = when (error) {
            is MalformedXml -> "Malformed VAST XML: ${ErrorDescriber.describe(error.cause)}"
            is UnsupportedVersion -> "Unsupported VAST version: \"${error.version}\""
            is HttpError -> "HTTP ${error.code}"
            is NetworkError -> "Network error: ${error.cause.javaClass.simpleName.ifBlank { error.cause.javaClass.name }}"
            is WrapperDepthExceeded -> "Wrapper depth exceeded at ${error.depth}"
            is WrapperLoopDetected -> "Wrapper loop detected"
            is InvalidScheme -> "Invalid URL scheme"
            is UrlTooLong -> "URL exceeds 2048 chars (was ${error.length})"
            // These three are matched by equality, not type, because they are singletons.
            InvalidConfiguration -> "Invalid VAST module configuration"
            BlankUrlError -> "VAST endpoint URL is null or blank"
            RequestCancelled -> "VAST request cancelled"
            is NoAd -> "No ad in VAST response (${error.errorUrls.size} error URLs queued)"
            is NoCompatibleMediaFile -> "No compatible MediaFile among ${error.mimeTypes.size} candidates"
            else -> error.toString()
        }

        /**
         * Only errors wrapping a throwable supply a cause, so other errors have no chained stack
         * trace.
         */
        private fun causeOf(error: ValidationError): Throwable? = when (error) {
            is MalformedXml -> error.cause
            is NetworkError -> error.cause
            else -> null
        }
    }
}
