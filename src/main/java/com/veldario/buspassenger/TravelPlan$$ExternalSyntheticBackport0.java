/*
 * Empty public class with no fields or methods.
 */
package com.veldario.buspassenger;

public final class TravelPlan$$ExternalSyntheticBackport0 {}
