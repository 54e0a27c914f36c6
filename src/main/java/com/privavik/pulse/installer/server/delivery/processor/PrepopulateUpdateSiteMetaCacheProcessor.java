/*
 * When the server settings enable optimized updates, loads six gzip-compressed streams of
 * serialized LightweightUpdateSiteMetaCache objects from configuration and writes each object as
 * one row of PULSE2.UPDATESITEMETACACHE. runWithErrorHandling calls loadCache once per key, in a
 * fixed order; loadCache reads objects until its stream ends, and fill binds each object's 17
 * fields to the insert. The rows go over the connection that IDatabaseConnectionContext must
 * already hold, so an earlier step has to open it. describeError turns IOException and
 * SQLException failures into configured messages.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer( {
    IConfigurationContext.class,
    IPulseServerSettingsContext.class,
    IDatabaseConnectionContext.class
} )
@ConfigurationConsumer( PrepopulateUpdateSiteMetaCacheKeys.class ) 
public class PrepopulateUpdateSiteMetaCacheProcessor extends ProcessorWithFatalErrorHandling {


  // The column order here fixes the parameter indices that fill uses: ID is 1, METADATAJAR is 6,
  // and ARTIFACTSTATECHANGEDON is 17.
  private static final String UPDATE_SITE_INSERT 
    = "INSERT INTO PULSE2.UPDATESITEMETACACHE(ID, CREATEDON, REVISION, CHECKSUM, REFRESHEDON, " +
        "METADATAJAR, CONTENTMODIFIEDON, ARTIFACTSMODIFIEDON, ORPHANEDON, LASTERROR, OPTIMIZED, " +
        "MIRRORSHASH, SITETYPE, METADATAREFRESHSTATE, METADATASTATECHANGEDON, ARTIFACTREFRESHSTATE, " +
        "ARTIFACTSTATECHANGEDON) " +
        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  protected boolean describeError(IStatus status,
      IUnexpectedErrorContext error) {
      Throwable t = status.getException();
      // Only the exception's type is checked, so any IOException, whether it comes from the gzip
      // header, the object stream header or the driver, gets the deserializing message.
      if (t instanceof IOException) {
        error.setSimpleErrorDescription( getContextProvider()
            .getContext( IConfigurationContext.class ).get (
                PrepopulateUpdateSiteMetaCacheKeys.ERROR_DESERIALIZING ) );
        return true;
      } else if (t instanceof SQLException) {
        error.setSimpleErrorDescription( getContextProvider()
            .getContext( IConfigurationContext.class ).get (
                PrepopulateUpdateSiteMetaCacheKeys.ERROR_DATABASE ) );
        return true;
      }
      // Any other exception type, including a ClassCastException from a stream object of the wrong
      // type, gets no description here.
      return false;
  }
  
  

  protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
      throws Exception {
    // When optimization is off, nothing is read or inserted and the step still returns next.
    if (getContextProvider().getContext(
        IPulseServerSettingsContext.class).isOptimizeUpdates()) {

      // There are six work units, one reported after each cache key finishes.
      monitor.beginTask("", 6);
      loadCache(PrepopulateUpdateSiteMetaCacheKeys.ECLIPSE_34_CACHE);
      monitor.worked(1);
      loadCache(PrepopulateUpdateSiteMetaCacheKeys.ECLIPSE_35_CACHE);
      monitor.worked(1);
      loadCache(PrepopulateUpdateSiteMetaCacheKeys.ECLIPSE_36_CACHE);
      monitor.worked(1);
      loadCache(PrepopulateUpdateSiteMetaCacheKeys.GANYMEDE_CACHE);
      monitor.worked(1);
      loadCache(PrepopulateUpdateSiteMetaCacheKeys.GALILEO_CACHE);
      monitor.worked(1);
      loadCache(PrepopulateUpdateSiteMetaCacheKeys.HELIOS_CACHE);
      monitor.worked(1);
      monitor.done();

    }

    return SequenceResult.createNext();
  }

  @Override
  public int getTotalWork() {
    // Reports the same fixed weight whether or not optimization is enabled.
    return 1000;
  }
  
  private void loadCache(ImageKey cacheId) throws IOException, SQLException {
    IConfigurationContext config = getContextProvider()
        .getContext(IConfigurationContext.class);
    Connection c = getContextProvider()
        .getContext(IDatabaseConnectionContext.class).getConnection();
    // Both wrapper constructors read their stream headers at once, so a missing or corrupt stream
    // throws IOException here, before the loop starts, and that exception propagates.
    ObjectInputStream oin = new ObjectInputStream(new GZIPInputStream(config.get(cacheId)));
    // This flag tells an empty or unreadable stream, which gets logged, apart from the normal end
    // of the data after at least one entry.
    boolean entryRead = false;
    // The loop ends only through the return below or a thrown SQLException; each pass reads one
    // entry and inserts it.
    while (true) {
      LightweightUpdateSiteMetaCache cache = null;
      try {
        cache = (LightweightUpdateSiteMetaCache) oin.readObject();
        entryRead = true;
      } catch (IOException e) {
        // once an entry has been read, an IOException marks the end of the stream
        if (!entryRead) {
          // For example, with three entries, three rows are inserted; the fourth read throws
          // EOFException, entryRead is true, nothing is logged, and the method returns. If the
          // very first read fails, the error is logged and this key inserts nothing.
          InstallLog.sequence().log(Level.SEVERE, "Could not read cache data.", e);          
        }
      } catch (ClassNotFoundException e) {
        // An unknown class is logged even after earlier entries; cache stays null, so the loop
        // ends and the rest of the stream is skipped.
        InstallLog.sequence().log(Level.SEVERE, "Could not read cache data.", e);        
      }
      if (cache != null) {
        // A new statement is prepared for each entry and closed in the finally block, whether or
        // not the insert succeeds.
        PreparedStatement statement = c.prepareStatement(UPDATE_SITE_INSERT); 
        try {
          fill(statement, cache);
          statement.executeUpdate();          
        } catch (SQLException e) {
          // The object stream is closed before the SQLException is rethrown, and describeError
          // later maps it to the database message.
          oin.close();
          throw e;
        } finally {
          statement.close();
        }
      } else {
        // A null cache means that reading stopped, for whatever reason, so the stream is closed
        // and this key is done.
        oin.close();
        return;
      }
    }
  }

  // Parameter indices follow the column list of UPDATE_SITE_INSERT. Null dates pass through
  // toSQLDate as null, and strings are bound as they stand.
  private void fill(PreparedStatement statement, LightweightUpdateSiteMetaCache cache) throws SQLException {
    statement.setString( 1, cache.getId() );
    statement.setDate( 2, toSQLDate( cache.getCreatedOn() ) );
    statement.setInt( 3, cache.getRevision() );
    statement.setString( 4, cache.getChecksum() );
    statement.setDate( 5, toSQLDate( cache.getRefreshedOn() ) );
    // The metadata jar must not be null, because its length is taken here for the stream length.
    statement.setBinaryStream( 6, new ByteArrayInputStream( cache.getMetadataJar() ), cache.getMetadataJar().length );
    statement.setDate( 7, toSQLDate( cache.getContentModifiedOn() ) );
    statement.setDate( 8, toSQLDate( cache.getArtifactsModifiedOn() ) );
    statement.setDate( 9, toSQLDate( cache.getOrphanedOn() ) );
    statement.setString( 10, cache.getLastError() );
    statement.setBoolean( 11, cache.isOptimized() );
    statement.setString( 12, cache.getMirrorsHash() );
    statement.setInt( 13, cache.getSiteType() );
    statement.setInt( 14, cache.getMetadataRefreshState() );
    statement.setDate( 15, toSQLDate( cache.getMetadataStateChangedOn() ) );
    statement.setInt( 16, cache.getArtifactRefreshState() );
    statement.setDate( 17, toSQLDate( cache.getArtifactStateChangedOn() ) );        
  }

  // Copies the epoch milliseconds into a java.sql.Date, and keeps null as null so the column gets
  // a null date.
  private Date toSQLDate(java.util.Date date) {
    if (date == null) {
      return null;
    } 
    return new Date(date.getTime());
  }
}
