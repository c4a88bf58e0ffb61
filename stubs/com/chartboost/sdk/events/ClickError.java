// Stand-in for Chartboost's ClickError (the ads SDK is not served here): the stand-in's user never clicks, so none is made.
package com.chartboost.sdk.events;

public final class ClickError {
}
