// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.sdk.annotation;

/**
 * Marks a member as internal to the platform, though visible.
 */
public @interface SdkInternal {
}
