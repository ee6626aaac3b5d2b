// Stand-in for the Google AdMob SDK (com.google.ads): a request for an ad, passed to
// AdView.loadAd. No ad service is used, so it carries nothing.
package com.google.ads;

public class AdRequest {
}
