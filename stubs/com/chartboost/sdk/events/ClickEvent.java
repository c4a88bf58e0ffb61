// Stand-in for Chartboost's ClickEvent (the ads SDK is not served here): the stand-in's user never clicks, so none is made.
package com.chartboost.sdk.events;

public final class ClickEvent {
}
