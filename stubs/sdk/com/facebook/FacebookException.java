// Stand-in for the Facebook SDK, used so the app runs without the Facebook service.
package com.facebook;

public class FacebookException extends RuntimeException {
}
