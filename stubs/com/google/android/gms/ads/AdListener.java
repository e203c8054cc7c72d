// Stand-in for the Google Mobile Ads service: the listener type AdView.setAdListener takes.
package com.google.android.gms.ads;

public abstract class AdListener {
}
