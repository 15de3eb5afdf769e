// Stand-in for Google's Mobile Ads SDK: an ad error.
package com.google.android.gms.ads;

public class AdError {
}
