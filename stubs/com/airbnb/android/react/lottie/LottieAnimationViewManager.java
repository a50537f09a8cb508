/* Stand-in for Lottie's React Native view manager (an Android library not served here): the type alone. */
package com.airbnb.android.react.lottie;

public class LottieAnimationViewManager {
}
