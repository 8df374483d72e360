/*
 * Declares an empty public class with no fields or methods.
 */
package life.axis.axisblinds.UrbanAirship;

public class SampleAutoPilot {
}
