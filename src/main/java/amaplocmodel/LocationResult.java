/*
 * Holds plain fields that make up the JSON a location call answers with. The reply's keys match
 * these field names, as AmapLocTest reads success, latitude, longitude, accuracy and
 * gpsAccuracyStatus back from the reply text.
 */
package amaplocmodel;

/** One location answer, sent to the page as JSON. */
public class LocationResult {
    public boolean success;
    public double latitude;
    public double longitude;
    public float accuracy;
    public double altitude;
    public float speed;
    public float bearing;
    public String buildingId;
    public String floor;
    public String address;
    public String street;
    public String streetNumber;
    public String district;
    public String city;
    public String province;
    public String country;
    public String cityCode;
    public String adCode;
    public String poiName;
    public String aoiName;
    public String locationDetail;
    public int locationType;
    public String gpsAccuracyStatus;
}
