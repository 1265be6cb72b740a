/*
 * Represents a point of interest: a MapObject with a geographic position. Setting a position
 * recomputes the cluster index for each level and marks the position dirty; isDirty reports that
 * flag and setIsDirty(false) clears it. The category selects behaviour: navpoints take their name
 * and icon from a lazily created nav command, and peaks and alpine huts take their priority from
 * altitude. Link, phone, image and address fields live in the properties object, and isSimilarTo
 * matches two POIs by distance and name similarity against threshold tiers.
 */
package shared.onyx.mapobject;

import java.util.HashSet;
import java.util.UUID;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.ClusterAddressCalculator;
import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.nav.INavCommand;
import shared.onyx.nav.NavCommandType;
import shared.onyx.nav.impl.NavCommand;
import shared.onyx.util.Phonemes;

/**
 *
 * Point of Interest
 */
public class Poi extends MapObject {

	/**
	 * May be null; toString, boundingBoxFromPois, isSimilarTo and the peak priority dereference it
	 * without a check.
	 */
	protected GeoPoint mPosition;
	private String mDocumentUrl;
	/**
	 * Set by every setPosition and cleared only by setIsDirty(false).
	 */
	protected boolean mIsPositionDirty;

	/**
	 * Filled either by setNavCommandType or lazily for navpoints in getNavCommand.
	 */
	private INavCommand mCachedNavCommand;

	public Poi() {
		setType(MetaType.POI);
	}

	public Poi(UUID uuid, UUID parentId, long[] clusterIndices, MetaType type, int category, String name,
			String propertiesAsJsonString, int overallChildCount, HashSet<UUID> childIds, GeoPoint position,
			DataSource dataSource, String dataSourceId) {
		super(uuid, parentId, clusterIndices, type, category, name, propertiesAsJsonString, overallChildCount,
				childIds, dataSource, dataSourceId);
		mPosition = position;
	}

	/**
	 * Delegates with a child count of 1 and no child ids.
	 */
	public Poi(UUID uuid, UUID parentId, long[] clusterIndices, MetaType type, int category, String name,
			String propertiesAsJsonString, GeoPoint position, DataSource dataSource, String dataSourceId) {
		this(uuid, parentId, clusterIndices, type, category, name, propertiesAsJsonString, 1, null, position,
				dataSource, dataSourceId);
	}

	/**
	 * this() sets the POI type before setPosition computes cluster indices.
	 */
	public Poi(String name, int category, GeoPoint position) {
		this();
		setPosition(position);
		setName(name);
		setCategory(category);
	}

	public Poi(String name, int category, Coordinate position) {
		this(name, category, new GeoPoint(position));
	}

	/**
	 * The copy shares the same GeoPoint instance; document URL, read-only, meta info, disabled,
	 * operations and the cached nav command start at their defaults.
	 */
	public Poi(Poi poi) {
		super(poi);
		mPosition = poi.mPosition;
		mIsPositionDirty = poi.mIsPositionDirty;
	}

	private Object metaInfo;
	
	public void setMetaInfo(Object metaInfo) {
		this.metaInfo = metaInfo;
	}
	
	public Object getMetaInfo() {
		return metaInfo;
	}
	


	private boolean readOnly;


	public boolean getReadOnly() {
		return readOnly;
	}
 
	/**
	 * readOnly defaults to false, so a new POI counts as a user POI.
	 */
	public boolean isUserPoi() {
		return ! getReadOnly();
	}
	
	public void setReadOnly(boolean f) {
		readOnly = f;
	}

	/**
	 * A no-op while the position is null.
	 */
	public void updateClusterIndexForLevelWithPosition(int clusterLevel) {
		if (getPosition() != null) {
			updateClusterIndexForLevelWithPosition(clusterLevel, getPosition().getCoordinate());
		}
	}

	/**
	 * @return the position
	 */
	public GeoPoint getPosition() {
		return mPosition;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(GeoPoint position) {
		mPosition = position;
		if (mPosition != null) {
			// Levels run from 0 to the maximum cluster level inclusive.
			for (int clusterLevel = 0; clusterLevel <= ClusterAddressCalculator.getMaxClusterLevel(); clusterLevel++) {
				updateClusterIndexForLevelWithPosition(clusterLevel, mPosition.getCoordinate());
			}
		}
		// Marked dirty even when the position is set to null.
		mIsPositionDirty = true;
	}

	public boolean isPositionDirty() {
		return mIsPositionDirty;
	}

	@Override
	public boolean isDirty() {
		return mIsPositionDirty || super.isDirty();
	}

	@Override
	public void setIsDirty(boolean isDirty) {
		super.setIsDirty(isDirty);
		// setIsDirty(true) leaves the position flag as it was; only clearing resets it.
		if (!isDirty) {
			mIsPositionDirty = isDirty;
		}
	}

	@Override
	public String getResolvedName() {
		String name = super.getResolvedName();
		// Falls back to the nav command type's name only when a nav command exists.
		if (name == null || name.length() == 0) {
			INavCommand navCommand = getNavCommand();
			if (navCommand != null) {
				name = navCommand.getNavCommandType().getName();
			}
		}
		return name;
	}

	@Override
	public String getIconName() {
		// Navpoints whose command has a type use its image; everything else uses the superclass
		// icon.
		if (getCategory() == OsmCategories.getInstance().GENERAL_NAVPOINT.getCategory()) {
			INavCommand navCommand = getNavCommand();
			if (navCommand != null && navCommand.getNavCommandType() != null) {
				return navCommand.getNavCommandType().getNavImageName();
			}
		}
		return super.getIconName();
	}

	public boolean showAlways() {
		return getCategory() == OsmCategories.getInstance().GENERAL_DESTPOINT.getCategory();
	}

	@Override
	public String toString() {
		// Lists cluster levels 0 to 8 whose index is at least 0 as visible.
		return "POI [name:" + getName() + ", position:" + mPosition.getCoordinate().getLatitude() + ", "
				+ mPosition.getCoordinate().getLongitude() + ", " + mPosition.getCoordinate().getAltitude()
				+ "m, cluster level visibility: " + (getClusterIndexForLevel(0) >= 0 ? "0 " : "")
				+ (getClusterIndexForLevel(1) >= 0 ? "1 " : "") + (getClusterIndexForLevel(2) >= 0 ? "2 " : "")
				+ (getClusterIndexForLevel(3) >= 0 ? "3 " : "") + (getClusterIndexForLevel(4) >= 0 ? "4 " : "")
				+ (getClusterIndexForLevel(5) >= 0 ? "5 " : "") + (getClusterIndexForLevel(6) >= 0 ? "6 " : "")
				+ (getClusterIndexForLevel(7) >= 0 ? "7 " : "") + (getClusterIndexForLevel(8) >= 0 ? "8 " : "") + ", UUID: " + getUuid() + ", parentId: " + getParentId() +"]";
	}

	/**
	 * ("a", 3) yields "   a"; printTree indents three spaces per level.
	 */
	public static String indentedString(String str, int indentationLevel) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indentationLevel; i++) {
			sb.append(' ');
		}
		sb.append(str);
		return sb.toString();
	}

	protected void printTree(int level) {
		System.out.println(indentedString(toString(), level * 3));
	}

	public void printTree() {
		printTree(0);
	}

	public static BoundingBox boundingBoxFromPois(Iterable<Poi> pois) {
		// Extremes start inverted so the first POI sets them. An empty iterable leaves them
		// inverted, while null gives all zeros; each POI must have a position.
		double latMin = Double.MAX_VALUE;
		double latMax = -Double.MAX_VALUE;
		double lonMin = Double.MAX_VALUE;
		double lonMax = -Double.MAX_VALUE;
		if (pois != null) {
			for (Poi poi : pois) {
				double lat = poi.getPosition().getCoordinate().getLatitude();
				double lon = poi.getPosition().getCoordinate().getLongitude();
				if (latMin > lat) {
					latMin = lat;
				}
				if (latMax < lat) {
					latMax = lat;
				}
				if (lonMin > lon) {
					lonMin = lon;
				}
				if (lonMax < lon) {
					lonMax = lon;
				}
			}
		} else {
			latMin = latMax = lonMin = lonMax = 0;
		}
		return BoundingBox.withLatStartEndLonStartEnd(latMin, latMax, lonMin, lonMax);
	}

	public void setImagePath(String imagePath) {
		getProperties().put("imagepath", imagePath);
	}

	public String getImagePath() {
		return getProperties().optString("imagepath");
	}

	public String getUrl() {
		// Falls back to "website" when "url" is null or empty.
		String ret = getProperties().optString("url");
		if (ret == null || ret.length() == 0) 
			ret = getProperties().optString("website");
		return ret;
	}

	public String getPhone() {
		return getProperties().optString("phone");
	}
	
	/** Appends sep and text to sb, if text is not empty */
	private static void appendIfNotEmpty(StringBuilder sb, String sep, String text) {
		if(text != null && text.trim().length() > 0) {
			if(sb.length() > 0)
				sb.append(sep);
			sb.append(text);
		}
	}
	
	/**
	 * A separator is only prepended once something precedes it: country XX, postcode 1234, city
	 * Town, street Main, number 5 give "XX-1234 Town\nMain 5"; without a country the result starts
	 * "1234 Town".
	 */
	public String getAddress() {
		StringBuilder addr = new StringBuilder();
		appendIfNotEmpty(addr, " ", getProperties().optString("addr:country"));
		appendIfNotEmpty(addr, "-", getProperties().optString("addr:postcode"));
		appendIfNotEmpty(addr, " ", getProperties().optString("addr:city"));
		appendIfNotEmpty(addr, "\n", getProperties().optString("addr:street"));
		appendIfNotEmpty(addr, " ", getProperties().optString("addr:housenumber"));
		
		return addr.toString();
	}

	public void setUrl(String url) {
		getProperties().put("url", url);
	}

	public String getThumbNailUrl() {
		return getProperties().optString("thumburl");
	}

	public void setThumbNailUrl(String url) {
		getProperties().put("thumburl", url);
	}

	public void setDocumentUrl(String docUrl) {
		mDocumentUrl = docUrl;
	}

	public String getDocumentUrl() {
		return mDocumentUrl;
	}

	public void setNavCommandType(NavCommandType navCommandType) {
		// Replaces the cached command whatever the category.
		mCachedNavCommand = new NavCommand(navCommandType, this);
	}

	public INavCommand getNavCommand() {
		// Created lazily only for navpoints; other categories return whatever setNavCommandType
		// stored, possibly null.
		if (getCategory() == OsmCategories.getInstance().GENERAL_NAVPOINT.getCategory()) {
			if (mCachedNavCommand == null) {
				mCachedNavCommand = NavCommand.createFromPoi(this);
			}
		}
		return mCachedNavCommand;
	}

	@Override
	public int getPriority() {
		final int prio;
		if (getCategory() == OsmCategories.getInstance().NATURAL_PEAK.getCategory()
				|| getCategory() == OsmCategories.getInstance().TOURISM_ALPINE_HUT.getCategory()) {
			// Altitude is truncated: 2962.7 m gives priority 2962.
			prio = (int) getPosition().getCoordinate().getAltitude();
		} else {
			prio = super.getPriority();
		}
		return prio;

	}
	
	static int duplicateCount = 0;
	
	
	private boolean disabled;

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	public static class SimilarityParams {
		public double maxDistance, minSimilarity;
		public SimilarityParams(double maxDistance, double minSimilarity) {
			this.maxDistance = maxDistance;
			this.minSimilarity = minSimilarity;
		}
	}
	
	/**
	 * Tiers: closer than 10 m needs similarity 0.4, closer than 20 m needs 0.6, closer than 50 m
	 * needs 1.
	 */
	static SimilarityParams[] defaultParams = {
		new SimilarityParams(10, 0.4),
		new SimilarityParams(20, 0.6),
		new SimilarityParams(50, 1),
	};
	public boolean isSimilarTo(Poi poi){
		return isSimilarTo(poi, defaultParams);
	}
	/**
	 * Similar if any tier matches. At 15 m with similarity 0.5, the first tier fails on distance
	 * and the other two on similarity, so the result is false.
	 */
	public boolean isSimilarTo(Poi poi, SimilarityParams[] params) {
		boolean similar = false;
		double distance = getPosition().getCoordinate().distanceWithoutAltitude(poi.getPosition().getCoordinate());
		double similarity = 0;
		// Equal names score 1.0 directly unless this name starts with "{o"; every other case goes
		// to Phonemes.similarity.
		if(this.getName() != null && poi.getName() != null && ! this.getName().startsWith("{o") && this.getName().length() == poi.getName().length() && this.getName().equals(poi.getName())) {
			similarity = 1.0;
		} else {
			similarity = Phonemes.similarity(this.getName(), poi.getName());
		}
		for (SimilarityParams param : params) {
			if (distance < param.maxDistance && similarity >= param.minSimilarity) {
				similar = true;
				break;
			}
		}
		return similar;
	}

	private PoiOperation[] poiOperations;

	public PoiOperation[] getPoiOperations() {
		return poiOperations;
	}
	
	public void setPoiOperations(PoiOperation[] poiOperations) {
		this.poiOperations = poiOperations;
	}
	
}
