package com.dormeto;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity; React Native draws the screens inside it.
 */
public class MainActivity extends ReactActivity {
}
