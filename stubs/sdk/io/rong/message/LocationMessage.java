// Part of the RongCloud IMKit/IMLib replacement: a place (coordinates and its name).
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = "RC:LBSMsg", flag = MessageTag.ISCOUNTED)
public class LocationMessage extends MessageContent {
    private double lat;
    private double lng;
    private String poi;

    private LocationMessage() {
    }

    public LocationMessage(byte[] data) {
        JSONObject json = Contents.read(this, data);
        lat = json.optDouble("latitude");
        lng = json.optDouble("longitude");
        poi = json.optString("poi");
    }

    /**
     * Unlike RongCloud, whose obtain also takes a thumbnail image uri, this stub's obtain takes no
     * image.
     */
    public static LocationMessage obtain(double lat, double lng, String poi) {
        LocationMessage message = new LocationMessage();
        message.lat = lat;
        message.lng = lng;
        message.poi = poi;
        return message;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "latitude", lat, "longitude", lng, "poi", poi);
    }
}
