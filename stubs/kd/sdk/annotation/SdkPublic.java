// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.sdk.annotation;

/**
 * Marks a type or member as part of the public SDK.
 */
public @interface SdkPublic {
}
