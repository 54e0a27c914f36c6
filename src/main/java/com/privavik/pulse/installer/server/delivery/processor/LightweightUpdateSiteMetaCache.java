package com.privavik.pulse.installer.server.delivery.processor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Lightweight bean for update site meta-data.
 */
public class LightweightUpdateSiteMetaCache implements Serializable {
	
	/**
	 * Both refresh states must equal this value for isRefreshing to return false. Any other value
	 * counts as refreshing.
	 */
	public final static int REFRESH_IDLE = 1;
	
	
	/**
	 * Automatically generated serial version UID
	 */
	private static final long serialVersionUID = -2781387190714127724L;
	private Date createdOn;
	private Date refreshedOn;
	private Date contentModifiedOn;
	private Date artifactsModifiedOn;
	private Date orphanedOn;
	private String lastError;
	private String checksum;
	private String mirrorsHash;
	private String id;
	private int revision;
	/**
	 * After createFrom this is never null, because a NULL METADATAJAR column becomes an empty
	 * array. The getter and setter share the array rather than copying it.
	 */
	private byte[] metadataJar;
	/**
	 * createFrom uses getBoolean, so an SQL NULL arrives as false rather than null.
	 */
	private Boolean optimized;
	private int metadataRefreshState;
	private Date metadataStateChangedOn;
	private int artifactRefreshState;
	private Date artifactStateChangedOn;
	
	private int siteType;
	
	/**
	 * @return the createdOn
	 */
	public Date getCreatedOn() {
		return createdOn;
	}
	/**
	 * @param createdOn the createdOn to set
	 */
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	/**
	 * @return the contentModifiedOn
	 */
	public Date getContentModifiedOn() {
		return contentModifiedOn;
	}
	/**
	 * @param contentModifiedOn the contentModifiedOn to set
	 */
	public void setContentModifiedOn(Date contentModifiedOn) {
		this.contentModifiedOn = contentModifiedOn;
	}
	/**
	 * @return the refreshedOn
	 */
	public Date getRefreshedOn() {
		return refreshedOn;
	}
	/**
	 * @param refreshedOn the refreshedOn to set
	 */
	public void setRefreshedOn(Date refreshedOn) {
		this.refreshedOn = refreshedOn;
	}
	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}
	/**
	 * @param checksum the checksum to set
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}
	/**
	 * @param revision the revision to set
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}
	/**
	 * @return the metadataJar
	 */
	public byte[] getMetadataJar() {
		return metadataJar;
	}
	/**
	 * @param metadataJar the metadataJar to set
	 */
	public void setMetadataJar(byte[] metadataJar) {
		this.metadataJar = metadataJar;
	}
	/**
	 * @return the serialVersionUID
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	
	/**
	 * @param orphanedOn the orphanedOn to set
	 */
	public void setOrphanedOn(Date orphanedOn) {
		this.orphanedOn = orphanedOn;
	}

	/**
	 * @return the orphanedOn
	 */
	public Date getOrphanedOn() {
		return orphanedOn;
	}

	
	/**
	 * @param optimized the optimized to set
	 */
	public void setOptimized(Boolean optimized) {
		this.optimized = optimized;
	}

	
	
	/**
	 * @return the optimized
	 */
	public Boolean isOptimized() {
		return optimized;
	}
	
	/**
	 * @param artifactsModifiedOn the artifactsModifiedOn to set
	 */
	public void setArtifactsModifiedOn(Date artifactsModifiedOn) {
		this.artifactsModifiedOn = artifactsModifiedOn;
	}

	/**
	 * @return the artifactsModifiedOn
	 */
	public Date getArtifactsModifiedOn() {
		return artifactsModifiedOn;
	}
	
	
	/**
	 * @param lastError the lastError to set
	 */
	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	/**
	 * @return the lastError
	 */
	public String getLastError() {
		return lastError;
	}
	
	
	/**
	 * @return the mirrorsHash
	 */
	public String getMirrorsHash() {
		return mirrorsHash;
	}
	/**
	 * @param mirrorsHash the mirrorsHash to set
	 */
	public void setMirrorsHash(String mirrorsHash) {
		this.mirrorsHash = mirrorsHash;
	}
	/**
	 * @return the metadataRefreshState
	 */
	public int getMetadataRefreshState() {
		return metadataRefreshState;
	}
	/**
	 * @param state the metadataRefreshState to set
	 */
	public void setMetadataRefreshState(int state) {
		this.metadataRefreshState = state;
	}
	/**
	 * @return the metadataStateChangedOn
	 */
	public Date getMetadataStateChangedOn() {
		return metadataStateChangedOn;
	}
	/**
	 * @param metadataStateChangedOn the metadataStateChangedOn to set
	 */
	public void setMetadataStateChangedOn(Date metadataStateChangedOn) {
		this.metadataStateChangedOn = metadataStateChangedOn;
	}
	/**
	 * @return the artifactRefreshState
	 */
	public int getArtifactRefreshState() {
		return artifactRefreshState;
	}
	/**
	 * @param status the artifactRefreshState to set
	 */
	public void setArtifactRefreshState(int status) {
		this.artifactRefreshState = status;
	}
	/**
	 * @return the artifactStateChangedOn
	 */
	public Date getArtifactStateChangedOn() {
		return artifactStateChangedOn;
	}
	/**
	 * @param artifactStateChangedOn the artifactStateChangedOn to set
	 */
	public void setArtifactStateChangedOn(Date artifactStateChangedOn) {
		this.artifactStateChangedOn = artifactStateChangedOn;
	}
	
	
	/**
	 * @param siteType the siteType to set
	 */
	public void setSiteType(int siteType) {
		this.siteType = siteType;
	}
	
	/**
	 * @return the siteType
	 */
	public int getSiteType() {
		return siteType;
	}
	
	/**
	 * Column names must match the table exactly. getInt turns SQL NULL into 0 for revision, site
	 * type and both refresh states.
	 */
	public static LightweightUpdateSiteMetaCache createFrom(ResultSet rs) throws SQLException, IOException {
		LightweightUpdateSiteMetaCache cache = new LightweightUpdateSiteMetaCache();
		cache.setId(rs.getString("ID"));
		cache.setCreatedOn(rs.getDate("CREATEDON"));
		cache.setRevision(rs.getInt("REVISION"));
		cache.setChecksum(rs.getString("CHECKSUM"));
		cache.setRefreshedOn(rs.getDate("REFRESHEDON"));
		// The binary stream is read to its end here; this class does not close it.
		cache.setMetadataJar(readFully(rs.getBinaryStream("METADATAJAR")));
		cache.setContentModifiedOn(rs.getDate("CONTENTMODIFIEDON"));
		cache.setArtifactsModifiedOn(rs.getDate("ARTIFACTSMODIFIEDON"));
		cache.setOrphanedOn(rs.getDate("ORPHANEDON"));
		cache.setLastError(rs.getString("LASTERROR"));
		cache.setOptimized(rs.getBoolean("OPTIMIZED"));
		cache.setMirrorsHash(rs.getString("MIRRORSHASH"));
		cache.setSiteType(rs.getInt("SITETYPE"));
		
		cache.setMetadataRefreshState(rs.getInt("METADATAREFRESHSTATE"));
		cache.setMetadataStateChangedOn(rs.getDate("METADATASTATECHANGEDON"));
		cache.setArtifactRefreshState(rs.getInt("ARTIFACTREFRESHSTATE"));
		cache.setArtifactStateChangedOn(rs.getDate("ARTIFACTSTATECHANGEDON"));
		return cache;
	}
	
	/**
	 * A null stream yields an empty array. The data is copied in 8 KB chunks until read returns
	 * -1.
	 */
	private static byte[] readFully(InputStream input) throws IOException {
		if (input == null) {
			return new byte[0];
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead = 0;
		while (-1 != (bytesRead = input.read(buffer))) {
			output.write(buffer, 0, bytesRead);
		}
		return output.toByteArray();
	}
	
	/**
	 * For example, metadata state 1 with artifact state 0 still counts as refreshing. A new bean
	 * with both states 0 also reports true.
	 */
	public boolean isRefreshing() {
		if (getArtifactRefreshState() == REFRESH_IDLE &&
			getMetadataRefreshState() == REFRESH_IDLE) {
			return false;
		}
		return true;
	}

}
