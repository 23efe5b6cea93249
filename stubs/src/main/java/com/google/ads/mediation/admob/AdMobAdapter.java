// Stand-in for the Google Mobile Ads SDK's AdMob adapter: only its class names a network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
