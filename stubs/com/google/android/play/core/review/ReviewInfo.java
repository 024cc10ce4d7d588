package com.google.android.play.core.review;

/**
 * Stand-in for the Play In-App Review API's ReviewInfo (see ReviewManagerFactory). None is ever
 * made, since no store is here to give one.
 */
public abstract class ReviewInfo {
}
