// Stand-in for the Live SDK for Android (com.microsoft.live.LiveStatus), which cannot be had.
package com.microsoft.live;

public enum LiveStatus { CONNECTED }
