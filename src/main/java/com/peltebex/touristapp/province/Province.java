/*
 * Holds one province's map settings through plain getters and setters: northeast and southwest
 * bounds, a center point, a map id, a display name and an int offline-database value.
 */
package com.peltebex.touristapp.province;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Province {

	String MAP_ID,NAME ;
	LatLng NE_BOUND,SW_BOUND,CENTER ;
	int offlineDatabase ;

	/**
	 * Bounds and center start null and the strings empty. Neither constructor assigns
	 * offlineDatabase, so it stays 0 until setOfflineDatabase is called.
	 */
	public Province(){
		NE_BOUND = null;
		SW_BOUND = null;
		CENTER = null;
		MAP_ID = "";
		NAME = "";
	}

	/**
	 * The map id comes before the name in the argument order.
	 */
	public Province(LatLng ne,LatLng sw, LatLng center,String mapid, String name){
		NE_BOUND = ne;
		SW_BOUND = sw;
		CENTER = center;
		NAME = name;
		MAP_ID = mapid;
	}

	public LatLng getNE_BOUND() {
		return NE_BOUND;
	}

	public void setNE_BOUND(LatLng NE_BOUND) {
		this.NE_BOUND = NE_BOUND;
	}

	public LatLng getSW_BOUND() {
		return SW_BOUND;
	}

	public void setSW_BOUND(LatLng SW_BOUND) {
		this.SW_BOUND = SW_BOUND;
	}

	public String getNAME() {
		return NAME;
	}
	public void setNAME(String NAME) {
		this.NAME = NAME;
	}

	public LatLng getCENTER() {
		return CENTER;
	}

	public void setCENTER(LatLng CENTER) {
		this.CENTER = CENTER;
	}

	public String getMAP_ID() {
		return MAP_ID;
	}

	public void setMAP_ID(String MAP_ID) {
		this.MAP_ID = MAP_ID;
	}

	public int getOfflineDatabase() {
		return offlineDatabase;
	}

	public void setOfflineDatabase(int offlineDatabase) {
		this.offlineDatabase = offlineDatabase;
	}
}
